/*
 * Checks SetRingtoneService end to end. listen registers a local receiver that records the action
 * of each answer. setSound builds the same intent extras a screen sends and starts the service. It
 * then idles the IntentService's worker looper, so the copy and setting run, and then the main
 * looper, which delivers the broadcast. Each test then checks the first recorded action and the
 * default sound for its type.
 */
package com.gallabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.gallabex.streamserver.StreamServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the broadcasts received, in order of arrival.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // The filter the screens register for the service's answers.
        IntentFilter filter = new IntentFilter("com.gallabex.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.gallabex.SetRingtoneService.ERROR");
        // An intent matches a filter only if every category it carries is in the filter, so
        // intents with no categories match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with the intent a screen's setRingtoneOfType builds and waits for its answer. */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.gallabex.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.gallabex.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.gallabex.SetRingtoneService.RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create()
                .startCommand(0, 1).get();
        // IntentService does its work on the looper in this private field, so idling it runs
        // onHandleIntent now.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // LocalBroadcastManager delivers on the main thread, so broadcasts reach the list only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadedTrackBecomesTheRingtone() throws Exception {
        // The URI the test expects the service's insert to return for its copy.
        Uri copy = Uri.parse(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // Everything the service writes to that URI lands in copied.
        shadowOf(app.getContentResolver()).registerOutputStream(copy, copied);
        // Port 0 lets the server take a free port; getPort reports it.
        StreamServer server = new StreamServer(0);
        server.start();
        byte[] track;
        try {
            String uri = "http://127.0.0.1:" + server.getPort() + "/stream";
            // The test reads the stream once itself, to compare with what the service copies, so
            // the server must serve the same bytes each time.
            try (InputStream in = new URL(uri).openStream()) {
                track = in.readAllBytes();
            }
            setSound(new AudioItem(AudioItem.Type.URL, uri, "Silence", ""), "", RingtoneManager.TYPE_RINGTONE);
        } finally {
            // Stopped in finally so the port is freed even if setSound throws.
            server.stop();
        }
        assertEquals("com.gallabex.SetRingtoneService.RINGTONE_SET", broadcasts.get(0));
        // Read from the system settings for the ringtone type.
        assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(track, copied.toByteArray());
    }

    @Test
    public void missingTrackIsAnError() throws Exception {
        // The asset name is expected not to exist, so the copy fails.
        setSound(new AudioItem(AudioItem.Type.ASSET, "missing.mp3", "Missing", ""),
                "Audio482844/none", RingtoneManager.TYPE_ALARM);
        assertEquals("com.gallabex.SetRingtoneService.ERROR", broadcasts.get(0));
        // A failed copy must leave the alarm sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
