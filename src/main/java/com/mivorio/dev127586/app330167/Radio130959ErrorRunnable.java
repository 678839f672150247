/*
 * Runnable that removes dialog 3 from the given Radio130959 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130959ErrorRunnable implements Runnable {

  final Radio130959 radio;

  Radio130959ErrorRunnable(final Radio130959 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
