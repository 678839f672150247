/*
 * Removes dialog 3 from Radio53458, then shows a long toast reporting that track info could not be
 * fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio53458ErrorRunnable implements Runnable {
	final Radio53458 outer;

	Radio53458ErrorRunnable(final Radio53458 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
