/*
 * Holds the key of the player-type setting and reads that setting from the default preferences.
 */
package com.gallabex;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type (a PlayerType name), STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // The default only covers a missing key. A stored string that is not a PlayerType name
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
