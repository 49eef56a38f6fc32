/*
 * Persists an AudioCacheMap by flattening it with writeToParcel into raw Parcel bytes and writing
 * them to an app-private file, the format AudioCacheLoader reads back. It always broadcasts one
 * reply carrying FILENAME, which is SAVED unless the write throws.
 */
package com.sybevio;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, in its Parcelable form, and
 * replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap cache = intent.getParcelableExtra("com.sybevio.extra.AUDIO_CACHE");
        String filename = intent.getStringExtra("com.sybevio.extra.FILENAME");

        Parcel parcel = Parcel.obtain();
        cache.writeToParcel(parcel, 0);
        // The bytes are taken before recycle, since the parcel must not be used once it goes back
        // to the pool.
        byte[] data = parcel.marshall();
        parcel.recycle();

        Intent reply = new Intent("com.sybevio.AudioCacheSaver.broadcast.SAVED");
        try (FileOutputStream output = openFileOutput(filename, MODE_PRIVATE)) {
            output.write(data);
        } catch (IOException e) {
            reply.setAction("com.sybevio.AudioCacheSaver.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.sybevio.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
