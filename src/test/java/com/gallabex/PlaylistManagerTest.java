/*
 * Tests the four playlist manager services by sending them SAVE, LOAD, EXPAND and CANCEL intents,
 * and records the local broadcasts they answer with. For each screen, the action and broadcast
 * names begin with the same "com.gallabex.<screen>.PlaylistManager." prefix, and every extra key
 * begins with EXTRA. Work runs on each service's own worker looper, so start() drains that looper
 * and then the main looper before anything is checked. Playlists pass between a test, a manager
 * and AudioService through static setters and getters, so the order of the calls matters.
 */
package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.gallabex.PlaylistManager.extra.";
    /**
     * Used by tests that must hold for every manager; the first 11 characters of each simple name,
     * such as "Audio482844", name its screen.
     */
    private static final List<Class<? extends Service>> MANAGERS = List.of(Audio482844_PlaylistManager.class,
            Audio482845_PlaylistManager.class, Audio482854_PlaylistManager.class, Audio482856_PlaylistManager.class);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received in arrival order, from all screens listened to so far.
     */
    private final List<Intent> received = new ArrayList<>();
    private String prefix;

    /** Listens to the manager's broadcasts; its actions and broadcasts share the prefix. */
    private void listen(String screen) {
        // Receivers registered by earlier calls stay registered, but prefix is replaced, so last()
        // reads names relative to the most recent screen.
        prefix = "com.gallabex." + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent action(Class<?> manager, String action, String filename) {
        // An explicit intent, aimed at the given manager class, with no data URI.
        return new Intent(prefix + "action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the intent as the system does and waits for the worker thread and the broadcasts. */
    private void start(ServiceController<?> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // Commands run on the service's private worker looper, which has to be drained on its own;
        // draining it before the main looper ensures the broadcasts it sends are already queued
        // when the main looper runs.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last broadcast: its name after "broadcast." and its status extra. */
    private String last() {
        Intent intent = received.get(received.size() - 1);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // Produces, for example, "PLAYLIST_NOT_LOADED STALE", or just "PLAYLIST_SAVED" when there
        // is no status extra.
        return intent.getAction().substring((prefix + "broadcast.").length())
                + (status != null ? " " + status : "");
    }

    private Playlist fromArrays(String screen, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The folder is the screen name, then a fixed middle part, then the screen's digits after
        // "Audio"; "Audio482844" gives "Audio482844/playlist_914778_672437_482844".
        expander.folder = screen + "/playlist_914778_672437_" + screen.substring(5);
        return expander.addTracks(app, files, titles, descriptions, types).buildPlaylist();
    }

    @Test
    public void savedPlaylistLoadsWhileFresh() {
        listen("Audio482844");
        Playlist playlist = fromArrays("Audio482844", R.array.Audio482844_track_files,
                R.array.Audio482844_track_titles, R.array.Audio482844_track_descriptions,
                R.array.Audio482844_track_types);
        // The chosen index is saved with the playlist and has to survive the round trip.
        playlist.setCurrentIndex(2);
        Audio482844_PlaylistManager.setCurrentPlaylist(playlist);
        ServiceController<Audio482844_PlaylistManager> manager =
                Robolectric.buildService(Audio482844_PlaylistManager.class).create();

        start(manager, action(Audio482844_PlaylistManager.class, "SAVE", "Audio482844_playlist.json"));
        assertEquals("PLAYLIST_SAVED", last());

        // The static playlist is cleared so that the load below has to rebuild it from the file.
        Audio482844_PlaylistManager.setCurrentPlaylist(null);
        start(manager, action(Audio482844_PlaylistManager.class, "LOAD", "Audio482844_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("PLAYLIST_LOADED", last());
        // The first broadcast was the save, so the second one is the load.
        assertEquals(playlist.id, received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio482844_PlaylistManager.getStatus(app));
        Playlist loaded = Audio482844_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Audio482844/playlist_914778_672437_482844", loaded.folder);
        // The type comes from the track-types array for the item at index 2, so it shows that
        // per-item fields were restored along with the order.
        assertEquals(AudioItem.Type.STREAM, loaded.getCurrentItem().type);
    }

    @Test
    public void loadAnswersNotLoadedForMissingOldOrBrokenFiles() throws Exception {
        listen("Audio482845");
        ServiceController<Audio482845_PlaylistManager> manager =
                Robolectric.buildService(Audio482845_PlaylistManager.class).create();
        start(manager, action(Audio482845_PlaylistManager.class, "LOAD", "Audio482845_playlist.json"));
        // No file has been saved yet for this screen.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

        Audio482845_PlaylistManager.setLoadedPlaylist(fromArrays("Audio482845",
                R.array.Audio482845_track_files, R.array.Audio482845_track_titles,
                R.array.Audio482845_track_descriptions, R.array.Audio482845_track_types));
        start(manager, action(Audio482845_PlaylistManager.class, "SAVE", "Audio482845_playlist.json"));
        File file = new File(app.getFilesDir(), "Audio482845_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the save to 25 hours ago, one hour past the one-day default.
        json.put("savedTimeMillis", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Without a maximum age the manager allows one day.
        start(manager, action(Audio482845_PlaylistManager.class, "LOAD", "Audio482845_playlist.json"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        // The screens' load intent accepts any age.
        start(manager, Audio482845_PlaylistManager.createLoadIntent(app, "Audio482845_playlist.json"));
        assertEquals("PLAYLIST_LOADED", last());

        // A file that is no playlist: every manager answers ERROR_LOADING, not a load that never ends.
        Files.write(file.toPath(), "{\"savedTimeMillis\":".getBytes(StandardCharsets.UTF_8));
        for (Class<? extends Service> other : MANAGERS) {
            // All managers read the same file name from the app's single files directory, so each
            // of them meets the same broken file.
            listen(other.getSimpleName().substring(0, 11));
            start(Robolectric.buildService(other).create(), action(other, "LOAD", "Audio482845_playlist.json"));
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        }
    }

    @Test
    public void expandHandsTheExpandedListToAPlayerWaitingForIt() {
        // Every data source gets a 1000 ms duration, so whatever tracks the expansion produces can
        // be prepared by the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // Each manager exposes its static playlist through a differently named setter, listed in
        // the same order as MANAGERS.
        List<Consumer<Playlist>> handOver = List.of(Audio482844_PlaylistManager::setCurrentPlaylist,
                Audio482845_PlaylistManager::setLoadedPlaylist, Audio482854_PlaylistManager::setLoadedPlaylist,
                Audio482856_PlaylistManager::setLastPlaylist);
        for (int i = 0; i < MANAGERS.size(); i++) {
            String screen = MANAGERS.get(i).getSimpleName().substring(0, 11);
            Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
            skeleton.folder = screen + "/playlist_914778_672437_" + screen.substring(5);
            Playlist empty = skeleton.buildPlaylist();
            handOver.get(i).accept(empty);
            // The player is asked to play the empty skeleton's id before any expansion happens, so
            // it can only get tracks through the handover that follows.
            player.withIntent(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, empty.id)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 0)).startCommand(0, i + 1);
            listen(screen);
            Intent expand = action(MANAGERS.get(i), "EXPAND", "");
            for (String name : new String[] {"files", "titles", "descriptions", "types"}) {
                // "types" maps to the key TRACK_TYPES_RES_ID, and the other names are simply
                // upper-cased, for example FILES_RES_ID. The array is then looked up by name, such
                // as "Audio482844_track_files".
                expand.putExtra(EXTRA + (name.equals("types") ? "TRACK_TYPES" : name.toUpperCase()) + "_RES_ID",
                        app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName()));
            }
            start(Robolectric.buildService(MANAGERS.get(i)).create(), expand);
            assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(received.size() - 1).getAction());
            assertEquals(empty.id, player.get().getPlaylist().id);
            // Matching id and non-empty tracks together show that the player now has the expanded
            // list rather than the skeleton.
            assertTrue(player.get().getPlaylist().size() > 0);
        }
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() throws Exception {
        listen("Audio482854");
        assertTrue(Playlist.isExpandable(app, R.array.Audio482854_track_types,
                R.array.Audio482854_track_files));
        // The screen hands over an empty skeleton with its folder.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.folder = "Audio482854/playlist_914778_672437_482854";
        skeleton.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Audio482854_PlaylistManager.setLoadedPlaylist(skeleton.buildPlaylist());
        ServiceController<Audio482854_PlaylistManager> manager =
                Robolectric.buildService(Audio482854_PlaylistManager.class).create();

        start(manager, action(Audio482854_PlaylistManager.class, "EXPAND", "Audio482854_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio482854_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio482854_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio482854_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio482854_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Saving after expanding produces exactly two broadcasts, the expansion and then the save.
        assertEquals(2, received.size());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("PLAYLIST_SAVED", last());
        assertEquals(PlaylistStatus.SAVED, Audio482854_PlaylistManager.readStatus(app));

        Playlist expanded = Audio482854_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Audio482854/playlist_914778_672437_482854", expanded.folder);
        assertEquals(expanded.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The first track is a live stream with a URL; the rest are assets stored under the
        // playlist's folder.
        assertTrue(expanded.get(0).type.isLiveStream());
        assertEquals("http://127.0.0.1:8000/stream", expanded.get(0).uri);
        for (int i = 1; i < expanded.size(); i++) {
            assertTrue(expanded.get(i).isAsset());
            try (InputStream asset = app.getAssets().open(expanded.folder + "/" + expanded.get(i).uri)) {
                // read() returns -1 only at end of stream, so this shows each asset exists and has
                // at least one byte.
                assertTrue(asset.read() >= 0);
            }
        }
        assertTrue(new File(app.getFilesDir(), "Audio482854_playlist.json").exists());
    }

    @Test
    public void cancelStopsLoadAndExpansion() {
        listen("Audio482856");
        Playlist playlist = fromArrays("Audio482856", R.array.Audio482856_track_files,
                R.array.Audio482856_track_titles, R.array.Audio482856_track_descriptions,
                R.array.Audio482856_track_types);
        Audio482856_PlaylistManager.setLastPlaylist(playlist);
        // The save gives the later load an existing file to work on.
        start(Robolectric.buildService(Audio482856_PlaylistManager.class).create(),
                action(Audio482856_PlaylistManager.class, "SAVE", "Audio482856_playlist.json"));
        // The save's broadcast is cleared so that the indexes below count only the cancel test's
        // broadcasts.
        received.clear();

        // The load and the expansion wait in the worker's queue when the cancel comes.
        ServiceController<Audio482856_PlaylistManager> manager =
                Robolectric.buildService(Audio482856_PlaylistManager.class).create();
        Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        // Pausing the worker keeps the load and the expansion queued without running until the
        // cancel has been sent as well.
        shadowOf(worker).pause();
        manager.withIntent(Audio482856_PlaylistManager.createLoadIntent(app, "Audio482856_playlist.json"))
                .startCommand(0, 1);
        manager.withIntent(action(Audio482856_PlaylistManager.class, "EXPAND", "")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio482856_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio482856_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio482856_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio482856_track_types))
                .startCommand(0, 2);
        start(manager, new Intent(prefix + "action.CANCEL", null, app, Audio482856_PlaylistManager.class));

        // Each queued job answers with an ERROR broadcast carrying its own cancellation status, in
        // the order the jobs were queued.
        assertEquals(prefix + "broadcast.ERROR", received.get(0).getAction());
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(prefix + "broadcast.ERROR", received.get(1).getAction());
        assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA + "STATUS"));
        for (Intent intent : received) {
            assertFalse(intent.getAction().endsWith("PLAYLIST_LOADED")
                    || intent.getAction().endsWith("PLAYLIST_EXPANDED"));
        }
        // The cancelled load must not replace the playlist that was handed over before it.
        assertEquals(playlist, Audio482856_PlaylistManager.getLastPlaylist());
    }
}
