package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.gallabex.streamserver.StreamServer;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio482854Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private ServiceController<AudioService> audio;
    private final Intent bindAudio = new Intent("com.gallabex.audio.action.START", null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioService.class, audio);
        services.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio,
                new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));
    }

    /** Hands the started intents on as the system does, until nothing is left to run. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void run() throws Exception {
        for (Intent intent; (intent = next()) != null; ) {
            Class cls = Class.forName(intent.getComponent().getClassName());
            ServiceController<?> service = services.get(cls);
            if (service == null) {
                services.put(cls, service = Robolectric.buildService(cls).create());
            }
            service.withIntent(intent).startCommand(0, 1);
            if (service.get() instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            }
        }
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        return intent != null && (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache))
                ? next() : intent;
    }

    private Audio482854 start() throws Exception {
        Audio482854 a = Robolectric.buildActivity(Audio482854.class).setup().get();
        run();
        return a;
    }

    private List<String> rows(Audio482854 a) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = a.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return rows;
    }

    /** Asks for a row's track info from its context menu and waits for the lookup. */
    private Dialog trackInfo(Audio482854 a, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        a.onContextItemSelected(item);
        AsyncTask<?, ?, ?> task = a.trackInfoTask;
        if (task != null) {
            task.get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static CharSequence text(Dialog d, int id) {
        TextView view = (TextView) d.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText() : null;
    }

    @Test
    public void opensWithItsPlaylistAndTitle() throws Exception {
        Audio482854 a = start();
        assertEquals("Audio 3", a.getTitle().toString());
        // Expanded from the screen's arrays by its playlist manager, and saved.
        assertEquals(Arrays.asList("Live stream", "Silence one", "Silence two"), rows(a));
        assertTrue(app.getFileStreamPath("Audio482854_playlist.json").exists());
        assertEquals("No track", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void playsATrackThroughAudioService() throws Exception {
        Audio482854 a = start();
        a.recyclerView.getChildAt(1).performClick();
        run();
        assertTrue(audio.get().isPlaying());
        assertEquals("Silence one", audio.get().getCurrentItem().title);
        assertEquals(audio.get().getNowPlayingText(),
                ((TextView) a.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void liveStreamInfoShowsTheServerStatistics() throws Exception {
        StreamServer server = new StreamServer(0);
        server.start();
        Dialog d;
        try {
            Audio482854 a = start();
            ((PlaylistAdapter) a.recyclerView.getAdapter()).getItem(0).uri =
                    "http://127.0.0.1:" + server.getPort() + "/stream";
            d = trackInfo(a, 0);
        } finally {
            server.stop();
        }
        String sep = System.getProperty("line.separator");
        assertEquals("Live stream" + sep + sep + "Gallabex Radio - Silence", text(d, R.id.title_text).toString());
        assertEquals("Server online" + sep + "Listeners: 3 (2 unique)" + sep + "Peak listeners: 12" + sep
                + "Maximum listeners: 100" + sep + "Bitrate: 128 kbit/s", text(d, R.id.shoutcast_text).toString());
        assertEquals("The local stream", text(d, R.id.description_text).toString());
    }

    @Test
    public void assetInfoShowsItsTags() throws Exception {
        // The asset's descriptor stands for one data source whatever its number.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog d = trackInfo(start(), 1);
        assertEquals("Silence one", text(d, R.id.title_text).toString());
        assertEquals("Band", text(d, R.id.artist_text).toString());
        assertEquals(null, text(d, R.id.album_text));
        assertEquals("1999", text(d, R.id.year_text).toString());
        assertEquals(null, text(d, R.id.shoutcast_text));
        assertEquals("One second of silence", text(d, R.id.description_text).toString());
    }
}
