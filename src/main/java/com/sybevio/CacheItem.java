/*
 * Holds one uri's state, defaulting to NONE, empty paths, not downloaded and 0 progress; only
 * same-package code can change its package-private fields.
 */
package com.sybevio;

/**
 * The state of one cached uri. AudioCacheMap keeps one for each uri it knows.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    /* package */ Status status = Status.NONE;
    /* package */ String filePath = "";
    /* package */ String tempPath = "";
    /* package */ boolean downloaded;
    /* package */ int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
