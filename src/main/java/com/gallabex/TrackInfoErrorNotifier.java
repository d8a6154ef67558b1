package com.gallabex;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
	final Audio482854 audio;
	TrackInfoErrorNotifier(Audio482854 audio) {
		this.audio = audio;
	}

	@Override
	final public void run() {
		// Dialog 3 is removed before the toast is shown.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
