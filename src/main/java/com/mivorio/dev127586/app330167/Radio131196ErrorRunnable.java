/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio131196ErrorRunnable
    implements Runnable
{
    final Radio131196 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio131196ErrorRunnable(Radio131196 radio)
    {
        owner = radio;
    }
}
