/*
 * Forwards ShoutcastInfoTask results to the Audio482856 screen: on success it shows the received
 * info for the AudioItem captured at construction, and on some failures it records the failing
 * value in the screen's lastBadHtml.
 */
package com.gallabex;

final class HtmlHelperCallback implements ShoutcastInfoTask.Listener {
    final Audio482856 audio;
    final AudioItem item;

    HtmlHelperCallback(Audio482856 audio,  AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onFetchFailed(String badHtml, int reason) {
        // Only reasons -3 and -1 (the server answered badly) store the stream URI in lastBadHtml,
        // so that stream is not queried again. Other failures leave it unchanged.
        if (reason == -3 || reason == -1) {
            this.audio.lastBadHtml = badHtml;
        }
    }
}
