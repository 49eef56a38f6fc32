/*
 * Restores a saved AudioCacheMap from an app-private file and reports the outcome by broadcast.
 * The reply starts as CANCELLED. It becomes LOADED once the bytes parse into a map, or ERROR if
 * reading or parsing throws. FILENAME is always echoed so the receiver can tell which load
 * finished.
 */
package com.sybevio;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads the map that AudioCacheSaver wrote to the app's private file FILENAME and replies LOADED
 * with it, CANCELLED when there is no such file, or ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.sybevio.extra.FILENAME");
        File file = getFileStreamPath(filename);

        Intent reply = new Intent("com.sybevio.AudioCacheLoader.broadcast.CANCELLED");
        if (file.exists()) {
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data, so it must go back
                // to 0 or createFromParcel would read nothing.
                parcel.setDataPosition(0);
                reply.putExtra("com.sybevio.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
                parcel.recycle();
                // Set only after the map was built, so any failure above ends in the catch as
                // ERROR.
                reply.setAction("com.sybevio.AudioCacheLoader.broadcast.LOADED");
            } catch (Exception e) {
                // An unreadable file, or one that holds no map.
                reply.setAction("com.sybevio.AudioCacheLoader.broadcast.ERROR");
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.sybevio.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
