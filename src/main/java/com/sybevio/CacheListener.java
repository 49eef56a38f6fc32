/*
 * Receives every status set by AudioCacheMap.setItemStatus, with the uri.
 */
package com.sybevio;

import com.sybevio.CacheItem.Status;

public interface CacheListener {
    void onStatusChanged(String uri, Status status);
}
