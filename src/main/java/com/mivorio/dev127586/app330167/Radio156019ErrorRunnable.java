/*
 * Dismisses dialog 3 on the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio156019ErrorRunnable implements Runnable {
	final Radio156019 owner;
	
	Radio156019ErrorRunnable(Radio156019 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
