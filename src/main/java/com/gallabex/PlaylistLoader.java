/*
 * Every method is keyed by a tracked URI string. The set methods record a URI's status, progress
 * and saved flag, the download methods start or cancel its download, and the getters ask what is
 * cached for it.
 */
package com.gallabex;

import android.app.PendingIntent;

/**
 * What a screen asks of the audio cache: the state of each tracked URI, its downloads and its
 * cached file. AudioCacheService implements it.
 */
public interface PlaylistLoader {

    /**
     * Told of every status change of a tracked URI.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemProgress(String key, int progress);

    void setItemSaved(String key, boolean saved);

    boolean download(String key);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    boolean isTracked(String key);

    boolean isDownloaded(String key);

    String getCachePath(String key);

    CacheItem getCacheItem(String key);

    void mergeAndDeleteCache(String fileName);
}
