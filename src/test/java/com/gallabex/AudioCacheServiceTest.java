/*
 * Robolectric tests of AudioCacheService against a local HTTP server that serves a full file, an
 * HTML page and a file that stalls halfway. Commands are delivered as start intents. The helper
 * services they start are run by runStartedServices, and broadcasts are collected from the local
 * broadcast manager and waited on by action with await. The cases cover downloading with autoplay,
 * errors, deletion, saving and loading the cache map, and bound calls with cancellation. They also
 * cover missing storage, a change made while a save finishes, and a download that completes after
 * the current cache file changed.
 */
package com.gallabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes of the extra names and of the cache service's actions and broadcasts, joined with
     * the suffixes in each test.
     */
    private static final String EXTRA = "com.gallabex.extra.";
    private static final String CACHE = "com.gallabex.AudioCache.";
    /**
     * Forty thousand bytes, filled in setUp with each index cast to a byte, so a shifted or
     * truncated copy fails the comparison.
     */
    private static final byte[] AUDIO = new byte[40000];
    /**
     * Helper services that are run inside the test when started; any other start, such as the
     * autoplay intent, goes to otherStarts.
     */
    private static final List<String> HELPERS = List.of(AudioCacheLoader.class.getName(),
            AudioCacheSaver.class.getName(), AudioCacheUpdater.class.getName(), FileDownloader.class.getName());

    private final List<Intent> received = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Stays closed until a test or tearDown counts it down; the slow handler waits on it between
     * the two halves it sends.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Records every matching local broadcast; await removes each one from the list as it matches.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * The start id grows with every command, so each command arrives as a new start.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 picks a free port; base holds the resulting address for the test URIs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO));
        // A short body served as HTML, which the error test expects to end in ERROR rather than a
        // cached file.
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", new byte[10]));
        // Sends half the file, then waits for the test to open the gate
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is twice what is sent before the gate, so the client still sees
            // the download running while the handler waits.
            exchange.sendResponseHeaders(200, AUDIO.length * 2L);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                slowGate.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (IOException | InterruptedException e) {
                // The client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
                "com.gallabex.AudioCacheLoader.broadcast.LOADED", "com.gallabex.FileDownloader.broadcast.PROGRESS",
                "com.gallabex.FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(action);
        }
        // Adding the default category to the filter lets broadcasts that carry that category
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created with a START intent but given no command; each test sends its
        // own.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(CACHE + "action.START")).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Opening the gate lets a stalled handler finish before the server stops.
        slowGate.countDown();
        server.stop(0);
        // The static cache registry outlives each test, so the maps registered under these names
        // are cleared.
        for (String name : new String[] {"t.dat", "a.dat", "b.dat"}) {
            AudioCacheService.putCache(name, null);
        }
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void send(Intent intent) {
        // Delivers the intent as a start command with the next start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent download(String uri) {
        return new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    private PlaylistLoader bound() {
        // The object held by the binder's serviceReference is used through the PlaylistLoader
        // interface, as a bound screen would use it.
        return (PlaylistLoader) ((ServiceBinder<?>) service.onBind(new Intent())).serviceReference.get();
    }

    /**
     * Hands the recorded starts of the helper services on as the system would; others are kept.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent next;
        // The loop drains every recorded start, including starts that helpers make while running,
        // because each new start is queued before the next poll.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String className = next.getComponent().getClassName();
            if (HELPERS.contains(className)) {
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
                    // Each helper is created and given one start command with the recorded intent.
                    Robolectric.buildService(cls, next).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else {
                otherStarts.add(next);
            }
        }
    }

    private Intent await(String action) throws InterruptedException {
        // Polls for up to ten seconds, running helpers and idling the main looper each round,
        // because the server answers on its own threads and results arrive later.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // The match is removed so that a later await for the same action waits for a
                    // new broadcast; the return ends the iteration at once.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("No broadcast " + action);
    }

    @Test
    public void downloadLandsTheFileAtTheCachePathAndAutoplays() throws Exception {
        String uri = base + "/song.mp3";
        // Autoplay is passed as a PendingIntent for the audio service's PLAY action, and its start
        // is expected among the non-helper starts once the download ends.
        PendingIntent autoplay = PendingIntent.getService(app, 1, new Intent("com.gallabex.audio.action.PLAY")
                .setClassName(app, "com.gallabex.AudioService"), PendingIntent.FLAG_IMMUTABLE);
        send(download(uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        Intent downloaded = await(CACHE + "broadcast.DOWNLOADED");
        PlaylistLoader cache = bound();
        String path = cache.getCachePath(uri);
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The cache file lies under the app's external files directory in audio_cache and is named
        // after the URI's last path segment.
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache/song.mp3").getPath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isTracked(uri) && cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        // The progress broadcast taken here reports all 40000 bytes.
        assertEquals(AUDIO.length, await("com.gallabex.FileDownloader.broadcast.PROGRESS")
                .getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals("com.gallabex.audio.action.PLAY", otherStarts.get(0).getAction());
    }

    @Test
    public void missingFileOrHtmlAnswerBroadcastsError() throws Exception {
        // A 404 from an unregistered path and an HTML answer both end in ERROR with a message, and
        // no file is left at the cache path.
        for (String name : new String[] {"/missing.mp3", "/page.mp3"}) {
            String uri = base + name;
            send(download(uri));
            Intent error = await(CACHE + "broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
            assertFalse(service.isDownloaded(uri));
            assertFalse(new File(service.getCachePath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = base + "/song.mp3";
        send(download(uri));
        String path = await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertTrue(new File(path).exists());

        send(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", uri));
        Intent deleted = await(CACHE + "broadcast.DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
        // Deleting returns the entry to READY instead of dropping it from the map.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void saveCacheThenLoadCacheBringsTheMapBack() throws Exception {
        String uri = base + "/song.mp3";
        send(download(uri));
        String path = await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        send(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "t.dat"));
        // SAVED names the file that was written, so the load below reads the same file.
        assertEquals("t.dat", await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A fresh service with nothing in memory: the loader registers the file's map, which
        // becomes the service's map when the file is made current.
        AudioCacheService.putCache("t.dat", null);
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        second.withIntent(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "t.dat"))
                .startCommand(0, 1);
        await("com.gallabex.AudioCacheLoader.broadcast.LOADED");
        AudioCacheService loaded = second.get();
        // The service answers from the loaded map only after the loaded file is made current.
        loaded.setCurrentFile("t.dat");
        assertTrue(loaded.isDownloaded(uri));
        assertEquals(path, loaded.getCachePath(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getCacheItem(uri).status);
    }

    @Test
    public void boundCallsAnswerFromTheMapAndCancelStopsTheDownload() throws Exception {
        // Bound calls return at once: download tracks the URI before any bytes arrive, and
        // isDownloaded stays false until it finishes.
        PlaylistLoader cache = bound();
        String uri = base + "/slow.mp3";
        assertFalse(cache.isTracked(uri));
        assertTrue(cache.download(uri));
        assertTrue(cache.isTracked(uri));
        assertFalse(cache.isDownloaded(uri));
        String path = cache.getCachePath(uri);
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache/slow.mp3").getPath(), path);
        await(CACHE + "broadcast.DOWNLOADING");

        // The cancel is handed to the helper before the gate opens, so the stalled download sees
        // it while still running.
        cache.cancelDownload(uri);
        runStartedServices();
        slowGate.countDown();
        await("com.gallabex.FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(cache.isDownloaded(uri));
        // A cancelled download leaves no partial file at the cache path.
        assertFalse(new File(path).exists());

        // Without storage nothing is queued, and the service leaves the foreground
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.download(base + "/song.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aChangeMadeWhileASaveFinishesIsSavedByTheNextSave() throws Exception {
        // Only the start is recorded here; the saver is run by hand below so the timing can be
        // controlled.
        send(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "t.dat"));
        // The saver writes the file; its SAVED waits on the main thread while an entry changes.
        Intent save = shadowOf(app).getNextStartedService();
        // runJob is called directly on the test thread instead of through a start command.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().runJob(save);
        Thread.sleep(2);
        // The status change lands after the file is written but before the SAVED broadcast is
        // handled on the main looper.
        bound().setItemStatus(base + "/song.mp3", CacheItem.CacheStatus.QUEUED);
        await(CACHE + "broadcast.SAVED");

        // Even with ONLY_IF_CHANGED the second save writes, because the change came after the
        // first save's snapshot.
        send(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "t.dat")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        await(CACHE + "broadcast.SAVED");
        // The file is read back from app-private storage to prove that the QUEUED status reached
        // it.
        AudioCacheMap saved = AudioCacheMap.fromJson(CacheJobService.readText(app.getFileStreamPath("t.dat")));
        assertEquals(CacheItem.CacheStatus.QUEUED, saved.getStatus(base + "/song.mp3"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedByTheUpdater() throws Exception {
        String uri = base + "/slow.mp3";
        // a.dat is made current before the download, so its map holds the entry.
        service.setCurrentFile("a.dat");
        service.download(uri);
        await(CACHE + "broadcast.DOWNLOADING");
        // The screen moves to another cache while the download runs: a.dat is saved first
        service.setCurrentFile("b.dat");
        assertEquals("a.dat", await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        slowGate.countDown();
        Intent downloaded = await(CACHE + "broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // b.dat is current now, so the service no longer tracks the URI; the result is written
        // into a.dat instead, with the path of the downloaded file.
        assertFalse(service.isTracked(uri));
        AudioCacheMap saved = AudioCacheMap.fromJson(CacheJobService.readText(app.getFileStreamPath("a.dat")));
        assertTrue(saved.isDownloaded(uri));
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), saved.getPath(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
    }
}
