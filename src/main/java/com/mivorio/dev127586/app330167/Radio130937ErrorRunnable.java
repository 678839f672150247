/*
 * Closes dialog 3 on Radio130937 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130937ErrorRunnable
    implements Runnable
{

    final Radio130937 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio130937ErrorRunnable(Radio130937 radio)
    {
        this.radio = radio;
    }
}
