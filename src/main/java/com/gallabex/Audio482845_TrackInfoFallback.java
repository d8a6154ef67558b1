package com.gallabex;

final class Audio482845$18 implements Runnable {
    final Audio482845 this$0;
    final AudioItem val$track;

    Audio482845$18(Audio482845 activity, AudioItem track) {
        this.this$0 = activity;
        this.val$track = track;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown. The fields are blanked so no values from
        // an earlier track remain.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        // Unlike the listener path, the dialog is prepared here before the fields are filled.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
