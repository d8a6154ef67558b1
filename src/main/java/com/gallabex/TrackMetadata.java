/*
 * read asks the retriever for the artist, album and year tags through tag, which turns a missing
 * tag into "". The object read returns therefore never has null fields.
 */
package com.gallabex;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file: artist, album and year. A tag the file lacks is "".
 */
public class TrackMetadata {

    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the source the retriever has been set to. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a tag the source does not have.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
