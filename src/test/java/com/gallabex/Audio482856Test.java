package com.gallabex;

import static org.junit.Assert.assertEquals;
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
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Audio482856 where its path differs from Audio482844's: its names, manager and callbacks. */
@RunWith(RobolectricTestRunner.class)
public class Audio482856Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent bindAudio = new Intent("com.gallabex.audio.action.START", null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private AudioService audio;
    private Audio482856 a;

    @Before
    public void setUp() throws Exception {
        // Every track plays for 65 s; assets are read through file descriptors.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        audio = build(AudioService.class).get();
        // The screen binds each service with its own intent and gets the built service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio,
                new ComponentName(app, AudioService.class), audio.onBind(bindAudio));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), build(AudioCacheService.class).get().onBind(bindCache));
        a = Robolectric.buildActivity(Audio482856.class).setup().get();
        run();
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

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return a.trackList.getChildAt(position);
    }

    /** Picks "Track info" from the row's context menu, waits for the lookup, and returns the title. */
    private String trackInfo(int position) throws Exception {
        row(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals("Track info")) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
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

    @Test
    public void opensWithItsOwnPlaylistAndTitle() {
        assertEquals("Audio 4", a.getActionBar().getTitle().toString());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a.trackList.getChildCount(); i++) {
            rows.add(((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        assertEquals("[Silence, Live stream]", rows.toString());
        assertEquals("No track", text(R.id.track_title));
        // Its manager expanded the arrays and saved the list under the screen's own file.
        assertTrue(new File(app.getFilesDir(), "Audio482856_playlist.json").exists());
        assertEquals("audio_cache.dat", ReflectionHelpers.getField(
                services.get(AudioCacheService.class).get(), "currentFileName"));
    }

    @Test
    public void playsATrackThroughAudioService() throws Exception {
        a.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Silence", audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("1:05", text(R.id.time_total));

        // A row click plays that row: here the live stream.
        row(1).performClick();
        run();
        assertEquals("Live stream", audio.getCurrentItem().title);
        assertTrue(audio.isStreaming());
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
    }

    @Test
    public void trackInfoForALiveStreamAndAnAsset() throws Exception {
        StreamServer server = new StreamServer(0);
        server.start();
        try {
            ((PlaylistAdapter) a.trackList.getAdapter()).getItem(1).uri =
                    "http://127.0.0.1:" + server.getPort() + "/stream";
            assertEquals("Live stream\n\nGallabex Radio - Silence", trackInfo(1));
        } finally {
            server.stop();
        }
        assertTrue(info(R.id.shoutcast_text).startsWith("Server online\nListeners: 3 (2 unique)\n"));
        assertEquals("-", info(R.id.artist_text));
        assertEquals("The local stream", info(R.id.description_text));

        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("Silence", trackInfo(0));
        assertEquals("Band", info(R.id.artist_text));
        assertEquals("-", info(R.id.album_text));
        assertEquals("1999", info(R.id.year_text));
        assertEquals("-", info(R.id.shoutcast_text));
        assertEquals("One second of silence", info(R.id.description_text));
    }
}
