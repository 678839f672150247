/*
 * Posted when track info cannot be fetched: it removes the progress dialog and shows a long toast.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130544ErrorRunnable
	implements Runnable {

	Radio130544ErrorRunnable(Radio130544 radio) {

		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio130544.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		).show();
	}
	
	final Radio130544 radio;
}
