/*
 * Runnable that shows the Audio482845 track-info dialog without any fetched data: the item
 * supplies title and description, and artist, album, year and Shoutcast are left empty.
 */
package com.gallabex;

final class Audio482845_TrackInfoFallback implements Runnable {
    final Audio482845 audio;
    final AudioItem item;

    Audio482845_TrackInfoFallback(Audio482845 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the track-info dialog is shown. The fields are
        // blanked so no values from an earlier track remain.
        this.audio.removeDialog(Audio482845.DIALOG_GETTING_TRACK_INFO);
        this.audio.resetTrackInfoState();
        // Unlike the listener path, the dialog is prepared here before the fields are filled.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Refreshed only after all six fields are assigned, so the views never mix old and new
        // values.
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio482845.DIALOG_TRACK_INFO);
    }
}
