/*
 * Wraps the system AudioManager for AudioService in two styles: AudioFocusRequest calls for API 26
 * and later, and the older stream-based calls that register this object as the focus listener.
 * onAudioFocusChange turns each focus event into a call on the service.
 */
package com.gallabex;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the system for audio focus for the service and hands focus changes back to it: a loss
 * pauses playback, a regain resumes what the loss paused.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;

    public AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /** API 26+: true when focus is granted at once. */
    public boolean requestFocus(AudioFocusRequest request) {
        // The request carries its own listener, so onAudioFocusChange here hears changes only when
        // the request names this object.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Before API 26: lasting focus on the stream; true when granted. */
    @SuppressWarnings("deprecation")
    public boolean requestStreamFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** API 26+: gives up the focus gained with this request; true on success. */
    public boolean abandonFocusRequest(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Before API 26: gives up stream focus; true on success. */
    @SuppressWarnings("deprecation")
    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Values not matched below, such as the transient gain codes, call nothing on the service.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusGained();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            service.focusLost(false);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // A can-duck loss is treated like any transient loss, so no volume lowering happens
            // here.
            service.focusLost(true);
        }
    }
}
