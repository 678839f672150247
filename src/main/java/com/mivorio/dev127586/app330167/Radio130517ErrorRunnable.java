/*
 * Closes dialog 3 on the Radio130517 screen and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130517ErrorRunnable implements Runnable {
    final Radio130517 radio;

    Radio130517ErrorRunnable(final Radio130517 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
