/*
 * Removes managed dialog 3 from the Radio183384 activity, then shows a long toast saying the track
 * info could not be retrieved.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio183384ToastFailure implements Runnable {
    final Radio183384 owner;

    Radio183384ToastFailure(Radio183384 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
