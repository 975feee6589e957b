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
 * The activity is its own click listener for the control buttons and its own row-click and row
 * context-menu listener for PlaylistAdapter, so all three input paths end in methods of this
 * class.
 */
public class Radio241332 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means not resolved yet; onCreate resolves it once with AppLabel.resolve, and both share
     * paths use it to build the fallback text when there is nothing track-specific to share.
     */
    int appLabelResId = -1;

    private static boolean defaultEnabled = true;
    /**
     * One resolver shared by all instances; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate can put it back; the Stopped and now-playing
     * handlers compare it with the no_track string.
     */
    private String statusText;

    /**
     * Pending set-as-sound request: 1 ringtone, 2 notification, 3 alarm, the same codes used as
     * context-menu groups and permission request codes. -1 in both fields means nothing is
     * pending, and each path that ends a request, whether granted, denied or cancelled, puts both
     * back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Row index of the track the pending request is for; it is what setAudioAsType receives once
     * the permission comes back.
     */
    private int permissionItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick successive messages replace the text of the toast on
     * screen instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Swatch color from onToolbarSwatchReady, painted as the background of the control bar.
     */
    private int toolbarColor;
    /**
     * Overwritten by applyThemeColor, which onCreate calls with -1 and onToolbarSwatchReady calls
     * again with the real text color.
     */
    private int controlsTextColor = -536870913;
    /**
     * Recomputed from controlsTextColor on every applyThemeColor call, then replaced by the
     * toolbar theme's accent color when such a theme resolves.
     */
    private int controlsAccentColor = -536870913;

    /**
     * Set when the playback connection delivers the service and cleared on disconnect or in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. Together with serviceBound it decides both
     * whether onStart binds again and whether onStop must unbind, because a bind still in progress
     * has to be undone too.
     */
    private boolean bindPending = false;

    /**
     * These flags decide which entries a row's context menu gets and are checked again when an
     * entry is chosen, so an already open menu cannot run an action that is switched off; the
     * ringtone entry also needs phone service.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action and pins it to the toolbar with
     * an icon, or removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Local broadcasts reach only receivers in this process; all four receivers below register
     * through this instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null while registered: onStart registers only when the field is
     * null and onStop unregisters and nulls it, so repeated starts do not register the same
     * receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Started once the cache service connects and cancelled in onStop, so the background pass does
     * not keep running after the cache service is unbound.
     */
    private CacheSyncTask cacheTask;

    /**
     * Which visibility the next blink tick applies; it flips after each tick.
     */
    private boolean timeVisible = false;

    /**
     * Created on the thread that builds the activity, so posting to it moves dialog work from
     * loader callbacks onto that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated when the track info dialog is created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is only read on
     * a fresh start and is consumed by whichever of onServiceConnected or setupPlaylistView first
     * has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start the first track; an explicit autoPlayTrack takes precedence when both are
     * set.
     */
    private boolean autoPlayPending;

    /**
     * True when the track resources need the playlist manager to build the playlist, which then
     * arrives by broadcast instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item while the menu keeps it, otherwise null; the refresh spinner is shown
     * by expanding its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was asked for before the menu existed, so onCreateOptionsMenu
     * starts it; it is saved in instance state so a rotation during a refresh keeps the request.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    private boolean retainingInstance;

    /**
     * Views are looked up lazily and cached, and null means look up again. playTrack and onStop
     * clear trackTitleView, and updateNowPlaying only rewrites the title while that field is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * The activity's own playlist. The playback service may hold another instance of it or a
     * different playlist, so comparisons go through isSameAs and isSameInstance rather than ==.
     */
    private Playlist playlist;
    /**
     * Set from the binder and cleared only in onDestroy; a disconnect leaves the reference in
     * place, so most callers check it and the service's playlist before use.
     */
    private AudioService audioService;

    /**
     * Used both directly and, when it is null, replaced by start intents to AudioCacheService for
     * download and delete actions.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache connection delivers the service; onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheControl audioCacheControl;

    /**
     * Text for the track info dialog rows, filled by fillTrackInfo and kept in instance state so a
     * recreated dialog shows the same content; an empty or null value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved scroll offset of the info dialog, applied by a post after onPrepareDialog sets the
     * description.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; non-null means a fetch is in progress. It is saved in
     * instance state so that the progress dialog, when shown again after recreation, starts the
     * fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared as soon as showTrackInfo runs.
     */
    InfoTask currentLoader;
    /**
     * A live stream whose uri equals this value skips the stream fetch and shows its info with an
     * empty StationInfo; volatile, so a write from any thread is seen by reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; OK and cancel clear it so onPrepareDialog stops refilling
     * it, and onCreate reads it back from the saved state.
     */
    boolean showingTrackInfo;

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each once
     * and onPrepareDialog fills it each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Binds the activity to the playback service and reconciles playlists once connected: the
     * service's copy wins when it is the same playlist, and the activity's copy goes to the
     * service when the service has none.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service and get() can yield null, which is why
            // each use below checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons first, then starts the paused blink only when the
            // service is paused on this playlist.
            updateNowPlaying();
            if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Same playlist: the service's instance is adopted so current index and player
                    // state come from the service, and the adapter is pointed at it so the list
                    // shows that state.
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it gets ours. A service
                    // holding some other non-empty playlist is left as it is.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit auto-play track wins; the return keeps the first-track request from
                // firing as well.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the last instance.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it selects the shared cache by file name, passes this
     * activity's own cache file name to mergeAndDelete, and only then runs CacheSyncTask to
     * reconcile the playlist with the cache entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio241332_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread through this
            // reference.
            cacheTask.activity = Radio241332.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheBound false stops onStop from unbinding again; audioCacheService keeps its last
            // value.
            audioCacheControl = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time view exists change nothing, not even timeVisible.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied: starting from false, the first tick hides
                // the text and the second shows it.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while playing and writes the position to the seek bar and
     * time text. It reposts itself only while isPlaying() is true, so the chain ends by itself
     * after a pause or stop; a position of -1 means unknown and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio241332.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text changes, and the next tick is posted on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio241332.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text from a track: the title with a parenthesised list of whichever of artist,
     * album and year are non-empty, then the uri. Example: title "Song", artist "A", no album,
     * year "1999" and uri U give "Song (A, 1999) U". With album "B" and year "1999" but no artist
     * it gives "Song (B, 1999) U". With no title the uri alone is used, and with neither the
     * result is empty.
     */
    private String buildShareText(AudioItem item) {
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

                // Parentheses are only added when at least one detail is present, so a bare title
                // stays as "Song".
                if (hasArtist || hasAlbum || hasYear) {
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

                // The title is known to be non-empty here, so the ternary puts one space between
                // title and uri.
                if (item.hasUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is wrapped in the listening_to string, unless the track text is empty.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Runs a set-as-sound request once external storage write permission is settled. Both values
     * are stored first because the rationale dialog, the permission result and the write-settings
     * result all resume from the fields rather than from arguments; when permission is already
     * granted the sound is set at once and the fields are cleared.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        // If not granted yet, the
        // permission still has to be requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform asks for one, which happens
            // after an earlier refusal; otherwise the request goes straight to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // The request is dropped.
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                            break;
                        // The stored request code is reused
                        // so onRequestPermissionsResult can map it back to a sound type.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio241332.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                // The result comes back in onRequestPermissionsResult under the same code, 1, 2 or
                // 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types; any other code falls through to the
            // clearing below without setting anything.
            switch (requestCode) {
            case 1:
                setAudioAsType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAsType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAsType(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
        }
    }

    /**
     * Shows fetched info in place of the progress dialog. currentLoader and trackInfoItem are
     * cleared at once, so cancelling the progress dialog finds no loader and a later save stores
     * no item to fetch again; the dialog swap itself is posted to the handler.
     */
    void showTrackInfo(final AudioItem track, final StationInfo stationInfo) {
        this.currentLoader = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog entirely, so it is not shown
                    // again and does not start another fetch after recreation.
                    Radio241332.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(track, stationInfo);
                    // A fresh result starts at the top; onPrepareDialog scrolls to this offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio241332.this.showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from a track and optional station data. Artist, album and year are
     * blanked here, so their rows stay hidden and only title, station block and description can
     * show.
     */
    private void fillTrackInfo(AudioItem track, StationInfo stationInfo) {
        String shoutcastText;
        // StationInfo.empty() is a shared marker compared by identity. It shows the title alone,
        // with no station block.
        if (stationInfo != null && stationInfo != StationInfo.empty()) {
            // Example: title "Show" with station description "News" gives "Show", two line
            // separators, then "News"; an empty description leaves the title alone.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = stationInfo.getDescription().length() > 0
                    ? track.title + separator + separator + stationInfo.getDescription()
                    : track.title;
            // The station block has five lines joined by the separator: online or offline, current
            // with unique listeners, peak listeners, maximum listeners and bitrate, each formatted
            // from a string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(stationInfo.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stationInfo.currentListeners), Integer.valueOf(stationInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stationInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stationInfo.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stationInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the track itself, also for live streams.
        trackInfoDescription = track.description;
    }

    /**
     * Applies a playback order to the activity's playlist and to the service's playlist, which may
     * be the same object or another one, and stores the order name under PLAYLIST_MODE in the
     * shared "com.lanrivel.AudioActivity" preferences that getShuffleMode reads first. commit
     * writes synchronously. A null or empty message skips the toast, which is how the options menu
     * stays silent.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String message) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = order;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }

        SharedPreferences preferences = getSharedPreferences("com.lanrivel.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: the service gets it through setRepeatMode, the activity's
     * playlist through its field, and the name is stored under REPEAT_MODE in the same preferences
     * file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.lanrivel.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows one of play and pause. Pause appears only when playing is true and the service is on
     * this playlist, so playback of some other playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServiceOnThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or for a null or empty name; otherwise checks whether the
     * cache service's resolved path exists on disk.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * False for a null uri, true for any uri other than lastBadHtml.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used when the app may not modify system settings: it asks first, then opens the system
     * write-settings screen for this package. The answer comes back in onActivityResult under
     * request code 50, which checks the permission again and resumes through
     * setSoundWithPermission with the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.lanrivel"));
                    Radio241332.this.startActivityForResult(intent, 50);
                    break;
                default:
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing the service's
     * position. If the service holds a different instance that matches the new playlist, its
     * current index is carried over; if the service is on some other playlist, nothing changes.
     * When the service has no playlist it simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service still holds the activity's old instance, the index is not
                // carried over and the new playlist keeps its own index.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item is the item actually
                    // playing. Example: index 4 points at an item other than the current item X,
                    // indexOf(X) is -1 and indexOfUri finds X's uri at 7, so the new playlist
                    // moves to 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found stays -1, fails the validity check, and the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied in both matching cases, so the rows can show whether
                // the service is playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The toast is created once with empty text and given new text on each call; null or empty
     * messages show nothing.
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
     * Colors the player controls. -1 means take the text color from the toolbar theme. If no
     * theme resolves, the previous text color is kept.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // ThemeUtils.getThemeResId returns 0 when the toolbar_theme attribute does not resolve
            // to a theme.
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.controlsTextColor = color;
            }
        } else {
            this.controlsTextColor = color;
        }

        // The accent starts as the text color and is replaced by the theme's accent color when a
        // toolbar theme exists.
        this.controlsAccentColor = this.controlsTextColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.controlsAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.controlsTextColor);
        }

        // Only play, pause, stop, title and time are tinted; SRC_IN keeps each icon's shape and
        // fills it with the text color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlsTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlsTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlsTextColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlsTextColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlsTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not live and, for ringtones only, the device has phone service; each failure shows
     * its own long toast. Otherwise SetRingtoneService is started, and setRingtoneReceiver is
     * registered for its RINGTONE_SET and ERROR actions.
     */
    private void setAudioAsType(int itemIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem track;
                if (this.playlist.isValidIndex(itemIndex)) {
                    track = this.playlist.getItem(itemIndex);
                } else {
                    track = null;
                }

                if (track != null) {
                    if (track.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The track itself travels as an extra, together with the playlist folder
                        // and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lanrivel.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves the playback order: a saved PLAYLIST_MODE name wins, then the activity's playlist,
     * then the service, then SEQUENTIAL. A stored name that matches no constant makes valueOf
     * throw, so only names written by setPlaylistMode belong under that key.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        String saved = getSharedPreferences("com.lanrivel.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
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
     * Looks the time view up lazily; without one the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch: the bar background keeps its color but the text color is still
        // applied.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * Plays a row: the playlist's cursor moves first so the service receives a playlist already
     * positioned, then the play action goes out with TRACK_INDEX. Nothing is sent unless the
     * adapter returns an item for the index and the service is known.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        } else {
            track = null;
        }

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lanrivel.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateNowPlaying write the title for
            // the new track.
            this.trackTitleView = null;
            // When not bound yet, the same play intent is used to bind and onServiceConnected
            // refreshes the controls; otherwise they refresh now.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Stores the text as statusText even when no title view exists, so it still reaches the saved
     * state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names used
     * in error toasts; every other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            nameResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameResId = R.string.notification_sound;
            break;
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        case RingtoneManager.TYPE_ALARM:
            nameResId = R.string.alarm_sound;
        }

        return getString(nameResId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion by the manager service: a playlist built by the expander with the
     * stored order and repeat OFF is published through setCurrentPlaylist, and the resource array
     * ids and file name travel with the EXPAND intent. SAVE_AFTER_EXPANDING is set, and the
     * expanded branch of the receiver starts no save of its own.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanrivel.Radio241332.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio241332_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio241332/radio_playlist_838999_700909_241332";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio241332_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio241332_track_files);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio241332_track_titles);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio241332_track_descriptions);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio241332_track_types);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241332_playlist.json");
        intent.putExtra("com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the receiver's PLAYLIST_EXPANDED branch, an ERROR_EXPANDING
        // status or onStop collapses it.
        updateRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll row and then honours a
     * pending auto-play. The adapter is created once and afterwards only pointed at the new
     * playlist.
     */
    private void setupPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio241332));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is what savePreferences stored on the last pause, or 0 when nothing was
            // saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service the auto-play fields stay set for onServiceConnected to use.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist: a service that is playing,
                // or paused on this same playlist, is not interrupted. The request is consumed
                // either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Writes the first fully visible row plus the playlist's player state and current index into
     * this activity's preferences; nothing is written before the layout manager exists.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example on an empty list, and is saved as 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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
     * True only when both are known and the service's playlist matches this one by isSameAs; most
     * controls use it to decide whether service broadcasts and commands apply to this screen.
     */
    private boolean isServiceOnThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 apps need no runtime grant to write system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Forces the time back to visible, since the blink may have stopped on its hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null manager, or any phone type but PHONE_TYPE_NONE, counts as having phone
     * service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view; when the menu is not
     * built yet the request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        boolean startWhenReady;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }

        this.progressWhenReady = startWhenReady;
    }

    /**
     * Collapses the spinner if present and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Zeroes the seek bar and time text; the Stopped broadcast uses it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes title, time and buttons from the service, but only while the service is on this
     * playlist. The title is written only while the cached title view is null, that is on the
     * first call or after playTrack or onStop cleared it.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && isServiceOnThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing first keeps a single updater chain; without it each call would
                    // start one more chain ticking once a second.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Saves the activity's playlist through the manager service. The playlist is handed over
     * through setCurrentPlaylist rather than an extra, and it is set before the service is
     * started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.lanrivel.Radio241332.PlaylistManager.action.SAVE", null, this,
                Radio241332_PlaylistManager.class);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241332_playlist.json");
        Radio241332_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action as the menu group id and the row index as the item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * An invalid index leaves the menu empty, and a null track still gets the sound and share
     * entries under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem track = this.playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio241332_activity_title);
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
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * the permission now granted and a request stored, it resumes through setSoundWithPermission,
     * which still checks storage permission; otherwise the request is dropped. super runs for
     * every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
                    setSoundWithPermission(this.permissionRequestCode, this.permissionItemIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar handler. Play sends the service this playlist and its current index, or 0
     * without a playlist. Previous and next go to the service only when it is on this playlist;
     * otherwise they just move the local cursor and redraw the list without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.lanrivel.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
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
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
                // Toggles from the order getShuffleMode reports, which includes a value saved in
                // an earlier session.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist counts as OFF, so
                // the first tap turns on repeat of one track.
                Playlist.RepeatMode currentMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id is the row index set by onCreateItemContextMenu, and -1 goes straight to super.
     * Groups 1 to 4 and 6 come from that menu, and groups 11 to 19 act on a row's download,
     * playback and progress. Apart from the default branch, every group returns true, also when
     * its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean refreshList = false;
                menuSwitch:
                switch (groupId) {
                    case 1:
                        // With write-settings access the request goes straight to the storage
                        // check; without it the settings screen comes first and onActivityResult
                        // resumes the request.
                        if (this.ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String text = buildShareText(track);
                                    // An empty share text falls back to the listening_to string
                                    // with the app label.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppLabel.getLabel(this, this.appLabelResId))
                                            : text;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    // Download then play, only for downloadable non-live tracks. A
                                    // PLAY intent for this row, carrying playlist id, manager
                                    // prefix, title and a pending LOAD intent for the saved
                                    // playlist, is wrapped as a PendingIntent and passed with the
                                    // download, directly when the cache service is bound,
                                    // otherwise through a DOWNLOAD intent with AUTOPLAY set.
                                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                                        // Each PendingIntent takes a fresh request code from
                                        // NotificationIds.next(), because PendingIntents with
                                        // equal intents and the same code are shared by the
                                        // system, so a later one would carry the earlier one's
                                        // extras.
                                        int requestId = NotificationIds.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = track.title;
                                        Intent playIntent = new Intent("com.lanrivel.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.lanrivel.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.lanrivel.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.lanrivel.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio241332_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.lanrivel.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio241332_PlaylistManager.createLoadIntent(this, "Radio241332_playlist.json");
                                        playIntent.putExtra("com.lanrivel.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(track.uri, false, true, playPendingIntent);
                                                // This break leaves only the inner switch and so
                                                // reaches the common return true below.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.lanrivel.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }

                                        // No PendingIntent came back, so the error toast is shown
                                        // instead.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // Queue only: the download is requested without autoplay.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.enqueueDownload(track.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.lanrivel.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // Cancelling needs a bound cache service; there is no intent route
                            // here.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null) {
                                        this.audioCacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // Both groups play the row.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Pause and stop act only on the row the service is currently playing
                            // from this playlist; on other rows they do nothing.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuSwitch;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuSwitch;
                            // On the current track this stops playback and resets saved progress
                            // to 0. On any other track only the saved progress is reset, and only
                            // with a bound cache service.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.stopPlayback();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                        }
                                        refreshList = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                        refreshList = true;
                                    }

                                    if (refreshList) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuSwitch;
                            // Removes the cached copy, directly when bound, otherwise through a
                            // DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCached(track.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.lanrivel.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.lanrivel.extra.FROM_URI", track.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            default:
                                // Unknown groups go to super.
                                return super.onContextItemSelected(menuItem);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                // Group 6 only records the track and shows the progress dialog; the fetch itself
                // starts in onPrepareDialog.
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLive();
                    this.trackInfoItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls, the list and restored state, then gets a playlist in one of three
     * ways: asks the manager service to LOAD a saved expandable playlist, builds one directly from
     * resource arrays, or, when the manager is already loading, waits for its broadcast. Binding
     * the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio241332_activity_title);

        // The controls layout is inflated into the music_controls stub, and the stub is hidden
        // when inflation returns nothing.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, which lets RecyclerView skip relaying out the
        // list itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppLabel.resolve(this);
        }

        boolean trackInfoPending;

        // The keys read here are written by onSaveInstanceState and must match it exactly,
        // including "LastBad7Html".
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            // A fetch that was running before recreation counts as pending info, which also sets
            // the max age to 0 below.
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = bundle.getBoolean("NeedRefreshAction");

            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so rotating the screen does not start the track
        // again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // If the manager is already loading, for example after a rotation, its broadcast delivers
        // the playlist and no second LOAD is sent.
        if (!Radio241332_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio241332_track_types, R.array.Radio241332_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // While track info is shown or
                // pending, 0 is passed instead.
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                // DAY_IN_MILLIS is 86,400,000 ms and is passed as MAX_AGE_MILLISECS with the LOAD
                // request.
                Intent loadIntent = new Intent("com.lanrivel.Radio241332.PlaylistManager.action.LOAD", null, this,
                        Radio241332_PlaylistManager.class);
                loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241332_playlist.json");
                loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable tracks are built straight from the resource arrays, so the list
                // is filled without waiting for any service.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio241332/radio_playlist_838999_700909_241332";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Radio241332_track_files,
                        R.array.Radio241332_track_titles, R.array.Radio241332_track_descriptions,
                        R.array.Radio241332_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupPlaylistView();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio241332_track_types, R.array.Radio241332_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // A running expansion gets its spinner back; refreshItem is still null here, so the
            // spinner is deferred until the menu is built.
            if (Radio241332_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // The volume keys control playback volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation of the default display when the activity was created.
            this.lastRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies a real
        // color.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are built once per id and cached by the Activity, and their content goes in
     * onPrepareDialog. Both the OK button and cancel clear showingTrackInfo so a saved state does
     * not report the dialog as still open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            // Indeterminate progress shown while the fetch started in onPrepareDialog runs.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel stops the fetch and removes the dialog so it is not rebuilt; when
                        // no loader is running the platform only dismisses it.
                        if (currentLoader != null) {
                            currentLoader.cancel(true);
                            currentLoader = null;
                            trackInfoItem = null;
                            Radio241332.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps or removes the share and refresh actions, then starts a spinner that was requested
     * before the menu existed. The three-argument base call receives the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only when needRefreshAction is set; a deferred spinner
        // request starts now that refreshItem exists.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Content ads are loaded again after the base class's delayed load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch, stops the blink timer and drops the service reference before
     * the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (currentLoader != null) {
            currentLoader.cancel(true);
            currentLoader = null;
        }

        trackInfoItem = null;

        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items change the order but report unhandled, so super also sees them; repeat items
     * report unhandled when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, followed by the current item's uri; without a service track it uses the
            // playlist's current item through buildShareText, and with nothing at all the app
            // label.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildShareText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppLabel.getLabel(this, this.appLabelResId))
                        : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves scroll and player state on every pause; retainingInstance is reset here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For track info, each row's heading,
     * separator line and text are shown only when their field is non-empty, and the title falls
     * back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out; an
                        // immediate scrollTo would have no content height to scroll within.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returning here only skips the end of the method, since every row has
                        // been set by now.
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Runs each time the progress dialog is shown, including when the system re-shows
            // managed dialogs after a restart. That is why trackInfoItem is saved in
            // onSaveInstanceState and the load can start again.
            AudioItem track = this.trackInfoItem;
            if (track != null) {
                // Live streams fetch station data, unless this uri is the remembered lastBadHtml,
                // in which case the info shows with an empty StationInfo and no fetch.
                if (track.type.isLive()) {
                    if (differsFromLastBadHtml(track.uri)) {
                        this.trackInfoItem = track;
                        Radio241332_StationInfoListener streamCallback = new Radio241332_StationInfoListener(this, track);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        this.currentLoader = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, StationInfo.empty());
                    return;
                }

                this.trackInfoItem = track;
                Radio241332_TrackInfoListener metadataCallback = new Radio241332_TrackInfoListener(this, track);
                // Asset tracks are opened from the app's assets under the playlist folder when one
                // is set. Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                // empty folder uses the uri alone.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                    this.currentLoader = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = this.playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // Without a readable asset the info is still shown, posted as info without
                        // tags, after the fetch state is cleared.
                        e.printStackTrace();
                        this.currentLoader = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio241332_TrackInfoWithoutTags(this, track));
                        }
                        return;
                    }
                }

                // Any other track has its metadata fetched by uri.
                MetadataFetchTask metadataTask = new MetadataFetchTask(metadataCallback);
                this.currentLoader = metadataTask;
                metadataTask.execute(new String[]{track.uri});
                return;
            }

            // No track is recorded, so an error is posted instead of starting a fetch.
            if (this.handler != null) {
                this.handler.post(new Radio241332_TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes a storage permission request with the row index stored by setSoundWithPermission; a
     * denial ends it without a message. The pending fields are cleared for every code, including
     * those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            // The grant array can be empty when the request is interrupted, so its length is
            // checked before reading index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAsType(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAsType(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAsType(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads refresh on restart only when the playlist is expandable.
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause resets
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back: the pending fetch, the info dialog contents and scroll, the
     * refresh state and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live view only while the dialog is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services, registers the four local receivers and refreshes the controls. Each
     * step runs only when it is not already in place, so a start after onStop restores what onStop
     * tore down.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bind while the first is still connecting. onStop
        // resets it.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            // The START intent is only used to bind; no startService call goes with it here.
            Intent startIntent = new Intent("com.lanrivel.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.lanrivel.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lanrivel.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lanrivel.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lanrivel.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.lanrivel.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lanrivel.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.lanrivel.Radio241332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lanrivel.Radio241332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lanrivel.Radio241332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lanrivel.Radio241332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lanrivel.Radio241332.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // cacheBound becomes true in the connection callback, not here.
        if (!this.cacheBound) {
            bindService(new Intent("com.lanrivel.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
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
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }

        // When already bound this refreshes the controls at once; otherwise onServiceConnected
        // does it.
        updateNowPlaying();
    }

    /**
     * Tears down what onStart set up: saves an expandable playlist unless the manager is already
     * saving, cancels the cache pass, unbinds, unregisters, and clears cached views so the next
     * start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio241332_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind still in progress is unbound too, since bindService was already called for it.
        if (this.serviceBound || this.bindPending) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindPending = false;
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
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner is collapsed because the playlist receiver is no longer registered to stop
        // it.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base class inflates.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrivel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lanrivel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's playlist, a missing saved playlist starts an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.lanrivel.Radio241332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service follows the new playlist
                // only if it has none or is on the old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getShuffleMode();
                Playlist loaded = Radio241332_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // On every load repeat mode is reset to OFF and the order is taken from
                    // getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    // The loaded playlist is written back through the manager right away.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.lanrivel.Radio241332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a fresh expansion is started.
                expandPlaylist();
            } else if ("com.lanrivel.Radio241332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getShuffleMode();
                Playlist expanded = Radio241332_PlaylistManager.getCurrentPlaylist();
                // Same as a load but without a save, since the EXPAND request already asked the
                // manager to save; the spinner stops even when no playlist came back.
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if (!"com.lanrivel.Radio241332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanrivel.Radio241332.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR; PLAYLIST_SAVED needs no action. The status extra names a
                // PlaylistStatus constant.
                String status = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error changes the screen, by stopping the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, but only while the service is on this
     * playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceOnThisPlaylist()) {
                return;
            }

            if ("com.lanrivel.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanrivel.extra.STATE");
                intent.getIntExtra("com.lanrivel.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing already shows the pause button and a zero position, so the
                    // controls change before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped zeroes the position and clears the title unless it is the no_track
                    // placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position on screen and blinks it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing row's look follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanrivel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra is a position in the units TimeFormatter formats, and 0 when
                    // absent.
                    int position = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track; a real text is blanked while the
                // service is stopped and the title shows something other than no_track.
                String nowPlaying = intent.getStringExtra("com.lanrivel.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.lanrivel.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lanrivel.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs no action; an ERROR message replaces the title line.
                String errorMessage = intent.getStringExtra("com.lanrivel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist and with the
     * service's current state, and redraws the list when anything changed. It reads the activity's
     * fields through activity and checks isCancelled on each row, so onStop's cancel ends it
     * between rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio241332 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Offline caching decides whether downloaded files may stay pinned; auto-download
                // decides whether queued rows are queued with the cache service again.
                boolean offlineEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item; isCurrent is only acted on together with playingThis below.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while offline caching is on and
                                // its file exists.
                                if (cacheItem.pinned) {
                                    if (!(offlineEnabled && activity.isCacheFilePresent(cacheItem.path))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry that is not pinned becomes pinned when
                                    // offline caching is on and the file exists; otherwise it
                                    // falls back to NONE.
                                    if (offlineEnabled && activity.isCacheFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued rows that are downloadable and not
                                // live are queued with the cache service again.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.audioCacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // A row still marked as playing or streaming that is not the
                                    // service's current track becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThis && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused: the current entry keeps its
                                        // state.
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only pins and downloaded states are reconciled,
                    // and playback states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (offlineEnabled && activity.isCacheFilePresent(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offlineEnabled && activity.isCacheFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; a cancelled task or an unchanged cache redraws nothing.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
