/*
 * Removes dialog 3 from the Radio144049 activity and shows a long toast saying that track info is
 * unavailable.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio144049ErrorRunnable
	implements Runnable
{
	final Radio144049 radio;

	Radio144049ErrorRunnable(Radio144049 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
