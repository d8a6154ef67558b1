/*
 * Owns one MediaPlayer, given audio attributes and the caller's prepared, completion and error
 * listeners at construction, and passes play, pause, seek, position and release calls straight
 * through to it. Both prepare methods set the source and then prepare asynchronously, so start
 * must wait for the prepared listener. Whether seeking is offered depends only on the live-stream
 * flag given at construction.
 */
package com.gallabex;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import java.io.IOException;

/**
 * The service's MediaPlayer, with what it can do for the source it plays: a live stream cannot
 * seek.
 */
public class PlayerWrapper {

    /** What a caller may ask of the player beyond play, pause and stop. */
    public enum Feature { SEEK_TO }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean liveStream;

    public PlayerWrapper(AudioAttributes attributes, boolean liveStream,
            MediaPlayer.OnPreparedListener preparedListener,
            MediaPlayer.OnCompletionListener completionListener,
            MediaPlayer.OnErrorListener errorListener) {
        this.liveStream = liveStream;
        mediaPlayer.setAudioAttributes(attributes);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    public boolean supports(Feature feature) {
        // SEEK_TO is the only feature, and only a non-live source has it.
        return feature == Feature.SEEK_TO && !liveStream;
    }

    /** Opens a file at a URL or a stream, and prepares it in the background. */
    public void prepare(String uri) throws IOException {
        mediaPlayer.setDataSource(uri);
        mediaPlayer.prepareAsync();
    }

    /** Opens an asset, and prepares it in the background. */
    public void prepare(AssetFileDescriptor asset) throws IOException {
        // The descriptor is closed even when setDataSource throws; prepareAsync runs only after a
        // successful set.
        try {
            mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            asset.close();
        }
        mediaPlayer.prepareAsync();
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void release() {
        mediaPlayer.release();
    }
}
