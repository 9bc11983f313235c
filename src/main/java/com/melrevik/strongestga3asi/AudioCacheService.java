/*
 * Keeps a cache of audio files, keyed by the source URI handed to the downloader, and runs
 * downloads, cache saves and cache loads by starting FileDownloader, AudioCacheSaver and
 * AudioCacheLoader with intents. It then reacts to the broadcasts those services send back.
 * Commands come in through onStartCommand or through direct calls on a bound instance. Each
 * outcome is sent out again as one of this service's own broadcasts so other components can follow
 * it. Switching cache files is a chain: the loaded file is saved first, and the pending file is
 * loaded once the saver reports back. Receivers are registered in onCreate and removed in
 * onDestroy, which also starts a final save and drops the cache, after which the CacheStore
 * accessors return empty defaults.
 */
package com.melrevik.strongestga3asi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by passing each call to the cache field, so a bound client can use the
 * service as if it were the map itself, and null-checks the field before each call.
 */
public class AudioCacheService extends Service implements CacheStore
{
    /**
     * Actions accepted by onStartCommand; each one is matched by equals against the incoming
     * intent's action.
     */
    private static final String ACTION_START = "com.melrevik.strongestga3asi.AudioCache.action.START";
    private static final String ACTION_SAVE  = "com.melrevik.strongestga3asi.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD  = "com.melrevik.strongestga3asi.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET   = "com.melrevik.strongestga3asi.AudioCache.action.SET_ITEM";
    private static final String ACTION_DWNLD = "com.melrevik.strongestga3asi.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DEL   = "com.melrevik.strongestga3asi.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends; every one carries CATEGORY_DEFAULT so it
     * matches filters that add that category.
     */
    private static final String CAST_SAVED   = "com.melrevik.strongestga3asi.AudioCache.broadcast.SAVED";
    private static final String CAST_LOADED  = "com.melrevik.strongestga3asi.AudioCache.broadcast.LOADED";
    private static final String CAST_ERROR   = "com.melrevik.strongestga3asi.AudioCache.broadcast.ERROR";
    private static final String CAST_CANCELLED = "com.melrevik.strongestga3asi.AudioCache.broadcast.CANCELLED";
    private static final String CAST_CHANGED = "com.melrevik.strongestga3asi.AudioCache.broadcast.STATUS_CHANGE";
    private static final String CAST_EXISTS  = "com.melrevik.strongestga3asi.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String CAST_DOWNLOADING = "com.melrevik.strongestga3asi.AudioCache.broadcast.DOWNLOADING";
    private static final String CAST_DOWNLOADED = "com.melrevik.strongestga3asi.AudioCache.broadcast.DOWNLOADED";

    private static final String CAST_DELETED = "com.melrevik.strongestga3asi.AudioCache.broadcast.DELETED";

    /**
     * Extra keys used both on intents sent to the worker services and on the broadcasts they
     * return, so the same key names must be used on both sides.
     */
    private static final String EXTRA_AUDIO_CACHE    = "com.melrevik.strongestga3asi.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME       = "com.melrevik.strongestga3asi.extra.FILENAME";
    private static final String EXTRA_STATUS         = "com.melrevik.strongestga3asi.extra.STATUS";
    private static final String EXTRA_FILE           = "com.melrevik.strongestga3asi.extra.FILE";
    private static final String EXTRA_FROM_URI       = "com.melrevik.strongestga3asi.extra.FROM_URI";
    private static final String EXTRA_TO_PATH        = "com.melrevik.strongestga3asi.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE      = "com.melrevik.strongestga3asi.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY       = "com.melrevik.strongestga3asi.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE  = "com.melrevik.strongestga3asi.extra.ERROR_MESSAGE";

    /**
     * Used by the save and load commands when the intent has no filename extra or an empty one.
     */
    private static final String DEFAULT_CACHE_FILENAME = "com.melrevik.strongestga3asi_cache.dat";

    /**
     * Each receiver is non-null only while it is registered; onCreate skips a receiver that
     * already exists, and onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the cache file whose contents are now in cache; it is set only when a LOADED
     * broadcast matches the load in flight, and it stays empty until the first load succeeds.
     */
    private String loadedFilename = "";
    /**
     * Cache file to load once the save in flight ends; the saver receiver starts that load whether
     * the save succeeded, was cancelled or failed.
     */
    private String pendingFilename = "";

    /**
     * Replaced wholesale by the parcelled map from each successful load and set to null in
     * onDestroy, which is why every delegating method checks it first.
     */
    private CacheStore cache = new AudioCacheMap();
    /**
     * External listener; the wrappers installed on the cache read this field when a status
     * changes, so a listener set later still receives events.
     */
    private CacheStore.CacheListener listener;
    private final Handler handler = new Handler();

    private boolean loading;
    private boolean saving;
    /**
     * File of the load or save in flight, empty when none; results from the worker services that
     * name any other file are ignored.
     */
    private String loadingFilename;
    private String savingFilename;

    public AudioCacheService() {
    }

    /**
     * From API 33 (TIRAMISU) a context-registered receiver must state whether it is exported;
     * RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts AudioCacheSaver with the whole cache as a parcelable extra; a null or empty name, or
     * a null cache, starts nothing.
     */
    private void saveCache(String filename)
    {
        if(filename != null && filename.length() > 0 && cache != null)
        {
            // A second request for the file already being saved is dropped, so repeated save
            // commands do not start parallel writes to one file.
            if(!filename.equals(savingFilename))
            {
                Intent intent = new Intent(this,AudioCacheSaver.class);
                // The cast needs cache to be an AudioCacheMap, the only CacheStore type this class
                // ever assigns to it.
                intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                saving = true;
                savingFilename = filename;
                startService(intent);
            }
        }
    }

    /**
     * When cache is null, after onDestroy, the delegating methods below return an empty item, an
     * empty string, false or NONE, and the setters do nothing.
     */
    @Override
    public final CacheItem getItem(String key) {
        return (cache != null ? cache.getItem(key) : CacheItem.empty());
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null ? cache.getCacheDirectory() : "");
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String key, int progress)
    {
        if(cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgressStatus(String key, int progress, CacheItem.CacheState status)
    {
        if(cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status)
    {
        if(cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setFilePath(String key, String filePath)
    {
        if(cache != null) {
            cache.setFilePath(key, filePath);
        }
    }

    @Override
    public final void setCompleted(String key, boolean completed)
    {
        if(cache != null) {
            cache.setCompleted(key, completed);
        }
    }

    /**
     * Returns true when the file is already present and reused, or when a download was requested;
     * it returns false for a null or empty key, or when caching is disabled. The download itself
     * runs in FileDownloader, and its progress arrives later through FileDownloaderReceiver.
     */
    public final boolean download(final String key, boolean overwrite, boolean autoplay)
    {
        boolean dwnlding = true;
        if(cache != null && key != null && key.length() > 0)
        {
            // With overwrite false, an item that is cached and whose file still exists on disk is
            // reused: its status becomes READY and no download starts. If the file has gone, the
            // code falls through and downloads it again.
            if(!overwrite && cache.isCached(key))
            {
                String path = cache.getFilePath(key);
                File file = new File(path);
                if(file.exists())
                {
                    cache.setStatus(key, CacheItem.CacheState.READY);

                    // The ALREADY_IN_CACHE broadcast carries the path and the autoplay flag, so a
                    // listener can play the existing file just as it would after DOWNLOADED.
                    Intent castIntent = new Intent();
                    castIntent.setAction(CAST_EXISTS);
                    castIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    castIntent.putExtra(EXTRA_FROM_URI, key);
                    castIntent.putExtra(EXTRA_TO_PATH, path);
                    castIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(castIntent);

                    return true;
                }
            }
            // The caching check comes after the reuse shortcut, so an existing cached file is
            // still reported while caching is disabled.
            if(CachePreferences.isCachingEnabled())
            {
                // QUEUED marks the item until the downloader's DOWNLOADING broadcast moves it on;
                // cancelDownload sends no cancel request for an item in this state.
                cache.setStatus(key, CacheItem.CacheState.QUEUED);
                final File cacheDir = new File(cache.getCacheDirectory());
                // The target directory is created before the path is generated, so the downloader
                // can write straight into it.
                if(!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                // A new path is generated and stored before the intent is built, so TO_PATH is
                // read back from the cache and matches what later broadcasts report.
                final String filename = cache.generateFilePath(key);
                cache.setFilePath(key, filename);

                Intent intent = new Intent(this,FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(key));
                intent.putExtra("com.melrevik.strongestga3asi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The downloader is always told not to overwrite; the overwrite argument here only
                // decides whether the reuse shortcut above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.melrevik.strongestga3asi.extra.UNACCEPTABLE_MIME_TYPES",mimeTypes);
                startService(intent);
            }
            else
            {
                // caching is not enabled
                dwnlding = false;
            }
        }
        else
        {
            // invalid parameter
            dwnlding = false;
        }
        return dwnlding;
    }

    /**
     * Generic error broadcast with an empty FILE extra, used when no message or file name is
     * known.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(CAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so a receiver must map the string back with
     * CacheState.valueOf.
     */
    final void broadcastStatusChange(String key, CacheItem.CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction(CAST_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isTracked(final String key) {
        return (cache != null ? cache.isTracked(key) : false);
    }

    @Override
    public final boolean isCached(String key) {
        return (cache != null ? cache.isCached(key) : false);
    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        return (cache != null ? cache.getStatus(key) : CacheItem.CacheState.NONE);
    }

    @Override
    public final String getFilePath(String key) {
        return (cache != null ? cache.getFilePath(key) : "");
    }

    @Override
    public final String getFileName(String key) {
        return (cache != null ? cache.getFileName(key) : "");
    }

    @Override
    public final String generateFilePath(String key) {
        return (cache != null ? cache.generateFilePath(key) : "");
    }


    /**
     * Starts AudioCacheLoader for the file; the parcelled result replaces cache in
     * AudioCacheLoaderReceiver. A load already in flight for the same name is not started again.
     */
    final void loadCache(String filename)
    {
        if(filename != null && filename.length() > 0 && cache != null)
        {
            if(!filename.equals(loadingFilename))
            {
                Intent intent = new Intent(this,AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loading = true;
                loadingFilename = filename;
                startService(intent);

                // Starting the load that switchCache was waiting for clears the pending name, so
                // the saver receiver will not load it a second time.
                if(filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Example: with "a.dat" loaded, switchCache("b.dat") sets pendingFilename to "b.dat" and saves
     * "a.dat"; the SAVED, CANCELLED or ERROR result for "a.dat" then loads "b.dat", and LOADED
     * makes it the loaded file. The filename must not be null.
     */
    public final void switchCache(String filename)
    {
        if(filename.length() > 0)
        {
            if(loadedFilename != null && loadedFilename.length() != 0)
            {
                if(!filename.equals(loadedFilename))
                {
                    // together, the save then a load
                    pendingFilename = filename;
                    saveCache(loadedFilename);
                }
                else {
                    // if we are trying to load the same cache, then
                    // we can dismiss pending operation
                    pendingFilename = "";
                }
            }
            else {
                // nothing loaded yet, so there is nothing to save first
                loadCache(filename);
            }
        }
    }

    /**
     * Sends a CANCEL action to FileDownloader only for an item in DOWNLOADING; any other state,
     * QUEUED included, sends nothing. The CANCELLED status is set later, when the downloader's
     * broadcast arrives.
     */
    public final void cancelDownload(String key)
    {
        if(cache != null && key != null && key.length() > 0)
        {
            CacheItem.CacheState status = cache.getStatus(key);
            if(status != CacheItem.CacheState.QUEUED)
            {
                if(status == CacheItem.CacheState.DOWNLOADING)
                {
                    Intent intent = new Intent("com.melrevik.strongestga3asi.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when caching is enabled and the key is cached; the delete itself may still be
     * running when it returns, and its result arrives through the callback. It returns false for
     * an invalid key, disabled caching or an uncached key.
     */
    public final boolean deleteCachedFile(final String key)
    {
        boolean deleting = true;
        if(!(cache == null || key == null || key.length() <= 0))
        {
            if(CachePreferences.isCachingEnabled())
            {
                if(cache.isCached(key))
                {
                    final String path = cache.getFilePath(key);
                    if(path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if(file.exists())
                        {
                            // The callback resets the item to not completed and READY and
                            // broadcasts DELETED on success; on failure it broadcasts ERROR
                            // instead.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean deleted) {
                                    if(deleted)
                                    {
                                        // cache is the service field as it is when the delete
                                        // finishes, not when it started. After a switch, the
                                        // update goes to whichever cache is loaded then, and
                                        // after onDestroy to none.
                                        if(cache != null)
                                        {
                                            cache.setCompleted(key, false);
                                            cache.setStatus(key, CacheItem.CacheState.READY);
                                        }

                                        Intent castIntent = new Intent();
                                        castIntent.setAction(CAST_DELETED);
                                        castIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        castIntent.putExtra(EXTRA_FROM_URI, key);
                                        castIntent.putExtra(EXTRA_TO_PATH, path);
                                        sendBroadcast(castIntent);
                                    }
                                    else
                                    {
                                        // The message is the unable_to_delete_file string resource
                                        // formatted with the path; unlike the downloader's error
                                        // broadcast, FILE here carries the key, not the message.
                                        String toast = getString(R.string.unable_to_delete_file,path);

                                        Intent castIntent = new Intent();
                                        castIntent.setAction(CAST_ERROR);
                                        castIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        castIntent.putExtra(EXTRA_ERROR_MESSAGE, toast);
                                        castIntent.putExtra(EXTRA_FILE, key);
                                        sendBroadcast(castIntent);
                                    }
                                }
                            });
                            // The path is passed to the task as its argument; key and path are
                            // captured by the callback to build its broadcasts.
                            task.execute(path);
                        }
                        else
                        {
                            // The file wasn't there anyway so we can consider removal as done
                            cache.setCompleted(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                }
                else
                {
                    // not cached, nothing to delete
                    deleting = false;
                }
            }
            else
            {
                // caching is not enabled
                deleting = false;
            }
        }
        else
        {
            // invalid parameter
            deleting = false;
        }
        return deleting;
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(CAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this instance, so a client can call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Ensures a usable cache exists and wires its status changes to broadcasts, then registers the
     * three receivers once each.
     */
    @Override
    public void onCreate()
    {
        // A null cache or the shared AudioCacheMap.EMPTY instance is replaced, so later setters
        // never write into the shared empty map.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each status change is broadcast as STATUS_CHANGE and then passed to the external
        // listener if one is set; AudioCacheLoaderReceiver installs the same wrapper on every
        // newly loaded cache.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheState status) {
                broadcastStatusChange(key, status);
                if(listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        });

        // The receivers listen only for the worker services' broadcast actions, which are distinct
        // from this service's own CAST actions, so this service does not receive its own
        // rebroadcasts.
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melrevik.strongestga3asi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melrevik.strongestga3asi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melrevik.strongestga3asi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null)
        {
            IntentFilter saveFilter = new IntentFilter("com.melrevik.strongestga3asi.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.melrevik.strongestga3asi.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.melrevik.strongestga3asi.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, saveFilter);
                // Clearing the in-flight state on registration lets the first save or load start
                // even if an earlier instance left a name behind.
                saving = false;
                savingFilename = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter loadFilter = new IntentFilter("com.melrevik.strongestga3asi.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.melrevik.strongestga3asi.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.melrevik.strongestga3asi.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loadFilter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Unregisters the receivers, starts one last save of the loaded cache and drops the cache.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if(loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // The save must come before cache is set to null, because saveCache does nothing when
        // cache is null; with no cache loaded yet, loadedFilename is empty and nothing is saved.
        saveCache(loadedFilename);

        if(cache != null) {
            cache.setListener(null);
        }
        // After this, the CacheStore methods return their empty defaults, and a delete callback
        // that finishes later skips its status update.
        cache = null;
    }

    /**
     * Dispatches on the intent action; the worker services report back through broadcasts, not
     * through this method's return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if(action.equals(ACTION_START)) {
            // don't initialize anything
        } else if(action.equals(ACTION_SAVE)) {
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a SAVE_CACHE intent without a filename saves to DEFAULT_CACHE_FILENAME, and
            // a LOAD_CACHE intent without one loads from it.
            saveCache(filename == null || filename.length() == 0 ? DEFAULT_CACHE_FILENAME : filename);
        } else if(action.equals(ACTION_LOAD)) {
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            loadCache(filename == null || filename.length() == 0 ? DEFAULT_CACHE_FILENAME : filename);
        } else if(action.equals(ACTION_SET)) {

        } else if(action.equals(ACTION_DWNLD)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the intent does not carry them.
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(fromUri, overwrite, autoplay);
        } else if(action.equals(ACTION_DEL)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // more start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Maps FileDownloader broadcasts onto item status and rebroadcasts them under this service's
     * own actions; broadcasts for keys the cache does not track are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This test stands alone rather than starting the else-if chain below; each action
            // matches only one branch, so no broadcast runs two of them.
            if("com.melrevik.strongestga3asi.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0)
                {
                    // Checking isTracked keeps a broadcast from an older download, for a key
                    // missing from a newly loaded cache, from creating or changing an entry.
                    if(cache.isTracked(fromUri))
                    {
                        final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);


                        Intent castIntent = new Intent();
                        castIntent.setAction(AudioCacheService.CAST_DOWNLOADING);
                        castIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        castIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        castIntent.putExtra(EXTRA_TO_PATH, filepath);
                        sendBroadcast(castIntent);
                    }
                }
            }

            if("com.melrevik.strongestga3asi.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(cache.isTracked(fromUri))
                    {
                        final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Setting completed first means the item is already marked complete when
                        // its status turns DOWNLOADED.
                        cache.setCompleted(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay flag makes a round trip through the downloader, so the
                        // DOWNLOADED broadcast tells listeners whether to start playback.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        Intent castIntent = new Intent();
                        castIntent.setAction(AudioCacheService.CAST_DOWNLOADED);
                        castIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        castIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        castIntent.putExtra(EXTRA_TO_PATH, filepath);
                        castIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        sendBroadcast(castIntent);
                    }
                }
            }
            else if("com.melrevik.strongestga3asi.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(cache.isTracked(fromUri))
                    {
                        // Only the status changes here; no rebroadcast is sent for a cancelled
                        // download.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            }
            else if("com.melrevik.strongestga3asi.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(cache.isTracked(fromUri))
                    {
                        // The status becomes ERROR before any broadcast, so a listener that reacts
                        // to the broadcast already sees it.
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // A message from the downloader is sent in the FILE extra; with none,
                        // broadcastError sends an empty FILE extra.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Intent castIntent = new Intent();
                            castIntent.setAction(AudioCacheService.CAST_ERROR);
                            castIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            castIntent.putExtra(EXTRA_FILE, errorMessage);
                            sendBroadcast(castIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results; only a result naming the load in flight is acted on, and
     * any other result is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.melrevik.strongestga3asi.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: if loadingFilename is "b.dat", a LOADED broadcast for "a.dat" is
                // ignored and the current cache is kept.
                if(loadedFilename != null && loadedFilename.equals(loadingFilename))
                {
                    AudioCacheService.this.loadedFilename = loadedFilename;
                    // The whole cache is replaced by the parcelled map, so entries and state held
                    // by the previous cache object are dropped with it.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if(loadedFilename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // The new cache object has no listener yet, so the status-to-broadcast wrapper
                    // from onCreate is installed again here.
                    cache.setListener(new CacheStore.CacheListener() {
                        @Override
                        public final void onStatusChanged(String key, CacheItem.CacheState status) {
                            broadcastStatusChange(key, status);
                            if(listener != null) {
                                listener.onStatusChanged(key, status);
                            }
                        }
                    });

                    Intent castIntent = new Intent();
                    castIntent.setAction(AudioCacheService.CAST_LOADED);
                    castIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    castIntent.putExtra(EXTRA_FILENAME, loadedFilename);
                    sendBroadcast(castIntent);

                    // The in-flight state is cleared only after the LOADED broadcast, so a later
                    // load of the same name can start again.
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if("com.melrevik.strongestga3asi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String cancelledFilename = intent.getStringExtra(EXTRA_FILENAME);
                if(cancelledFilename != null && cancelledFilename.equals(loadingFilename))
                {
                    broadcastCancelled(cancelledFilename);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if("com.melrevik.strongestga3asi.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String failedFilename = intent.getStringExtra(EXTRA_FILENAME);
                if(failedFilename != null && failedFilename.equals(loadingFilename))
                {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results; any outcome for the save in flight, whether saved,
     * cancelled or failed, ends that save and starts a pending load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.melrevik.strongestga3asi.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A result for another file, such as one from an earlier save, is ignored and
                // leaves the pending load waiting.
                if(savedFilename != null && savedFilename.equals(savingFilename))
                {
                    Intent castIntent = new Intent();
                    castIntent.setAction(AudioCacheService.CAST_SAVED);
                    castIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    castIntent.putExtra(EXTRA_FILENAME, savedFilename);
                    sendBroadcast(castIntent);

                    saving = false;
                    savingFilename = "";

                    // This is the second step of switchCache: loadCache clears pendingFilename
                    // itself, and it is cleared again here in case loadCache returned without
                    // starting a load.
                    if(pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("com.melrevik.strongestga3asi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String cancelledFilename = intent.getStringExtra(EXTRA_FILENAME);
                if(cancelledFilename != null && cancelledFilename.equals(savingFilename))
                {
                    broadcastCancelled(cancelledFilename);
                    saving = false;
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("com.melrevik.strongestga3asi.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String failedFilename = intent.getStringExtra(EXTRA_FILENAME);
                if(failedFilename != null && failedFilename.equals(savingFilename))
                {
                    broadcastError();
                    saving = false;
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
