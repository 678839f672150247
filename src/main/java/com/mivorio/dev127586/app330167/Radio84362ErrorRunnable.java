/*
 * Runnable that removes dialog 3 from the Radio84362 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev127586.app330167;

import android.widget.Toast;

final class Radio84362ErrorRunnable implements Runnable {
	final Radio84362 radio;
	Radio84362ErrorRunnable(Radio84362 activity) { radio = activity; }

			    	   @Override
			    	   public final void run() {
			    		   radio.removeDialog(3);
    	    	       Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	       }
}
