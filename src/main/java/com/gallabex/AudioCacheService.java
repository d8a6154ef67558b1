/*
 * Runs a background service that keeps a map of cached audio downloads under a cache file name,
 * saves and loads such maps through separate worker services, and starts, cancels and deletes
 * downloads for the map in use. Requests arrive as start intents or PlaylistLoader calls; worker
 * services answer with local broadcasts, which four inner receivers turn into map updates and
 * re-broadcasts under AudioCache actions. A static registry holds maps by file name, and saves
 * pass only that name after registering the map there. currentFileName, loadingFileName and
 * savingFileName record which map is in use and which load or save is in flight. Each started
 * download raises a counter that keeps the service in the foreground; when the counter falls back
 * to zero the map is saved if it changed since the last save.
 */
package com.gallabex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service, driven by the actions in onStartCommand, and as a
 * PlaylistLoader whose methods act directly on cacheMap; both paths share the same fields.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Set in onCreate; every broadcast this service sends or registers for goes through this
     * in-process manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the map held in cacheMap; empty until setCurrentFile names one. It is also sent to
     * the downloader, so download events can be matched back to this map.
     */
    private String currentFileName = "";
    /**
     * Name of the load requested by loadCache and not yet answered; empty means none. Loader
     * broadcasts for other names are mostly ignored, and an equal name blocks a second request.
     */
    private String loadingFileName;
    /**
     * A load to start once the current save settles; every saver outcome starts it if non-empty
     * and then clears it.
     */
    private String pendingLoadFileName = "";
    // lastSaveTime is when the last completed save started, lastChangeTime the last cache change
    // and saveStartTime when the latest save started
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;
    private String savingFileName;
    /**
     * Downloads started by startDownload and not yet finished, cancelled or failed; while above
     * zero the service stays in the foreground with the download notification.
     */
    private int activeDownloadCount;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Source URIs with a queued or running download; created on first add and set back to null
     * when emptied, so null means none.
     */
    private Set<String> pendingDownloads;

    /**
     * Registry of maps by cache file name, shared by all instances in the process and created on
     * first put. As a ConcurrentHashMap it accepts reads and writes from other threads without
     * locking.
     */
    private static Map<String, AudioCacheMap> caches;
    private PlaylistLoader.StatusListener externalStatusListener;
    /**
     * Reports deletions carried out by the map itself: success becomes a DELETED broadcast,
     * failure an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteResultListener mapDeleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built before onCreate without a status listener; onCreate attaches one, and switchCache or
     * mergeCache later replace this instance with a registered map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Every item status change counts as a cache change, so the next saveIfChanged writes the map.
     * It is also re-broadcast as STATUS_CHANGE with the enum name and item key, then passed on to
     * the external listener if one is set.
     */
    private PlaylistLoader.StatusListener statusListener = new PlaylistLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            markChanged();
            Intent intent = new Intent();
            intent.setAction("com.gallabex.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.gallabex.extra.STATUS", status.name());
            intent.putExtra("com.gallabex.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Uses the start time of the save, not its finish time, so changes made while the saver ran
     * stay newer than lastSaveTime. Example: a save starts at 1000 ms, an item changes at 1500,
     * SAVED arrives at 2000; lastSaveTime becomes 1000, and 1500 > 1000 keeps the map marked
     * changed.
     */
    private void markSaved() {
        lastSaveTime = saveStartTime;
    }

    /**
     * Ignores null or empty names. A null map removes the entry instead of storing it, since
     * ConcurrentHashMap rejects null values.
     */
    public static void putCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(fileName, cacheMap);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        }
        return null;
    }

    /**
     * Saves under currentFileName only when a change is newer than the last completed save;
     * startSave still drops the request if the name is empty or that file is already being saved.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Asks the updater service to record a finished download in the named cache, and does nothing
     * unless all three strings are non-empty. The downloader's extras are copied first and the
     * three fixed extras then overwrite their copies, so flags such as AUTOPLAY travel with the
     * request.
     */
    private void sendSetDownloaded(String audioCacheFileName, String fromUri, String toPath, Intent audioCacheServiceIntent) {
        if (audioCacheFileName != null) {
            if (!audioCacheFileName.isEmpty()) {
                if (fromUri != null) {
                    if (!fromUri.isEmpty()) {
                        if (toPath != null) {
                            if (!toPath.isEmpty()) {
                                Intent intent = new Intent("com.gallabex.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (audioCacheServiceIntent != null) {
                                    intent.putExtras(audioCacheServiceIntent.getExtras());
                                }
                                intent.putExtra("com.gallabex.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                intent.putExtra("com.gallabex.extra.KEY", fromUri);
                                intent.putExtra("com.gallabex.extra.PATH", toPath);
                                ContextCompat.startForegroundService(this, intent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Flags a cache file as missing in the private preferences file, under "notfound_" plus its
     * name, so mergeAndDeleteCache skips it from then on. apply writes asynchronously; null or
     * empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before starting the saver, since the intent carries only
     * the name. A request for the file already being saved is dropped, not queued; a different
     * file replaces savingFileName, so only the newest save's outcome is handled.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cacheMap);
            intent.putExtra("com.gallabex.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the saver runs; markSaved copies it into lastSaveTime once this save
            // reports SAVED.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With nothing registered under the name, a fresh map is registered and a disk load starts;
     * until LOADED arrives, cacheMap is that empty map. With merge set, entries already in the
     * current map are merged into the registered one.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap map = getCache(fileName);
        // With no registered map, cacheMap is replaced by an empty map at once; the merge flag
        // plays no part on this path.
        if (map == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            putCache(fileName, cacheMap);
            loadCache(fileName);
        } else {
            // Rebinds both listeners so events from the registered map reach this service.
            map.deleteListener = mapDeleteListener;
            map.statusListener = statusListener;
            // Copies entries of the map being left into the registered map; skipped when both are
            // the same instance or there is no current map.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    private boolean hasChangedSinceSave() {
        // Both times start at 0, so nothing counts as changed until the first status change, load
        // or merge.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Runs when a merge-and-delete load finishes. The loaded map for fileName absorbs the current
     * map's entries, becomes cacheMap and is registered under currentFileName; the loaded file is
     * then deleted from disk, marked not found and dropped from the registry. Returns false,
     * changing nothing, for the current file, an empty name or a name with no registered map.
     */
    private boolean mergeCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getCache(fileName);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = mapDeleteListener;
                    map.statusListener = statusListener;
                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;
                    // When no current file is named, putCache ignores this, so the merged map
                    // stays in use without a registry entry.
                    putCache(currentFileName, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete runs asynchronously and its outcome is ignored.
                File fileStreamPath = getFileStreamPath(fileName);
                final String absolutePath = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            // Nothing to do once the merged cache file is gone
                        }
                    }).execute(new String[]{absolutePath});
                }
                // Marked before the delete finishes, so later mergeAndDeleteCache calls do not
                // load this name again.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && caches != null) {
                    caches.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * One builder is created lazily and reused for every download notification, so content text
     * set for one update stays until the next sets it. setOnlyAlertOnce stops repeated progress
     * updates from alerting again; the channel id matches the one registerNotificationChannel
     * creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Dropping the set when it empties keeps the null-means-none rule that isPendingDownload and
     * addPendingDownload rely on.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamped at zero, so an extra finish event cannot drive the counter negative. Example: two
     * downloads raise it to 2; the first finish leaves 1 and the service stays foreground; the
     * second reaches 0, saves the map if changed and leaves the foreground, removing the
     * notification.
     */
    private void decrementActiveDownloads() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Returns the last path segment, accepting both separator styles
    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        // Backslash is tried only when no slash exists, so a\b/c yields c by the slash. Examples:
        // /music/x.mp3 gives x.mp3, C:\m\y.mp3 gives y.mp3, song is returned unchanged, and null
        // gives an empty string.
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            lastIndexOf++;
            path = path.substring(lastIndexOf);
        }
        return path;
    }

    /**
     * Handles results from the updater started by sendSetDownloaded. SAVED with a non-empty key is
     * broadcast as DOWNLOADED; CANCELLED and ERROR only release a pending key. A key lowers
     * activeDownloadCount only while it is pending, and it is removed in the same step, so a later
     * event for it does not lower the count again.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallabex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.gallabex.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.gallabex.extra.PATH");
                    // The autoplay PendingIntent is fired before any bookkeeping; if its sender
                    // has cancelled it, the exception is swallowed and the download is still
                    // reported.
                    if (intent.getBooleanExtra("com.gallabex.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.gallabex.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        decrementActiveDownloads();
                        return;
                    }
                    broadcastDownloaded(key, path);
                }
            } else if ("com.gallabex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.gallabex.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    decrementActiveDownloads();
                }
            } else if ("com.gallabex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.gallabex.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Only loader outcomes for a merge request, the current file or the load in flight change
     * state; broadcasts for any other name are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallabex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.gallabex.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // The merged map is marked changed so the next conditional save writes it
                    // under the current name; nothing is broadcast when mergeCache finds no map.
                    if (intent.getBooleanExtra("com.gallabex.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(fileName)) {
                            markChanged();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Adopts the registered map for the file; if the registry now holds a
                        // different instance, entries gathered in the interim map since
                        // switchCache are copied into it.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        // Marked changed so a loaded map that picked up interim entries is written
                        // back by the next conditional save.
                        markChanged();
                        broadcastLoaded(fileName);
                        // Clearing loadingFileName lets loadCache request the same file again.
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.gallabex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.gallabex.extra.FILENAME");
                // Loader outcomes count only for the load in flight, whose name loadCache stores
                // in loadingFileName.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.gallabex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.gallabex.extra.FILENAME");
                // Merge loads do not set loadingFileName, so a missing file is only marked and no
                // error is broadcast.
                if (intent.getBooleanExtra("com.gallabex.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.gallabex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.gallabex.extra.FILENAME");
                // Errors of merge loads are dropped and do not mark the file not found, so a later
                // mergeAndDeleteCache tries that file again.
                if (intent.getBooleanExtra("com.gallabex.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Reacts only to the save named in savingFileName. All three outcomes clear it and then start
     * any pending load, but only SAVED calls markSaved; after a cancel or error the map stays
     * changed, so a later saveIfChanged retries.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.gallabex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.gallabex.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    markSaved();
                    broadcastCacheSaved(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.gallabex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.gallabex.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.gallabex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.gallabex.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader events for the current cache or for any URI the current map tracks.
     * isCurrentCache compares the cache name the download was started under with currentFileName,
     * so a download started under another name still updates cacheMap when the map holds its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.gallabex.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            String fromUri;
            String toPath;
            if ("com.gallabex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.gallabex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cacheMap.contains(fromUri))) {
                    toPath = intent.getStringExtra("com.gallabex.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Adds the URI to the pending set but does not raise activeDownloadCount; only
                    // startDownload raises the counter.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            } else if ("com.gallabex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.gallabex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.gallabex.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.gallabex.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.gallabex.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Taken before removal. For the current cache the counter drops even if
                        // the URI was never pending.
                        boolean wasPending = isCurrentCache || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            decrementActiveDownloads();
                        }
                    }
                    // Runs whether or not the block above handled the URI, so a download started
                    // under another cache name is also recorded in that cache by the updater;
                    // sendSetDownloaded does nothing when that name is missing.
                    if (!isCurrentCache) {
                        // The file belongs to another cache: let the updater record it there
                        toPath = intent.getStringExtra("com.gallabex.extra.TO_PATH");
                        sendSetDownloaded(audioCacheFileName, fromUri, toPath, intent);
                    }
                }
            } else if ("com.gallabex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.gallabex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cacheMap.contains(fromUri))) {
                    // Missing size extras default to 0; with a maximum of 0 and indeterminate
                    // false the notification shows no progress bar.
                    long progressBytes = intent.getLongExtra("com.gallabex.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.gallabex.extra.TOTAL_BYTES", 0L);
                    toPath = intent.getStringExtra("com.gallabex.extra.TO_PATH");
                    if (toPath != null) {
                        // Only the last path segment is shown, e.g. /files/audio/track.mp3 becomes
                        // track.mp3; a missing path shows empty text.
                        toPath = fileNameOf(toPath);
                    } else {
                        toPath = "";
                    }
                    Notification notification = getNotificationBuilder().setContentText(toPath)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.gallabex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.gallabex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // For a download started under the current cache name the counter drops even
                    // if the URI was never added as pending.
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            } else if ("com.gallabex.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.gallabex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    // The error message is read into toPath; a non-empty message is forwarded with
                    // the URI, otherwise the generic ERROR with an empty FILE is sent.
                    toPath = intent.getStringExtra("com.gallabex.extra.ERROR_MESSAGE");
                    if (toPath != null && toPath.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.gallabex.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.gallabex.extra.ERROR_MESSAGE", toPath);
                        errorIntent.putExtra("com.gallabex.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Each broadcast helper below sends one AudioCache action through the local manager, tagged
     * with the DEFAULT category, for listeners in this process.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.gallabex.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gallabex.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCacheSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.gallabex.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gallabex.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.gallabex.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gallabex.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.gallabex.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gallabex.extra.FROM_URI", fromUri);
        intent.putExtra("com.gallabex.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.gallabex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gallabex.extra.FROM_URI", fromUri);
        intent.putExtra("com.gallabex.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.gallabex.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gallabex.extra.FROM_URI", fromUri);
        intent.putExtra("com.gallabex.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE; used for load, save and
     * download failures where no message is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.gallabex.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gallabex.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.gallabex.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gallabex.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.gallabex.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null key or an absent set yields false.
     */
    final boolean isPendingDownload(String key) {
        boolean contains;
        if (pendingDownloads == null || key == null) {
            contains = false;
        } else {
            contains = pendingDownloads.contains(key);
        }
        return contains;
    }

    /**
     * Creates the set on first use; adding a key that is already present leaves it unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder built around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API level 26; on earlier versions the builder's
        // channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerNotificationChannel();
        }
        // The field initializer already made a map; it is replaced only if missing or the shared
        // EMPTY instance, and then gets the status listener it was built without.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is created and registered only if absent, and the matching in-flight name
        // is reset, so no save or load counts as running after a fresh start.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gallabex.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.gallabex.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.gallabex.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.gallabex.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.gallabex.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.gallabex.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.gallabex.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.gallabex.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.gallabex.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.gallabex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.gallabex.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.gallabex.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.gallabex.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.gallabex.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.gallabex.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @android.annotation.TargetApi(Build.VERSION_CODES.O)
    private void registerNotificationChannel() {
        // Low importance, no lights, vibration or badge, and hidden on the lock screen, so
        // download progress stays quiet.
        NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        notificationChannel.setShowBadge(false);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no late broadcast changes state during teardown. The
        // map is then saved if changed and its listeners detached, since it may stay in the static
        // registry after this service is gone.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY, so the system does not restart the service with a null intent.
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond creating the service if it was not running.
        if (action.equals("com.gallabex.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.gallabex.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.gallabex.extra.FILENAME");
            // With no name given the current file is used; if both are empty, startSave ignores
            // the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // ONLY_IF_CHANGED skips the save when no change is newer than the last completed save.
            if (intent.getBooleanExtra("com.gallabex.extra.ONLY_IF_CHANGED", false)) {
                if (!hasChangedSinceSave()) {
                    return START_NOT_STICKY;
                }
            }
            saveCache(fileName);
            return START_NOT_STICKY;
        } else if (action.equals("com.gallabex.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.gallabex.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null) {
                if (currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadCache(fileName);
            return START_NOT_STICKY;
        } else if (action.equals("com.gallabex.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else {
            // DOWNLOAD hands its extras to startDownload and discards the returned flag; any
            // action not listed is ignored.
            if (action.equals("com.gallabex.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.gallabex.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.gallabex.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.gallabex.extra.AUTOPLAY", false);
                PendingIntent pendingIntent = intent.getParcelableExtra("com.gallabex.extra.AUTOPLAY_INTENT");
                startDownload(fromUri, overwrite, autoplay, pendingIntent);
                return START_NOT_STICKY;
            } else if (!action.equals("com.gallabex.AudioCache.action.DELETE")) {
                return START_NOT_STICKY;
            } else {
                deleteCachedFile(intent.getStringExtra("com.gallabex.extra.FROM_URI"));
                return START_NOT_STICKY;
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    private void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * fileName must not be null; an empty name or the current name does nothing. With no current
     * name, switchCache merges the unnamed map into the target's registered map if one exists.
     * Otherwise the outgoing map is registered and saved under its old name before switching
     * without merge, so its entries stay with their own file.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                putCache(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Starts the loader as a plain service, unlike the saver; a load for the name already in
     * flight is not requested twice. The outcome arrives in AudioCacheLoaderReceiver, which clears
     * loadingFileName for it.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.gallabex.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus cacheStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, cacheStatus);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemSaved(String key, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, saved);
        }
    }

    @Override
    public final boolean download(String key) {
        // A plain download: no overwrite, no autoplay and no autoplay intent.
        return startDownload(key, false, false, null);
    }

    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true at once without touching the counter.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter goes up and the service goes foreground before any check. A return without
        // a queued download, including the already-cached one, undoes this.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A file marked downloaded whose path no longer exists falls through and is downloaded
            // again.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String cachedPath = cacheMap.getPath(fromUri);
                if (new File(cachedPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent alreadyCachedIntent = new Intent();
                    alreadyCachedIntent.setAction("com.gallabex.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyCachedIntent.addCategory("android.intent.category.DEFAULT");
                    alreadyCachedIntent.putExtra("com.gallabex.extra.FROM_URI", fromUri);
                    alreadyCachedIntent.putExtra("com.gallabex.extra.TO_PATH", cachedPath);
                    broadcastManager.sendBroadcast(alreadyCachedIntent);
                    // Undoes the increment above; if no other download is active this saves the
                    // map if changed and leaves the foreground at once.
                    decrementActiveDownloads();
                    return true;
                }
            }
            // When storage is unavailable, or the map or URI is missing, control reaches the undo
            // below and false is returned.
            if (CachePolicy.isStorageAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String fileName = cacheMap.createFileName(fromUri);
                // The generated name is stored in the map first; TO_PATH is then read back through
                // getPath.
                cacheMap.setFileName(fromUri, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.gallabex.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.gallabex.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.gallabex.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.gallabex.extra.AUTOPLAY", autoplay);
                // The current cache name lets FileDownloaderReceiver tell later whether events
                // belong to this map.
                downloadIntent.putExtra("com.gallabex.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.gallabex.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.gallabex.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached-file check above is skipped.
                downloadIntent.putExtra("com.gallabex.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.gallabex.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Added to pending only after the start request; a repeated call for this URI then
                // returns early above.
                addPendingDownload(fromUri);
                return true;
            }
        }
        decrementActiveDownloads();
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request; the pending set and counter are
     * updated later by the receiver's CANCELLED branch, not here.
     */
    @Override
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.gallabex.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.gallabex.extra.FROM_URI", key);
                intent.putExtra("com.gallabex.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.gallabex.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false unless storage is available and the key is tracked as downloaded. A present
     * file is deleted asynchronously and the map updated in the callback; a file already missing
     * is reset to not downloaded and READY at once; an empty stored path returns true with nothing
     * changed.
     */
    @Override
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap != null && key != null && key.length() > 0
                && CachePolicy.isStorageAvailable() && cacheMap.isDownloaded(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cacheMap.setDownloaded(key, false);
                                AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(new String[]{path});
                    return true;
                }
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    @Override
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final void mergeAndDeleteCache(String fileName) {
        // fileName must not be null. The current file and files marked not found are never requested.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                // Reads the flag written by markNotFound; a name flagged once is not requested
                // here again.
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            // Unlike loadCache this does not set loadingFileName, so it neither blocks nor is
            // blocked by a normal load; AudioCacheLoaderReceiver recognises its outcome by the
            // MERGE_AND_DELETE extra.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.gallabex.extra.FILENAME", fileName);
                intent.putExtra("com.gallabex.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
}
