package com.gallabex;

final class Audio482844$17
  implements TrackMetadataCallback
{
  final Audio482844 this$0;
  final AudioItem val$a;

  Audio482844$17(Audio482844 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$a = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata info)
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoState();
    this.this$0.trackInfoTitle = this.val$a.title;
    // A null result still shows dialog 2, with only title and description filled.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
