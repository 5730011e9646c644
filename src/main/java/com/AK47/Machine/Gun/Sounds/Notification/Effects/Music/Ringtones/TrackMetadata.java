package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * What a metadata task found out about a track: its tags, and for a live stream the server's
 * status, listener counts and bitrate.
 */
class TrackMetadata
{
    /**
     * One shared instance is handed to every caller, so its fields must never be set.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String description;
    int onlineStatus;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    TrackMetadata(String description) {
        this.description = description;
    }

    /**
     * The instance that stands for "nothing found".
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getDescription() {
        return description;
    }

    /**
     * Points a retriever at a track.
     */
    interface TagSource
    {
        void setDataSource(MediaMetadataRetriever retriever);
    }

    /**
     * The artist, album and year tags of the track, or empty() when it has none or they can't be
     * read.
     */
    static TrackMetadata readTags(TagSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setDataSource(retriever);
            return fromTags(retriever);
        } catch (RuntimeException e) {
            return EMPTY;
        } finally {
            try {
                // A failed release is only logged, so it never replaces the result.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static TrackMetadata fromTags(MediaMetadataRetriever retriever) {
        StringBuilder description = new StringBuilder();
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.length() > 0) {
                // Values are joined with ", ", e.g. artist "A", no album and year "1999" give "A,
                // 1999".
                description.append(description.length() > 0 ? ", " : "").append(value);
            }
        }
        // Without artist, album or year, the bitrate is not read either.
        if (description.length() == 0) {
            return EMPTY;
        }
        TrackMetadata metadata = new TrackMetadata(description.toString());
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            // Bits per second become kbit/s, e.g. 128000 gives 128.
            metadata.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return metadata;
    }
} // class TrackMetadata
