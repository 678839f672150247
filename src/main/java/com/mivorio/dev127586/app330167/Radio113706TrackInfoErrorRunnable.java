/*
 * Dismisses the dialog with id 3 on the Radio113706 activity, then shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio113706TrackInfoErrorRunnable implements Runnable {
	Radio113706TrackInfoErrorRunnable(Radio113706 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Radio113706 radio;
}
