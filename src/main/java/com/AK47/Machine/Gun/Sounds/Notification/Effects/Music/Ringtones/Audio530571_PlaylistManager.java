/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the resulting playlist in a static field shared with the rest of the app. Every step
 * records its status both in a volatile field and in private shared preferences, so static query
 * methods can read it without a service instance. A load reads a file through a
 * Playlist.PlaylistLoader and may reject it as stale; an expand rebuilds the current playlist with
 * tracks from string-array resources and may then save it; a save writes the current playlist back
 * through a loader. Each outcome is announced by a local broadcast carrying the filename, playlist
 * id or status name. A cancel intent is acted on in onStartCommand on the main thread, flagging
 * the running loader or expander, and the worker checks those flags after loading or expanding.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio530571_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.action.CANCEL";
    /**
     * The filename and playlist id keys are used both on incoming request intents and on outgoing
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_KEY = "STATUS";
    /**
     * One day, 86,400,000 ms, which fits in int arithmetic before widening; applied only when a
     * load intent has no max-age extra, and createLoadIntent always supplies one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24*60*60*1000;
    private LocalBroadcastManager broadcastManager;
    private static final String PLAYLIST_LOADED = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.ERROR";
    /**
     * The name given to the superclass names the worker thread on which onHandleIntent runs.
     */
    public Audio530571_PlaylistManager() {
        super("Audio530571_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio530571_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, which only applies positive limits, so a
        // saved playlist of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    private static final String EXTRA_STATUS = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
    /**
     * Written on the worker thread and read from the main thread in onDestroy and in broadcasts,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance; load and expand replace it, while expand and save
     * read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Reused for both loading and saving; onDestroy and onStartCommand read it from the main
     * thread to cancel a running load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared here, so every later load or expand handled by
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    public static String getPreferencesName() {
        return "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.";
    }
    /**
     * commit writes synchronously, so the new status is visible to readStatus as soon as this
     * returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; stored values are enum names written by
     * saveStatus, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING satisfies both this check and isSavingOrExpanding, because an expand replaces
     * currentPlaylist and may end in a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * The field serves broadcasts from this instance; the preference serves the static readers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }
    /**
     * The current status name lets receivers tell which step failed; filename and id are added
     * only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Returns a playlist only on the FRESH path, which also hands it to AudioService; a stale,
     * missing or unreadable file gives null, and a cancelled or FAILED load gives null with the
     * status left at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                boolean loadSuccess = !loader.isCancelled() && !(loader.state == Playlist.PlaylistLoader.LoadState.FAILED);
                if (loadSuccess) {
                    long loadedAgeMilliseconds = now - loader.timestamp;

                    // With a one-day limit and a timestamp 90,000,000 ms before now, the age
                    // exceeds 86,400,000 and the playlist is marked STALE; a timestamp after now
                    // gives a negative age and is also stale.
                    if (maxAgeMilliseconds > 0 && (loadedAgeMilliseconds < 0 || (loadedAgeMilliseconds > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Succeeds only with a non-null playlist, a non-empty filename and no IOException; any other
     * case ends in ERROR_SAVING and an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Stored in the field with status SAVING already set, so onDestroy leaves this
                // save running instead of marking it cancelled.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        success = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast; onCreate always runs before the first onHandleIntent
        // call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, and only a loader still PENDING or RUNNING is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader !=  null) {
            if (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent's zero disables the
                // limit.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
                                                                    DEFAULT_MAX_AGE_MILLISECONDS);
                // A null or empty filename fails at once with ERROR_LOADING and no file access.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The expander may be left over from an earlier expand in this instance; any
                // cancel flag discards even a successfully loaded playlist.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The not-loaded broadcast carries the status set by loadPlaylist: STALE,
                // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed without an
                // exception.
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist; with none loaded it fails with
                // ERROR_EXPANDING and no playlist id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    playlistId = playlist.id;
                }
                // All four resource ids must be supplied: the default 0 is not a valid resource
                // id, and getStringArray would throw Resources.NotFoundException, which nothing
                // here catches.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the save extra set, savePlaylist later
                // rejects it and reports ERROR_SAVING.
                final boolean save = (!"".equals(filename) &&
                                       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Resources resources = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (playlist != null ? playlist.id : null));
                    return;
                } else if (playlist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // The expander receives the old id and name, and the lines below copy
                        // title, description, author and cover art so the rebuilt playlist keeps
                        // that metadata.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(typesResId);
                            expander.title = playlist.title;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.coverArt = playlist.coverArt;
                            // build() returns a new playlist.
                            playlist = expander.addTracks(files, titles, descriptions, types).build();
                    } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // Checked after building, so a cancel that arrived during expansion discards the
                // result without replacing currentPlaylist.
                if (expander != null) {
                    if (expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, and currentPlaylist is then
                    // replaced by it.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    // The save follows the expanded broadcast, so listeners get PLAYLIST_EXPANDED
                    // before PLAYLIST_SAVED or an error.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid; otherwise the
                // status moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued for the worker, so a cancel can
        // reach a load or expand that is still running; the volatile fields make the flags visible
        // to the worker.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing
        // further.
        return super.onStartCommand(intent, flags, startId);
    }
}
