/*
 * Runnable that shows the Audio482844 track-info dialog when no tag data is available, with only
 * the item's title and description and every other field empty.
 */
package com.gallabex;

final class Audio482844_TrackInfoFallback
  implements Runnable
{
  final Audio482844 audio;
  final AudioItem item;

  Audio482844_TrackInfoFallback(Audio482844 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio482844.DIALOG_GETTING_TRACK_INFO);
    this.audio.resetTrackInfoState();
    // Prepared before the fields are filled, whereas the metadata listener prepares after.
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio482844.DIALOG_TRACK_INFO);
  }
}
