/*
 * Robolectric tests of the Audio482844 screen, each opening it through the ScreenHost rule and
 * checking it against the shared AudioService. Every click, menu action or dialog button is
 * followed by host.run before anything is asserted. The tests cover the playlist being expanded,
 * saved and loaded again, and the bound cache service. They also cover the transport controls and
 * seek bar, the shuffle and repeat preferences, sharing and about, the track info dialog for
 * streams and assets across recreation, and the two permission steps of setting a ringtone.
 */
package com.gallabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;
import com.gallabex.streamserver.StreamServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import com.sun.net.httpserver.HttpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio482844Test {

    @Rule
    public final ScreenHost host = new ScreenHost();
    /**
     * Both fields read the rule's instance, which is initialised first because it is declared
     * first, so they refer to the host's own application and audio service.
     */
    private final Application app = host.app;
    private final AudioService audio = host.audio;
    /**
     * The screen under test, set by open and replaced after a recreation so later lookups reach
     * the live views.
     */
    private Audio482844 a;

    private void open() throws Exception {
        a = host.open(Audio482844.class);
    }

    /**
     * Performs the view's click and then host.run, so the next assertion sees what the click
     * started.
     */
    private void click(int id) throws Exception {
        a.findViewById(id).performClick();
        host.run();
    }

    private Menu menu() {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Menu actions go through the toolbar's menu, the same one the screen inflates its options
     * into.
     */
    private void option(int id) throws Exception {
        menu().performIdentifierAction(id, 0);
        host.run();
    }

    /**
     * Presses the positive button of the most recent alert dialog, which closes the track info
     * dialog or confirms the ringtone explanation.
     */
    private void ok() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private String trackInfo(int row) throws Exception {
        // Robolectric prepares a dialog only when it creates it (the framework on every show).
        a.removeDialog(Audio482844.DIALOG_TRACK_INFO);
        // The returned text is what the tests compare with the row's title, followed by the
        // stream's title when a server answered.
        return host.trackInfo(row);
    }

    @Test
    public void listIsExpandedFromTheArraysSavedAndLoadedAgain() throws Exception {
        open();
        // The three rows come from the screen's arrays on first open, with no saved list yet.
        assertEquals("Audio 1", a.getActionBar().getTitle().toString());
        assertEquals("[Silence one, Silence two, Live stream]", host.rows().toString());
        assertEquals("No track", host.text(R.id.track_title));
        // The expanded list is written to a file named after the screen in app-private storage.
        assertTrue(new File(app.getFilesDir(), "Audio482844_playlist.json").exists());
        // The bound cache service has been pointed at the shared cache file.
        assertEquals("audio_cache.dat", ReflectionHelpers.getField(
                host.service(AudioCacheService.class), "currentFileName"));

        // The next screen loads the saved list; nothing expands it again.
        host.screen.pause().stop().destroy();
        // Only the playlist manager actions recorded from here on are compared below, with their
        // common action prefix stripped.
        host.started.clear();
        open();
        // The stop saves the list; the next screen loads it and saves it back.
        assertEquals("[SAVE, LOAD, SAVE]", host.started.toString().replace(
                "com.gallabex.Audio482844.PlaylistManager.action.", ""));
        assertEquals("[Silence one, Silence two, Live stream]", host.rows().toString());
    }

    @Test
    public void boundCacheKeepsSavedFilesAndDropsMissingOnes() throws Exception {
        // External storage is reported as mounted before the records are checked against files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The records as the shared cache file holds them.
        AudioCacheMap map = new AudioCacheMap(null);
        // The map is registered under the shared cache name before open, so the service bound by
        // the screen works on these records.
        AudioCacheService.putCache("audio_cache.dat", map);
        map.setFileName("silence_1.wav", "one.wav");
        map.setDownloaded("silence_1.wav", true);
        map.setFileName("silence_2.wav", "two.wav");
        map.setDownloaded("silence_2.wav", true);
        // Only the first record gets a real file; the second keeps its downloaded flag with
        // nothing on disk, which the bound check turns to false.
        File one = new File(map.getPath("silence_1.wav"));
        one.getParentFile().mkdirs();
        one.createNewFile();
        // The screen checks the records against the files once the cache service is bound.
        open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isDownloaded("silence_1.wav"));
        assertFalse(cache.isDownloaded("silence_2.wav"));
    }

    @Test
    public void transportSeekBarAndTimesFollowAudioService() throws Exception {
        open();
        // Play with no row chosen starts the first row, switches the transport to pause and shows
        // the row's total time.
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Silence one", audio.getCurrentItem().title);
        assertTrue(host.shown(R.id.pause));
        assertFalse(host.shown(R.id.play));
        assertEquals(audio.getNowPlayingText(), host.text(R.id.track_title));
        assertEquals("1:05", host.text(R.id.time_total));
        // The current row is marked.
        assertEquals(Typeface.BOLD, ((TextView) host.row(0).findViewById(R.id.track_row_title)).getTypeface().getStyle());
        assertEquals(View.VISIBLE, host.row(0).findViewById(R.id.track_row_now_playing).getVisibility());

        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would; progress is in milliseconds,
        // so 30000 moves playback to 30000 and shows 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals("0:30", host.text(R.id.time_current));

        // Next and previous step through the list in order and come back to the first row.
        click(R.id.next);
        assertEquals("Silence two", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Silence one", audio.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(host.shown(R.id.play));
        // Stop from the menu resets both the current time text and the seek bar progress to zero.
        option(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        open();
        // The modes are kept in this preference file as enum names under REPEAT_MODE and
        // PLAYLIST_MODE.
        SharedPreferences prefs = app.getSharedPreferences("com.gallabex.AudioActivity", Context.MODE_PRIVATE);
        // A click on the repeat indicator sets ONE_TRACK on the audio service and says so in a
        // toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        // The menu choice overrides the indicator and is written to the preferences at once.
        option(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // The shuffle indicator likewise updates both the playlist's mode and the stored value.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        option(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // A new screen takes the modes from the preferences.
        host.screen.pause().stop().destroy();
        open();
        // onPrepareOptionsMenu is called here so the checked states show the modes restored from
        // the preferences.
        a.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshShareAndAbout() throws Exception {
        open();
        // The refresh item keeps its action view expanded while the EXPAND start is pending and
        // collapses it once host.run lets the expansion finish, leaving the same three rows.
        assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("com.gallabex.Audio482844.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        host.run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, host.rows().size());

        ShadowActivity activity = shadowOf(a);
        // The toolbar share sends text naming the app, while the row's context menu sends text
        // naming that row's title.
        option(R.id.share);
        assertEquals("Listening to Gallabex",
                activity.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Row 1 is Silence two in this list.
        host.contextMenu(1, "Share");
        Intent share = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Silence two", share.getStringExtra(Intent.EXTRA_TEXT));

        option(R.id.about);
        assertEquals(AndromoAboutActivity.class.getName(),
                activity.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoForStreamAndAssetSurvivesRecreation() throws Exception {
        open();
        // The stream stand-in on a free port stands for the row's 127.0.0.1:8000.
        StreamServer server = new StreamServer(0);
        server.start();
        String stream = "http://127.0.0.1:" + server.getPort() + "/stream";
        try {
            // With row 2 pointed at the local server, the dialog text is the title, a blank line,
            // and the stream title the server sends.
            host.setUri(2, stream);
            assertEquals("Live stream\n\nGallabex Radio - Silence", trackInfo(2));
            // Only the start of the server status text is compared; its later lines are not
            // checked here.
            assertTrue(host.info(R.id.shoutcast_text).startsWith("Server online\nListeners: 3 (2 unique)\n"));
            assertEquals("-", host.info(R.id.artist_text));
            ok();

            // A server that answers without the status page marks the stream as bad: later
            // requests show the item at once, without asking the server again.
            HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            web.start();
            String bad = "http://127.0.0.1:" + web.getAddress().getPort() + "/stream";
            host.setUri(2, bad);
            try {
                assertEquals("Live stream", trackInfo(2));
            } finally {
                web.stop(0);
            }
            // The failed URI is kept in lastBadHtml, and a matching URI on later requests skips
            // the server.
            assertEquals(bad, a.lastBadHtml);
            ok();
            // Setting lastBadHtml to the working stream shows that the check is by URI alone: only
            // the title comes back even though the server is running.
            a.lastBadHtml = stream;
            host.setUri(2, stream);
            assertEquals("Live stream", trackInfo(2));
        } finally {
            server.stop();
        }
        // After the bad-stream path the server field stays at the dash placeholder, while the
        // description still shows.
        assertEquals("-", host.info(R.id.shoutcast_text));
        assertEquals("The local stream", host.info(R.id.description_text));

        // Robolectric's retriever returns these tags for the data source named asset; the unset
        // album shows as a dash.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("Silence one", trackInfo(0));
        assertEquals("Band", host.info(R.id.artist_text));
        assertEquals("-", host.info(R.id.album_text));
        assertEquals("1999", host.info(R.id.year_text));
        assertEquals("-", host.info(R.id.shoutcast_text));
        assertEquals("One second of silence", host.info(R.id.description_text));

        // Playing before the recreation lets the new screen be checked for the restored transport
        // state and track title.
        click(R.id.play);
        a = (Audio482844) host.opened(host.screen.recreate());
        // showingTrackInfo is carried through the recreation and tells the new screen that the
        // dialog was open.
        assertTrue(a.showingTrackInfo);
        // Robolectric's showDialog keeps its own list, so the framework's restore of the managed
        // dialog is done here.
        a.showDialog(Audio482844.DIALOG_TRACK_INFO);
        assertEquals("Band", host.info(R.id.artist_text));
        assertEquals(audio.getNowPlayingText(), host.text(R.id.track_title));
        assertTrue(host.shown(R.id.pause));
        assertEquals("[Silence one, Silence two, Live stream]", host.rows().toString());

        // OK closes the dialog for good: the next screen does not show it again.
        ok();
        assertFalse(a.showingTrackInfo);
    }

    @Test
    public void setAsRingtoneAsksForBothPermissions() throws Exception {
        // The MediaStore row the ringtone copy is expected at; its output stream is captured so
        // the copied bytes can be compared with the asset.
        Uri copy = Uri.parse(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(copy, copied);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS denied, the screen first sends the user to the system settings page
        // for this package.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();

        host.contextMenu(0, "Set as ringtone");
        // Confirming the explanation dialog starts the settings activity for a result, with the
        // package URI as data.
        ok();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("package:com.gallabex", settings.intent.getDataString());
        // The op is allowed before the result is delivered, so the screen goes on to ask for
        // storage.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is made both in the shadow and in the result array, so checks on either side
        // see it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        // The default ringtone now points at the new MediaStore row, and the bytes written there
        // equal the asset file.
        assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (InputStream in = app.getAssets().open("Audio482844/playlist_914778_672437_482844/silence_1.wav")) {
            assertArrayEquals(in.readAllBytes(), copied.toByteArray());
        }

        // With both permissions held, a live stream is refused at once.
        host.contextMenu(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
