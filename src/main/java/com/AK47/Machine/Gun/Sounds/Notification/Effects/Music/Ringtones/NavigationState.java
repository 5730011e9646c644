package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Where the dashboard's navigation stands: whether a navigation is under way and the position
 * it started from.
 */
final class NavigationState
{
    /**
     * These are static, so every dashboard in the process shares them.
     */
    static boolean active;
    static int position;

    private NavigationState() {
    }
} // class NavigationState
