/*
 * A static holder that is never instantiated and returns a fixed player type whatever context is
 * passed in.
 */
package com.lanrivel;

import android.content.Context;

/**
 * Player preferences read by the screens in onStart. No preference key or settings screen exists,
 * so the player type is always STREAM.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
