/*
 * Removes dialog 3 from radio and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130961ErrorRunnable implements Runnable {
    final Radio130961 radio;

    Radio130961ErrorRunnable(Radio130961 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
