/*
 * Closes dialog 3 on the radio activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130962ErrorRunnable implements Runnable {

	private final Radio130962 radio;
	
	Radio130962ErrorRunnable(Radio130962 rad) {
		radio = rad;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}

}
