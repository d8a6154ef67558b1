package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio482845Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent bindAudio = new Intent("com.gallabex.audio.action.START", null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private AudioService audio;
    private ActivityController<Audio482845> screen;
    private Audio482845 a;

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

    private <T extends Service> ServiceController<T> build(Class<T> cls) {
        ServiceController<T> service = Robolectric.buildService(cls).create();
        services.put(cls, service);
        return service;
    }

    /** Hands each started intent to its service as the system does, until nothing is left. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        for (Intent intent; (intent = next()) != null; ) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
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
        screen = Robolectric.buildActivity(Audio482845.class).setup();
        a = screen.get();
        run();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a.recyclerView.getChildCount(); i++) {
            rows.add(((TextView) a.recyclerView.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return rows;
    }

    /** Picks Track info in the row's context menu, waits for the lookup and shows its result. */
    private String trackInfo(int row) throws Exception {
        a.recyclerView.getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals("Track info")) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        run();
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
    public void opensWithItsOwnPlaylistAndTitle() throws Exception {
        open();
        assertEquals("Audio 2", a.getActionBar().getTitle().toString());
        assertEquals("[Silence, Live stream]", rows().toString());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertTrue(new File(app.getFilesDir(), "Audio482845_playlist.json").exists());
        // The bound cache service has been pointed at the shared cache file.
        assertEquals("audio_cache.dat", ReflectionHelpers.getField(
                services.get(AudioCacheService.class).get(), "currentFileName"));
    }

    @Test
    public void rowClickPlaysTheTrackThroughAudioService() throws Exception {
        open();
        a.recyclerView.getChildAt(0).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Silence", audio.getCurrentItem().title);
        assertEquals("Audio482845/playlist_914778_672437_482845", audio.getPlaylist().id);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
    }

    @Test
    public void trackInfoForLiveStreamAndAsset() throws Exception {
        open();
        StreamServer server = new StreamServer(8000);
        server.start();
        try {
            assertEquals("Live stream\n\nGallabex Radio - Silence", trackInfo(1));
        } finally {
            server.stop();
        }
        assertTrue(info(R.id.shoutcast_text).startsWith("Server online\nListeners: 3 (2 unique)\n"));
        assertEquals("-", info(R.id.artist_text));
        assertEquals("The local stream", info(R.id.description_text));

        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("Silence", trackInfo(0));
        assertEquals("-", info(R.id.artist_text));
        assertEquals("Album", info(R.id.album_text));
        assertEquals("1999", info(R.id.year_text));
        assertEquals("-", info(R.id.shoutcast_text));
        assertEquals("One second of silence", info(R.id.description_text));
    }
}
