package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio84366$18 implements Runnable {
	Radio84366$18(Radio84366 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final /* synthetic */ Radio84366 this$0;
}
