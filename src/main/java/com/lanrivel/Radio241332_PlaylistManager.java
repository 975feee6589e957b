/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static isLoading, isSaving and isExpanding
 * checks can read it from any context without a running instance. A loaded or expanded playlist
 * goes to AudioService and into the static currentPlaylist, which EXPAND and SAVE then work on, so
 * EXPAND needs a prior LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main
 * thread, which flags the running loader or expander and stops the service.
 */
package com.lanrivel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio241332_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and is shared with the static accessors;
     * LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These volatile fields are written on the main thread by onStartCommand and onDestroy and
     * read on the worker thread in onHandleIntent, or the other way round.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and never cleared here; it is checked after LOAD and before EXPAND.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio241332_PlaylistManager() {
        super("Radio241332_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check, because loadPlaylist applies it only when maxAge is
     * above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio241332_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio241332_PlaylistManager.class);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, stale data, a missing file or a read error. Cancel
     * leaves the status at LOADING; the caller checks for cancellation afterwards.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand or onDestroy on the main thread can mark it CANCELLED
        // while the load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from the start of this call.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = now - playlistLoader.timestamp;
                // Example: maxAge is DAY_IN_MILLIS, 86,400,000, and the file's timestamp is two
                // days old, so age is 172,800,000 and the result is STALE; a timestamp in the
                // future gives a negative age and is STALE too.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return "com.lanrivel.Radio241332.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String name) {
        // A null playlist or a null or empty name ends in ERROR_SAVING; setStatus must run first
        // because broadcastError copies the status field into its intent.
        if (playlist == null || name == null || "".equals(name)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces the shared loader field, which is why onDestroy checks for SAVING before
        // marking the loader cancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, name);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Radio241332_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", name);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(name, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call right after sees the new value. The
     * preferences file is the action prefix without its trailing dot,
     * "com.lanrivel.Radio241332.PlaylistManager", and getStatus must use the same name.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(Radio241332_PlaylistManager.getActionPrefix().substring(0, Radio241332_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio241332_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so it answers the same whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Radio241332_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio241332_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving here, just as isLoading counts it as loading.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio241332_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the preferences file setStatus writes; with no STATUS key yet it returns UNKNOWN,
     * otherwise it maps the stored name back through valueOf.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(Radio241332_PlaylistManager.getActionPrefix().substring(0, Radio241332_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast below goes through this
        // in-process manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running load is marked
        // CANCELLED so the worker sees it.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio241332_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so status readers see the
                // request as busy at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME");
                // With no extra the limit is one day; createLoadIntent sets 0, which disables the
                // check.
                long maxAge = intent.getLongExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A playlist that did load has already gone to AudioService, so it stands even if
                // a cancel came after it; otherwise a cancel is reported as CANCELLED_LOADING.
                if (playlist == null && (cancelled
                        || (playlistLoader != null && (playlistLoader.isCancelled()))
                        || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(Radio241332_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        i.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(Radio241332_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra("com.lanrivel.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if ((Radio241332_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND works on the static currentPlaylist; with none it fails with
                // ERROR_EXPANDING and a null playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Each id defaults to 0 and all four are passed to getStringArray, so the intent
                // must name real string-array resources.
                final int filesResId = intent.getIntExtra("com.lanrivel.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.lanrivel.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a non-empty filename; a null filename passes this test
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander copies the source playlist's folder and modes, so the
                            // expanded playlist keeps them.
                            playlistExpander.path = playlist.folder;
                            playlistExpander.expandMode = playlist.expandMode;
                            playlistExpander.playbackOrder = playlist.playbackOrder;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel seen after expanding wins over any result, so a cancelled expand never
                // reaches AudioService.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(Radio241332_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((Radio241332_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes the static currentPlaylist under the given filename; savePlaylist
                // sets SAVING again and handles a null playlist or name.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ((Radio241332_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here on the main thread, because onHandleIntent would only reach
            // it after the running request finishes.
            if ((Radio241332_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, so onDestroy runs and cancels a pending or running
                // expander.
                stopSelf();
            }
        }
        // Passing on to IntentService queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
