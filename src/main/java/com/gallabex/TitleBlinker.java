/*
 * loop runs the tick and then reposts itself on the main-thread Handler, so between start and stop
 * the tick runs every 500 ms, the first time one interval after start.
 */
package com.gallabex;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread at a fixed interval between start() and stop(), e.g. to blink a
 * view while playback is paused.
 */
public class TitleBlinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public TitleBlinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a call while running restarts the interval rather than adding a second loop. */
    public void start() {
        // Removing the pending loop first keeps at most one loop queued.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        // A stop called from inside the tick does not hold, because loop reposts itself after the
        // tick returns.
        handler.removeCallbacks(loop);
    }
}
