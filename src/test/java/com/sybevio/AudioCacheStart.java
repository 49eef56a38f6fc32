/*
 * Runs the service for the uris in the uris system property. It queues one DOWNLOAD per uri and
 * waits for them to settle. It then prints each item's status and path, saves the map, and prints
 * the service's own broadcasts.
 */
package com.sybevio;

import android.content.Intent;

import com.sybevio.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

/**
 * The start: runs the service as an app would, on Robolectric as its host, with the uris given as
 * -Duris=uri1,uri2. Left out of a plain `mvn test`; `-Dtest=AudioCacheStart` picks it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // With no property the split yields one empty string, so one DOWNLOAD is still sent, for
        // an empty uri.
        List<String> uris = Arrays.asList(System.getProperty("uris", "").split(","));
        ServiceController<AudioCacheService> controller = Robolectric.buildService(
                AudioCacheService.class, new Intent("com.sybevio.AudioCache.action.START")).create().startCommand(0, 1);
        CacheManager cache = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();

        for (String uri : uris) {
            Intent download = new Intent("com.sybevio.AudioCache.action.DOWNLOAD");
            download.putExtra("com.sybevio.extra.FROM_URI", uri);
            controller.withIntent(download).startCommand(0, 2);
        }
        // Done once no uri is QUEUED or DOWNLOADING. Host gives up after about ten seconds even if
        // some still are, so the printout may show them in progress.
        Host.runUntil(() -> uris.stream().allMatch(uri -> cache.getStatus(uri) != Status.QUEUED
                && cache.getStatus(uri) != Status.DOWNLOADING));
        for (String uri : uris) {
            System.out.println("item " + uri + ": " + cache.getStatus(uri) + " at " + cache.getFilePath(uri));
        }

        controller.withIntent(new Intent("com.sybevio.AudioCache.action.SAVE_CACHE")).startCommand(0, 3);
        Host.runUntil("com.sybevio.AudioCache.broadcast.SAVED");
        for (Intent broadcast : Host.broadcasts()) {
            // The prefix keeps only AudioCacheService broadcasts, since FileDownloader and
            // AudioCacheSaver actions differ right after com.sybevio.
            if (broadcast.getAction().startsWith("com.sybevio.AudioCache.broadcast.")) {
                System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
            }
        }
    }
}
