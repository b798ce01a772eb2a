/*
 * Callback that receives a cache item's key and its new status.
 */
package com.telsaria.docjefffallyipupa;

public interface ItemStatusListener {
    void itemStatusChanged(String key, CacheItem.ItemStatus status);
}
