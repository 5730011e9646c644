package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ on every call, so PendingIntents built one after another
 * do not replace each other.
 */
final class RequestCodeGenerator
{
    /**
     * The first code is 1001; past Integer.MAX_VALUE the codes wrap to negative values.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
} // class RequestCodeGenerator
