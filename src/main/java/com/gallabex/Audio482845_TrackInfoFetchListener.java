package com.gallabex;

final class Audio482845$16 implements ShoutcastInfoTask.Listener {
    final Audio482845 this$0;
    final AudioItem val$track;

    Audio482845$16(Audio482845 activity, AudioItem track) {
        this.this$0 = activity;
        this.val$track = track;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$track, info);
    }

    @Override
    public final void onFetchFailed(String html, int errorCode) {
        // Only codes -3 and -1 (the server answered badly) keep the stream URI on the activity,
        // so that stream is not queried again; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;

            case -2:
            case 0:
            default:
                return;
        }
    }
}
