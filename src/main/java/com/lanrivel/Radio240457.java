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

/**
 * Implementing the two PlaylistAdapter listener interfaces routes row taps to onItemClick and
 * long-press menus to onCreateItemContextMenu; the control buttons report to onClick through
 * View.OnClickListener.
 */
public class Radio240457 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    @Override protected boolean isDetailActivity() { return false; }
    /**
     * Delegates to the static parentResolver, which is shared by every instance of this activity,
     * passing the fixed key "material".
     */
    @Override protected boolean isParentReachable() { return parentResolver.isReachable(this, "material"); }
    @Override public String[] getParentClassNamesArray() {
        // The class names come from a string-array resource, so changing the parent list needs no
        // code change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Static, so one resolver serves all instances and survives activity recreation.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * -1 means not resolved yet; onCreate fills it once through AppLabel.resolve, and the share
     * paths use it as the fallback label.
     */
    int appLabelResId = -1;


    @Override
    protected String getActivityTitleForAnalytics() { return
            getString(R.string.Radio240457_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return
            "Radio"; }


    /**
     * Null until playerConnection reports the service and again after onDestroy; every use in this
     * class checks it first.
     */
    private AudioService audioService;
    /**
     * Becomes true only in onServiceConnected; bindPending covers the gap between bindService and
     * that callback, so onStart and playTrack do not bind twice and onStop still unbinds a
     * connection that never completed.
     */
    private boolean serviceBound;
    private boolean bindPending;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the activity retains state for a configuration change and reset in onPause.
     */
    private boolean configChanging;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle; it is saved in the bundle, restored in onCreate and
     * compared with the no_track string when playback stops.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh-progress request made before the menu item existed, so
     * onCreateOptionsMenu can start it once the menu is built.
     */
    private boolean progressPending;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; it picks the
     * load-through-manager path in onCreate and gates the save in onStop and the ad refresh in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by onServiceConnected and setupTrackList, which play track 0 when it is set and no
     * explicit index is pending.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's extra; -1 means none, and each consumer resets it to
     * -1 so the track plays at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Holds the last non-default swatch from onToolbarSwatchReady, used as the controls
     * background.
     */
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Request code of a sound assignment waiting on a permission or settings screen; -1 means
     * nothing is pending, and both this and pendingTrackIndex are reset together.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position the pending sound assignment applies to; read by
     * onRequestPermissionsResult and onActivityResult before they clear it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily in showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColor replaces it in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int themeColor = -1 & 0xdfffffff;
    private int themeColorAccent = -1 & 0xdfffffff;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context
     * menu; with the values set here only the share entry is added next to track info.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether the toolbar share action is kept or removed in onCreateOptionsMenu.
     */
    private boolean shareVisible = true;


    /**
     * All saved fields are read back in onCreate from the same bundle; this override only passes
     * the bundle to the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState()

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a details fetch is in progress, so the restored progress
        // dialog can start the fetch again in onPrepareDialog after recreation.
        if (trackInfoItem != null) { outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, trackInfoItem); }
        outState.putString(BUNDLE_KEY_LAST_BAD2_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live view only while the details dialog is showing;
        // otherwise the key is left out and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            } // if
        } // if
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUMN, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // Saving the pending flag lets a refresh spinner that was running come back once the new
        // menu is created.
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // Keeps the title line text, such as an error message, across recreation.
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    } // onSaveInstanceState()


    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key changed on one side only
     * silently loses that value on restore.
     */
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD2_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUMN = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Called on every pause, so the list scroll position, player state and current index in
     * preferences stay current even if the process ends while in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        // Clears the flag set in onRetainCustomNonConfigurationInstance, so it is true only
        // between the retain call and the next pause.
        configChanging = false;
    } // onPause()

    @Override
    protected void onResume() {
        super.onResume();
    } // onResume()

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start so a preference change made while stopped takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped when bound or a bind is already in flight; onStop clears both flags, so each
        // start after a stop binds exactly once.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.lanrivel.audio.action.START", null, this,
                    AudioService.class);
            // The value 3 is sent with this start and with the play intents, and is also what this
            // class assigns to audioService.playerType everywhere.
            startIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so repeated starts never register a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrivel.broadcast.STATE_CHANGED");
            filter.addAction("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrivel.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrivel.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrivel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            } // if
        } // if

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lanrivel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanrivel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            } // if
        } // if

        // Results of the LOAD started in onCreate and of EXPAND requests arrive here; broadcasts
        // sent while the activity is stopped are not delivered to it, because the receiver is
        // unregistered in onStop.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lanrivel.Radio240457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanrivel.Radio240457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrivel.Radio240457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrivel.Radio240457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrivel.Radio240457.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            } // if
        } // if

        // The cache service connection starts a CacheSyncTask each time it connects, so every
        // start refreshes cache states in the list.
        if (!cacheBound) {
            bindService(new Intent("com.lanrivel.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        } // if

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
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        } // if

        // Returns at once if the player service is not connected yet; onServiceConnected calls it
        // again when it connects.
        updateNowPlaying();
    } // onStart()

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when it is expandable and the manager is not already
        // saving.
        if (playlistExpandable && !Radio240457_PlaylistManager.isSaving(this)) {
            // The manager saves the list it received through setCurrentPlaylist, so a list that
            // was expanded or changed while visible is written to PLAYLIST_FILENAME.
            savePlaylist();
        } // if

        // The sync loop checks isCancelled on each item and onPostExecute skips the redraw once
        // cancelled, so cancelling stops it touching a stopped activity.
        if (cacheTask  != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        } // if

        // Unbinding also when only bindPending is set undoes a bind whose connection never
        // arrived, and clearing both flags lets the next onStart bind again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        } // if

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        } // if

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        } // if

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        } // if

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        } // if

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        } // if

        // With trackTitleView null, updateNowPlaying sets the title again on the next start, and
        // progressUpdater takes its time-only branch while seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Collapses any running refresh spinner and clears progressPending, so a spinner is not
        // restarted by a menu built later.
        stopRefreshProgress();
    } // onStop()

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        } // if
    } // onRestart()

    /**
     * Does nothing when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    } // onUserLeaveHint()

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // setContentView()

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; textColor is
     * passed on either way, and -1 there makes applyThemeColor read the color from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            } // if
        } // if

        applyThemeColor(textColor);
    } // onToolbarSwatchReady()

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio240457_activity_title);

        // The stub, when present, is replaced by the radio_controls layout; NO_ID lets the
        // inflated root keep the id from its own layout instead of the stub's.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {

                // View loading failed
                musicControls.setVisibility(View.GONE);

            } // if
        } // if

        // The buttons are looked up only if not found yet; each routes its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        } // if
        if (playButton != null) { playButton.setOnClickListener(this); }
            if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        } // if
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        } // if
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        } // if
        if (stopButton != null) { stopButton.setOnClickListener(this); }

        // The layout must contain the recycler; it and layoutManager are used without null checks
        // in several methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appLabelResId as not yet set.
        if (appLabelResId == -1) appLabelResId = AppLabel.resolve(this);

        // True when the details dialog was showing or a details fetch was in progress at save
        // time; it turns off the maximum-age limit for the saved playlist load.
        boolean showTrackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD2_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            showTrackInfoPending = showingTrackInfo || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUMN);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            // Restores the title line before any service connects, so the last status, such as an
            // error, stays visible after rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            } // if
            progressPending = savedInstanceState.getBoolean(
                    BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        } // if

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation after rotation does not play the
        // requested track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(INTENT_AUTOPLAY_TRACK,-1);
            intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
        } // if
        // Automatic playback of track 0 starts off; autoPlayTrackIndex alone decides any automatic
        // start in this version of the flow.
        pendingAutoPlay = false;

        // When the manager is already loading, for example after rotation during a load, no second
        // load is started and its pending broadcast is awaited instead.
        if (!Radio240457_PlaylistManager.isLoading(this)) {

            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio240457_track_types, R.array.Radio240457_track_files);
            if (playlistExpandable) {

                // Load the saved playlist; a maximum age applies unless track info is being restored
                boolean applyMaxAge = (!showingTrackInfo && !showTrackInfoPending);

                // needRefreshAction keeps the refresh item in the menu. The answer arrives as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts a full expansion.
                needRefreshAction = true;
                // The maximum age is one day. While track info is being
                // restored, 0 is passed instead.
                long maxAge = applyMaxAge ? DateUtils.DAY_IN_MILLIS : 0L;

                // The manager answers on the broadcast actions registered in onStart; the filename
                // and maximum age tell it which saved list to read and how old it may be.
                final Intent loadIntent = new Intent("com.lanrivel.Radio240457.PlaylistManager.action.LOAD", null,
                        this, Radio240457_PlaylistManager.class);
                loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {

                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, without a manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = FOLDER;
                builder.withResources(this,
                        R.array.Radio240457_track_files, R.array.Radio240457_track_titles,
                        R.array.Radio240457_track_descriptions, R.array.Radio240457_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle comes from the saved preference, while repeat always starts at OFF for a
                // newly built list.
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                setupTrackList();

            } // if

        } else {

            // On a fresh create the flags are computed; after recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio240457_track_types, R.array.Radio240457_track_files);
                needRefreshAction = playlistExpandable;
            } // if

            // Restores the spinner if an expansion is still running, or marks it pending until the
            // menu exists.
            if (Radio240457_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            } // if

        } // if

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        } // if

        // -1 makes applyThemeColor take the text color from the toolbar theme until a swatch
        // arrives.
        applyThemeColor(-1);

    } // onCreate()

    /**
     * Loads the content ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // onDelayedAdLoad()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, the share item is pinned to the toolbar with the share icon; otherwise it
        // is removed from the inflated menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                } // if
            } // if

        } else {
            menu.removeItem(R.id.share);
        } // if

        // The refresh item exists only while needRefreshAction is set. Keeping refreshMenuItem null
        // otherwise makes the start and stop progress calls skip the animation.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            } // if
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } // if
        // Passes the inflater and the menu on to the base class with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set handled to false are offered to the base class as well; shuffle items
        // always fall through after the mode is stored.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The toolbar shuffle items pass a null message, so no toast is shown, unlike the
            // indicator taps in onClick.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            // Repeat items act only when a playlist exists; otherwise they go to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                } // if
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                } // if
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                } // if
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    } // if
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (text.length() > 0) { text += " "; }
                        text += currentItem.uri;
                    } // if
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                } // if
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
                } // if
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            // The stop request is sent as an intent to the service's own class rather than as a
            // direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                } // if
                break;
            case R.id.refresh:
                // Saving first keeps the scroll position and player state in preferences, since
                // the expanded list replaces the adapter contents.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                break;
            default:
                handled = false;
                break;
        } // switch
        if (!handled) {
            // Unhandled items return whatever the base class returns.
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            } // if
        } // if
        return true;
    } // onOptionsItemSelected()

    @Override
    public void onClick(View view) {
        // Views without an id known here fall through every branch and do nothing.
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this list before the start intent; the current index is sent,
                // or 0 when no playlist exists yet.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra("com.lanrivel.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            } // if
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            } // if
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            } // if
        } else if (id == R.id.prev) {
            if (isServiceOnThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // if
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // if
            } // if
        } else if (id == R.id.next) {
            if (isServiceOnThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // if
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // if
            } // if
        } else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between the two orders and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist counts as OFF, so the first tap goes to ONE_TRACK; the cycle is
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            } // switch
        } //
    } // onClick()

    /**
     * Negative positions, such as a row that has no adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        // Play selected item
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    } // onItemClick()

    /**
     * Each entry uses its group id for the action and its item id for the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

        if (playlist == null) return;

        // Positions outside the list leave the menu empty rather than building entries for a
        // missing row.
        if (!playlist.isValidIndex(position)) return;

        AudioItem audioItem = playlist.getItem(position);
        // Track info is offered only when the row has an item; otherwise the header falls back to
        // a generic title.
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(TRACK_INFO_MENU, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        } // if

        // The ringtone entry also needs a phone radio, checked through hasTelephony.
        if (ringtoneAllowed && hasTelephony()) {
            contextMenu.add(SET_RINGTONE_MENU, position,
                    Menu.NONE, R.string.audio_context_menu_ringtone);
        } // if
        if (notificationAllowed) {
            contextMenu.add(SET_NOTIFICATION_SOUND_MENU, position,
                    Menu.NONE, R.string.audio_context_menu_notification_sound);
        } // if
        if (alarmAllowed) {
            contextMenu.add(SET_ALARM_SOUND_MENU, position,
                    Menu.NONE, R.string.audio_context_menu_alarm_sound);
        } // if
        if (shareAllowed) {
            contextMenu.add(SHARE_MENU, position,
                    Menu.NONE, R.string.audio_context_menu_share);

        } // if

    } // onCreateItemContextMenu()

    /**
     * Entries whose item id is -1 carry no row position and are left to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        } // if

        int itemId = item.getItemId();
        boolean trackEvent = false;
        switch (item.getGroupId()) {
            // The item is stored before showDialog because onPrepareDialog reads trackInfoItem to
            // decide what to fetch.
            case TRACK_INFO_MENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    } // if
                } // if
                break;
            // Without system write-settings access, requestWriteSettings opens the system screen
            // and onActivityResult resumes the request from the stored pending values.
            case SET_RINGTONE_MENU:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        trySetSound(REQUEST_PERMISSIONS_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSIONS_RINGTONE, itemId);
                    } // if
                } // if
                break;
            case SET_NOTIFICATION_SOUND_MENU:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        trySetSound(REQUEST_PERMISSIONS_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSIONS_NOTIFICATION, itemId);
                    } // if
                } // if
                break;
            case SET_ALARM_SOUND_MENU:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        trySetSound(REQUEST_PERMISSIONS_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSIONS_ALARM_SOUND, itemId);
                    } // if
                } // if
                break;
            case SHARE_MENU:
                if (shareAllowed) {
                    // sendIntent stays null when the item or playlist is missing, so only a toast
                    // is shown and no chooser opens.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
                            } // if
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } // if
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } // if

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    } // if
                } // if
                break;
            // Live streams and items that cannot be downloaded are skipped, so the entry does
            // nothing for them.
            case DOWNLOAD_AND_PLAY_MENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLive()) {
                        // Two separate request codes from NotificationIds keep the play and load
                        // PendingIntents from matching and replacing each other.
                        int playRequestCode = NotificationIds.next();
                        String infoTitle = audioItem.title;

                        Intent playIntent = new Intent("com.lanrivel.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.lanrivel.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.lanrivel.extra.PLAYLIST_ID", playlist.id);
                        } // if
                        playIntent.putExtra("com.lanrivel.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio240457_PlaylistManager.getActionPrefix());
                        if (infoTitle != null && !infoTitle.isEmpty()) {
                            playIntent.putExtra("com.lanrivel.extra.TITLE", infoTitle);
                        } // if
                        // The load PendingIntent lets the player reload this playlist from its
                        // saved file when the download finishes and playback starts.
                        Intent loadIntent = Radio240457_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.lanrivel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(),
                                        loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the same uri, the auto-play flag and the play
                            // PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lanrivel.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            } // if
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } // if
                    } // if
                } // if
                break;
            // Queues a download with no playback afterwards; the intent fallback sets AUTOPLAY to
            // false for the same effect.
            case DOWNLOAD_MENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lanrivel.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } // if
                    } // if
                } // if
                break;
            // Only works while the cache service is bound; there is no intent fallback.
            case UNPIN_MENU:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    } // if
                } // if
                break;
            // Both play entries share one path: playTrack with the row position, counted as a play
            // event.
            case PLAY_MENU:
            case PLAY_TRACK_MENU:
                playTrack(itemId);
                trackEvent = true;
                break;
            // Acts only when the service holds this list and the row is its current track, so
            // pausing from another row does nothing.
            case PAUSE_MENU:
                // Pause button clicked
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                } // if
                break;
            // Same guard as pause; auto-play is switched off so the service does not move on after
            // stopping.
            case STOP_MENU:
                // Stop button clicked
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                } // if
                break;
            case RESET_PROGRESS_MENU:

                if (audioService != null && playlist != null) {
                    // Resetting the track the service is on also stops its playback before
                    // the stored progress goes to 0. Other tracks need the cache service.
                    boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    boolean reset = false;
                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        } // if
                        reset = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        reset = true;
                    } // if

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } // if
                    } // if
                } // if
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case DELETE_DOWNLOAD_MENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.lanrivel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lanrivel.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } // if
                    } // if
                } // if
                break;
            // Groups not listed here belong to the base class.
            default:
                return super.onContextItemSelected(item);
        } // switch
        // Only downloading for playback and the play entries set trackEvent.
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        } // if

        return true;

    } // onContextItemSelected()

    @Override
    protected void onDestroy() {
        // Cancelling the details task and clearing the item stop a late result from opening a
        // dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        } // if
        trackInfoItem = null;
        // The blinker would otherwise keep toggling the time view after destruction.
        blinker.stop();
        audioService = null;
        super.onDestroy();
    } // onDestroy()

    /**
     * Managed dialogs: showDialog calls this once per id, then onPrepareDialog before every show,
     * until removeDialog discards the instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // saved as showing and reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request builds a
                // fresh progress dialog and prepares a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        } // if
                    } // onCancel()
                });
                return progressDialog;
        } // switch
        return super.onCreateDialog(id);
    } // onCreateDialog()

    /**
     * For the details dialog this fills the views from the trackInfo fields; for the progress
     * dialog it starts the fetch whose listener later shows the details dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the flag is off, for example after the dialog was dismissed
            // and its instance was restored.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // Empty or null titles show the track_has_no_title string instead.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                } // if

                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text view, all shown when the
                // value is non-empty and all hidden otherwise; the album, year, statistics and
                // description sections below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    } // if
                    if (artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    } // if
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    } // if
                    if (artistLineView != null) { artistLineView.setVisibility(View.GONE); }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    } // if
                } // if

                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    } // if
                    if (albumLineView != null) { albumLineView.setVisibility(View.VISIBLE); }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    } // if
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    } // if
                    if (albumLineView != null) { albumLineView.setVisibility(View.GONE); }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    } // if
                } // if

                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    } // if
                    if (yearLineView != null) { yearLineView.setVisibility(View.VISIBLE); }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    } // if
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    } // if
                    if (yearLineView != null) { yearLineView.setVisibility(View.GONE); }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    } // if
                } // if

                // Shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.VISIBLE); }
                    if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.VISIBLE); }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    } // if
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    } // if
                    if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.GONE); }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    } // if
                } // if

                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    } // if
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    } // if
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs the scroll after layout, so the restored offset applies
                            // to measured content; the offset is restored only when a description
                            // is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        } // if
                    } // if
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    } // if
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    } // if
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    } // if
                } // if
            } // if
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item is copied to a final local so the listeners and posted runnables keep the
            // one requested even if trackInfoItem changes.
            final AudioItem requestedItem = trackInfoItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLive()) {
                    String urlString = requestedItem.uri;
                    // isNewHtml is false for a null uri or one equal to lastBadHtml; then empty
                    // station info is shown at once without starting a fetch.
                    if (isNewHtml(urlString)) {
                        trackInfoItem = requestedItem;
                        StreamInfoTask.StationInfoListener listener = new StreamInfoTask.StationInfoListener() {

                            @Override
                            public void onStationInfo(final StationInfo streamInfo) {
                                showTrackInfo(requestedItem, streamInfo);
                            }

                            @Override
                            public void onError(String text, int code) {
                                // Only codes -3 and -1 carry the server's text.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = text;
                                } // if
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        // Kept in trackInfoTask so the progress dialog's cancel handler and
                        // onDestroy can cancel it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(urlString);
                    } else {

                        showTrackInfo(requestedItem, StationInfo.empty());

                    } // if
                } else {

                    // Stored files are read for their tags; the listener removes the progress
                    // dialog and shows the details dialog with artist, album and year from the
                    // result.
                    String urlString = requestedItem.uri;
                    trackInfoItem = requestedItem;
                    MetadataListener listener = new MetadataListener() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTask = null;
                            trackInfoTitle = requestedItem.title;
                            // Without tags, artist, album and year are blanked so values from an
                            // earlier track never linger.
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = requestedItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoItem = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = requestedItem.uri;
                            String folder = playlist.folder;
                            // Example: folder "stations" and uri "a.mp3" give "stations/a.mp3"; a
                            // null or empty folder leaves the uri as the asset path.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Posting defers removing the progress dialog and showing the fallback
                            // details until this onPrepareDialog call has returned.
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(requestedItem, StationInfo.empty());
                                    }
                                });
                            } // if

                        } // try
                    } else {
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(urlString);
                    } // if
                } // if
            } else {  // No item selected

                // Reached when no item is pending, such as a restored progress dialog after the
                // fetch ended; the dialog is removed on the next loop turn.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                } // if
            } // if
        } // if
    } // onPrepareDialog()

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        // Only the first grant result is checked, since each request asks for the single storage
        // permission.
        switch (requestCode) {
            case REQUEST_PERMISSIONS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } // if
                break;
            case REQUEST_PERMISSIONS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } // if
                break;
            case REQUEST_PERMISSIONS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } // if
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // switch

        // The pending pair is cleared whatever the result, so a denied request does not run later.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    } // onRequestPermissionsResult()

    /**
     * These codes serve both as permission request codes and as the pending code; trySetSound and
     * both result handlers switch on the same three values.
     */
    private static final int REQUEST_PERMISSIONS_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSIONS_ALARM_SOUND = 3;
    /**
     * Used only with startActivityForResult for the write-settings screen and kept apart from the
     * permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Write access is checked again, since the user may return without granting it;
                // when granted, the stored request resumes through trySetSound, which may still
                // ask for storage permission.
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        trySetSound(pendingPermissionCode, pendingTrackIndex);
                    } // if
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                } // if
                break;
        } // if
        super.onActivityResult(requestCode, resultCode, resultData);
    } // onActivityResult()


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance()

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceRef; audioService is set before
            // updateNowPlaying, which needs it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null) {
                if (isServiceOnThisPlaylist()) {
                    // A paused service on this list makes the time text blink, matching the Paused
                    // branch in AudioServiceReceiver.
                    if (audioService.getState() == AudioService.PlayerState.Paused) blinker.start();
                } // if
            } // if

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a list, or with an empty one, takes this list with auto-play
                // off so it does not start by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same list, its instance is adopted so
                    // indexes and player state agree, and the adapter is switched to it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        } // if
                    } // if
                } // if
                // An explicit index from the launching intent wins and returns early, so
                // pendingAutoPlay cannot also start track 0.
                if (autoPlayTrackIndex >=0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                    return;
                } // if
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                } // if
            } // if

        } // onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        } // onServiceDisconnected()

    }; // playerConnection


    /**
     * Set when cacheConnection connects; the context menu and the sync task use it directly and
     * fall back to intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The cache is selected first, then mergeAndDelete is given this activity's own cache file
     * name, and only then does CacheSyncTask run against the result.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILE_NAME);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio240457.this;
            cacheTask.execute();
        } // onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears audioCacheControl; audioCacheService keeps its reference.
            audioCacheControl = null;
        }

    };
    /**
     * Created with the activity on the main thread, so posted runnables run there and may touch
     * views.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;

    /**
     * Each tick flips the time text between visible and invisible; it runs while playback is
     * paused and is stopped when playback resumes, prepares or stops.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            } // if
        } // run()
    }); // BlinkTimer();

    private boolean blinkVisible = false;

    /**
     * Pause is shown only while playing this list; in every other case, including the service
     * playing a different list, play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingCurrentPlaylist = isPlaying && isServiceOnThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        } // if
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            } // if
        } // if
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        } // if
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            } // if
        } // if
    } // updatePlayPauseButtons()

    /**
     * Only acts when the service holds this list, so another list's playback never overwrites
     * these controls.
     */
    private void updateNowPlaying() {
        if (audioService == null) { return; }

        // Set current (or last) status text, played time and enable/disable buttons
        if (isServiceOnThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // The title is set only when the view reference was cleared, as in onStop and
                    // playTrack, so a live title is not replaced on every call.
                    setTrackTitle(audioService.getNowPlayingText());
                } // if
                int seekPosition = audioService.getPosition();
                // A position of -1 shows as 0:00; otherwise TimeFormatter formats the position the
                // service reports.
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the once-a-second progress updater when the service is playing; a pending one is
                    // dropped first, so repeated calls do not stack.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                } // if
            } else {  // Track is not active
                setTimeText("0:00");
            } // if

            updatePlayPauseButtons(audioService.isPlaying());
        } // if
    } // updateNowPlaying()

    /**
     * Registered for the cache actions in onStart, but its onReceive does nothing with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        } // onReceive()

    }   // AudioCacheServiceReceiver


    /**
     * Reschedules itself every second while the service is playing and stops rescheduling when it
     * is not; updateNowPlaying starts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                // Without a seek bar only the time text updates, and the next run is posted on the
                // time view instead.
                if (seekBar == null) {

                    // Only the time text is shown

                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    } // if
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    } // if

                } else {

                    // Move the seek bar and update time in the controls

                    final int seekPosition = audioService.getPosition();
                    // The seek bar receives the raw position, including -1, while the text shows
                    // 0:00 for -1.
                    seekBar.setProgress(seekPosition);
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    } // if

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    } // if

                } // if

            } // if

        } // run()

    }; // new Runnable()

    /**
     * The list itself reaches the manager through its static setCurrentPlaylist; the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lanrivel.Radio240457.PlaylistManager.action.SAVE",
                null, this, Radio240457_PlaylistManager.class);
        saveIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio240457_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    } // savePlaylist()

    private void setItemAsSound(int trackIndex, int soundType) {
        // Assigning a sound needs mounted external storage; otherwise a toast names the sound type
        // and nothing else happens.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        } // if

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
            } // if
            if (item != null) {
                // Live streams cannot become sounds, and ringtones need a phone radio; either case
                // ends in a toast.
                if (item.type.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type, and reports back on the actions SetRingtoneReceiver listens for.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.lanrivel.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    } // if
                } // if
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } // if
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } // if
    } // setItemAsSound()

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        } // switch
        return getString(nameId);
    } // getSoundTypeName()

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still keeps the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        } // if
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        } // if
    } // setTrackTitle()

    /**
     * The local current index moves even without a service; the start intent is sent only when the
     * adapter has an item at that position and the service is connected.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        } // if
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(trackPosition) :
                null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startIntent.putExtra("com.lanrivel.extra.TRACK_INDEX", trackPosition);
            startService(startIntent);

            // Clearing the reference makes updateNowPlaying, here or after the connection arrives,
            // set the new track's title.
            trackTitleView = null;
            // The play intent doubles as the bind intent when no connection exists;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            } // if

        } // if

    } // playTrack()

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        } // if
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        } // if
    } // setTimeText()

    private Playlist.PlaybackOrder getShuffleMode() {
        // A saved mode name wins; an unknown name makes valueOf throw IllegalArgumentException.
        String saved = getSharedPreferences("com.lanrivel.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder result = (saved != null) ? Playlist.PlaybackOrder.valueOf(saved) : null;
        // Without a saved mode the local list's order is used, then the service's, and SEQUENTIAL
        // when neither exists.
        if (result == null) {
            if (playlist != null) {
                result = playlist.playbackOrder;
            } else if (audioService != null) {
                result = audioService.getPlaybackOrder();
            } else {
                result = Playlist.PlaybackOrder.SEQUENTIAL;
            } // if
        } // if
        return result;
    } // getShuffleMode()

    /**
     * Updates the local list, the service's list and the PLAYLIST_MODE preference, so
     * getShuffleMode returns the new order when the playlist is next built or reloaded.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String toastMessage) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        } // if
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        } // if
        SharedPreferences prefs = getSharedPreferences("com.lanrivel.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the mode is on disk before this returns.
                editor.commit();
            } // if
        } // if
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        } // if
    } // setShuffleMode()

    /**
     * Updates the service, the local list and the REPEAT_MODE preference, then shows the optional
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        } // if
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        } // if
        SharedPreferences prefs = getSharedPreferences("com.lanrivel.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            } // if
        } // if
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        } // if
    } // setRepeatMode()

    private void trySetSound(int requestCode, int trackIndex) {
        // The request is stored first, because the permission result arrives in a separate
        // callback that needs the track index.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {

            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When the system says a rationale should be shown, the request waits for the user to
            // accept an explanation dialog; otherwise it is made at once.
            if (showRationale) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog callback runs later, so it reads the stored code
                                // rather than the method argument.
                                ActivityCompat.requestPermissions(Radio240457.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        } // switch
                    } // onClick()

                },   // DialogInterface.OnClickListener

                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    } // onCancel()

                }); // DialogInterface.OnCancelListener()

            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            } // if

        } else {
            // With the permission already granted the sound is set at once and the pending pair is
            // cleared immediately.
            switch (requestCode) {
                case REQUEST_PERMISSIONS_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSIONS_NOTIFICATION:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSIONS_ALARM_SOUND:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            } // switch

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;

        } // if
    } // trySetSound()

    /**
     * One listener serves both buttons and tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    } // showPermissionDialog();

    /**
     * Before Android M no runtime check exists, so write access is assumed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } // if
        return result;
    } // canWriteSettings()

    /**
     * Stores the pending pair before the dialog, since onActivityResult needs it after the system
     * screen returns.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri selects the app whose write-settings page the system
                        // opens.
                        intent.setData(Uri.parse("package:com.lanrivel"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                } // switch
            } // onClick()

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            } // onCancel()

        });
    } // requestWriteSettings()

    /**
     * Without a TelephonyManager the device is assumed to have telephony; otherwise
     * PHONE_TYPE_NONE means no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } // if
        return result;
    } // hasTelephony()

    /**
     * Recognizes both result actions of SetRingtoneService but takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrivel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lanrivel.SetRingtoneService.ERROR".equals(action)) {
            } // if
        } // onReceive()

    } // SetRingtoneReceiver

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of creating a new toast
     * each time.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            } // if
            if (toast != null) {
                toast.setText(text);
                toast.show();
            } // if
        } // if
    } // showToast()

    private void applyThemeColor(int color) {
        // -1 asks for the toolbar theme's text color; if that theme attribute is missing,
        // themeColor keeps its previous value.
        if (color == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            } // if
        } else {
            themeColor = color;
        } // if
        // The accent starts as the text color and is replaced by the theme's accent when the
        // attribute exists, with themeColor passed along.
        themeColorAccent = themeColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            themeColorAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), themeColor);
        } // if

        // Play, pause and stop icons are tinted with SRC_IN, and the title and time text get the
        // same color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        } // if
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        } // if
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        } // if
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        } // if
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        } // if
    } // applyThemeColor()

    /**
     * The builder has only path, order, repeat and owner set; the resource ids travel as extras,
     * and SAVE_AFTER_EXPANDING asks the manager to write the result to PLAYLIST_FILENAME.
     */
    private void expandPlaylist() {

        Intent loadIntent = new Intent("com.lanrivel.Radio240457.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio240457_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = FOLDER;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio240457_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio240457_track_files);
        loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio240457_track_titles);
        loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio240457_track_descriptions);
        loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio240457_track_types);
        loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status in
        // PlaylistManagerReceiver.
        startRefreshProgress();
    } // expandPlaylist()

    private void setupTrackList() {
        if (recyclerView == null) return;
        // The adapter is created once; later calls, such as after a reload, only swap its
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio240457));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            } // if
        } // if

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePlaylistState, so the list
            // reopens where it was left.
            int trackIndex = prefs.getInt("listIndex", 0);

            // Scroll to previous position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            } // if

        } // if

        if (playlist != null) {
            if (audioService != null) {
                // The auto-play index plays only when the service is stopped or is paused on
                // another list. It is consumed either way.
                if (autoPlayTrackIndex >= 0) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingThisPlaylist))
                    {
                        playTrack(autoPlayTrackIndex);
                    } // if
                    autoPlayTrackIndex = -1;
                } else {
                    // With neither an index nor a pending request nothing plays, and the method
                    // returns early.
                    if (!pendingAutoPlay) { return; }
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playingThisPlaylist))
                    {
                        playTrack(0);
                    } // if
                } // if
                pendingAutoPlay = false;
            } // if
        } // if
    } // setupTrackList()

    /**
     * True only when both exist and isSameAs reports that the service's list matches this one.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    } // isServiceOnThisPlaylist()

    // Carries the service's current track over to a newly loaded playlist and hands it to the service
    private void syncWithService(Playlist newPlaylist) {
        // Returns without handing over when the service holds a different list; when the service
        // holds this exact instance the index step is skipped.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    } // if
                    // The service's own index is kept if its item equals the service's current
                    // item; otherwise the new list is searched by item and then by uri, and -1
                    // leaves the new index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            } // if
                        } else {
                            index = -1;
                        } // if
                    } // if
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    } // if
                } // if
                // The new list takes the service's player state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            } // if
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        } // if
    } // syncWithService()

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    } // getEventName()

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only marks the
     * request pending for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        } // if
    } // startRefreshProgress()

    /**
     * progressPending is cleared even without a menu item, so a later menu does not start a
     * spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        } // if
        progressPending = false;
    } // stopRefreshProgress()

    /**
     * Null uris count as not new, so no fetch starts for them.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    } // isNewHtml()

    /**
     * Nothing is saved before the layout manager exists; the player state and current index are
     * written only when a playlist is loaded.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, e.g. in an empty list, and is stored as 0.
            if (trackIndex == RecyclerView.NO_POSITION) { trackIndex = 0; }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    } // if

                    editor.commit();
                } // if
            } // if

        } // if
    } // savePlaylistState()

    /**
     * Example: title "Song", artist "Band", year "1999" and uri "song.mp3" give "Song (Band, 1999)
     * song.mp3", then wrapped in the listening_to string. Without a title the uri alone is used;
     * with neither the result is empty, so the caller's fallback applies.
     */
    private String buildListeningText(AudioItem audioItem) {
        // The result is wrapped in listening_to only when non-empty, so callers can test the
        // length and fall back to the app label.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Example: artist missing, album "Live" and year "2001" give "Song (Live,
                    // 2001)"; a year alone gives "Song (2001)".
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        } // if
                        if (hasYear) {
                            details += ", " + year;
                        } // if
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        } // if
                    } else if (hasYear) {
                        details += year;
                    } // if
                    title = details + ")";
                } // if
                text = audioItem.hasUri() ?
                        (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } // if
            } // if
        } // if
        return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    } // buildListeningText()

    /**
     * The task and item are cleared at once, so a cancel after this point finds nothing to stop;
     * the UI work is posted to the handler, so it runs on the main thread whichever thread called.
     */
    private void showTrackInfo(final AudioItem audioItem, final StationInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // StationInfo.empty() is compared by identity, so only that returned instance
                    // counts as having no station data.
                    if (streamInfo != null && streamInfo != StationInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty station description is appended below the track title after
                        // a blank line.
                        trackInfoTitle = streamInfo.getDescription().length() > 0 ?
                                audioItem.title + lineSeparator + lineSeparator + streamInfo.getDescription() :
                                audioItem.title;
                        // The statistics text has five lines: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast =
                                getString(streamInfo.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    } // if
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked for stations so values from an earlier
                    // stored track do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }

            });
        } // if
    } // showTrackInfo()

    /**
     * CACHE_FILE_NAME is merged into the selected cache in cacheConnection; FOLDER is the path
     * given to every playlist builder; PLAYLIST_FILENAME is the file the manager loads and saves.
     */
    static final String CACHE_FILE_NAME = "Radio240457_cache.dat";
    final static String FOLDER = "Radio240457/radio_playlist_838999_700909_240457";
    final static String PLAYLIST_FILENAME = "Radio240457_playlist.json";
    /**
     * Intent extra keys read in onCreate on a fresh start only.
     */
    private final static String INTENT_AUTOPLAY_TRACK = "AutoPlayTrack";
    private final static String INTENT_FROM_NOTIFICATION = "fromNotification";
    /**
     * Inflated in onCreateDialog and filled by onPrepareDialog; onSaveInstanceState reads its
     * scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the details text; reset to 0 for each new track and restored after
     * recreation.
     */
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running details fetch, if any; cleared when results arrive, on cancel and in onDestroy.
     */
    InfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Written from the stream task's error callback and read by isNewHtml on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Context menu group ids; each action must have its own value, since onContextItemSelected
     * switches on the group alone.
     */
    private final static int SET_RINGTONE_MENU = 1;
    private final static int SET_NOTIFICATION_SOUND_MENU = 2;
    private final static int SET_ALARM_SOUND_MENU = 3;
    private final static int SHARE_MENU = 4;
    private final static int TRACK_INFO_MENU = 6;
    private final static int DOWNLOAD_AND_PLAY_MENU = 11;
    private final static int DOWNLOAD_MENU = 12;
    private final static int UNPIN_MENU = 13;
    private final static int PLAY_MENU = 14;
    private final static int PLAY_TRACK_MENU = 15;
    private final static int PAUSE_MENU = 16;
    private final static int STOP_MENU = 17;
    private final static int RESET_PROGRESS_MENU = 18;
    private final static int DELETE_DOWNLOAD_MENU = 19;
    /**
     * Managed dialog ids passed to showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private AudioCacheControl audioCacheControl;
    private CacheSyncTask cacheTask;

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with what the player
     * is doing, returning true when anything changed so the rows are redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio240457 activity;
        CacheSyncTask() {}

        @Override protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the service connected, the item it is playing from this list gets a live
                // status; when it holds another list currentItem is AudioItem.empty() instead.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean match = item.matches(currentItem);
                            boolean mustChange = false;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its cached file exists; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    boolean pinPreserved = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                    if (!pinPreserved) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        mustChange = true;
                                    } // if
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadPreserved = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                    if (downloadPreserved) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } // if
                                    mustChange = true;
                                } // if
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are enqueued again. Live
                                // stations and items that are not cacheable are skipped.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download
                                    boolean autoDownloadable = item.isDownloadable() &&
                                            !item.type.isLive();
                                    if (autoDownloadable) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    } // if
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !match) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        mustChange = true;
                                    } // if
                                } // if
                            } // if

                            // The current item is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; each of these counts as a change.
                            if (playingThisPlaylist && match) {
                                if (activity.audioService.isPlaying()) {
                                    mustChange = true;
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    } // if
                                } else if (activity.audioService.isPaused()) {
                                    mustChange = true;
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                } // if

                            } // if

                            if (mustChange) { result = true; }

                        } // if

                    } // for

                } else {
                    // No audio service connected
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean mustChange = false;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean pinPreserved = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                    if (!pinPreserved) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        mustChange = true;
                                    } // if
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadPreserved = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                    if (downloadPreserved) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } // if
                                    mustChange = true;
                                } // if
                            } // if
                            if (mustChange) { result = true; }
                        } // if
                    } // for
                } // if
            } // if
            return new Boolean(result);
        } // doInBackground()

        /**
         * The redraw is skipped after cancellation, as onStop requests, and when no entry changed.
         */
        @Override protected final void onPostExecute(Object resultObject) {
            Boolean changed = (Boolean) resultObject;
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // if
                } // if
            } // if
        } // onPostExecute()

        @Override protected final void onCancelled() {}

    } // CacheSyncTask

    /**
     * Broadcasts about other playlists are ignored, since isServiceOnThisPlaylist is checked
     * before the action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceOnThisPlaylist()) { return; }

            if ("com.lanrivel.broadcast.STATE_CHANGED".equals(action)) {

                // Changing between Preparing, Paused, etc. states
                String stateText = intent.getStringExtra("com.lanrivel.extra.STATE");
                intent.getIntExtra("com.lanrivel.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or names no AudioService.PlayerState
                // constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        } // if
                        updatePlayPauseButtons(true);
                        if (timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } // if
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        } // if
                        setTimeText("0:00");
                    } // case: Preparing
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);
                        blinker.start();
                    } // case: Paused
                    break;

                    // Stopping resets the position and time and clears the title unless it already
                    // shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        } // if
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        } // if
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } // if
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        } // if
                    } // case: Stopped
                    break;

                    case Playing: {
                        // updateNowPlaying restarts progressUpdater, since the service now reports
                        // playing.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } // if
                    } // case: Playing
                    break;

                    default:
                        break;

                } // switch

                // Every state change redraws the rows so the current row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } // if

            } else if ("com.lanrivel.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek bar moves only if one has been found; the time text follows the
                // position either way.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                } // if

            } else if ("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.lanrivel.extra.NOW_PLAYING_TEXT");
                // Example: empty text becomes the no_track string; non-empty text while stopped
                // becomes blank unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    } // if
                } // if
                setTrackTitle(text);

            } else if ("com.lanrivel.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("com.lanrivel.broadcast.ERROR".equals(action)) {

                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.lanrivel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                } // if

            } // if

        } // onReceive()

    } // AudioServiceReceiver

    /**
     * Applies the manager's results: a loaded or expanded list replaces the current one, and a
     * failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrivel.Radio240457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, since the comparison has to be
                // made against the list the service was given earlier; a service with no list
                // counts as playing this one.
                boolean serviceIsPlayingCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null    // playlist not set yet
                                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio240457_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The loaded list takes repeat OFF and the saved shuffle order, then is
                    // synced, shown and saved back through the manager.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncWithService(playlist);
                    setupTrackList();
                    savePlaylist();
                    if (serviceIsPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isServiceOnThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) blinker.start();
                    } // if

                } // if
            } else if ("com.lanrivel.Radio240457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist could be loaded, so build it again
                expandPlaylist();

            } else if ("com.lanrivel.Radio240457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, without saving here, since the expansion request already
                // asks the manager to save.
                boolean serviceIsPlayingCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null    // playlist not set yet
                                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio240457_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncWithService(playlist);
                    setupTrackList();
                    if (serviceIsPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                } // if
                stopRefreshProgress();

            } else if ("com.lanrivel.Radio240457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // No action

            } else if ("com.lanrivel.Radio240457.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorId = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.STATUS");
                if (errorId != null) {
                    // Only an expansion error stops the spinner; load and save errors change
                    // nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorId);
                    switch (status) {
                        case ERROR_EXPANDING:

                            // Playlist expansion failed
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:

                            // No action
                            break;

                    } // switch

                } // if

            } // if

        } // onReceive()

    } // PlaylistManagerReceiver

} // Radio240457
