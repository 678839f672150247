/*
 * Closes the dialog the radio holds under id 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio144055RadioInfoErrorRunnable implements Runnable {
    final Radio144055 radio;

    Radio144055RadioInfoErrorRunnable(Radio144055 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
