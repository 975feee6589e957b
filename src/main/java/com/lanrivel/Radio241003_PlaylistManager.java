/*
 * Runs playlist load, expand and save jobs as a queued background service and reports each outcome
 * through local broadcasts. Callers send LOAD, EXPAND or SAVE intents, and onHandleIntent handles
 * them one at a time on the worker thread. CANCEL is caught in onStartCommand on the main thread,
 * so it can flag the running loader or expander partway through a job. Each job records its
 * progress through setStatus, which keeps the status in memory and in shared preferences so the
 * static isLoading, isSaving and isExpanding queries can read it from any context. A loaded or
 * expanded playlist is held in the static currentPlaylist, which EXPAND and SAVE then work on.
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

public class Radio241003_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every action and broadcast string; extras use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.lanrivel.Radio241003.PlaylistManager.";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.lanrivel.PlaylistManager.extra.";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Private, so only createLoadIntent sets it; any other LOAD intent falls back to the one-day
	 * default read in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared-preferences file where setStatus stores the status name under PREF_STATUS for
	 * getStatus to read back.
	 */
	private static final String PREFS_NAME = "com.lanrivel.Radio241003.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by loadPlaylist and savePlaylist on the worker thread and cancelled from the main thread
	 * by onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent; the LOAD and EXPAND branches check it to report a cancelled
	 * result.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives this service instance; EXPAND and SAVE read it, and
	 * successful LOAD and EXPAND jobs replace it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Radio241003_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Radio241003_PlaylistManager");
	}

	// A max age of zero disables the age check when loading.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio241003_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// a job that onHandleIntent is still running instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, but onHandleIntent has no branch for it, so it
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish: the loader is cancelled only when the status is
		// not SAVING, while a running or pending expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isPending()) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;
				// defaults to one day
				long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty or missing name fails at once with ERROR_LOADING and an error broadcast
				// that carries no playlist id.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, so a cancelled load reports
					// CANCELLED_LOADING. A flag on the service, the loader or a still-held
					// expander all count. A loaded playlist has already gone to AudioService, so
					// it stands.
					if ((playlist == null) && (this.cancelled || 
						((this.loader != null) && this.loader.isCancelled()) || 
						((this.expander != null) && this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers can fetch it with
							// getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, this.status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing resource id reads as 0.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the follow-up save; a missing (null) one does
					// not, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						(("".equals(filename))
							? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before this job started skips the expansion;
					// expandedPlaylist stays null, so the final !cancelled check sends no
					// ERROR_EXPANDING.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Assigned to the field before expanding, so a CANCEL handled on
								// the main thread can stop it.
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (this.expander != null) {
									String[] audioFiles = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources.getStringArray(trackTypesResourceId);
									// The expander takes the folder and the expand, playback and
									// repeat modes from the current playlist, and the four string
									// arrays supply the tracks.
									this.expander.path = playlist.folder;
									this.expander.expandMode = playlist.expandMode;
									this.expander.playbackOrder = playlist.playbackOrder;
									this.expander.repeatMode = playlist.repeatMode;
									expandedPlaylist =
										this.expander.
											expand(
												audioFiles, 
												titles, 
												descriptions, 
												trackTypes)
											.build();
								}
							}
						}
					}
					// Checked before the result, so an expansion cancelled partway reports
					// CANCELLED_EXPANDING with the starting playlist's id even if build returned a
					// playlist.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before the broadcast and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(resultIntent);
						}
						// The save runs in this same job, so the status moves on from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!this.cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist to expand, the error carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last LOAD, EXPAND or setCurrentPlaylist left; null
				// makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// A new loader for each call, kept in the field so onStartCommand and onDestroy can cancel
		// it.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading, so the time spent reading the file is not added to the
				// age.
				long nowMillisecs = System.currentTimeMillis();
				this.loader.load(Radio241003_PlaylistManager.this, filename);
				// A cancelled loader returns null and leaves the status as it was.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long ageMillisecs = nowMillisecs - this.loader.timestamp;
					// With a positive max age, a timestamp in the future or older than the limit
					// marks the playlist STALE and returns null. Example: under the one-day
					// default, a playlist saved 25 hours ago is 90,000,000 ms old, above
					// 86,400,000, so it is STALE; a max age of 0 skips this test.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches AudioService; STALE ones are dropped.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// of NOT_LOADED can tell the two cases apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Any of these fails before a loader is created, with ERROR_SAVING and an error broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader to write it and stores it in the field, which
			// onDestroy leaves alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(resultIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Kept in memory for onDestroy and this service's broadcasts, and written to preferences
		// for the static queries.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the status is stored before this job moves on or
				// broadcasts.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before broadcastError.
		resultIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(resultIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading as well.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gives the prefix shared by all the action and broadcast strings, including the private error
	 * broadcast.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expand job can end in a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN until a job has stored a status; the stored names come only from setStatus, so
		// valueOf can match them.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
}
