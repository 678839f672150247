package com.mivorio.dev127586.app330167;

import android.widget.Toast;

/** Shows an error message when track info can't be shown */
final class Radio68501ErrorRunnable implements Runnable {
private final Radio68501 owner;

@Override
public final void run() {
    // Dialog 3 is removed before the toast, as the info listeners do before showing results.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

Radio68501ErrorRunnable(Radio68501 owner) {
	this.owner = owner;
}

} 
// end of class
