package com.mivorio.dev127586.app330167;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the content ad service, which is not rebuilt here: it shows no ad, and the screen's
 * ad layout stays empty.
 */
public final class ContentAds {

    private ContentAds() {
    }

    /** Loads a content ad into the screen's ad layout: none here. */
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    /** Forgets the loaded ads, so that a restarted screen loads new ones: none here. */
    public static void reset() {
    }
}
