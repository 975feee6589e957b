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

/**
 * An {@link IntentService} subclass for handling all playlist management
 * operations in a background thread.
 */
public class Radio241005_PlaylistManager extends IntentService {
    
    /**
     * Action and broadcast names use this prefix, while extras use EXTRA_PREFIX, which lacks the
     * Radio241005 segment. Senders and receivers must build names from the same constants or they
     * will not match.
     */
    private static final String ACTION_PREFIX =
            "com.lanrivel.Radio241005.PlaylistManager.";

    /**
     * Prefix for the names of the intent extras.
     */
    private static final String EXTRA_PREFIX =
            "com.lanrivel.PlaylistManager.";

    /**
     * Name of the shared preferences holding the playlist status.
     */
    private static final String PREFS_NAME =
            "com.lanrivel.Radio241005.PlaylistManager";
    
    /**
     * Action for loading a playlist.
     */
    static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    
    /**
     * Action for expanding the current playlist.
     */
    static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /**
     * Action for saving the current playlist.
     */
    static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    
    /**
     * Action for cancelling all pending playlist operations.
     */
    static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Action for a broadcast when the current playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    /**
     * Action for a broadcast when the current playlist has not been loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action for a broadcast when the current playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Action for a broadcast when the current playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Action for a broadcast when an error occurs.
     */
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra for the filename.
     */
    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    
    /**
     * Extra for the maximum acceptable age of a playlist, in milliseconds.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * Extra for the resource ID for the files array for expanding a playlist.
     */
    static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    /**
     * Extra for the resource ID for the titles array for expanding a playlist.
     */
    static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Extra for the resource ID for the descriptions array for expanding a
     * playlist.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Extra for the resource ID for the track types array for expanding a
     * playlist.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Extra for the status, passed as a string.
     */
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * Extra for the playlist ID.
     */
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * Extra for directing the manager to save the new playlist once expanded.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences key for the playlist status preference.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * The playlist status, persisted via shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set once a cancel request has been received.
     */
    private volatile boolean cancelled;
    
    /**
     * The currently loaded playlist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * The current instance of the playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * The current instance of the playlist loader.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * An instance of the Android local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * IntentService needs a public no-argument constructor. The string passed up names its worker
     * thread.
     */
    public Radio241005_PlaylistManager() {
        super("Radio241005_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist.
     * 
     * @param context Context for creating the intent.
     * @param filename Filename for the playlist.
     * @return The loading intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // This is an explicit intent, so it always reaches this service whatever the action
        // string.
        Intent load = new Intent(
                ACTION_LOAD, null,
                context, Radio241005_PlaylistManager.class);
        // Because the age is always set here, loads started through this method never get the
        // one-day default used in onHandleIntent.
        load.putExtra(EXTRA_FILENAME, filename);
        //A maximum age of zero disables the staleness check
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Loads a playlist from a file in the application's internal storage.
     * 
     * @param filename The name of the file containing the playlist.
     * @param maxAgeMillisecs The maximum age in milliseconds for when the
     *          playlist can be used before it will be considered "stale".
     *          Zero or less disables the check.
     * @return The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays UNKNOWN unless an exception is caught. A cancelled load changes no status here,
        // so the caller's LOADING remains.
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading starts, so the age counts from the start of the
                // load. For example, a timestamp of 1000 and a time of 5000 give an age of 4000,
                // which is stale under a 3600 limit.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                Playlist newPlaylist = null;
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = (now - loader.timestamp);
                    // A negative age, meaning a timestamp later than now, also counts as stale,
                    // but only when a positive limit is given.
                    if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The status turns FRESH and AudioService is told here, before
                        // onHandleIntent checks for cancellation and sets currentPlaylist.
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Returns null for stale, cancelled or failed loads. Only the cancelled case has
                // set no status at this point.
                return newPlaylist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the IOException one.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through one of the catches. A successful path has already returned.
            setStatus(newStatus);
        }
        return null;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     * 
     * @param current The currently loaded playlist.
     */
    static void setCurrentPlaylist(Playlist current) {
        // Static, so the playlist outlives each service instance. It is kept in memory only and is
        // not persisted.
        currentPlaylist = current;
    }

    /**
     * Saves the given playlist to a file in the application's internal
     * storage.
     * 
     * @param playlist The playlist to be saved.
     * @param filename The name of the file to save to.
     */
    private void savePlaylist(Playlist playlist,
            String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to the error report.
        if ((playlist != null) && (filename != null)
                && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so a cancel request during a save marks this save loader as
            // cancelled. onDestroy skips that while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // The status is set before the broadcast, so receivers that call readStatus see
                // SAVED.
                setStatus(PlaylistStatus.SAVED);
                //Broadcast that the playlist has been saved when done
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //If either the playlist or filename is empty, or if the save failed,
        //  then report an error saving the playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast takes its status from the field, so ERROR_SAVING must be set first.
        // The filename may be null here.
        broadcastError(filename, null);
    }

    /**
     * Sets the playlist loading status.
     * 
     * @param newStatus The new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Kept both in memory and in preferences. commit writes synchronously, so readStatus from
        // other components sees the new value as soon as this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null)) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ((prefsEditor != null)) {
                // Stored by enum name. Renaming a PlaylistStatus constant makes older stored
                // values unreadable by valueOf.
                prefsEditor.putString(PREF_KEY_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error status, usually along with the originating filename
     * or playlist ID to identify the context of the error.
     * 
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it is now, so every caller sets the status before calling
        // this.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Checks the status preferences to determine if a playlist expander is
     * still running.
     * 
     * @param contextWrapper Context of the calling activity or service
     *      checking the status.
     * @return True if the expander is still running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, so it reports the last status written even when no service
        // instance is running.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return The currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * Checks the status preferences to determine if a playlist loader or
     * expander is still running.
     * 
     * @param contextWrapper Context of the calling activity or service
     *      checking the status.
     * @return True if the loader or expander is still running.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        // EXPANDING counts as loading because expansion replaces the current playlist.
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks the status preferences to determine if the manager is saving a
     * playlist or still expanding one.
     * 
     * @param contextWrapper Context of the calling activity or service
     *      checking the status.
     * @return True if the manager is saving or expanding.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        // EXPANDING counts as saving because an expansion may end with a save.
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Peeks into the shared preferences to determine the status of the
     * playlist loader.
     * 
     * @param contextWrapper
     * 
     * @return The current status of the playlist loader.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_KEY_STATUS, status.name()));
        }
        return status;
    }

    @Override
	public void onCreate() {
		// Every broadcast uses this manager, so it must exist before any intent is handled.
		super.onCreate();

        //Create the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // A save in progress is left running on destroy so the file write can finish. Only load
        // work is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                // Sets the loader state directly rather than through a method.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked. Every later branch overwrites it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                //Defaults to a maximum age of one day
                long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !("".equals(filename))) {
                    Playlist loadedPlaylist =
                            loadPlaylist(filename, maxAgeMilliSecs);
                    //Report as cancelled if stopping service (i.e. flag is
                    //  set), or if the loader or the expander was cancelled,
                    //  unless a playlist already loaded and went to AudioService
                    if ((loadedPlaylist == null) && (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only after a load that succeeded.
                                currentPlaylist = loadedPlaylist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        loadedPlaylist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first so that isLoading and isSaving report busy for the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // A missing extra defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an ID of 0. All four array IDs must be supplied.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns off saving. With a null filename and the flag set,
                // savePlaylist reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        ("".equals(filename) ? false :
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false));
                // Covers a cancel request received before this intent was taken from the queue.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if ((playlist != null)) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander =
                                new Playlist.PlaylistExpander(
                                        playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            // Carries the current playlist's metadata over to the expanded one.
                            expander.path = playlist.folder;
                            expander.expandMode = playlist.expandMode;
                            expander.playbackOrder = playlist.playbackOrder;
                            expander.repeatMode = playlist.repeatMode;
                            expandedPlaylist =
                                    expander.expand(files, titles, descriptions,
                                            trackTypes).build();
                        }
                    }
                }
                // Cancellation during expansion takes precedence over any result, so a cancelled
                // expansion never replaces currentPlaylist.
                if ((expander != null
                            && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        //Broadcast that the playlist has been expanded when done
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    // The save runs after the EXPANDED broadcast. The status moves from EXPANDED
                    // to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on its valid path. For invalid input it replaces
                // this with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work already in progress on the worker thread. Handling it in onHandleIntent would wait
        // behind the queue.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            // Stays set for the life of this instance, so any intent handled afterwards is
            // reported as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
