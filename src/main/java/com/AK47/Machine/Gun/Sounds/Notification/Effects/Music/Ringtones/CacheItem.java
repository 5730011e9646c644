package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What the audio cache knows of one track, kept under the track's URL.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance, so empty() never allocates; a caller that changes its fields changes
     * them for every caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while the downloaded file is on disk.
     */
    boolean flagged;
    String fileName;
    String path;
    int size;
    CacheStatus status = CacheStatus.NONE;

    static CacheItem empty() {
        return EMPTY;
    }
} // class CacheItem
