/*
 * Removes managed dialog 3 from the Radio156018 activity, then shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio156018ErrorRunnable implements Runnable {
    final Radio156018 radio;

    Radio156018ErrorRunnable(Radio156018 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
