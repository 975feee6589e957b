/*
 * Runs a radio playlist screen. It loads or builds a Playlist from resource arrays, shows it in a
 * RecyclerView through PlaylistAdapter, and controls playback by sending action intents to a bound
 * AudioService. onStart binds AudioService and AudioCacheService and registers local broadcast
 * receivers; onStop saves an expandable playlist, unbinds both services and unregisters the
 * receivers, so each acquire in one must stay matched by a release in the other. Service
 * broadcasts drive the title, elapsed time, seek bar and play/pause buttons, and a BlinkTimer
 * flashes the time while paused. Context menu choices lead to ringtone setting through
 * WRITE_SETTINGS and storage permission steps, sharing, a track info dialog and cache downloads,
 * with pendingRequestType and pendingTrackIndex carrying a ringtone request across those
 * asynchronous steps.
 */
package com.lanrivel;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio241003 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Set as the expander path both in onCreate and in startPlaylistExpand, so a list built here
	 * and a list expanded by the playlist manager start from the same folder.
	 */
	private static final String PLAYLIST_FOLDER = "Radio241003/radio_playlist_838999_700909_241003";
	/**
	 * The one file name used by every playlist load, save and expand request sent to
	 * Radio241003_PlaylistManager and by the load intent passed along with a download; changing it
	 * in only one of those places would make saves and loads use different files.
	 */
	private static final String PLAYLIST_FILENAME = "Radio241003_playlist.json";

	/**
	 * Parent class names come from a string-array resource instead of being listed in code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.lanrivel.R.array.activity_000_classes);
	}

	/**
	 * Static, so a single resolver is shared by every instance of this activity; isParentReachable
	 * asks it about the fixed key material.
	 */
	private static ParentResolver parentChecker = new ParentResolver();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Fixed answers returned to the base class: no custom window colour, not a detail screen, and
	 * a toolbar is shown.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static boolean enabled = true;
	/**
	 * Last swatch colour passed to onToolbarSwatchReady; it becomes the background of the music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * Copy of the text last given to setTrackTitle. It is saved in onSaveInstanceState, restored
	 * in onCreate, and compared with no_track to decide whether a stop or a late now playing
	 * update should blank the title.
	 */
	private String statusText;

	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; it stays null until
	 * the bind completes, which is why almost every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so a sync does not
	 * keep running after the screen stops.
	 */
	private SyncCacheTask cacheSyncTask;
	/**
	 * Tells onStart whether to bind the cache service and onStop whether to unbind it.
	 */
	private boolean cacheServiceBound;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioCacheService audioCacheService;

	/**
	 * -1 means not yet resolved; onCreate fills it once through AppLabel.resolve, and both share
	 * paths use it to fall back to the app label when no track text exists.
	 */
	int appLabelResId = -1;

	/**
	 * True while dialog 2 is shown: showTrackInfo sets it and the dialog's OK and cancel handlers
	 * clear it. It is saved across recreation, and when it was set onCreate asks for the playlist
	 * with a maximum age of zero instead of one day.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, captured from the scroll view in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The info dialog's content lives in these fields rather than in the dialog, so it can be
	 * written to the Bundle and rebuilt by onPrepareDialog after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while progress dialog 3 is open; if a saved copy is
	 * restored, onCreate treats track info as showing.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Fetch task for gettingTrackItem; cancelled when dialog 3 is cancelled and when the activity
	 * is destroyed.
	 */
	InfoTask trackInfoTask;
	/**
	 * Stream url for which isNewHtml returns false, making onPrepareDialog show that stream's info
	 * without requesting station statistics. Declared volatile, so a write on one thread is
	 * visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays say the playlist has to be expanded by the playlist manager
	 * service. It picks between the service load and the direct build in onCreate, and it gates
	 * saving in onStop and the ad refresh in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no specific track was requested, track 0 starts once both the playlist and the
	 * service are available; onCreate sets it false and each consumer clears it after use.
	 */
	private boolean needsAutoPlay;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress was asked for before the menu item existed;
	 * onCreateOptionsMenu expands the item when it finds it, and collapseRefreshAction clears the
	 * flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;

	/**
	 * A ringtone request waiting on a permission step: type 1, 2 or 3 as described at
	 * setRingtoneWithPermission, with the list position in pendingTrackIndex; -1 in either means
	 * nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioCacheControl audioCacheControl;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Created on the first call to showToast and reused afterwards; later calls only replace its
	 * text and show it again.
	 */
	private Toast toast = null;

	/**
	 * Overwritten by applyThemeColor, which also derives controlsAccentColor from it.
	 */
	private int themeColor = -536870913;
	private int controlsAccentColor = -536870913;
	/**
	 * serviceBound is set by the connection callback, while serviceStarting marks a bindService
	 * call that has not connected yet. Together they keep onStart from binding twice and let
	 * onStop unbind a bind that is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags decide which context menu entries are added and which selections are carried
	 * out; of the ringtone, notification, alarm and share entries, only share starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean showShareAction = true;

	/**
	 * Flipped on every blink tick so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity and tied to the thread that creates it, so runnables posted
	 * to it by the track info code run on that thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. Whichever of onServiceConnected and refreshPlaylistAdapter first finds both the
	 * playlist and the service uses it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Links the activity to AudioService and, on connect, reconciles the activity's playlist with
	 * the one the service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We have bound to AudioService, cast the IBinder and get AudioService instance
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// With the flag set, the controls are refreshed from the service, and blinking resumes
			// if the service is paused on this list.
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isServiceOnThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service holds a non-empty list that isSameAs this one, the service's instance
			// replaces the local one so the current index and state shown come from playback; a
			// non-empty unrelated list is left alone. A missing or empty service list is replaced
			// by the local one.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						// Player type 3 and auto-play off are set wherever this class hands a
						// playlist to the service.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A specific requested track takes priority over generic auto-play from track 0;
				// both requests are reset after use so they run only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				} else if (needsAutoPlay) {
					playTrack(0);
					needsAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Links the activity to AudioCacheService and starts a cache sync as soon as the binder
	 * arrives.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We have bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is selected first and mergeAndDelete is then called with this
			// screen's cache file name; SyncCacheTask is started only after both calls, so it
			// reads the cache as they left it.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio241003_cache.dat");
			cacheSyncTask = new SyncCacheTask();
			cacheSyncTask.activity = Radio241003.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the flag lets the next onStart bind again.
			cacheServiceBound = false;
			audioCacheControl = null;
		}
	};

	/**
	 * Each tick toggles the time label; the timer is started when playback pauses and stopped for
	 * the other states and in onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible
						? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, then adds the
	 * url for shareable items. For example, "Song" with album "A" and artist "B" gives "Song (A,
	 * B)". With no title, the url alone is used. The result is wrapped in listening_to, and is
	 * empty when nothing is known.
	 */
	private String buildShareText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String subtitle = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
				if (hasAlbum || hasArtist || hasSubtitle) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasSubtitle) {
							title += ", " + subtitle;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasSubtitle) {
							title += ", " + subtitle;
						}
					} else if (hasSubtitle) {
						title += subtitle;
					}
					title += ")";
				}
				// The url follows the parenthesised part after one space, so "Song" with album "A"
				// and artist "B" and a url becomes "Song (A, B)" followed by a space and the url.
				if (item.hasUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlayingText = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		// An empty result stays empty instead of being wrapped, so callers can tell there was
		// nothing and substitute the app label.
		return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
	}

	/**
	 * Negative positions are ignored; any other position goes straight to playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Remembers the request so onActivityResult and onRequestPermissionsResult can resume it.
	 * requestType 1, 2 and 3 are ringtone, notification and alarm; trackIndex is the list position. Types 1
	 * and 2 equal RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION, but 3 has to be mapped to
	 * TYPE_ALARM (4). The request type doubles as the permission request code.
	 */
	private void setRingtoneWithPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		// The storage permission must be granted before SetRingtoneService is started. When it is
		// missing, either a rationale dialog or the system prompt appears, and the answer comes
		// back in onRequestPermissionsResult with requestType as its code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio241003.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining the rationale clears the pending request so a
										// later permission result or settings return cannot act on
										// it.
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Permission has already been granted
			switch (requestType) {
				case 1:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Here the service starts synchronously, so the pending pair is cleared at once.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Every entry uses its action as the group id and the list position as the item id, which
	 * onContextItemSelected reads back. The track info entry (group 6) needs a real item, and the
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string
					.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(1, position, 0, R.string
					.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string
					.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string
					.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string
					.audio_context_menu_share);
		}
	}

	/**
	 * Clears the fetch state at once and then posts the dialog work to handler, so the info dialog
	 * is built on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final StationInfo stats) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so onCreateDialog
					// builds a new one for the next fetch.
					removeDialog(3);
					String szStats = "";
					// Statistics are used only when stats is not the StationInfo.empty() instance,
					// compared by reference. Then a non-empty station description is placed under
					// the title after a blank line, and five status lines (online state, current
					// and unique listeners, peak, maximum, bitrate) are joined with the platform
					// line separator.
					if (stats != null && stats != StationInfo.empty()) {
						String delimiter = System.getProperty("line.separator");
						if (stats.getDescription().length() > 0) {
							trackInfoTitle = item.title + delimiter + delimiter +
									stats.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						szStats = getString((stats.online != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + delimiter +
								getString(R.string.metadata_current_listeners,
										stats.currentListeners, stats.uniqueListeners) + delimiter +
								getString(R.string.metadata_peak_listeners,
										stats.peakListeners) + delimiter +
								getString(R.string.metadata_max_listeners,
										stats.maxListeners) + delimiter +
								getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = szStats;
					// Artist, album and year are blanked so onPrepareDialog hides those rows; on
					// this path only title, statistics and description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which copies the fields set above into the
					// dialog's views.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Request 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsPermission. The result
	 * code is ignored and canWriteSettings is asked again; if writing is now allowed, the stored
	 * request continues to the storage permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestType,
							pendingTrackIndex);
				}
			} else { // changing settings not permitted
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	/**
	 * Play, pause and stop send the service its own action names as intents and do nothing without
	 * a bound service.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// The service is given this playlist before playing, and the intent carries the
				// playlist's current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.lanrivel.extra.TRACK_INDEX", (playlist != null)
						? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// Previous and next go to the service only when it plays this list; otherwise they
			// move the local current index and redraw the rows without starting playback.
			if (isServiceOnThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isServiceOnThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle switches between the two orders, reading the current order from
			// getPlaylistMode, which prefers the saved preference.
			if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it starts
			// from OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString
							(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString
							(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string
							.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the list position. Cases that end in break
	 * still return true at the bottom; only item id -1 and unknown groups reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			// Ringtone, notification and alarm first need the WRITE_SETTINGS grant; without it the
			// settings screen flow is started and the request resumes in onActivityResult.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else { // changing settings not permitted
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
			}
			break;
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else { // changing settings not permitted
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
			}
			break;
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else { // changing settings not permitted
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
			}
			break;

			// Sharing formats the chosen item with buildShareText and falls back to listening_to
			// with the app label when the item has neither title nor url.
			case 4: {
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String nowPlayingText = buildShareText(item);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										AppLabel.getLabel(this, appLabelResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string
									.error_could_not_get_selected_item, Toast
									.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
			}
			break;
			// Track info opens progress dialog 3, whose onPrepareDialog starts the fetch for
			// gettingTrackItem.
			case 6: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLive();
						gettingTrackItem = item;
						showDialog(3);
					}
				}
			}
			break;
			// Download and play: a PLAY intent for this position, with the playlist id, the
			// manager's action prefix, the title and a PendingIntent that loads the saved playlist
			// file, is wrapped as a service PendingIntent and handed to the cache service with the
			// download request. Live and non-downloadable items are skipped.
			case 11: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						// Each of the two PendingIntents gets its own request code from
						// NotificationIds.next.
						int requestId = NotificationIds.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent intent = new Intent("com.lanrivel.audio.action.PLAY", null,
								Radio241003.this, AudioService.class);
						intent.putExtra("com.lanrivel.extra.TRACK_INDEX", position);
						intent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							intent.putExtra("com.lanrivel.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						intent.putExtra("com.lanrivel.extra.PLAYLIST_MANAGER_PREFIX",
								Radio241003_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.lanrivel.extra.TITLE", title);
						}

						Intent plLoadIntent = Radio241003_PlaylistManager.createLoadIntent(this,
								PLAYLIST_FILENAME);
						intent.putExtra("com.lanrivel.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.next(),
										plLoadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.
								getService(this, requestId, intent, 0);

						if (pendingIntent != null) {
							// A bound cache service gets the download call directly; otherwise the
							// same request is sent as a DOWNLOAD intent that starts the service,
							// with AUTOPLAY true.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true,
										pendingIntent);
							} else {
								Intent intent1 = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent1.putExtra("com.lanrivel.extra.FROM_URI", item.uri);
								intent1.putExtra("com.lanrivel.extra.AUTOPLAY", true);
								intent1.putExtra("com.lanrivel.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent1);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string
								.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			break;
			// Queues a download without playback: a bound service enqueues it, otherwise the
			// service is started with AUTOPLAY false.
			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(item.uri);
							return true;
						} else {
							Intent intent = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lanrivel.extra.FROM_URI",
									item.uri);
							intent.putExtra("com.lanrivel.extra.AUTOPLAY",
									false);
							startService(intent);
							return true;
						}
					}
				}
			}
			break;
			// Cancelling works only through a bound cache service; without one the case falls
			// through and still returns true.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
			}
			break;
			// Groups 14 and 15 both play the selected position.
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when the service is on this list and the position is its
			// current track.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs
						(audioService.getPlaylist()) && playlist.isCurrentIndex
						(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs
						(audioService.getPlaylist()) && playlist.isCurrentIndex
						(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			// Resets stored progress to 0. For the service's current track on this list, playback
			// is stopped first; for any other track only the cache progress is reset. Rows are
			// redrawn only when a reset happened.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean itemReset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex
							(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(position),
									0);
						}
						itemReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(position),
								0);
						itemReset = true;
					}
					if (itemReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;
			// Deletes the cached file directly through a bound cache service, or sends a DELETE
			// intent that starts it.
			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(item.uri);
							return true;
						}
						Intent intent = new Intent("com.lanrivel.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lanrivel.extra.FROM_URI", item.uri);
						startService(intent);
						return true;
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio241003_activity_title);
		// Setup music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is put into the stub before the buttons are looked up, because the
		// play, pause and stop buttons come from radio_controls.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set button listeners
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The list uses a fixed-size LinearLayoutManager; refreshPlaylistAdapter attaches the
		// adapter once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelResId == -1) {
			appLabelResId = AppLabel.resolve(this);
		}

		boolean wasShowingTrackInfo = false;
		// Restores the track info state; an unfinished fetch (a restored gettingTrackItem) counts
		// as showing, which makes the playlist load below ignore cached age.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable
					("GettingTrackInfo");
			if (gettingTrackItem != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString
					("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			// The saved title is put back into the view immediately, before the service
			// reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean
					("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean
					("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean
					("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreating the activity does not repeat
		// the auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsAutoPlay = false;

		// Three cases. Manager idle and list expandable: a LOAD request with a maximum age is
		// sent. Manager idle and not expandable: the list is built here from the resource arrays.
		// Manager already loading: that load is kept and only the refresh progress is shown if it
		// is expanding.
		if (!Radio241003_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array
									.Radio241003_track_types,
							R.array.Radio241003_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is one day. It is passed as 0 instead when track info was showing
				// before recreation.
				long maxAgeMilliseconds = (!showingTrackInfo &&
						!wasShowingTrackInfo)
						? DateUtils.DAY_IN_MILLIS : 0L;
				Intent actionIntent = new Intent("com.lanrivel.Radio241003.PlaylistManager.action.LOAD", null,
						this, Radio241003_PlaylistManager.class);
				actionIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME",
						PLAYLIST_FILENAME);
				actionIntent.putExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMilliseconds);
				startService(actionIntent);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				builder.path = PLAYLIST_FOLDER;
				Playlist.PlaylistExpander tracksBuilder = builder
						.withResources(this, R.array.Radio241003_track_files,
								R.array.Radio241003_track_titles,
								R.array.Radio241003_track_descriptions,
								R.array.Radio241003_track_types);
				// A locally built list takes the saved playback order and always starts with
				// repeat off.
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.playbackOrder = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// After recreation these flags come from the Bundle; only a fresh start works them out
			// here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array
								.Radio241003_track_types,
						R.array.Radio241003_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio241003_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id
				.contentAdLayout));

		Display display = ((WindowManager) getSystemService
				(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the text colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 is the track info view, inflated once and kept in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState; dialog 3 is the cancellable progress dialog shown during a fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			// Cancelling while a task runs stops it and removes the dialog so the next request
			// creates a fresh one.
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return (super.onCreateDialog(id));
	}

	/**
	 * The share item is pinned to the toolbar or removed according to showShareAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction; its reference lets
		// expandRefreshAction show progress, and a request made before the menu existed is carried
		// out here through startProgressWhenReady.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the fetch and stops the blink timer so no late callback updates this screen; the
	 * service reference is dropped after onStop has already unbound it.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			// The shuffle items leave consumed false, so the superclass also receives them after
			// the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			// Share prefers the service's now playing text when it has a track, ignoring the
			// no_track placeholder, plus the current item's url; otherwise the playlist's current
			// item is formatted by buildShareText; failing both, the app label is used.
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasUri()) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}
							nowPlayingText += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem playlistItem = playlist.getCurrentItem();
					nowPlayingText = buildShareText(playlistItem);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							AppLabel.getLabel(this, appLabelResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				consumed = true;
				break;
			// Refresh saves the list position and state first, then rebuilds the playlist through
			// the manager's EXPAND action.
			case R.id.refresh:
				savePlaybackState();
				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			default:
				break;
		}
		if (!consumed) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Saves the scroll position and playback state each time the screen loses focus, so
	 * refreshPlaylistAdapter can restore the scroll later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 2 the title always shows, with track_has_no_title as fallback; each of the
		// five sections (artist, album, year, statistics, description) shows its heading, divider
		// and text only when its field is non-empty, and is hidden otherwise.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new description is laid
							// out, letting the saved offset take effect.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById
									(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch for gettingTrackItem. A stream whose url equals
			// lastBadHtml skips the network request and shows info without statistics. Other
			// streams ask for station info. Assets and other files have their tags read; an asset
			// that cannot be opened shows the item's own title and description.
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewHtml(item.uri)) {
						gettingTrackItem = item;
						Radio241003_StationInfoListener streamListener = new Radio241003_StationInfoListener(this, item);

						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						showTrackInfo(item, StationInfo.empty());
					}
				} else {
					gettingTrackItem = item;
					final Radio241003_TrackInfoListener metadataListener = new Radio241003_TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
						trackInfoTask = assetTask;
						try {
							String assetPath = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							assetTask.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio241003_TrackInfoWithoutTags(this, item));
							}
						}
					} else {
						MetadataFetchTask metaTask = new MetadataFetchTask(metadataListener);
						trackInfoTask = metaTask;
						metaTask.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Radio241003_TrackInfoError(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the request types passed by setRingtoneWithPermission.
	 * pendingTrackIndex holds the list position and becomes the index
	 * argument. Code 3 maps to RingtoneManager.TYPE_ALARM (4), not 3. An empty result array means
	 * the request was cancelled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared for every code, including those passed to the superclass, so
		// one permission answer ends any pending ringtone request.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Ads are refreshed on return only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate reads back. The scroll offset is taken from the view and stored
	 * only while the info dialog is showing; otherwise it is not saved and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Each resource is acquired only if not already held, matching the releases in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Apply preference
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service (start if service is not already running)
		if (!serviceBound && !serviceStarting) {
			// serviceStarting covers the time until onServiceConnected sets serviceBound.
			serviceStarting = true;
			Intent intent = new Intent("com.lanrivel.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrivel.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrivel.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrivel.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrivel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrivel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanrivel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrivel.Radio241003.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lanrivel.Radio241003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanrivel.Radio241003.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanrivel.Radio241003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanrivel.Radio241003.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The cache service is bound on every start, and its connection starts SyncCacheTask.
		if (!cacheServiceBound) {
			bindService(new Intent("com.lanrivel.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrivel.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanrivel.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.lanrivel.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanrivel.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanrivel.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanrivel.AudioCache.broadcast.ERROR");
			filter.addAction("com.lanrivel.AudioCache.broadcast.SAVED");
			filter.addAction("com.lanrivel.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanrivel.AudioCache.broadcast.CANCELLED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// Refreshes the controls if the service is already bound; otherwise onServiceConnected
		// does so on connect.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable) {
			if (!Radio241003_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from service
		if (serviceBound || serviceStarting) {
			// This also unbinds a bind that has not connected yet, which is why serviceStarting is
			// checked.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		// Deregister broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The title and seek bar references are dropped; setTrackTitle looks the title view up
		// again on next use.
		trackTitleView = null;
		seekBar = null;
		collapseRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the controls background as it was; a textColor of -1 makes
	 * applyThemeColor fall back to the toolbar theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for ringtones a phone radio; each failure shows a toast. ringtoneType must be
	 * one of the three RingtoneManager types, since getRingtoneTypeName throws for any other
	 * value.
	 */
	private void startSetRingtoneService(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string
										.unable_to_set_live_stream, getRingtoneTypeName
										(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string
										.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Radio241003.this, SetRingtoneService.class);
					intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.lanrivel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string
						.error_could_not_get_selected_item, Toast
						.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string
							.unable_to_set_no_external_storage, getRingtoneTypeName
							(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the playlist's current index, then takes the item from the adapter; with no adapter, no
	 * item or no bound service nothing is sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			// The PLAY intent carries only the index; the playlist itself was handed over by
			// setPlaylist just above.
			intent.putExtra("com.lanrivel.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing trackTitleView makes updatePlaybackUi rewrite the title with the service's
			// now playing text.
			trackTitleView = null;
			// If the service is not bound, the same intent is used to bind, and onServiceConnected
			// refreshes the controls.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list and saves it under REPEAT_MODE in the
	 * shared AudioActivity preferences; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (info != null && info.length() > 0) {
			showToast(info);
		}
	}

	/**
	 * Both the local list and the service's list get the order, since they can be different
	 * instances; the saved PLAYLIST_MODE is what getPlaylistMode returns first.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String info) {
		Playlist.PlaybackOrder shuffleMode = mode;
		if (playlist != null) {
			playlist.playbackOrder = shuffleMode;
		}
		Playlist list = (audioService != null) ? audioService.getPlaylist() : null;
		if (list != null) {
			list.playbackOrder = shuffleMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (info != null && info.length() > 0) {
			showToast(info);
		}
	}

	/**
	 * The system settings screen is opened for this package with request code 50, which
	 * onActivityResult matches; declining or dismissing clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string
						.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings
										.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lanrivel"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * False for a null url or for the url stored in lastBadHtml; onPrepareDialog uses it to decide
	 * whether to request station info.
	 */
	private boolean isNewHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Maps the given path to its cache location through the bound service and checks that the file
	 * exists; false when the service is unbound or the path is null or empty.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	// Keeps the service's playlist state in step with a freshly loaded playlist
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// When the service holds a different instance that isSameAs the new list, the playing item
		// is located in the new list: the service's own index if it still holds the current item,
		// else by item equality, else by uri. An unrelated service list makes the method return
		// without changes.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				if (!currentPlaylist.isSameInstance(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int playbackIndex = currentPlaylist.getCurrentIndex();
					if (playbackIndex == -1 || !AudioItem.areSame
							(currentPlaylist.getItem(playbackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playbackIndex = newPlaylist.indexOf(currentItem);
							if (playbackIndex == -1) {
								playbackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							playbackIndex = -1;
						}
					}
					// Example: if the playing item moved from index 4 to 6 in the reloaded list,
					// indexOf gives 6 and that becomes current; if neither lookup finds it, -1
					// fails isValidIndex and the loaded index stays.
					if (newPlaylist.isValidIndex(playbackIndex)) {
						newPlaylist.setCurrentIndex(playbackIndex);
					}
				}
				// The player state is copied even when both lists are the same instance.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still reaches
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * One click listener handles both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener
			                               onClickListener,
	                               DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneName;
	}

	/**
	 * Always yields radio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A color of -1 means take the text colour from the toolbar theme; if that theme does not
	 * resolve (id 0) the previous themeColor stays. controlsAccentColor starts as themeColor and
	 * becomes the theme's accent when the theme resolves. Icons are tinted with SRC_IN, which
	 * keeps their shapes and replaces their colour.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		controlsAccentColor = themeColor;

		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			controlsAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio241003_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * The playlist is handed over through a static setter before SAVE is sent, since the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent actionIntent = new Intent
				("com.lanrivel.Radio241003.PlaylistManager.action.SAVE", null, this,
						Radio241003_PlaylistManager.class);
		actionIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Radio241003_PlaylistManager.setCurrentPlaylist(playlist);
		startService(actionIntent);
	}

	/**
	 * Pause shows only when playing and the service is on this list; in every case exactly one of
	 * the two buttons is visible, with lookups done lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean displayPause = (isPlaying && isServiceOnThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (displayPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (displayPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Every broadcast is ignored while the service plays a different list, so playback from
	 * another screen does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Process broadcast event from playback service
			String action = intent.getAction();

			if (!isServiceOnThisPlaylist()) {
				return;
			}

			if ("com.lanrivel.broadcast.STATE_CHANGED".equals(action)) {
				// Process playback state changed broadcast event
				String extraState = intent.getStringExtra("com.lanrivel.extra.STATE");
				intent.getIntExtra("com.lanrivel.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlayerState name; Enum.valueOf throws for a missing
				// or unknown one.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(extraState);
				switch (playerState) {
					// Stopped resets progress to 0:00, stops blinking with the time left visible,
					// and blanks the title unless it already shows no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string
								.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
					// Paused keeps the shown position and starts the blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
					default:
						break;
				}
				// Rows are redrawn after any state change so the list shows the new playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.lanrivel.broadcast.POSITION_CHANGED".equals(action)) {
				// Process playback position changed broadcast event
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			// An empty text becomes no_track. A non-empty text is blanked when the service is
			// stopped and the title is not already no_track, so a late update does not bring back
			// a title after stopping.
			if ("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Process now playing text changed broadcast event
				String nowPlayingText = intent.getStringExtra("com.lanrivel.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if ("com.lanrivel.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.lanrivel.broadcast.ERROR".equals(action)) {
				// Process error broadcast event from playback service
				String msg = intent.getStringExtra("com.lanrivel.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lanrivel.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}

			if ("com.lanrivel.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlists delivered by Radio241003_PlaylistManager and ends the refresh progress
	 * when expansion finishes or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Process broadcast event from the playlist manager
			String action = intent.getAction();

			// isSameTrackPlaylist is computed before the list is replaced, so it compares the
			// service with the old list; it is also true when the service holds no list, and it
			// can only be true with a bound service.
			if ("com.lanrivel.Radio241003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isSameTrackPlaylist = false;
				if (audioService != null) {
					isSameTrackPlaylist = (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist));
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder mode = getPlaylistMode();
				Playlist currentPlaylist = Radio241003_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					// A loaded list always starts with repeat off and the saved playback order.
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = mode;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					// A loaded list is saved straight back; the EXPANDED branch does not save,
					// because the expand request already asks the manager to save after expanding.
					savePlaylist();
					if (isSameTrackPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// Resume blinking after playlist reloaded
					if (audioService != null && isServiceOnThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}
			// A failed load falls back to expanding the list from the resource arrays.
			if ("com.lanrivel.Radio241003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
				return;
			}
			if ("com.lanrivel.Radio241003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSameTrackPlaylist = false;
				if (audioService != null) {
					isSameTrackPlaylist = (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist));
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder mode = getPlaylistMode();
				Playlist currentPlaylist = Radio241003_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = mode;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					if (isSameTrackPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				collapseRefreshAction();
				return;
			}
			if ("com.lanrivel.Radio241003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			// Of the error statuses, only an expansion error collapses the refresh progress.
			if ("com.lanrivel.Radio241003.PlaylistManager.broadcast.ERROR".equals(action)) {
				String szStatus = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.STATUS");
				if (szStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(szStatus);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						default:
							break;
					}
				}
				return;
			}
		}
	}

	/**
	 * Also clears startProgressWhenReady so a later onCreateOptionsMenu does not expand the item
	 * again.
	 */
	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * If the menu is not built yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void expandRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Does nothing unless the service is on this list. A position of -1 shows 0:00. While playing,
	 * any pending progressUpdater is removed before a new one is posted 1000 ms ahead, so only one
	 * chain of ticks runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isServiceOnThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int timeElapsed = audioService.getPosition();
				setCurrentTimeText((timeElapsed != -1)
						? TimeFormatter.format(timeElapsed) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * A saved PLAYLIST_MODE wins; otherwise the local list's order, then the service's, then
	 * SEQUENTIAL. A saved name that is not a PlaybackOrder constant makes valueOf throw.
	 */
	private Playlist.PlaybackOrder getPlaylistMode() {
		String saved = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		Playlist.PlaybackOrder order = (saved != null) ? Playlist.PlaybackOrder.valueOf(saved) : null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			} else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			} else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * NO_POSITION, when no row is fully visible, is stored as 0. getPreferences is private to this
	 * activity, unlike the shared AudioActivity preferences used for the modes.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState
								.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist afterwards, then scrolls to the
	 * listIndex saved by savePlaybackState.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio241003));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore selected item
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int firstVisibleItem = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
		if (playlist != null && audioService != null) {
			// A requested track is played only while the service is stopped, or while it is paused
			// on a different playlist, so ongoing playback of this list is not restarted. The
			// request is dropped afterwards either way.
			if (autoPlayTrack >= 0) {
				boolean isSameTrackPlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !isSameTrackPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!needsAutoPlay) {
					return;
				}
				boolean isSameTrackPlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !isSameTrackPlaylist) {
					playTrack(0);
				}
			}
			needsAutoPlay = false;
		}
	}

	/**
	 * A list built without resource arrays, using the same settings as onCreate, becomes the
	 * manager's current list; EXPAND then gets the four resource array ids and the file name and
	 * saves when done. The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status collapses it.
	 */
	private void startPlaylistExpand() {
		Intent actionIntent = new Intent
				("com.lanrivel.Radio241003.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Radio241003_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
				this);
		builder.path = PLAYLIST_FOLDER;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio241003_PlaylistManager.setCurrentPlaylist(builder.build());
		actionIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio241003_track_files);
		actionIntent.putExtra("com.lanrivel.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio241003_track_titles);
		actionIntent.putExtra("com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio241003_track_descriptions);
		actionIntent.putExtra("com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio241003_track_types);
		actionIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		actionIntent.putExtra("com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(actionIntent);
		expandRefreshAction();
	}

	/**
	 * Compares with isSameAs rather than identity, so a reloaded copy of the same list still
	 * counts.
	 */
	private boolean isServiceOnThisPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * From API 23 the WRITE_SETTINGS grant is checked at runtime with Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));

		} else { // all permissions granted at install time
			return (true);
		}
	}

	/**
	 * True when no TelephonyManager is available or its phone type is not PHONE_TYPE_NONE; this
	 * hides and refuses the ringtone option on devices without a phone radio.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return !(telephonyManager != null &&
				telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Reads the service position once a second while playing and stops rescheduling itself once
	 * playback stops. It reposts itself on the seek bar when one is held, else on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int timeElapsed = audioService.getPosition();
					if (timeElapsed != -1) {
						seekBar.setProgress(timeElapsed);
						setCurrentTimeText(TimeFormatter.format(timeElapsed));
					} else {
						seekBar.setProgress(timeElapsed);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int timeElapsed = audioService.getPosition();
					if (timeElapsed != -1) {
						setCurrentTimeText(TimeFormatter.format(timeElapsed));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Brings the cache states of the playlist items in line with the files and the player
	final class SyncCacheTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; the background method reads the activity's
		 * playlist and both services through it.
		 */
		Radio241003 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A pinned entry loses its flag when storage is unavailable or the
								// file is gone. A DOWNLOADED entry becomes pinned if its file
								// exists, or is reset to NONE otherwise.
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.path))) {
										activity.audioCacheService.setItemPinned(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
										activity.audioCacheService.setItemPinned(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, a QUEUED entry that is downloadable and
								// not live is enqueued again; a PLAYING or STREAMING entry that is
								// not the service's current item on this list is marked STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item is marked STREAMING or PLAYING while
							// playing and PAUSED while paused; with the service stopped its entry
							// is left as it is.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the pinned and DOWNLOADED checks run; every
					// entry that gets past the skip conditions counts as a change.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setItemPinned(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
										activity.audioCacheService.setItemPinned(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; the redraw is skipped after a cancel or when nothing changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
