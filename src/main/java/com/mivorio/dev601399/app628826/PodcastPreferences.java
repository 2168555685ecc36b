/*
 * Reports which player type the audio screens use; the Context is not read, and STREAM is always
 * returned.
 */
package com.mivorio.dev601399.app628826;

import android.content.Context;

/**
 * Player preferences shared by the audio screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The app has a single player type.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
