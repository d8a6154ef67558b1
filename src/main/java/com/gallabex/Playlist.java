package com.gallabex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the player's shuffle and repeat modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is the user's next; END_OF_TRACK follows a finished track. */
    public enum AdvanceType { MANUAL, END_OF_TRACK }

    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public void add(AudioItem item) {
        items.add(item);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an index out of range. */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 means no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    /** Moves to the previous track; the first wraps to the last when repeating all tracks. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || currentIndex == -1) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves to the next track. At the end of a track, ONE_TRACK stays on it. Past the last
     * track, ALL_TRACKS wraps to the first and OFF leaves no current track.
     */
    public void next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (advanceType == AdvanceType.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || advanceType == AdvanceType.MANUAL) {
            currentIndex = 0;
        } else {
            currentIndex = -1;
        }
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, RANDOM);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }
}
