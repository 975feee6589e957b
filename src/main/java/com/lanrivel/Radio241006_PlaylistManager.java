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
 * This is an {@link IntentService}, that manages asynchronous operations for
 * loading, expanding and saving a radio channel {@link Playlist}.
 */
public class Radio241006_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.lanrivel.Radio241006.PlaylistManager.";
	public static final String PREFS_NAME = "com.lanrivel.Radio241006.PlaylistManager"; // name of the "shared preferences" file
	/**
	 * Action names are the prefix plus "action.X", so ACTION_LOAD is
	 * "com.lanrivel.Radio241006.PlaylistManager.action.LOAD"; senders must use these
	 * constants exactly.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** The prefix for broadcast intent actions. */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";

	/**
	 * Extras use their own prefix, without the Radio241006 segment, so an extra key cannot be
	 * rebuilt from the action prefix.
	 */
	public static final String EXTRA_PREFIX = "com.lanrivel.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

	/**
	 * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread, so
	 * it must stay volatile.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/** Status of the most recent playlist-related operation */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Holds a reference to the currently-active loader. */
	private volatile Playlist.PlaylistLoader loader;
	/** Holds a reference to a currently-active expander. */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Constructs a new Radio241006_PlaylistManager.
	 */
	public Radio241006_PlaylistManager() {
		// IntentService names its worker thread with this, and that thread handles intents one at
		// a time in arrival order.
		super("Radio241006_PlaylistManager");
	}

	/**
	 * Creates an intent that, when used in a call to {@link android.content.ContextWrapper#startService(Intent)},
	 * causes an {@link Radio241006_PlaylistManager} to be created (if necessary) and
	 * an action to load a {@link Playlist} to be invoked from the
	 * {@link #onHandleIntent(android.content.Intent)} method.
	 *
	 * @param context The context from which to obtain application-specific resources.
	 * @param filename The filename to use for the desired playlist.
	 * @return An Intent that may be passed to {@link android.content.ContextWrapper#startService(Intent)}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio241006_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero (0) disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** The most-recently loaded "current" playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Loads the playlist identified by filename and returns it, unless the
	 * filename being loaded has a timestamp that is older than the
	 * specified maximum age, in which case <code>null</code> is returned.
	 * 
	 * @param filename The base name of the file that contains the playlist that is to be loaded.
	 * @param maxAgeMillis The maximum desired age of the playlist, expressed in milliseconds.
	 *                     If zero (0) is specified, no check for age of data is performed.
	 * @return the Playlist if it was loaded and conforms to the specified maximum age,
	 *         otherwise <code>null</code>.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result=null;
		// Kept in a field so onStartCommand and onDestroy can mark the running load as cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before the read. With a 24-hour limit of 86,400,000 ms, a file
				// stamped 25 hours earlier gives 90,000,000 ms and is STALE, so null is returned.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long elapsedTimeMillis = currentTimeMillis - loader.timestamp;
					// A limit of zero or less turns the age check off. A negative elapsed time,
					// meaning a timestamp in the future, counts as stale.
					if (maxAgeMillis <= 0L || (elapsedTimeMillis >= 0L && elapsedTimeMillis <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException ex) {
				// Both failure paths leave the result null, and the caller then broadcasts
				// NOT_LOADED carrying this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns the prefix for Radio241006_PlaylistManager's (internal) {@link Intent}s.
	 *
	 * @return The prefix (String) constant for the Radio241006_PlaylistManager's {@link Intent}s 
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A synchronous method for setting the current playlist.
	 *
	 * @param playlist a Playlist to be used as the new "currently active" Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Saves the given playlist under the given fileName.
	 *
	 * @param playlist The playlist to be saved to the given fileName.
	 * @param fileName The name of the file in which the playlist is to be saved.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name writes nothing, sets ERROR_SAVING and broadcasts
		// an error.
		if (playlist == null || fileName == null || "".equals(fileName) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the save task, and onDestroy leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}		
		}
	}
	
	/**
	 * Sets the current status of the Radio241006_PlaylistManager.
	 *
	 * @param status The new status of the manager.
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is mirrored into shared preferences under "STATUS" so the static
		// isLoading/isSaving checks can read it from any context. commit() writes it synchronously
		// before any broadcast that follows.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is taken from the current field, so call setStatus before this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Determines whether a {@code Playlist} expansion operation is currently in progress.
	 *
	 * @param contextWrapper A {@code ContextWrapper} from which Preferences may be obtained.
	 * @return <code>true</code> if a {@code Playlist} expansion operation is currently in progress.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// EXPANDING also counts as loading and as saving in the checks below.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * Returns the "current" {@code Playlist}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines whether a {@code Playlist} loading / expansion operation is currently in progress.
	 *
	 * @param contextWrapper A {@code ContextWrapper} from which Preferences may be obtained.
	 * @return <code>true</code> if a {@code Playlist} loading / expansion operation is currently in progress.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * Determines whether a save (or expansion) operation is currently in progress.
	 *
	 * @param contextWrapper A {@code ContextWrapper} from which Preferences may be obtained.
	 * @return <code>true</code> if a saving or expansion operation is currently in progress.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	

	/**
	 * Returns the current status of the PlaylistManager.
	 *
	 * @param contextWrapper A {@code ContextWrapper} from which Preferences may be obtained.
	 * @return The current status of the PlaylistManager.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The stored value outlives the service, so these checks report the last status written,
		// even after the service has stopped.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored name is not a PlaylistStatus constant, so renaming
				// constants breaks reading older stored values.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside this app's process. Receivers must register with
		// LocalBroadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish, while a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit is 24 h = 86,400,000 ms. createLoadIntent
				// always supplies 0, which disables the check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Was this load operation cancelled? A playlist that did load has already
					// gone to AudioService, so it stands.
					if (playlist == null && (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Broadcast either LOADED or NOT_LOADED, depending on load result
						if (playlist != null) {
							if (playlist != null) {
								Intent successIntent = new Intent();
								successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								successIntent.putExtra(EXTRA_FILENAME, filename);
								successIntent.putExtra(Radio241006_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(successIntent);
							}
						} else {
							Intent failIntent = new Intent();
							failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							failIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							failIntent.putExtra(EXTRA_STATUS, status.name());
							failIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(failIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist, so a LOAD or
				// setCurrentPlaylist must come first. A LOAD queued earlier finishes first because
				// intents run in order.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied, because getStringArray fails on an
					// id of 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME); // used only when saving after expanding
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Resources resources;

					// Was this expand invocation cancelled?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
					else if (sourcePlaylist != null && (resources = getResources()) != null
							&& (expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name)) != null) {
						final String[] filenames = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Copy source playlist settings to the expander
						expander.path = sourcePlaylist.folder;
						expander.expandMode = sourcePlaylist.expandMode;
						expander.playbackOrder = sourcePlaylist.playbackOrder;
						expander.repeatMode = sourcePlaylist.repeatMode;
						// Expand the playlist
						expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
					}
					// Cancellation requested from the main thread during expand() is detected only
					// after expand() returns.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast the results: the new playlist that has been built
						if (expandedPlaylist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist, so a later SAVE or EXPAND works on
							// the expanded result.
							currentPlaylist = expandedPlaylist;
							successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(successIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and SAVED.
						if (doSave) savePlaylist(expandedPlaylist, filename);
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle a request to cancel the current operation
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread, so the running task is flagged at once instead of
			// waiting behind it in the queue.
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null) expander.cancel();

			// Ending the service also runs onDestroy, which cancels any pending or running
			// expander as well.
			stopSelf();
		}

		// The cancel intent is still queued as usual, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
