/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL action intents, and reports each outcome as a local broadcast. Each step records
 * a PlaylistStatus both in a volatile field and in a private SharedPreferences entry, so the
 * static isLoading, isSaving and isExpanding checks can read it without an instance. The playlist
 * from the last successful LOAD or EXPAND is kept in a static field, and EXPAND and SAVE act on
 * whatever it holds. CANCEL is acted on in onStartCommand on the main thread, so it can flag a
 * loader or expander that the worker thread is still running.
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

public class Radio241004_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance. Only a successful LOAD or EXPAND, or setCurrentPlaylist, replaces
	 * it, so a failed operation leaves the previous playlist in place for later EXPAND and SAVE
	 * intents.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL and never cleared, so for the rest of this instance's life every EXPAND
	 * is reported as cancelled, and so is every LOAD that yields no playlist.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save and read from the main thread by onStartCommand and onDestroy
	 * to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Radio241004_PlaylistManager() {
		super("Radio241004_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent whose max age of 0 makes loadPlaylist accept a playlist of
	 * any age, overriding the one-day default.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.lanrivel.Radio241004.PlaylistManager.action.LOAD", null, context,
				Radio241004_PlaylistManager.class);

		intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished without failing and its timestamp is
	 * within maxAgeMillisecs. It returns null otherwise, leaving the reason as STALE, NOT_FOUND or
	 * ERROR_LOADING. For example, with a one-day limit of 86,400,000 ms and a file stamped two
	 * hours before the start, the age is 7,200,000 ms and the status is FRESH.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			PlaylistStatus status;

			try {
				// Captured before loading, so the age is measured from when the load began.
				long startTime_millisecs = System.currentTimeMillis();

				this.loader.load(this, fileName);
				// A cancelled load returns null without setting a status, so the status stays
				// LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// A timestamp later than the start gives a negative age, which fails the range
					// check below unless the limit is 0 or less.
					long ageInMillisecs = startTime_millisecs - this.loader.timestamp;

					/** Make sure that the playlist is both up to date and
					 * is not from a future date.
					 */
					if ((maxAgeMillisecs <= 0)
							|| ((ageInMillisecs >= 0) && (ageInMillisecs <= maxAgeMillisecs))) {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						// The null return sends onHandleIntent down the PLAYLIST_NOT_LOADED
						// branch, carrying STALE as the status.
						setStatus(PlaylistStatus.STALE);

						return playlist;
					}
				} else {
					if (this.loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, since every path through the try returns.
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Every action and broadcast string in this class begins with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.lanrivel.Radio241004.PlaylistManager.";
	}

	/**
	 * Lets callers seed the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio241004_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
	 * without touching storage. Otherwise the loader is replaced by one wrapping the playlist, and
	 * onDestroy leaves it running while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		Intent broadcast = null;

		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcast = new Intent();
				broadcast.setAction("com.lanrivel.Radio241004.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		return;
	}

	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows is sent and before readStatus is next called.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(
				"com.lanrivel.Radio241004.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("STATUS",
						status.name());
				editor.commit();
			}
		}
		return;
	}

	/**
	 * The STATUS extra reads the current field, so callers set the failure status first. File name
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();

		broadcast.setAction("com.lanrivel.Radio241004.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lanrivel.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
			broadcast.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcast.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(broadcast);
		return;
	}

	/**
	 * These static checks read the persisted status rather than the field, so they work from any
	 * ContextWrapper and report the last status written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		// EXPANDING counts as loading here and as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
				"com.lanrivel.Radio241004.PlaylistManager", Context.MODE_PRIVATE);

		if ((settings != null) && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so sending depends on onCreate having run.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/** A save in progress is left to finish.
		 */
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				// The loader is cancelled by setting its state directly, whereas the expander
				// below is told through cancel().
				if (this.loader.isPending() || this.loader.isRunning())
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time. CANCEL reaches it too, but its work
	 * was already done in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();

			if ("com.lanrivel.Radio241004.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist = null;
				Intent broadcast = null;

				// Written before the extras are read, so isLoading reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(
						"com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty file name skips loading and reports ERROR_LOADING.
				if ((fileName != null) && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after loading finishes. A good result has already
					// gone to AudioService, so a cancel that arrives after it does not discard it.
					if ((playlist != null) || (!this.cancelled && ((this.loader == null)
							|| !this.loader.isCancelled())
							&& ((this.expander == null)
									|| !this.expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								broadcast = new Intent();
								broadcast
									.setAction("com.lanrivel.Radio241004.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set only on this success path, so a stale or failed load keeps
								// the previous playlist.
								Radio241004_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", fileName);
								broadcast.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							broadcast = new Intent();
							broadcast.setAction("com.lanrivel.Radio241004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set in loadPlaylist, such as STALE or NOT_FOUND.
							broadcast.putExtra("com.lanrivel.PlaylistManager.extra.STATUS",
									this.status.name());
							broadcast.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", fileName);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						return;
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
			} else if ("com.lanrivel.Radio241004.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// With no current playlist there is nothing to expand, and the error is broadcast
				// with no playlist id.
				Playlist playlist = Radio241004_PlaylistManager.currentPlaylist;

				if (playlist != null) {
					String playlistId;
					Playlist expanded;

					playlistId = playlist.id;

					// Each resource ID defaults to 0 when its extra is absent, and
					// Resources.getStringArray throws NotFoundException for an ID that does not
					// exist.
					int filesResId = intent.getIntExtra("com.lanrivel.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent
							.getIntExtra("com.lanrivel.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty-string test, so the flag can be true with
					// no name. savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName)
							&& intent.getBooleanExtra(
							"com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A CANCEL received before this point stops the expand before any resources
					// are read.
					if (!this.cancelled) {
						if (playlist != null) {
							Resources resources = getResources();

							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (this.expander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// Copies the source playlist's folder and playback settings so
									// the expanded playlist keeps them.
									this.expander.path = playlist.folder;
									this.expander.expandMode = playlist.expandMode;
									this.expander.playbackOrder = playlist.playbackOrder;
									this.expander.repeatMode = playlist.repeatMode;
									expanded = this.expander.expand(files, titles,
											descriptions, trackTypes).build();
								} else {
									expanded = null;
								}
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
						return;
					}
					// A cancel that arrives while expand runs wins over a built result. The result
					// is dropped and currentPlaylist is left unchanged.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before it replaces
						// currentPlaylist and is broadcast.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcast = new Intent();

							broadcast.setAction("com.lanrivel.Radio241004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio241004_PlaylistManager.currentPlaylist = expanded;
							broadcast.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						// Saving starts only after PLAYLIST_EXPANDED is sent, so the status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.lanrivel.Radio241004.PlaylistManager.action.SAVE".equals(action)) {
				// If no playlist has been loaded or expanded, savePlaylist receives null and
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio241004_PlaylistManager.currentPlaylist, intent
						.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME"));
			} else if ("com.lanrivel.Radio241004.PlaylistManager.action.CANCEL".equals(action)) {
				/* Cancelling is handled in onStartCommand. */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, before the superclass queues it, so the
		// flags reach an operation already running on the worker thread. stopSelf then ends the
		// service, and onDestroy repeats the cancellation checks.
		if ((intent != null) && "com.lanrivel.Radio241004.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
