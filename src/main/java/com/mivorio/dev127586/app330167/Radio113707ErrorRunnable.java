/*
 * Closes the radio's PROGRESS_DIALOG, then shows a long toast saying track info could not be
 * fetched. It keeps no state other than the radio it reports to.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio113707ErrorRunnable
    implements Runnable
{

    final Radio113707 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(Radio113707.PROGRESS_DIALOG);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio113707ErrorRunnable(Radio113707 radio)
    {
        this.radio = radio;
    }
}
