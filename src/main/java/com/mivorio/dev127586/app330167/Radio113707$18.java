package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio113707$18
    implements Runnable
{

    final Radio113707 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio113707$18(Radio113707 radio113707)
    {
        this$0 = radio113707;
    }
}
