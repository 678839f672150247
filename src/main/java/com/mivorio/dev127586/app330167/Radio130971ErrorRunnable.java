/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable, with the activity as
 * Context.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130971ErrorRunnable implements Runnable {
	final Radio130971 activity;

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio130971ErrorRunnable(Radio130971 radio) {
		super();
		activity = radio;
	}
}
