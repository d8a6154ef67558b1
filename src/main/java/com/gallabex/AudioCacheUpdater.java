/*
 * Background job that marks one download as finished in a named cache file. When AudioCacheService
 * has the map registered, it uses that live map, so the change lands in memory as well as on disk.
 */
package com.gallabex;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one, as a foreground service:
 * KEY becomes downloaded at PATH in the cache AUDIO_CACHE_FILENAME, whose file is then written.
 * The map registered under that name is updated in place; otherwise the file is read first (a
 * missing file starts an empty map). Broadcasts SAVED, ERROR or CANCELLED carrying the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends CacheJobService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void runJob(Intent intent) {
        String fileName = intent.getStringExtra("com.gallabex.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.gallabex.extra.KEY");
        String path = intent.getStringExtra("com.gallabex.extra.PATH");
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                File file = getFileStreamPath(fileName);
                // A file that exists but does not parse, or that names an unknown status, ends in
                // ERROR without anything being written.
                map = file.exists() ? AudioCacheMap.fromJson(readText(file)) : new AudioCacheMap(null);
            }
            // setFileName runs first. When the key held another saved file, that file is deleted
            // and saved is cleared, and setDownloaded then marks the new file saved.
            map.setFileName(key, AudioCacheService.fileNameOf(path));
            map.setDownloaded(key, true);
            // Notifies a status listener only if the map has one and the status actually changed;
            // a map read from the file has none.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // For a registered map, the changes above stay in memory even when this write fails.
            writeText(fileName, map.toJson());
            reply("com.gallabex.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            reply("com.gallabex.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }

    @Override
    void onJobCancelled(Intent intent) {
        reply("com.gallabex.AudioCacheUpdater.broadcast.CANCELLED", intent);
    }
}
