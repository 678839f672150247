package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130517$18 implements Runnable {
    final Radio130517 this$0;

    Radio130517$18(final Radio130517 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is closed and a long toast is shown instead of dialog 2.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
