/*
 * Runnable that replaces the Audio482845 progress dialog with a long toast saying the track info
 * could not be got.
 */
package com.gallabex;

import android.widget.Toast;

final class Audio482845_TrackInfoErrorNotifier implements Runnable {
    final Audio482845 audio;

    Audio482845_TrackInfoErrorNotifier(Audio482845 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio482845.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
