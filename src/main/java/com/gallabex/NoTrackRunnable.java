/*
 * Run on the Audio482856 screen, it removes that screen's dialog 3 and shows a long toast that
 * track info is unavailable.
 */
package com.gallabex;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
    final Audio482856 audio;

    NoTrackRunnable(Audio482856 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
