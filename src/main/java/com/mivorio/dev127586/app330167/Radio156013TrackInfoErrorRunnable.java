package com.mivorio.dev127586.app330167;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that no track info could be fetched.
 */
final class Radio156013TrackInfoErrorRunnable implements Runnable {

	final Radio156013 radio;
	
	Radio156013TrackInfoErrorRunnable(final Radio156013 radio) {
		this.radio = radio;
	}
	
	/**
	 * Toast.show() and the dialog calls need the UI thread, so post this there.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
