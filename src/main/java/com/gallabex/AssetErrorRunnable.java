/*
 * Runnable that closes dialog 3 on the given audio screen, fills its track-info fields from the
 * item alone and then shows dialog 2.
 */
package com.gallabex;

final class AssetErrorRunnable implements Runnable {
    final Audio482856 audio;
    final AudioItem item;

    AssetErrorRunnable(Audio482856 audio,  AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoState();
        this.audio.prepareTrackInfoDialog();
        // Shown when no music info can be fetched. Only the item's title and description are
        // filled, and every other track info field is set to empty.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        // The flag is set before showDialog(2), so it already reads true when the dialog is shown.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
