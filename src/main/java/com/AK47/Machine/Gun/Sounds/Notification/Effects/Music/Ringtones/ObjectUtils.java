package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Null-safe object helpers.
 */
final class ObjectUtils
{

    private ObjectUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        // a == b also covers the case where both are null, so equals is called only on a non-null
        // a.
        return (a == b) || (a != null && a.equals(b));
    }
} // class ObjectUtils
