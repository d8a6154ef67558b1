/*
 * Callback for a finished tag read on Audio482844. It swaps the progress dialog for the track-info
 * dialog, with title and description taken from the item and artist, album and year taken from the
 * result.
 */
package com.gallabex;

final class Audio482844_MetadataResultListener
  implements TrackMetadataCallback
{
  final Audio482844 audio;
  final AudioItem item;

  Audio482844_MetadataResultListener(Audio482844 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata info)
  {
    this.audio.removeDialog(Audio482844.DIALOG_GETTING_TRACK_INFO);
    this.audio.resetTrackInfoState();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still shows the track-info dialog, with only title and description filled.
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Cleared on every outcome, because this path has no Shoutcast data.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    // Prepared after the fields are set, the reverse of the fallback's order.
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(Audio482844.DIALOG_TRACK_INFO);
  }
}
