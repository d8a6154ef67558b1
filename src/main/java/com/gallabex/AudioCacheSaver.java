/*
 * Saves a registered audio cache to disk as a job running in the foreground. The map that
 * AudioCacheService holds under FILENAME is serialized with toJson and written to a file of that
 * name.
 */
package com.gallabex;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's files folder, as a foreground service. Broadcasts SAVED, or ERROR when nothing is
 * registered under the name or the write fails, each with FILENAME.
 */
public class AudioCacheSaver extends CacheJobService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Moved to the foreground before the base class starts the job.
        startForeground(R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void runJob(Intent intent) {
        String fileName = intent.getStringExtra("com.gallabex.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        try {
            // With nothing registered there is nothing to write, so this falls through to ERROR
            // just as a failed write does.
            if (map != null) {
                writeText(fileName, map.toJson());
                reply("com.gallabex.AudioCacheSaver.broadcast.SAVED", intent);
                return;
            }
        } catch (IOException | JSONException e) {
            // Reported below
        }
        reply("com.gallabex.AudioCacheSaver.broadcast.ERROR", intent);
    }

    @Override
    void onJobCancelled(Intent intent) {
        reply("com.gallabex.AudioCacheSaver.broadcast.CANCELLED", intent);
    }
}
