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
 * IntentService that handles LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * Status is also written to shared preferences so the static isLoading, isSaving and isExpanding
 * can read it without a service instance.
 */
public class Radio241330_PlaylistManager extends IntentService {

	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loads and saves playlist files.
	 * 
	 * <p>This will be null until the first load or save request has been handled.</p>
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Expands the current playlist with the tracks listed in resource arrays.
	 * 
	 * <p>This will be null until the first expand request has been handled.</p>
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * {@link LocalBroadcastManager} instance used to broadcast all playlist related activity.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Flag set when a cancellation request is received through the 
	 * {@link android.app.Service#onStartCommand(Intent, int, int)} method.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Tracks the lifecycle of the current playlist. 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates a new manager instance.
	 * 
	 */
	public Radio241330_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio241330_PlaylistManager");
	}

	/**
	 * Creates an intent suitable for submitting to {@link android.content.Context#startService(Intent)} 
	 * to load a playlist.
	 * @param context The current context, which will become the containing context for the returned 
	 * {@link Intent}.
	 * @param playlistFile The name of the playlist file.
	 * @return An {@link Intent} suitable for submitting to the {@link android.content.Context} 
	 * method to load the specified playlist.
	 */
	/* package */ static Intent createLoadIntent(Context context, String playlistFile) {
		
		Intent intent = new Intent(
				"com.lanrivel.Radio241330.PlaylistManager.action.LOAD", 
				null, 
				context, Radio241330_PlaylistManager.class);
		
		intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", playlistFile);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent loads the file
		// however old it is. Without this extra, onHandleIntent uses a one-day default.
		intent.putExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
		
	}

	/**
	 * Loads a playlist file. If the file is within the age threshold, its contents are turned 
	 * into a {@link Playlist} object.
	 * 
	 * @param filename The playlist file name 
	 * @param maxPlaylistAgeMillis A playlist file older than this value will not be loaded
	 * @return A {@link Playlist} object or null depending on the parameter values and file availability
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
		
		Playlist playlist = null;
		
		// A new handler is made for every load. onStartCommand and onDestroy cancel through this
		// field from the main thread.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {

			try {
				
				// Age is measured from when loading began, not from when it finished.
				long loadStarted = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancel returns without setting a status; the caller checks isCancelled itself.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Loading was cancelled or did not succeed, return
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
	
				// Example: loadStarted 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
				// which passes a one-day limit of 86,400,000 ms. A negative age (file timestamp
				// later than now) is treated as stale.
				long loadedPlaylistAgeMillis = loadStarted - playlistLoader.timestamp;
				if (maxPlaylistAgeMillis > 0 && 
						(loadedPlaylistAgeMillis < 0 || loadedPlaylistAgeMillis > maxPlaylistAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
			
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
			
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		}
		
		return playlist;
		
	}
	
	/**
	 * Returns the action string prefix for this manager.
	 * @return The action string prefix for this manager.
	 */
	public static String getActionPrefix() {
		
		return "com.lanrivel.Radio241330.PlaylistManager.";
		
	}

	/**
	 * Sets the static current playlist.
	 * @param currentPlaylist The currently loaded playlist.
	 */
	/* package */ static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio241330_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Saves the specified {@link Playlist} to the given file.
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean allClear = true;
		// A missing playlist, or a null or empty file name, ends in ERROR_SAVING and an error
		// broadcast. A null file name adds no FILENAME extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			allClear = false;
		} else {

			// While the status is SAVING, onDestroy leaves the handler running so a write is not
			// cut off.
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// SAVED is stored before the broadcast, so receivers that call the static
					// status readers see it.
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.lanrivel.Radio241330.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					allClear = false; 
				}
			}

			
		}

		if (!allClear) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		}
		
	}

	/**
	 * The field feeds this instance's broadcasts. The preferences copy feeds the static readers.
	 * commit writes synchronously, so the new value is readable as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.lanrivel.Radio241330.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}

	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.lanrivel.Radio241330.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last status set, so callers must set the error status before calling this.
		errorIntent.putExtra("com.lanrivel.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
		
	/**
	 * Returns true if the current playlist is being expanded.
	 * @param contextWrapper A {@link android.content.ContextWrapper} object.
	 * @return True if expansion is underway.
	 */
	/* package */ static boolean isExpanding(ContextWrapper contextWrapper) {
		// EXPANDING is also reported as loading and as saving by isLoading and isSaving.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the currently loaded playlist.
	 * @return The loaded playlist.
	 */
	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true while the playlist manager is loading or expanding a playlist.
	 * @param contextWrapper A {@link android.content.ContextWrapper} object.
	 * @return True if a playlist is being loaded or expanded.
	 */
	/* package */ static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the playlist manager is saving or expanding the currently loaded playlist.
	 * @param contextWrapper A {@link android.content.ContextWrapper} object.
	 * @return True if save or expansion is underway.
	 */
	/* package */ static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the playlist status from shared preferences.
	 * @param contextWrapper A {@link android.content.ContextWrapper} object.
	 * @return The status enum reflecting the current playlist state.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lanrivel.Radio241330.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a stored name that matches no
				// constant. Renaming a PlaylistStatus constant therefore affects values already
				// stored.
				result = PlaylistStatus.valueOf(
						prefs.getString(
								"STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();

		// Every broadcast helper uses this field, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	/**
	 * Cancels loading and expansion that are still in progress.
	 */
	@Override
	public void onDestroy() {

		// A save is never cancelled here. Loads are cancelled by setting the handler's state
		// directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (
				playlistLoader.isPending() || playlistLoader.isRunning())) {
			
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			
			playlistExpander.cancel();
			
		}
		
		super.onDestroy();
		
	}

	/**
	 * Pulls the action string and handles load, expand and save requests.
	 * 
	 * @param intent Playlist action intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			
			String action = intent.getAction();
			
			if ("com.lanrivel.Radio241330.PlaylistManager.action.LOAD".equals(action)) {
				
				// Set before the extras are checked, so isLoading is true from the moment this
				// request starts being handled.
				setStatus(PlaylistStatus.LOADING);
				
			    String playlistFilename = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME");
			    long maxPlaylistAgeMillis = intent.getLongExtra(
			    		"com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			    		DateUtils.DAY_IN_MILLIS);

			    if (playlistFilename == null || "".equals(playlistFilename)) {
			    	
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					
			    } else {
	
				    Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);
				    // Checked after loading. If any cancel flag is set, CANCELLED_LOADING is
				    // reported and currentPlaylist is left unchanged, unless a playlist was read:
				    // that one has already gone to AudioService, so it stands.
				    if (playlist == null && (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
				    		(playlistExpander != null && playlistExpander.isCancelled()))) {
				    	
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						
				    } else if (playlist != null) {
					
						if (playlist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction("com.lanrivel.Radio241330.PlaylistManager.broadcast.PLAYLIST_LOADED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist is replaced only on a successful load.
							currentPlaylist = playlist;
							
							successIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", playlistFilename);
							successIntent.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(successIntent);
							
						}
						
				    } else {
						Intent failureIntent = new Intent();
						failureIntent.setAction("com.lanrivel.Radio241330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING as set by
						// loadPlaylist.
						failureIntent.putExtra("com.lanrivel.PlaylistManager.extra.STATUS", status.name());
						failureIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", playlistFilename);
							
						broadcastManager.sendBroadcast(failureIntent);
						
					}
					
			    }
			    
			} else if ("com.lanrivel.Radio241330.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist existingPlaylist = getCurrentPlaylist();
				if (existingPlaylist != null) {

					String originalPlaylistId = existingPlaylist.id;
					
					// All four array ids must be supplied. The default 0 is not a valid resource
					// id, and getStringArray throws Resources.NotFoundException for it.
					int filesArrayId = intent.getIntExtra(
							"com.lanrivel.PlaylistManager.extra.FILES_RES_ID", 
							0);
					
					int titlesArrayId = intent.getIntExtra(
							"com.lanrivel.PlaylistManager.extra.TITLES_RES_ID", 
							0);
					
					int descriptionsArrayId = intent.getIntExtra(
							"com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
							0);
					
					int trackTypesArrayId = intent.getIntExtra(
							"com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							0);
					
					String fileName = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME");
					// A save happens only when SAVE_AFTER_EXPANDING is true and the name is not
					// empty. A null name still passes this check and then ends in ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(
							"com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
							false);
					
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived before this point skips building altogether.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						
					} else if (existingPlaylist != null) {
						
						Resources res = getResources();
						if (res != null) {
							
							playlistExpander = new Playlist.PlaylistExpander(
									existingPlaylist.id, 
									existingPlaylist.name);
							if (playlistExpander != null) {

								String[] filesArray = res.getStringArray(filesArrayId);
								String[] titlesArray = res.getStringArray(titlesArrayId);
								String[] descriptionsArray = res.getStringArray(descriptionsArrayId);
								String[] trackTypesArray = res.getStringArray(trackTypesArrayId);
								
								// Carry over the remaining settings of the original playlist
								playlistExpander.path = existingPlaylist.folder;
								playlistExpander.expandMode = existingPlaylist.expandMode;
								playlistExpander.playbackOrder = existingPlaylist.playbackOrder;
								playlistExpander.repeatMode = existingPlaylist.repeatMode;
								
								expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								
							}
							
						}
						
					}
					
					// A cancel during building takes precedence over any result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						
					} else {
					
						if (expandedPlaylist != null) {
							
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent successIntent = new Intent();
								successIntent.setAction("com.lanrivel.Radio241330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Replaced before the optional save, so later SAVE requests write
								// the expanded playlist.
								currentPlaylist = expandedPlaylist;
								successIntent.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								
								broadcastManager.sendBroadcast(successIntent);
							}
							if (saveAfterExpand) {
								// Moves the status on from EXPANDED to SAVING and then SAVED or
								// ERROR_SAVING.
								savePlaylist(expandedPlaylist, fileName);
							}
							
						} else if (!cancelled) {
							
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
							
						}
						
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
				
			} else if ("com.lanrivel.Radio241330.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
			    String fileName = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME");
			    // getCurrentPlaylist is null until something has been loaded or expanded. In that
			    // case savePlaylist reports ERROR_SAVING.
			    savePlaylist(getCurrentPlaylist(), fileName);
				
			} else if ("com.lanrivel.Radio241330.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancellation is handled in onStartCommand

			}
			
		}
		
	}

	/**
	 * Cancels loading and expansion when a cancel request arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread even while the worker is busy, so flags set here
		// reach work already in progress.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.lanrivel.Radio241330.PlaylistManager.action.CANCEL".equals(action)) {
				
				this.cancelled = true;
				
				// Cancel the loader and the expander if present
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stopping the service also runs onDestroy, which repeats the cancellation of any
				// pending or running work.
				stopSelf();
				
			}
		}
		// super queues every intent, CANCEL included, for onHandleIntent. Without it no request
		// would be handled.
		return super.onStartCommand(intent, flags, startId);
		
	}

}
