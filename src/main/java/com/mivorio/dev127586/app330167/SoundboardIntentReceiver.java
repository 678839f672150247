/*
 * Accepts broadcasts and ignores them; onReceive has an empty body, so delivery has no effect.
 */
package com.mivorio.dev127586.app330167;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
