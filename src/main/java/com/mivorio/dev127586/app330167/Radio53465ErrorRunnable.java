/*
 * Removes dialog 3 on Radio53465 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio53465ErrorRunnable implements Runnable {
final Radio53465 outer;

Radio53465ErrorRunnable(final Radio53465 outer) {
    super();
    this.outer = outer;
}

@Override
public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
