/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, leaving the
 * screen's track fields as they were.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio84366ErrorRunnable implements Runnable {
	Radio84366ErrorRunnable(Radio84366 activity) {
		this.radio = activity;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio84366 radio;
}
