/*
 * Reads the chosen player type from the app's private preferences, falling back to STREAM when
 * none is stored.
 */
package com.Lannevio.top.music;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.Lannevio.top.music.PodcastPreferences", Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException on a stored name that matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
