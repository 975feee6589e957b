/*
 * Drives a radio playlist screen: a RecyclerView of tracks, play, pause, stop, previous and next
 * controls, a track info dialog and per-row context actions, backed by a bound AudioService for
 * playback and a bound AudioCacheService for cache state. onCreate either sends a LOAD request to
 * Radio240458_PlaylistManager or builds a playlist from resource arrays, and manager broadcasts
 * later replace the playlist field. onStart binds both services and registers local receivers, and
 * onStop saves, unbinds and unregisters them. The playlist field is shared with the service
 * whenever both describe the same list, and service broadcasts update the title, time and buttons.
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
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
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

public class Radio240458 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Keys under which onSaveInstanceState stores, and onCreate reads back, the track info dialog
     * state, the pending track item, the refresh progress flags, the expandable flag and the
     * status text; a key must match on both sides or that value is lost when the activity is
     * recreated.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_ITEM_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each. The getting-info progress dialog is shown first, and showTrackInfo removes it and
     * shows the track info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean useDefaultState = true;
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy; uses check it for null
     * because the bind may not have completed yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private Radio240458.PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * onPrepareDialog can show them again after recreation; trackInfoScrollY is the scroll offset
     * of the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; a non-null value is saved so a recreated activity
     * fetches it again. trackInfoLoader is the running task, cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    InfoTask trackInfoLoader;
    /**
     * Uri compared by isNewHtml; a live item whose uri equals it skips the stream info task and
     * gets empty station info. volatile makes a write from another thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Radio240458_PlaylistManager rather than being built
     * locally; it gates saving in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item exists only when needRefreshAction is set; refreshProgressPending records a
     * progress request made before the menu existed, so onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheControl audioCacheControl;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int appLabelResId = -1;
    /**
     * Ringtone request kept across the write-settings screen and the permission prompts; -1 in
     * both means none is pending. The type is 1, 2 or 3, the same numbers as the context menu
     * groups for ringtone, notification sound and alarm.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler uses the looper of the thread that creates the activity, the main
     * thread, so posted runnables run there; it is used to move dialog changes out of
     * onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none; it is played when
     * the service connects or the playlist view is refreshed, then reset to -1 so it plays only
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it updates the controls, then reconciles playlists:
     * when the service holds a non-empty list that isSameAs the local one, the service's instance
     * replaces the local field and the adapter so both share index and state; when the service has
     * no list or an empty one, the local list is handed over. A different non-empty list in the
     * service is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so it changes the UI only if the service's
            // list already matched the local one.
            updateProgressUi();

            // A track already paused on this playlist gets the blinking elapsed time now, as a
            // Paused broadcast would give it.
            if ((audioService != null) && isServiceOnThisPlaylist()
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An index from the launching intent takes precedence over pendingAutoPlay; both
                // are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects the shared cache file, passes the
     * activity's own cache file name to mergeAndDelete, then starts a PlaylistCacheTask to
     * reconcile cache records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio240458_cache.dat");
            cacheTask = new PlaylistCacheTask();
            // The task reads the activity's fields from doInBackground, so the reference must be
            // set before execute.
            cacheTask.activity = Radio240458.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheControl = null;
        }
    };

    // Toggles the elapsed time view while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every second while the service is playing, updating the seek bar and elapsed
     * time; when playback stops the chain ends, and the Playing broadcast calls updateProgressUi,
     * which posts it again. A position of -1 is shown as 0:00. It posts on the seek bar when one
     * exists, otherwise on the time view.
     */
    private Runnable progressUpdater;
    {
        progressUpdater = new Runnable()
        {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int time = audioService.getPosition();
                        if (time != -1) {
                            seekBar.setProgress(time);
                            setCurrentTimeText(TimeFormatter.format(time));
                        } else {
                            seekBar.setProgress(time);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Row taps play the tapped row through playTrackAt; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position and its group
     * id picks the action; since Menu.FIRST is 1, the groups are 1 ringtone, 2 notification sound,
     * 3 alarm, 4 share and 6 track info, matching the cases in onContextItemSelected. Invalid
     * positions get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, Menu.NONE,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone is offered only where isPhoneDevice reports a phone radio.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(Menu.FIRST, position, Menu.NONE,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE,
                         R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Radio240458_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return("Radio");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return(false);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    @Override
    protected boolean isParentReachable()
    {
        return(parentResolver.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return(true);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted, the saved request continues through handleRingtoneRequest, which may
     * still ask for storage permission; otherwise the saved request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingRequestIndex != -1)) {
                    handleRingtoneRequest(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to the service as start intents
     * with its action strings; previous and next do so only when the service is on this playlist,
     * and otherwise move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        int id;
        Intent intent;

        if (view == null) return;
        id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist first so the TRACK_INDEX extra, the
                // playlist's current index or 0 without a playlist, refers to it; the value 3 goes
                // both into the service field and the PLAYER_TYPE extra.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lanrivel.extra.TRACK_INDEX",
                           (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isServiceOnThisPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServiceOnThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL counts as on, so a press then turns shuffle off;
            // SEQUENTIAL turns it on.
            if (currentPlaylistOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
            // starts from OFF, so the first press picks ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * Dispatches a context menu choice. The item id is the row position and the group id the
     * action, as set up in onCreateItemContextMenu; an id of -1 and unknown groups go to the
     * superclass. Cases that break still reach the final return of true, so only those two paths
     * can report the item as unhandled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int groupId;
        int position;

        position = item.getItemId();
        if (position == -1) {
            return(super.onContextItemSelected(item));
        }
        groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm requests first need write-settings access;
                // without it the request is saved and the settings screen is offered, and
                // onActivityResult continues it.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return(true);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return(true);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return(true);
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String currentTitle = buildShareText(currentItem);
                            // An empty share text falls back to listening_to filled with the app
                            // label.
                            String message = (currentTitle.length() == 0)
                                    ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId))
                                    : currentTitle;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return(true);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLive();
                        // The item is stored before the progress dialog opens because
                        // onPrepareDialog reads pendingTrackItem to start the loader.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return(true);

            // Downloads a non-live downloadable track and asks for playback afterwards. The play
            // intent carries the row index, player type 3, playlist id, manager action prefix,
            // optional title and a PendingIntent for a playlist LOAD, and is wrapped in a
            // PendingIntent handed to the cache service as the autoplay action.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(), because PendingIntents that differ only in
                        // extras match each other and would share one set of extras.
                        int playRequestCode = NotificationIds.next();
                        String title = trackItem.title;
                        Intent continueIntent = new Intent("com.lanrivel.audio.action.PLAY", null, this,
                                                           AudioService.class);
                        continueIntent.putExtra("com.lanrivel.extra.TRACK_INDEX", position);
                        continueIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            continueIntent.putExtra("com.lanrivel.extra.PLAYLIST_ID", playlist.id);
                        }
                        continueIntent.putExtra("com.lanrivel.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio240458_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            continueIntent.putExtra("com.lanrivel.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio240458_PlaylistManager.createLoadIntent(this,
                                                                                         "Radio240458_playlist.json");
                        continueIntent.putExtra("com.lanrivel.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent contentIntent = PendingIntent.getService(this, playRequestCode,
                                                                               continueIntent, 0);
                        if (contentIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD start intent with AUTOPLAY set and the play
                            // PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, contentIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lanrivel.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.lanrivel.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lanrivel.extra.AUTOPLAY_INTENT", contentIntent);
                                startService(cacheIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return(true);
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                        return(true);
                    }
                }
                break;

            // Queues a download with no playback afterwards, by direct call or by a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(trackItem.uri);
                            return(true);
                        }
                        Intent cacheIntent = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lanrivel.extra.FROM_URI", trackItem.uri);
                        cacheIntent.putExtra("com.lanrivel.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return(true);
                    }
                }
                break;

            // Cancelling works only through the bound cache service; there is no intent form here.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return(true);
                    }
                }
                break;

            // Both groups play the row, like a tap on it.
            case 14:
            case 15:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                return(true);

            // Pause and stop act only on the row that is the service's current track on this
            // playlist; other rows break and still return true.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass());
                    startService(pauseIntent);
                    return(true);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                    startService(stopIntent);
                    return(true);
                }
                break;

            // Resets the row's stored progress to 0; if the row is the service's current track,
            // playback is stopped too. The rows are redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return(true);
                        }
                    }
                }
                break;

            // Deletes the cached copy by direct call, or by a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(trackItem.uri);
                            return(true);
                        }
                        Intent cacheIntent = new Intent("com.lanrivel.AudioCache.action.DELETE", null,
                                                        getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lanrivel.extra.FROM_URI", trackItem.uri);
                        startService(cacheIntent);
                        return(true);
                    }
                }
                break;

            default:
                return(super.onContextItemSelected(item));
        }
        return(true);
    }

    /**
     * Returns the label of a RingtoneManager type for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case android.media.RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return(getString(resId));
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, then gets a playlist by
     * one of three paths: a LOAD request to the manager when the playlist is expandable and no
     * load is running, a playlist built here from resource arrays when it is not, or, while the
     * manager is loading, no new request but the refresh progress if it is expanding. In the first
     * and third paths the field is set later by PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio240458_activity_title);

        // The control bar comes from a stub; if inflating yields nothing the stub is hidden.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID makes the inflated view keep the id from its own layout instead of
            // taking the stub's id.
            controlsView.setInflatedId(View.NO_ID);
            if (controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler: recyclerView is used without a null check here
        // and in many methods below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app label as not yet resolved.
        if (appLabelResId == -1) {
            appLabelResId = AppLabel.resolve(this);
        }

        boolean needInfoTask;

        // needInfoTask turns true when the info dialog was showing or a fetch was pending; it sets
        // the playlist max age further down.
        if (savedInstanceState != null) {
            needInfoTask = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = needInfoTask;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_ITEM_KEY);
            if (pendingTrackItem != null) {
                needInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved status text goes back into the title view before the service connects and
            // sends a fresh one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            needInfoTask = false;
        }

        // Intent extras are read only on a fresh start, so a recreated activity does not autoplay
        // the same row again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager reports a load in progress, no second LOAD request is sent.
        if (!Radio240458_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio240458_track_types, R.array.Radio240458_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist may be reused for a day unless track info is pending.
                long maxAge = (!showingTrackInfo && !needInfoTask) ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent loadIntent = new Intent("com.lanrivel.Radio240458.PlaylistManager.action.LOAD",
                                               null, this, Radio240458_PlaylistManager.class);
                loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio240458_playlist.json");
                loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays, with the saved playback order and repeat off, and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio240458/radio_playlist_838999_700909_240458";
                expander = expander.withResources(this, R.array.Radio240458_track_files, R.array.Radio240458_track_titles, R.array.Radio240458_track_descriptions, R.array.Radio240458_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = currentPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during a load both flags are computed; after recreation they
                // come from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio240458_track_types, R.array.Radio240458_track_files);
            }
            if (Radio240458_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * showDialog calls this once per id and keeps the dialog, while onPrepareDialog runs before
     * every show. The info dialog's OK and cancel clear showingTrackInfo so it is not shown again
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return(new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }})
                    .create());

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Cancelling the progress dialog cancels the running loader, clears the pending
                // item and removes the dialog, so the next request builds a new one; with no
                // loader the cancel changes nothing else.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return(progressDialog);
            }

            default:
                return(super.onCreateDialog(id));
        }
    }

    /**
     * Share is pinned to the action bar when visible, otherwise removed. The refresh item is kept
     * only when needRefreshAction is set, and a progress request made before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info loader, clears the pending item and stops the blink timer, so none of
     * them outlives the activity.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items marked unhandled go to the superclass. The two shuffle items apply their mode and
     * still report unhandled, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId()) {
            // This screen has no jump to the current track; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first because refreshPlaylistView, run when the
            // expanded playlist arrives, scrolls back to the stored row.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                String message = "";
                // The share text uses the service's title and track uri while it has a track.
                // Otherwise it uses the local current item, and with neither it uses a generic
                // line built from the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    // With now playing text Song and a current item uri s.mp3, the message is
                    // listening_to filled with Song, a space, then s.mp3; a now playing text equal
                    // to no_track adds nothing.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }
                String text = (message.length() == 0)
                        ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId))
                        : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return(true);
            }
            return(false);
        }
        return(true);
    }

    /**
     * Stores the scroll position, player state and current index on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or for the progress dialog starts a
     * loader for pendingTrackItem. Each info section shows its heading, divider and text only when
     * its text is non-empty, and the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView is set only when onCreateDialog builds the info dialog; with either
            // flag or view missing the dialog is shown as it stands.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoText != null) {
                    infoText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                         ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                View infoDivider = trackInfoView.findViewById(R.id.artist_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeading = trackInfoView.findViewById(R.id.album_heading);
                infoDivider = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeading = trackInfoView.findViewById(R.id.year_heading);
                infoDivider = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeading = trackInfoView.findViewById(R.id.description_heading);
                infoDivider = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after this preparation and the
                            // layout of the new text, using the offset restored or reset in
                            // trackInfoScrollY.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live items use a stream info task unless their uri is lastBadHtml, in which case
            // empty station info is shown at once. Assets use an asset info task on the opened
            // file descriptor, and other items a metadata fetch on the uri; each task is kept in
            // trackInfoLoader so it can be cancelled.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        Radio240458_StationInfoListener listener = new Radio240458_StationInfoListener(this, trackItem);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoLoader = streamTask;
                        streamTask.execute(trackItem.uri);
                        return;
                    }
                    showTrackInfo(trackItem, StationInfo.empty());
                    return;
                }
                pendingTrackItem = trackItem;
                Radio240458_TrackInfoListener listener = new Radio240458_TrackInfoListener(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoLoader = assetTask;
                    try {
                        String uri = trackItem.uri;
                        // An asset in a playlist folder is opened by folder and name, e.g. folder
                        // music with uri a.mp3 opens music/a.mp3; a null or empty folder uses the
                        // uri alone.
                        String folder = playlist.folder;
                        if ((folder != null) && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        assetTask.execute(getAssets().openFd(uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            // This runs inside onPrepareDialog. Removing the dialog and showing
                            // the track info are posted so they run after the dialog has been shown,
                            // not during its preparation.
                            handler.post(new Radio240458_TrackInfoWithoutTags(this, trackItem));
                        }
                    }
                    return;
                }
                MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                trackInfoLoader = metadataTask;
                metadataTask.execute(trackItem.uri);
                return;
            }
            // With no pending item an error runnable is posted instead of starting a loader.
            if (handler != null) {
                handler.post(new Radio240458_TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Request codes 1 to 3 are the request types passed by handleRingtoneRequest, mapped to the
     * ringtone, notification and alarm types. The saved request is cleared whatever the result, so
     * a denied request must be started again from the menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingRequestIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingRequestIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingRequestIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that state is being retained for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Stores what onCreate restores. The description scroll offset is read from the live dialog
     * view only while it is showing; otherwise the key is absent and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_ITEM_KEY, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshProgressPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the services and registers the receivers that onStop releases; each step is guarded so
     * a repeated start neither binds nor registers twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and PLAYER_TYPE 3 go in the binding intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.lanrivel.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
        // inside this process arrive.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrivel.broadcast.STATE_CHANGED");
            filter.addAction("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrivel.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrivel.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrivel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrivel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanrivel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                        "com.lanrivel.Radio240458.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanrivel.Radio240458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrivel.Radio240458.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrivel.Radio240458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrivel.Radio240458.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The cache service has no binding flag; cacheBound turns true only when the connection
        // arrives.
        if (!cacheBound) {
            bindService(new Intent("com.lanrivel.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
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
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Refreshes the controls from a service that is already connected; before the first
        // connection updateProgressUi does nothing and onServiceConnected calls it instead.
        updateProgressUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * undoes every bind and registration from onStart, drops cached views so they are looked up
     * again, and stops the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio240458_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding while only binding is allowed, because bindService has already registered the
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // A null trackTitleView also makes updateProgressUi set the title from the service again
        // after the next start.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch color; only the text color is applied then.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's result and error broadcasts; neither action changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.lanrivel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanrivel.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager results. A loaded or expanded playlist replaces the field with repeat off
     * and the saved playback order, is synced to the service and redrawn; a failed load triggers
     * an expansion; an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playingThisPlaylist = false;
            if ("com.lanrivel.Radio240458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service counts as on this playlist when it has no list yet or the same one;
                // the test runs before the field is replaced, so it compares with the old list.
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The order is read before the field is replaced, so with no saved mode it falls
                // back to the old playlist's order.
                Playlist.PlaybackOrder playbackOrder = currentPlaylistOrder();
                Playlist newPlaylist = Radio240458_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved straight back; an expanded one is not, since the
                    // EXPAND request already asks the manager to save after expanding.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressUi();
                    if (audioService != null && isServiceOnThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.lanrivel.Radio240458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.lanrivel.Radio240458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = currentPlaylistOrder();
                Playlist newPlaylist = Radio240458_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAction();
                return;
            }
            // Only ERROR broadcasts enter this branch. A STATUS extra that is not a PlaylistStatus
            // name makes valueOf throw; of the known statuses only ERROR_EXPANDING changes
            // anything, by stopping the refresh progress.
            if (!"com.lanrivel.Radio240458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanrivel.Radio240458.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered for the cache broadcasts in onStart, but handles none of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the title, time, seek bar, buttons and blinking from player broadcasts, but only
     * while the service is on this playlist; broadcasts arriving while it is on another list are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isServiceOnThisPlaylist()) return;
            if ("com.lanrivel.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lanrivel.extra.STATE");
                intent.getIntExtra("com.lanrivel.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name; a missing or unknown one makes
                // valueOf throw.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the time and seek bar and blanks the title, except when the
                    // title is null or the no_track text, which is left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateProgressUi();
                        updatePlayControls(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused starts the blinking elapsed time; Preparing, Stopped and Playing stop
                    // it and leave the time visible.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change, including states with no case above, redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lanrivel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lanrivel.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the player is stopped, a new text replaces
                // a title other than no_track with an empty one, e.g. a stopped player showing
                // Song shows a blank title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                            && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR broadcasts pass this test; TRACK_CHANGED ends here with no change. A
            // missing message leaves the title as it is.
            if (!"com.lanrivel.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lanrivel.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lanrivel.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Second stage of a ringtone request, after write-settings access: saves the request, then
     * checks storage permission. Without it a rationale dialog or the system prompt is shown with
     * the request type as request code, and onRequestPermissionsResult completes it; with it type
     * 1, 2 or 3 maps to the ringtone, notification or alarm type and the saved request is cleared.
     */
    private void handleRingtoneRequest(int requestType, int index)
    {
        pendingRequestType = requestType;
        pendingRequestIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio240458.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        switch (requestType) {
            case 1:
                startSetRingtoneService(index, android.media.RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(index, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(index, android.media.RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Saves the request and explains why write-settings access is needed; OK opens the system
     * screen for this package with request code 50, handled in onActivityResult, and any other
     * choice or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestType, int index)
    {
        pendingRequestType = requestType;
        pendingRequestIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lanrivel"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
     * for a ringtone, a phone device, showing a toast and returning at the first failure;
     * otherwise the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int index, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneDevice() && type == android.media.RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lanrivel.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under
     * REPEAT_MODE; commit writes synchronously. A null or empty message shows no toast, which the
     * options menu items use.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE);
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
     * Same pattern for playback order, stored under PLAYLIST_MODE, which currentPlaylistOrder
     * reads when playlists are built or replaced. The service's playlist is changed as well, since
     * it can be another instance than the local one.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String message)
    {
        Playlist serviceList;

        if (playlist != null) {
            playlist.playbackOrder = order;
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.playbackOrder = order;
        }

        SharedPreferences preferences = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE);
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
     * statusText keeps the last title so it survives recreation and can be compared with no_track
     * by the receiver; the view is looked up lazily because onStop and playTrackAt clear it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up on first use and then kept in timeCurrentView, which the blink
     * timer and progress updater also use.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the toast on screen instead of
     * queueing another.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the loader and pending item at once, then posts the dialog swap: remove the progress
     * dialog, fill the fields, reset the scroll offset for the new content, mark the dialog as
     * showing and show it. Posting keeps these steps out of onPrepareDialog, which can call this
     * directly.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info)
    {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. Station info other than the shared empty instance appends its
     * description to the title and builds a status block of online state, listeners, peak, maximum
     * and bitrate, one per line; e.g. title Radio with description Jazz gives Radio, two line
     * separators, then Jazz. Artist, album and year are blanked, and the description comes from
     * the item.
     */
    private void setTrackInfo(AudioItem item, StationInfo info)
    {
        String shoutcast;
        if (info != null && info != StationInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getDescription().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + info.getDescription()
                    : item.title;
            shoutcast = getString((info.online != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri other than lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * False without a bound cache service or a name; otherwise checks the file at the path the
     * cache service gives for the name.
     */
    private boolean cachedFileExists(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachedPath(filename)).exists();
    }

    // Points the given playlist at the track the service is currently playing and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // The index search is skipped when the service already holds the activity's
                // current playlist instance.
                if (!serviceList.isSameInstance(playlist)) {
                    // A service holding a list whose content differs is left untouched and is not
                    // given the new list.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when its item is the service's current
                    // item; otherwise that item is searched in the new list by identity, then by
                    // uri. E.g. an item found only by uri at row 4 sets the new list's index to 4,
                    // and an item not found leaves the index unchanged.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, and the service receives the new
                // list even when it held none before.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * -1 means take the text color from the toolbar theme; with no theme toolbarThemeColor keeps
     * its value, at first 0xdfffffff. The color tints the play, pause and stop icons and colors
     * the title and time text.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarThemeColor = color;
            }
        } else {
            toolbarThemeColor = color;
        }
        toolbarAccentColor = toolbarThemeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarThemeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarThemeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the current index and, when the adapter has an item at that row and the service is
     * connected, hands the playlist to the service and starts playback of the row. trackTitleView
     * is cleared so updateProgressUi sets the title from the service again. If the connection has
     * dropped, the play intent is also used to bind again and onServiceConnected updates the UI.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanrivel.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgressUi();
        }
    }

    /**
     * Always returns radio_event.
     */
    private static String buildEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Before Android M there is no runtime write-settings permission, so access counts as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device counts as a phone unless its telephony service reports PHONE_TYPE_NONE; a missing
     * telephony service also counts as a phone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service is connected, a local playlist exists and it isSameAs the
     * service's playlist.
     */
    private boolean isServiceOnThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private String buildShareText(AudioItem item)
    {
        String text;

        // A null item gives an empty text and an untitled item its uri. A titled item gives, e.g.,
        // title "Song", artist "A", year "1999" and uri "s.mp3": "Song (A, 1999) s.mp3". The
        // result is wrapped in listening_to, unless it is empty.
        if (item == null) {
            text = "";
        } else if ((item.title == null) || (item.title.length() == 0)) {
            text = (item.uri != null) ? item.uri : "";
        } else {
            text = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += (", " + album);
                    }
                    if (hasYear) {
                        text += (", " + year);
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += (", " + year);
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            if (item.hasUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        }
        return((text.length() > 0) ? getString(R.string.listening_to, text) : text);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it to the
     * playlist file. A playlist built from the path alone, with the saved order and repeat off, is
     * first set as the manager's current playlist; the refresh progress then runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lanrivel.Radio240458.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio240458_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio240458/radio_playlist_838999_700909_240458";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = currentPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio240458_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio240458_track_files);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio240458_track_titles);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio240458_track_descriptions);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio240458_track_types);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio240458_playlist.json");
        intent.putExtra("com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current playlist, and scrolls
     * back to the row stored by savePlaylistState. With a connected service it may then autoplay
     * the intent row, or row 0 when pendingAutoPlay is set; the intent row is cleared whether or
     * not it plays.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_radio240458));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the service is stopped, or when
                // it is paused on another list; paused on this list nothing plays.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The order saved under PLAYLIST_MODE wins; without one it falls back to the local playlist's
     * order, then the service's, then SEQUENTIAL. A saved name that is not a PlaybackOrder makes
     * valueOf throw.
     */
    private Playlist.PlaybackOrder currentPlaylistOrder()
    {
        String saved = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder order = (saved != null) ? Playlist.PlaybackOrder.valueOf(saved) : null;
        if (order == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Stores in the activity's own preferences the first fully visible row, read back by
     * refreshPlaylistView, plus the playlist's player state and current index. Nothing is stored
     * before layoutManager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible; 0 is stored instead.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as the progress indicator.
     */
    private void startRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            // The menu item is not ready yet; start the progress once it is created.
            refreshProgressPending = true;
        }
    }

    /**
     * Collapses the progress and clears the pending flag, so a menu created later does not restart
     * it.
     */
    private void stopRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Hands the playlist over through the manager's current playlist slot, then sends a SAVE
     * request naming the same file used by LOAD and EXPAND.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.lanrivel.Radio240458.PlaylistManager.action.SAVE", null, this,
                                   Radio240458_PlaylistManager.class);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio240458_playlist.json");
        Radio240458_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause in place of play only while playing with the service on this playlist; in every
     * other case play is shown.
     */
    private void updatePlayControls(boolean playing)
    {
        boolean showPause = playing && isServiceOnThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Refreshes the control bar from the service when it is on this playlist. The title is set
     * only when trackTitleView is null, which playTrackAt and onStop arrange. While playing,
     * pending progressUpdater posts are removed before posting again, so one update chain runs on
     * that view.
     */
    private void updateProgressUi()
    {
        if (audioService != null && isServiceOnThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                setCurrentTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Reconciles the cache service's records with the playlist off the UI thread and redraws the
     * rows when any record changed. With the player connected it also marks the current track as
     * playing, streaming or paused and stops other playing marks; without it only pin and
     * downloaded flags are checked. The loops stop early once the task is cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Radio240458 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean onCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist the current item is
                    // AudioItem.empty(), and every isCurrent test below is also gated by
                    // onCurrent.
                    AudioItem currentItem = onCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry whose file is missing, or when caching is
                                // disabled, loses its flag. A downloaded unpinned entry is
                                // flagged when its file exists, and is reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.path))) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are enqueued again when auto-download is enabled.
                                // PLAYING or STREAMING entries other than the current track are
                                // set to STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                        activity.cacheService.enqueueDownload(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!onCurrent || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache status follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (onCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Without the player only pin flags are reconciled; a valid pinned
                                // entry and an unpinned entry that is not DOWNLOADED are skipped
                                // with continue, so they do not mark the rows as changed.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; redraws only when the task was not cancelled, a record changed
         * and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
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
