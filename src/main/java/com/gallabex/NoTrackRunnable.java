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
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
