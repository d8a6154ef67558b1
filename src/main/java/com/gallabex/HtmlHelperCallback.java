package com.gallabex;

final class HtmlHelperCallback implements ShoutcastInfoFetcher.Listener {
    final Audio482856 audio;
    final AudioItem item;

    HtmlHelperCallback(Audio482856 audio,  AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Audio482856.access$3300(this.audio, this.item, shoutcastInfo);
    }

    @Override
    public final void onFailure(String badHtml, int reason) {
        // Only reasons -3 and -1 store the returned HTML in lastBadHtml. Other failures leave it
        // unchanged.
        if (reason == -3 || reason == -1) {
            this.audio.lastBadHtml = badHtml;
        }
    }
}
