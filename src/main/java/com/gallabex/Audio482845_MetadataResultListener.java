package com.gallabex;

final class Audio482845$17 implements TrackMetadataCallback {
    final Audio482845 this$0;
    final AudioItem val$track;

    Audio482845$17(Audio482845 activity, AudioItem track) {
        this.this$0 = activity;
        this.val$track = track;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$track.title;
        // A null info still shows the dialog, with blank artist, album and year.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This path never fills the Shoutcast field, so its old value is cleared.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
