/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. It checks the service's
 * CacheManager answers, status broadcasts, downloads, deletes, and save and load. Each test starts
 * a fresh server and service. Host hands started helper services their intents and runs the main
 * looper until the awaited broadcast or condition appears.
 */
package com.sybevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.sybevio.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A small fixed body served for /a.mp3; the download test compares the cached file with it
     * byte for byte.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> reply(exchange, "audio/mpeg", AUDIO));
        // The test expects this HTML reply to end in ERROR rather than be cached.
        server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", "<p>".getBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = start();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body)
            throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /**
     * Creates the service and delivers the START intent, which every test needs before using it.
     */
    private static ServiceController<AudioCacheService> start() {
        return Robolectric.buildService(AudioCacheService.class, new Intent("com.sybevio.AudioCache.action.START"))
                .create().startCommand(0, 1);
    }

    /**
     * Sends one action with at most one string extra. A null extra name sends the bare action,
     * which the tests expect to use the default filename for SAVE_CACHE and LOAD_CACHE.
     */
    private static void send(ServiceController<AudioCacheService> controller, String action, String extra, String value) {
        Intent intent = new Intent("com.sybevio.AudioCache.action." + action);
        if (extra != null) {
            intent.putExtra("com.sybevio.extra." + extra, value);
        }
        controller.withIntent(intent).startCommand(0, 2);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startAndBindAnswersDefaultsThenWhatWasSet() {
        // The binder's getService returns the service itself, used here through the CacheManager
        // interface.
        CacheManager cache = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String uri = base + "/a.mp3";
        // Nothing has been set yet, so every query must answer the defaults without creating an
        // item.
        assertFalse(cache.hasItem(uri));
        assertFalse(cache.isCached(uri));
        assertEquals(Status.NONE, cache.getStatus(uri));
        assertEquals("", cache.getFilePath(uri));
        assertEquals("", cache.getTempPath(uri));
        assertEquals(Status.NONE, cache.getCacheItem(uri).status);

        cache.setItemStatus(uri, Status.READY);
        cache.setFilePath(uri, "/music/a.mp3");
        cache.setDownloaded(uri, true);
        // The status set with progress 40 replaces READY, then setProgress moves progress to 50,
        // so the expected end state is DOWNLOADING at 50.
        cache.setItemStatusWithProgress(uri, 40, Status.DOWNLOADING);
        cache.setProgress(uri, 50);
        String tempPath = cache.generateTempPath(uri);

        assertTrue(cache.hasItem(uri));
        assertTrue(cache.isCached(uri));
        assertEquals(Status.DOWNLOADING, cache.getStatus(uri));
        assertEquals("/music/a.mp3", cache.getFilePath(uri));
        assertEquals(50, cache.getCacheItem(uri).progress);
        assertEquals(tempPath, cache.getTempPath(uri));
        assertEquals(cache.getCacheDirectory(), new File(tempPath).getParent());
        // A second call draws a new UUID, so the two paths differ.
        assertFalse(tempPath.equals(cache.generateTempPath(uri)));
    }

    @Test
    public void statusSetReachesListenerAndGoesOutAsStatusChange() {
        List<String> heard = new ArrayList<String>();
        // The listener gets the call directly while the service also broadcasts STATUS_CHANGE;
        // both are checked.
        service.setListener((uri, status) -> heard.add(uri + " " + status));
        service.setItemStatus("u", Status.QUEUED);

        assertEquals(List.of("u QUEUED"), heard);
        Intent change = Host.last("com.sybevio.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.sybevio.extra.STATUS"));
        assertEquals("u", change.getStringExtra("com.sybevio.extra.FILE"));
    }

    @Test
    public void afterDestroyCallsReturnDefaults() {
        service.setItemStatus("u", Status.READY);
        // Calls after destroy, including a setter, must leave no trace and answer defaults, with
        // an empty cache directory.
        controller.destroy();
        service.setFilePath("u", "/music/a.mp3");

        assertFalse(service.hasItem("u"));
        assertEquals(Status.NONE, service.getStatus("u"));
        assertEquals("", service.getFilePath("u"));
        assertEquals("", service.getCacheDirectory());
        assertEquals(Status.NONE, service.getCacheItem("u").status);
    }

    @Test
    public void downloadCachesTheFileThenFindsItInCache() throws Exception {
        String uri = base + "/a.mp3";
        Intent intent = new Intent("com.sybevio.AudioCache.action.DOWNLOAD");
        intent.putExtra("com.sybevio.extra.FROM_URI", uri);
        intent.putExtra("com.sybevio.extra.AUTOPLAY", true);
        // AUTOPLAY is expected back on DOWNLOADED after passing through FileDownloader.
        controller.withIntent(intent).startCommand(0, 2);

        Intent downloaded = Host.runUntil("com.sybevio.AudioCache.broadcast.DOWNLOADED");
        // DOWNLOADING must name the same path that DOWNLOADED later reports.
        Intent downloading = Host.last("com.sybevio.AudioCache.broadcast.DOWNLOADING");
        String path = downloaded.getStringExtra("com.sybevio.extra.TO_PATH");
        assertEquals(uri, downloading.getStringExtra("com.sybevio.extra.FROM_URI"));
        assertEquals(path, downloading.getStringExtra("com.sybevio.extra.TO_PATH"));
        assertEquals(uri, downloaded.getStringExtra("com.sybevio.extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra("com.sybevio.extra.AUTOPLAY", false));
        assertTrue(java.util.Arrays.equals(AUDIO, Files.readAllBytes(new File(path).toPath())));
        // The service's map is expected to hold the file path, the cached flag and DOWNLOADED
        // status.
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));
        assertEquals(Status.DOWNLOADED, service.getStatus(uri));

        // The same DOWNLOAD again is expected to answer ALREADY_IN_CACHE with the stored path and
        // to set status READY instead of fetching.
        controller.withIntent(intent).startCommand(0, 3);
        Intent already = Host.last("com.sybevio.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(path, already.getStringExtra("com.sybevio.extra.TO_PATH"));
        assertEquals(Status.READY, service.getStatus(uri));
    }

    @Test
    public void failedDownloadsEndInErrorOrCancelledWithNothingCached() throws Exception {
        // The HTML reply is rejected by content type, and the unregistered path gets a 404 from
        // HttpServer, so getInputStream throws; both must end in ERROR naming the uri.
        for (String uri : new String[] {base + "/page", base + "/missing.mp3"}) {
            send(controller, "DOWNLOAD", "FROM_URI", uri);
            // Waits on status rather than on a broadcast, since the previous uri's ERROR broadcast
            // would satisfy an action wait at once.
            Host.runUntil(() -> service.getStatus(uri) == Status.ERROR);

            Intent error = Host.last("com.sybevio.AudioCache.broadcast.ERROR");
            assertTrue(error.getStringExtra("com.sybevio.extra.ERROR_MESSAGE").contains(uri));
            assertFalse(service.isCached(uri));
        }

        // A file already at TO_PATH is not overwritten.
        File existing = new File(service.getCacheDir(), "existing.mp3");
        assertTrue(existing.createNewFile());
        String uri = base + "/a.mp3";
        service.setItemStatus(uri, Status.QUEUED);
        // FileDownloader is started directly with no OVERWRITE, so it sees the existing file and
        // answers CANCELLED.
        Intent intent = new Intent(service, FileDownloader.class);
        intent.putExtra("com.sybevio.extra.FROM_URI", uri);
        intent.putExtra("com.sybevio.extra.TO_PATH", existing.getPath());
        service.startService(intent);
        Host.runUntil(() -> service.getStatus(uri) == Status.CANCELLED);
        assertEquals(Status.CANCELLED, service.getStatus(uri));
        // Length 0 shows the empty file was left as created, not filled with AUDIO.
        assertEquals(0, existing.length());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = new File(service.getCacheDir(), "a.mp3");
        Files.write(file.toPath(), AUDIO);
        service.setFilePath("u", file.getPath());
        // Marked downloaded so DELETE has a cached file to remove.
        service.setDownloaded("u", true);

        send(controller, "DELETE", "FROM_URI", "u");
        Intent deleted = Host.runUntil("com.sybevio.AudioCache.broadcast.DELETED");
        assertEquals("u", deleted.getStringExtra("com.sybevio.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.sybevio.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached("u"));
        // After deletion the item stays known but uncached, with status READY.
        assertEquals(Status.READY, service.getStatus("u"));
    }

    @Test
    public void deleteThatFailsSendsErrorAndKeepsTheItem() throws Exception {
        File directory = new File(service.getCacheDir(), "full");
        // File.delete cannot remove a non-empty directory, which forces the delete to fail.
        assertTrue(new File(directory, "inside").mkdirs());
        service.setFilePath("u", directory.getPath());
        service.setDownloaded("u", true);

        send(controller, "DELETE", "FROM_URI", "u");
        Intent error = Host.runUntil("com.sybevio.AudioCache.broadcast.ERROR");
        // The message is the app's unable_to_delete_file string filled in with the path.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_delete_file, directory.getPath()),
                error.getStringExtra("com.sybevio.extra.ERROR_MESSAGE"));
        assertEquals("u", error.getStringExtra("com.sybevio.extra.FILE"));
        // A failed delete keeps the item cached.
        assertTrue(service.isCached("u"));
    }

    @Test
    public void savedMapLoadsIntoAnotherService() throws Exception {
        service.setFilePath("a", "/music/a.mp3");
        service.setDownloaded("a", true);
        service.setItemStatus("a", Status.DOWNLOADED);
        // Two items cover both cases: a downloaded one, and an uncached one in ERROR at 30
        // percent.
        service.setItemStatusWithProgress("b", 30, Status.ERROR);
        send(controller, "SAVE_CACHE", "FILENAME", "mine.dat");
        assertEquals("mine.dat", Host.runUntil("com.sybevio.AudioCache.broadcast.SAVED")
                .getStringExtra("com.sybevio.extra.FILENAME"));

        // A second service instance, so the loaded values cannot come from the first one's memory.
        ServiceController<AudioCacheService> other = start();
        send(other, "LOAD_CACHE", "FILENAME", "mine.dat");
        assertEquals("mine.dat", Host.runUntil("com.sybevio.AudioCache.broadcast.LOADED")
                .getStringExtra("com.sybevio.extra.FILENAME"));
        AudioCacheService loaded = other.get();
        assertTrue(loaded.isCached("a"));
        assertEquals("/music/a.mp3", loaded.getFilePath("a"));
        assertEquals(Status.DOWNLOADED, loaded.getStatus("a"));
        assertFalse(loaded.isCached("b"));
        assertEquals(Status.ERROR, loaded.getStatus("b"));
        assertEquals(30, loaded.getCacheItem("b").progress);

        // No earlier status in this test is QUEUED, so this STATUS_CHANGE shows the loaded service
        // notifies again even though the parcel carries no listener.
        loaded.setItemStatus("b", Status.QUEUED);
        Intent change = Host.last("com.sybevio.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.sybevio.extra.STATUS"));
    }

    @Test
    public void defaultFileMissingFileAndSaveOnStop() throws Exception {
        // No FILENAME means the default com.sybevio_cache.dat.
        send(controller, "SAVE_CACHE", null, null);
        assertEquals("com.sybevio_cache.dat", Host.runUntil("com.sybevio.AudioCache.broadcast.SAVED")
                .getStringExtra("com.sybevio.extra.FILENAME"));
        assertTrue(service.getFileStreamPath("com.sybevio_cache.dat").exists());

        service.setItemStatus("u", Status.READY);
        // Loading a missing file answers CANCELLED and leaves the current map as it was.
        send(controller, "LOAD_CACHE", "FILENAME", "none.dat");
        assertEquals("none.dat", Host.runUntil("com.sybevio.AudioCache.broadcast.CANCELLED")
                .getStringExtra("com.sybevio.extra.FILENAME"));
        assertEquals(Status.READY, service.getStatus("u"));

        send(controller, "LOAD_CACHE", null, null);
        Host.runUntil("com.sybevio.AudioCache.broadcast.LOADED");
        controller.destroy();
        // runUntil already consumed the earlier started services, so the next one is the save that
        // destroy started with the default filename.
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("com.sybevio_cache.dat", save.getStringExtra("com.sybevio.extra.FILENAME"));
    }
}
