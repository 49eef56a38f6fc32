/*
 * Runs an Android service that owns an audio cache map and forwards every CacheManager call to it.
 * It carries out work by starting helper services: FileDownloader for downloads, AudioCacheSaver
 * for saving and AudioCacheLoader for loading. Three inner receivers listen for the broadcasts
 * those helpers send back. onStartCommand turns incoming actions into startDownload,
 * deleteCachedFile, saveCache or loadCache. The receivers then update item status in the map, and
 * the map's listener re-broadcasts each change and passes it to an outside listener. The cache
 * field is replaced when a load finishes, and it is saved back to the last loaded file when the
 * service is destroyed.
 */
package com.sybevio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.sybevio.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheManager method delegates to the cache field and falls back to a neutral default when
 * that field is null, as it is after onDestroy: NONE, an empty string, CacheItem.empty() or no
 * action.
 */
public class AudioCacheService extends Service implements CacheManager {
    private final Handler handler = new Handler();
    /**
     * Outside listener set through setListener. It is never handed to the map itself; the wrapper
     * listener installed on the map calls it after sending the STATUS_CHANGE broadcast.
     */
    private CacheListener listener;

    /* Package */ String loadedFileName = "";
    /**
     * File a save is currently running for. saveCache drops a request for the same name, and the
     * saver receiver only acts on replies that carry this name.
     */
    private String savingFileName;
    /**
     * File a load is currently running for; it is used the same way by loadCache and the loader
     * receiver.
     */
    private String loadingFileName;
    private boolean saving;
    private boolean loading;
    /* Package */ String pendingLoadFileName = "";

    /* Package */ CacheManager cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    // CacheManager
    @Override
    public final boolean hasItem(String uri) {
        // Every CacheManager method below follows this pattern: start from a default and ask the
        // map only when it exists.
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(uri);
        }
        return result;
    }

    @Override
    public final boolean isCached(String uri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(uri);
        }
        return result;
    }

    @Override
    public final Status getStatus(String uri) {
        Status result = Status.NONE;
        if (cache != null) {
            result = cache.getStatus(uri);
        }
        return result;
    }

    @Override
    public final String getFilePath(String uri) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(uri);
        }
        return result;
    }

    @Override
    public final String getTempPath(String uri) {
        String result = "";
        if (cache != null) {
            result = cache.getTempPath(uri);
        }
        return result;
    }

    @Override
    public final String generateTempPath(String uri) {
        String result = "";
        if (cache != null) {
            result = cache.generateTempPath(uri);
        }
        return result;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        // CacheItem.empty() is returned when there is no map, so callers get an item object
        // instead of null in that case.
        CacheItem result = CacheItem.empty();
        if (cache != null) {
            result = cache.getCacheItem(uri);
        }
        return result;
    }

    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getCacheDirectory();
        }
        return result;
    }

    /**
     * Only stores the outside listener. Status changes still reach it through the wrapper listener
     * that onCreate and the loader receiver put on the map.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int percent) {
        if (cache != null) {
            cache.setProgress(uri, percent);
        }
    }

    @Override
    public final void setItemStatusWithProgress(String uri, int percent, Status status) {
        if (cache != null) {
            cache.setItemStatusWithProgress(uri, percent, status);
        }
    }

    @Override
    public final void setItemStatus(String uri, Status status) {
        if (cache != null) {
            cache.setItemStatus(uri, status);
        }
    }

    @Override
    public final void setFilePath(String uri, String path) {
        if (cache != null) {
            cache.setFilePath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    // Service
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new LocalBinder built around this instance, for clients in the
        // same process.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Replaces a missing map, or the shared EMPTY map, with a fresh one so that status changes
        // have a map of their own to land in.
        if (cache == null || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }
        // The wrapper first broadcasts the change and then notifies the outside listener. The
        // loader receiver installs the same wrapper again on each newly loaded map.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String uri, Status status) {
                broadcastStatusChange(uri, status);

                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        // The null checks register each receiver at most once per instance.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.sybevio.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.sybevio.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.sybevio.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.sybevio.FileDownloader.broadcast.ERROR");
            // The broadcasts this filter matches are expected to carry CATEGORY_DEFAULT. An intent
            // only matches a filter that lists every category the intent has.
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.sybevio.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.sybevio.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.sybevio.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverIntentFilter);
                // Save state starts cleared, so the first saveCache for any name is accepted.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.sybevio.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.sybevio.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.sybevio.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderIntentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START does nothing beyond keeping the service started, and SET_ITEM is a no-op. A
        // missing or empty FILENAME falls back to the default cache file name.
        String action = intent.getAction();
        if (!action.equals("com.sybevio.AudioCache.action.START")) {
            if (action.equals("com.sybevio.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.sybevio.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    filename = "com.sybevio_cache.dat";
                }
                saveCache(filename);
            } else if (action.equals("com.sybevio.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.sybevio.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    filename = "com.sybevio_cache.dat";
                }
                loadCache(filename);
            } else if (action.equals("com.sybevio.AudioCache.action.SET_ITEM")) {
                // Nothing to do for this action
            } else if (action.equals("com.sybevio.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.sybevio.extra.FROM_URI");
                // OVERWRITE and AUTOPLAY default to false when the extras are absent.
                boolean overwrite = intent.getBooleanExtra("com.sybevio.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.sybevio.extra.AUTOPLAY", false);
                startDownload(fromUri, overwrite, autoplay);
            } else if (action.equals("com.sybevio.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.sybevio.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it just to
        // redeliver a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // The saver receiver has already been unregistered and savingFileName cleared by this
        // point. Clearing the name lets the duplicate check in saveCache pass, but the SAVED reply
        // is no longer handled here. The save has to run before cache is set to null, because
        // saveCache returns when there is no map.
        saveCache(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }

        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 on, RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Returns false when there is no map, when the URI is null or empty, or when a download is
     * needed but ConnectivityChecker reports no connection. Returns true when the downloader was
     * started or when ALREADY_IN_CACHE was sent.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
        boolean started = false;

        if (cache == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;

        // A download is needed when overwrite is set, when the URI is not cached, or when the
        // recorded file is gone. For example, a cached URI whose file was removed from disk is
        // downloaded again.
        if (overwrite || !cache.isCached(fromUri) || !new File(cache.getFilePath(fromUri)).exists()) {
            if (ConnectivityChecker.isAvailable()) {
                // Setting QUEUED fires the wrapper listener, so a STATUS_CHANGE broadcast goes out
                // before the downloader starts.
                cache.setItemStatus(fromUri, Status.QUEUED);

                File cacheDirectory = new File(cache.getCacheDirectory());
                // mkdirs creates the cache directory if it is missing, and its result is not
                // checked.
                cacheDirectory.mkdirs();

                // The item's file path is switched to a newly generated temp path. TO_PATH is then
                // read back from the map, so the downloader writes to that temp path.
                String tempPath = cache.generateTempPath(fromUri);
                cache.setFilePath(fromUri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.sybevio.extra.FROM_URI", fromUri);
                intent.putExtra("com.sybevio.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.sybevio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.sybevio.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether a download starts at all.
                intent.putExtra("com.sybevio.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.sybevio.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes
                );
                startService(intent);

                started = true;
            }
        } else {
            // Already cached with the file present: the status goes to READY and the current path
            // is broadcast, without starting the downloader.
            cache.setItemStatus(fromUri, Status.READY);

            String currentPath = cache.getFilePath(fromUri);

            Intent intent = new Intent();
            intent.setAction("com.sybevio.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sybevio.extra.FROM_URI", fromUri);
            intent.putExtra("com.sybevio.extra.TO_PATH", currentPath);
            intent.putExtra("com.sybevio.extra.AUTOPLAY", autoplay);
            sendBroadcast(intent);

            started = true;
        }

        return started;
    }

    /**
     * Returns true once the URI is cached and ConnectivityChecker reports a connection, even when
     * the path is empty or the later deletion fails. The real outcome arrives later as a DELETED
     * or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean result = false;

        if (cache == null) return false;
        if (fromUri== null || fromUri.length() <= 0) return false;

        if (ConnectivityChecker.isAvailable()) {
            if (cache.isCached(fromUri)) {
                final String filePath = cache.getFilePath(fromUri);

                if (filePath != null && filePath.length() > 0) {
                    final File targetFile = new File(filePath);

                    if (targetFile.exists()) {
                        // FileDeleter runs the deletion through execute and reports the result to
                        // this callback.
                        FileDeleter fileDeleter = new FileDeleter(
                                new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        // On success the item is marked not downloaded and READY,
                                        // which sends STATUS_CHANGE, and then DELETED goes out
                                        // with the old path.
                                        if (result) {
                                            cache.setDownloaded(fromUri, false);
                                            cache.setItemStatus(fromUri, Status.READY);
                                            broadcastFileDeleted(fromUri, filePath);
                                        } else {
                                            broadcastErrorOnFileDeletion(fromUri, filePath);
                                        }
                                    }
                                }
                        );

                        fileDeleter.execute(filePath);
                    } else {
                        // The file is already missing, so the entry is reset the same way but no
                        // DELETED broadcast is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setItemStatus(fromUri, Status.READY);
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /* package */ final void saveCache(String filename) {
        // Each guard drops the request silently: an empty name, no map, or a save already running
        // under this name.
        if (filename == null || filename.length() <= 0) return;
        if (cache == null) return;
        if (filename.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The map object itself travels in the intent to AudioCacheSaver.
        intent.putExtra("com.sybevio.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.sybevio.extra.FILENAME", filename);

        // The name is recorded before the saver starts, so the saver receiver can match the reply
        // to this request.
        saving = true;
        savingFileName = filename;

        startService(intent);
    }

    /* package */ final void loadCache(String filename) {
        // The loaded map arrives later in the LOADED broadcast; until then the current map stays
        // in use.
        if (filename == null || filename.length() <= 0) return;
        if (cache == null) return;
        if (filename.equals(loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.sybevio.extra.FILENAME", filename);

        loading = true;
        loadingFileName = filename;

        startService(intent);

        // Starting a load that was pending clears the pending entry, so the saver receiver does
        // not start it a second time.
        if (filename.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /* package */ final void broadcastStatusChange(String fromUri, Status status) {
        // The status is sent as the enum constant's name, and the URI goes under FILE, not
        // FROM_URI.
        Intent intent = new Intent();
        intent.setAction("com.sybevio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sybevio.extra.STATUS", status.name());
        intent.putExtra("com.sybevio.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /* package */ final void broadcastFileDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.sybevio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sybevio.extra.FROM_URI", fromUri);
        intent.putExtra("com.sybevio.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    /* package */ final void broadcastCachedMapSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sybevio.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sybevio.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /* package */ final void broadcastErrorOnFileDeletion(String fromUri, String filePath) {
        // The message comes from a string resource formatted with the file path, and the URI goes
        // under FILE.
        String message = getString(R.string.unable_to_delete_file, filePath);
        Intent intent = new Intent();
        intent.setAction("com.sybevio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sybevio.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sybevio.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /* package */ final void broadcastError() {
        // Generic ERROR with an empty FILE and no message, used for saver and loader errors and
        // for downloader errors that arrive without text.
        Intent intent = new Intent();
        intent.setAction("com.sybevio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sybevio.extra.FILE", "");
        sendBroadcast(intent);
    }

    /* package */ final void broadcastCancelled(String filename) {
        // Used for both a cancelled save and a cancelled load, and identified only by the file
        // name.
        Intent intent = new Intent();
        intent.setAction("com.sybevio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sybevio.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    // Receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This check stands apart from the else-if chain below; because the actions differ, at
            // most one branch runs for any intent.
            if ("com.sybevio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.sybevio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.sybevio.extra.TO_PATH");

                        cache.setItemStatus(fromUri, Status.DOWNLOADING);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.sybevio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sybevio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.sybevio.extra.TO_PATH");

                        // The downloaded flag is set before the status. That way, anything
                        // reacting to the DOWNLOADED status change already sees the flag set.
                        cache.setDownloaded(fromUri, true);
                        cache.setItemStatus(fromUri, Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.sybevio.extra.AUTOPLAY", false);
                        broadcastFileDownloaded(fromUri, toPath, autoplay);
                    }
                }
            } else if ("com.sybevio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sybevio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        // A cancelled download only changes the status, so the STATUS_CHANGE
                        // broadcast from the listener is the only notice sent.
                        cache.setItemStatus(fromUri, Status.CANCELLED);
                    }
                }
            } else if ("com.sybevio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.sybevio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri, Status.ERROR);
                        String message = intent.getStringExtra("com.sybevio.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // The inner one-argument broadcastError hides the outer method of the
                            // same name. The no-message case therefore has to name
                            // AudioCacheService.this to reach the outer no-argument version.
                            broadcastError(message);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                }
            }
        }

        private void broadcastDownloading(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.sybevio.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sybevio.extra.FROM_URI", fromUri);
            intent.putExtra("com.sybevio.extra.TO_PATH", toPath);
            sendBroadcast(intent);
        }

        private void broadcastFileDownloaded(String fromUri, String toPath, boolean autoplay) {
            Intent intent = new Intent();
            intent.setAction("com.sybevio.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sybevio.extra.FROM_URI", fromUri);
            intent.putExtra("com.sybevio.extra.TO_PATH", toPath);
            intent.putExtra("com.sybevio.extra.AUTOPLAY", autoplay);
            sendBroadcast(intent);
        }

        /**
         * Sends ERROR with the downloader's message but without a FILE extra.
         */
        private void broadcastError(String message) {
            Intent intent = new Intent();
            intent.setAction("com.sybevio.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sybevio.extra.ERROR_MESSAGE", message);
            sendBroadcast(intent);
        }
    }

    /**
     * Handles replies from the saver only when their filename matches savingFileName. Each outcome
     * clears the save state and then starts any pending load. For example, if a save of a.dat is
     * running and b.dat is pending, SAVED for a.dat triggers loadCache("b.dat").
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sybevio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.sybevio.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCachedMapSaved(filename);

                    saving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        // The pending entry is cleared so that a later save reply does not start
                        // the same load again.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.sybevio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sybevio.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    saving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.sybevio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sybevio.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the loader only when their filename matches loadingFileName. Any
     * outcome clears the load state; only LOADED changes the map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sybevio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sybevio.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    // Recorded before the map is swapped, so onDestroy later saves to the file
                    // this map came from.
                    loadedFileName = filename;
                    // The map from the intent replaces the current one entirely, so items set
                    // before the load finished are not carried over.
                    cache = intent.getParcelableExtra("com.sybevio.extra.AUDIO_CACHE");

                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }

                    // The new map is a separate object, so the wrapper listener must be set again.
                    // Without it, status changes on the new map would send no STATUS_CHANGE and
                    // would not reach the outside listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String uri, Status status) {
                            broadcastStatusChange(uri, status);

                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });

                    // LOADED goes out only after the new map and its listener are in place, so
                    // receivers that react to it see the loaded cache.
                    broadcastCachedMapLoaded(filename);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.sybevio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sybevio.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.sybevio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sybevio.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }

        private void broadcastCachedMapLoaded(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.sybevio.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sybevio.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }
}
