/*
 * Removes managed dialog 3 from the Radio144057 activity, then shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio144057ErrorRunnable implements Runnable
{

	final Radio144057 radio;

	Radio144057ErrorRunnable(Radio144057 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// The track info dialog is closed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
