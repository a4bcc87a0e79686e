/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player preferences.
 */
public class PodcastPreferences {

    /** The preferred player type, STREAM unless the preferences name another. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
