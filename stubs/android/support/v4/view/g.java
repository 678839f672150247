package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in under a shortened support-library name that no published jar has: the refresh spinner
 * of the screens' options menu is the refresh item's action view, shown and hidden through the
 * real MenuItemCompat.
 */
public final class g {

    private g() {
    }

    /** Hides the item's action view (the spinner). */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    /** Shows the item's action view (the spinner). */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
