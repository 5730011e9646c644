/*
 * Handles SET_DOWNLOADED requests. It takes the cache registered under the given file name; if
 * none is registered it reads that file, and if the file is missing it starts an empty cache of
 * the default size. It then marks the key as downloaded at the given path and saves the file. The
 * broadcast is SAVED with all of the request's extras, or ERROR, and carries the key and path in
 * both cases. Like AudioCacheSaver, it runs in the foreground between onCreate and onDestroy.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the one AudioCacheService has open,
 * then broadcasts SAVED, with the download's own extras, or ERROR. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA_KEY = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";
    private static final String EXTRA_PATH = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // ERROR is the default. It is sent for a wrong action, for any missing file name, key or
        // path, and for an IOException while reading or saving.
        Intent broadcastIntent = new Intent("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
        if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) && fileName != null && key != null && path != null) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    try {
                        // A file that exists but cannot be parsed throws an IOException here, so
                        // the result is ERROR and nothing is saved.
                        cache = AudioCacheMap.read(openFileInput(fileName));
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // The path and flag are set before the status, so a status listener that is told
                // DOWNLOADED finds the path already stored.
                cache.setPath(key, path);
                cache.setFlag(key, true);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                cache.save(this, fileName);
                broadcastIntent = new Intent("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
                // All of the request's extras are copied, the file name included; the key and path
                // are put again below, with the same values.
                broadcastIntent.putExtras(intent.getExtras());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_KEY, key);
        broadcastIntent.putExtra(EXTRA_PATH, path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
} // class AudioCacheUpdater
