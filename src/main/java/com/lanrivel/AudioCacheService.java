/*
 * Keeps an in-memory map of cached audio items for one named cache file, starts downloads into it,
 * and saves, loads or merges it through separate saver, loader and updater services. All of this
 * work is asynchronous. The service fires intents at those helper services and learns the results
 * through local broadcasts caught by four inner receivers. The receivers update shared fields: the
 * current and in-flight filenames, the pending download set, the active download counter, and the
 * change and save times. They also rebroadcast AudioCache events to the rest of the app. A static
 * filename-to-map registry lets a map outlive this service and be handed to the saver by name.
 * Each started download raises a counter and puts the service in the foreground. Each finish,
 * cancel or error lowers it, and at zero the map is saved if changed and the notification is
 * dropped.
 */
package com.lanrivel;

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
 * Implements AudioCacheControl; bound clients reach these methods through the binder that onBind
 * returns.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks there keep each one registered at most once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Process-local broadcast channel, assigned in onCreate, used both to hear helper results and
     * to send AudioCache events.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static registry from cache filename to map, created lazily by registerCache;
     * ConcurrentHashMap rejects null keys and values, so registerCache filters out empty names and
     * turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the cache being saved; empty when idle. Saver replies are matched against it, and
     * startSaver refuses a second save under the same name while it is set.
     */
    private String savingFilename;
    /**
     * Name of the cache being loaded; empty when idle. Loader replies for CANCELLED,
     * FILE_NOT_FOUND and ERROR are matched against it, and startLoader refuses to start the same
     * name twice.
     */
    private String loadingFilename;
    /**
     * Name of the cache that cacheMap belongs to; an empty value means no cache has been selected
     * yet, which selectCache handles as its own case.
     */
    private String currentFilename = "";
    /**
     * Load deferred until a save ends; any saver reply that matches savingFilename starts a loader
     * for it and clears it.
     */
    private String pendingLoadFilename = "";

    /**
     * URIs with a download in flight; created lazily and set back to null once emptied, so null
     * means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started and not yet settled; every decrement is clamped at zero.
     */
    private int activeDownloads;
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Timestamps are wall-clock milliseconds. Example: a change at 1000 and a save started at 1200
     * (savingTime 1200), then another change at 1300; when SAVED arrives lastSaveTime becomes
     * 1200, and 1300 > 1200 keeps the map marked as changed.
     */
    private long savingTime;

    /**
     * Optional in-process listener told of each status change after the broadcast; when null it is
     * skipped.
     */
    private AudioCacheListener callback;

    /**
     * Given to every map this service creates or adopts; it turns the map's per-file delete
     * results into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.AudioCacheMapListener deleteListener = new AudioCacheMap.AudioCacheMapListener() {
        @Override
        public final void onFileDeleted(final String uri, final String path, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            }
            else {
                // The error text is the unable_to_delete_file resource formatted with the file
                // path.
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map in use. It is replaced by switchCache and by the merge path of the loader receiver, and
     * cleared in onDestroy, which is why callers null-check it. deleteListener is declared above,
     * so it is already set when this initializer runs; statusListener is declared further down and
     * is only attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Null or empty names are ignored; a null map removes the name's entry instead of storing it.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (caches == null) caches = new ConcurrentHashMap<>();

        if (map != null) {
            caches.put(filename, map);
        }
        else {
            caches.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a name never registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) return null;
        return caches.get(filename);
    }

    /**
     * lastSaveTime is set only when the saver reports SAVED, and to the time that save started, so
     * the map still counts as changed while a save is in flight and after it for changes made
     * meanwhile.
     */
    private void saveCurrentCache() {
        // Only starts the saver when a status change is newer than the last completed save;
        // startSaver may still skip it if that name is already being saved.
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Stores the flag notfound_<filename> in this service's private preferences so mergeAndDelete
     * skips that file later; apply writes it to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Only the filename travels in the intent, so the map is registered under that name first and
     * can be fetched with getCache. A save for the name already in savingFilename is dropped, not
     * queued.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename)) return;
        Intent intentSaver = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        intentSaver.putExtra("com.lanrivel.extra.FILENAME", filename);
        savingFilename = filename;
        // Captured as the save start time; it becomes lastSaveTime only when the matching SAVED
        // reply arrives.
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intentSaver);
    }

    /**
     * Without a registered map, a new map (holding the outgoing map's entries when transfer is set)
     * is installed and registered at once and the loader fills it later; its LOADED reply merges in
     * what was added meanwhile. With a registered map, only the listeners are rebound to this
     * service.
     */
    private void switchCache(String filename, boolean transfer) {
        AudioCacheMap cache = getCache(filename);

        if (cache == null) {
            cache = new AudioCacheMap(deleteListener);
            if (transfer && cacheMap != null) cache.mergeFrom(cacheMap);
            cacheMap = cache;
            // A freshly created map needs the status listener so its changes stamp lastChangeTime
            // and reach the STATUS_CHANGE broadcast.
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            startLoader(filename);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            // The identity check keeps a map from being merged into itself when the name already
            // maps to the active map.
            if (transfer && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }

            cacheMap = cache;
        }
        // Set in both branches, so downloads and cancels started afterwards are tagged with this
        // name.
        currentFilename = filename;
    }

    /**
     * Strictly greater, so equal times count as unchanged; both start at zero, so a fresh service
     * reports no change until some status changes.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Turns FileDownloader broadcasts into cache updates and AudioCache broadcasts. A reply is
     * applied when it was tagged with the current cache name or when its uri is already in the
     * active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String replyCacheFilename = intent.getStringExtra("com.lanrivel.extra.AUDIO_CACHE_FILENAME");
            // Downloads are tagged with the cache name that was current when they started; after a
            // cache switch their replies no longer match here.
            boolean isForCurrentCache = replyCacheFilename != null && replyCacheFilename.equals(currentFilename);

            if ("com.lanrivel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.lanrivel.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isForCurrentCache || cacheMap.hasItem(uri))) {
                    String path = intent.getStringExtra("com.lanrivel.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // The set ignores repeats, so adding a uri that download already recorded does
                    // nothing.
                    addPendingDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.lanrivel.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.lanrivel.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.lanrivel.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.lanrivel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.lanrivel.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isForCurrentCache || cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.lanrivel.extra.TO_PATH");
                        cacheMap.setPinned(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.lanrivel.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The autoplay intent is fired once the file is in place; a cancelled
                            // PendingIntent is ignored and the download still counts as finished.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.lanrivel.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Read before removeFromPending, which would otherwise make
                        // isPendingDownload false.
                        boolean wasPendingDownload = isForCurrentCache || isPendingDownload(uri);
                        removeFromPending(uri);
                        broadcastDownloaded(uri, path);
                        if (wasPendingDownload) {
                            // At zero the counter is clamped, the map is saved if it changed, and
                            // stopForeground(true) also removes the progress notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isForCurrentCache) {
                        // The download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.lanrivel.extra.TO_PATH");
                        // All four values must be non-empty before the updater is asked to record
                        // the download in the other cache file.
                        if (replyCacheFilename != null && replyCacheFilename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.lanrivel.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The downloader's extras, including AUTOPLAY and its intent, are
                            // copied onto the request; the filename, key and path are then added
                            // under the updater's extra names.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.lanrivel.extra.AUDIO_CACHE_FILENAME", replyCacheFilename);
                            updateIntent.putExtra("com.lanrivel.extra.KEY", uri);
                            updateIntent.putExtra("com.lanrivel.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Progress only updates the notification; the map and the broadcasts are left
            // untouched.
            if ("com.lanrivel.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.lanrivel.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isForCurrentCache || cacheMap.hasItem(uri))) {
                    long progress = intent.getLongExtra("com.lanrivel.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.lanrivel.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String path = intent.getStringExtra("com.lanrivel.extra.TO_PATH");
                    if (path != null) {
                        // Takes the text after the last separator, trying '/' first and '\'
                        // second. Example: "/music/a/song.mp3" becomes "song.mp3", and a path with
                        // neither separator is shown whole.
                        int slashpos = path.lastIndexOf('/');
                        if (slashpos < 0) slashpos = path.lastIndexOf('\\');
                        if (slashpos >= 0) {
                            filename = path.substring(slashpos + 1);
                        } else {
                            filename = path;
                        }
                    }
                    // The single shared builder and the same notification id used by
                    // startForeground mean each update replaces the one ongoing notification.
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)max, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.lanrivel.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lanrivel.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isForCurrentCache || cacheMap.hasItem(uri))) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    // Only counted downloads lower the counter; an unrelated uri that merely
                    // exists in the map changes status and nothing more.
                    if (isForCurrentCache || isPendingDownload(uri)) {
                        removeFromPending(uri);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lanrivel.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lanrivel.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isForCurrentCache || cacheMap.hasItem(uri))) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.lanrivel.extra.ERROR_MESSAGE");
                    // With a message, it is sent in the FILE extra of an ERROR broadcast; without
                    // one, broadcastError sends an ERROR with an empty FILE.
                    if ( message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.lanrivel.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.lanrivel.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (isForCurrentCache || isPendingDownload(uri)) {
                        removeFromPending(uri);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the three terminal saver replies and ignores any whose filename differs from
     * savingFilename. Each matching reply clears savingFilename so that name can be saved again,
     * then starts a deferred load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanrivel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lanrivel.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses the save's start time rather than now, so changes made while the save
                    // ran still count as unsaved.
                    lastSaveTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lanrivel.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lanrivel.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("com.lanrivel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanrivel.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // changed.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("com.lanrivel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanrivel.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes. In merge-and-delete mode, another cache file's map absorbs the active
     * map, becomes the active map, and its file is deleted. Otherwise a load of the current file
     * is installed through switchCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanrivel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lanrivel.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;

                boolean deleteAfterMerge = intent.getBooleanExtra("com.lanrivel.extra.MERGE_AND_DELETE", false);

                if (deleteAfterMerge) {
                    // A merge-and-delete aimed at the current file is ignored, so the active cache
                    // file is never deleted by this path.
                    if (filename.length() <= 0 || filename.equals(currentFilename)) return;

                    AudioCacheMap cache = getCache(filename);
                    if (cache != null) {
                        if (cache != null) {
                            cache.deleteListener = deleteListener;
                            cache.statusListener = statusListener;
                            // mergeFrom copies the active map's entries into the loaded map, which
                            // then replaces cacheMap and is registered under the current name so
                            // later saves write it.
                            if (cache != cacheMap && cacheMap != null) {
                                cache.mergeFrom(cacheMap);
                            }
                            cacheMap = cache;
                            registerCache(currentFilename, cacheMap);
                        }

                        // getFileStreamPath resolves the bare name inside the app's private files
                        // directory.
                        File file = getFileStreamPath(filename);
                        String path = file.getAbsolutePath();
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onDeleted(final boolean deleted) {
                                }
                            });
                            deleteTask.execute(path);
                        }
                        // Flagged so mergeAndDelete will not ask the loader for this file again.
                        markNotFound(AudioCacheService.this, filename);

                        if (caches != null) {
                            caches.remove(filename);
                        }

                        // Stamped so the next save-if-changed writes the merged result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }

                if (filename.equals(currentFilename)) {
                    // switchCache with transfer finds the loaded map under this name and merges in
                    // the entries added while the load ran.
                    switchCache(filename, true);

                    if (filename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }

            if ("com.lanrivel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanrivel.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // In merge mode a missing file is only flagged as not found; in a normal load it is
            // reported as an error if it matches the load in progress.
            if ("com.lanrivel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lanrivel.extra.FILENAME");
                boolean deleteAfterMerge = intent.getBooleanExtra("com.lanrivel.extra.MERGE_AND_DELETE", false);
                if (deleteAfterMerge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.lanrivel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanrivel.extra.FILENAME");
                boolean deleteAfterMerge = intent.getBooleanExtra("com.lanrivel.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped without setting the not-found flag, so a later
                // mergeAndDelete will request that file again.
                if (deleteAfterMerge) {
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads that finished after their cache was switched away. A
     * reply settles the counter only when its uri is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanrivel.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.lanrivel.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.lanrivel.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lanrivel.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lanrivel.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore) { }
                        }
                    }

                    // The pending path returns early so DOWNLOADED is broadcast once; for a uri
                    // that is not pending, only the broadcast is sent.
                    if (isPendingDownload(uri)) {
                        removeFromPending(uri);
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                        return;
                    }

                    broadcastDownloaded(uri, path);
                }
            }

            if ("com.lanrivel.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lanrivel.extra.KEY");
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    removeFromPending(uri);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }

            if ("com.lanrivel.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lanrivel.extra.KEY");
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    removeFromPending(uri);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Attached to the active map. Every status change stamps lastChangeTime, which drives
     * hasChangedSinceSave, and is announced with the status sent as the enum constant's name.
     */
    private AudioCacheListener statusListener = new AudioCacheListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lanrivel.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lanrivel.extra.STATUS", status.name());
            intent.putExtra("com.lanrivel.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (callback != null) callback.onStatusChanged(uri, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY_MAP shared instance is swapped for a fresh map so this service never writes
        // into it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // Attached here because the field initializer for cacheMap ran before statusListener was
        // assigned.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Every receiver filter adds CATEGORY_DEFAULT, matching the category the senders in
            // this service put on their broadcasts.
            IntentFilter downloaderFilter = new IntentFilter("com.lanrivel.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lanrivel.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lanrivel.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lanrivel.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lanrivel.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lanrivel.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lanrivel.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lanrivel.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registering the saver receiver resets the in-flight save name, since replies to
                // earlier saves could not have been heard.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lanrivel.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lanrivel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lanrivel.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lanrivel.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.lanrivel.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lanrivel.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lanrivel.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so helper replies arriving later do not touch this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was cleared above, so the same-name guard in startSaver cannot block this
        // final save; its reply goes unheard because the receiver is gone.
        saveCurrentCache();
        if (cacheMap != null) {
            // The map can stay in the static registry after this service ends, so its listeners
            // are detached to stop callbacks into a destroyed service.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action; unknown actions fall through, and the method returns
        // START_NOT_STICKY either way.
        String action = intent.getAction();

        if (action.equals("com.lanrivel.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.lanrivel.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lanrivel.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name when one is set.
            if ((filename == null || filename.length() <= 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanrivel.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only if a status change is newer than the
            // last completed save; otherwise it is unconditional.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.lanrivel.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lanrivel.extra.FILENAME");
            if ((filename == null || filename.length() <= 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader ignores an empty name and a name that is already loading.
            startLoader(filename);
        }
        else if (action.equals("com.lanrivel.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.lanrivel.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.lanrivel.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lanrivel.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lanrivel.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.lanrivel.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, playIntent);
        }
        else if (action.equals("com.lanrivel.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.lanrivel.extra.FROM_URI");
            deleteCached(uri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Built once and reused, so the foreground notification and the progress updates share one
     * builder; setOnlyAlertOnce keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is dropped when it empties, keeping null as the only "no pending downloads" state.
     */
    private void removeFromPending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Unlike saveCurrentCache, this skips the change check; startSaver still skips a name that is
     * already saving.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Started with startService, not as a foreground service. A deferred load of the same name is
     * cleared because this call fulfils it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intentLoader = new Intent(this, AudioCacheLoader.class);
            intentLoader.putExtra("com.lanrivel.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intentLoader);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * False for a null uri or when nothing is pending.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * These accessors delegate to the active map and return false, CacheItem.empty() or "" once
     * onDestroy has cleared it.
     */
    public final boolean hasItem(String uri) {
        return cacheMap != null && cacheMap.hasItem(uri);
    }

    public final CacheItem getCacheItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean isItemDownloaded(String uri) {
        return cacheMap != null && cacheMap.isDownloaded(uri);
    }

    public final String getCachedPath(String uri) {
        return cacheMap != null ? cacheMap.getCachedPath(uri) : "";
    }

    /**
     * The map's status listener, when attached, broadcasts the change and stamps lastChangeTime.
     */
    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setItemPinned(String uri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(uri, pinned);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    // Methods for controlling the cache

    public final void selectCache(String filename) {
        // filename must be non-null. With a cache already selected, the old map is registered and
        // saved unconditionally, then the new one is switched in without transfer. With no name
        // selected yet, entries gathered so far move into the new cache.
        if (filename.length() <= 0) return;
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }

            if (currentFilename != null && currentFilename.length() > 0) {
                registerCache(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            else {
                // With no previous name there is nothing to save under, so the unnamed map's
                // entries are carried into the selected cache instead.
                switchCache(filename, true);
                return;
            }
        }

        switchCache(filename, false);
    }

    /**
     * filename must be non-null. The loader is asked to read the file in merge mode; the loader
     * receiver does the merge, deletes the file and flags it.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0) return;

        boolean isNotFound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        // Files already flagged as missing, and the current file itself, are skipped.
        if (isNotFound || filename.equals(currentFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lanrivel.extra.FILENAME", filename);
        intent.putExtra("com.lanrivel.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * A uri already pending returns true without doing anything. The counter is raised and the
     * service goes foreground only where a download is started.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }

        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // An item marked downloaded whose file is gone falls through and is downloaded again;
        // overwrite set skips this check entirely.
        if (!overwrite && cacheMap.isDownloaded(uri)) {
            String path = cacheMap.getCachedPath(uri);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                Intent alreadyDownloadedIntent = new Intent();
                alreadyDownloadedIntent.setAction("com.lanrivel.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyDownloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyDownloadedIntent.putExtra("com.lanrivel.extra.FROM_URI", uri);
                alreadyDownloadedIntent.putExtra("com.lanrivel.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(alreadyDownloadedIntent);
                return true;
            }
        }

        // With caching disabled nothing is queued and false is returned.
        if (CacheSettings.isEnabled()) {
            cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
            File directory = new File(cacheMap.getDirectory());
            // The target directory is created before the path is assigned so it exists when the
            // download is handed off.
            directory.mkdirs();
            String path = cacheMap.createPath(uri);
            cacheMap.setPath(uri, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.lanrivel.extra.FROM_URI", uri);
            intent.putExtra("com.lanrivel.extra.TO_PATH", cacheMap.getCachedPath(uri));
            intent.putExtra("com.lanrivel.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.lanrivel.extra.AUTOPLAY", autoplay);
            // The current cache name tags the download so replies can be matched here or, after a
            // switch, forwarded to the updater.
            intent.putExtra("com.lanrivel.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.lanrivel.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.lanrivel.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always receives OVERWRITE false; the overwrite argument only bypasses
            // the already-cached check above.
            intent.putExtra("com.lanrivel.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            // Responses typed text/html are listed as unacceptable so a web page is not stored as
            // audio.
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.lanrivel.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            Notification notification = getNotificationBuilder().setContentText("").build();
            // Raised before startForeground and matched by one decrement when the download
            // finishes, is cancelled or fails.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            startService(intent);

            // Recorded as pending so a repeated request for this uri returns true without starting
            // another download.
            addPendingDownload(uri);

            return true;
        }

        return false;
    }

    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel; the result comes back as a CANCELLED
     * broadcast, which settles the counter.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return;
        }

        CacheItem.CacheState status = cacheMap.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.lanrivel.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.lanrivel.extra.FROM_URI", uri);
            intent.putExtra("com.lanrivel.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.lanrivel.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    public final boolean deleteCached(final String uri) {
        // Returns false when caching is disabled or the item is not marked downloaded.
        if (cacheMap == null || uri == null || uri.length() <= 0 || !CacheSettings.isEnabled() || !cacheMap.isDownloaded(uri)) {
            return false;
        }

        final String path = cacheMap.getCachedPath(uri);
        // An empty cached path counts as already deleted and changes nothing.
        if (path == null || path.length() <= 0) {
            return true;
        }

        File file = new File(path);
        // A missing file is treated as already deleted: the item is unpinned and reset to READY
        // without a DELETED broadcast.
        if (!file.exists()) {
            cacheMap.setPinned(uri, false);
            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
            return true;
        }

        // FileDeleteTask deletes off the calling path and reports through this callback; the
        // method's true return means only that a delete was started.
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                if (success) {
                    // Goes through setItemPinned and setItemStatus, which do nothing once
                    // onDestroy has cleared cacheMap.
                    setItemPinned(uri, false);
                    setItemStatus(uri, CacheItem.CacheState.READY);
                    broadcastDeleted(uri, path);
                } else {
                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        deleteTask.execute(path);

        return true;
    }

    // Broadcasts

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanrivel.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrivel.extra.FROM_URI", uri);
        intent.putExtra("com.lanrivel.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanrivel.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrivel.extra.FROM_URI", uri);
        intent.putExtra("com.lanrivel.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations; the FILENAME extra tells listeners which cache
     * file was involved.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanrivel.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrivel.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanrivel.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrivel.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty here, whereas broadcastErrorMessage puts the uri in FILE and the
     * text under ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lanrivel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrivel.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when a file delete fails, with the formatted unable_to_delete_file text as the message.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lanrivel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrivel.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lanrivel.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }
}
