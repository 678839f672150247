/*
 * Posted when track info cannot be fetched: it closes dialog 3 of the Radio183385 it holds and
 * shows a long error toast.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio183385ErrorRunnable implements Runnable {
    
    final Radio183385 outer;
    
    Radio183385ErrorRunnable(Radio183385 radio) {
        outer = radio;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
