package com.mivorio.dev127586.app330167;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it only writes each event to the
 * log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
