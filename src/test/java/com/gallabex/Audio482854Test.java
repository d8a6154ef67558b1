/*
 * Robolectric tests of the Audio482854 screen, whose list starts with the live stream. They check
 * its title, list and list file, play a row through the shared AudioService, and read the track
 * info dialog for a stream and an asset. They also cover the failure paths: a status page that
 * answers 404, an asset that cannot be opened, and the progress dialog shown with no lookup behind
 * it.
 */
package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import com.gallabex.streamserver.StreamServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio482854Test {

    @Rule
    public final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;

    @Test
    public void opensWithItsPlaylistAndPlaysATrackThroughAudioService() throws Exception {
        Audio482854 a = host.open(Audio482854.class);
        assertEquals("Audio 3", a.getActionBar().getTitle().toString());
        assertEquals("[Live stream, Silence one, Silence two]", host.rows().toString());
        assertEquals("No track", host.text(R.id.track_title));
        assertTrue(new File(host.app.getFilesDir(), "Audio482854_playlist.json").exists());

        // Row 1 is the first silence file, since row 0 holds the stream in this list.
        host.row(1).performClick();
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals("Silence one", audio.getCurrentItem().title);
        assertEquals(audio.getNowPlayingText(), host.text(R.id.track_title));
        assertEquals("1:05", host.text(R.id.time_total));
        assertTrue(host.shown(R.id.pause));
    }

    @Test
    public void trackInfoForALiveStreamAndAnAsset() throws Exception {
        host.open(Audio482854.class);
        // The stream stand-in on a free port stands for the row's 127.0.0.1:8000.
        StreamServer server = new StreamServer(0);
        server.start();
        host.setUri(0, "http://127.0.0.1:" + server.getPort() + "/stream");
        try {
            assertEquals("Live stream\n\nGallabex Radio - Silence", host.trackInfo(0));
        } finally {
            server.stop();
        }
        // Here the whole status text is compared: online state, listeners with the unique count,
        // peak, maximum and bitrate, one per line.
        assertEquals("Server online\nListeners: 3 (2 unique)\nPeak listeners: 12\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", host.info(R.id.shoutcast_text));
        assertEquals("The local stream", host.info(R.id.description_text));

        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("Silence one", host.trackInfo(1));
        assertEquals("Band", host.info(R.id.artist_text));
        assertEquals("-", host.info(R.id.album_text));
        assertEquals("1999", host.info(R.id.year_text));
        assertEquals("-", host.info(R.id.shoutcast_text));
        assertEquals("One second of silence", host.info(R.id.description_text));
    }

    @Test
    public void failedLookupsStillShowTheInfo() throws Exception {
        Audio482854 a = host.open(Audio482854.class);
        // A server whose status page answers 404: the stream is kept as a bad one.
        AtomicInteger queries = new AtomicInteger();
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/7.html", exchange -> {
            queries.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        web.start();
        String stream = "http://127.0.0.1:" + web.getAddress().getPort() + "/stream";
        host.setUri(0, stream);
        try {
            // Only the title comes back, without the stream part, and the URI is recorded as bad.
            assertEquals("Live stream", host.trackInfo(0));
            assertEquals("-", host.info(R.id.shoutcast_text));
            assertEquals(stream, a.lastBadHtml);
            // Asked again, the bad stream is not queried: the info shows at once.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertEquals("Live stream", host.trackInfo(0));
            // One query in total: the second lookup was answered from lastBadHtml.
            assertEquals(1, queries.get());
        } finally {
            web.stop(0);
        }

        // An asset that cannot be opened shows its title and description.
        host.setUri(2, "missing.wav");
        assertEquals("Silence two", host.trackInfo(2));
        assertEquals("Another second of silence", host.info(R.id.description_text));
        // With no row to look up (the lookup gone with a recreation), the failure is told.
        a.showDialog(Audio482854.DIALOG_GETTING_TRACK_INFO);
        host.run();
        // The progress dialog is removed rather than left open, and a toast reports the failure.
        assertNull(shadowOf(a).getDialogById(Audio482854.DIALOG_GETTING_TRACK_INFO));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
