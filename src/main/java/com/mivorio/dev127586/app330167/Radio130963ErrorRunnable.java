/*
 * Dismisses dialog 3 on the activity, then shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130963ErrorRunnable implements Runnable {
	final Radio130963 radio;

	Radio130963ErrorRunnable(Radio130963 radio) {
		this.radio = radio;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
