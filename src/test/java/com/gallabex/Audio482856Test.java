/*
 * Robolectric tests of the Audio482856 screen, opened through the ScreenHost rule. They check its
 * title, two-row list and list file, play from the transport button and from a row click, and read
 * the track info dialog for a live stream and an asset file. The row click on row 1 starts
 * streaming.
 */
package com.gallabex;

import static org.junit.Assert.assertEquals;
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

/** Audio482856 where its path differs from Audio482844's: its names, manager and callbacks. */
@RunWith(RobolectricTestRunner.class)
public class Audio482856Test {

    @Rule
    public final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;

    @Test
    public void opensWithItsOwnPlaylistAndPlaysThroughAudioService() throws Exception {
        Audio482856 a = host.open(Audio482856.class);
        assertEquals("Audio 4", a.getActionBar().getTitle().toString());
        assertEquals("[Silence, Live stream]", host.rows().toString());
        assertEquals("No track", host.text(R.id.track_title));
        // Its manager expanded the arrays and saved the list under the screen's own file.
        assertTrue(new File(host.app.getFilesDir(), "Audio482856_playlist.json").exists());
        // The cache service bound by this screen uses the same cache file as the other screens.
        assertEquals("audio_cache.dat", ReflectionHelpers.getField(
                host.service(AudioCacheService.class), "currentFileName"));

        // Play with no row chosen starts the first row, Silence.
        a.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals("Silence", audio.getCurrentItem().title);
        assertTrue(host.shown(R.id.pause));
        assertEquals("1:05", host.text(R.id.time_total));

        // A row click plays that row: here the live stream.
        host.row(1).performClick();
        host.run();
        assertEquals("Live stream", audio.getCurrentItem().title);
        // isStreaming tells the live stream apart from the file that played before.
        assertTrue(audio.isStreaming());
        assertEquals(audio.getNowPlayingText(), host.text(R.id.track_title));
    }

    @Test
    public void trackInfoForALiveStreamAndAnAsset() throws Exception {
        host.open(Audio482856.class);
        // Port 0 lets the system choose a free port, which getPort reads back for the row's URI.
        StreamServer server = new StreamServer(0);
        server.start();
        try {
            host.setUri(1, "http://127.0.0.1:" + server.getPort() + "/stream");
            assertEquals("Live stream\n\nGallabex Radio - Silence", host.trackInfo(1));
        } finally {
            server.stop();
        }
        // Only the opening lines of the status text are compared.
        assertTrue(host.info(R.id.shoutcast_text).startsWith("Server online\nListeners: 3 (2 unique)\n"));
        assertEquals("-", host.info(R.id.artist_text));
        assertEquals("The local stream", host.info(R.id.description_text));

        DataSource asset = DataSource.toDataSource("asset");
        // Artist and year are given to Robolectric's retriever for the asset; the album stays
        // unset and shows a dash.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("Silence", host.trackInfo(0));
        assertEquals("Band", host.info(R.id.artist_text));
        assertEquals("-", host.info(R.id.album_text));
        assertEquals("1999", host.info(R.id.year_text));
        assertEquals("-", host.info(R.id.shoutcast_text));
        assertEquals("One second of silence", host.info(R.id.description_text));
    }
}
