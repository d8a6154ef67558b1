package com.gallabex;

/**
 * Receives the tags read by {@link AssetInfoFetchTask} or {@link StreamInfoTask}, on the main
 * thread.
 */
public interface TrackMetadataCallback {
    /** metadata is null when the track could not be read. */
    void onMetadataLoaded(TrackMetadata metadata);
}
