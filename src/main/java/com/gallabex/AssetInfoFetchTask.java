/*
 * Reads an asset's tags in the background. doInBackground points a MediaMetadataRetriever at the
 * asset's byte range and builds a TrackMetadata from it. onPostExecute then passes that outcome to
 * the callback given at construction.
 */
package com.gallabex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset, given as its file descriptor ({@code execute(fd)}), and closes the
 * descriptor afterwards.
 */
public class AssetInfoFetchTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final TrackMetadataCallback callback;

    public AssetInfoFetchTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used. An empty argument list throws here, before the try,
        // so nothing gets closed.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick out the asset inside the larger file it is packed
            // into.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // Any failure while reading yields null, which the callback receives just as it would
            // a result.
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                // Nothing is left to do with a descriptor that does not close.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
