/*
 * Closes the activity's dialog with id 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio91752ErrorRunnable implements Runnable {

	final Radio91752 radio;
	
	Radio91752ErrorRunnable(Radio91752 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(
				3);
		Toast.makeText(
				radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
