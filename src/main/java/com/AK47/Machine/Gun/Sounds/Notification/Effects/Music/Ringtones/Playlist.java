package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen, with the current track and the shuffle and repeat modes that
 * decide which track comes next.
 */
public class Playlist
{
    public enum ExpansionMode { AUTOMATIC }

    public enum PlaylistAdvanceReason { MANUAL, TRACK_ENDED }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    String id;
    String name;
    String sourceUri;
    /**
     * Asset sub-folder of the bundled tracks; null or "" means the root of the assets.
     */
    String audioFolder;
    String title;
    String description;
    String author;
    String coverArt;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistExpander.ExpandState expansionState;
    int startIndex;
    List<AudioItem> items = new ArrayList<>();
    List<AudioItem> shuffledItems;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means there is no current track; getCurrentItem() then returns null.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this();
        // Fields are copied one by one. items is the loaded playlist's own list, shared rather
        // than copied.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        sourceUri = loaded.sourceUri;
        audioFolder = loaded.audioFolder;
        title = loaded.title;
        description = loaded.description;
        author = loaded.author;
        coverArt = loaded.coverArt;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        expansionState = loaded.expansionState;
        startIndex = loaded.startIndex;
        items = loaded.items;
        currentIndex = loaded.currentIndex;
        // The shuffled order is not saved to the file, so a loaded shuffle playlist gets a fresh
        // random order.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Nothing about playlists is kept between calls, so there is nothing to bring up to date.
     */
    static void refresh() {
    }

    /**
     * True when the screen has saved its playlist. A screen's playlist file is named after the
     * screen, as its class name followed by "_playlist.json".
     */
    static boolean hasSaved(Context context) {
        // The file name comes from the runtime class of context, so each subclass looks for its
        // own file: MainActivity looks for "MainActivity_playlist.json".
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    int size() {
        return items.size();
    }

    /**
     * Two playlists match when they are the same list, whatever tracks each holds now.
     */
    boolean matches(Playlist other) {
        // Only ids are compared, and tracks and position are ignored. Two playlists whose ids are
        // both null match each other.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // The index is not range-checked. An out-of-range index makes getCurrentItem() return
        // null, and the next move starts from the first track in play order.
        currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null ? item.url : null);
    }

    boolean isPlayableAt(int index) {
        AudioItem item = getItem(index);
        return item != null && AudioItem.normalizeUrl(item.url).length() > 0;
    }

    /**
     * Makes a new random order of all the tracks for shuffle mode.
     */
    void shuffle() {
        // The copy leaves items in its own order, and currentIndex keeps pointing into items,
        // never into this list.
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems);
    }

    private List<AudioItem> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Only the size is compared, so the list is reshuffled after tracks are added or
            // removed.
            if (shuffledItems == null || shuffledItems.size() != items.size()) {
                shuffle();
            }
            return shuffledItems;
        }
        return items;
    }

    /**
     * Moves to the track after the current one in play order. A track that ended is played again
     * when one track repeats; past the last track the list starts over only when all tracks
     * repeat. Returns false, leaving the current track as it is, when there is no next track.
     */
    boolean advance(PlaylistAdvanceReason reason) {
        // Only a track that ended repeats itself. A manual skip moves on even in ONE_TRACK mode.
        if (reason == PlaylistAdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return moveBy(1);
    }

    /**
     * Moves to the track before the current one in play order; before the first track it goes
     * to the last one only when all tracks repeat.
     */
    boolean previous() {
        return moveBy(-1);
    }

    private boolean moveBy(int step) {
        List<AudioItem> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // The step is taken in play order and the result is mapped back to an index into items.
        // With no valid current track, either step lands on the first track in play order. A track
        // listed twice is found at its first place.
        int position = (isValidIndex(currentIndex) ? order.indexOf(items.get(currentIndex)) + step : 0);
        if (position < 0 || position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps around: one before the first goes to the last track, and one past the last
            // goes to the first.
            position = (position < 0 ? order.size() - 1 : 0);
        }
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    /**
     * Reads a playlist from, and saves one to, a JSON file in the app's files directory.
     */
    public static class PlaylistLoader
    {
        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED }

        /**
         * volatile, so a cancel set on another thread is seen by the read loop.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist leaves the
         * state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                // Cancellation is checked between chunks. A cancelled load stops reading and
                // leaves the playlist as it was.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // A missing key leaves the field null rather than "", which matches what save
                // writes for a null field.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.sourceUri = json.optString("sourceUri", null);
                loaded.audioFolder = json.optString("audioFolder", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.coverArt = json.optString("coverArt", null);
                // A missing or unknown mode name throws, and the load ends as FAILED.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                if (json.has("expansionState")) {
                    loaded.expansionState = PlaylistExpander.ExpandState.valueOf(json.getString("expansionState"));
                }
                loaded.startIndex = json.optInt("startIndex");
                // A file without currentIndex loads with no current track.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // url is required. A missing title, description or type becomes "".
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
                            track.optString("description"), track.optString("type"));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                // The playlist is replaced only after every field has parsed, so a FAILED load
                // keeps the previous one.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // org.json's put with a null value removes the key, so null fields are left out of
                // the file and load reads them back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("sourceUri", playlist.sourceUri);
                json.put("audioFolder", playlist.audioFolder);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("coverArt", playlist.coverArt);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                if (playlist.expansionState != null) {
                    json.put("expansionState", playlist.expansionState.name());
                }
                json.put("startIndex", playlist.startIndex);
                // Saved as it is, -1 included.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                json.put("items", tracks);
                // The time of this save, which load reads back as timestamp.
                json.put("timestamp", System.currentTimeMillis());
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Callers see JSON errors as IOException, the same as write errors.
                throw new IOException(e);
            }
        }
    } // class Playlist.PlaylistLoader

    /**
     * Builds a playlist from the parallel track arrays of the resources.
     */
    public static class PlaylistExpander
    {
        public enum ExpandState { PENDING, RUNNING, RESOURCES }

        String id;
        String name;
        String owner;
        String title;
        String description;
        String author;
        String coverArt;
        ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        volatile ExpandState state = ExpandState.PENDING;
        private volatile boolean cancelled;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander(Context context) {
            this(null, null);
        }

        /**
         * Adds one track for each file; a title, description or type missing from its array is
         * left empty.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The state is RUNNING only while tracks are being added, then goes back to what it
            // was before.
            ExpandState before = state;
            state = ExpandState.RUNNING;
            // A cancel stops adding at the next track; the tracks already added stay.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Titles, descriptions and types are matched to files by index. Shorter arrays
                // give "" for the rest, and entries beyond the files are ignored.
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            state = before;
            return this;
        }

        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            return addTracks(files, titles, descriptions, types);
        }

        private static String at(String[] values, int index) {
            return (values != null && index < values.length ? values[index] : "");
        }

        Playlist build() {
            // A built playlist starts with no current track and a startIndex of 0.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.coverArt = coverArt;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The expander's state at build time is kept in the playlist and saved with it.
            playlist.expansionState = state;
            // Copied, so later addTracks or setTracks calls do not change a playlist that was
            // already built.
            playlist.items = new ArrayList<>(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    } // class Playlist.PlaylistExpander
} // class Playlist
