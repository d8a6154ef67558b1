/*
 * Callback given to a tag read for one item on Audio482845. Whatever the result, it leaves the
 * screen showing the track-info dialog, with title and description from the item and, when there
 * is a result, artist, album and year from it.
 */
package com.gallabex;

final class Audio482845_MetadataResultListener implements TrackMetadataCallback {
    final Audio482845 audio;
    final AudioItem item;

    Audio482845_MetadataResultListener(Audio482845 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata info) {
        // The progress dialog is removed before the track-info dialog is shown.
        this.audio.removeDialog(Audio482845.DIALOG_GETTING_TRACK_INFO);
        this.audio.resetTrackInfoState();
        this.audio.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with blank artist, album and year.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // This path never fills the Shoutcast field, so its old value is cleared.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // Prepared only after the fields are filled and the flag is set, which is the reverse of
        // the fallback's order.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(Audio482845.DIALOG_TRACK_INFO);
    }
}
