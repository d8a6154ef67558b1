/*
 * Drives SoundboardService directly through its controller. setUp registers 10 s of media info for
 * three URL clips, sets them as the playlist, and starts the service with PLAY for clip 0. Each
 * send then delivers another action with a new start id and idles the main looper, so the player's
 * posted callbacks run before the state is read. The checks read the service's state and current
 * title, and set positions through the shadow MediaPlayer.
 */
package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private static final String ACTION = "com.gallabex.soundboard.action.";
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    /**
     * Each command gets the next id: the first start uses 1, then 2 and so on.
     */
    private int startId = 1;

    @Before
    public void setUp() {
        Playlist clips = new Playlist();
        for (String name : new String[] {"a", "b", "url"}) {
            String uri = "http://127.0.0.1/" + name + ".mp3";
            // Without media info for its data source, the shadow player could not prepare the
            // clip.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
            clips.add(new AudioItem(AudioItem.Type.URL, uri, name, ""));
        }
        controller = Robolectric.buildService(SoundboardService.class,
                new Intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0)).create();
        service = controller.get();
        // The playlist is set before the first command so that PLAY with index 0 has a clip.
        service.setPlaylist(clips);
        controller.startCommand(0, startId++);
        idle();
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, startId++);
        idle();
    }

    private void send(String action) {
        send(new Intent(ACTION + action));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowMediaPlayer player() {
        return shadowOf(service.player.mediaPlayer);
    }

    private String state() {
        // For example "Playing a": the state name, a space, then the current clip's title.
        return service.getState() + " " + service.getCurrentItem().title;
    }

    @Test
    public void eachActionDoesWhatItNames() {
        assertEquals("Playing a", state());
        send("PAUSE");
        assertEquals("Paused a", state());
        send("PLAY_IF_PAUSED");
        assertEquals("Playing a", state());
        send("PAUSE_IF_PLAYING");
        assertEquals("Paused a", state());
        send("PLAY");
        assertEquals("Playing a", state());
        // Moves to 4000 ms, so a REWIND that returns the position to 0 is visible.
        player().setCurrentPosition(4000);
        send("REWIND");
        assertEquals(0, service.getCurrentPosition());
        send("SKIP");
        assertEquals("Playing b", state());
        // A URL action plays the intent's data, and the URI itself becomes the title.
        send(new Intent(ACTION + "URL", Uri.parse("http://127.0.0.1/url.mp3")));
        assertEquals("Playing http://127.0.0.1/url.mp3", state());
        send("STOP");
        assertEquals(AudioService.State.Stopped, service.getState());
        // STOP also releases the player, leaving the field null.
        assertNull(service.player);
    }

    @Test
    public void playWhileAClipPlaysStartsItAgainAndTheClipEndsAlone() {
        // Started at 4000 ms, a second PLAY of the same index must return to 0 instead of
        // continuing.
        player().setCurrentPosition(4000);
        send(new Intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        assertEquals(0, service.getCurrentPosition());
        assertEquals("Playing a", state());

        // A clip's end is final: the soundboard does not move on to the next clip.
        player().invokeCompletionListener();
        idle();
        assertEquals(AudioService.State.Stopped, service.getState());
    }
}
