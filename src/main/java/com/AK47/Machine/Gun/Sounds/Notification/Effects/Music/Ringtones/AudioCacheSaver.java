/*
 * Saves a registered cache on the IntentService worker thread. It looks up the cache that
 * AudioCacheService holds under the requested file name, writes it with AudioCacheMap.save, and
 * broadcasts SAVED or ERROR together with the file name. The service runs in the foreground from
 * onCreate to onDestroy, under a notification that AudioCacheUpdater uses as well.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache that AudioCacheService registered under a file name to that file, then
 * broadcasts SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground services, on the channel AudioCacheService
     * creates.
     */
    static Notification notification(Context context) {
        // The notification is ongoing, so the user cannot swipe it away while the cache service
        // runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground in onCreate, once per service instance and before the
        // first request is handled, not once per request.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // The result stays ERROR unless save succeeds; a file name with no registered cache also
        // ends in ERROR, and nothing is written.
        String action = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                action = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
} // class AudioCacheSaver
