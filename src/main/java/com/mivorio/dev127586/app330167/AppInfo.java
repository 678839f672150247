package com.mivorio.dev127586.app330167;

import android.content.Context;

/**
 * What the screens tell of the app itself: its accent colour and the name that shared texts
 * carry.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The accent colour of the app's theme. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAccentColor(context, 0xFFF6A139);
    }

    /** The app's name, as its manifest labels it; the colour a screen hands on does not change it. */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
