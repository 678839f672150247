/*
 * Failure handler for Radio53464: drops managed dialog 3, then shows a long toast that track info
 * could not be fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio53464ErrorRunnable
	implements Runnable
{
	final Radio53464 outer;

	Radio53464ErrorRunnable(Radio53464 radio)
	{
		outer = radio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
