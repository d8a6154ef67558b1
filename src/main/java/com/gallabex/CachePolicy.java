/*
 * Answers two questions for the audio cache from Android system state: whether shared storage is
 * mounted read-write, and whether downloads may start. Downloads additionally need an application
 * context and a connected active network. Both methods are static and keep no state.
 */
package com.gallabex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

    /**
     * True when queued downloads may start: the storage is available and the device is online.
     */
    public static boolean isAutoDownloadEnabled() {
        Context context = AndromoApplication.getAppContext();
        // Without an application context no system service can be looked up, so downloads are
        // refused.
        if (context == null || !isStorageAvailable()) {
            return false;
        }
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
