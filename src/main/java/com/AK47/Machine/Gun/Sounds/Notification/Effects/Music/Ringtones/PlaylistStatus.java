package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Status of the playlist manager; its name is kept in the manager's preferences and sent in its
 * broadcasts.
 */
enum PlaylistStatus
{
    /**
     * Each name is stored in preferences and sent in broadcasts, so renaming a constant breaks
     * saved and received values.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
