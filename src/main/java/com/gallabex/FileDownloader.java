/*
 * Downloads one request per runJob call, an override of CacheJobService, while CANCEL requests are
 * answered directly in onStartCommand and recorded in a static map of cancel times per URI. Each
 * job checks that map, and its thread's interrupt flag, before starting and after every read, so a
 * cancel can stop a transfer already in progress. Outcomes go out as broadcasts built from the
 * request through replyIntent.
 */
package com.gallabex;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time off the main thread. It sends ACCEPT_HEADER
 * as the Accept header, refuses an answer whose type is in UNACCEPTABLE_MIME_TYPES and keeps an
 * existing file unless OVERWRITE is set. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, ERROR (ERROR_MESSAGE) or CANCELLED, each carrying the request's
 * extras. The CANCEL action stops every download of FROM_URI requested at or before its
 * TIMESTAMP; a partial file is removed.
 */
public class FileDownloader extends CacheJobService {

    // Shared, since a cancel request may reach another instance than the download.
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * A CANCEL never reaches super, so it never becomes a job; it only records its time. Without
     * TIMESTAMP the current time is used, which cancels every download of that URI requested until
     * now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.gallabex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.gallabex.extra.FROM_URI"),
                    intent.getLongExtra("com.gallabex.extra.TIMESTAMP", System.currentTimeMillis()));
            stopWhenIdle(startId);
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancelled when the URI's recorded cancel time is at or after the request's timestamp, e.g. a
     * cancel at 1500 stops a request stamped 1000 but not one stamped 2000. Entries are never
     * removed, so an old cancel also stops later requests stamped at or before it. isInterrupted
     * leaves the thread's interrupt flag set.
     */
    private static boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return (cancelTime != null && cancelTime >= timestamp) || Thread.currentThread().isInterrupted();
    }

    @Override
    void runJob(Intent intent) {
        String fromUri = intent.getStringExtra("com.gallabex.extra.FROM_URI");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URI stops it.
        long timestamp = intent.getLongExtra("com.gallabex.extra.TIMESTAMP", 0L);
        File target = new File(intent.getStringExtra("com.gallabex.extra.TO_PATH"));
        // Checked before DOWNLOADING is broadcast, so a job cancelled while waiting only reports
        // CANCELLED.
        if (isCancelled(fromUri, timestamp)) {
            onJobCancelled(intent);
            return;
        }
        reply("com.gallabex.FileDownloader.broadcast.DOWNLOADING", intent);
        // This check comes after DOWNLOADING, so listeners see DOWNLOADING followed by ERROR.
        if (target.exists() && !intent.getBooleanExtra("com.gallabex.extra.OVERWRITE", false)) {
            error(intent, "File exists: " + target.getPath());
            return;
        }
        URLConnection connection = null;
        try {
            connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.gallabex.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request; any status outside 200 to 299 is an error,
                // e.g. 304 gives 3 and is refused. Non-HTTP connections skip this check.
                if (http.getResponseCode() / 100 != 2) {
                    error(intent, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                    return;
                }
            }
            String type = connection.getContentType() != null ? connection.getContentType() : "";
            // Only the media type counts, lowercased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so listed types must be lower case to match; a missing type becomes
            // the empty string.
            String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.gallabex.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                error(intent, "Unacceptable content type: " + mimeType);
                return;
            }
            // An unknown length is reported as a total of 0
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long lastReport = SystemClock.uptimeMillis();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after a read and before its write, so the chunk read when a cancel
                    // arrives is dropped.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // At most four progress reports a second, and one at the end
                    if (SystemClock.uptimeMillis() - lastReport >= 250) {
                        progress(intent, done, total);
                        lastReport = SystemClock.uptimeMillis();
                    }
                }
            }
            if (cancelled) {
                target.delete();
                onJobCancelled(intent);
                return;
            }
            // Sent even when a report just went out, so the last PROGRESS always carries every
            // byte written.
            progress(intent, done, total);
            reply("com.gallabex.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            // Any I/O failure, a malformed URL included, removes the target and reports the
            // exception's text; the HTTP and content-type refusals above return without deleting.
            target.delete();
            error(intent, e.toString());
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent intent = replyIntent("com.gallabex.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("com.gallabex.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.gallabex.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void error(Intent request, String message) {
        Intent intent = replyIntent("com.gallabex.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.gallabex.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    void onJobCancelled(Intent intent) {
        reply("com.gallabex.FileDownloader.broadcast.CANCELLED", intent);
    }
}
