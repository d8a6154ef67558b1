package com.gallabex;

final class MetadataResultListener implements TrackMetadataCallback {
	final Audio482854 audio;
	final AudioItem item;
	MetadataResultListener(Audio482854 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	final public void onMetadataLoaded(TrackMetadata metadata) {
		// The progress dialog is removed before the track-info dialog is shown. With null metadata,
		// artist, album and year are left blank.
		audio.removeDialog(Audio482854.DIALOG_GETTING_TRACK_INFO);
		// The fields are set after resetTrackInfoState() and before refreshTrackInfoViews(), so
		// the views show these values.
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio482854.DIALOG_TRACK_INFO);
	}
}
