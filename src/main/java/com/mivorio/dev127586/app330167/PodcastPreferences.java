package com.mivorio.dev127586.app330167;

import android.content.Context;

/**
 * The player settings kept in the app's shared preferences.
 */
public class PodcastPreferences {

    private static final String PREFS_NAME = "com.mivorio.dev127586.app330167.PodcastPreferences";

    /**
     * The saved player type, STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
