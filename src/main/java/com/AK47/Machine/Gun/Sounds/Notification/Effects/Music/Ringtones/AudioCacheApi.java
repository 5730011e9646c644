package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi
{
    /**
     * Told each time the status of a cached file changes.
     */
    interface CacheStatusListener
    {
        /**
         * fileName is the key the status was set under, such as a track URL.
         */
        void onStatusChanged(String fileName, CacheItem.CacheStatus status);
    }
}
