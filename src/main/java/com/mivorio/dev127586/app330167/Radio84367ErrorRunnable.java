package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio84367ErrorRunnable
	implements Runnable
{
	final Radio84367 outer;
	Radio84367ErrorRunnable(Radio84367 radio)
	{
		outer = radio;
	}

	@Override
	public final void run()
	{
		// Only dialog 3 is removed. The track fields and showingTrackInfo are left untouched.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
