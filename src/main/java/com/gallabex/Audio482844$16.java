package com.gallabex;

final class Audio482844$16 implements PageLoader.Listener
{
  final Audio482844 this$0;
  final AudioItem val$a;

  Audio482844$16(Audio482844 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$a = item;
  }
  
  @Override
  public final void onLoaded(LoadedPage page)
  {
    Audio482844.access$3300(this.this$0, this.val$a, page);
  }
  
  @Override
  public final void onFailed(String html, int code)
  {
    // Only codes -3 and -1 keep the page HTML. Other failures leave lastBadHtml as it was.
    if ((code == -3) || (code == -1)) {
      this.this$0.lastBadHtml = html;
    }
  }
}
