package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import android.app.IntentService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio482844Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private ActivityController<Audio482844> screen;
    private final Intent bindAudio = new Intent("com.gallabex.audio.action.START", null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioService.class, audio);
        services.put(AudioCacheService.class, cache);
        // The screen binds each service with its own intent; each gets its built service's binder.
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
        // Robolectric lists the intents the screen binds with among the started ones.
        return intent != null && (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache))
                ? next() : intent;
    }

    private Audio482844 start() throws Exception {
        screen = Robolectric.buildActivity(Audio482844.class).setup();
        run();
        return screen.get();
    }

    private List<String> rows(Audio482844 a) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = a.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return rows;
    }

    @Test
    public void showsThePlaylist() throws Exception {
        Audio482844 a = start();
        System.out.println(rows(a));
        System.out.println(((TextView) a.findViewById(R.id.track_title)).getText());
    }
}
