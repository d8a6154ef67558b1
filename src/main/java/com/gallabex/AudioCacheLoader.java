/*
 * Loads a saved audio cache as a background job. The request's FILENAME extra names a file in the
 * app's private files folder. That file's JSON is parsed into an AudioCacheMap and handed to
 * AudioCacheService, and only then does a status broadcast go out.
 */
package com.gallabex;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers the map under that
 * name with AudioCacheService.putCache before it broadcasts LOADED. Every broadcast carries the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends CacheJobService {

    @Override
    void runJob(Intent intent) {
        String fileName = intent.getStringExtra("com.gallabex.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            // A missing file gets its own broadcast, separate from ERROR, and nothing is
            // registered.
            reply("com.gallabex.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
            return;
        }
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.fromJson(readText(file)));
            reply("com.gallabex.AudioCacheLoader.broadcast.LOADED", intent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            reply("com.gallabex.AudioCacheLoader.broadcast.ERROR", intent);
        }
    }

    @Override
    void onJobCancelled(Intent intent) {
        reply("com.gallabex.AudioCacheLoader.broadcast.CANCELLED", intent);
    }
}
