/*
 * Runs the two background lookups a screen starts, ShoutcastInfoTask for live streams and
 * StreamInfoTask for URL tags. Their listeners append every callback value to one list, in order.
 * finish waits for doInBackground and then idles the main looper so the listener calls, made on
 * the main thread, are recorded. The tests compare that list with the expected sequence.
 */
package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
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

    /**
     * A missing tag set arrives as null and is recorded as null.
     */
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
    public void failedFetchReportsTheStreamAndWhy() throws Exception {
        // A web server answers 404 for /7.html, or a page without the statistics once it has
        // one; a port held without listening refuses the connection.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.start();
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        String closed;
        // The socket is bound but never listens, so connecting to its port is refused while no one
        // else can take it.
        try (Socket held = new Socket()) {
            held.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            closed = "http://127.0.0.1:" + held.getLocalPort() + "/stream";
            // No /7.html context exists yet, so this fetch gets a 404.
            fetch(base + "/stream");
            // The test relies on the task requesting /7.html on the stream's host and port,
            // whatever the stream path.
            web.createContext("/7.html", exchange -> {
                byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
                // The exact length is sent, so the body can be read to its end.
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
        // Every failed fetch adds three entries: the stream URI, the error code, and then an empty
        // info, compared by equals.
        assertEquals(Arrays.asList(base + "/stream", ShoutcastInfoTask.ERROR_HTTP_STATUS, none,
                base + "/live", ShoutcastInfoTask.ERROR_BAD_PAGE, none,
                closed, ShoutcastInfoTask.ERROR_CONNECTION, none), received);
    }

    @Test
    public void urlTagsAreReadOrReportedAsMissing() throws Exception {
        String good = "http://127.0.0.1:1/good.mp3";
        String bad = "http://127.0.0.1:1/bad.mp3";
        // The artist is registered under the plain URL, and the failure under the bad URL's data
        // source.
        ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad),
                new IllegalArgumentException("unreadable"));
        for (String url : new String[]{good, bad}) {
            StreamInfoTask task = new StreamInfoTask(tagListener);
            task.execute(url);
            finish(task);
        }
        assertEquals("Band", ((TrackMetadata) received.get(0)).artist);
        // The unreadable URL gives the callback null instead of an exception.
        assertNull(received.get(1));
    }
}
