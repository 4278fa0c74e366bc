/*
 * A mutable record with no locking of its own; AudioCacheMap guards every access. A new entry
 * starts READY, with an empty path, not cached and progress 0.
 */
package com.fenvirel.laguminang;

/**
 * One entry of an AudioCacheMap: where a source URI is kept on disk, whether that file holds the
 * whole download, and how far its download has come.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Final because the map is keyed by it.
     */
    public final String key;
    public String path = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * What a map answers for a URI it does not hold: no path, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
