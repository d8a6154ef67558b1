package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.gallabex.streamserver.StreamServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio482854Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent bindAudio = new Intent("com.gallabex.audio.action.START", null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private AudioService audio;
    private Audio482854 a;

    @Before
    public void setUp() {
        // Every track plays for 65 s; assets are read through file descriptors.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        audio = build(AudioService.class).get();
        // The screen binds each service with its own intent and gets the built service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio,
                new ComponentName(app, AudioService.class), audio.onBind(bindAudio));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), build(AudioCacheService.class).get().onBind(bindCache));
    }

    private <T extends android.app.Service> ServiceController<T> build(Class<T> cls) {
        ServiceController<T> service = Robolectric.buildService(cls).create();
        services.put(cls, service);
        return service;
    }

    /** Hands each started intent to its service as the system does, until nothing is left. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        for (Intent intent; (intent = next()) != null; ) {
            Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>)
                    Class.forName(intent.getComponent().getClassName());
            ServiceController<?> service = services.containsKey(cls) ? services.get(cls) : build(cls);
            service.withIntent(intent).startCommand(0, 1);
            if (service.get() instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            }
        }
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric lists the intents the screen binds with among the started ones.
        return intent != null && (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache))
                ? next() : intent;
    }

    private void open() throws Exception {
        a = Robolectric.buildActivity(Audio482854.class).setup().get();
        run();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Long-presses the row, picks "Track info", waits for the lookup and shows its result. */
    private String trackInfo(int row) throws Exception {
        a.recyclerView.getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals("Track info")) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        if (a.trackInfoTask != null) {
            a.trackInfoTask.get();
        }
        run();
        return info(R.id.title_text);
    }

    private String info(int id) {
        TextView view = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    private void setUri(int row, String uri) {
        ((PlaylistAdapter) a.recyclerView.getAdapter()).getItem(row).uri = uri;
    }

    @Test
    public void opensWithItsPlaylistAndTitle() throws Exception {
        open();
        assertEquals("Audio 3", a.getActionBar().getTitle().toString());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a.recyclerView.getChildCount(); i++) {
            rows.add(((TextView) a.recyclerView.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        assertEquals("[Live stream, Silence one, Silence two]", rows.toString());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(new File(app.getFilesDir(), "Audio482854_playlist.json").exists());
    }

    @Test
    public void playsATrackThroughAudioService() throws Exception {
        open();
        a.recyclerView.getChildAt(1).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Silence one", audio.getCurrentItem().title);
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoForALiveStreamAndAnAsset() throws Exception {
        open();
        // The stream stand-in on a free port stands for the row's 127.0.0.1:8000.
        StreamServer server = new StreamServer(0);
        server.start();
        setUri(0, "http://127.0.0.1:" + server.getPort() + "/stream");
        try {
            assertEquals("Live stream\n\nGallabex Radio - Silence", trackInfo(0));
        } finally {
            server.stop();
        }
        assertEquals("Server online\nListeners: 3 (2 unique)\nPeak listeners: 12\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", info(R.id.shoutcast_text));
        assertEquals("The local stream", info(R.id.description_text));

        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("Silence one", trackInfo(1));
        assertEquals("Band", info(R.id.artist_text));
        assertEquals("-", info(R.id.album_text));
        assertEquals("1999", info(R.id.year_text));
        assertEquals("-", info(R.id.shoutcast_text));
        assertEquals("One second of silence", info(R.id.description_text));
    }

    @Test
    public void failedLookupsStillShowTheInfo() throws Exception {
        open();
        // A server whose status page answers 404: the stream is kept as a bad one.
        AtomicInteger queries = new AtomicInteger();
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/7.html", exchange -> {
            queries.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        web.start();
        String stream = "http://127.0.0.1:" + web.getAddress().getPort() + "/stream";
        setUri(0, stream);
        try {
            assertEquals("Live stream", trackInfo(0));
            assertEquals("-", info(R.id.shoutcast_text));
            assertEquals(stream, a.lastBadHtml);
            // Asked again, the bad stream is not queried: the info shows at once.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertEquals("Live stream", trackInfo(0));
            assertEquals(1, queries.get());
        } finally {
            web.stop(0);
        }

        // An asset that cannot be opened shows its title and description.
        setUri(2, "missing.wav");
        assertEquals("Silence two", trackInfo(2));
        assertEquals("Another second of silence", info(R.id.description_text));
        // With no row to look up (the lookup gone with a recreation), the failure is told.
        a.showDialog(Audio482854.DIALOG_GETTING_TRACK_INFO);
        run();
        assertNull(shadowOf(a).getDialogById(Audio482854.DIALOG_GETTING_TRACK_INFO));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
