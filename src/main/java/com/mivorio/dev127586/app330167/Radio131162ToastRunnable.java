/*
 * Removes dialog 3 from the radio and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio131162ToastRunnable implements Runnable
{
	final Radio131162 radio;

	Radio131162ToastRunnable(Radio131162 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
