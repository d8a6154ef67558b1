package com.gallabex;

final class Audio482844$16 implements ShoutcastInfoTask.Listener
{
  final Audio482844 this$0;
  final AudioItem val$a;

  Audio482844$16(Audio482844 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$a = item;
  }
  
  @Override
  public final void onInfoReceived(ShoutcastInfo info)
  {
    this.this$0.showTrackInfo(this.val$a, info);
  }
  
  @Override
  public final void onFetchFailed(String html, int code)
  {
    // Only codes -3 and -1 (the server answered badly) keep the stream URI in lastBadHtml, so
    // that stream is not queried again. Other failures leave lastBadHtml as it was.
    if ((code == -3) || (code == -1)) {
      this.this$0.lastBadHtml = html;
    }
  }
}
