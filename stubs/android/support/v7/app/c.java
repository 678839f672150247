package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in under a shortened support-library name that no published jar has: the screens' dialog
 * builder, handing on to the real AlertDialog.Builder. OK is the positive button, Cancel the
 * negative one.
 */
public final class c {

    private c() {
    }

    public static class a_2 extends AlertDialog.Builder {

        public a_2(Context context) {
            super(context);
        }

        /** A dialog that back and a touch outside may cancel. */
        public a_2 a() {
            setCancelable(true);
            return this;
        }

        public a_2 a(View view) {
            setView(view);
            return this;
        }

        public a_2 b(String message) {
            setMessage(message);
            return this;
        }

        public a_2 a(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a_2 b(DialogInterface.OnClickListener listener) {
            setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            setOnCancelListener(listener);
            return this;
        }

        public AlertDialog b() {
            return create();
        }
    }
}
