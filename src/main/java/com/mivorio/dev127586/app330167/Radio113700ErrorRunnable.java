/*
 * Runnable that removes dialog 3 from the given Radio113700 and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio113700ErrorRunnable implements Runnable {
	
	Radio113700ErrorRunnable(final Radio113700 radio) {
		super();
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio113700 radio;
}
