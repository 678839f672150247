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
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio144058 radio;

    Radio144058ErrorRunnable(Radio144058 r)
    {
        radio = r;
    }
}
