/*
 * Failure handler for Radio84361: drops managed dialog 3, then shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio84361ErrorRunnable implements Runnable {
    final Radio84361 outer;

    Radio84361ErrorRunnable(Radio84361 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
