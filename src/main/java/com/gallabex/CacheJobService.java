/*
 * Runs each start request of an audio cache service as a Job on one daemon background thread, so
 * requests never overlap and finish in the order they came. Counting happens on the main thread:
 * onStartCommand raises pendingJobs, each Job posts jobDone back when runJob returns or throws,
 * and the last one stops the service with the newest start ID. Subclasses supply runJob and
 * onJobCancelled, and use reply, startForeground, readText and writeText while doing their work.
 */
package com.gallabex;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the audio cache's helper services. Each start request becomes a job that runs on the
 * service's one background thread, in arrival order; the service stops once no job is left. Jobs
 * still waiting when the service is destroyed are reported through onJobCancelled.
 */
abstract class CacheJobService extends Service {

    LocalBroadcastManager broadcastManager;
    private ExecutorService executor;
    /**
     * jobDone is posted here, so the counters change on the main thread only and need no locking.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Both are touched on the main thread only.
    private int pendingJobs;
    /**
     * stopSelf with an older start ID does nothing once a newer request has arrived, so the
     * service stays for requests not yet counted.
     */
    private int lastStartId;

    private final class Job implements Runnable {
        final Intent intent;

        Job(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            try {
                runJob(intent);
            } finally {
                // In a finally block, so a job that throws still lowers the count and the service
                // can still stop.
                mainHandler.post(CacheJobService.this::jobDone);
            }
        }
    }

    /**
     * Runs on the background thread.
     */
    abstract void runJob(Intent intent);

    abstract void onJobCancelled(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A daemon thread named after the subclass; one thread means the jobs run one at a time in
        // order.
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        pendingJobs++;
        // Counted before it is queued, so jobDone can never take the count below zero.
        executor.execute(new Job(intent));
        return START_NOT_STICKY;
    }

    /**
     * For a request handled without a job: the service stops at once when no job is running.
     */
    final void stopWhenIdle(int startId) {
        lastStartId = startId;
        // With jobs still pending, the last jobDone stops the service using this newer start ID.
        if (pendingJobs == 0) {
            stopSelf(startId);
        }
    }

    private void jobDone() {
        pendingJobs--;
        if (pendingJobs == 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running job and returns those not yet started; only Job
        // instances are queued, so the cast holds.
        for (Runnable waiting : executor.shutdownNow()) {
            onJobCancelled(((Job) waiting).intent);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the helpers are reached by start requests only.
        return null;
    }

    /**
     * Sends the action as a local broadcast carrying every extra of the request.
     */
    final void reply(String action, Intent request) {
        broadcastManager.sendBroadcast(replyIntent(action, request));
    }

    final Intent replyIntent(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can match a reply to its request.
        intent.putExtras(request);
        return intent;
    }

    /**
     * Goes foreground with a quiet notification on the audio cache's channel.
     */
    final void startForeground(int notificationId) {
        // The notification is built anew on each call with the cache's channel ID, and it stays
        // ongoing until the service leaves the foreground.
        startForeground(notificationId, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel)).setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setShowWhen(false).build());
    }

    /**
     * Reads the whole file into memory in 8 KB chunks and decodes the bytes as UTF-8 only at the
     * end, so no multi-byte character is cut at a chunk boundary.
     */
    static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    final void writeText(String fileName, String text) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file in the app's private files
        // directory.
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
