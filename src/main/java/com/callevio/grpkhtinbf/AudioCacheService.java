/*
 * Keeps a map of audio cache records inside an Android service and drives three helper services by
 * intent: a file downloader, a cache saver and a cache loader. Callers reach it through start
 * commands (save, load, download, delete), or by binding and calling the CacheBinding methods,
 * which delegate to the current map or return empty values once the map is gone. Each helper
 * reports back by broadcast to one of three receivers registered in onCreate, and these update the
 * map and rebroadcast app-level AudioCache events. Saves and loads are tracked by the filename in
 * flight. Switching cache files saves the loaded one first and loads the requested one when that
 * save ends.
 */
package com.callevio.grpkhtinbf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.callevio.grpkhtinbf.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a CacheBinding itself by forwarding each call to the map in cache, so a bound client
 * sees the same records that the receivers update.
 */
public class AudioCacheService extends Service
        implements CacheBinding {

    /**
     * There is one receiver per helper service; each is created and registered in onCreate, then
     * unregistered and cleared in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * This string is set after the load FINISHES.
     */
    private String loadedFilename = "",
            /**
             * While the load is still in progress,
             * loadingFilename holds the filename
             * associated with the load.
             */
    loadingFilename;
    /**
     * While the save is still in progress,
     * saving = true.
     */
    private boolean saving,
            /**
             * While the load is still in progress,
             * loading = true.
             */
    loading;
    /**
     * Filename of the save in flight, or empty when idle. saveCache will not start a second save
     * under the same name, and the saver receiver ignores result broadcasts that carry any other
     * name.
     */
    private String savingFilename,
            /**
             * If another cache file is selected while one
             * is loaded, the loaded cache is saved first and
             * the requested filename is held here. After the
             * save is finished, a load of it is initiated
             * automatically.
             */
    pendingFilename = "";
    /**
     * Optional external listener set through setListener; it gets each state change the map
     * reports, after the STATUS_CHANGE broadcast has been sent.
     */
    private Listener listener;
    /**
     * The current record map. It is replaced whole when a load finishes and set to null in
     * onDestroy, which is why every delegating method checks it first.
     */
    private CacheBinding cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, giving the client access to
        // the service's CacheBinding methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The field initializer already made a map, but this still swaps in a new one if the field
        // is null or holds the shared EMPTY instance, before a listener is attached.
        if (cache == null ||
                cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each state change the map reports is first sent as a STATUS_CHANGE broadcast and then
        // passed to the external listener, if one is set. The loader receiver attaches the same
        // forwarding to every map it installs.
        cache.setListener(new Listener() {
            @Override
            public void onStateChanged(String path, CacheState state) {
                broadcastStatus(path, state);
                if (listener != null)
                    listener.onStateChanged(path, state);
            }
        });

        // Registration happens only while the field is null, which pairs with onDestroy
        // unregistering and nulling each receiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callevio.grpkhtinbf.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callevio.grpkhtinbf.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.callevio.grpkhtinbf.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.callevio.grpkhtinbf.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callevio.grpkhtinbf.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.callevio.grpkhtinbf.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.callevio.grpkhtinbf.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);

                // Save tracking starts idle with an empty name, so no request is mistaken for a
                // save already in flight; the loader block below does the same for loads.
                saving = false;
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callevio.grpkhtinbf.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.callevio.grpkhtinbf.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.callevio.grpkhtinbf.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);

                loading = false;
                loadingFilename = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 on, the flagged overload is used with RECEIVER_NOT_EXPORTED, so these
        // receivers accept only broadcasts sent from this app; older versions use the plain
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request carries one action, and an action matching none of the branches below
        // does nothing.
        String action = intent.getAction();
        if (action.equals("com.callevio.grpkhtinbf.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the fixed default file, so a save
            // and a load sent without a name both use the same file.
            if (filename == null || filename.length() == 0) {
                filename = "com.callevio.grpkhtinbf_cache.dat"; // untranslated, non-user-accessible filename
            }
            saveCache(filename);
        } else if (action.equals("com.callevio.grpkhtinbf.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.callevio.grpkhtinbf_cache.dat"; // untranslated, non-user-accessible filename
            }
            loadCache(filename);
        } else if (!action.equals("com.callevio.grpkhtinbf.AudioCache.action.SET_ITEM")) {
            // Reached only when the action is none of SAVE_CACHE, LOAD_CACHE and SET_ITEM, so
            // SET_ITEM is accepted but has no effect here.
            if (action.equals("com.callevio.grpkhtinbf.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.callevio.grpkhtinbf.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", false);

                download(fromUri, overwrite, autoplay); // if true: redownload any existing file
            } else if (action.equals("com.callevio.grpkhtinbf.AudioCache.action.DELETE")) {
                deleteFromCache(intent.getStringExtra("com.callevio.grpkhtinbf.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, and the save and load trackers are reset to idle along
        // with them.
        if (downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFilename = "";
        }
        // The loaded file is saved back before cache is cleared, because saveCache needs a
        // non-null map. If no load ever finished, loadedFilename is still empty and saveCache
        // starts nothing.
        saveCache(loadedFilename);
        // Detaching the listener keeps later state changes in this map from reaching this
        // service's broadcasts and its external listener.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public final CacheItem getItem(String path) {
        // Once onDestroy has nulled cache, this and each later delegating getter return an empty
        // item, an empty string, false or NONE instead of touching the map.
        return (cache != null)
                ? cache.getItem(path)
                : CacheItem.empty(); // None
    }

    @Override
    public final String getDirectory() {
        return (cache != null)
                ? cache.getDirectory()
                : ""; // No cache => no directory
    }

    @Override
    public final void setListener(CacheBinding.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String path, int progress) {
        if (cache != null)
            cache.setProgress(path, progress);
    }

    @Override
    public final void setProgressState(String path, int progress, CacheState state) {
        if (cache != null)
            cache.setProgressState(path, progress, state);
    }

    @Override
    public final void setState(String path, CacheState state) {
        if (cache != null)
            cache.setState(path, state);
    }

    @Override
    public final void setPath(String path, String localPath) {
        if (cache != null)
            cache.setPath(path, localPath);
    }

    @Override
    public final void setCompleted(String path, boolean completed) {
        if (cache != null)
            cache.setCompleted(path, completed);
    }

    @Override
    public final boolean contains(String path) {
        return (cache != null)
                ? cache.contains(path)
                : false; // No cache => no contains
    }

    @Override
    public final boolean isCached(String path) {
        return (cache != null)
                ? cache.isCached(path)
                : false; // No cache => nothing to be in cache
    }

    @Override
    public final CacheState getState(String path) {
        return (cache != null)
                ? cache.getState(path)
                : CacheState.NONE; // None
    }

    @Override
    public final String getPath(String path) {
        return (cache != null)
                ? cache.getPath(path)
                : ""; // No cache => no path
    }

    @Override
    public final String getTempPath(String path) {
        return (cache != null)
                ? cache.getTempPath(path)
                : ""; // No cache => no temp path
    }

    @Override
    public final String createPath(String srcPath) {
        return (cache != null)
                ? cache.createPath(srcPath)
                : ""; // No cache => no path can be created
    }

    /**
     * Keeps the track's resume position in the URI's cache record.
     */
    @Override
    public final void setPosition(String uri, int position) {
        if (cache != null)
            cache.setPosition(uri, position);
    }

    private void saveCache(String savedCacheFilename) {
        // A save starts only for a non-empty name, with a map present, and when that name is not
        // already being saved. For example, two requests in a row to save a.dat start one saver,
        // because the second sees savingFilename equal to a.dat.
        if (savedCacheFilename != null &&
                savedCacheFilename.length() > 0 &&
                cache != null &&
                !savedCacheFilename.equals(savingFilename)) {

            // The whole map travels as a parcelable extra, so the saver works from its parcelled
            // contents; the cast requires cache to be an AudioCacheMap.
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            saverIntent.putExtra("com.callevio.grpkhtinbf.extra.AUDIO_CACHE",
                    (AudioCacheMap) cache);
            saverIntent.putExtra("com.callevio.grpkhtinbf.extra.FILENAME",
                    savedCacheFilename);

            // Tracking is set before startService so that the saver's result broadcast, which must
            // carry this same name, passes the saver receiver's filename check.
            saving = true;
            savingFilename = savedCacheFilename;

            startService(saverIntent);
        }
    }

    final void loadCache(String savedCacheFilename) {
        // Mirrors saveCache: no load starts for an empty name, without a map, or for the name that
        // is already loading.
        if (savedCacheFilename != null &&
                savedCacheFilename.length() > 0 &&
                cache != null &&
                !savedCacheFilename.equals(loadingFilename)) {

            // Only the filename goes to the loader; the loaded map comes back in the LOADED
            // broadcast and replaces cache there.
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.callevio.grpkhtinbf.extra.FILENAME",
                    savedCacheFilename);

            loading = true;
            loadingFilename = savedCacheFilename;

            startService(loaderIntent);

            // Starting the pending file's load consumes the pending request, so a later save
            // outcome will not start the same load again.
            if (savedCacheFilename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    public final void selectCacheFile(String savedCacheFilename) {
        // The name must not be null, since length is called on it first; an empty name does
        // nothing.
        if (savedCacheFilename.length() > 0) {
            // There are three cases: nothing loaded yet, so load directly; a different file
            // loaded, so save it first and remember the request; the same file loaded, so drop any
            // stale pending request. With a.dat loaded, selecting b.dat sets pendingFilename to
            // b.dat and saves a.dat, and when the saver reports a.dat the saver receiver loads
            // b.dat.
            if ((loadedFilename != null) && (loadedFilename.length() != 0)) {
                if (!savedCacheFilename.equals(loadedFilename)) {
                    // Pending is set before the save is started so that any outcome for the loaded
                    // file triggers the load, including the result of a save already in flight
                    // under that name, which saveCache would not restart.
                    pendingFilename = savedCacheFilename;
                    saveCache(loadedFilename);
                } else {
                    pendingFilename = "";
                }
            } else {
                loadCache(savedCacheFilename);
            }
        }
    }

    public final void cancelDownload(final String uri) {
        if (cache != null &&
                uri != null &&
                uri.length() > 0) {
            // A cancel request is sent only when the record is DOWNLOADING; a QUEUED record or any
            // other state sends nothing.
            CacheState state = cache.getState(uri);
            if (state != CacheState.QUEUED &&
                    state == CacheState.DOWNLOADING) {
                // Cancel the download
                Intent intent = new Intent("com.callevio.grpkhtinbf.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", uri);
                // Sets the Action field - in this case, the request
                // to cancel the downloader task.
                startService(intent);
            }
        }
    }

    public final boolean deleteFromCache(final String uri) {
        // Returns false and changes nothing unless the URI is non-empty, storage is available and
        // the map says the URI is cached. Once those hold it returns true, even when the path is
        // empty or the file deletion is still pending in FileDeleteTask.
        if (cache != null &&
                uri != null &&
                uri.length() > 0 &&
                CacheSettings.isStorageAvailable() &&
                cache.isCached(uri)) {

            final String path = cache.getPath(uri);

            if (path != null &&
                    (path.length() > 0)) {

                // If the cached file exists, delete it
                if (new File(path).exists()) {

                    // The file exists, so FileDeleteTask deletes it and its callback updates the
                    // record based on the result.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // On success the entry stays in the map but is marked not completed
                            // and READY, and then DELETED is broadcast with the URI and the
                            // removed path. On failure the record is left as it was and an ERROR
                            // carrying the localized message is broadcast.
                            if (result) {
                                // Delete succeeded
                                cache.setCompleted(uri, false);
                                cache.setState(uri, CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                // Delete failed
                                String message = getString(R.string.unable_to_delete_file, path);
                                broadcastError(uri, message);
                            }
                        }
                    }).execute(path);
                } else {
                    // With no file on disk, the record is reset the same way, but no DELETED
                    // broadcast is sent.
                    cache.setCompleted(uri, false);
                    cache.setState(uri, CacheState.READY);
                }
            }
            return true;
        } else
            return false;
    }

    public final boolean download(final String uri,
                         final boolean overwrite,
                         final boolean autoplay) {
        // Returns false for a missing map, an empty URI or unavailable storage; it returns true
        // when the file is already cached or a download has been queued.
        if (cache != null &&
                uri != null &&
                uri.length() > 0) {

            // Unless overwriting, reuse a file that is already in the cache
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                // A record marked cached whose file has vanished falls through to a fresh download
                // instead of being reported as ALREADY_IN_CACHE.
                if ((new File(path)).exists()) {
                    cache.setState(uri, CacheState.READY);
                    broadcastAlreadyInCache(uri, path, autoplay);
                    return true;
                }
            }

            // The state goes to QUEUED before the downloader is started, and the downloader's
            // DOWNLOADING broadcast moves it on later.
            if (CacheSettings.isStorageAvailable()) {
                // Queue the download

                cache.setState(uri, CacheState.QUEUED);

                File cacheDir = new File(cache.getDirectory());
                // Makes the directory and all necessary parent directories.
                cacheDir.mkdirs();

                // A fresh output path is created and stored for each download, and TO_PATH below
                // reads it back through getPath, so the downloader writes to the path the record
                // now holds.
                String outputPath = cache.createPath(uri);
                cache.setPath(uri, outputPath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", uri);
                downloaderIntent.putExtra("com.callevio.grpkhtinbf.extra.TO_PATH", getPath(uri));
                // The request asks for audio through the Accept header and lists text/html as an
                // unacceptable MIME type.
                downloaderIntent.putExtra("com.callevio.grpkhtinbf.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", autoplay);
                downloaderIntent.putExtra("com.callevio.grpkhtinbf.extra.OVERWRITE", overwrite);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.callevio.grpkhtinbf.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                this.startService(downloaderIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * This is the generic error: the FILE extra is empty and there is no message. It is sent when
     * a helper reports failure without details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.callevio.grpkhtinbf.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callevio.grpkhtinbf.extra.FILE", "");
        sendBroadcast(intent);
    }

    private void broadcastError(final String uri, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.callevio.grpkhtinbf.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callevio.grpkhtinbf.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.callevio.grpkhtinbf.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Get notified incrementally of the status of each file download.
     */
    final void broadcastStatus(String uri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.callevio.grpkhtinbf.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by its enum name, so a receiver can turn it back into a CacheState
        // with valueOf.
        intent.putExtra("com.callevio.grpkhtinbf.extra.STATUS", status.name());
        intent.putExtra("com.callevio.grpkhtinbf.extra.FILE", uri);
        sendBroadcast(intent);
    }

    private void broadcastDeleted(final String uri, final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.callevio.grpkhtinbf.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", uri);
        intent.putExtra("com.callevio.grpkhtinbf.extra.TO_PATH", fileName);
        sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String uri,
                                         final String fileName,
                                         boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.callevio.grpkhtinbf.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", uri);
        intent.putExtra("com.callevio.grpkhtinbf.extra.TO_PATH", fileName);
        intent.putExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", autoplay);

        sendBroadcast(intent);
    }

    /**
     * Announces that saving or loading a cache file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.callevio.grpkhtinbf.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callevio.grpkhtinbf.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Turns the downloader's broadcasts into record updates. Each branch acts only when FROM_URI
     * is non-empty and already in the map, so outcomes for URIs the map does not hold are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callevio.grpkhtinbf.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) &&
                        cache.contains(fromUri)) {
                    String outputPath = intent.getStringExtra("com.callevio.grpkhtinbf.extra.TO_PATH");

                    // The record moves to DOWNLOADING only when the downloader reports that it has
                    // begun, and this is the state cancelDownload requires before it sends a
                    // cancel.
                    cache.setState(fromUri, CacheState.DOWNLOADING);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.callevio.grpkhtinbf.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.callevio.grpkhtinbf.extra.TO_PATH", outputPath);
                    sendBroadcast(downloadingIntent);
                }
            } else if ("com.callevio.grpkhtinbf.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) &&
                        cache.contains(fromUri)) {
                    String fileName = intent.getStringExtra("com.callevio.grpkhtinbf.extra.TO_PATH");

                    // Completed is set before the state becomes DOWNLOADED, and AUTOPLAY is
                    // carried unchanged from the download request to the DOWNLOADED broadcast.
                    cache.setCompleted(fromUri, true);
                    cache.setState(fromUri, CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", false);

                    broadcastDownloadCompleted(fromUri, fileName, autoplay);
                }
            } else if ("com.callevio.grpkhtinbf.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) &&
                        cache.contains(fromUri)) {

                    // A cancelled download changes only the state; the stored path and the
                    // completed flag stay as they were.
                    cache.setState(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.callevio.grpkhtinbf.FileDownloader.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FROM_URI");
                    if (fromUri != null && (fromUri.length() > 0) &&
                                        cache.contains(fromUri)) {

                    cache.setState(fromUri, CacheState.ERROR);

                    // The downloader's message, when non-empty, is passed on with the URI;
                    // otherwise the generic error without a file is sent.
                    String message = intent.getStringExtra("com.callevio.grpkhtinbf.extra.ERROR_MESSAGE");
                    if (message != null &&
                                message.length() > 0) {
                        broadcastError(fromUri, message);
                    } else
                        broadcastError();
                }
            }
        }

        /**
         * Announces that a file has been downloaded into the cache.
         */
        private void broadcastDownloadCompleted(final String uri,
                                        final String fileName,
                                        final boolean autoplay) {
            Intent intent = new Intent();
            intent.setAction("com.callevio.grpkhtinbf.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", uri);
            intent.putExtra("com.callevio.grpkhtinbf.extra.TO_PATH", fileName);
            intent.putExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", autoplay);
            sendBroadcast(intent);
        }
    }

    /**
     * Acts only on results whose FILENAME equals savingFilename, so a late result from an earlier
     * save is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callevio.grpkhtinbf.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFilename)) {
                    // Saved, cancelled and error outcomes all end the same way: the save is marked
                    // idle and any pending file is loaded, so a file switch goes ahead even when
                    // the save did not succeed.
                    broadcastSaved(filename);

                    saving = false;
                    savingFilename = "";

                    if (pendingFilename != null && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.callevio.grpkhtinbf.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    saving = false;
                    savingFilename = "";

                    if (pendingFilename != null && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.callevio.grpkhtinbf.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFilename)) {
                    broadcastError();

                    saving = false;
                    savingFilename = "";

                    if (pendingFilename != null && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

        /**
         * Announces that the cache has been saved.
         */
        private void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.callevio.grpkhtinbf.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.callevio.grpkhtinbf.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }

    /**
     * Acts only on results whose FILENAME equals loadingFilename, so results for a load that is no
     * longer tracked are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callevio.grpkhtinbf.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {

                    // On success the loaded map replaces the current one entirely, and
                    // loadedFilename is updated so that a later selectCacheFile or onDestroy saves
                    // back to this file.
                    loadedFilename = filename;
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.callevio.grpkhtinbf.extra.AUDIO_CACHE");

                    if (filename.equals(pendingFilename))
                        pendingFilename = "";

                    // The new map gets the same forwarding listener as in onCreate, so its state
                    // changes are broadcast and passed on like the previous map's.
                    cache.setListener(new Listener() {
                        @Override
                        public void onStateChanged(String path, CacheState state) {
                            broadcastStatus(path, state);
                            if (listener != null)
                                listener.onStateChanged(path, state);
                        }
                    });

                    broadcastLoaded(filename);

                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.callevio.grpkhtinbf.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // A cancelled or failed load leaves the current map and loadedFilename
                    // untouched; only the load tracker is cleared.
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.callevio.grpkhtinbf.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loading = false;
                    loadingFilename = "";
                }
            }
        }

        /**
         * Announces that the cache has been loaded.
         */
        private void broadcastLoaded(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.callevio.grpkhtinbf.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.callevio.grpkhtinbf.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }
}
