/*
 * Chooses a drawer icon for a menu label sent by the server. getIconRes turns the label into a
 * drawable resource id, and getIcon resolves that id with ContextCompat and the context given to
 * the constructor.
 */
package util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.onyizreload.w38s.R;

import java.util.Locale;

/**
 * Picks a drawer icon for a menu item that the server sends, by words in its label.
 */
public class MenuIconProvider {

    private final Context context;

    public MenuIconProvider(Context context) {
        this.context = context;
    }

    public Drawable getIcon(String label) {
        return ContextCompat.getDrawable(context, getIconRes(label));
    }

    /**
     * Lower-cases with Locale.ROOT so the match does not depend on the device language, then tests
     * the substring groups in order. The first group that matches decides, so "FAQ Kontak" becomes
     * "faq kontak", matches "kontak" first and gets the phone icon. A null label throws on
     * toLowerCase.
     */
    private int getIconRes(String label) {
        String l = label.toLowerCase(Locale.ROOT);
        if (l.contains("kontak") || l.contains("contact") || l.contains("hubungi") || l.contains("whatsapp")
                || l.contains("telepon")) {
            return R.drawable.ic_phone_black_24dp;
        } else if (l.contains("faq") || l.contains("bantuan") || l.contains("help") || l.contains("panduan")) {
            return R.drawable.ic_help_outline_black_24dp;
        } else if (l.contains("privasi") || l.contains("privacy") || l.contains("keamanan") || l.contains("syarat")) {
            return R.drawable.ic_security_black_24dp;
        } else if (l.contains("notif") || l.contains("berita") || l.contains("news")) {
            return R.drawable.ic_notifications_none_black_24dp;
        } else if (l.contains("testimoni") || l.contains("blog") || l.contains("ulasan")) {
            return R.drawable.ic_comment_black_24dp;
        } else if (l.contains("favorit")) {
            return R.drawable.ic_favorite_border_black_24dp;
        }
        // A label that matches no group gets the info icon; for example, "About us" becomes "about
        // us", which contains none of the substrings.
        return R.drawable.ic_info_outline_black_24dp;
    }
}
