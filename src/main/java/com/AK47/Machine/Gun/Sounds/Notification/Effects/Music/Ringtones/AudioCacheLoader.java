/*
 * Handles each load request on the IntentService worker thread. It reads the named file from the
 * app's files directory with AudioCacheMap.read, registers the result with AudioCacheService under
 * that name, and reports the outcome through a local broadcast. The merge-and-delete flag is not
 * acted on here; it is only carried from the request into the broadcast for its receiver.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory and registers the cache with
 * AudioCacheService under the file's name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_FILENAME = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so a null or empty file name and any IOException other than a
        // missing file both end in an ERROR broadcast.
        String action = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
        if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheService.registerCache(fileName, AudioCacheMap.read(openFileInput(fileName)));
                action = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        // Receivers whose intent filters list CATEGORY_DEFAULT match this broadcast; every intent
        // category has to appear in the filter.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // When the request has no flag, false is sent on.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
} // class AudioCacheLoader
