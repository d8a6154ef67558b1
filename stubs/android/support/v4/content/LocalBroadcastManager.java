// Stand-in for the support library's LocalBroadcastManager: broadcasts inside this process,
// delivered on the main thread to each receiver whose filter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Unlike the library, which keeps its first instance for the process, a different
        // application context here replaces the manager, and receivers registered with the old one
        // get no later broadcasts.
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        registrations.removeIf(r -> r.receiver == receiver);
    }

    /** Queues the intent for every matching receiver; false when none matches. */
    public boolean sendBroadcast(Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (this) {
            for (Registration r : registrations) {
                if (r.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    targets.add(r.receiver);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        handler.post(() -> {
            for (BroadcastReceiver receiver : targets) {
                synchronized (this) {
                    if (registrations.stream().noneMatch(r -> r.receiver == receiver)) {
                        continue;
                    }
                }
                receiver.onReceive(appContext, intent);
            }
        });
        return true;
    }
}
