/*
 * Keeps an in-memory map from source URIs to locally cached audio files, starts downloads for
 * them, and saves or loads that map per named cache file through separate services. Callers either
 * bind (onBind wraps this instance) or send start intents whose action onStartCommand maps to
 * save, load, download or delete. Each started download raises a foreground notification, bumps
 * activeDownloads and adds the URI to pendingUrls; the receivers update item status, relay local
 * broadcasts, and when the counter drops to zero save the cache and leave the foreground state.
 * savingFileName, loadingFileName and queuedFileName drop repeat requests for a save or load
 * already in flight, and lastChangeTime against lastSaveTime decides whether a conditional save is
 * needed.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call these methods directly on the instance the binder exposes; start intents
 * reach the same code through onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    
    /**
     * Turns each delete outcome reported by a cache into a local broadcast: DELETED with the key
     * and path on success, or ERROR carrying a formatted message that names the path. It is given
     * to every AudioCacheMap this service creates, and it is reattached to maps taken from the
     * static registry in setCurrentFile and the merge path of the loader receiver.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            
            if(success) {
                
                broadcastDeleted(fromUri, toPath);
            }
            else {
                
                // getString formats the unable_to_delete_file resource with toPath as its
                // argument, and the key goes in the FILE extra so listeners can tell which item
                // failed.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    
    /**
     * In-memory cache of the items of the current file
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
    
    /**
     * Name of the file in memory 
     */
    String currentFileName = "";
    
    /**
     * We only want to run saver for the correc file so keep track of which one we are saving
     */
    private String savingFileName;
    
    /**
     * Name given to the most recent load request; startLoader drops a request for the same name.
     * The loader receiver clears it to an empty string when a non-merge load of the current file
     * completes, is cancelled or fails, which lets the same name be loaded again.
     */
    private String loadingFileName;
    
    /**
     * Name of a file waiting for a load; a finished, cancelled or failed save starts the loader
     * for it, and an empty string means nothing is queued.
     */
    private String queuedFileName = "";
    
    /**
     * Millisecond stamps compared by hasChangedSinceSave: lastChangeTime moves on every item
     * status change and after each load, lastSaveTime only when the saver reports SAVED for the
     * name in savingFileName.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    
    /**
     * Registry of caches by file name, shared by all instances and created lazily in
     * registerCache; getCache returns null until the first registration.
     */
    private static Map<String, AudioCacheMap> caches;
    
    /**
     * Assigned in onCreate; every broadcast this service sends, and all four receivers, go through
     * it, so none of those calls can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    
    /**
     * The four receivers are created and registered in onCreate only while null, and unregistered
     * and nulled in onDestroy, so each is registered at most once per service instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    
    private AudioCacheSaverReceiver saverReceiver;
    
    private AudioCacheLoaderReceiver loaderReceiver;
    
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Number of downloads that raised the foreground notification; showForegroundNotification
     * increments it and the receivers decrement it when a tracked download finishes, is cancelled
     * or fails. On reaching zero or below it is clamped to zero, the cache is saved if changed,
     * and the foreground notification is removed.
     */
    private int activeDownloads;
    
    /**
     * The builder is made once by getNotificationBuilder and reused, so progress updates change
     * the same notification posted under audio_download_notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * Optional listener; downloadStatusListener forwards each status change to it after
     * broadcasting, and skips it while null.
     */
    private AudioCacheApi.CacheStatusListener statusListener;
    
    /**
     * URIs whose download was started here or reported as downloading and not yet settled. It is
     * an ArraySet created on first add and set back to null whenever it empties, so
     * isDownloadPending treats null and empty alike.
     */
    private Set<String> pendingUrls;
    
    /**
     * Start a foreground notification with given notification
     */
    private void showForegroundNotification(Notification notification) {
        // Each call counts one more active download before posting; the decrements in the
        // receivers balance it.
        activeDownloads++;
        // Every download uses the same notification id, so startForeground replaces the one shown
        // notification instead of stacking one per download.
        startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * Attached to each cache as its statusListener: on every item status change it stamps
     * lastChangeTime, so the next conditional save sees unsaved work, broadcasts STATUS_CHANGE,
     * then forwards to statusListener.
     */
    private AudioCacheApi.CacheStatusListener downloadStatusListener = new AudioCacheApi.CacheStatusListener() {
        
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so a receiver of this broadcast gets a String
            // rather than the enum value.
            broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            
            if(statusListener != null)
                statusListener.onStatusChanged(fileName, status);
        }
    };
    
    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    
    /**
     * Adds or replaces the map registered under fileName, or removes the entry when cache is null;
     * a null or empty name is ignored. The static map is built on first use, so getCache returns
     * null before any registration.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if(fileName != null && fileName.length() > 0) {
            
            if(caches == null)
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            
            if(caches != null) {
                
                if(cache != null)
                    caches.put(fileName, cache);
                else
                    caches.remove(fileName);
            }
        }
    }
    
    /**
     * Returns true if the given file has been marked not found in the cache
     * @param context Android's context for file access
     * @param fileName name of the audio cache / preferences file
     * @return true if file is known to be missing from the cache
     */
    static boolean isNotFound(Context context, String fileName) {
        
        boolean result = false;
        
        if(fileName.length() > 0) {

            // Flags live in the private AudioCacheService preferences under notfound_ plus the
            // file name; for a file named cache1 the key is notfound_cache1. An empty name returns
            // false without reading anything.
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(settings != null)
                result = settings.getBoolean("notfound_" + fileName, false);
        }
        
        return result;
    }
    
    /**
     * Mark the given file as not found in cache
     * @param context Android's context for file access
     * @param fileName name of the audio cache / preferences file
     */
    private static void markNotFound(Context context, String fileName) {
        
        // Null or empty names are ignored, so no bare notfound_ key is written.
        if(fileName != null && fileName.length() > 0) {

            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(settings != null) {
            
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
            
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so an isNotFound call right after this in the same process
                    // already returns true.
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * Call the AudioCacheSaver to save the current cache to disk
     */
    private void saveCurrentCache() {

        // Saves only when a status change or load came after the last SAVED report; with equal
        // stamps nothing is written.
        if(hasChangedSinceSave()) {

            startSaver(currentFileName, cache);
        }
    }
    
    /**
     * Saves unconditionally, unlike saveCurrentCache; whatever name is given, the map saved is the
     * current one.
     */
    final void saveCache(String fileName) {
        
        startSaver(fileName, cache);
    }
    
    /**
     * Starts AudioCacheSaver with only the file name in the intent; the map reaches it through the
     * registry. A request for the name already being saved is dropped until
     * AudioCacheSaverReceiver clears savingFileName on SAVED, CANCELLED or ERROR.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        
        if(fileName != null && fileName.length() > 0 && cache != null) {
            
            if(!fileName.equals(savingFileName)) {
                
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                
                // Registered before the start so getCache(fileName) already returns this map when
                // the started service runs.
                registerCache(fileName, cache);
                
                saveIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
                savingFileName = fileName;
                
                // ContextCompat calls startForegroundService on Android 8 and later and
                // startService before that.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }
    
    /**
     * Set the size of a cache item
     */
    public final void setItemSize(String toUri, int size) {
        
        if(cache != null)
            cache.setSize(toUri, size);
    }
    
    /**
     * Sets size and status in one call on the current map; like the other item setters here it
     * does nothing once onDestroy has cleared the cache.
     */
    public final void setItemSizeAndStatus(String toUri, int size, CacheItem.CacheStatus status) {
        
        if(cache != null)
            cache.setSizeAndStatus(toUri, size, status);
    }
    
    /**
     * Set a status for a file in cache item.
     * This is the status that can be retrieved from getItem
     */
    public final void setItemStatus(String toUri, CacheItem.CacheStatus status) {
        
        if(cache != null)
            cache.setStatus(toUri, status);
    }
    
    /**
     * Broadcast event that a download has finished and cached
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        
        // DOWNLOADED carries the source URI and the local path; FileDownloaderReceiver sends it
        // for downloads of the current cache, and AudioCacheUpdaterReceiver for downloads recorded
        // in another cache file.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Broadcast that a cached file has been deleted
     * @param fromUri key of the deleted item
     * @param toPath full path for the deleted file
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        
        // Sent both from cacheListener and from the delete callback in deleteCachedFile, with the
        // same two extras.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Broadcast that a requested file is already in the cache
     * @param fromUri URI for the file (not full path)
     * @param toPath full path for the cached file
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        
        // Sent by download instead of starting a transfer when the item is cached, overwrite is
        // off and its file still exists.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Broadcast that the saved cache of the given file has been loaded to memory
     */
    final void broadcastLoaded(String fromUri) {
        
        // The parameter is sent under the FILENAME extra; the loader receiver passes the cache
        // file name here.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fromUri);
        
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Broadcast cancel of a load or save operation for the given file
     */
    final void broadcastCancelled(String fromUri) {
        
        // Used for both a cancelled save and a cancelled load, so listeners see the same action
        // either way.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fromUri);
        
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Broadcast error of a cache operation
     */
    final void broadcastError() {
        
        // Shares the ERROR action with broadcastErrorMessage but sends an empty FILE and no
        // ERROR_MESSAGE, for failures not tied to one item.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Broadcast error message from a cache operation
     * @param fromUri key of the item the message is about
     * @param message message from cache operation
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        
        // Same ERROR action as broadcastError, with the message and the key of the item it
        // concerns.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fromUri);
        
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save counts as
     * saved. Example: change at 1000 and save at 1200 gives false; a new change at 1500 gives
     * true. Both stamps start at 0, so a fresh service reports no change.
     */
    private boolean hasChangedSinceSave() {

        return lastChangeTime > lastSaveTime;
    }
    
    /**
     * Start AudioCacheLoader service to load items saved in disk to memory.
     * @param aFileName name of the file for which the cached items were save
     */
    final void startLoader(String aFileName) {
        
        // Starts AudioCacheLoader with the file name unless that name is already loading; results
        // arrive at AudioCacheLoaderReceiver. A null or empty name does nothing.
        if(aFileName != null && aFileName.length() > 0) {
            
            if(!aFileName.equals(loadingFileName)) {
                
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                
                loadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", aFileName);
                
                // Recorded before the start so a second request for the same name is dropped at
                // the check above.
                loadingFileName = aFileName;

                startService(loadIntent);
                
                // Starting the load takes the name off the queue, so a save finishing later does
                // not start it a second time.
                if(aFileName.equals(queuedFileName)) {
                    
                    queuedFileName = "";
                }
            }
        }
    }
    
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        
        if(fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        }
        
       return null; 
    }
    
    /**
     * Built lazily with the audio_cache channel id that onCreate registers on Android 8 and later.
     * The same builder is returned every time, so values set by one caller carry into later builds
     * unless overwritten; download resets only the text, and progress updates set text and
     * progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if(notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Passes the flag straight to the current map; the DOWNLOADED handler sets it true and
     * deleteCachedFile sets it false.
     */
    public final void setItemFlag(String fromUri, boolean isDownloaded) {
        
        if(cache != null)
            cache.setFlag(fromUri, isDownloaded);
    }
    
    /**
     * Make the cache registered for the given file the current one, or create a new one and load it from disk.
     * @param fileName name of the cache file
     * @param merge if true then merge old cache to new one
     */
    final void setCurrentFile(String fileName, boolean merge) {
        
        // A registry hit makes the registered map current with this service's listeners
        // reattached; a miss creates an empty map, registers it under the name and starts the
        // loader, whose LOADED broadcast calls back here with merge set to true.
        AudioCacheMap newCache = getCache(fileName);
        
        if(newCache == null) {
            
            // On a miss the previous current map is replaced, not merged into the new one.
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            // The status listener is attached here because the constructor only takes the delete
            // listener.
            cache.statusListener = downloadStatusListener;
            
            registerCache(fileName, cache);
            
            startLoader(fileName);
        }
        else {
            
            newCache.deleteListener = cacheListener;
            newCache.statusListener = downloadStatusListener;
            
            if(merge && cache != null) {
                
                // The identity check keeps a map from being merged into itself.
                if(newCache != cache) {
                
                    newCache.mergeFrom(cache);
                }
            }
            
            cache = newCache;
        }
        
        // Set last, after the map is chosen; download tags each new request with this name, and
        // FileDownloaderReceiver treats broadcasts carrying it as current.
        currentFileName = fileName;
    }

    /**
     * Returns true when the URI is already pending, when a cached copy whose file still exists is
     * reported ALREADY_IN_CACHE, or when a download service was started. Returns false for a null
     * or empty URI, no cache, or no connectivity. Example: a second call for a URI whose
     * DOWNLOADED has not arrived returns true at once without touching the cache.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        boolean started = false;

        if(isDownloadPending(fromUri))
        {
            return true;
        }

        if(cache != null && fromUri != null && fromUri.length() > 0) {

            // With overwrite off, a cached entry is reused only if its file still exists; a
            // missing file falls through to a fresh download under a new path.
            if(!overwrite && cache.isCached(fromUri)) {

                String toPath = cache.getPath(fromUri);

                if(new File(toPath).exists()) {

                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    broadcastAlreadyInCache(fromUri, toPath);

                    started = true;
                }
            }

            if(!started)
            {
                // Without connectivity nothing is queued, the item status is left unchanged and
                // the method returns false.
                if(ConnectivityChecker.isAvailable()) {

                    cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    
                    // mkdirs creates the cache directory and any missing parents; its false result
                    // for an existing directory is ignored.
                    new File(cache.getDirectory()).mkdirs();
                    
                    String toPath = cache.createPath(fromUri);
                    // The new path is stored in the map before the intent is built, and TO_PATH
                    // reads it back from the map.
                    cache.setPath(fromUri, toPath);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);

                    downloadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cache.getPath(fromUri));
                    downloadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
                    // FileDownloaderReceiver compares this name with currentFileName, so the
                    // request stays tied to the cache it belongs to even after a later
                    // setCurrentFile.
                    downloadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null)
                    {
                        downloadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);

                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");

                    downloadIntent.putStringArrayListExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                    // The notification and the activeDownloads increment come before the service
                    // start, so the counter is already raised when a result broadcast decrements
                    // it.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());

                    startService(downloadIntent);

                    // Marking the URI pending makes a repeat call return true at the top and lets
                    // the result receivers recognise this download.
                    addPendingUrl(fromUri);
                    
                    started = true;
                }
            }
        }

        return started;
    }
    
    /**
     * Download the given URI without overwriting and without autoplay
     */
    public final boolean queueDownload(String fromUri) {
        
        return download(fromUri, false, false, null);
    }
    
    /**
     * Returns an empty string once onDestroy has cleared the cache.
     */
    public final String getCacheDirectory() {
        
        if(cache != null)
            return cache.getDirectory();
        
        return "";
    }
    
    /**
     * Delete locally the given file and remove it from cache if it is there. If file is not in cache then do nothing.
     * @param fromUri url for the file, used as key to locate it with hasItem, isItemCached, getItemPath and similar methods.
     * @return true if the item was in the cache and its delete was handled
     */
    public final boolean deleteCachedFile(final String fromUri) {

        boolean started = false;

        if(cache != null && fromUri != null && fromUri.length() > 0) {

                // Items not marked cached are left alone and the method returns false.
                if(cache.isCached(fromUri)) {

                    final String toPath = cache.getPath(fromUri);
                    if(toPath != null && toPath.length() > 0) {

                        File file = new File(toPath);
                        // An existing file is handed to a FileDeleteTask; flag and status are
                        // reset only when its callback reports success, and a failure is broadcast
                        // as an error message naming the path.
                        if(file.exists()) {

                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public void onDeleted(boolean success) {

                                            if(success) {

                                                // The callback reads the cache field when it runs,
                                                // not when the delete started.
                                                cache.setFlag(fromUri, false);
                                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                                            }
                                            else {

                                                AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                            }
                                        }
                                    })
                                    .execute(toPath);
                        }
                        else {

                            // A file already gone just resets flag and status, with no broadcast.
                            cache.setFlag(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }

                    // True for any cached item, including one whose path is empty and for which
                    // nothing is changed.
                    started = true;
                }
        }

        return started;
    }
    
    /**
     * Get a present cache item if available
     * @param key URI for the item - Uniform Resource Locator or filename of the file in cache
     * @return CacheItem object for the cache item if available or empty one if there is no cache
     */
    public final CacheItem getItem(String key) {
        
        // Falls back to CacheItem.empty() once the cache is cleared, so callers get an object
        // rather than null.
        if(cache != null)
            return cache.getItem(key);
        
        return CacheItem.empty();
    }
    
    public final boolean hasItem(String key) {
        
        if(cache != null)
            return cache.hasItem(key);
        
        return false;
    }
    
    /**
     * Get the flag if file for given URI or other key is saved on disk by downloads.
     * @param key Matches the fromUri parameter passed to saved broadcast
     * @return true if cache system has the file in a saved format
     */
    public final boolean isItemCached(String key) {
        
        if(cache != null)
            return cache.isCached(key);
        
        return false;
    }
    
    /**
     * Get the path for a cached item.
     * @param key URI for the item - Uniform Resource Locator or filename of the file in cache
     * @return full path or empty string if there is no cache
     */
    public final String getItemPath(String key) {

        // Empty string when there is no cache; otherwise whatever the map holds for the key.
        if(cache != null)
            return cache.getPath(key);
        
        return "";
    }

    /**
     * Get the filename part of an item in cache
     * @param key URI for the item - Uniform Resource Locator or filename of the file in cache
     * @return cache file name or empty string if there is no cache
     */
    public final String getItemFileName(String key) {

        if(cache != null)
            return cache.getFileName(key);

        return "";
    }
    
    /**
     * Returns a binder that gives direct access to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        
        return true;
    }
    
    /**
     * Creates the notification channel, makes sure a usable map exists with the status listener
     * attached, and registers the four receivers.
     */
    @Override
    public void onCreate() {
        
        super.onCreate();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        
        // Notification channels exist from Android 8 (API 26); the id audio_cache must match the
        // one in getNotificationBuilder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel("audio_cache", channelName, importance);

            // VISIBILITY_SECRET hides the download notification on the lock screen; low importance
            // with no badge, lights or vibration keeps it quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
                
            notificationManager.createNotificationChannel(mChannel);
        }
            
        // The field initializer already built a map, so this only replaces a null or the shared
        // EMPTY_CACHE instance.
        if(cache == null || cache == AudioCacheMap.EMPTY_CACHE)
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        
        // Covers the initializer's map, which was built with only the delete listener.
        cache.statusListener = downloadStatusListener;

        if(downloaderReceiver == null) {

            // One filter for all five downloader outcomes handled in FileDownloaderReceiver.
            IntentFilter downloaderFilter = new IntentFilter("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        
        if(saverReceiver == null) {
            
            IntentFilter saverFilter = new IntentFilter("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            saverReceiver = new AudioCacheSaverReceiver();
            
            if(saverReceiver != null) {
                
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                
                // No save is in flight when the receiver starts listening.
                savingFileName = "";
            }
        }
        
        if(loaderReceiver == null) {
            
            IntentFilter loaderFilter = new IntentFilter("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            loaderReceiver = new AudioCacheLoaderReceiver();
            
            if(loaderReceiver != null) {
                
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                
                // No load is in flight when the receiver starts listening.
                loadingFileName = "";
            }
        }
        
        if(updaterReceiver == null) {
            
            // Listens for results from the updater that records downloads belonging to a cache
            // file other than the current one.
            IntentFilter updaterFilter = new IntentFilter("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            updaterReceiver = new AudioCacheUpdaterReceiver();
            
            if(updaterReceiver != null) {
                
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        
        // Receivers are unregistered before the final save, so results of that save and of
        // operations still running are not received by this instance.
        if(downloaderReceiver != null) {
            
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if(saverReceiver != null) {
            
            localBroadcastManager.unregisterReceiver(saverReceiver);
            
            saverReceiver = null;
            // Cleared before saveCurrentCache below, so an earlier save of the same name cannot
            // block the final one in startSaver.
            savingFileName = "";
        }
        
        if(loaderReceiver != null) {
            
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            
            loaderReceiver = null;
            loadingFileName = "";
        }
        
        if(updaterReceiver != null) {
            
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            
            updaterReceiver = null;
        }
        
        // Saves only if something changed since the last SAVED report, and must run before cache
        // is set to null below.
        saveCurrentCache();
        
        if(cache != null) {
            
            // Listeners are detached because the map can stay in the static registry after this
            // service is destroyed and would otherwise still call into it.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        
        cache = null;
        
        super.onDestroy();
    }
    
    /**
     * Dispatches start intents by action; START and SET_ITEM do nothing beyond starting the
     * service. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        String aAction = intent.getAction();
        
        if(aAction.equals("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            
        }
        else if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE".equals(aAction)) {
            
            String fileName = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            
            // With no name given and no current file the name stays empty, and startSaver or
            // startLoader then does nothing.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                
                fileName = currentFileName;
            }
            
            // Without ONLY_IF_CHANGED the saver always starts, subject only to startSaver's
            // same-name check.
            boolean onlyIfChanged = intent.getBooleanExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
            
            if(!onlyIfChanged || hasChangedSinceSave()) {

                saveCache(fileName);
            }
        }
        else if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE".equals(aAction)) {
            
            String fileName = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                
                fileName = currentFileName;
            }
            
            startLoader(fileName);
        }
        else if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM".equals(aAction)) {

        }
        else if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD".equals(aAction)) {
            
            String uri = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            // getParcelableExtra returns null when the extra is absent, which download accepts.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE".equals(aAction)) {
            
            String fileToDelete = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            
            deleteCachedFile(fileToDelete);
        }
        
        return START_NOT_STICKY;

    }
    
    @Override
    public void onLowMemory() {
        
        super.onLowMemory();
    }
    
    @Override
    public void onTaskRemoved(Intent intent) {
        
        super.onTaskRemoved(intent);
    }

    /**
     * Applies downloader results to the current map. A broadcast counts when its
     * AUDIO_CACHE_FILENAME equals currentFileName or the current map already has the URI; counted
     * downloads that are current or pending here decrement activeDownloads. A DOWNLOADED broadcast
     * naming another cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String aAction = intent.getAction();
            
            String fileNameCheck = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // A missing file name never matches, so such a broadcast counts only when the current
            // map already has the item.
            boolean isCurrent = fileNameCheck != null && fileNameCheck.equals(currentFileName);
            
            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(aAction)) {

                String fromUri = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri))) {

                    String toPath = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    
                    // Adding the URI here also marks downloads not started through download as
                    // pending; the set ignores duplicates.
                    addPendingUrl(fromUri);

                    Intent downloadingIntent = new Intent();
                    // Relayed under this service's own DOWNLOADING action with the same URI and
                    // path.
                    downloadingIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(aAction)) {
                
                String fromUri = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {

                    if(isCurrent || cache.hasItem(fromUri)) {

                        String toPath = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                        // Flag and DOWNLOADED status are set only when the broadcast counts for
                        // the current map.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                        
                        // The PendingIntent is sent only when autoplay was requested; a cancelled
                        // one is ignored.
                        if(autoplay) {
                            
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

                            if(autoplayIntent != null) {

                                try {

                                    autoplayIntent.send();

                                }
                                catch (PendingIntent.CanceledException cx) {

                                    // the autoplay intent was cancelled; nothing to play
                                }
                            }
                        }
                        
                        // Taken before the URI is removed below; removing first would make
                        // isDownloadPending false and skip the decrement for a pending download of
                        // another file.
                        boolean found = isCurrent || isDownloadPending(fromUri);

                        if(pendingUrls != null) {

                            pendingUrls.remove(fromUri);

                            if(pendingUrls.isEmpty()) {

                                pendingUrls = null;
                            }
                        }
                        
                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads give activeDownloads 2; the first DOWNLOADED
                        // brings it to 1 and keeps the notification, the second to 0, which saves
                        // the cache if changed and removes the notification.
                        if(found) {
                            
                            activeDownloads--;

                            if(activeDownloads <= 0) {

                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                    
                    // Runs even when the current map also knew the URI and was updated above, as
                    // long as the broadcast names a different cache file.
                    if(isCurrent == false) {
                        
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        
                        // File name, URI and path must all be non-empty, otherwise nothing is
                        // forwarded.
                        if(fileNameCheck != null && !fileNameCheck.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        
                        Intent updateIntent = new Intent("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        // All extras of the downloader broadcast are copied first, so the three
                        // written below replace any same-named entries.
                        if(intent != null)updateIntent.putExtras(intent.getExtras());
                        
                        updateIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", fileNameCheck);
                        updateIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromUri);
                        updateIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", toPath);
                        // AudioCacheUpdaterReceiver handles the SAVED, CANCELLED and ERROR
                        // broadcasts under the updater's action names.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(aAction)) {

                String fromUri = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri))) {

                    // Missing extras default to 0; setProgress with a maximum of 0 and
                    // indeterminate false shows no progress bar.
                    long progressBytes = intent.getLongExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);

                    String fullPath = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    String contentText = "";

                    if(fullPath != null) {
                        
                        contentText = fullPath;
                        
                        // Shows only the file name: text after the last forward slash, or after
                        // the last backslash if there is none. Example: /data/cache/song.mp3
                        // becomes song.mp3; a path with no separator is shown whole.
                        int pathIndex = contentText.lastIndexOf('/');

                        if(pathIndex < 0)
                            pathIndex = contentText.lastIndexOf('\\');
                        
                        if(pathIndex >= 0)
                            contentText = contentText.substring(pathIndex + 1);
                    }

                    Notification notification = getNotificationBuilder()
                                            .setContentText(contentText)
                                            .setProgress((int)totalBytes, (int)progressBytes, false)
                                            .build();

                    // notify with the id used by startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(aAction)) {

                String fromUri = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri))) {

                    // Status is set for any counted broadcast, while the counter moves only for
                    // current-file or pending downloads.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    if(isCurrent || isDownloadPending(fromUri)) {

                        if(pendingUrls != null) {
                            pendingUrls.remove(fromUri);

                            if(pendingUrls.isEmpty()) {

                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;

                        if(activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(aAction)) {

                String fromUri = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri))) {

                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    String message = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");

                    // An error without a message falls back to the generic ERROR with an empty
                    // FILE.
                    if(message != null && message.length() > 0) {

                        broadcastErrorMessage(fromUri, message);
                    }
                    else
                        broadcastError();

                    if(isCurrent || isDownloadPending(fromUri)) {

                        if(pendingUrls != null) {
                            pendingUrls.remove(fromUri);

                            if(pendingUrls.isEmpty()) {

                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;

                        if(activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for savingFileName, ignoring reports about other saves. Each accepted
     * outcome clears savingFileName and then starts the queued load, if any; only SAVED moves
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String aAction = intent.getAction();

            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(aAction)) {

                String fileName = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName)) {

                    // Stamping the save time makes hasChangedSinceSave false until the next status
                    // change or load.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    // A load waiting behind the save starts now, and the queue is emptied.
                    if(queuedFileName != null && queuedFileName.length() > 0) {

                        startLoader(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }

            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(aAction)) {

                String fileName = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if(queuedFileName != null && queuedFileName.length() > 0) {

                        startLoader(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }

            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(aAction)) {

                String fileName = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName)) {

                    broadcastError();
                    savingFileName = "";

                    if(queuedFileName != null && queuedFileName.length() > 0) {

                        startLoader(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Plain LOADED of the current file swaps in the registered map with merge; MERGE_AND_DELETE
     * LOADED of another file folds the current items into the loaded map, makes it current under
     * currentFileName, deletes the loaded file and marks it not found. Cancels and errors are
     * reported only for the name in loadingFileName, and errors only for non-merge loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String aAction = intent.getAction();

            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(aAction)) {

                String fileName = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

                if(fileName != null && fileName.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                    boolean ok = false;

                    if(mergeAndDelete) {

                        // merge the loaded cache into the current one, then drop the loaded file
                        if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

                            // The loaded map is looked up in the registry under its own name; if
                            // absent nothing changes and no LOADED is sent.
                            AudioCacheMap newCache = getCache(fileName);

                            if(newCache != null) {

                                newCache.deleteListener = cacheListener;
                                newCache.statusListener = downloadStatusListener;

                                if(newCache != cache && cache != null) {

                                    // Current items are merged into the loaded map, which then
                                    // replaces the current map.
                                    newCache.mergeFrom(cache);
                                }

                                cache = newCache;
                                // Re-registering under currentFileName keeps
                                // getCache(currentFileName) pointing at the merged map.
                                registerCache(currentFileName, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file there is deleted if it exists, and the
                                // delete result is ignored.
                                File fileObj = getFileStreamPath(fileName);
                                String fullPath = fileObj.getAbsolutePath();

                                if(fileObj.exists()) {

                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public void onDeleted(boolean success) { }
                                    })
                                    .execute(fullPath);
                                }

                                // From here on isNotFound returns true for this name, and getCache
                                // no longer returns its map.
                                markNotFound(AudioCacheService.this, fileName);

                                if(fileName != null && fileName.length() > 0 && caches != null) {

                                    caches.remove(fileName);
                                }

                                ok = true;
                            }
                        }

                        if(ok) {

                            // A merge counts as a change, so the next conditional save writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if(fileName.equals(currentFileName)) {

                        // With merge set, setCurrentFile finds the registered map for the loaded
                        // name and merges the previous current map into it if they differ.
                        setCurrentFile(fileName, true);

                        if(fileName.equals(queuedFileName))
                            queuedFileName = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        // Clearing loadingFileName lets a later startLoader for the same name run
                        // again.
                        loadingFileName = "";
                    }
                }
            }

            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(aAction)) {

                String fileName = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

                // Only the load in flight is reported as cancelled.
                if(fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(aAction)) {

                String fileName = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);

                // A missing file in a merge load is only recorded as not found; no error is
                // broadcast.
                if(mergeAndDelete) {

                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if(fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(aAction)) {

                String fileName = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads produce no broadcast.
                if(!mergeAndDelete) {

                    if(fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * SAVED sends the autoplay intent if asked and broadcasts DOWNLOADED; for a URI still pending
     * here it also drops it from pendingUrls and decrements activeDownloads. CANCELLED and ERROR
     * only settle that pending bookkeeping and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String aAction = intent.getAction();

            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(aAction)) {

                String key = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

                if(key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);

                    if(autoplay) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

                        if(autoplayIntent != null) {

                            try {

                                autoplayIntent.send();

                            }
                            catch (PendingIntent.CanceledException cx) {

                                // the autoplay intent was cancelled; nothing to play
                            }
                        }
                    }

                    // A URI already settled by FileDownloaderReceiver is no longer pending, so its
                    // DOWNLOADED is broadcast without touching the counter a second time.
                    boolean found = isDownloadPending(key);

                    if(found) {

                        if(pendingUrls != null) {

                            pendingUrls.remove(key);

                            if(pendingUrls.isEmpty()) {

                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        if(activeDownloads <= 0) {

                            activeDownloads = 0;

                            // The last pending download settling here saves the cache if changed
                            // and ends the foreground state, as in FileDownloaderReceiver.
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                    else {

                        broadcastDownloaded(key, path);
                    }
                }
            }

            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(aAction)) {

                String key = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

                // Cancels for URIs not pending here are ignored.
                if(key != null && key.length() > 0 && isDownloadPending(key)) {

                    if(pendingUrls != null) {

                        pendingUrls.remove(key);

                        if(pendingUrls.isEmpty()) {

                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;

                    if(activeDownloads <= 0) {

                        activeDownloads = 0;

                        saveCurrentCache();

                        stopForeground(true);
                    }
                }
            }

            if("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(aAction)) {

                String key = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

                // Errors for URIs not pending here are ignored.
                if(key != null && key.length() > 0 && isDownloadPending(key)) {

                    if(pendingUrls != null) {

                        pendingUrls.remove(key);

                        if(pendingUrls.isEmpty()) {

                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;

                    if(activeDownloads <= 0) {

                        activeDownloads = 0;

                        saveCurrentCache();

                        stopForeground(true);
                    }
                }
            }
        }
    }
    
    /**
     * Creates the set on first use; the receivers set it back to null whenever they empty it.
     */
    private void addPendingUrl(String url) {
        
        if(pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        
        pendingUrls.add(url);
    }
    
    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isDownloadPending(String url) {

        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }
}
