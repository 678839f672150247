/*
 * Error path for Radio65082: removes managed dialog 3 so it is rebuilt if shown again, then shows
 * a long toast about the failure.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio65082ErrorRunnable implements Runnable {
    final Radio65082 radio;

    Radio65082ErrorRunnable(Radio65082 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
