/*
 * Reads the tags of a bundled track in the background with TrackMetadata.readTags. It hands that
 * method a tag source that points the retriever at the asset's part of its file, and closes the
 * asset descriptor afterwards whether reading succeeded or not.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    AssetMetadataTask(MetadataAdapter adapter) {
        super(adapter);
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... assets) {
        try {
            return TrackMetadata.readTags(new TrackMetadata.TagSource() {
                @Override
                public void setDataSource(MediaMetadataRetriever retriever) {
                    // Only the first descriptor passed to the task is used; its offset and length
                    // keep the retriever inside the asset's slice of the file.
                    retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
                }
            });
        } finally {
            try {
                assets[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
} // class AssetMetadataTask
