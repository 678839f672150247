/*
 * Closes dialog 3 on radio and shows a long toast saying that track information could not be
 * obtained.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130973ErrorRunnable
implements Runnable
{
	final Radio130973 radio;

	Radio130973ErrorRunnable(Radio130973 radio)
	{
		this.radio = radio;
	}

	@Override
	final public void run()
	{
		radio.removeDialog(3);
		// Dismisses dialog 3 first.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
