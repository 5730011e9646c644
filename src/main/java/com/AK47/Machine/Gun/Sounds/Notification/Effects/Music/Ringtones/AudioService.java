/*
 * Plays one playlist track at a time with a MediaPlayer that is made anew for each track and
 * released before the next. A play request picks the source in order: first a downloaded copy that
 * the shared audio cache flags and that still exists on disk, then a bundled asset under the
 * playlist's audio folder, then the track URL itself, which counts as streaming. Preparation is
 * asynchronous: onPrepared starts playback, onCompletion moves through the playlist, and onError
 * reports a failure. Each change of state, track, position or title goes out as a local broadcast,
 * and the state is copied into the playlist. A request for a playlist not yet held waits until
 * onPlaylistLoaded delivers it.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistAdvanceReason;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: a bundled asset, a downloaded copy from the
 * audio cache, or the track's URL. Clients bind to it in this process and follow it through local
 * broadcasts.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped follows stop or a failure, and a
     * stopped service has released its player.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    static final String ACTION_PLAY = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE";
    static final String ACTION_STOP = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP";
    static final String ACTION_PREV = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREV";
    static final String ACTION_NEXT = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT";
    static final String STATE_CHANGED = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED";
    static final String ERROR = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR";

    /**
     * The playlist the manager loaded last, for a play request that names a playlist this
     * service does not hold.
     */
    private static volatile Playlist loadedPlaylist;
    /**
     * The instance created last and not yet destroyed, so that the static callbacks can reach it.
     */
    private static volatile AudioService running;
    /**
     * Tied to the main looper, so that playPending runs on the main thread like onStartCommand,
     * even when the manager calls from its worker thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Track index played by a play request that gives none.
     */
    public int playIndex;
    private Playlist playlist;
    private boolean autoplay;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release. getDuration and getPosition use it to
     * return -1 instead of asking an unprepared or released player.
     */
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Set while a play request waits for its playlist, and cleared when that request starts or its
     * load intent turns out to be cancelled.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by the playlist manager on its worker thread; a play request that waits for this
     * playlist then starts.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // If no service is running, the playlist is only stored. A later play request that names
        // it then starts at once through playPending, without sending the load intent.
        loadedPlaylist = playlist;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null) {
                    service.playPending();
                }
            }
        });
    }

    /**
     * Given the playlist as the manager expanded it, which replaces the one it loaded last.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    String playAction() {
        return ACTION_PLAY;
    }

    String pauseAction() {
        return ACTION_PAUSE;
    }

    String stopAction() {
        return ACTION_STOP;
    }

    String prevAction() {
        return ACTION_PREV;
    }

    String nextAction() {
        return ACTION_NEXT;
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /**
     * With autoplay set, a track that ends is followed by the next one; without it playback stops
     * at the end of the track.
     */
    void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A track with a null or empty title is shown by its URL.
        return (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * True while playing a track from the network rather than from the app or the cache.
     */
    boolean isStreaming() {
        return isPlaying() && streaming;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPrepared() {
        return prepared;
    }

    /**
     * True while a track is being prepared or played.
     */
    boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    int getDuration() {
        return (prepared ? player.getDuration() : -1);
    }

    int getPosition() {
        return (prepared ? player.getCurrentPosition() : -1);
    }

    void seekTo(int ms) {
        if (prepared) {
            // The seek position is broadcast at once, before the player has finished seeking.
            player.seekTo(ms);
            Intent intent = new Intent(POSITION_CHANGED);
            intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", ms);
            send(intent);
        }
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    RepeatMode getRepeatMode() {
        // The playlist's mode wins while a playlist is held; setRepeatMode writes both, so they
        // agree after any call to it.
        return (playlist != null ? playlist.repeatMode : repeatMode);
    }

    ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder is made for each bind and wraps this instance, so only clients in the same
        // process can use it.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            // Without an index extra, the track at playIndex is played.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playIndex);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Suppose the service holds playlist "a" and a request names "b" at index 2. Then "b"
            // and 2 are kept as pending. If the loaded playlist is already "b", it plays now;
            // otherwise the load intent is sent, and onPlaylistLoaded starts it later.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The request names a playlist this service does not hold: it is played once the
                // manager has loaded it.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (!playPending() && loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == PlaybackState.Paused && playlist != null && currentItem != null && currentItem.equals(playlist.getItem(index))) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause during Preparing is ignored, so the track still starts once it is prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous and advance return false when there is nowhere to move, and the current
            // playback is then left alone.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(PlaylistAdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: the system does not restart a killed service with a null intent. A
        // null intent from elsewhere is still treated as an unknown action.
        return START_NOT_STICKY;
    }

    private boolean playPending() {
        Playlist loaded = loadedPlaylist;
        if (pendingPlaylistId != null && loaded != null && pendingPlaylistId.equals(loaded.id)) {
            // The pending id is cleared before playing, so a second call from another load cannot
            // start the same request again.
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingIndex);
            return true;
        }
        return false;
    }

    /**
     * Starts the track at the index of the playlist; an index without a playable track is
     * ignored.
     */
    private void play(int index) {
        // An index without a playable track returns before anything is released, so the current
        // playback continues unchanged.
        if (playlist == null || !playlist.isPlayableAt(index)) {
            return;
        }
        // The old player is released first, so at most one player exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_FILE_NAME);
            // A flagged key is checked on disk as well. When its file is gone, playback falls back
            // to the asset or the URL.
            String cachedPath = (cache != null && cache.isCached(currentItem.url) ? cache.getPath(currentItem.url) : null);
            streaming = false;
            if (cachedPath != null && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else if (currentItem.isCacheable()) {
                String assetPath = currentItem.url;
                // With the folder "audio" and the URL "shot.mp3", the asset path is
                // "audio/shot.mp3". A null or empty folder leaves the URL as the path.
                if (playlist.audioFolder != null && playlist.audioFolder.length() > 0) {
                    assetPath = playlist.audioFolder + "/" + assetPath;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor can be closed as soon as setDataSource returns, because the
                    // player keeps its own duplicate.
                    afd.close();
                }
            } else {
                streaming = true;
                player.setDataSource(currentItem.url);
            }
            // Preparing and TRACK_CHANGED go out before prepareAsync, so clients learn of the new
            // track before onPrepared can run.
            setState(PlaybackState.Preparing);
            send(new Intent(TRACK_CHANGED));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void fail() {
        String title = getTitle();
        stop();
        Intent intent = new Intent(ERROR);
        // The message names the track's title, its URL, or the no-track text, as getTitle returns
        // them.
        intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        send(intent);
    }

    private void releasePlayer() {
        // prepared is cleared first, so position and duration are never read from a released
        // player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.STATE", newState.name());
        // The player type sent from this service is always 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
        Intent intent = new Intent(NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT", getTitle());
        send(intent);
    }

    /**
     * At the end of a track the playlist's repeat and shuffle modes pick the next one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With autoplay off and repeat OFF, playback stops at the end of a track. Otherwise
        // advance, with the reason TRACK_ENDED, picks the next index, and a false result also
        // stops playback.
        if (playlist != null && (autoplay || playlist.repeatMode != RepeatMode.OFF)
                && playlist.advance(PlaylistAdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // running is cleared only if it still refers to this instance, so a newer service is not
        // unregistered.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }
} // class AudioService
