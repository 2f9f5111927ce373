/*
 * Reads the player type the user chose from the app's private preferences; STREAM is the default
 * when none is stored.
 */
package com.evdatro.kpopringtoneoffline;

import android.content.Context;

/** The user's audio preferences. */
public class PodcastPreferences {
    private static final String PREFS_NAME = "com.evdatro.kpopringtoneoffline.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
