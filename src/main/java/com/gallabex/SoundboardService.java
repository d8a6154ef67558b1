/*
 * An audio playback service that maps start intents carrying fixed action strings onto play,
 * pause, skip, stop, rewind and URL methods of its base class. The play, pause, stop, skip and
 * rewind strings are also exposed by getters, so intents built from those getters come back
 * through onStartCommand. Audio focus is requested and released through the base class's focus
 * helper, using a cached AudioFocusRequest on Android O and later and a stream request on older
 * versions. When the player is prepared, the service marks itself playing, refreshes the
 * notification and then starts playback. The base-class playback callbacks are overridden as empty
 * final methods.
 */
package com.gallabex;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    // =========================================
    // Fields
    // =========================================

    protected AudioFocusRequest focusRequest = null;

    // =========================================
    // Methods for/from SuperClass/Interfaces
    // =========================================

    @Override
    protected final void onSourceChanged(String source) {
        // Not used.
    }

    @Override
    protected final void onTrackEvent(String eventType, long startPos) {
        // Not used.
    }

    @Override
    protected final void onPlayStarted() {
        // Not used.
    }

    @Override
    protected final void onPlayPaused() {
        // Not used.
    }

    @Override
    protected final void onPlayStopped() {
        // Not used.
    }

    @Override
    protected final void onPlayCompleted() {
        // Not used.
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind call returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the notification text and playback start, so both see the
        // Playing state.
        setState(AudioService.State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any unrecognised action both do nothing, and the method still returns
        // START_NOT_STICKY.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.gallabex.soundboard.action.PLAY".equals(action)) {
                play(intent);
            }
            else if ("com.gallabex.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }
            else if ("com.gallabex.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else if ("com.gallabex.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else if ("com.gallabex.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if ("com.gallabex.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            }
            else if ("com.gallabex.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.gallabex.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // If the system kills the service, it is not recreated until another start command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void requestFocus() {
        // Request audio focus for playback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState changes only when the helper reports success. A failed or skipped request
            // leaves it unfocused, so a later call tries again. A second call while focused does
            // nothing.
            if (focusState != FocusState.FOCUSED && focusHelper != null &&
                    focusHelper.requestFocus(getFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        }
        else {
            // Before Android O, focus is requested for the music stream rather than through an
            // AudioFocusRequest.
            if (focusState != FocusState.FOCUSED && focusHelper != null &&
                    focusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void releaseFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandoning must pass the same request object used to gain focus. getFocusRequest
            // caches it, so both calls get one instance.
            if (focusState == FocusState.FOCUSED && focusHelper != null &&
                    focusHelper.abandonFocusRequest(getFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        }
        else {
            if (focusState == FocusState.FOCUSED && focusHelper != null &&
                    focusHelper.abandonFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    // =========================================
    // Methods
    // =========================================

    @Override
    final void play(Intent intent) {
        // If a track is already playing and the player can seek, pressing play restarts it from
        // position 0 before the base class handles the intent.
        if (state == State.Playing && player != null && player.supports(PlayerWrapper.Feature.SEEK_TO)) {
            // Restart current track
            player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    final int getTypeId() { return 1; }
    @Override
    final int getSubtypeId() { return 2; }

    @Override
    final AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            // Built lazily on first use and then reused. The listener is whatever focusHelper
            // holds at that moment. Because pause-when-ducked is set, the system does not lower
            // the volume itself and instead reports the duck to the listener.
            focusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }

        return focusRequest;
    }

    @Override
    public final String getPlayAction() {
        // Matches the PLAY branch in onStartCommand; the other action getters match their branches
        // the same way.
        return "com.gallabex.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.gallabex.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.gallabex.soundboard.action.STOP";
    }
    @Override
    public final String getSkipAction() {
        return "com.gallabex.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction() {
        return "com.gallabex.soundboard.action.REWIND";
    }
}
