package com.gallabex;

final class TrackInfoFetchListener implements ShoutcastInfoTask.Listener {
	final Audio482854 audio;
	final AudioItem item;
	TrackInfoFetchListener(Audio482854 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	final public void onInfoReceived(ShoutcastInfo shoutcastinfo) {
		audio.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	final public void onFetchFailed(String badHtml, int code) {
		// Only failure codes -3 and -1 (the server answered badly) keep the stream URI in
		// lastBadHtml, so that stream is not queried again. Other codes are ignored.
		switch (code) {
		default:
			return;

		case -3:
		case -1:
			audio.lastBadHtml = badHtml;
			break;
		}
	}
}
