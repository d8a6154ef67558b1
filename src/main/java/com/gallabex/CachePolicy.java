package com.gallabex;

import android.os.Environment;

/**
 * When the audio cache may use its storage.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /**
     * True while the shared storage that holds the cache directory is mounted for writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
