/*
 * Runs as a MetadataTask on a remote track's URL: TrackMetadata.readTags points the retriever at
 * it and reads its tags.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
class StreamMetadataTask extends MetadataTask<String>
{
    StreamMetadataTask(MetadataAdapter adapter) {
        super(adapter);
    }

    @Override
    protected TrackMetadata doInBackground(final String... urls) {
        return TrackMetadata.readTags(new TrackMetadata.TagSource() {
            @Override
            public void setDataSource(MediaMetadataRetriever retriever) {
                // Only the first URL is read, with no extra request headers.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }
} // class StreamMetadataTask
