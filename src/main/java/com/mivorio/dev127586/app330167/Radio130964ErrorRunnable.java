/*
 * A Runnable that removes dialog 3 from a Radio130964 and shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130964ErrorRunnable implements Runnable {
    final Radio130964 radio;

    Radio130964ErrorRunnable(Radio130964 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
