package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background and hands it to the adapter; a failed read hands
 * on TrackMetadata.empty().
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata>
{
    private final MetadataAdapter adapter;

    MetadataTask(MetadataAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A subclass reports a failed read by returning null from doInBackground.
        adapter.onMetadataReady(metadata != null ? metadata : TrackMetadata.empty());
    }
} // class MetadataTask
