/*
 * Runs an Android service that holds the in-memory AudioCacheMap for the cache file named by
 * currentFilename and drives the separate FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services by starting them with intents. Clients reach it by binding through
 * LocalBinder for the AudioCacheController methods, or by start intents that onStartCommand
 * dispatches. Four inner receivers, registered in onCreate and unregistered in onDestroy, listen
 * for those services' local broadcast actions, update the map and re-announce outcomes as
 * AudioCache broadcast intents. pendingUrls and activeDownloads track running downloads and decide
 * when the foreground notification is removed and a save is triggered. loadingFilename and
 * savingFilename drop duplicate requests, the three timestamps decide whether the map needs
 * writing, and a static registry maps cache filenames to map instances.
 */
package com.solvetra.kaza.music;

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
 * Lifecycle callbacks and receivers registered through LocalBroadcastManager run on the main
 * thread, so the unsynchronized instance fields below are read and written there; the static
 * registry is the one structure built for concurrent access.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Besides naming the class, TAG is the name of the private SharedPreferences file that
     * markNotFound writes to.
     */
    private static final String TAG = "AudioCacheService";

    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration goes through
     * it, so none of them can be used before onCreate has run.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Each receiver field is non-null only while that receiver is registered: onCreate creates
     * only the ones that are null, and onDestroy unregisters them and sets them back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * URLs whose download is in flight. The set is created on first use and set back to null
     * whenever removal empties it, so null means nothing is pending; isPending treats null as
     * empty.
     */
    private Set<String> pendingUrls;

    /**
     * Obtained in onCreate; used both to create the notification channel and to post progress
     * updates under the foreground notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so each progress update modifies the one shared builder and reposts
     * the same notification instead of assembling a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by download() and not yet finished. Finishing handlers decrement
     * it; when it reaches zero or below it is clamped to 0, the cache is saved if modified and the
     * foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Name of the cache file the current map belongs to; empty means none selected. Downloads are
     * tagged with it, so receivers can tell whether a result belongs to this cache, and a plain
     * LOADED result is accepted only for this name.
     */
    String currentFilename = "";

    /**
     * Name of the load currently running. loadFile refuses to start another load for the same
     * name, and finishing, cancelled or failed loads clear it back to empty.
     */
    private String loadingFilename;
    /**
     * Name of the save currently running; startSaver drops a second request for it, and the saver
     * receiver clears it whatever the outcome of that save.
     */
    private String savingFilename;
    /**
     * A load waiting for the running save to end: the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadFile empties it when it starts that same name.
     */
    private String pendingFilename = "";

    /**
     * The active cache. selectCache and a merge-and-delete load replace it, onDestroy sets it to
     * null, and every accessor checks for null and returns a neutral default instead.
     */
    AudioCacheMap cacheMap;

    /**
     * Turns a delete result reported by an AudioCacheMap into either a DELETED broadcast or an
     * ERROR broadcast whose message names the path; it is attached to every map this service makes
     * current.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override public void onDeleteResult(String key, String path, boolean deletePerformed) {
            if (deletePerformed) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * An extra listener told about status changes after the broadcast has gone out; while it is
     * null the forwarding step is skipped.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Every status change stamps lastModifiedTime, which makes isModified() true so the next
     * saveIfModified writes the map; it then broadcasts STATUS_CHANGE and forwards to
     * statusListener.
     */
    private AudioCacheController.StatusListener cacheStatusListener =
        new AudioCacheController.StatusListener() {
            @Override public void onStatusChanged(String key, CacheItem.Status status) {
                lastModifiedTime = System.currentTimeMillis();
                broadcastStatus(key, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        };

    /**
     * Millisecond timestamps for change tracking: lastModifiedTime is stamped on status changes
     * and loads, saveStartTime when a saver starts, and lastSavedTime copies saveStartTime once
     * that save is confirmed. All start at 0, so a new service reports no changes.
     */
    private long lastSavedTime;
    private long saveStartTime;
    private long lastModifiedTime;

    /**
     * Returns 1024, the value passed as the first constructor argument of every AudioCacheMap this
     * class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so it outlives any single service instance within the process; it is created on
     * first registration. ConcurrentHashMap rejects null keys and values, which is why
     * registerCache removes an entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null or empty filename is ignored. A null cache removes the entry for that name, and any
     * other cache replaces whatever was registered under it.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Writes a true flag under "notfound_" followed by the filename, so "songs" is stored as
     * "notfound_songs"; apply() returns at once and writes to disk in the background. A null or
     * empty filename writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences =
                context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Raises the download counter and puts the service in the foreground under
     * R.id.audio_download_notification; progress updates later post under that same id, so they
     * replace this notification rather than add one.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Needs a non-empty name, a non-null map and no save already running under that name; a
     * repeated request during a save is dropped. The map is registered under the same name the
     * intent carries before the saver starts. saveStartTime marks the point up to which changes
     * count as covered. startForegroundService obliges the started service to go foreground
     * promptly on Android 8 and later.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null &&
            !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra("com.example.kaza.music.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Writes the current map under currentFilename only when something changed since the last
     * confirmed save; with currentFilename empty, startSaver does nothing.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Always saves the current map, even when filename differs from currentFilename; the map is
     * then also registered under that other name.
     */
    void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Strict comparison: with lastSavedTime 1000 and lastModifiedTime 1000 it is false, and a
     * change stamped at 1001 makes it true until a save started at 1001 or later is confirmed.
     */
    private boolean isModified() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * The channel id "audio_cache" matches the channel onCreate creates on Android 8 and later.
     * Only-alert-once keeps repeated progress posts silent, and ongoing keeps the notification
     * from being swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                            "audio_cache")
                                           .setContentTitle(getString(R.string.status_downloading))
                                           .setCategory(Notification.CATEGORY_SERVICE)
                                           .setSmallIcon(android.R.drawable.stat_sys_download)
                                           .setTicker("")
                                           .setOnlyAlertOnce(true)
                                           .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Set semantics mean a URL added both by download() and by the later DOWNLOADING broadcast is
     * stored only once.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * A map exists from construction on, but its status listener is attached only in onCreate, so
     * status changes made earlier are neither broadcast nor stamped.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this same instance, so every bound client
        // reaches the shared state through the AudioCacheController methods.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Order matters here: broadcaster must exist before any receiver is registered,
        // ConnectivityChecker gets its context before download or delete can query it, and the
        // channel must exist before the first startForeground.
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.context = getApplicationContext();
        notificationManager =
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8 on; this one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map when it is missing or is the shared EMPTY instance, so listeners are
        // never attached to that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }

        // From here on, status changes stamp lastModifiedTime and go out as broadcasts.
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // Five FileDownloader actions share one receiver, which tells them apart by action
            // string.
            IntentFilter downloadedFilter =
                new IntentFilter("com.example.kaza.music.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.example.kaza.music.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.example.kaza.music.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.example.kaza.music.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.example.kaza.music.FileDownloader.broadcast.ERROR");
            // Listing the DEFAULT category lets broadcasts that carry it still match; intents with
            // no category match the filter either way.
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter savedFilter =
                new IntentFilter("com.example.kaza.music.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.example.kaza.music.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.example.kaza.music.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, savedFilter);
                // Resetting the name along with registration means a new service instance starts
                // with no save marked as running.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loadedFilter =
                new IntentFilter("com.example.kaza.music.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.example.kaza.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.example.kaza.music.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.example.kaza.music.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loadedFilter);
                // Likewise, a new instance starts with no load marked as running.
                loadingFilename = "";
            }
        }

        // Results from AudioCacheUpdater, which records downloads for a cache file other than the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter savedFilter =
                new IntentFilter("com.example.kaza.music.AudioCacheUpdater.broadcast.SAVED");
            savedFilter.addAction("com.example.kaza.music.AudioCacheUpdater.broadcast.CANCELLED");
            savedFilter.addAction("com.example.kaza.music.AudioCacheUpdater.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, savedFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result reaches this instance while it shuts
        // down.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Because savingFilename was just reset, a save that was running under currentFilename
        // does not block this one; it runs while cacheMap is still set.
        saveIfModified();

        // The map may stay in the static registry after this instance is gone, so its listeners
        // are detached to stop it calling back into this service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action string; START_NOT_STICKY means the system does not recreate the
     * service after its process is killed, so it never receives the null restart intent that
     * sticky services get.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only brings the service up; the work happens in onCreate.
        if (action.equals("com.example.kaza.music.AudioCache.action.START")) {
        }
        else if (action.equals("com.example.kaza.music.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing filename falls back to currentFilename; if both are empty,
            // saveFile drops the request.
            String filename = intent.getStringExtra("com.example.kaza.music.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                     currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED, or with it false, the save always runs; with it true, the
            // save runs only while isModified() holds.
            if (!intent.getBooleanExtra("com.example.kaza.music.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.example.kaza.music.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentFilename as for saving; loadFile ignores an empty name and a
            // name already loading.
            String filename = intent.getStringExtra("com.example.kaza.music.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                     currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.example.kaza.music.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.example.kaza.music.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, so a bare DOWNLOAD intent neither
            // overwrites nor autoplays.
            String fromUri = intent.getStringExtra("com.example.kaza.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.kaza.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.kaza.music.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.example.kaza.music.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.kaza.music.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.kaza.music.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * These four setters pass straight through to the current map and do nothing once onDestroy
     * has set it to null.
     */
    @Override
    public void setItemFlag(String fromUri, boolean included) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, included);
        }
    }

    @Override
    public void setItemPriority(String fromUri, int priority) {
        if (cacheMap != null) {
            cacheMap.setPriority(fromUri, priority);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public void setItemPriorityState(String fromUri, int priority, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setPriorityState(fromUri, priority, state);
        }
    }

    @Override
    public String getCacheDirectory() {
        // Returns an empty string after onDestroy, when there is no map.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Each broadcast helper sends a local broadcast with an AudioCache action, the DEFAULT
     * category and its extras; delivery happens asynchronously on the main thread.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.kaza.music.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.kaza.music.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.kaza.music.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.kaza.music.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.kaza.music.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.kaza.music.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when a download request finds the file already present in the cache, so no download is
     * started.
     */
    void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.kaza.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.kaza.music.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.kaza.music.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries an empty FILE extra and no message, for failures that cannot be tied to one item.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.kaza.music.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.kaza.music.extra.FILE", "");
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same ERROR action as broadcastError but adds the message and the item key.
     */
    void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.kaza.music.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.kaza.music.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.example.kaza.music.extra.FILE", fromUri);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.kaza.music.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.kaza.music.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.kaza.music.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.kaza.music.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.kaza.music.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.kaza.music.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastStatus(String fromUri, CacheItem.Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.kaza.music.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers can turn it back with
        // CacheItem.Status.valueOf.
        broadcastIntent.putExtra("com.example.kaza.music.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.example.kaza.music.extra.FILE", fromUri);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.kaza.music.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.kaza.music.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.kaza.music.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }


    boolean isPending(String fromUri) {
        // Null-safe in both directions: no pending set or a null URI gives false.
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }


    // Select cache by filename
    void selectCache(String filename, boolean copyTo) {
        // On a registry hit the map gets this service's listeners, optionally absorbs the old
        // map's entries, then becomes current. On a miss a new empty map is registered and a load
        // starts; the old map is dropped without merging. Example: copyTo true, current map A,
        // registered map B: B.mergeFrom(A), then cacheMap is B. currentFilename is set only after
        // loadFile, which is fine because LOADED arrives later as a broadcast.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        }
        else {
            newCache.deleteListener = cacheListener;
            newCache.statusListener = cacheStatusListener;
            if (copyTo && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFilename = filename;
    }

    void loadFile(String filename) {
        // A name already loading is refused, so repeated requests start one loader; startService
        // is used, not the foreground variant used for saves.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.kaza.music.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            // Clearing a matching pendingFilename stops the saver receiver from starting this load
            // a second time.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    @Override
    public boolean downloadFile(String fromUri) {
        // Plain download: no overwrite, no autoplay, no autoplay intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public boolean deleteCachedFile(final String fromUri) {
        // Accepts only a non-empty URI that the current map reports as cached, and also refuses
        // while ConnectivityChecker reports no connection; false means nothing was attempted.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
            ConnectivityChecker.isConnected() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getCachePath(fromUri);
            // A cached item with an empty path is still accepted and returns true, but nothing is
            // changed.
            if (path != null && path.length() > 0) {
                File cacheFile = new File(path);
                // When the file exists it is deleted asynchronously and the map is reset only on
                // success; when it is already gone, the flag and status are reset at once with no
                // broadcast.
                if (cacheFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override public void onDeleteResult(boolean success) {
                            if (success) {
                                cacheMap.setFlag(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(
                                    R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                else {
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // Checked before validation, so a URL already downloading returns true without starting a
        // second download, even if the map is null.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Unless overwrite is set, a cached item whose file still exists is answered with
        // ALREADY_IN_CACHE; if the map says cached but the file is missing, the code falls through
        // and downloads it again.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String cachePath = cacheMap.getCachePath(fromUri);
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyCached(fromUri, cachePath);
                return true;
            }
        }

        // Returns false before any state changes, so nothing is queued while offline.
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        // Setting QUEUED goes through the status listener, so it also stamps lastModifiedTime and
        // broadcasts the change.
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        String cacheDir = cacheMap.getDirectory();
        File dirFile = new File(cacheDir);
        // The result of mkdirs is ignored; it returns false when the directory already exists as
        // well as on failure.
        dirFile.mkdirs();

        // A temp path is created and stored in the map, while the downloader itself is given the
        // final cache path as TO_PATH.
        String tempPath = cacheMap.createTempPath(fromUri);
        cacheMap.setTempPath(fromUri, tempPath);

        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.example.kaza.music.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.example.kaza.music.extra.TO_PATH", cacheMap.getCachePath(fromUri));
        downloaderIntent.putExtra("com.example.kaza.music.extra.ACCEPT_HEADER",
                                      "audio/*");
        downloaderIntent.putExtra("com.example.kaza.music.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file current at request time; receivers compare it with
        // currentFilename to tell whether a result belongs to the current cache.
        downloaderIntent.putExtra("com.example.kaza.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloaderIntent.putExtra("com.example.kaza.music.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            downloaderIntent.putExtra("com.example.kaza.music.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        downloaderIntent.putExtra("com.example.kaza.music.extra.OVERWRITE", overwrite);

        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra(
            "com.example.kaza.music.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        // The shared builder's text is reset to empty so the name of an earlier download does not
        // carry over into the new notification.
        Notification notification = getNotificationBuilder().
                                                          setContentText("").
                                                            build();
        // activeDownloads goes up only here, where a download is started.
        showForeground(notification);
        // The service goes foreground before the downloader starts, and the URL is marked pending
        // only after the start request has been made.
        startService(downloaderIntent);
        addPendingUrl(fromUri);
        return true;
    }

    public boolean isPresent(String fromUri) {
        if (cacheMap != null) {
            // Reports whether the map holds an entry at all, which can differ from isCached.
            return cacheMap.containsItem(fromUri);
        }
        return false;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            // After onDestroy an empty item is returned instead of null.
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public String getTempPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(fromUri);
        }
        return "";
    }

    @Override
    public String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getCachePath(fromUri);
        }
        return "";
    }

    @Override
    public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name, before any registration, and when no map is registered
        // under the name.
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    // Receiver class for file downloads
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // isCurrent is true when the download was tagged with the current cache file. Each
            // action is acted on only when isCurrent holds or the current map contains the URI;
            // for example, a download started under cache "a" still updates cache "b" after a
            // switch, if "b" holds that URI.
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.kaza.music.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.example.kaza.music.FileDownloader.broadcast.DOWNLOADING".
                    equals(action)) {
                String fromUri =
                    intent.getStringExtra(
                        "com.example.kaza.music.extra.FROM_URI");
                // Marks the item DOWNLOADING and adds it to pending, so downloads the service did
                // not start itself are tracked too.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent ||
                                                                   cacheMap.containsItem(fromUri))) {
                    String toPath =
                        intent.getStringExtra(
                            "com.example.kaza.music.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.example.kaza.music.FileDownloader.broadcast.DOWNLOADED".
                    equals(action)) {
                String fromUri =
                    intent.getStringExtra(
                        "com.example.kaza.music.extra.FROM_URI");
                // The first block updates the current map; the second hands results for another
                // cache file to the updater. With isCurrent false and the URI in the current map,
                // both blocks run.
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        String toPath =
                            intent.getStringExtra(
                                "com.example.kaza.music.extra.TO_PATH");
                        // The flag set here is the same one deleteCachedFile clears, so a
                        // completed download and a delete undo each other.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // When autoplay was requested, the caller's PendingIntent is fired; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.example.kaza.music.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent =
                                intent.getParcelableExtra(
                                    "com.example.kaza.music.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before the removal below, because once the URL is removed
                        // isPending would report false.
                        boolean wasPending = isCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads that were pending, or tagged with the current file, lower
                        // the counter; when the last one ends, the cache is saved if modified and
                        // stopForeground(true) also removes the notification.
                        if (wasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service
                    if (!isCurrent) {
                        // The handoff needs a non-empty file name, URI and path. The updater
                        // intent copies every extra of the downloaded intent, including autoplay
                        // ones, then adds the cache filename, KEY and PATH.
                        String toPath = intent.getStringExtra(
                            "com.example.kaza.music.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null &&
                                !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent =
                                new Intent("com.example.kaza.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.kaza.music.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.example.kaza.music.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.kaza.music.extra.PATH", toPath);

                            // Started as a foreground service, the same way saves are started.
                            ContextCompat.startForegroundService(
                                AudioCacheService.this, updateIntent);
                        }
                    }
                }

            }

            if ("com.example.kaza.music.FileDownloader.broadcast.PROGRESS".
                    equals(action)) {
                String fromUri =
                    intent.getStringExtra(
                        "com.example.kaza.music.extra.FROM_URI");
                // Posts a progress notification for the current download; it does not change item
                // status or pending state.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent ||
                                                                   cacheMap.
                                                                       containsItem(fromUri))) {
                    long progress =
                        intent.getLongExtra(
                            "com.example.kaza.music.extra.PROGRESS_BYTES", 0);
                    long total =
                        intent.getLongExtra(
                            "com.example.kaza.music.extra.TOTAL_BYTES", 0);
                    String toPath =
                        intent.getStringExtra(
                            "com.example.kaza.music.extra.TO_PATH");
                    // The notification shows only the last path segment: "/a/b/track.mp3" becomes
                    // "track.mp3", a backslash path such as "x\\y.mp3" becomes "y.mp3", and a path
                    // with no separator is shown whole.
                    String filenameText = "";
                    if (toPath != null) {
                        filenameText = toPath;
                        int slashIndex = filenameText.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = filenameText.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            filenameText = filenameText.substring(slashIndex + 1);
                        }
                    }
                    // Byte counts are narrowed to int for setProgress, so counts above
                    // Integer.MAX_VALUE wrap to other values.
                    Notification notification = getNotificationBuilder().
                                                                            setContentText(
                                                                                filenameText).
                                                                            setProgress((int)total,
                                                                                (int)progress,
                                                                                false).build();
                    // Posting under the foreground notification's id replaces that notification
                    // with the updated progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.kaza.music.FileDownloader.broadcast.CANCELLED".
                    equals(action)) {
                String fromUri =
                    intent.getStringExtra(
                        "com.example.kaza.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent ||
                                                                   cacheMap.
                                                                       containsItem(fromUri))) {
                    // A cancelled download goes through the same pending and counter bookkeeping
                    // as a completed one, but sends no AudioCache broadcast apart from the status
                    // change.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean wasPending = isCurrent || isPending(fromUri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (wasPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.kaza.music.FileDownloader.broadcast.ERROR".
                    equals(action)) {
                String fromUri =
                    intent.getStringExtra(
                        "com.example.kaza.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent ||
                                                                   cacheMap.
                                                                       containsItem(fromUri))) {
                    // The ERROR status is set before the error broadcast, so listeners see the
                    // status change first.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorText =
                        intent.getStringExtra(
                            "com.example.kaza.music.extra.ERROR_MESSAGE");
                    if (errorText != null && errorText.length() > 0) {
                        // The error text is passed on in the file extra
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.kaza.music.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.kaza.music.extra.FILE", errorText);
                        broadcaster.sendBroadcast(errorIntent);
                    }
                    else {
                        // With no message, the generic error broadcast with an empty FILE extra is
                        // sent.
                        broadcastError();
                    }
                    // Same ordering as for a completed download: pending state is read before the
                    // URL is removed.
                    boolean wasPending = isCurrent || isPending(fromUri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (wasPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Receiver class for cache save events
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Results are acted on only when their filename equals savingFilename, so outcomes for
            // other names are ignored.
            String action = intent.getAction();
            if ("com.example.kaza.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.example.kaza.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSavedTime forward, to the time that save
                    // started, so a change made while it was writing still counts as unsaved;
                    // after a cancel or error, isModified() stays true and the next
                    // saveIfModified() tries again.
                    lastSavedTime = saveStartTime;
                    broadcastSaved(filename);
                    // Clearing the running name lets a later save of the same file start again.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // A load waiting for this save starts only once the save has ended, and
                        // the same happens on cancel and error below.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.example.kaza.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.example.kaza.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSavedTime is left unchanged, so the map still counts as modified.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.example.kaza.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                    intent.getStringExtra("com.example.kaza.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save error goes out as the generic error broadcast, with no filename
                    // attached.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    // Receiver class for cache load events
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.kaza.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.kaza.music.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.example.kaza.music.extra.MERGE_AND_DELETE",
                        false);

                if (mergeAndDelete) {
                    // Merge-and-delete, for a file other than the current one: that file's
                    // registered map absorbs the current map, becomes current and is registered
                    // under currentFilename. The file is then deleted, marked not found and
                    // removed from the registry. Example: current "a", loaded "b": B.mergeFrom(A),
                    // the registry maps "a" to B, "b" is dropped, and currentFilename stays "a".
                    if (filename != null && filename.length() > 0 &&
                            !filename.equals(currentFilename)) {
                        AudioCacheMap cache = getCache(filename);
                        if (cache != null) {
                            if (cache != null) {
                                cache.deleteListener = cacheListener;
                                cache.statusListener = cacheStatusListener;
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;
                                registerCache(currentFilename, cacheMap);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete runs asynchronously and its result is ignored.
                            File cacheDirFile = getFileStreamPath(filename);
                            String cacheDirPath = cacheDirFile.getAbsolutePath();
                            if (cacheDirFile.exists()) {
                                FileDeleteTask deleteTask =
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override public void onDeleteResult(boolean success) {
                                        }
                                    });
                                deleteTask.execute(cacheDirPath);
                            }

                            markNotFound(AudioCacheService.this, filename);
                            registerCache(filename, null);

                            // Stamping the change makes the merged map count as modified, so the
                            // next saveIfModified writes it under currentFilename.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
                else {
                    // A plain load is accepted only for the current file; a result for any other
                    // name, such as one finishing after a switch, is ignored.
                    if (filename != null && filename.length() > 0 &&
                            filename.equals(currentFilename)) {
                        // The previously current map is merged into the loaded one. If nothing is
                        // registered under the name, selectCache calls loadFile again, but
                        // loadingFilename still equals the name, so no second load starts.
                        selectCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after selectCache, which is what makes the guard described
                        // above hold.
                        loadingFilename = "";
                    }
                }
            }

            if ("com.example.kaza.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.kaza.music.extra.FILENAME");
                // Only a cancel for the load currently running is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.example.kaza.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
                    equals(action)) {
                String filename = intent.getStringExtra("com.example.kaza.music.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.example.kaza.music.extra.MERGE_AND_DELETE",
                        false);
                // For merge-and-delete the missing file is only recorded as not found in
                // preferences; no error is broadcast and loadingFilename is left as is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.example.kaza.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.kaza.music.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.example.kaza.music.extra.MERGE_AND_DELETE",
                        false);
                // Errors from merge-and-delete loads produce no broadcast; a plain load error is
                // reported only for the load currently running.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Receiver class for cache update events
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.kaza.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kaza.music.extra.KEY");
                // The KEY extra names the item; without it the result is ignored.
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.example.kaza.music.extra.PATH");
                    // Autoplay extras are checked here as well, so a download recorded for another
                    // cache file can still start playback.
                    if (intent.getBooleanExtra("com.example.kaza.music.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent =
                            intent.getParcelableExtra("com.example.kaza.music.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; only a pending URL also lowers the
                    // counter and may end foreground mode.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }

            if ("com.example.kaza.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kaza.music.extra.KEY");
                // Cancel and error results from the updater matter only for pending URLs; they
                // update bookkeeping and send no broadcast.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }

            if ("com.example.kaza.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kaza.music.extra.KEY");
                // Same handling as a cancel: remove the URL from pending and, when it was the last
                // download, save if modified and leave the foreground.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
