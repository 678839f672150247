/*
 * When run, dismisses dialog 3 on the owning Radio130957 and shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130957TrackInfoErrorRunnable implements Runnable {
    final Radio130957 owner;

    Radio130957TrackInfoErrorRunnable(Radio130957 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
