package com.mivorio.dev127586.app330167;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad. The step before the
 * dashboard runs its action at once; the screens' ad calls do nothing.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void onActivityCreate(Activity activity) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityDestroy(Activity activity) {
    }

    /** With no ad to show, the action runs straight away. */
    public static void runAfterAd(Activity activity, Runnable action) {
        action.run();
    }

    /** Loads a content ad into the screen's ad layout: none here. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Called when a screen restarts, to renew its ads: none here. */
    public static void refresh() {
    }
}
