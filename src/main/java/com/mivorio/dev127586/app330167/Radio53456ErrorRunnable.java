/*
 * Closes dialog 3 on the given Radio53456 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio53456ErrorRunnable
  implements Runnable
{
  final Radio53456 radio;
  
  Radio53456ErrorRunnable(Radio53456 radio)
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
