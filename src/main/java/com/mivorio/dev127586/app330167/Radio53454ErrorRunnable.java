/*
 * Removes dialog 3 from radio and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio53454ErrorRunnable implements Runnable {
    final Radio53454 radio;

    Radio53454ErrorRunnable(Radio53454 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
