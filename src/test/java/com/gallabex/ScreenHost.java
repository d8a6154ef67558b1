/*
 * Acts as the Android side of a screen test, packaged as a JUnit rule. The constructor creates the
 * audio and cache services and registers their binders. open builds an activity, then run drains
 * the queue of started services, sending each intent to the one shared instance of its class. The
 * reading helpers and actions all go through the activity field, so a screen must be opened before
 * any of them is used. Background tasks are awaited by reading the screen's task fields
 * reflectively, then run again so their main-thread results and any services they start are
 * handled.
 */
package com.gallabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's part for the screen tests (a JUnit rule): hands the services a screen binds their
 * binder, and each intent a screen starts to its service (IntentServices run their queue at once);
 * opens a screen and reads what it shows. After each test the shared cache registration is gone.
 */
final class ScreenHost extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the intents started, in order. */
    final List<String> started = new ArrayList<>();
    /**
     * One controller per service class, so the instance a screen binds to is the same one that run
     * starts.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * The bound intents, kept so that next() can drop them from the started queue.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    final AudioService audio;
    /** The screen opened last. */
    ActivityController<? extends Activity> screen;
    /**
     * Set by opened; text, shown, row, setUri and contextMenu dereference it, so calling them
     * before a screen is opened throws NullPointerException.
     */
    Activity activity;

    ScreenHost() {
        // Every track plays for 65 s; assets are read through file descriptors.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // This binding intent carries the START action; run and next() compare later intents
        // against it.
        bind(new Intent("com.gallabex.audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        // Read after bind, so it is the same instance whose binder the screens receive.
        audio = service(AudioService.class);
    }

    @Override
    protected void after() {
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /**
     * The intent is recorded before the binder is registered, and onBind runs once, here, on the
     * shared instance (creating it if needed).
     */
    private void bind(Intent intent, Class<? extends Service> cls) {
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /** The one instance of the service, created on first use. */
    <T extends Service> T service(Class<T> cls) {
        // The first request runs create() (onCreate); later requests reuse that instance.
        if (!services.containsKey(cls)) {
            services.put(cls, Robolectric.buildService(cls).create());
        }
        return cls.cast(services.get(cls).get());
    }

    /** Runs the started intents, and what they start, until nothing is left. */
    void run() throws Exception {
        // next() idles the main looper before each read, so services started by earlier commands
        // or posted work join the queue and are handled in the same loop.
        for (Intent intent; (intent = next()) != null; ) {
            started.add(intent.getAction());
            Class<? extends Service> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(cls);
            services.get(cls).withIntent(intent).startCommand(0, 1);
            // An IntentService only queues the intent on its worker looper; idling that looper
            // runs onHandleIntent before the next intent is taken.
            if (service instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        // Polling removes the intent from the shadow's queue, so each intent is handled once.
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric lists the intents a screen binds with among the started ones.
        for (Intent bound : bindIntents) {
            // filterEquals ignores extras, so any intent with the same action, data, type, class
            // and categories as a bound one is skipped and the next one is read instead.
            if (intent != null && intent.filterEquals(bound)) {
                return next();
            }
        }
        return intent;
    }

    <T extends Activity> T open(Class<T> cls) throws Exception {
        // setup() takes the activity through create, start, post-create, resume and visible before
        // the queue is drained.
        return opened(Robolectric.buildActivity(cls).setup());
    }

    /** Takes the screen as the current one and waits for its cache check, which runs off the main thread. */
    <T extends Activity> T opened(ActivityController<T> controller) throws Exception {
        screen = controller;
        activity = controller.get();
        run();
        // get() blocks until the background work ends; the following run() idles the main looper
        // so onPostExecute runs and FINISHED is reached. A cancelled task ends the loop, because
        // get() on it would throw.
        for (AsyncTask<?, ?, ?> sync; (sync = task("Cache")) != null
                && sync.getStatus() != AsyncTask.Status.FINISHED && !sync.isCancelled(); ) {
            sync.get();
            run();
        }
        return controller.get();
    }

    /** The screen's task whose class name holds the word. */
    private AsyncTask<?, ?, ?> task(String word) throws Exception {
        for (Field field : activity.getClass().getDeclaredFields()) {
            // Only the activity class's own declared fields are searched, and the field's declared
            // type must contain the word; the first match wins, and an unassigned field gives
            // null.
            if (AsyncTask.class.isAssignableFrom(field.getType()) && field.getType().getSimpleName().contains(word)) {
                field.setAccessible(true);
                return (AsyncTask<?, ?, ?>) field.get(activity);
            }
        }
        return null;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    View row(int position) {
        // A RecyclerView's children are only its laid-out rows, so a position past the last one
        // gives null.
        return ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Stops at the first missing child, so only the rows that are laid out are listed.
        for (int i = 0; row(i) != null; i++) {
            rows.add(((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return rows;
    }

    /** Points the row at another URI, as a stream server on a free port needs. */
    void setUri(int position, String uri) {
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position).uri = uri;
    }

    /** Long-presses the row and picks the entry of its context menu. */
    void contextMenu(int position, String entry) throws Exception {
        row(position).performLongClick();
        // The context menu is taken to be the latest AlertDialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // Clicks every entry whose title matches; if none matches, nothing is clicked and no error
        // is raised.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(entry)) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        run();
    }

    /** Picks Track info for the row, waits for the lookup and lets the screen show its result. */
    String trackInfo(int position) throws Exception {
        contextMenu(position, "Track info");
        AsyncTask<?, ?, ?> lookup = task("TrackInfo");
        if (lookup != null) {
            // If the entry started no lookup, only run() is done.
            lookup.get();
        }
        run();
        return info(R.id.title_text);
    }

    /** A text of the track-info dialog, or "-" where it is hidden. */
    String info(int id) {
        TextView view = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
        // Invisible and gone both give "-".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }
}
