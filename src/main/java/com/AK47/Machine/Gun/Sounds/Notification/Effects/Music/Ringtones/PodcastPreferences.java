package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Player settings of the audio screens.
 */
final class PodcastPreferences
{

    private PodcastPreferences() {
    }

    /**
     * Every track is played by the streaming player, the only player type this app has.
     */
    static PlayerType getPlayerType(Context context) {
        // The context is not read: every caller gets STREAM.
        return PlayerType.STREAM;
    }
} // class PodcastPreferences
