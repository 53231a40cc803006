package com.mivorio.dev842139.app997318;

import android.content.Context;
import android.preference.PreferenceManager;

/** The audio player's settings, kept in the app's default preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type that the settings name; streaming when none is set. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
