package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio65082$18 implements Runnable {
    final Radio65082 val$radio;

    Radio65082$18(Radio65082 radio) {
        this.val$radio = radio;
    }

    @Override
    public final void run() {
        this.val$radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.val$radio, R.string.unable_to_get_track_info, 1).show();
    }
}
