/*
 * Holds per-uri cache state as CacheItem objects and serves both as the CacheManager and as the
 * Parcelable that is saved and loaded. Setters go through item(), which creates an entry on first
 * use. Getters go through getCacheItem(), which returns a throwaway default and so never adds one.
 * Only setItemStatus informs the listener.
 */
package com.sybevio;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.sybevio.CacheItem.Status;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache map: one CacheItem for each uri. Setters create the item when it is absent, and every
 * status set is told to the listener. As a Parcelable it carries the items, not the listener.
 */
public class AudioCacheMap implements CacheManager, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by uri; HashMap keeps no order, so the parcel form lists entries in no fixed order.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    /**
     * Get-or-create: any setter or generateTempPath on an unknown uri makes hasItem true for it
     * from then on.
     */
    private CacheItem item(String uri) {
        CacheItem result = items.get(uri);
        if (result == null) {
            result = new CacheItem();
            items.put(uri, result);
        }
        return result;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getCacheItem(uri).downloaded;
    }

    @Override
    public Status getStatus(String uri) {
        return getCacheItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getCacheItem(uri).filePath;
    }

    @Override
    public String getTempPath(String uri) {
        return getCacheItem(uri).tempPath;
    }

    @Override
    public String generateTempPath(String uri) {
        // Names a file with a random UUID under the cache directory, so each call gives a new path
        // and replaces the stored one; the file itself is not created.
        String result = new File(getCacheDirectory(), UUID.randomUUID().toString()).getPath();
        item(uri).tempPath = result;
        return result;
    }

    @Override
    public CacheItem getCacheItem(String uri) {
        CacheItem result = items.get(uri);
        if (result == null) {
            // The default item is not stored, so changes made to it never reach the map.
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public String getCacheDirectory() {
        // Computed on each call: the map is built before the service has a Context.
        return new File(Environment.getExternalStorageDirectory(), "com.sybevio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int percent) {
        item(uri).progress = percent;
    }

    @Override
    public void setItemStatusWithProgress(String uri, int percent, Status status) {
        // Progress goes first so a listener that reads the item in onStatusChanged already sees
        // the new percent.
        setProgress(uri, percent);
        setItemStatus(uri, status);
    }

    @Override
    public void setItemStatus(String uri, Status status) {
        item(uri).status = status;
        // Notified on every call, even when the status is unchanged; with no listener set, the
        // status is only stored.
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem cacheItem = entry.getValue();
            dest.writeString(entry.getKey());
            // Stored by enum name; on load, valueOf throws for a name that matches no constant,
            // and AudioCacheLoader turns that into ERROR.
            dest.writeString(cacheItem.status.name());
            dest.writeString(cacheItem.filePath);
            dest.writeString(cacheItem.tempPath);
            dest.writeInt(cacheItem.downloaded ? 1 : 0);
            dest.writeInt(cacheItem.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap result = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                // Reads must follow the write order exactly. Going through item() means a repeated
                // key overwrites the earlier record, and the new map has no listener until
                // setListener is called.
                CacheItem cacheItem = result.item(source.readString());
                cacheItem.status = Status.valueOf(source.readString());
                cacheItem.filePath = source.readString();
                cacheItem.tempPath = source.readString();
                cacheItem.downloaded = source.readInt() != 0;
                cacheItem.progress = source.readInt();
            }
            return result;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
