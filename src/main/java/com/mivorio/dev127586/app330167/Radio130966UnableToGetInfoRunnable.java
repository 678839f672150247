/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * activity as the toast's context.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130966UnableToGetInfoRunnable implements Runnable
{
  final Radio130966 radio;

  Radio130966UnableToGetInfoRunnable(Radio130966 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio,
       R.string.unable_to_get_track_info,
       Toast.LENGTH_LONG).show();
  }

}
