/*
 * Callback receiving a cache item's uri and its new state.
 */
package com.lanrivel;

/**
 * Told of every change to an item of an AudioCacheMap.
 */
public interface AudioCacheListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
