/*
 * Closes the radio's dialog 3, then shows a long toast saying track information could not be
 * obtained.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130521ErrorRunnable
	implements Runnable
{

	 Radio130521ErrorRunnable(Radio130521 radio)
    {
        this.radio = radio;
    }

	 @Override
	 public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio130521 radio;
}
