/*
 * Drives AudioService through Robolectric as the system and the screens would, by sending it start
 * commands, firing media-player completion and audio-focus callbacks, and then checking the
 * current track, the shadow player's state, the foreground notification, audio focus and the local
 * broadcasts. Every test starts with start(), which binds the playlist before the first command.
 * After each command or callback, idle() drains the main looper so that queued work and broadcasts
 * have run before anything is asserted. The receiver registered in setUp() records each state or
 * error broadcast as one string, so a whole sequence can be compared at once.
 */
package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast as "ACTION extra". */
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Incremented on every command, so each startCommand call carries its own start id.
     */
    private int startId = 1;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // An intent that carries the default category only matches a filter that also lists it, so
        // the filter must add it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The first 23 characters of the action are dropped, leaving the name the
                // assertions expect, such as "STATE_CHANGED". Both extras are concatenated even
                // when absent, and a missing one prints as "null", which gives "STATE_CHANGED
                // Preparingnull" and "ERROR nullCannot play Gone".
                broadcasts.add(intent.getAction().substring(23) + " "
                        + intent.getStringExtra(AudioService.EXTRA_STATE)
                        + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
    }

    private static Playlist playlist(int size) {
        Playlist playlist = new Playlist();
        playlist.id = "list";
        for (int i = 0; i < size; i++) {
            String uri = "http://127.0.0.1/" + i + ".mp3";
            // Registers a 10000 ms duration and zero preparation delay for each URI, so that the
            // shadow player can prepare and start it; a URI left unregistered is the failing track
            // in aTrackThatFailsIsReportedAndTheNextOneTried.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
            playlist.add(new AudioItem(AudioItem.Type.URL, uri, "T" + i, ""));
        }
        return playlist;
    }

    private static Intent play(int index) {
        // A non-negative index picks that track; the tests send -1 to resume the paused track. The
        // player type extra is always 0 here.
        return new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, index)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
    }

    /** Binds (as a screen does), hands over the playlist, then starts the service with the intent. */
    private void start(Playlist playlist, Intent intent) {
        controller = Robolectric.buildService(AudioService.class, intent).create();
        service = controller.get();
        // The playlist is handed over after create() but before the first command, so the play
        // intent finds tracks to index into.
        service.setPlaylist(playlist);
        controller.startCommand(0, startId++);
        idle();
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, startId++);
        idle();
    }

    private void send(String action) {
        send(new Intent(action));
    }

    private void complete() {
        // Simulates the end of the current track by firing the shadow player's completion
        // listener, which triggers the service's next-track logic.
        shadowOf(service.player.mediaPlayer).invokeCompletionListener();
        idle();
    }

    private static void idle() {
        // Runs everything queued on the main looper, including local broadcast delivery and work
        // the service posts to itself.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String playing() {
        return service.isPlaying() ? service.getCurrentItem().uri.substring(17) : service.getState().name();
    }

    @Test
    public void playPauseResumeStopWithFocusNotificationAndBroadcasts() {
        start(playlist(3), play(1));
        assertEquals("1.mp3", playing());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player.mediaPlayer).getState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("T1 (Playing)", notification.extras.getString(Notification.EXTRA_TEXT));
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // The service must have requested focus with exactly its own request object, which is what
        // allows the same object to be abandoned on stop.
        assertSame(service.getFocusRequest(), audio.getLastAudioFocusRequest().audioFocusRequest);

        send(AudioService.ACTION_PAUSE);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.player.mediaPlayer).getState());
        // Index -1 resumes the paused track rather than choosing a new one.
        send(play(-1));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player.mediaPlayer).getState());
        send(AudioService.ACTION_STOP);

        assertNull(service.player);
        assertSame(service.getFocusRequest(), audio.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Preparing comes before the first Playing, and the resume after a pause is reported as
        // Playing again, not as a second Preparing.
        assertEquals(Arrays.asList("STATE_CHANGED Preparingnull", "STATE_CHANGED Playingnull",
                "STATE_CHANGED Pausednull", "STATE_CHANGED Playingnull", "STATE_CHANGED Stoppednull"), broadcasts);
    }

    @Test
    public void nextPreviousAndEndOfTrackFollowRepeatAndShuffle() {
        Playlist playlist = playlist(3);
        start(playlist, play(0));
        send(AudioService.ACTION_SKIP);
        assertEquals("1.mp3", playing());
        send(AudioService.ACTION_PREVIOUS);
        assertEquals("0.mp3", playing());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        complete();
        assertEquals("0.mp3", playing());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        complete();
        assertEquals("1.mp3", playing());
        // With repeat off, completing the last track (index 2 of 3) stops playback and resets the
        // playlist index to -1.
        send(play(2));
        complete();
        assertEquals("Stopped", playing());
        assertEquals(-1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With repeat set to all tracks, completion wraps from 2 to 0, and previous from 0 wraps
        // back to 2.
        send(play(2));
        complete();
        assertEquals("0.mp3", playing());
        send(AudioService.ACTION_PREVIOUS);
        assertEquals("2.mp3", playing());

        Playlist shuffled = playlist(12);
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Snapshots the items by index before playback, so it can later be compared with the order
        // after one full round.
        List<AudioItem> order = order(shuffled);
        service.setPlaylist(shuffled);
        send(play(11));
        complete();
        // A new round through a shuffled list starts on the first track of a new order.
        assertNotEquals(order, order(shuffled));
        assertEquals(0, shuffled.getCurrentIndex());
        assertSame(shuffled.get(0), service.getCurrentItem());
    }

    private static List<AudioItem> order(Playlist playlist) {
        List<AudioItem> order = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            order.add(playlist.get(i));
        }
        return order;
    }

    @Test
    public void focusLossPausesAndRegainResumesOnlyWhatTheLossPaused() {
        start(playlist(1), play(0));
        // A transient loss pauses playback, and the following gain resumes it.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("Paused", playing());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("0.mp3", playing());

        send(AudioService.ACTION_PAUSE);
        // This time the pause came from the user, not from the focus loss, so a gain must leave
        // playback paused.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Paused", playing());
    }

    @Test
    public void aTrackThatFailsIsReportedAndTheNextOneTried() {
        Playlist playlist = new Playlist();
        playlist.add(new AudioItem(AudioItem.Type.URL, "http://127.0.0.1/missing.mp3", "Gone", ""));
        // The track taken from playlist(1) has registered media info, so once the unregistered
        // first track fails, playback falls through to it.
        playlist.add(playlist(1).get(0));
        start(playlist, play(0));
        assertEquals("0.mp3", playing());
        assertTrue(broadcasts.contains("ERROR nullCannot play Gone"));
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        // No playlist is bound, so the play command names the playlist by id; "list" matches the
        // id that playlist() assigns.
        start(null, play(1).putExtra(AudioService.EXTRA_PLAYLIST_ID, "list"));
        assertEquals("Stopped", playing());
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(playlist(3)));
        worker.start();
        // Joining the thread guarantees the call has finished before idle() runs, so anything it
        // queued on the main looper is handled there.
        worker.join();
        idle();
        assertEquals("1.mp3", playing());
    }
}
