package com.mivorio.dev127586.app330167;

import android.widget.Toast;

// Tells the user that the track info could not be retrieved
final class Radio144058ErrorRunnable
        implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio144058 radio;

    Radio144058ErrorRunnable(Radio144058 r)
    {
        radio = r;
    }
}
