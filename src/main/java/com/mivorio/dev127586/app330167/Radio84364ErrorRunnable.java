/*
 * Closes dialog 3 on the owner activity, then shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio84364ErrorRunnable implements Runnable {
    final Radio84364 owner;

    Radio84364ErrorRunnable(Radio84364 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
