/*
 * Robolectric tests of the Audio482845 screen and its two-row list of a file and a live stream.
 * They open it through the ScreenHost rule, check the saved list and the bound cache service, and
 * play the first row through the shared AudioService with a row click. They also read the track
 * info dialog for the stream and for the asset.
 */
package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import com.gallabex.streamserver.StreamServer;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio482845Test {

    @Rule
    public final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;

    @Test
    public void opensWithItsOwnPlaylistAndRowClickPlaysThroughAudioService() throws Exception {
        // The title and the list file belong to this screen only; the cache file name is shared
        // with the other screens.
        Audio482845 a = host.open(Audio482845.class);
        assertEquals("Audio 2", a.getActionBar().getTitle().toString());
        assertEquals("[Silence, Live stream]", host.rows().toString());
        assertEquals("No track", host.text(R.id.track_title));
        assertTrue(host.shown(R.id.play));
        assertTrue(new File(host.app.getFilesDir(), "Audio482845_playlist.json").exists());
        // The bound cache service has been pointed at the shared cache file.
        assertEquals("audio_cache.dat", ReflectionHelpers.getField(
                host.service(AudioCacheService.class), "currentFileName"));

        host.row(0).performClick();
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals("Silence", audio.getCurrentItem().title);
        // The playlist id matches the asset path used for this screen's files, so playback runs on
        // this screen's own list.
        assertEquals("Audio482845/playlist_914778_672437_482845", audio.getPlaylist().id);
        assertTrue(host.shown(R.id.pause));
        assertFalse(host.shown(R.id.play));
        assertEquals(audio.getNowPlayingText(), host.text(R.id.track_title));
        assertEquals("1:05", host.text(R.id.time_total));
    }

    @Test
    public void trackInfoForLiveStreamAndAsset() throws Exception {
        host.open(Audio482845.class);
        // The stream stand-in on a free port stands for the row's 127.0.0.1:8000.
        StreamServer server = new StreamServer(0);
        server.start();
        try {
            // Row 1 is redirected to the local server so its tags can be read; the dialog fields
            // are filled while the server runs and are checked after it stops.
            host.setUri(1, "http://127.0.0.1:" + server.getPort() + "/stream");
            assertEquals("Live stream\n\nGallabex Radio - Silence", host.trackInfo(1));
        } finally {
            server.stop();
        }
        assertTrue(host.info(R.id.shoutcast_text).startsWith("Server online\nListeners: 3 (2 unique)\n"));
        assertEquals("-", host.info(R.id.artist_text));
        assertEquals("The local stream", host.info(R.id.description_text));

        DataSource asset = DataSource.toDataSource("asset");
        // Only album and year are given to Robolectric's retriever, so the artist field falls back
        // to a dash.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("Silence", host.trackInfo(0));
        assertEquals("-", host.info(R.id.artist_text));
        assertEquals("Album", host.info(R.id.album_text));
        assertEquals("1999", host.info(R.id.year_text));
        assertEquals("-", host.info(R.id.shoutcast_text));
        assertEquals("One second of silence", host.info(R.id.description_text));
    }
}
