/*
 * One helper that turns playback positions into text.
 */
package com.gallabex;

import java.util.Locale;

/**
 * Formats playback times for the player screens.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as minutes and seconds ("m:ss"). Zero and unknown (negative) times are
     * shown as "0:00".
     */
    public static String formatTime(int millis) {
        // Fractions of a second are dropped and minutes are not capped: 125999 gives "2:05" and
        // 3600000 gives "60:00".
        int totalSeconds = millis > 0 ? millis / 1000 : 0;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
