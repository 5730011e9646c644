package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as m:ss.
 */
final class TimeFormatter
{

    private TimeFormatter() {
    }

    /**
     * Negative times, such as the -1 for an unknown position, are shown as 0:00.
     */
    static String format(int millis) {
        // The time is rounded down and minutes are not capped at 59, e.g. 61999 ms gives 1:01 and
        // 3600000 ms gives 60:00.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
} // class TimeFormatter
