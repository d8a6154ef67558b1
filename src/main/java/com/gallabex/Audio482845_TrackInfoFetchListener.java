/*
 * ShoutcastInfoTask listener for one item on Audio482845; received info is handed to showTrackInfo
 * together with that item.
 */
package com.gallabex;

final class Audio482845_TrackInfoFetchListener implements ShoutcastInfoTask.Listener {
    final Audio482845 audio;
    final AudioItem item;

    Audio482845_TrackInfoFetchListener(Audio482845 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        // Passes the item given at construction, not whatever item the activity holds now.
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onFetchFailed(String html, int errorCode) {
        // Only codes -3 and -1 (the server answered badly) keep the stream URI on the activity,
        // so that stream is not queried again; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                return;

            case -2:
            case 0:
            default:
                return;
        }
    }
}
