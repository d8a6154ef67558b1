package com.gallabex;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
	final Audio482854 audio;
	TrackInfoErrorNotifier(Audio482854 audio) {
		this.audio = audio;
	}

	@Override
	final public void run() {
		// The progress dialog is removed before the toast is shown.
		audio.removeDialog(Audio482854.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
