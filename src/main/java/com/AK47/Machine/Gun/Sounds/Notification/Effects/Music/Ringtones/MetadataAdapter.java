package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Receives the result of a metadata task on the main thread.
 */
interface MetadataAdapter
{
    /**
     * Never given null: MetadataTask passes TrackMetadata.empty() in its place.
     */
    void onMetadataReady(TrackMetadata metadata);
}
