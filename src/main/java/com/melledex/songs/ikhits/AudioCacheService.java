/*
 * Keeps one AudioCacheMap as the current cache, plus a static registry of maps keyed by cache file
 * name, and drives four helper services through intents: FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater. onStartCommand turns actions into calls to download,
 * loadCache, saveCache and deleteDownload. The four inner receivers take the helpers' local
 * broadcasts, update item status, the pending-download set and the foreground counter, and
 * re-broadcast the outcome under AudioCache action names. loadingFilename and savingFilename keep
 * a second load or save of the same file from starting. lastChangeTime and lastSaveTime decide
 * whether a save is due. onCreate must run before anything that broadcasts, because it sets
 * broadcastManager.
 */
package com.melledex.songs.ikhits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the current audio cache map, starts downloads, loads and saves cache files
 * and reports cache events through local broadcasts.
 */

public class AudioCacheService extends     Service
                               implements  CacheEventListener
{
    /**
     * Process-wide registry shared by every instance of this service. It stays null until the
     * first registerCacheMap call with a non-empty name, and getCacheMap copes with that. It is a
     * ConcurrentHashMap, so helper code on other threads can read and write it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Capacity passed to every AudioCacheMap this class constructs: the field initializer, the
     * onCreate replacement and the new-map branch of switchToCache.
     */
    static int getDefaultCapacity()       {return 1024;}
    /**
     * Records a file as absent by storing true under "notfound_" + key in the private
     * "AudioCacheService" preferences. For example, key "old.cache" becomes the entry
     * "notfound_old.cache". A null or empty key is ignored. apply() writes to disk asynchronously,
     * but the in-memory preferences see the value at once. The loader receiver calls this after a
     * merge-and-delete and on FILE_NOT_FOUND in merge mode.
     */
    private static void markNotFound(Context context, String key)
    {
        if ((key != null) && (key.length() > 0))
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Reads the flag that markNotFound writes. It returns false when the flag was never set or
     * when the key is empty. The key must be non-null, because its length is read before any other
     * check.
     */
    static boolean isMarkedNotFound(Context context, String key)
    {
        boolean found = false;

        if (key.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
            {
                found = settings.getBoolean("notfound_" + key, false);
            }
        }

        return found;
    }
    /**
     * A null or empty name is ignored. A null map removes the name's entry instead of storing it.
     * Storing under a name that is already present replaces the earlier map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;

        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (cacheMaps != null)
        {
            if (cacheMap != null)
            {
                cacheMaps.put(filename, cacheMap);
            }
            else
            {
                cacheMaps.remove(filename);
            }
        }
    }
    /**
     * Returns null for an empty name, before any registration, or for a name that has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
        {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Name of the cache file that cacheMap belongs to. It is empty until switchToCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it, and each download carries it so that the
     * receivers can tell whether a finished download still belongs to the current map.
     */
    String cacheFilename = "";
    /**
     * Set in onCreate. Every broadcast method and the status listener depend on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Millisecond wall-clock stamps. lastChangeTime is set by the status listener and by completed
     * loads. lastSaveTime is set only when the saver reports SAVED for savingFilename. Both start
     * at 0.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * If set, it receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusCallback externalListener;
    /**
     * Cache file whose load is running; empty means none. loadCache refuses the same name while it
     * is set. The loader receiver clears it on a normal LOADED, on CANCELLED and on error results
     * that match it.
     */
    private String loadingFilename;
    /**
     * Cache file whose save is running; empty means none. The saver receiver acts only on results
     * whose FILENAME equals it, and clears it on every such outcome.
     */
    private String savingFilename;
    /**
     * Number of downloads that put the service in the foreground. showForeground raises it and
     * each finished, cancelled or failed download lowers it. It is clamped at 0, and reaching 0
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * A load waiting for the running save to end. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadCache clears it when it starts that same name.
     */
    private String pendingLoadFilename = "";
    /**
     * URIs whose download has started and not yet ended. It is created on first use and set back
     * to null whenever it empties, so a null set means none are pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Both are reused, so each progress update rebuilds the same builder and reposts under the
     * same notification id.
     */
    private NotificationManager     notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Broadcast receivers

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy; null means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Counts one more active download and posts the notification as the foreground one. The id
     * R.id.audio_download_notification is the same id PROGRESS updates notify with, so they
     * replace this notification's content.
     */
    private void showForeground(Notification notification)
    {
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates on Android O and later. It is
     * ongoing and alerts only the first time it is shown, so repeated progress posts stay silent.
     * Callers change only the content text and progress before build().
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a URI added both by download() and by the DOWNLOADING
     * broadcast is held only once.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(key);
    }

    /**
     * False when the set is null (nothing pending) or when the key is null.
     */
    final boolean isPendingDownload(String key)
    {
        return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }

    //== LIFECYCLE //===============================================================================

    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener()
    {
        // Relays the map's file-deletion results: success sends DELETED, failure sends ERROR with
        // a formatted message naming the path. It is attached to every map this service creates or
        // adopts.
        @Override
        public final void onFileDeleted(String key, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built together with the instance, before onCreate runs. onCreate replaces it when it is null
     * or is AudioCacheMap.defaultMap.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), evictionListener);
    /**
     * Every status change stamps lastChangeTime, so the next saveIfChanged writes the map. It then
     * sends STATUS_CHANGE with the enum's name() and the key. A map only calls this after
     * onCreate, switchToCache or the loader receiver has attached it.
     */
    private StatusCallback statusListener = new StatusCallback()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.melledex.songs.ikhits.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melledex.songs.ikhits.extra.STATUS", status.name());
            intent.putExtra("com.melledex.songs.ikhits.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null)
            {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Assigned before download or deleteDownload can call ConnectivityChecker.isConnected.
        ConnectivityChecker.context = getApplicationContext();

        // Local broadcast manager for broadcasts internal to this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26. Earlier versions use the builder's channel
        // id without a channel object. The channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);

            notificationManager.createNotificationChannel(chan);
        }

        // Make sure a usable cache map exists.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.defaultMap))
            cacheMap = new AudioCacheMap(getDefaultCapacity(), evictionListener);
        // The status listener is attached only now, so the map's status changes are broadcast from
        // here on.
        cacheMap.statusListener = statusListener;

        // Set up listeners for download-related events
        if (downloaderReceiver == null)
        {
            // The filter lists every FileDownloader action the receiver handles. Any other action
            // sent by FileDownloader is not delivered.
            IntentFilter filter = new IntentFilter("com.melledex.songs.ikhits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melledex.songs.ikhits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melledex.songs.ikhits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melledex.songs.ikhits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melledex.songs.ikhits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melledex.songs.ikhits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melledex.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melledex.songs.ikhits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // No save counts as running at start, so the first saveCacheFile for any name goes
                // ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melledex.songs.ikhits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melledex.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melledex.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melledex.songs.ikhits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // Likewise, the first loadCache for any name is accepted.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melledex.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melledex.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melledex.songs.ikhits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so results arriving during teardown no longer touch
        // this instance's state. As a result, the outcome of the save started just below is not
        // handled by this instance.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is cleared, because saveCacheFile needs the map and registers it
        // under cacheFilename. An empty cacheFilename means nothing is saved.
        saveIfChanged();

        if (cacheMap != null)
        {
            // The map may stay in the static registry after this service is gone, so both
            // listeners are detached to stop it calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action are dereferenced without checks, so both must be non-null.
        // START and SET_ITEM do nothing beyond starting the service.
        String action = intent.getAction();
        if (action.equals("com.melledex.songs.ikhits.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.melledex.songs.ikhits.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to cacheFilename. If both are empty,
            // saveCache returns without doing anything.
            String filename = intent.getStringExtra("com.melledex.songs.ikhits.extra.FILENAME");
            if ((filename == null) || (filename.length() <= 0))
            {
                if ((cacheFilename != null) && (cacheFilename.length() > 0))
                    filename = cacheFilename;
            }

            // With ONLY_IF_CHANGED true, the save runs only when lastChangeTime > lastSaveTime.
            // With the extra absent or false, it always runs.
            if (!intent.getBooleanExtra("com.melledex.songs.ikhits.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.melledex.songs.ikhits.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.melledex.songs.ikhits.extra.FILENAME");
            if ((filename == null) || (filename.length() <= 0))
            {
                if ((cacheFilename != null) && (cacheFilename.length() > 0))
                    filename = cacheFilename;
            }

            // Same fallback as for saving. loadCache ignores an empty name and a name that is
            // already loading.
            loadCache(filename);
        }
        else if (action.equals("com.melledex.songs.ikhits.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.melledex.songs.ikhits.AudioCache.action.DOWNLOAD"))
        {
            // OVERWRITE and AUTOPLAY default to false. AUTOPLAY_INTENT may be null, in which case
            // nothing is played after the download.
            String uri = intent.getStringExtra("com.melledex.songs.ikhits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melledex.songs.ikhits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melledex.songs.ikhits.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melledex.songs.ikhits.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.melledex.songs.ikhits.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.melledex.songs.ikhits.extra.FROM_URI");
            // The boolean result is dropped; deleteDownload reports its outcome through DELETED or
            // ERROR broadcasts.
            deleteDownload(uri);
        }

         // If we get killed, it will NOT be restarted
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }


    // Item state updates, forwarded to the current cache map
    public final void setStatus(String fromUri, CacheItem.Status status)
    {
        // Each of these four wrappers does nothing once onDestroy has cleared cacheMap.
        if (cacheMap != null)
        {
            cacheMap.setStatus(fromUri, status);
        }
    }
    public final void setProgressWithStatus(String fromUri, int percent, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgressWithStatus(fromUri, percent, status);
        }
    }
    public final void setProgress(String fromUri, int percent)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(fromUri, percent);
        }
    }
    public final void setDownloaded(String fromUri, boolean inCache)
    {
        if (cacheMap != null)
        {
            cacheMap.setDownloaded(fromUri, inCache);
        }
    }

    // Background download

    public final boolean queueDownload(String uri)
    {
        // A plain request: keeps an existing cached file, plays nothing afterwards.
        return download(uri, false, false, null);
    }
    /**
     * Returns true when the URI is already pending, already cached with its file present, or its
     * download was started. Returns false when there is no map, the URI is empty, or there is no
     * connection. Example: a first call for a connected, uncached URI marks it QUEUED, starts
     * FileDownloader, goes to the foreground and adds it to pendingDownloads. A second call before
     * it ends returns true at once.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        Intent intent;

        // Comes before the null check, which is fine because isPendingDownload treats a null key
        // as not pending.
        if (isPendingDownload(uri))
            return true;

        if ((cacheMap == null) || (uri == null) || (uri.length() <= 0))
            return false;

        File file;

        // The shortcut also needs the file to exist. If the map says downloaded but the file is
        // gone, the code falls through and downloads again.
        if (!overwrite && cacheMap.isDownloaded(uri))
        {
            String fileName = cacheMap.getPath(uri);
            file = new File(fileName);
            if (file.exists())
            {
                cacheMap.setStatus(uri, CacheItem.Status.READY);
                broadcastAlreadyInCache(uri, fileName);
                return true;
            }
        }

        // Offline requests leave the status untouched and return false; nothing is queued for
        // later.
        if (ConnectivityChecker.isConnected())
        {
            cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

            // The cache directory is created so the downloader can write into it. The mkdirs
            // result is not checked, and an existing directory is simply kept.
            File dir = new File(cacheMap.getCacheDirectory());
            dir.mkdirs();

            // setFilename must run before getPath below, so that TO_PATH is the newly generated
            // file rather than any earlier one.
            String filename = cacheMap.generateFilename(uri);
            cacheMap.setFilename(uri, filename);

            intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.melledex.songs.ikhits.extra.FROM_URI", uri);
            intent.putExtra("com.melledex.songs.ikhits.extra.TO_PATH", cacheMap.getPath(uri));
            intent.putExtra("com.melledex.songs.ikhits.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.melledex.songs.ikhits.extra.AUTOPLAY", autoplay);
            // The receivers compare this name with cacheFilename when the download ends. If the
            // cache has been switched by then, the result is handed to AudioCacheUpdater for the
            // old file.
            intent.putExtra("com.melledex.songs.ikhits.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("com.melledex.songs.ikhits.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.melledex.songs.ikhits.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.melledex.songs.ikhits.extra.OVERWRITE", false);
            ArrayList<String> forbiddenList = new ArrayList<String>();
            forbiddenList.add("text/html");
            intent.putStringArrayListExtra("com.melledex.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES", forbiddenList);

            // The service goes to the foreground only for a download that is started, as only
            // its completion counts the foreground down again.
            showForeground(getNotificationBuilder()
                    .setContentText("")
                    .build());

            startService(intent);

            // Added after the service is started. The DOWNLOADING broadcast adds the same URI
            // again, which the set ignores.
            addPendingDownload(uri);

            return true;
        }

        return false;
    }

    /**
     * With no map registered under filename, a fresh empty map is created, wired to both
     * listeners, registered and loaded. Its contents arrive later through the loader receiver.
     * With a registered map, that map is adopted, its listeners are re-pointed at this service,
     * and, when mergeOldCacheMap is true, the current map is merged into it. cacheFilename is set
     * last. The LOADED handling compares incoming names with it.
     */
    final void switchToCache(String filename, boolean mergeOldCacheMap)
    {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null)
        {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), evictionListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else
        {
            /*
             * Reuse the registered map, merging the current one
             * into it if asked to
             */
            newCache.evictionListener = evictionListener;      // important!
            newCache.statusListener = statusListener;      // important!

            if (mergeOldCacheMap)
            {
                if ((cacheMap != null) && (newCache != cacheMap))
                    newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }

        cacheFilename = filename;
    }

    /**
     * Ignores an empty name and a name that is already loading. For example, a LOADED result for
     * the current file calls switchToCache, which may call this again with the same name while
     * loadingFilename still holds it, so no second load starts.
     */
    final void loadCache(String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;

        if (filename.equals(loadingFilename))
            return;
        
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.melledex.songs.ikhits.extra.FILENAME", filename);
        // Set before startService so that a repeated request in the meantime is refused.
        loadingFilename = filename;

        startService(intent);

        // Starting the load that was waiting satisfies it, so the waiting name is cleared.
        if (filename.equals(pendingLoadFilename))
            pendingLoadFilename = "";
    }

    /**
     * Saves the current map. Nothing happens while cacheMap is null or the name is empty.
     */
    final void saveCache(String filename)
    {
        saveCacheFile(filename, cacheMap);
    }

    /**
     * The intent carries only the file name. The map is registered under that name first so that
     * getCacheMap(filename) returns it.
     */
    private void saveCacheFile(String filename, AudioCacheMap cacheMap)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;
        if (cacheMap == null)
            return;

        // A second save of the same file while one is running is dropped, not queued. A save of a
        // different name replaces savingFilename, so results for the earlier name are then
        // ignored.
        if (filename.equals(savingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(filename, cacheMap);

        intent.putExtra("com.melledex.songs.ikhits.extra.FILENAME", filename);
        savingFilename = filename;

        // On Android O and later this starts AudioCacheSaver as a foreground service; on earlier
        // versions ContextCompat uses startService.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Writes the current map under cacheFilename only after a change. An empty cacheFilename makes
     * saveCacheFile return.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            saveCacheFile(cacheFilename, cacheMap);
        }
    }
    /**
     * Strictly greater. A change at 1000 and a save at 1500 give false; a later change at 1600
     * gives true. With both stamps at 0 at start, it is false until the first status change or
     * completed load.
     */
    private boolean hasChangedSinceSave() { return lastChangeTime > lastSaveTime; }

    /**
     * Tells listeners a URI's file is at toPath. It is sent for current-cache downloads and for
     * downloads recorded by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.melledex.songs.ikhits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melledex.songs.ikhits.extra.FROM_URI", fromUri);
        intent.putExtra("com.melledex.songs.ikhits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent by download() when the cached file already exists. No download or foreground change
     * follows.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.melledex.songs.ikhits.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melledex.songs.ikhits.extra.FROM_URI", fromUri);
        intent.putExtra("com.melledex.songs.ikhits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a successful deletion, either by the map's eviction listener or by
     * deleteDownload's callback.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.melledex.songs.ikhits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melledex.songs.ikhits.extra.FROM_URI", fromUri);
        intent.putExtra("com.melledex.songs.ikhits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE, used when no detail is at hand.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.melledex.songs.ikhits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melledex.songs.ikhits.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Error naming the item in FILE and carrying a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.melledex.songs.ikhits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melledex.songs.ikhits.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melledex.songs.ikhits.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Announces that a cache file's contents are now in effect, after either a normal load or a
     * merge.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.melledex.songs.ikhits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melledex.songs.ikhits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Relays a cancelled save or load under the AudioCache action name.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.melledex.songs.ikhits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melledex.songs.ikhits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Returns an empty string once onDestroy has cleared cacheMap.
     */
    public final String getCurrentCacheDir()
    {
        if (cacheMap != null)
            return cacheMap.getCacheDirectory();

        return "";
    }
    /**
     * Returns true whenever it is connected and the map marks the URI downloaded, even if the path
     * is empty or the file is already gone. The actual deletion finishes later, in FileDeleteTask.
     * In every other case, including being offline, it returns false.
     */
    public final boolean deleteDownload(String uri)
    {
        if ((cacheMap != null) &&
                (uri != null) && (uri.length() > 0))
        {
            if (ConnectivityChecker.isConnected())
            {
                if (cacheMap.isDownloaded(uri))
                {
                    String path = cacheMap.getPath(uri);
                    if ((path != null) && (path.length() > 0))
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            // The callback reaches cacheMap through the service, so after a cache
                            // switch it updates whichever map is current then, and none after
                            // the service is destroyed.
                            FileDeleteTask.DeleteResultCallback callback = new FileDeleteTask.DeleteResultCallback()
                            {
                                @Override
                                public final void onDeleted(boolean success)
                                {
                                    if (success)
                                    {
                                        setDownloaded(uri, false);
                                        setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else
                                    {
                                        // On failure the map keeps the item as downloaded; the
                                        // error carries the URI as FILE.
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };

                            FileDeleteTask task = new FileDeleteTask(callback);
                            task.execute(path);
                        }
                        else
                        {
                            // The file is already gone, so the map is corrected at once. No
                            // DELETED broadcast is sent in this case.
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }
    /**
     * With no map, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem(String uri)
    {
        if (cacheMap != null)
            return cacheMap.getItem(uri);

        return CacheItem.empty();
    }
    /**
     * This and the getters below answer false or "" once cacheMap has been cleared.
     */
    public final boolean contains(String uri)
    {
        if (cacheMap != null)
            return cacheMap.contains(uri);

        return false;
    }
    public final boolean isDownloaded(String uri)
    {
        if (cacheMap != null)
            return cacheMap.isDownloaded(uri);

        return false;
    }
    public final String getPath(String uri)
    {
        if (cacheMap != null)
            return cacheMap.getPath(uri);

        return "";
    }
    public final String getFilename(String uri)
    {
        if (cacheMap != null)
            return cacheMap.getFilename(uri);

        return "";
    }

    /**
     * Handles AudioCacheSaver results, but only those whose FILENAME equals savingFilename;
     * results for any other name are dropped. Every handled outcome clears savingFilename and then
     * starts a load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melledex.songs.ikhits.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.melledex.songs.ikhits.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    // Only a successful save moves lastSaveTime. After a cancel or error,
                    // hasChangedSinceSave stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.melledex.songs.ikhits.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.melledex.songs.ikhits.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Cleared before the waiting load starts, so a new save of this file is
                    // accepted again.
                    savingFilename = "";

                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
                    {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.melledex.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.melledex.songs.ikhits.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    // Relays the cancellation with its file name; lastSaveTime stays unchanged.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
                    {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.melledex.songs.ikhits.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.melledex.songs.ikhits.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    // Sent without the file name.
                    broadcastError();
                    savingFilename = "";

                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
                    {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE. In merge mode
     * another cache file's map is folded into the current one, and that file is then deleted and
     * marked not found. In normal mode the loaded map becomes current, but only if its name is
     * still cacheFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melledex.songs.ikhits.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.melledex.songs.ikhits.extra.FILENAME");
                // A result without a file name cannot be matched to anything and is ignored.
                if ((filename == null) || (filename.length() <= 0))
                {
                    return;
                }
                if (intent.getBooleanExtra("com.melledex.songs.ikhits.extra.MERGE_AND_DELETE", false))
                {
                    boolean okayToDelete = false;
                    if ((filename != null) && (filename.length() > 0))
                    {
                        // Merging the current file into itself would delete it, so that case is
                        // skipped.
                        if (filename.equals(cacheFilename))
                            return;

                        // Nothing happens unless a map is registered under the loaded name. In
                        // that case no LOADED is sent. loadingFilename is not touched in merge
                        // mode.
                        AudioCacheMap newCacheMap = getCacheMap(filename);
                        if (newCacheMap != null)
                        {
                            newCacheMap.evictionListener = evictionListener;
                            // This line and the next re-point the loaded map's listeners at this
                            // service before it becomes current.
                            newCacheMap.statusListener = statusListener;      // important!

                            // Do we need to merge?
                            if ((newCacheMap != cacheMap) && (cacheMap != null))
                            {
                                // Example: the current file "main" holds map A and the loaded
                                // "old" holds map B. B.mergeFrom(A) runs, cacheMap becomes B, the
                                // registry maps "main" to B, and the "old" entry is removed
                                // further down.
                                newCacheMap.mergeFrom(cacheMap);
                            }

                            cacheMap = newCacheMap;
                            registerCacheMap(cacheFilename, cacheMap);

                            // The merged cache file is deleted afterwards
                            File file = getFileStreamPath(filename);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. Deletion runs asynchronously and its result is ignored.
                            String fullCacheFilename = file.getAbsolutePath();

                            if (file.exists())
                            {
                                FileDeleteTask.DeleteResultCallback callback = new FileDeleteTask.DeleteResultCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) {
                                    }
                                };

                                FileDeleteTask task = new FileDeleteTask(callback);
                                task.execute(fullCacheFilename);
                            }

                            // Records the merged file as gone, so isMarkedNotFound reports true
                            // for it from now on.
                            markNotFound(AudioCacheService.this, filename);

                            if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                            {
                                // Drops the merged file's registry entry, so the map now serving
                                // as current is no longer reachable under the old name.
                                cacheMaps.remove(filename);
                            }

                            okayToDelete = true;
                        }
                    }

                    if (okayToDelete)
                    {
                        // Stamping a change makes the next saveIfChanged write the merged contents
                        // under cacheFilename.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else    // Not Merge and delete
                {
                    // Results for a name that is no longer current are ignored here.
                    if (filename.equals(cacheFilename))
                    {
                        // Adopts the registered map for this name and merges the in-memory current
                        // map into it. If nothing is registered, switchToCache's loadCache call
                        // returns at once, because loadingFilename still equals this name.
                        switchToCache(filename, true);
                        if (filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }
            else if ("com.melledex.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only the load currently running is reported as cancelled and cleared.
                String filename = intent.getStringExtra("com.melledex.songs.ikhits.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.melledex.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.melledex.songs.ikhits.extra.FILENAME");
                // In merge mode a missing file is only recorded as not found. In normal mode a
                // missing current load becomes an ERROR broadcast.
                if (intent.getBooleanExtra("com.melledex.songs.ikhits.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else    // Not Merge and delete
                {
                    if ((filename != null) && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.melledex.songs.ikhits.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.melledex.songs.ikhits.extra.FILENAME");
                // Errors from merge-mode loads are not reported; only a failed normal load of
                // loadingFilename is.
                if (intent.getBooleanExtra("com.melledex.songs.ikhits.extra.MERGE_AND_DELETE", false) == false)
                {
                    if ((filename != null) && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * belonging to another cache file. KEY holds the URI and PATH the file path. Each result for a
     * pending URI removes it from the pending set and counts one active download down. SAVED also
     * plays the download if asked and broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melledex.songs.ikhits.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.melledex.songs.ikhits.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;

                String toPath = intent.getStringExtra("com.melledex.songs.ikhits.extra.PATH");

                // Play after downloading?
                if (intent.getBooleanExtra("com.melledex.songs.ikhits.extra.AUTOPLAY", false))
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.melledex.songs.ikhits.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                    {
                        try
                        {
                            // A CanceledException means the PendingIntent can no longer be sent;
                            // nothing is played, and the rest of the handling goes on.
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ce) {}
                    }
                }

                // Only a download this service still counts as pending lowers the counter. A
                // result for any other URI is just broadcast.
                if (isPendingDownload(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Example: two downloads started give activeDownloads 2. The first completion
                    // lowers it to 1, and the service stays in the foreground. The second lowers
                    // it to 0, which saves if changed and removes the notification through
                    // stopForeground(true).
                    if (--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                {
                    broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.melledex.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled update only ends the pending-download bookkeeping; nothing is
                // broadcast.
                String fromUri = intent.getStringExtra("com.melledex.songs.ikhits.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.melledex.songs.ikhits.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Same bookkeeping for a failed update, also without a broadcast.
                String fromUri = intent.getStringExtra("com.melledex.songs.ikhits.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /*
     * Handles the FileDownloader's broadcasts. Downloads that belong to another cache file
     * are handed to the AudioCacheUpdater service to be recorded there.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // True only when the download's cache file name equals cacheFilename now. A download
            // started under "a" and finished after a switch to "b" gives false.
            boolean isForCurrentCache = false;
            String audioCacheFilename = intent.getStringExtra("com.melledex.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
            if ((audioCacheFilename != null) && audioCacheFilename.equals(cacheFilename))
                isForCurrentCache = true;

            if ("com.melledex.songs.ikhits.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.melledex.songs.ikhits.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;
                // A download for another cache file whose URI is not in the current map is
                // ignored. cacheMap is used without a null check; it is only cleared in onDestroy
                // after this receiver is unregistered.
                if ((!isForCurrentCache) && (cacheMap.contains(fromUri) == false))
                    return;

                String toPath = intent.getStringExtra("com.melledex.songs.ikhits.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Marks the URI pending, which also covers a download that download() already
                // added.
                addPendingDownload(fromUri);

                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.melledex.songs.ikhits.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.melledex.songs.ikhits.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.melledex.songs.ikhits.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloadingIntent);
            }

            else if ("com.melledex.songs.ikhits.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.melledex.songs.ikhits.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;

                // The current map is updated when the download belongs to the current cache file
                // or when the current map holds the same URI.
                if (isForCurrentCache || (cacheMap.contains(fromUri) == true))
                {
                    String toPath = intent.getStringExtra("com.melledex.songs.ikhits.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    {
                        // Play after downloading?
                        if (intent.getBooleanExtra("com.melledex.songs.ikhits.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melledex.songs.ikhits.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce)
                                {
                                }
                            }
                        }
                    }

                    // Read before the URI is removed from pendingDownloads, because the removal
                    // would make isPendingDownload false.
                    boolean activeDownloading = isForCurrentCache || isPendingDownload(fromUri);

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (activeDownloading)
                    {
                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                /*
                 * The download belongs to another cache file: let the AudioCacheUpdater
                 * record it in that file.
                 */
                if (!isForCurrentCache)
                {
                    String toPath = intent.getStringExtra("com.melledex.songs.ikhits.extra.TO_PATH");

                    // The hand-off needs a cache file name, a URI and a target path; without any
                    // of them the result is only applied to the current map, if at all.
                    if ((audioCacheFilename == null) || (audioCacheFilename.isEmpty()))
                        return;
                    if ((fromUri == null) || (fromUri.isEmpty()))
                        return;
                    if ((toPath == null) || (toPath.isEmpty()))
                        return;

                    // All of the downloader's extras are copied, including AUTOPLAY and
                    // AUTOPLAY_INTENT, and then the cache name, KEY and PATH are set explicitly.
                    // The updater receiver reads these names from the updater's broadcasts.
                    Intent downloadedIntent = new Intent("com.melledex.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                        downloadedIntent.putExtras(intent.getExtras());

                    downloadedIntent.putExtra("com.melledex.songs.ikhits.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    downloadedIntent.putExtra("com.melledex.songs.ikhits.extra.KEY", fromUri);
                    downloadedIntent.putExtra("com.melledex.songs.ikhits.extra.PATH", toPath);

                    // Started as a foreground service on Android O and later, as with the saver.
                    ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                }
            }

            else if ("com.melledex.songs.ikhits.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.melledex.songs.ikhits.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;

                // Progress is shown only for downloads the current map is concerned with.
                if (isForCurrentCache || (cacheMap.contains(fromUri) == true))
                {
                    long progress = intent.getLongExtra("com.melledex.songs.ikhits.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.melledex.songs.ikhits.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String fullPath = intent.getStringExtra("com.melledex.songs.ikhits.extra.TO_PATH");
                    if (fullPath != null)
                    {
                        // Show only the file name part of the path
                        filename = fullPath;
                        // Keeps the text after the last '/' or, failing that, the last '\\'.
                        // "/x/cache/song.mp3" gives "song.mp3". A path with neither separator
                        // starts from index 0 and is shown whole.
                        int lastSlash = filename.lastIndexOf('/');
                        if (lastSlash < 0)
                            lastSlash = filename.lastIndexOf('\\');
                        if (lastSlash < 0)
                            lastSlash = 0;
                        else
                            ++lastSlash;
                        filename = filename.substring(lastSlash);
                    }
                    // The int casts keep byte counts unchanged only up to Integer.MAX_VALUE. A
                    // missing TOTAL_BYTES gives a maximum of 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the foreground notification's id, so it updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("com.melledex.songs.ikhits.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.melledex.songs.ikhits.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;
                if ((!isForCurrentCache) && (cacheMap.contains(fromUri) == false) && !isPendingDownload(fromUri))
                    return;

                // A pending download of a cache file switched away from is only ended here.
                if (isForCurrentCache || cacheMap.contains(fromUri))
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                // Any download that belongs to the current cache file or is still pending ends
                // here and counts one active download down.
                if (isForCurrentCache || isPendingDownload(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else if ("com.melledex.songs.ikhits.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.melledex.songs.ikhits.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;
                if ((!isForCurrentCache) && (cacheMap.contains(fromUri) == false) && !isPendingDownload(fromUri))
                    return;

                // A pending download of a cache file switched away from is only ended here.
                if (isForCurrentCache || cacheMap.contains(fromUri))
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                // A non-empty message is sent in the FILE extra, not in ERROR_MESSAGE as
                // broadcastErrorMessage does; otherwise the generic error is sent.
                String errorMessage = intent.getStringExtra("com.melledex.songs.ikhits.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0))
                {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.melledex.songs.ikhits.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.melledex.songs.ikhits.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(errorIntent);
                }
                else
                {
                    broadcastError();
                }

                // The same end-of-download bookkeeping as for cancellation: the pending entry is
                // removed and, at zero active downloads, the service saves if changed and leaves
                // the foreground.
                if (isForCurrentCache || isPendingDownload(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
