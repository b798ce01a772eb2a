/*
 * Operations that AudioCacheService offers to bound clients, keyed by uri. Downloads are started,
 * queued, cancelled and deleted, and items are queried. The setItem setters match AudioCacheMap's
 * setters by name and arguments.
 */
package com.telsaria.docjefffallyipupa;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService.
 */
public interface AudioCacheController {
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteItem(String uri);

    void setCurrentFile(String filename);

    void mergeAndDeleteCache(String filename);

    CacheItem getItem(String uri);

    boolean isDownloaded(String uri);

    boolean hasItem(String uri);

    String getFilePath(String uri);

    void setItemStatus(String key, CacheItem.ItemStatus status);

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int progress);

    /**
     * Takes the ItemStatusListener type that AudioCacheMap calls on status changes.
     */
    void setStatusListener(ItemStatusListener listener);
}
