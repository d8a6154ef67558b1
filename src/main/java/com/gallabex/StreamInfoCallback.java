/*
 * Once the tags of a file track arrive, fills the track-info fields of Audio482856: title and
 * description from the AudioItem, and artist, album and year from the TrackMetadata. It then
 * refreshes the views, removes dialog 3 and shows dialog 2.
 */
package com.gallabex;

final class StreamInfoCallback implements TrackMetadataCallback {
    final Audio482856 audio;
    final AudioItem item;

    StreamInfoCallback(Audio482856 audio,  AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata musicInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoState();
        this.audio.trackInfoTitle = this.item.title;
        // With no music info, artist, album and year are set to empty strings, not kept from the
        // previous track. Title and description always come from the item.
        if (musicInfo != null) {
            this.audio.trackInfoArtist = musicInfo.artist;
            this.audio.trackInfoAlbum = musicInfo.album;
            this.audio.trackInfoYear = musicInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        // The flag is set and the dialog prepared only after all fields and views are filled, just
        // before showDialog(2).
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
