/*
 * Takes the URL as its only parameter and reads the tags in doInBackground with a
 * MediaMetadataRetriever. On the main thread it hands the TrackMetadata, or null on failure, to
 * the callback.
 */
package com.gallabex;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file at a URL ({@code execute(url)}).
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {

    private final TrackMetadataCallback callback;

    public StreamInfoTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be opened or read throws a RuntimeException, which turns into a
            // null result.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release runs on every path, including failure, so the retriever is always freed.
                retriever.release();
            } catch (IOException e) {
                // The retriever holds nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
