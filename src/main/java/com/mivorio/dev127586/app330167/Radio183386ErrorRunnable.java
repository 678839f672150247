/*
 * Removes Radio183386's dialog with id 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio183386ErrorRunnable implements Runnable {
   final Radio183386 outer;

   Radio183386ErrorRunnable(Radio183386 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
