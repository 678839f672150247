package android.support.v4.view;

import android.view.View;

/**
 * Stand-in under a shortened support-library name that no published jar has: hands on to the
 * real ViewCompat.
 */
public final class r {

    private r() {
    }

    /** Redraws the view on the next animation frame. */
    public static void c(View view) {
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
