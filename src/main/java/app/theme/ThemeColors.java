package app.theme;

import android.content.Context;

import com.google.android.material.color.MaterialColors;

/**
 * Reads colours from the current theme.
 */
public class ThemeColors {

    /** The colour of a theme attribute (e.g. R.attr.colorOnSurface), or the fallback when unset. */
    public static int getThemeColor(Context context, int attrRes, int fallbackColor) {
        return MaterialColors.getColor(context, attrRes, fallbackColor);
    }
}
