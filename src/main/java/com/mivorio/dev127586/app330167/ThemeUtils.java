package com.mivorio.dev127586.app330167;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and themes read from the app's theme: the screens take the text and accent colours of
 * their transport bar from the theme that the attribute toolbar_theme names; the grid lists take
 * their column width from here.
 */
public final class ThemeUtils {

    /** Width in dp that a grid list's default column count is made for. */
    private static final int PREFERRED_COLUMNS_WIDTH_DP = 360;

    private ThemeUtils() {
    }

    /** The resource id that the theme attribute attr holds, or 0 when the theme has none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context styled with the theme themeResId on top of the context's own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The accent colour of the context's theme, or defaultColor when it has none. */
    public static int getAccentColor(Context context, int defaultColor) {
        return getColor(context, R.attr.colorAccent, defaultColor);
    }

    /** Whether grid lists fit their column count to their width: on wide screens only. */
    public static boolean useAutoColumnCount(Context context) {
        return context.getResources().getConfiguration().screenWidthDp > PREFERRED_COLUMNS_WIDTH_DP;
    }

    /** The list width, in pixels, that a grid's default column count is made for. */
    public static int getPreferredColumnWidth(Context context) {
        return Math.round(PREFERRED_COLUMNS_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
