/*
 * Runnable, run on failure to fetch track info, that closes dialog 3 and shows a long toast saying
 * track info is unavailable.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio113708ToastTask implements Runnable {

	Radio113708ToastTask(
			final Radio113708 radio
	) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
				radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
		).show();
	}

	final Radio113708 radio;

}
