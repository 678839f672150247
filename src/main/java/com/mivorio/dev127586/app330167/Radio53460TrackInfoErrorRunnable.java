/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast over Radio53460.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio53460TrackInfoErrorRunnable implements Runnable {
    final Radio53460 radio;

    Radio53460TrackInfoErrorRunnable(Radio53460 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {

        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
