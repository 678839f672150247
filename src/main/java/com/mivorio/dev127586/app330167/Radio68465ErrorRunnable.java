/*
 * Failure handler for Radio68465: removes managed dialog 3, then shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio68465ErrorRunnable implements Runnable
{
    final Radio68465 outer;

    Radio68465ErrorRunnable(Radio68465 radio)
    {
        super();
        outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
