package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The kinds of player the audio screens can use.
 */
enum PlayerType
{
    /**
     * This is the only value.
     */
    STREAM
}
