/*
 * A plain mutable record that the audio cache keeps for each URI. The copy constructor takes over
 * all four fields, and empty() builds a new record on each call, so callers may change what they
 * get.
 */
package com.gallabex;

/**
 * The cache's record of one URI: its status, the name of its file in the cache directory,
 * whether that file holds the finished download, and the stored play position.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    public String fileName = "";
    public boolean saved;
    public int progress;

    CacheItem() {
    }

    /**
     * A field-by-field copy; changes to the copy leave the original unchanged.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        fileName = other.fileName;
        saved = other.saved;
        progress = other.progress;
    }

    /**
     * A fresh record with no status, no file and nothing saved.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
