/*
 * Runs on the IntentService worker thread, one intent at a time: it reads the track, its assets
 * folder and the sound type from the intent, copies the track's bytes into the shared alarms,
 * notifications or ringtones folder, registers the copy in the media store with flags for that
 * type and makes it the system default for the type. The result intent starts as ERROR and becomes
 * RINGTONE_SET only after every step succeeds; it is sent locally in both cases, carrying the
 * type.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: puts its sound in the shared
 * folder of that type through the media store and points RingtoneManager at it, then broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    static final String RINGTONE_SET = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR";
    static final String EXTRA_RINGTONE_TYPE = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // A failing step leaves this action as ERROR, so listeners get one broadcast either way.
        Intent result = new Intent(ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        try {
            // Alarm and notification types get their own folders; any other value, including the
            // default, uses the ringtones folder.
            String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // The display name is the last path segment of the track's url, and its extension
            // picks the MIME type; an unknown extension falls back to audio/mpeg.
            String name = new File(item.url).getName();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null ? mimeType : "audio/mpeg"));
            // Only the flag of the chosen type is true, so the copy is listed as that kind of
            // sound and not as music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder and the sound is written to it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(open(item, folder), getContentResolver().openOutputStream(uri));
                }
            } else {
                // Before Q the file is written straight into the public folder, making any missing
                // folders first, and then registered by its absolute path.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Either branch can end without a URI; turning that into an IOException sends ERROR.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A bundled track is read from the assets, a remote one from its downloaded copy.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isCacheable()) {
            // A non-empty folder is put before the url: folder "sounds" and url "bell.mp3" open
            // "sounds/bell.mp3"; a null or empty folder opens the url as it is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_FILE_NAME);
        // The shared cache may not be registered, or the track not yet downloaded; both end as
        // ERROR with the could-not-get message.
        if (cache == null || !cache.isCached(item.url)) {
            throw new IOException(getString(R.string.error_could_not_get_selected_item));
        }
        return new FileInputStream(cache.getPath(item.url));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed even when a read or write fails, the output first.
            out.close();
            in.close();
        }
    }
} // class SetRingtoneService
