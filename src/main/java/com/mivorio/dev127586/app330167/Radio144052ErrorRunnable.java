package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio144052ErrorRunnable
    implements Runnable
{

    final Radio144052 this$0;

    Radio144052ErrorRunnable(Radio144052 radio144052)
    {
        this$0 = radio144052;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it does not stay on
        // screen behind the message.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
