package com.gallabex;

/**
 * The playback service. (Placeholder holding the player states until the playback issue writes it.)
 */
public class AudioService {

    public enum State { Preparing, Playing, Paused, Stopped }
}
