/*
 * Receives the outcome of a ShoutcastInfoTask for one item. A result goes to showTrackInfo on
 * Audio482844 together with that item, and a failure may record lastBadHtml.
 */
package com.gallabex;

final class Audio482844_TrackInfoFetchListener implements ShoutcastInfoTask.Listener
{
  final Audio482844 audio;
  final AudioItem item;

  Audio482844_TrackInfoFetchListener(Audio482844 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onInfoReceived(ShoutcastInfo info)
  {
    // Rendering is left to the activity; the listener only pairs the info with its item.
    this.audio.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onFetchFailed(String html, int code)
  {
    // Only codes -3 and -1 (the server answered badly) keep the stream URI in lastBadHtml, so
    // that stream is not queried again. Other failures leave lastBadHtml as it was.
    if ((code == -3) || (code == -1)) {
      this.audio.lastBadHtml = html;
    }
  }
}
