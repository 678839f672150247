/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio144050TrackInfoErrorRunnable implements Runnable {
    final Radio144050 owner;

    Radio144050TrackInfoErrorRunnable(Radio144050 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
