/*
 * When a track-info lookup fails, closes dialog 3 on the radio and shows the
 * unable_to_get_track_info message as a long toast. No track fields change.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130523ErrorRunnable implements Runnable {

    Radio130523ErrorRunnable(Radio130523 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio130523 radio;
}
