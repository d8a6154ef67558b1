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

public class AudioCacheService extends Service implements PlaylistLoader {
    LocalBroadcastManager broadcastManager;
    private String currentFileName = "";
    private String release;
    private String pendingLoadFileName = "";
    // lastSaveTime is when the last completed save started, lastChangeTime the last cache change
    // and saveStartTime when the latest save started
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;
    private String savingFileName;
    private int activeDownloadCount;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Set<String> pendingDownloads;

    /**
     * Shared by every instance of the service and created on first put.
     */
    private static Map<String, AudioCacheMap> caches;
    private PlaylistLoader.StatusListener externalStatusListener;
    /**
     * The flag reports whether the file was deleted; failures reach listeners as an error message
     * naming the file.
     */
    private AudioCacheMap.DeleteResultListener mapDeleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String str, String str2, boolean z) {
            if (z) {
                broadcastDeleted(str, str2);
            } else {
                broadcastErrorMessage(str, getString(R.string.unable_to_delete_file, str2));
            }
        }
    };
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Every status change counts as an unsaved change, so the next saveIfChanged persists it.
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

    private void markSaved() {
        lastSaveTime = saveStartTime;
    }

    /**
     * A null or empty name is ignored, since ConcurrentHashMap rejects null keys and values. A
     * null map removes the entry.
     */
    public static void putCache(String str, AudioCacheMap cacheMap) {
        if (str != null && str.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(str, cacheMap);
                } else {
                    caches.remove(str);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or an unregistered one.
     */
    public static AudioCacheMap getCache(String str) {
        if (str != null && str.length() > 0 && caches != null) {
            return caches.get(str);
        }
        return null;
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * All three values must be non-empty or nothing is sent. The incoming extras are copied first
     * and the three keys are written after, so the file name, key and path always override copied
     * values.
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

    private static void markNotFound(Context context, String str) {
        if (str != null && str.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + str, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * A second request for the file already being saved is ignored until the saver reports back. A
     * different name starts at once and replaces savingFileName, so the earlier save's result no
     * longer matches and is dropped.
     */
    private void startSave(String str, AudioCacheMap cacheMap) {
        if (str != null && str.length() > 0 && cacheMap != null && !str.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the map is registered under that
            // name before the saver starts.
            putCache(str, cacheMap);
            intent.putExtra("com.gallabex.extra.FILENAME", str);
            savingFileName = str;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With nothing registered under the name, a fresh map is registered and a disk load starts;
     * until LOADED arrives, cacheMap is that empty map. With z set, entries already in the current
     * map are merged into the registered one.
     */
    private void switchCache(String str, boolean z) {
        AudioCacheMap map = getCache(str);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            putCache(str, cacheMap);
            loadCache(str);
        } else {
            // Listeners are reattached because the registered map may have been created without
            // them.
            map.deleteListener = mapDeleteListener;
            map.statusListener = statusListener;
            if (z && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = str;
    }

    /**
     * Strictly greater: a change and a save in the same millisecond count as saved. For example,
     * change at 1000 and save at 1000 gives false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Merges the current entries into the map loaded from another file, makes that map current
     * under the existing name, then deletes the other file. Returns false when the name is empty,
     * is the current file or has no registered map.
     */
    private boolean mergeCache(String str) {
        if (str != null && str.length() > 0 && !str.equals(currentFileName)) {
            AudioCacheMap map = getCache(str);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = mapDeleteListener;
                    map.statusListener = statusListener;
                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;
                    putCache(currentFileName, cacheMap);
                }
                File fileStreamPath = getFileStreamPath(str);
                final String absolutePath = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean z) {
                            // Nothing to do once the merged cache file is gone
                        }
                    }).execute(new String[]{absolutePath});
                }
                // Marks the file so mergeAndDeleteCache never asks the loader for it again.
                markNotFound(this, str);
                if (str != null && str.length() > 0 && caches != null) {
                    caches.remove(str);
                }
                return true;
            }
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // One builder is reused for every update. setOnlyAlertOnce keeps each progress refresh
            // from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is dropped once empty, so isPendingDownload treats empty and null alike.
     */
    private void removePendingDownload(String audioCacheFileName) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(audioCacheFileName);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamped at zero so extra terminal events cannot push the counter negative. When it reaches
     * zero, pending changes are saved and the foreground notification is removed.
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
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            lastIndexOf++;
            path = path.substring(lastIndexOf);
        }
        return path;
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallabex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.gallabex.extra.KEY");
                if (stringExtra != null && stringExtra.length() > 0) {
                    String stringExtra2 = intent.getStringExtra("com.gallabex.extra.PATH");
                    if (intent.getBooleanExtra("com.gallabex.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.gallabex.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // SAVED is broadcast as downloaded in both branches; only downloads this
                    // service was counting lower the counter.
                    if (isPendingDownload(stringExtra)) {
                        removePendingDownload(stringExtra);
                        broadcastDownloaded(stringExtra, stringExtra2);
                        decrementActiveDownloads();
                        return;
                    }
                    broadcastDownloaded(stringExtra, stringExtra2);
                }
            } else if ("com.gallabex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.gallabex.extra.KEY");
                if (stringExtra3 != null && stringExtra3.length() > 0 && isPendingDownload(stringExtra3)) {
                    removePendingDownload(stringExtra3);
                    decrementActiveDownloads();
                }
            } else if ("com.gallabex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String stringExtra4 = intent.getStringExtra("com.gallabex.extra.KEY");
                if (stringExtra4 != null && stringExtra4.length() > 0 && isPendingDownload(stringExtra4)) {
                    removePendingDownload(stringExtra4);
                    decrementActiveDownloads();
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallabex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.gallabex.extra.FILENAME");
                if (stringExtra != null && stringExtra.length() > 0) {
                    if (intent.getBooleanExtra("com.gallabex.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(stringExtra)) {
                            markChanged();
                            broadcastLoaded(stringExtra);
                        }
                    } else if (stringExtra.equals(currentFileName)) {
                        // The true flag merges entries changed while the load ran into the loaded
                        // map instead of losing them.
                        switchCache(stringExtra, true);
                        if (stringExtra.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        markChanged();
                        broadcastLoaded(stringExtra);
                        // Clearing release lets loadCache request the same file again.
                        release = "";
                    } else if (stringExtra.equals(release)) {
                        release = "";
                    }
                }
            } else if ("com.gallabex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.gallabex.extra.FILENAME");
                // Loader outcomes count only for the load in flight, whose name loadCache stores
                // in release.
                if (stringExtra2 != null && stringExtra2.equals(release)) {
                    broadcastCancelled(stringExtra2);
                    release = "";
                }
            } else if ("com.gallabex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.gallabex.extra.FILENAME");
                // Merge loads do not set release, so a missing file is only marked and no error is
                // broadcast.
                if (intent.getBooleanExtra("com.gallabex.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, stringExtra3);
                } else if (stringExtra3 != null && stringExtra3.equals(release)) {
                    broadcastError();
                    release = "";
                }
            } else if ("com.gallabex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String stringExtra4 = intent.getStringExtra("com.gallabex.extra.FILENAME");
                if (intent.getBooleanExtra("com.gallabex.extra.MERGE_AND_DELETE", false)) {
                    // Errors from merge loads are dropped: no state was set for them.
                    return;
                }
                if (stringExtra4 != null && stringExtra4.equals(release)) {
                    broadcastError();
                    release = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra;
            if ("com.gallabex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                stringExtra = intent.getStringExtra("com.gallabex.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(savingFileName)) {
                    markSaved();
                    broadcastCacheSaved(stringExtra);
                    savingFileName = "";
                    // Any queued load starts only after the save ends, whether it succeeded, was
                    // cancelled or failed.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.gallabex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                stringExtra = intent.getStringExtra("com.gallabex.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(savingFileName)) {
                    broadcastCancelled(stringExtra);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.gallabex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                stringExtra = intent.getStringExtra("com.gallabex.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(savingFileName)) {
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

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.gallabex.extra.AUDIO_CACHE_FILENAME");
            // A null or different tag means the event concerns another cache. Such events still
            // change this map when it tracks the same URI.
            boolean isCurrentCache = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            String fromUri;
            String stringExtra;
            if ("com.gallabex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.gallabex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cacheMap.contains(fromUri))) {
                    String stringExtra2 = intent.getStringExtra("com.gallabex.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, stringExtra2);
                }
            } else if ("com.gallabex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.gallabex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        stringExtra = intent.getStringExtra("com.gallabex.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.gallabex.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.gallabex.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        boolean wasPending = isCurrentCache || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        // For the current cache the count always drops here, even when the URI was
                        // never added to pendingDownloads; for another cache it drops only if this
                        // service queued or saw the download.
                        broadcastDownloaded(fromUri, stringExtra);
                        if (wasPending) {
                            decrementActiveDownloads();
                        }
                    }
                    // Runs even when this cacheMap does not track the URI, so a finished download
                    // is always recorded in the cache it was tagged with.
                    if (!isCurrentCache) {
                        // The file belongs to another cache: let the updater record it there
                        stringExtra = intent.getStringExtra("com.gallabex.extra.TO_PATH");
                        sendSetDownloaded(audioCacheFileName, fromUri, stringExtra, intent);
                    }
                }
            } else if ("com.gallabex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.gallabex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cacheMap.contains(fromUri))) {
                    long longExtra = intent.getLongExtra("com.gallabex.extra.PROGRESS_BYTES", 0L);
                    long longExtra2 = intent.getLongExtra("com.gallabex.extra.TOTAL_BYTES", 0L);
                    stringExtra = intent.getStringExtra("com.gallabex.extra.TO_PATH");
                    if (stringExtra != null) {
                        stringExtra = fileNameOf(stringExtra);
                    } else {
                        stringExtra = "";
                    }
                    // setProgress takes ints, so byte counts are cast down; a missing total gives
                    // a maximum of 0.
                    Notification notification = getNotificationBuilder().setContentText(stringExtra)
                            .setProgress((int) longExtra2, (int) longExtra, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.gallabex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.gallabex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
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
                    stringExtra = intent.getStringExtra("com.gallabex.extra.ERROR_MESSAGE");
                    if (stringExtra != null && stringExtra.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.gallabex.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.gallabex.extra.ERROR_MESSAGE", stringExtra);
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

    final boolean isPendingDownload(String audioCacheFileName) {
        boolean contains;
        if (pendingDownloads == null || audioCacheFileName == null) {
            contains = false;
        } else {
            contains = pendingDownloads.contains(audioCacheFileName);
        }
        return contains;
    }

    private void addPendingDownload(String audioCacheFileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(audioCacheFileName);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            registerNotificationChannel();
        }
        // The field initializer already built a map with the delete listener; only the status
        // listener is added here.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = statusListener;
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
            IntentFilter intentFilter2 = new IntentFilter("com.gallabex.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.gallabex.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.gallabex.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter2);
                // Receivers are registered once; the save and load trackers are reset with them.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.gallabex.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.gallabex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.gallabex.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.gallabex.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter3);
                release = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.gallabex.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.gallabex.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.gallabex.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter4);
            }
        }
    }

    @android.annotation.TargetApi(26)
    private void registerNotificationChannel() {
        // The id must match the one used by getNotificationBuilder, or notifications on API 26 and
        // above have no channel.
        NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        notificationChannel.setShowBadge(false);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no broadcast reaches the service while it tears down.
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
            release = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Listeners are detached after the save because the map can outlive the service in the
        // static registry.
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
    public int onStartCommand(Intent intent, int i, int i2) {
        // Return value 2 is START_NOT_STICKY, so the system does not restart the service with a
        // null intent.
        String action = intent.getAction();
        if (action.equals("com.gallabex.AudioCache.action.START")) {
            return 2;
        }
        if (action.equals("com.gallabex.AudioCache.action.SAVE_CACHE")) {
            String stringExtra = intent.getStringExtra("com.gallabex.extra.FILENAME");
            // An empty name falls back to the current file; when both are empty, startSave does
            // nothing.
            if ((stringExtra == null || stringExtra.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                stringExtra = currentFileName;
            }
            // With ONLY_IF_CHANGED, a save is skipped when nothing changed since the last
            // completed save.
            if (intent.getBooleanExtra("com.gallabex.extra.ONLY_IF_CHANGED", false)) {
                if (!hasChangedSinceSave()) {
                    return 2;
                }
            }
            saveCache(stringExtra);
            return 2;
        } else if (action.equals("com.gallabex.AudioCache.action.LOAD_CACHE")) {
            String stringExtra2 = intent.getStringExtra("com.gallabex.extra.FILENAME");
            if ((stringExtra2 == null || stringExtra2.length() == 0) && currentFileName != null) {
                if (currentFileName.length() > 0) {
                    stringExtra2 = currentFileName;
                }
            }
            loadCache(stringExtra2);
            return 2;
        } else if (action.equals("com.gallabex.AudioCache.action.SET_ITEM")) {
            return 2;
        } else {
            if (action.equals("com.gallabex.AudioCache.action.DOWNLOAD")) {
                String stringExtra3 = intent.getStringExtra("com.gallabex.extra.FROM_URI");
                boolean booleanExtra = intent.getBooleanExtra("com.gallabex.extra.OVERWRITE", false);
                boolean booleanExtra2 = intent.getBooleanExtra("com.gallabex.extra.AUTOPLAY", false);
                PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.gallabex.extra.AUTOPLAY_INTENT");
                startDownload(stringExtra3, booleanExtra, booleanExtra2, pendingIntent);
                return 2;
            } else if (!action.equals("com.gallabex.AudioCache.action.DELETE")) {
                return 2;
            } else {
                deleteCachedFile(intent.getStringExtra("com.gallabex.extra.FROM_URI"));
                return 2;
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds go through onRebind.
        return true;
    }

    private void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * fileName must not be null. The same name is a no-op. With no current name, the first file
     * adopts the in-memory entries; otherwise the old map is registered and saved under its own
     * name and the new file starts without merging.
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

    final void loadCache(String str) {
        // A request for the file already loading is ignored until the loader reports back.
        if (str != null && str.length() > 0 && !str.equals(release)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.gallabex.extra.FILENAME", str);
            release = str;
            startService(intent);
            if (str.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    @Override
    public final void setItemStatus(String audioCacheFileName, CacheItem.CacheStatus cacheStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(audioCacheFileName, cacheStatus);
        }
    }

    @Override
    public final void setItemProgress(String audioCacheFileName, int i) {
        if (cacheMap != null) {
            cacheMap.setProgress(audioCacheFileName, i);
        }
    }

    @Override
    public final void setItemSaved(String str, boolean z) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(str, z);
        }
    }

    @Override
    public final boolean download(String audioCacheFileName) {
        return startDownload(audioCacheFileName, false, false, null);
    }

    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight is reported as started without touching the counter or the
        // notification, so each pending URI is counted once.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter goes up and the service goes foreground before any check. A return without
        // a queued download, including the already-cached one, undoes this.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set, the existing file is not reused and a new download is always
            // queued.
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
                    decrementActiveDownloads();
                    return true;
                }
            }
            if (CachePolicy.isStorageAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String fileName = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.gallabex.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.gallabex.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.gallabex.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.gallabex.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache it belongs to. FileDownloaderReceiver compares
                // this tag with currentFileName to decide whether the result updates this map or
                // is forwarded to the updater.
                downloadIntent.putExtra("com.gallabex.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.gallabex.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.gallabex.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // controls the reuse check above.
                downloadIntent.putExtra("com.gallabex.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.gallabex.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        decrementActiveDownloads();
        return false;
    }

    @Override
    public final void cancelDownload(String audioCacheFileName) {
        if (cacheMap != null && audioCacheFileName != null && audioCacheFileName.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(audioCacheFileName);
            // Only queued or running downloads are cancelled; the outcome arrives as a CANCELLED
            // broadcast from the downloader.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.gallabex.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.gallabex.extra.FROM_URI", audioCacheFileName);
                intent.putExtra("com.gallabex.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.gallabex.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String audioCacheFileName) {
        // Returns true once a delete is accepted, before the asynchronous delete finishes. The
        // entry must be downloaded and storage available.
        if (cacheMap != null && audioCacheFileName != null && audioCacheFileName.length() > 0
                && CachePolicy.isStorageAvailable() && cacheMap.isDownloaded(audioCacheFileName)) {
            final String path = cacheMap.getPath(audioCacheFileName);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean z) {
                            if (z) {
                                AudioCacheService.this.cacheMap.setDownloaded(audioCacheFileName, false);
                                AudioCacheService.this.cacheMap.setStatus(audioCacheFileName, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(audioCacheFileName, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(audioCacheFileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(new String[]{path});
                    return true;
                }
                // The file is already gone, so only the entry is reset.
                cacheMap.setDownloaded(audioCacheFileName, false);
                cacheMap.setStatus(audioCacheFileName, CacheItem.CacheStatus.READY);
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean isTracked(String audioCacheFileName) {
        if (cacheMap != null) {
            return cacheMap.contains(audioCacheFileName);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String audioCacheFileName) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(audioCacheFileName);
        }
        return false;
    }

    @Override
    public final String getCachePath(String audioCacheFileName) {
        if (cacheMap != null) {
            return cacheMap.getPath(audioCacheFileName);
        }
        return "";
    }

    @Override
    public final CacheItem getCacheItem(String audioCacheFileName) {
        if (cacheMap != null) {
            return cacheMap.getItem(audioCacheFileName);
        }
        // With no map, lookups return empty values instead of null.
        return CacheItem.empty();
    }

    @Override
    public final void mergeAndDeleteCache(String str) {
        // str must not be null. The current file and files marked not found are never requested.
        if (str.length() > 0) {
            boolean notFound = false;
            if (str.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", 0);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + str, false);
                }
            }
            if (!notFound && !str.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.gallabex.extra.FILENAME", str);
                intent.putExtra("com.gallabex.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
}
