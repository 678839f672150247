package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio53454$18 implements Runnable {
    final /* synthetic */ Radio53454 this$0;

    Radio53454$18(Radio53454 radio53454) {
        this$0 = radio53454;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it is not left open after the failure.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
