package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.gallabex.streamserver.StreamServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** What a screen's listener received, in order: infos, failed URIs and their codes, tags. */
    private final List<Object> received = new ArrayList<>();

    private final ShoutcastInfoTask.Listener streamListener = new ShoutcastInfoTask.Listener() {
        @Override
        public void onInfoReceived(ShoutcastInfo info) {
            received.add(info);
        }

        @Override
        public void onFetchFailed(String streamUri, int code) {
            received.add(streamUri);
            received.add(code);
        }
    };

    private final TrackMetadataCallback tagListener = metadata -> received.add(metadata);

    /** Waits for the background work, then lets the main thread deliver the result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the lookup a screen starts for a live-stream row. */
    private void fetch(String streamUri) throws Exception {
        ShoutcastInfoTask task = new ShoutcastInfoTask(streamListener);
        task.execute(streamUri);
        finish(task);
    }

    @Test
    public void liveStreamStatusComesFromTheStreamServer() throws Exception {
        StreamServer server = new StreamServer(0);
        server.songTitle = "Artist - Song, Part 2";
        server.start();
        try {
            fetch("http://127.0.0.1:" + server.getPort() + "/stream");
        } finally {
            server.stop();
        }
        ShoutcastInfo info = (ShoutcastInfo) received.get(0);
        assertEquals(1, info.serverStatus);
        assertEquals(3, info.currentListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(12, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void failedFetchReportsTheStreamAndWhy() throws Exception {
        // A web server answers 404 for /7.html, or a page without the statistics once it has
        // one; a stopped server cannot be reached.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.start();
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        String closed;
        try (ServerSocket stopped = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + stopped.getLocalPort() + "/stream";
        }
        try {
            fetch(base + "/stream");
            web.createContext("/7.html", exchange -> {
                byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            fetch(base + "/live");
            fetch(closed);
        } finally {
            web.stop(0);
        }
        // Each failure is reported, and then the info shows without statistics.
        ShoutcastInfo none = ShoutcastInfo.empty();
        assertEquals(Arrays.asList(base + "/stream", ShoutcastInfoTask.ERROR_HTTP_STATUS, none,
                base + "/live", ShoutcastInfoTask.ERROR_BAD_PAGE, none,
                closed, ShoutcastInfoTask.ERROR_CONNECTION, none), received);
    }

    @Test
    public void assetTagsAreReadFromItsFileDescriptor() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AssetInfoFetchTask task = new AssetInfoFetchTask(tagListener);
        task.execute(fd);
        finish(task);
        TrackMetadata metadata = (TrackMetadata) received.get(0);
        assertEquals("Band", metadata.artist);
        assertEquals("Album", metadata.album);
        assertEquals("1999", metadata.year);
        file.delete();
    }

    @Test
    public void urlTagsAreReadOrReportedAsMissing() throws Exception {
        String good = "http://127.0.0.1:1/good.mp3";
        String bad = "http://127.0.0.1:1/bad.mp3";
        ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad),
                new IllegalArgumentException("unreadable"));
        for (String url : new String[]{good, bad}) {
            StreamInfoTask task = new StreamInfoTask(tagListener);
            task.execute(url);
            finish(task);
        }
        assertEquals("Band", ((TrackMetadata) received.get(0)).artist);
        assertNull(received.get(1));
    }
}
