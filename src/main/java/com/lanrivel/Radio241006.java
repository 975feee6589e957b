/*
 * Runs the radio playlist screen. It lists stations in a RecyclerView, binds AudioService for
 * playback and AudioCacheService for download state, and mirrors the player in the play, pause and
 * stop buttons, a title line and a time counter that blinks while paused. The Playlist is either
 * built at once from array resources or, when Playlist.isExpandable says so, loaded or expanded by
 * Radio241006_PlaylistManager, whose broadcasts swap in a new Playlist and hand it to the service.
 * onStart binds both services and registers the local broadcast receivers, and onStop undoes that.
 * Context and options menus act on playlist indexes: track info lookups through managed dialogs 2
 * and 3, setting a ringtone, notification or alarm sound behind two permission steps, sharing, and
 * cache downloads.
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
import android.content.res.AssetFileDescriptor;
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

/**
 * The activity is its own listener for playlist row clicks, row context menus and the control
 * buttons. onCreate passes this to the buttons and refreshTrackList passes it to the
 * PlaylistAdapter, so row and button actions land in methods of this class.
 */
public class Radio241006
        extends AndromoActivity
        implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener {
    private static boolean enabled = true;
    /**
     * Static, so one resolver is shared by all instances; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    /**
     * Resolved through AppLabel in onCreate and used to build the fallback share text when an item
     * gives none.
     */
    int appLabelResId = -1;
    /**
     * The list this screen shows and plays from. It is replaced when the playlist manager
     * broadcasts a loaded or expanded list. When the bound service already holds a list with the
     * same content, the activity adopts the service's instance, so both sides share its current
     * index and state.
     */
    private Playlist playlist;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Clicks and broadcasts can
     * arrive before the connection completes, which is why nearly every use checks it for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true, track 0 is played once both the service and the playlist are present.
     * onServiceConnected and refreshTrackList clear it after acting, so it fires at most once.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * permissionRequest and pendingTrackIndex remember which sound type (1 ringtone, 2
     * notification, 3 alarm) and which playlist index a permission prompt is for. This lets the
     * action resume from onRequestPermissionsResult or onActivityResult. -1 means nothing is
     * pending, and both are reset to -1 when a prompt is answered, declined or cancelled.
     */
    private int permissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * The last text put on the title line. It is kept even when the view is missing, so
     * onSaveInstanceState can save it. The receivers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheControl audioCacheControl;
    /**
     * Started each time the cache service connects and cancelled in onStop. A new instance is
     * needed per run because an AsyncTask executes only once.
     */
    private Radio241006.AudioCacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo strings are what dialog 2 displays. setTrackInfo fills them, onPrepareDialog
     * shows each non-empty one, and they are saved and restored so a recreated dialog shows the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is in progress, set in onContextItemSelected and read when dialog
     * 3 is prepared. If it is non-null at save time, onCreate loads an expandable list with a zero
     * age limit.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup. It is cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed, and nulled once a result is shown.
     */
    InfoTask infoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals it skips the network lookup and gets
     * an empty StationInfo. volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources. It
     * decides whether onStop saves the list to file and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item. It is null before the menu exists or when the refresh action
     * was removed; starting and stopping the refresh indicator go through it.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh indicator was requested before the menu existed; onCreateOptionsMenu
     * then starts it. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from when dialog 2 is shown until its OK button or a cancel. onPrepareDialog fills the
     * dialog only while it is true, and onSaveInstanceState saves the scroll position only then.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's text. It is saved on recreation and reapplied after
     * layout; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current toast
     * instead of queuing another one.
     */
    private android.widget.Toast toast;
    /**
     * controlColor tints the control buttons and texts. applyColors sets it and accentColor, which
     * comes from the toolbar theme or else equals controlColor.
     */
    private int controlColor;
    private int accentColor;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; bindRequested is
     * true from the bindService call until onStop. onStop unbinds when either is set, so a bind
     * that never connected is still released. onStart skips binding while bindRequested is true,
     * so the connection is not bound twice.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These flags gate both the context-menu entries that onCreateItemContextMenu adds and the
     * handling of those entries in onContextItemSelected. An entry can't act while its flag is
     * false.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When false, the share action is removed from the options menu.
     */
    private boolean shareMenuEnabled;
    /**
     * Phase of the blinking time text, flipped on every blink tick.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Track info
     * results are posted through it so the dialog work runs there.
     */
    private final Handler handler;
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is read only on a
     * fresh start, not on recreation. Whichever of onServiceConnected or refreshTrackList finds
     * both the service and the playlist first uses it and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * playerConnection and cacheConnection are the bindings for AudioService and
     * AudioCacheService. Each is built once in the constructor and reused for every bind and
     * unbind, because unbindService needs the same object that bindService got.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the paused-state blink of the time text by running its runnable repeatedly between
     * start and stop.
     */
    private BlinkTimer blinkController;
    /**
     * A once-a-second tick that updates the seek bar and time text from the service's position. It
     * reposts itself only while the service is playing, so the loop ends on its own when playback
     * stops.
     */
    private Runnable progressRunnable;

    /**
     * Only sets field defaults and builds the callbacks; views and services are not touched until
     * onCreate and onStart.
     */
    public Radio241006() {
        this.controlColor = -536870913;
        this.accentColor = -536870913;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect: record the service, refresh the controls, start blinking if this playlist is
        // paused, reconcile playlists, then run any pending autoplay. Reconciling comes before
        // autoplay because playTrack hands the activity's playlist to the service.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder hands out the service through serviceRef, whose result can be null;
                // the steps below check audioService before using it.
                ServiceBinder binder = (ServiceBinder) iBinder;
                Radio241006.this.audioService = (AudioService) binder.serviceRef.get();
                Radio241006.this.serviceBound = true;
                // Refreshes title, time and buttons from whatever the service was already doing
                // when the screen connects.
                Radio241006.this.updateProgress();
                if (Radio241006.this.audioService != null) {
                    // If the service sits paused on this playlist, the time text starts blinking
                    // at once rather than waiting for the next state broadcast.
                    boolean onThisPlaylist = Radio241006.this.isServiceOnThisPlaylist();
                    if (onThisPlaylist) {
                        AudioService.PlayerState state = Radio241006.this.audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (Radio241006.this.blinkController != null) {
                                Radio241006.this.blinkController.start();
                            }
                        }
                    }
                }
                // A service with no list, or an empty one, is given this playlist. A service
                // holding a list with the same content keeps its instance, and the activity adopts
                // it so the adapter shows the live current index and state. A service playing some
                // other list is left alone.
                if (Radio241006.this.playlist != null && Radio241006.this.audioService != null) {
                    Playlist serviceList = Radio241006.this.audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        Radio241006.this.audioService.setPlaylist(Radio241006.this.playlist);
                        Radio241006.this.audioService.playerType = 3;
                        Radio241006.this.audioService.setAutoPlay(false);
                    } else if (Radio241006.this.playlist.isSameAs(serviceList)) {
                        Radio241006.this.playlist = serviceList;
                        Radio241006.this.audioService.playerType = 3;
                        Radio241006.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio241006.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // An explicit track index wins over the generic autoplay flag. Both are
                    // cleared so a later reconnect does not replay the track.
                    if (Radio241006.this.autoPlayTrack >= 0) {
                        Radio241006.this.playTrack(Radio241006.this.autoPlayTrack);
                        Radio241006.this.autoPlayTrack = -1;
                        Radio241006.this.autoPlayPending = false;
                    } else if (Radio241006.this.autoPlayPending) {
                        Radio241006.this.playTrack(0);
                        Radio241006.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag changes; onStop still unbinds because bindRequested stays
                // set.
                Radio241006.this.serviceBound = false;
            }
        };
        // On connect, the cache file is selected and the per-screen cache file is merged before
        // the sync task runs, so the task sees the merged entries.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                ServiceBinder binder = (ServiceBinder) iBinder;
                Radio241006.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
                Radio241006.this.cacheBound = true;
                Radio241006.this.audioCacheService.selectCache("audio_cache.dat");
                Radio241006.this.audioCacheService.mergeAndDelete("Radio241006_cache.dat");
                // A fresh task is made here because an AsyncTask instance can be executed only
                // once.
                Radio241006.this.cacheSyncTask = new Radio241006.AudioCacheSyncTask();
                // Set before execute because doInBackground reads all its data through this field.
                Radio241006.this.cacheSyncTask.activity = Radio241006.this;
                Radio241006.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // The cache control reference is dropped together with the bound flag.
                Radio241006.this.cacheBound = false;
                Radio241006.this.audioCacheControl = null;
            }
        };
        // Each tick does nothing until the time view has been looked up by setTimeText.
        this.blinkController = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio241006.this.timeCurrentView == null) {
                    return;
                }
                // Each tick flips visibility. INVISIBLE keeps the
                // text's space in the layout, so the row does not shift while blinking.
                if (Radio241006.this.blinkOn) {
                    Radio241006.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio241006.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio241006.this.blinkOn = !Radio241006.this.blinkOn;
            }
        });
        // A position of -1 from the service means none is known: it shows as "0:00" and the seek
        // bar is set to -1. The next tick is posted on whichever view exists, the seek bar first.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                int currentPosition;
                if (Radio241006.this.audioService == null) {
                    return;
                }
                if (Radio241006.this.seekBar != null) {
                    currentPosition = Radio241006.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Radio241006.this.seekBar.setProgress(currentPosition);
                        Radio241006.this.setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Radio241006.this.seekBar.setProgress(currentPosition);
                        Radio241006.this.setTimeText("0:00");
                    }
                    // Rescheduling only while playing ends the loop after a pause or stop;
                    // updateProgress restarts it when playback resumes.
                    if (Radio241006.this.audioService.isPlaying()) {
                        Radio241006.this.seekBar.postDelayed(Radio241006.this.progressRunnable, 1000L);
                    }
                } else {
                    currentPosition = Radio241006.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Radio241006.this.setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Radio241006.this.setTimeText("0:00");
                    }
                    if (Radio241006.this.audioService.isPlaying()) {
                        Radio241006.this.timeCurrentView.postDelayed(Radio241006.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds share text for one item, wrapped in the listening_to string. After a title, any
     * non-empty artist, album and year are added in parentheses. Examples: title "Song", artist
     * "A", year "1999" gives "Song (A, 1999)"; album "B" alone gives "Song (B)". Without a title,
     * the uri alone is used; with neither, the result is empty.
     */
    private String buildShareText(AudioItem item) {
        // Starts empty, so an item with neither title nor uri returns "" and callers fall back to
        // the app label.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Details go in one bracket, artist first, then album and year, each after ",
                    // ". Without an artist the album leads. With only a year the bracket holds
                    // just it, e.g. "Song (1999)".
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // An item with a uri gets a space and the uri after the title. The title can't be
                // empty here, since this branch requires a non-empty one.
                text = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The listening_to string takes the text as its format argument. An empty text is returned
        // as is so callers can detect it.
        return (text.length() > 0) ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Runs a set-as-sound action behind the external-storage write permission. Without the
     * permission it asks for it, first through a rationale dialog when Android says one should be
     * shown, using type as the request code. It then returns with the pending fields set, and
     * onRequestPermissionsResult finishes the job. With the permission it calls setTrackAs at once
     * and clears the pending fields.
     */
    private void setTrackAsWithPermission(int type, int index) {
        this.permissionRequest = type;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied the permission once without blocking further
            // requests, so the reason is explained before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The stored type
                                    // doubles as the request code, so onRequestPermissionsResult
                                    // can map it back.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio241006.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio241006.this.permissionRequest);
                                        return;
                                    default:
                                        // Any other button, here the negative one, abandons the
                                        // action.
                                        Radio241006.this.permissionRequest = -1;
                                        Radio241006.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio241006.this.permissionRequest = -1;
                                Radio241006.this.pendingTrackIndex = -1;
                            }
                        });
                // The pending fields stay set while the dialog waits for an answer.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Type 1 maps to RingtoneManager.TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
        // TYPE_ALARM; other values do nothing.
        switch (type) {
            case 1:
                this.setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setTrackAs(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Called from the stream-info listener and for a stream isNewHtml skips. infoTask and
     * trackInfoItem are cleared first, so onSaveInstanceState no longer saves a finished lookup.
     * The dialog work is posted to the handler rather than done inside the callback.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards the progress dialog, so the next showDialog(3) builds
                    // a new one and runs onPrepareDialog again.
                    Radio241006.this.removeDialog(3);
                    Radio241006.this.setTrackInfo(item, info);
                    // New content starts at the top; only a recreated dialog restores a saved
                    // scroll position.
                    Radio241006.this.trackInfoScrollY = 0;
                    Radio241006.this.showingTrackInfo = true;
                    Radio241006.this.showDialog(2);
                    Radio241006.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to both the activity's playlist and the service's, which can be separate
     * objects. The enum name is stored under PLAYLIST_MODE in the shared
     * com.lanrivel.AudioActivity preferences, where getPlaybackOrder looks first. A null or empty
     * message shows no toast; the options menu passes null.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder order, String message) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = order;
        }
        Playlist serviceList;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.playbackOrder = order;
        }
        SharedPreferences preferences = this.getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously before returning, so the new order is stored by the
                // time the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same shape as setPlaybackOrder, except that the service is updated through setRepeatMode
     * rather than by setting its playlist's field, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = this.getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the trackInfo strings from an item and an optional StationInfo. With station data, the
     * title gets the station description after a blank line. The status block then lists online
     * state, current and unique listeners, peak, maximum and bitrate, one per line; without
     * station data only the title is set. Artist, album and year are blanked here, so values from
     * an earlier file lookup don't show for a stream.
     */
    private void setTrackInfo(AudioItem item, StationInfo info) {
        String shoutcast;
        // The empty StationInfo is compared by identity, because showTrackInfo is handed
        // StationInfo.empty() when the lookup was skipped.
        if (info != null && info != StationInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // For title "Jazz" and description "Live", the dialog title becomes "Jazz", two line
            // separators, then "Live".
            this.trackInfoTitle = info.getDescription().length() > 0
                    ? item.title + separator + separator + info.getDescription()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Dismissing
     * with back or a touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service is on this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isServiceOnThisPlaylist();
        // Views are looked up once and cached; a layout without the button is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null uri counts as new; a null uri never does.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Used from Build.VERSION_CODES.M on, when Settings.System.canWrite is false. The OK button
     * opens the system screen for this app's write-settings grant with request code 50.
     * onActivityResult checks the grant on return and, if it was given, resumes through
     * setTrackAsWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.permissionRequest = type;
        this.pendingTrackIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lanrivel"));
                                Radio241006.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                Radio241006.this.permissionRequest = -1;
                                Radio241006.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio241006.this.permissionRequest = -1;
                        Radio241006.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the playback position. If the service holds a
     * different instance than this.playlist, that list must have the same content, or nothing
     * changes. Its current index is reused when it still points at the playing item; otherwise the
     * playing item is looked up in newPlaylist, first as an item and then by uri. The player state
     * is copied over as well. A service with no list simply receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.isSameInstance(this.playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // Example: the service's index 4 no longer holds its current item. If that
                    // item is found at index 2 of newPlaylist, index 2 becomes current there. If
                    // it is found nowhere, the index stays -1 and isValidIndex leaves
                    // newPlaylist's own index as it was.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs even when the service already holds this.playlist, so the list shows the
                // real player state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Empty and null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the control and accent colors and applies them. A color of -1 means take the text color
     * of the toolbar theme; if no toolbar theme is set, controlColor keeps its previous value. The
     * accent starts as the control color and is replaced by the theme's accent when a theme
     * exists. Play, pause and stop icons are tinted with SRC_IN, which keeps their shape and
     * replaces their color, and the title and time texts take the same color.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.accentColor = this.controlColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.controlColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * item isn't a live stream and, for a ringtone, that the device has telephony. Each failed
     * check shows a long toast and stops. Otherwise SetRingtoneService is started with the item,
     * the playlist folder and the RingtoneManager type, and it reports back by broadcast.
     */
    private void setTrackAs(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // getSoundTypeName names the type in the message; it accepts only the
                        // three RingtoneManager types used in this class.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.lanrivel.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up on first use and cached; unlike the title view and seek bar,
     * onStop does not clear it.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Marks index as current on the activity's playlist. Then, if the adapter has that row and a
     * service is known, it gives the service this playlist and starts it with the play action and
     * TRACK_INDEX. startService comes before any bind so the service keeps running after
     * unbinding. If not bound, it binds and onServiceConnected refreshes the controls; otherwise
     * updateProgress does it now.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lanrivel.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next updateProgress read the service's
            // now-playing text again, since it sets the title only when this field is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            this.updateProgress();
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text still reaches
     * onSaveInstanceState. The view is looked up once and cached until onStop clears it.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display names;
     * any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. An expander built
     * without resources is registered as the manager's current playlist; it carries the path,
     * order, repeat mode and owner. The array ids travel as extras, with the JSON file name and a
     * flag to save afterwards. The manager answers with PLAYLIST_EXPANDED or ERROR, whose handlers
     * in PlaylistManagerReceiver stop the refresh indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanrivel.Radio241006.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio241006_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio241006/radio_playlist_838999_700909_241006";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = this.getPlaybackOrder();
        // Repeat starts OFF here, and the receiver sets OFF again on the list it gets back.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio241006_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio241006_track_files);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio241006_track_titles);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio241006_track_descriptions);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio241006_track_types);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241006_playlist.json");
        intent.putExtra("com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshIndicator();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on the first call and swapping its
     * playlist afterwards. It then scrolls to the row saved by saveListState, or row 0 when none
     * was saved, and runs any pending autoplay. Autoplay happens only when the service is stopped,
     * or paused on a different list, since && binds tighter than ||. autoPlayTrack is reset either
     * way.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio241006));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Example: the service is paused with samePlaylist true. isStopped is false and
                // (true && false) is false, so nothing plays and only the flag is cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A stored PLAYLIST_MODE wins; otherwise the activity's playlist, then the service, then
     * SEQUENTIAL decide. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaybackOrder constant, and it never returns null, so order is null only when nothing was
     * stored.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        String saved = this.getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder order = (saved != null) ? Playlist.PlaybackOrder.valueOf(saved) : null;
        if (order == null) {
            if (this.playlist != null) {
                return this.playlist.playbackOrder;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaybackOrder();
            }
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Saves the first fully visible row, or 0 when NO_POSITION comes back, plus the playlist's
     * state name and current index. getPreferences uses this activity's own preference file, not
     * the shared com.lanrivel.AudioActivity one. refreshTrackList reads listIndex back.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares content through isSameAs, not identity, so a freshly loaded copy of the same list
     * still counts as the service's.
     */
    private boolean isServiceOnThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime grant for writing settings, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as available.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh item's action view at once when the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshIndicator() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    /**
     * Also clears any deferred request, so a later menu creation does not start the indicator.
     */
    private void stopRefreshIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays from this playlist. With a track, it sets the title if
     * the cached title view was cleared and shows the position, or "0:00" for -1. While playing,
     * it also restarts the one-second progress loop. Without a track it shows "0:00". The play and
     * pause buttons are updated either way.
     */
    private void updateProgress() {
        if (this.audioService != null && this.isServiceOnThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing before posting keeps a single pending tick; posting twice would run
                    // two loops and update twice a second.
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes this.playlist as the manager's current playlist, then asks the manager to write it
     * to the JSON file; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.lanrivel.Radio241006.PlaylistManager.action.SAVE", null, this,
                Radio241006_PlaylistManager.class);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241006_playlist.json");
        Radio241006_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio241006_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared resolver with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now present, the pending action restarts and continues with the storage
     * permission check; if not, it is dropped. super still runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.setTrackAsWithPermission(this.permissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist; pause and stop send their actions. Each of these three needs a known
     * service and does nothing otherwise. Prev and next go to the service when it plays this
     * playlist; otherwise only the local current index moves and the list is redrawn, with no
     * playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService == null) {
                return;
            }

            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.lanrivel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            startIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
            this.startService(startIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (this.audioService == null) {
                return;
            }

            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(pauseIntent);
        } else if (id == R.id.stop) {
            if (this.audioService == null) {
                return;
            }

            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
        } else if (id == R.id.prev) {
            if (this.isServiceOnThisPlaylist()) {
                Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                this.startService(prevIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isServiceOnThisPlaylist()) {
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(nextIntent);
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            String msg;
            // Shuffle works as a toggle: SEQUENTIAL switches to SHUFFLE, and any other order
            // switches back to SEQUENTIAL.
            if (this.getPlaybackOrder().equals(Playlist.PlaybackOrder.SEQUENTIAL)) {
                msg = this.getString(R.string.audio_shuffle_is_on);
                this.setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, msg);
            } else {
                msg = this.getString(R.string.audio_shuffle_is_off);
                this.setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, msg);
            }
        } else if (id == R.id.indicator_repeat) {
            String msg;
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
            // the current mode reads as OFF, so a tap sets ONE_TRACK on the service alone.
            switch ((this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    msg = this.getString(R.string.repeating_current_song);
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
                }
                case ONE_TRACK: {
                    msg = this.getString(R.string.repeating_all_songs);
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    break;
                }
                case ALL_TRACKS: {
                    msg = this.getString(R.string.repeat_is_off);
                    this.setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position and its group id the
     * action, which onContextItemSelected decodes. The groups are 6 track info (only when the item
     * exists), 1 ringtone (only with telephony), 2 notification, 3 alarm and 4 share, each behind
     * its allowed flag. A missing playlist or invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneAllowed) {
            if (this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (this.notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist index. An item id of -1 and any
     * unknown group go to the superclass. Every group handled here returns true, even when its
     * checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The info lookup is not started here; onPrepareDialog for dialog 3 reads trackInfoItem
        // and starts it.
        if (groupId == 6) {
            if (this.playlist != null) {
                audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound types first need the system write-settings grant from Build.VERSION_CODES.M
            // on, then the storage permission. Each step can hold the action until its result
            // comes back.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                // Sends the item's share text as plain text with ACTION_SEND; a missing playlist
                // or item shows a toast instead.
                int msg;
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = this.buildShareText(audioItem);
                            // Fallback share text used when buildShareText gives an empty string.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to,
                                        AppLabel.getLabel(this, this.appLabelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            msg = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        msg = R.string.error_no_playlist;
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            default: {
                switch (groupId) {
                    // Group 11 downloads the item and plays it afterwards; live streams and items
                    // that can't be downloaded are skipped without a message.
                    case 11: {
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                // Distinct request codes keep the PendingIntents apart. Android
                                // treats two with the same component, action and code as one even
                                // when their extras differ, and flags 0 would hand back the old
                                // one unchanged.
                                int requestCode = NotificationIds.next();
                                Playlist currentPlaylist = this.playlist;
                                String notificationTitle = audioItem.title;
                                Intent downloadAndPlayIntent = new Intent("com.lanrivel.audio.action.PLAY", null, this, AudioService.class);
                                downloadAndPlayIntent.putExtra("com.lanrivel.extra.TRACK_INDEX", itemId);
                                downloadAndPlayIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    downloadAndPlayIntent.putExtra("com.lanrivel.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                downloadAndPlayIntent.putExtra("com.lanrivel.extra.PLAYLIST_MANAGER_PREFIX", Radio241006_PlaylistManager.getActionPrefix());
                                if (notificationTitle != null && !notificationTitle.isEmpty()) {
                                    downloadAndPlayIntent.putExtra("com.lanrivel.extra.TITLE", notificationTitle);
                                }
                                Intent playlistManagerLoadIntent = Radio241006_PlaylistManager.createLoadIntent(this, "Radio241006_playlist.json");
                                // The play intent carries a second PendingIntent that starts the
                                // playlist manager's load of the JSON file; it gets its own
                                // request code for the same reason.
                                downloadAndPlayIntent.putExtra("com.lanrivel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), playlistManagerLoadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, downloadAndPlayIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent with the autoplay
                                    // extras.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.lanrivel.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.lanrivel.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.lanrivel.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(serviceIntent);
                                    }
                                    Radio241006.getAnalyticsEventName();
                                    this.getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    }
                    // Group 12 only queues the download; group 13 cancels one and needs the bound
                    // cache service.
                    case 12: {
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lanrivel.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        return true;
                    }
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        return true;
                    }
                    // Groups 14 and 15 both play the row.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        Radio241006.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    // Groups 16 and 17 pause or stop, but only when the row is the current track
                    // of the list the service is playing.
                    case 16: {
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                Intent pauseTrackIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(pauseTrackIntent);
                            }
                        }
                        return true;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                Intent stopTrackIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(stopTrackIntent);
                            }
                        }
                        return true;
                    }
                    // Group 18 resets the row's saved progress to 0, and for the current track it
                    // stops playback first. The list redraws only when something was reset.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean updated = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                }
                                updated = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    }
                    // Group 19 deletes the cached file, by a direct call when the cache service is
                    // bound and otherwise by a DELETE intent.
                    case 19: {
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCached(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.lanrivel.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.lanrivel.extra.FROM_URI", audioItem.uri);
                                    this.startService(deleteIntent);
                                }
                            }
                        }
                        return true;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            }
        }
    }

    /**
     * Sets up the views and restored state, then obtains the playlist. Launch extras are read only
     * on a fresh start, so recreation doesn't replay autoplay. If the manager isn't already
     * loading, an expandable list is requested by a LOAD intent and arrives later by broadcast,
     * while a plain list is built from resources and shown at once. If a load is running, its
     * broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio241006_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            controlsStub.setInflatedId(View.NO_ID);
            // Inflation replaces the stub with radio_controls; if it yields nothing, the stub is
            // hidden.
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // R.id.recycler must exist in the layout, because the view is used right away without a
        // null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes don't change its own size, so updates can skip a
        // full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean inConfigChange = false;
        // -1 marks the label id as not yet resolved.
        if (this.appLabelResId == -1) {
            this.appLabelResId = AppLabel.resolve(this);
        }
        // These keys match the ones written in onSaveInstanceState; renaming one on only one side
        // silently restores defaults.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                inConfigChange = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // The restored text is pushed to the title view straight away.
                this.setTitleText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent startupIntent = this.getIntent();
        // The launch intent is read only when there is no saved state.
        if (startupIntent != null && bundle == null) {
            this.autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
            startupIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While a load is running, its broadcast will bring the list, so no second request is
        // made.
        if (!Radio241006_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio241006_track_types, R.array.Radio241006_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is one day, or 0 when the info dialog is being
                // restored or a lookup was pending.
                long maxAge = (this.showingTrackInfo || inConfigChange) ? 0L : DateUtils.DAY_IN_MILLIS;
                // The manager answers LOAD with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED,
                // which makes the receiver call expandPlaylist.
                Intent preloadIntent = new Intent("com.lanrivel.Radio241006.PlaylistManager.action.LOAD", null, this, Radio241006_PlaylistManager.class);
                preloadIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241006_playlist.json");
                preloadIntent.putExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(preloadIntent);
            } else {
                // A non-expandable list is built in place from the four resource arrays with the
                // saved playback order and repeat OFF, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio241006/radio_playlist_838999_700909_241006";
                expander = expander.withResources(this, R.array.Radio241006_track_files, R.array.Radio241006_track_titles, R.array.Radio241006_track_descriptions, R.array.Radio241006_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = this.getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshTrackList();
            }
        } else {
            // On recreation the saved flags are kept; only a fresh start computes them.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio241006_track_types, R.array.Radio241006_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Shows the refresh indicator while an expansion is under way, deferred until the menu
            // exists.
            if (Radio241006_PlaylistManager.isExpanding(this)) {
                this.startRefreshIndicator();
            }
        }

        // The volume keys adjust playback on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface.ROTATION_ constants.
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyColors for the toolbar theme's text color.
        this.applyColors(-1);
    }

    /**
     * Builds the managed dialogs. Dialog 2 shows track info in a view kept in trackInfoView for
     * onPrepareDialog to fill, and its OK button or a cancel clears showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog shown while a lookup runs. Cancelling it cancels the task
     * and discards the dialog so the next lookup starts fresh. onPrepareDialog runs on every show,
     * so content goes there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with a null parent because the dialog supplies its own container.
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio241006.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio241006.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // There is nothing to cancel when the lookup has already finished.
                        if (Radio241006.this.infoTask == null) {
                            return;
                        }
                        Radio241006.this.infoTask.cancel(true);
                        Radio241006.this.infoTask = null;
                        Radio241006.this.trackInfoItem = null;
                        Radio241006.this.removeDialog(3);
                    }
                });

                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the options menu. Share is pinned to the action bar or removed. Refresh is kept
     * only when needRefreshAction is set, and its indicator starts here if it was requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshIndicator();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout after the superclass's delayed-load step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any lookup with interruption, stops the blink timer and drops the service reference;
     * unbinding and receivers are handled in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.blinkController.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the menu actions. goto_current_track only shows the no_current_track toast. Refresh
     * saves the scroll position before expandPlaylist rebuilds the list. The repeat items count as
     * handled only with a playlist. The shuffle items apply their order but leave handled false,
     * so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String msg;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                Radio241006.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    msg = null;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    msg = null;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    msg = null;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                // Share text is the service's now-playing text, unless it is empty or the no_track
                // string, plus the uri of a remote item. If the service has no track, the
                // playlist's current item is described instead. An empty result falls back to the
                // label for appLabelResId.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null) {
                        int length = title.length();
                        if (length > 0) {
                            String noTrack = this.getString(R.string.no_track);
                            boolean b = title.equals(noTrack);
                            if (!b) {
                                String listeningToTitle = this.getString(R.string.listening_to, title);
                                shareText = listeningToTitle;
                            }
                        }
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null) {
                        boolean remote = item2.hasUri();
                        if (remote) {
                            int length2 = shareText.length();
                            if (length2 > 0) {
                                shareText += " ";
                            }
                            shareText += item2.uri;
                        }
                    }
                } else if (this.playlist != null) {
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem item2 = this.playlist.getCurrentItem();
                        shareText = this.buildShareText(item2);
                    }
                }

                int length3 = shareText.length();
                if (length3 == 0) {
                    String appLabel = AppLabel.getLabel(this, this.appLabelResId);
                    shareText = this.getString(R.string.listening_to, appLabel);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                msg = null;
                this.setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, msg);
                break;
            }

            case R.id.shuffle_mode_off: {
                msg = null;
                this.setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, msg);
                break;
            }

            // Stop counts as handled even without a service.
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Runs before each show of a managed dialog. For dialog 3 it starts the lookup for
     * trackInfoItem, and with no item it posts an error. A live stream gets a StreamInfoTask
     * unless isNewHtml rejects its uri, in which case the info is shown with an empty StationInfo.
     * An asset is read through an AssetFileDescriptor, and anything else is fetched by uri. For
     * dialog 2 it fills the sections from the trackInfo strings.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) {
                return;
            }
            final AudioItem item = this.trackInfoItem;
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Radio241006_TrackInfoError(this));
                }
            } else if (item.type.isLive()) {
                if (this.isNewHtml(item.uri)) {
                    // Stored again so onSaveInstanceState keeps it while the stream lookup runs.
                    this.trackInfoItem = item;
                    Radio241006_StationInfoListener callback = new Radio241006_StationInfoListener(this, item);

                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    this.infoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    this.showTrackInfo(item, StationInfo.empty());
                }
            } else {
                this.trackInfoItem = item;
                Radio241006_TrackInfoListener callback = new Radio241006_TrackInfoListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.infoTask = assetTask;
                    try {
                        String name = item.uri;
                        String folder = this.playlist.folder;
                        // Assets live under the playlist folder: folder "Radio241006" and name
                        // "a.mp3" give "Radio241006/a.mp3", while a null or empty folder gives
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup is abandoned and an info
                        // dialog with only title and description is posted, as for an untagged file.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio241006_TrackInfoWithoutTags(this, item));
                        }
                    }
                } else {
                    MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                    this.infoTask = fetchTask;
                    fetchTask.execute(new String[]{item.uri});
                }
            }
        } else {
            // Filled only while the dialog is meant to be visible and its view has been inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title falls back to track_has_no_title.
                titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                        ? this.trackInfoTitle
                        : this.getString(R.string.track_has_no_title));
            }

            View artistLabel = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section (heading, divider line and text) is shown only when its text is
            // non-empty, and is otherwise hidden with GONE so absent fields take no space.
            boolean hasArtist = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
            if (hasArtist) {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumLabel = this.trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            boolean hasAlbum = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
            if (hasAlbum) {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearLabel = this.trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            boolean hasYear = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
            if (hasYear) {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View scLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View scDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView scTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            boolean hasShoutcast = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
            if (hasShoutcast) {
                if (scLabel != null) {
                    scLabel.setVisibility(View.VISIBLE);
                }
                if (scDivider != null) {
                    scDivider.setVisibility(View.VISIBLE);
                }
                if (scTextView != null) {
                    scTextView.setText(this.trackInfoShoutcast);
                    scTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (scLabel != null) {
                    scLabel.setVisibility(View.GONE);
                }
                if (scDivider != null) {
                    scDivider.setVisibility(View.GONE);
                }
                if (scTextView != null) {
                    scTextView.setVisibility(View.GONE);
                }
            }
            View descLabel = this.trackInfoView.findViewById(R.id.description_heading);
            View descDivider = this.trackInfoView.findViewById(R.id.description_line);
            TextView descTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            boolean hasDescription = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
            if (hasDescription) {
                if (descLabel != null) {
                    descLabel.setVisibility(View.VISIBLE);
                }
                if (descDivider != null) {
                    descDivider.setVisibility(View.VISIBLE);
                }
                if (descTextView != null) {
                    descTextView.setText(this.trackInfoDescription);
                    descTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out; scrolling at
                    // once would clamp to the old content height.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView == null) {
                        // Returning here skips nothing, as the description is the last section.
                        return;
                    }
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Radio241006.this.trackInfoScrollY);
                        }
                    });
                }
            } else {
                if (descLabel != null) {
                    descLabel.setVisibility(View.GONE);
                }
                if (descDivider != null) {
                    descDivider.setVisibility(View.GONE);
                }
                if (descTextView != null) {
                    descTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setTrackAsWithPermission and map to ringtone, notification
     * and alarm. On a grant, setTrackAs runs for pendingTrackIndex, and a denial just ends. Other
     * codes go to the superclass. The pending fields are reset for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.permissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh ads when the activity restarts.
        if (this.playlistExpandable) {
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
        // Records that the activity is being kept across a configuration change; onPause resets
        // it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, under the same keys. The lookup item is saved only while a
     * lookup runs. The dialog scroll position is read from the live view only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds AudioService once, and registers the three local receivers and
     * the cache receiver if they aren't registered. It then binds the cache service and refreshes
     * the controls. A null receiver field means unregistered; onStop unregisters and nulls each,
     * so starts and stops stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound) {
            // bindRequested stops a second bind while the first is still connecting;
            // BIND_AUTO_CREATE creates the service if needed.
            if (!this.bindRequested) {
                this.bindRequested = true;
                Intent startIntent = new Intent("com.lanrivel.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
                this.bindService(startIntent, this.playerConnection, BIND_AUTO_CREATE);
            }
        }

        if (this.audioServiceReceiver == null) {
            // The service broadcasts this screen follows: state, now-playing text, position, track
            // change and error.
            IntentFilter filter = new IntentFilter("com.lanrivel.broadcast.STATE_CHANGED");
            filter.addAction("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrivel.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrivel.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrivel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Radio241006.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrivel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanrivel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Radio241006.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrivel.Radio241006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanrivel.Radio241006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrivel.Radio241006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrivel.Radio241006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrivel.Radio241006.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Radio241006.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Cache binding is guarded by cacheBound, which is set in onServiceConnected.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.lanrivel.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.lanrivel.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.lanrivel.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.lanrivel.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.lanrivel.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.lanrivel.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.lanrivel.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.lanrivel.AudioCache.broadcast.SAVED");
            cacheFilter.addAction("com.lanrivel.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.lanrivel.AudioCache.broadcast.CANCELLED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new Radio241006.AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }

        // Draws the current state at once instead of waiting for the first broadcast.
        this.updateProgress();
    }

    /**
     * Reverses onStart. An expandable list is saved unless a save is already running, and the
     * cache sync is cancelled. Both services are unbound and the receivers unregistered. The
     * cached title view and seek bar are dropped so they are looked up again, and the refresh
     * indicator is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            boolean saving = Radio241006_PlaylistManager.isSaving(this);
            if (!saving) {
                this.savePlaylistToFile();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);

            this.cacheSyncTask = null;
        }
        // Unbinding even when only requested releases a bind that never connected.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshIndicator();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. textColor goes to applyColors,
     * where -1 again means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set in onCreate from R.id.recycler and used by the list-related methods.
     */
    protected RecyclerView recyclerView;

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lanrivel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanrivel.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED install the manager's current list
     * with repeat OFF and the saved playback order, sync it to the service and refresh the view.
     * LOADED also saves it to file and restarts the paused blink. NOT_LOADED starts an expansion,
     * and an ERROR with status ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isLoaded = "com.lanrivel.Radio241006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean replaced = false;
            // replaced is decided before playlist is reassigned, because it compares the service's
            // list with the old activity list; after the swap it would compare with the new one.
            if (isLoaded) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        replaced = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist list = Radio241006_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistToFile();
                    if (replaced) {
                        // replaced can be true only with a known service, so audioService is
                        // non-null here. This covers a service on the old list whose content
                        // differs from the new one, which syncServicePlaylist leaves unchanged.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgress();
                    if (audioService != null && isServiceOnThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
                return;
            }

            boolean notLoaded = "com.lanrivel.Radio241006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            if (notLoaded) {
                expandPlaylist();
                return;
            }

            boolean expanded = "com.lanrivel.Radio241006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            if (expanded) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        replaced = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist list = Radio241006_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (replaced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the indicator even when the manager had no list to give.
                stopRefreshIndicator();
                return;
            }

            boolean saved = "com.lanrivel.Radio241006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean error = "com.lanrivel.Radio241006.PlaylistManager.broadcast.ERROR".equals(action);
            if (!saved && error) {
                String statusText = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException on a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Brings cache entries in line with the files on disk and with the player state.
    final class AudioCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute.
         */
        Radio241006 activity;

        /**
         * Checks each playlist item that has a cache entry. A pinned entry loses its pin when its
         * file is gone, and a DOWNLOADED entry is pinned if its file exists or reset to NONE if
         * not. A QUEUED entry is queued again when auto download is on, and a PLAYING or STREAMING
         * entry that isn't the current track becomes STOPPED. The current track then takes
         * STREAMING, PLAYING or PAUSED from the service. Without a player service only the pin and
         * download checks run; the loop stops early when cancelled.
         */
        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheFiles = CacheSettings.isEnabled();
                boolean queueFiles = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a list the service isn't playing, items are matched against an empty
                    // item instead of the service's current one.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    // With caching disabled, fileExists stays false, so every
                                    // pinned entry is unpinned.
                                    if (cacheFiles && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String path = activity.audioCacheService.getCachedPath(cacheItem.path);
                                        File cached = new File(path);
                                        fileExists = cached.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheFiles && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String path = activity.audioCacheService.getCachedPath(cacheItem.path);
                                        File cachedFile = new File(path);
                                        fileExists = cachedFile.exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    // Counts as a change whether the entry was pinned or reset.
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (queueFiles && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                boolean isPlaying = activity.audioService.isPlaying();
                                if (isPlaying) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    boolean isPaused = activity.audioService.isPaused();
                                    if (isPaused == false) {
                                        // A stopped current track keeps its stored state.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String uri = currentItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (cacheFiles && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String path = activity.audioCacheService.getCachedPath(cacheItem.path);
                                        File cachedFile = new File(path);
                                        fileExists = cachedFile.exists();
                                    }
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheFiles && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String path = activity.audioCacheService.getCachedPath(cacheItem.path);
                                        File cachedFile = new File(path);
                                        fileExists = cachedFile.exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread only when the background pass changed something and
         * wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {

            if (!this.isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring them all unless the service
     * plays this playlist. STATE_CHANGED switches the buttons, blink and time for each state and
     * redraws the list. POSITION_CHANGED moves the seek bar and time. NOW_PLAYING_TEXT_CHANGED and
     * ERROR set the title line.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServiceOnThisPlaylist()) {
                if ("com.lanrivel.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.lanrivel.extra.STATE");
                    intent.getIntExtra("com.lanrivel.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be a PlayerState name; valueOf throws on any other
                    // value or on null.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    // Preparing shows pause straight away and resets the time, so the button
                    // doesn't wait for playback to begin.
                    if (state.equals(AudioService.PlayerState.Preparing)) {
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTitleText(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    } else if (state.equals(AudioService.PlayerState.Stopped)) {
                        // The seek bar is looked up only here; onStop clears it again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title unless it already reads no_track.
                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTitleText("");
                        }
                    } else if (state.equals(AudioService.PlayerState.Playing)) {
                        // updateProgress restarts the one-second loop, which ended while playback
                        // was not running.
                        updateProgress();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    } else if (state.equals(AudioService.PlayerState.Paused)) {
                        // Paused shows play and starts blinking the time.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lanrivel.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.lanrivel.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // A stopped service blanks new text unless the title reads no_track. For
                        // example, with statusText "Song", incoming "Next" becomes "". Null or
                        // empty text shows no_track.
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTitleText(nowPlaying);
                } else if (!"com.lanrivel.broadcast.TRACK_CHANGED".equals(action)
                        && "com.lanrivel.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED gets no handling; an ERROR message, when present, replaces the
                    // title.
                    String message = intent.getStringExtra("com.lanrivel.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }
}
