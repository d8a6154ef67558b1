/*
 * Runnable that closes the track-info progress dialog and opens the track-info dialog with only
 * the item's title and description, leaving artist, album, year and stream fields as empty
 * strings.
 */
package com.gallabex;

final class TrackInfoFallback implements Runnable {
	final Audio482854 audio;
	final AudioItem item;
	TrackInfoFallback(Audio482854 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	final public void run() {
		audio.removeDialog(Audio482854.DIALOG_GETTING_TRACK_INFO);
		audio.resetTrackInfoState();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The values above are all set before this refresh and before the dialog is shown.
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio482854.DIALOG_TRACK_INFO);
	}
}
