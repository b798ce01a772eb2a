/*
 * A plain holder whose fields are volatile, because a worker thread saves entries while the main
 * thread updates them. A new item is READY, with path "", flag false and progress 0.
 */
package com.telsaria.docjefffallyipupa;

/**
 * One entry of an AudioCacheMap: the state of one uri and the file it is cached in.
 */
public class CacheItem {
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    volatile ItemStatus status = ItemStatus.READY;
    /** Path of the cached file, "" when none. */
    volatile String path = "";
    /** True once the file is downloaded. */
    volatile boolean flag;
    volatile int progress;

    static CacheItem empty() {
        // Returns a new instance on each call, so changing it affects no map.
        return( new CacheItem() );
    }
}
