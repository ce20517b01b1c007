/*
 * Builds a vertical list of rows for the account menu: status and level when an account is set,
 * notifications with the unread count, settings, one row per server menu item, and logout. The
 * owner hands values over through the setters. setCustomMenus and setUnreadNotificationCount
 * rebuild the list at once, while the other setters take effect only at the next rebuild. show
 * clears and refills the list every time and does nothing until onCreateView has found it.
 */
package fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.onyizreload.w38s.R;
import com.w38s.NotificationsActivity;
import com.w38s.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dialog.LogoutDialog;
import app.settings2.Account;
import app.settings2.AppPreferences;
import util.MenuIconProvider;

/**
 * The account's "menu" tab: status and level, notifications with the unread count, the settings,
 * the server's own menu items (a label and a link each) and logout.
 */
public class AccountMenuFragment extends Fragment {
    /**
     * Replaced in onAttach, so an instance made with the no-argument constructor still has a
     * context before its view is built.
     */
    private Context context;
    private Account account;
    /**
     * settings is never parsed here; it goes unchanged as an extra to SettingsActivity.
     */
    private String settings, status, level;
    private JSONArray customMenus;
    /**
     * Zero until set, which shows the empty bell and no count.
     */
    private int unreadNotificationCount;
    private LinearLayout list;

    public AccountMenuFragment(Context context) {
        this.context = context;
    }

    /** For the framework, which re-creates the fragment with its screen (e.g. after a theme change). */
    public AccountMenuFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public void setAccount(Account account) { this.account = account; }
    public void setSettings(String settings) { this.settings = settings; }
    public void setStatus(String status) { this.status = status; }
    public void setLevel(String level) { this.level = level; }
    public void setCustomMenus(JSONArray customMenus) { this.customMenus = customMenus; show(); }
    public void setUnreadNotificationCount(int count) { this.unreadNotificationCount = count; show(); }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_menu_fragment, container, false);
        list = view.findViewById(R.id.list);
        show();
        return view;
    }

    /** Builds the entries from what is set so far; before the view exists, onCreateView does it. */
    private void show() {
        if (list == null) return;
        // Clearing first keeps repeated calls from stacking duplicate rows.
        list.removeAllViews();
        if (account != null) {
            addRow(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_success_24dp), getString(R.string.status), status, null);
            addRow(ContextCompat.getDrawable(context, R.drawable.ic_info_outline_black_24dp), getString(R.string.level), level, null);
        }
        // A count above zero picks the filled bell and shows the number, so 3 shows "3". Zero
        // shows no value and the empty bell.
        addRow(ContextCompat.getDrawable(context, unreadNotificationCount > 0 ? R.drawable.ic_notifications_black_24dp
                        : R.drawable.ic_notifications_none_black_24dp), getString(R.string.notifications),
                unreadNotificationCount > 0 ? String.valueOf(unreadNotificationCount) : null,
                v -> startActivity(new Intent(context, NotificationsActivity.class)));
        // The lambda reads account and settings when the row is tapped, so a value set after the
        // list was built is still the one passed.
        addRow(ContextCompat.getDrawable(context, R.drawable.ic_security_black_24dp), getString(R.string.settings), null,
                v -> startActivity(new Intent(context, SettingsActivity.class).putExtra("account", account).putExtra("settings", settings)));
        if (customMenus != null) {
            MenuIconProvider icons = new MenuIconProvider(context);
            for (int i = 0; i < customMenus.length(); i++) {
                JSONObject menu = customMenus.optJSONObject(i);
                // Array entries that are not objects are skipped. A missing label or url becomes
                // an empty string through optString.
                if (menu == null) continue;
                String label = menu.optString("label"), url = menu.optString("url");
                addRow(icons.getIcon(label), label, null, v -> AppPreferences.getInstance(context).openLink(url));
            }
        }
        addRow(ContextCompat.getDrawable(context, R.drawable.ic_close_black_24dp), getString(R.string.logout), null,
                v -> LogoutDialog.showLogoutConfirm(context));
    }

    /**
     * value may be null, which leaves the value text empty. A null listener leaves the row without
     * a click handler, as for status and level.
     */
    private void addRow(Drawable icon, String title, String value, View.OnClickListener listener) {
        View row = LayoutInflater.from(context).inflate(R.layout.account_menu_item, list, false);
        ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(icon);
        ((TextView) row.findViewById(R.id.title)).setText(title);
        ((TextView) row.findViewById(R.id.value)).setText(value);
        if (listener != null) row.setOnClickListener(listener);
        list.addView(row);
    }
}
