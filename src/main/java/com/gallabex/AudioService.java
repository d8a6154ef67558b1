package com.gallabex;

/**
 * The playback service. (Placeholder holding the player states until the playback issue writes it.)
 */
public class AudioService {

    public enum State { Preparing, Playing, Paused, Stopped }

    /** Placeholder until the playback issue: told of a playlist a manager loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Placeholder until the playback issue: told of a playlist a manager expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }
}
