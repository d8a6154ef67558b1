package com.gallabex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host as the launcher does: the manifest's MAIN/LAUNCHER entries, through
 * AndromoApplication, each screen that is in the build with its services, and prints what each
 * shows: its title, its list rows and its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreens {

    /**
     * The system's part: hands the services a screen binds their binder, and each intent a screen
     * starts to its service (IntentServices run their queue at once).
     */
    static final class Host {
        final Application app = RuntimeEnvironment.getApplication();
        /** The actions of the intents started, in order. */
        final List<String> started = new ArrayList<>();
        private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
        private final List<Intent> bindIntents = new ArrayList<>();

        Host() {
            bind(new Intent("com.gallabex.audio.action.START", null, app, AudioService.class), AudioService.class);
            bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        }

        private void bind(Intent intent, Class<? extends Service> cls) {
            bindIntents.add(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service(cls).onBind(intent));
        }

        /** The one instance of the service, created on first use. */
        <T extends Service> T service(Class<T> cls) {
            if (!services.containsKey(cls)) {
                services.put(cls, Robolectric.buildService(cls).create());
            }
            return cls.cast(services.get(cls).get());
        }

        /** Runs the started intents, and what they start, until nothing is left. */
        void run() throws Exception {
            for (Intent intent; (intent = next()) != null; ) {
                started.add(intent.getAction());
                Class<? extends Service> cls =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(cls);
                services.get(cls).withIntent(intent).startCommand(0, 1);
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
        }

        private Intent next() {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Robolectric lists the intents a screen binds with among the started ones.
            for (Intent bound : bindIntents) {
                if (intent != null && intent.filterEquals(bound)) {
                    return next();
                }
            }
            return intent;
        }
    }

    @Test
    public void launcherEntriesStartThroughTheApplicationAndShowTheirRows() throws Exception {
        Host host = new Host();
        Application app = host.app;
        assertTrue(app instanceof AndromoApplication);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        int built = 0;
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(cls, new Intent(launcher).setClassName(app, name)).setup();
            host.run();
            Activity screen = controller.get();
            assertSame(app, screen.getApplication());
            List<String> rows = new ArrayList<>();
            List<String> controls = new ArrayList<>();
            read(screen.getWindow().getDecorView(), rows, controls);
            Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                controls.add("menu: " + menu.getItem(i).getTitle());
            }
            System.out.println(name + "\n  title: " + screen.getActionBar().getTitle()
                    + "\n  rows:\n    " + String.join("\n    ", rows)
                    + "\n  controls:\n    " + String.join("\n    ", controls) + "\n");
            assertFalse(name, rows.isEmpty());
            controller.pause().stop().destroy();
            host.run();
            built++;
        }
        assertTrue(built > 0);
    }

    /** Collects the visible row texts of the list, and the visible buttons and texts beside it. */
    private static void read(View view, List<String> rows, List<String> controls) {
        if (view.getVisibility() != View.VISIBLE || view instanceof Toolbar) {
            return;
        }
        if (view.getId() == R.id.recycler) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                read(list.getChildAt(i), texts, texts);
                rows.add(String.join(" | ", texts));
            }
        } else if (view instanceof ImageButton || view instanceof Button) {
            CharSequence label = view instanceof Button ? ((Button) view).getText() : view.getContentDescription();
            controls.add("button: " + label);
        } else if (view instanceof SeekBar) {
            controls.add("seek bar: " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax());
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                controls.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                read(((ViewGroup) view).getChildAt(i), rows, controls);
            }
        }
    }
}
