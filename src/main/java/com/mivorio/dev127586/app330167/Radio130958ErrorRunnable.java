/*
 * Removes the owner's dialog 3, then shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio130958ErrorRunnable
	implements Runnable
{
	private final Radio130958 owner;
	
Radio130958ErrorRunnable(Radio130958 owner) {
this.owner = owner;
}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
