/*
 * Reports a failed track-info lookup by removing dialog 3 from the radio and showing the
 * unable_to_get_track_info string as a long toast. Track fields are left as they were.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130527ErrorRunnable
    implements Runnable
{

    final Radio130527 radio;

    Radio130527ErrorRunnable(Radio130527 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
