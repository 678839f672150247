package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio144052ErrorRunnable
    implements Runnable
{

    final Radio144052 radio;

    Radio144052ErrorRunnable(Radio144052 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first, so it does not stay on
        // screen behind the message.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
