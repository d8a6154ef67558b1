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
        // Dialog 3 is removed before dialog 2 is shown. The fields are blanked so no values from
        // an earlier track remain.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoState();
        // Unlike the listener path, the dialog is prepared here before the fields are filled.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
