package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in under a shortened support-library name that no published jar has: hands on to the
 * real ContextCompat.
 */
public final class a_2 {

    private a_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
