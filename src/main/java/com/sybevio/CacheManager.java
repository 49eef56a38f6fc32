/*
 * Declares the uri-keyed operations that AudioCacheMap implements: setters create the entry for a
 * new uri, while queries leave the set of known uris unchanged.
 */
package com.sybevio;

import com.sybevio.CacheItem.Status;

/**
 * The calls an app makes on the audio cache, keyed by the audio file's uri. Queries on an unknown
 * uri return false, NONE, "" or an empty item.
 */
public interface CacheManager {
    boolean hasItem(String uri);

    boolean isCached(String uri);

    Status getStatus(String uri);

    String getFilePath(String uri);

    String getTempPath(String uri);

    /**
     * Each call yields a fresh path and records it as the uri's temp path.
     */
    String generateTempPath(String uri);

    CacheItem getCacheItem(String uri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String uri, int percent);

    void setItemStatusWithProgress(String uri, int percent, Status status);

    void setItemStatus(String uri, Status status);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);
}
