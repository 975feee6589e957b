/*
 * Runs a radio playlist screen: it shows the playlist in a RecyclerView with play, pause and stop
 * controls, and drives playback through a bound AudioService by sending it action intents. The
 * list either comes from Radio241331_PlaylistManager, which loads, expands and saves it as
 * Radio241331_playlist.json and answers with local broadcasts, or is built on the spot from
 * resource arrays when it is not expandable. onStart binds the player and cache services and
 * registers four local receivers; onStop saves the list, cancels the cache sync, unbinds the
 * services and unregisters the receivers. The playlist field is shared with the service: when the
 * service already holds an equivalent list the activity adopts that instance, and starting
 * playback from the controls or a row hands the activity's list back. Track info uses dialog 3 to
 * fetch metadata in the background and dialog 2 to show it, and the dialog's fields survive
 * recreation through the saved-instance bundle.
 */
package com.lanrivel;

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

public class Radio241331
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * The list shown and played. It is replaced by the service's own instance in
     * onServiceConnected when the two are isSameAs-equivalent, and by
     * Radio241331_PlaylistManager.getCurrentPlaylist() on the loaded and expanded broadcasts, so
     * code must not hold on to the reference across those events.
     */
    private Playlist playlist;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheControl audioCacheControl;
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * Track-info dialog state. showTrackInfo fills these fields, onPrepareDialog case 2 copies
     * them into trackInfoView, and onSaveInstanceState and onCreate carry them across recreation,
     * so a reopened dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched for dialog 3. Non-null means a fetch is wanted or
     * running. It is saved as a parcelable so onCreate can tell that a recreated screen had one in
     * progress, and it is cleared by showTrackInfo, onDestroy, a cancelled progress dialog and a
     * failed asset open.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    InfoTask trackInfoTask;

    /**
     * The last live-stream URI recorded as bad. isNewBadHtml compares a stream URI against it, and
     * onPrepareDialog skips the network fetch on a match. It round-trips through the bundle under
     * the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or onServiceConnected plays track 0 if the service is idle;
     * each clears the flag once it has checked.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;
    /**
     * Decides whether the refresh menu item survives onCreateOptionsMenu. onCreate sets it from
     * playlistExpandable, and a recreated screen restores it from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress that was made while refreshMenuItem was still
     * null, for example from onCreate before the menu exists. onCreateOptionsMenu replays it.
     */
    private boolean refreshProgressPending;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    private TextView trackTitleView;

    private String statusText;
    boolean showingTrackInfo;

    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * -1 means not yet resolved. onCreate fills it once from AppLabel.resolve, and share text
     * falls back to the label it names.
     */
    int appLabelResId = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * A sound-setting request parked while a permission screen or dialog is open. The code is the
     * context-menu group (1 ringtone, 2 notification, 3 alarm) and the index is the playlist row;
     * -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int swatchColor;
    private int textColor = -536870913;
    private int tintColor = -536870913;

    private boolean serviceBound = false;
    private boolean bindPending = false;

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    private boolean showShareAction = true;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    private int autoPlayTrack = -1;

    /**
     * Returns "radio_event": "Radio" lowercased with "_event" appended.
     */
    private static String getAnalyticsEventName()
    {
        String baseName = "Radio";
        return baseName.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * An iconColor of -1 means no swatch was found, so only the text color is applied; any other
     * value also paints the inflated music_controls bar. A textColor of -1 makes applyThemeColor
     * resolve the color from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int iconColor, int textColor)
    {
        if(iconColor != -1)
        {
            swatchColor = iconColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
            {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio241331_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not consulted; canWriteSettings is
     * checked again instead. If the check now passes, the parked request resumes through
     * setSoundWithPermission, which may still detour for the storage permission; if it fails, the
     * parked request is dropped. Every request code also reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched once here; onStart registers all receivers and onStop unregisters them through
        // this same instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio241331_activity_title);

        // Inflates radio_controls into the music_controls stub. Because the inflated id is NO_ID,
        // the inflated root keeps the id from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if the field is not already set, and a button missing from
        // the layout simply gets no listener.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler is used without a null check, so audio_main must contain R.id.recycler. Its
        // adapter is attached later by refreshPlaylistView.
        this.playlistView = (RecyclerView)findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(layoutManager);

        if(appLabelResId == -1)
        {
            appLabelResId = AppLabel.resolve(this);
        }

        // True when the saved state held a pending track-info item. Like an open info dialog, it
        // forces a zero max age for the load below.
        boolean gettingTrackInfo = false;
        if(savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.pendingTrackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Sending the saved status line back through setTrackTitle restores statusText and
            // also writes it into the title view.
            if(this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null && savedInstanceState == null)
        {
            // -1 means no track was requested. A value of 0 or more plays once, either from
            // refreshPlaylistView or when the service connects; a recreated screen does not read
            // it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;

        // While the manager is not already loading, the list is either requested from it or built
        // here. An expandable list loads asynchronously: the answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and only then does the view get an
        // adapter.
        if(!Radio241331_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(
                this, R.array.Radio241331_track_types, R.array.Radio241331_track_files);

            if(this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // The max age passed to the manager is 86,400,000 ms (24 hours) in the normal
                // case. It is 0 when restored state shows that the info dialog was open or a fetch
                // was pending.
                long maxAge = this.showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;

                // Intent to start loading the playlist
                Intent loadIntent = new Intent(
                    "com.lanrivel.Radio241331.PlaylistManager.action.LOAD", null, this,
                    Radio241331_PlaylistManager.class);

                loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241331_playlist.json");
                loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(loadIntent);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the saved shuffle order and repeat off, and is bound to the view right away.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio241331/radio_playlist_838999_700909_241331";
                pe = pe.withResources(this, R.array.Radio241331_track_files, R.array.Radio241331_track_titles,
                    R.array.Radio241331_track_descriptions, R.array.Radio241331_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.playbackOrder = currentShuffleMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClassName = getClass().getName();
                this.playlist = pe.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already busy. On a fresh start the expandable and refresh-action
            // flags are computed here; after recreation they came from the bundle. If the manager
            // is expanding, showRefreshProgress runs before the menu exists, so it only sets
            // refreshProgressPending, which onCreateOptionsMenu later turns into the expanded
            // action view.
            if(savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio241331_track_types, R.array.Radio241331_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if(Radio241331_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            // Get the display rotation
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the text color from the toolbar theme and tint the
        // freshly inflated controls with it.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only when present. After recreation getParcelable then returns null,
        // and gettingTrackInfo stays false.
        if(this.pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise nothing is stored, and onCreate's getInt falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Read again on every start, so a changed player-type preference takes effect when the
        // screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindPending marks a bind in flight. serviceBound is only set in onServiceConnected,
        // so without this flag a quick stop and start could bind twice.
        if(!this.serviceBound && !this.bindPending)
        {
            this.bindPending = true;

            Intent intent = new Intent(
                "com.lanrivel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);

            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so each start/stop pair registers it exactly once.
        if(this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lanrivel.broadcast.STATE_CHANGED");
            filter.addAction("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrivel.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrivel.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrivel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.lanrivel.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lanrivel.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.lanrivel.Radio241331.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanrivel.Radio241331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrivel.Radio241331.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrivel.Radio241331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrivel.Radio241331.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // cacheBound becomes true only in cacheConnection.onServiceConnected, which also starts
        // the CacheSyncTask.
        if(!this.cacheBound)
        {
            bindService(new Intent("com.lanrivel.AudioCache.action.START", null, this, AudioCacheService.class),
                this.cacheConnection, BIND_AUTO_CREATE);
        }

        if(this.audioCacheServiceReceiver == null)
        {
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

        // onStop does not clear audioService (only onDestroy does). On a restart this call
        // therefore refreshes the controls from the previous service reference before the new
        // connection callback arrives. On the first start it does nothing.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is written back to Radio241331_playlist.json unless a save is already
        // running.
        if(this.playlistExpandable && !Radio241331_PlaylistManager.isSaving(this))
        {
            savePlaylistToFile();
        }

        // Cancelling makes doInBackground stop at its next per-row isCancelled check, and
        // AsyncTask then skips onPostExecute, so the finished task does not touch the view.
        if(this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding while only a bind is pending also covers a connection that has not called back
        // yet. Clearing both flags lets the next onStart bind again.
        if(this.serviceBound || this.bindPending)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if(this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if(this.cacheBound)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioCacheServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Cleared so the next setTrackTitle finds the title view again and updatePlaybackUi treats
        // the title as unset. The seek bar is only looked up again when a Stopped broadcast
        // arrives.
        this.trackTitleView = null;
        this.seekBar = null;

        // Also drops any pending progress request, so a restarted screen shows no spinner unless
        // something asks for one again.
        hideRefreshProgress();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the first fully visible row, plus the list's player state and current index, in
        // the activity's preferences; refreshPlaylistView reads the row back from there.
        savePlaylistState();

        this.configChanging = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(this.playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the metadata fetch and stops the pause blink so that neither touches views after
        // destruction. The service reference is dropped here rather than in onStop.
        if(this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.blinkTimer.stop();
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShareAction set, the share item is forced onto the toolbar with the share icon;
        // otherwise the item is removed from the menu.
        if(this.showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. Storing the item lets
        // showRefreshProgress expand its action view, and any request recorded before the menu
        // existed is replayed now.
        if(this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshProgressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            // With the reference nulled, later showRefreshProgress calls fall back to only setting
            // refreshProgressPending.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            // Saves the scroll position, then asks the manager to rebuild the list from resources.
            // The rebuilt list comes back as PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This item always reports that there is no current track, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // handled stays false for both shuffle items, so after the mode change the item also
            // goes to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items count as handled only when a list exists; otherwise they go to super.
            case R.id.repeat_mode_off:
                if(this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop is sent as a start intent carrying the service's own stop action, the same path
            // the stop button uses.
            case R.id.stop:
                if(this.audioService != null)
                {
                    startService(new Intent(
                        this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;

            // Prefers the service's now-playing text while the service is active, skipping the
            // no_track placeholder, and appends the current item's URI when it is shareable.
            // Without an active service it describes the playlist's current item. If everything is
            // empty, it falls back to a label from AppLabel.
            case R.id.share:
            {
                String nowPlaying = "";
                if(this.audioService != null && this.audioService.hasTrack())
                {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasUri())
                    {
                        if(nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildShareText(this.playlist.getCurrentItem());
                }
                // For example, if the service has no track and the list has no current item, the
                // text is still empty here and becomes listening_to with the app label.
                if(nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppLabel.getLabel(this, this.appLabelResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The mode goes to both the activity's list and the service's list, which may be separate
     * objects. It is then stored under PLAYLIST_MODE as the enum name in the
     * com.lanrivel.AudioActivity preferences; commit writes synchronously. A null or empty
     * message shows no toast, so menu calls stay silent.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message)
    {
        Playlist playbackList = null;
        if(this.playlist != null)
        {
            this.playlist.playbackOrder = shuffleMode;
        }
        if(this.audioService != null)
        {
            playbackList = this.audioService.getPlaylist();
        }
        if(playbackList != null)
        {
            playbackList.playbackOrder = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences(
            "com.lanrivel.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode for the repeat mode. The service gets the mode
     * through setRepeatMode, the activity's list gets it directly, and its name is committed under
     * REPEAT_MODE in the com.lanrivel.AudioActivity preferences. Lists built or loaded in this
     * class are given RepeatMode.OFF rather than this stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if(this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(
            "com.lanrivel.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs every time a managed dialog is about to show. Dialog 2 displays the collected track
        // info. Dialog 3 is the progress dialog, and preparing it is what starts the background
        // fetch, so each showDialog(3) launches a new request.
        switch(id)
        {
            case 2:
                // Fills the view only while the info is meant to be visible and the view from
                // onCreateDialog exists. Each of the artist, album, year, status and description
                // sections shows its heading, rule and text together when its field is non-empty,
                // and hides all three otherwise. An empty title shows track_has_no_title.
                if(this.showingTrackInfo && this.trackInfoView != null)
                {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null)
                    {
                        String title = getString(R.string.track_has_no_title);
                        if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        {
                            title = this.trackInfoTitle;
                        }
                        titleText.setText(title);
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if(artistText != null)
                        {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if(artistLine != null) artistLine.setVisibility(View.GONE);
                        if(artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if(albumText != null)
                        {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if(albumLine != null) albumLine.setVisibility(View.GONE);
                        if(albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if(yearText != null)
                        {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if(yearLine != null) yearLine.setVisibility(View.GONE);
                        if(yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if(shoutcastText != null)
                        {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if(descriptionText != null)
                        {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out. trackInfoScrollY is 0 for a freshly opened dialog and the saved
                            // offset after recreation. It is restored only when there is a
                            // description to scroll.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if(descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                if(this.pendingTrackInfoItem != null)
                {
                    final AudioItem item = this.pendingTrackInfoItem;
                    if(item.type.isLive())
                    {
                        // A live stream whose URI is null, or equals lastBadHtml, skips the
                        // network call and shows the dialog at once with StationInfo.empty().
                        if(isNewBadHtml(item.uri))
                        {
                            this.pendingTrackInfoItem = item;
                            Radio241331_StationInfoListener streamInfoListener = new Radio241331_StationInfoListener(this, item);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StationInfo.empty());
                        }
                    }
                    else
                    {
                        // Non-live items are read for tags: bundled assets through AssetInfoTask
                        // on an opened file descriptor, and anything else through
                        // MetadataFetchTask on the URI.
                        this.pendingTrackInfoItem = item;
                        Radio241331_TrackInfoListener metadataListener = new Radio241331_TrackInfoListener(this, item);

                        if(item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                            this.trackInfoTask = assetInfoTask;

                            try
                            {
                                // Assets live under the playlist folder when one is set. For
                                // example, folder "radio" and uri "a.mp3" open "radio/a.mp3"; a
                                // null or empty folder uses the uri as it is.
                                String filename = item.uri;
                                String folder = this.playlist.folder;
                                if(folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch(IOException ioe)
                            {
                                ioe.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if(this.handler != null)
                                {
                                    this.handler.post(new Radio241331_TrackInfoWithoutTags(this, item));
                                }
                            }
                        }
                        else
                        {
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
                            this.trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // When dialog 3 is shown with no pending item, an error is posted instead of
                    // starting a fetch.
                    if(this.handler != null)
                    {
                        this.handler.post(new Radio241331_TrackInfoError(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            // Created once per dialog id until removeDialog is called. trackInfoView keeps the
            // inflated layout so onPrepareDialog and onSaveInstanceState can reach its views. OK
            // and cancel both clear showingTrackInfo, so a dialog the user has closed is not saved
            // as showing.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(
                    android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                // Indeterminate progress shown while the fetch runs. Cancelling it stops the task,
                // drops the pending item and removes the dialog, so the next showDialog(3) builds
                // a fresh one. With no task running, cancel only dismisses the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            Radio241331.this.removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();
            // Play hands the activity's list to the service and starts at the list's current
            // index, or at index 0 when there is no list. Without a bound service the tap does
            // nothing.
            if(id == R.id.play)
            {
                if(this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(
                        this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.lanrivel.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(this.audioService != null)
                {
                    startService(new Intent(
                        this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(this.audioService != null)
                {
                    startService(new Intent(
                        this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                // When the service is playing this list, prev and next go to the service.
                // Otherwise only the activity's cursor moves and the rows are redrawn; playback is
                // not started.
                if(isServiceOnThisPlaylist())
                {
                    startService(new Intent(
                        this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else
                {
                    if(this.playlist != null)
                    {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                if(isServiceOnThisPlaylist())
                {
                    startService(new Intent(
                        this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else
                {
                    if(this.playlist != null)
                    {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Toggles between the two orders: SEQUENTIAL becomes SHUFFLE, and any other value
                // becomes SEQUENTIAL. A toast names the new state.
                Playlist.PlaybackOrder newShuffleMode =
                    (currentShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) ?
                        Playlist.PlaybackOrder.SHUFFLE : Playlist.PlaybackOrder.SEQUENTIAL;

                if(newShuffleMode == Playlist.PlaybackOrder.SHUFFLE)
                {
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no list the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode newRepeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(newRepeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indices are ignored; any other index goes through playTrack.
        if(index < 0)
        {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id carries the action and the item id carries the row position, which
        // onContextItemSelected reads back. With the default flags, a valid row offers track info
        // and share. Ringtone also needs telephony, and track info needs a non-null item.
        if(this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(this.notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(this.alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(this.shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem selectedItem;
        // The menu item id is the row position set in onCreateItemContextMenu. -1 means there is
        // no row, so the base class handles the item.
        int position = item.getItemId();
        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        Intent intent = null;

        switch(groupId)
        {
            case 1:     // Ringtone
                // Sound groups 1 to 3 follow one pattern. With the system write-settings
                // permission the sound is set now; otherwise the request is parked and the user is
                // sent to grant the permission. The group id doubles as the request code that
                // setSoundWithPermission maps to a RingtoneManager type.
                if(this.ringtoneMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        setSoundWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:     // Notification sound
                if(this.notificationMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        setSoundWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:     // Alarm sound
                if(this.alarmMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        setSoundWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:     // Share
                // Shares the selected row's text from buildShareText, or the app-label line when
                // the row gives none. A missing list or row shows an error toast instead.
                if(this.shareMenuEnabled)
                {
                    if(this.playlist != null)
                    {
                        selectedItem = this.playlist.getItem(position);
                        if(selectedItem != null)
                        {
                            String nowPlaying = buildShareText(selectedItem);
                            if(nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to,
                                    AppLabel.getLabel(this, this.appLabelResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:     // Track info
                // Parks the row as pendingTrackInfoItem and shows dialog 3; that dialog's
                // onPrepareDialog starts the fetch.
                if(this.playlist != null)
                {
                    selectedItem = this.playlist.getItem(position);
                    if(selectedItem != null)
                    {
                        selectedItem.type.isLive();
                        this.pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            // Download-then-play for rows that are downloadable and not live. The play intent is
            // wrapped in a PendingIntent and handed to the cache as the completion intent. Both
            // PendingIntents get fresh request codes from NotificationIds.next, so they are not
            // merged with earlier ones that share the same action and component.
            case 11:
                if(this.playlist != null)
                {
                    selectedItem = this.playlist.getItem(position);
                    if(selectedItem != null)
                    {
                        if(selectedItem.isDownloadable() && !selectedItem.type.isLive())
                        {
                            int requestCode = NotificationIds.next();

                            Playlist currentPlaylist = this.playlist;
                            String title = selectedItem.title;

                            Intent playIntent = new Intent(
                                "com.lanrivel.audio.action.PLAY",
                                null, this, AudioService.class);

                            playIntent.putExtra("com.lanrivel.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null)
                            {
                                playIntent.putExtra("com.lanrivel.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            playIntent.putExtra(
                                "com.lanrivel.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio241331_PlaylistManager.getActionPrefix());

                            if(title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.lanrivel.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio241331_PlaylistManager.createLoadIntent(
                                this, "Radio241331_playlist.json");

                            playIntent.putExtra(
                                "com.lanrivel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                            PendingIntent downloadCompleteIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                            if(downloadCompleteIntent != null)
                            {
                                // Uses the bound cache service directly when it is available.
                                // Otherwise the same request goes out as a DOWNLOAD start intent
                                // with AUTOPLAY true and the PendingIntent attached.
                                if(this.audioCacheService != null)
                                {
                                    this.audioCacheService.download(
                                        selectedItem.uri, false, true, downloadCompleteIntent);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent(
                                        "com.lanrivel.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra(
                                        "com.lanrivel.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra(
                                        "com.lanrivel.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra(
                                        "com.lanrivel.extra.AUTOPLAY_INTENT",
                                        downloadCompleteIntent);

                                    startService(serviceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Queues a download with no playback afterwards, either on the bound service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if(this.playlist != null)
                {
                    selectedItem = this.playlist.getItem(position);
                    if(selectedItem != null)
                    {
                        if(selectedItem.isDownloadable() && !selectedItem.type.isLive())
                        {
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.enqueueDownload(selectedItem.uri);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent(
                                    "com.lanrivel.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra(
                                    "com.lanrivel.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra(
                                    "com.lanrivel.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without one the selection is ignored.
            case 13:
                if(this.playlist != null && this.audioCacheService != null)
                {
                    selectedItem = this.playlist.getItem(position);
                    if(selectedItem != null)
                    {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Both groups play the row exactly as a row tap does.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:    // Pause
                // Pause and stop act only when the row is the current track of the list the
                // service is playing. setAutoPlay(false) is applied first.
                if(this.audioService != null && this.playlist != null)
                {
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position))  // Current track
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(
                            this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass()));
                    }
                }
                break;

            case 17:    // Stop
                if(this.audioService != null && this.playlist != null)
                {
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position))  // Current track
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(
                            this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                    }
                }
                break;

            // Resets the row's saved progress to 0. If the row is the current track of the list
            // the service is playing, playback is stopped first; otherwise the reset needs the
            // bound cache service. Rows are redrawn only when something changed.
            case 18:
                if(this.audioService != null && this.playlist != null)
                {
                    boolean needRefresh = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position))  // Current track
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();

                        if(this.audioCacheService != null)
                        {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                        }
                        needRefresh = true;
                    }
                    else if(this.audioCacheService != null)
                    {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                        needRefresh = true;
                    }

                    // Cache state has changed
                    if(needRefresh)
                    {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the row's file from the cache, through the bound service or through a DELETE
            // start intent.
            case 19:    // Remove from cache
                if(this.playlist != null)
                {
                    selectedItem = this.playlist.getItem(position);
                    if(selectedItem != null)
                    {
                        if(this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCached(selectedItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(
                                "com.lanrivel.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra(
                                "com.lanrivel.extra.FROM_URI", selectedItem.uri);

                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports true, including ones whose conditions were not met, so the
        // base class does not also act on the item.
        return true;
    }

    /**
     * Builds share text: the title, then a bracket with whichever of artist, album and year are
     * non-empty, then the URI when it is shareable. For example, title "Song", artist "Band" and
     * year "1999" give "Song (Band, 1999)". Without a title, the URI alone is used. A null item
     * gives an empty value, which is returned as it is; any other is wrapped in the listening_to
     * string.
     */
    private String buildShareText(AudioItem item)
    {
        String itemInfo = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if(hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if(hasArtist)
                    {
                        title += artist;
                        if(hasAlbum) title += ", " + album;
                        if(hasYear) title += ", " + year;
                    }
                    else
                    {
                        if(hasAlbum)
                        {
                            title += album;
                            if(hasYear) title += ", " + year;
                        }
                        else if(hasYear)
                        {
                            title += year;
                        }
                    }
                    title += ")";
                }

                if(item.hasUri())
                {
                    if(title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                itemInfo = title;
            }
            else
            {
                itemInfo = "";
                if(item.uri != null && item.uri.length() > 0)
                {
                    itemInfo = item.uri;
                }
            }
        }

        return (itemInfo.length() > 0) ? getString(R.string.listening_to, itemInfo) : itemInfo;
    }

    /**
     * Carries out a parked sound request once both permissions hold. If the storage permission is
     * missing, pendingRequestCode and pendingTrackIndex are kept and the permission is requested,
     * with a rationale dialog when Android suggests one; the answer comes to
     * onRequestPermissionsResult under the same request code. With the permission granted, code 1
     * maps to ringtone, 2 to notification and 3 to alarm, and the parked request is then cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio241331.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
            // Returning here keeps the parked values so the permission result can use them.
            return;
        }
        switch(requestCode)
        {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 apps need no runtime grant to write system settings, so the check
        // passes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request and explains why the write-settings screen is needed. OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for the package com.lanrivel with request code 50, which
     * onActivityResult handles. Cancel, any other button and a back-cancel all drop the parked
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.lanrivel"));
                        Radio241331.this.startActivityForResult(permissionIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. A
     * back-cancel goes to cancelListener.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when the service is playing and is playing this screen's
        // list; otherwise the play button shows. One button hides whenever the other shows.
        isPlaying = isPlaying && isServiceOnThisPlaylist();
        if(this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if(this.playButton != null)
        {
            if(isPlaying)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(this.pauseButton != null)
        {
            if(isPlaying)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // Returns false when the cache service is unbound or the name is null or empty. Otherwise
        // it checks that the cache's path for the name exists on disk.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    private boolean isNewBadHtml(String html)
    {
        // True only for a non-null value that differs from lastBadHtml. A live item with a null
        // URI therefore skips the fetch and gets StationInfo.empty().
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Hands newList to the service while keeping the service on the track it is already playing.
     * If the service holds a different object that is not equivalent to newList, the method
     * returns without touching the service. If the service's own index no longer names its current
     * item, that item is looked up in newList with indexOf, then with indexOfUri. Example: the
     * service's index 4 holds A but it plays B; B sits at 2 in newList, so newList's index becomes
     * 2.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        if(this.audioService != null && newList != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if(!servicePlaylist.isSameInstance(this.playlist))
                {
                    if(!servicePlaylist.isSameAs(newList))
                    {
                        return;
                    }
                    int listIndex = servicePlaylist.getCurrentIndex();

                    // The service's current index no longer points at the playing track
                    if(listIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(listIndex), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            listIndex = newList.indexOf(currentItem);
                            if(listIndex == -1)
                            {
                                listIndex = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            listIndex = -1;
                        }
                    }
                    if(newList.isValidIndex(listIndex))
                    {
                        newList.setCurrentIndex(listIndex);
                    }
                }
                // newList takes on the service's current player state before it becomes the
                // service's list.
                newList.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newList);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The list is published through the manager's static current-playlist slot before the SAVE
     * intent starts, because the intent carries only the file name.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.lanrivel.Radio241331.PlaylistManager.action.SAVE",
            null, this, Radio241331_PlaylistManager.class);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME",
            "Radio241331_playlist.json");
        Radio241331_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Starts a rebuild from the four resource arrays. First a fresh expander is published as the
     * manager's current playlist, with the fixed path, automatic mode, the saved shuffle order and
     * repeat off. The intent then asks the manager to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED or as an ERROR broadcast, and either one ends the progress shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lanrivel.Radio241331.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio241331_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio241331/radio_playlist_838999_700909_241331";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.playbackOrder = currentShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio241331_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio241331_track_files);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio241331_track_titles);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio241331_track_descriptions);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio241331_track_types);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME",
            "Radio241331_playlist.json");
        intent.putExtra("com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the current list to the recycler: the adapter is created the first time and has its
     * list swapped later. The view then scrolls to the row saved under listIndex, or 0 when none
     * is saved. Auto-play runs only when both the list and the service are present; autoPlayTrack
     * takes priority over pendingAutoPlay and is consumed even when nothing plays. Example:
     * autoPlayTrack 2 while the service is paused on this same list leaves playback alone and
     * resets autoPlayTrack to -1.
     */
    private void refreshPlaylistView()
    {
        boolean samePlaylist;
        if(this.playlistView == null)
        {
            return;
        }

        if(this.playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                this.playlist, R.layout.audio_list_row_radio241331);
            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.playlist != null && this.audioService != null)
        {
            if(this.autoPlayTrack >= 0)
            {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

                // Plays only when the service is stopped or is paused on another list, so a paused
                // track on this list is not replaced.
                if(this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !samePlaylist))
                {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if(this.pendingAutoPlay)
            {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

                if(this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Called on pause and before a refresh. NO_POSITION, as when no row is fully visible, falls
     * back to row 0. commit writes synchronously, so the values are stored before the rebuild
     * starts.
     */
    private void savePlaylistState()
    {
        if(this.layoutManager != null)
        {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds a list equivalent to this one. Most UI updates
     * check it, and AudioServiceReceiver drops every broadcast when it is false.
     */
    private boolean isServiceOnThisPlaylist()
    {
        return this.audioService != null && this.playlist != null &&
            this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Mirrors the service into the controls only when the service is playing this screen's list.
     * The title is taken from the service only while trackTitleView is null, which is the case
     * after onStop or playTrack has cleared it. A position of -1 shows 0:00.
     */
    private void updatePlaybackUi()
    {
        if(this.audioService != null && isServiceOnThisPlaylist())
        {
            if(this.audioService.hasTrack())
            {
                if(this.trackTitleView == null)
                {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                int currentTime = this.audioService.getPosition();
                if(currentTime != -1)
                {
                    setTimeText(TimeFormatter.format(currentTime));
                }
                else
                {
                    setTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.currentTimeView != null)
                {
                    // Starts the once-a-second progress loop; a pending tick is dropped first, so calls
                    // do not stack loops. progressRunnable re-posts itself only while isPlaying stays
                    // true, so the loop ends on pause or stop.
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Answers the storage request made by setSoundWithPermission. Codes 1 to 3 take the parked
        // row from pendingTrackIndex and set the sound only when the first result is granted. The
        // parked request is cleared for every code, granted or not.
        switch (requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Label used in toasts. Only the three RingtoneManager types used by this class are accepted;
     * any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a list exists, the index names an item,
     * the item is not live, and a ringtone is not being set on a device without telephony; each
     * failure shows its own toast. On success SetRingtoneService receives the item, the list
     * folder and the type, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setAsSound(int itemIndex, int ringtoneType)
    {
        AudioItem audioItem = null;
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(this.playlist != null)
            {
                if(this.playlist.isValidIndex(itemIndex))
                {
                    audioItem = this.playlist.getItem(itemIndex);
                }
                if(audioItem != null)
                {
                    if(audioItem.type.isLive())
                    {
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lanrivel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is kept and only its text is replaced, so repeated taps on the shuffle or repeat
     * indicator update the message already on screen instead of queueing new toasts.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(this.toast == null)
            {
                // Create the initial toast
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Moves the list's cursor, then plays the row through the service. The cursor is set before
     * the adapter lookup, so an index with no item still changes the current index but starts
     * nothing. Without a service, nothing is sent either.
     */
    private void playTrack(int trackIndex)
    {
        if(this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if(audioItem == null)
        {
            return;
        }

        if(this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);

            this.audioService.playerType = 3;
            // Every user-started play turns auto-play off before sending the play intent.
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lanrivel.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Nulling the title view makes the next updatePlaybackUi take the new now-playing text
            // from the service.
            this.trackTitleView = null;

            // If the connection has dropped, the play intent is reused to bind again, and
            // bindPending stops onStart from binding a second time. When the service is still
            // bound, the controls refresh immediately.
            if(!this.serviceBound)
            {
                this.bindPending = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Ends a fetch and shows dialog 2 with the result. The task and pending item are cleared at
     * once; the rest is posted to the handler, which was created on the main thread with the
     * activity, so the dialog calls run there. A non-empty StationInfo adds its description to the
     * title after a blank line and fills the status block. StationInfo.empty(), compared by
     * reference, gives the bare title and no status.
     */
    void showTrackInfo(final AudioItem item, final StationInfo stationInfo)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if(this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Radio241331.this.removeDialog(3);

                    if(stationInfo != null && stationInfo != StationInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        Radio241331.this.trackInfoTitle = item.title;
                        if(stationInfo.getDescription().length() > 0)
                        {
                            Radio241331.this.trackInfoTitle += lineSeparator +
                                lineSeparator + stationInfo.getDescription();
                        }

                        // Five lines joined with the platform line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate.
                        Radio241331.this.trackInfoShoutcast = getString(
                            (stationInfo.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator + getString(R.string.metadata_current_listeners,
                                stationInfo.currentListeners, stationInfo.uniqueListeners) +
                            lineSeparator + getString(
                                R.string.metadata_peak_listeners, stationInfo.peakListeners) +
                            lineSeparator + getString(
                                R.string.metadata_max_listeners, stationInfo.maxListeners) +
                            lineSeparator + getString(
                                R.string.metadata_bitrate, stationInfo.bitrate);
                    }
                    else
                    {
                        Radio241331.this.trackInfoTitle = item.title;
                        Radio241331.this.trackInfoShoutcast = "";
                    }

                    // Station info has no artist, album or year, so those fields are blanked and
                    // onPrepareDialog hides their sections. The description comes from the
                    // playlist item.
                    Radio241331.this.trackInfoArtist = "";
                    Radio241331.this.trackInfoAlbum = "";
                    Radio241331.this.trackInfoYear = "";
                    Radio241331.this.trackInfoDescription = item.description;

                    // The scroll resets for a new dialog. showingTrackInfo is set before
                    // showDialog so that onPrepareDialog case 2 fills the view.
                    Radio241331.this.trackInfoScrollY = 0;
                    Radio241331.this.showingTrackInfo = true;
                    Radio241331.this.showDialog(2);
                    Radio241331.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText keeps the last line shown, so it survives recreation and broadcasts can
        // compare it with no_track.
        this.statusText = title;

        if(this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text)
    {
        if(this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means there
        // is none.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Order of precedence: the name saved under PLAYLIST_MODE, then the activity's list, then the
     * service, then SEQUENTIAL. A saved name that is not a PlaybackOrder constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.PlaybackOrder currentShuffleMode()
    {
        String saved = getSharedPreferences("com.lanrivel.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder playbackOrder = (saved != null) ? Playlist.PlaybackOrder.valueOf(saved) : null;

        if(playbackOrder == null)
        {
            if(this.playlist != null)
            {
                playbackOrder = this.playlist.playbackOrder;
            }
            else if(this.audioService != null)
            {
                playbackOrder = this.audioService.getPlaybackOrder();
            }
            else
            {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Radio241331.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // serviceBound is set here, not at bindService time. bindPending covers the gap so
            // onStart does not bind twice.
            Radio241331.this.serviceBound = true;

            // updatePlaybackUi runs before the list reconciliation below, so it compares the
            // service with the activity's previous list.
            updatePlaybackUi();

            if(Radio241331.this.audioService != null)
            {
                if(Radio241331.this.isServiceOnThisPlaylist())
                {
                    if(Radio241331.this.audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if(Radio241331.this.blinkTimer != null)
                        {
                            Radio241331.this.blinkTimer.start();
                        }
                    }
                }
            }

            // Reconciles the two lists. When the service already holds a non-empty equivalent
            // list, the activity adopts that instance so both share one cursor and state, and the
            // adapter shows it. When the service holds no list or an empty one, it receives the
            // activity's list. A non-empty list that is not equivalent is left alone.
            if(Radio241331.this.playlist != null && Radio241331.this.audioService != null)
            {
                Playlist servicePlaylist = Radio241331.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(Radio241331.this.playlist.isSameAs(servicePlaylist))
                    {
                        Radio241331.this.playlist = servicePlaylist;
                        Radio241331.this.audioService.playerType = 3;
                        Radio241331.this.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)Radio241331.this.playlistView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    Radio241331.this.audioService.setPlaylist(Radio241331.this.playlist);
                    Radio241331.this.audioService.playerType = 3;
                    Radio241331.this.audioService.setAutoPlay(false);
                }

                // A pending auto-play request is honoured here, after the lists agree.
                // refreshPlaylistView handles the case where the list arrives after the service
                // has connected.
                if(Radio241331.this.autoPlayTrack >= 0)
                {
                    Radio241331.this.playTrack(Radio241331.this.autoPlayTrack);
                    Radio241331.this.autoPlayTrack = -1;
                    Radio241331.this.pendingAutoPlay = false;
                }
                else if(Radio241331.this.pendingAutoPlay)
                {
                    Radio241331.this.playTrack(0);
                    Radio241331.this.pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes here; the old audioService reference stays until onDestroy.
            Radio241331.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Selects the shared audio_cache.dat, then calls mergeAndDelete with
            // Radio241331_cache.dat, and then starts a CacheSyncTask that reconciles the list with
            // the cache. The task holds the activity reference so it can read the activity's
            // fields from its background thread.
            Radio241331.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Radio241331.this.cacheBound = true;
            Radio241331.this.audioCacheService.selectCache("audio_cache.dat");
            Radio241331.this.audioCacheService.mergeAndDelete("Radio241331_cache.dat");
            Radio241331.this.cacheSyncTask = new CacheSyncTask();
            Radio241331.this.cacheSyncTask.activity = Radio241331.this;
            Radio241331.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Radio241331.this.cacheBound = false;
            Radio241331.this.audioCacheControl = null;
        }
    };

    // Toggles the current time display on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies blinkVisible and then flips it, so the time text alternates
            // between visible and invisible. The stop paths in AudioServiceReceiver force it back
            // to VISIBLE.
            if(Radio241331.this.currentTimeView != null)
            {
                if(Radio241331.this.blinkVisible)
                {
                    Radio241331.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Radio241331.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio241331.this.blinkVisible = !Radio241331.this.blinkVisible;
            }
        }
    });

    /**
     * A textColor of -1 means the color is derived from the toolbar theme; if no theme resolves,
     * the previous textColor is kept. tintColor becomes the theme's accent color, with textColor
     * as the fallback. The play, pause and stop icons are tinted with SRC_IN, and the title and
     * time texts are recolored, all using textColor.
     */
    private void applyThemeColor(int textColor)
    {
        if(textColor == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(theme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.textColor = textColor;
            }
        }
        else
        {
            this.textColor = textColor;
        }

        this.tintColor = this.textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(theme != 0)
        {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null)
        {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if(this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressPending = false;
        }
        else
        {
            this.refreshProgressPending = true;
        }
    }

    /**
     * Collapses the action view if there is one, and always drops any recorded request.
     */
    private void hideRefreshProgress()
    {
        if(this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshProgressPending = false;
    }


    /**
     * One tick of the position loop. It writes the service position to the seek bar when one is
     * cached and to the time text, showing 0:00 for -1, and re-posts itself one second later only
     * while the service is still playing. The re-post goes on the seek bar when present, otherwise
     * on the time view.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(Radio241331.this.audioService != null)
            {
                if(Radio241331.this.seekBar != null)
                {
                    int seekPosition = Radio241331.this.audioService.getPosition();

                    if(seekPosition != -1)
                    {
                        Radio241331.this.seekBar.setProgress(seekPosition);
                        Radio241331.this.setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        Radio241331.this.seekBar.setProgress(seekPosition);
                        Radio241331.this.setTimeText("0:00");
                    }

                    if(Radio241331.this.audioService.isPlaying())
                    {
                        Radio241331.this.seekBar.postDelayed(
                            Radio241331.this.progressRunnable, 1000L);
                    }
                }
                else
                {
                    int seekPosition = Radio241331.this.audioService.getPosition();

                    if(seekPosition != -1)
                    {
                        Radio241331.this.setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        Radio241331.this.setTimeText("0:00");
                    }

                    if(Radio241331.this.audioService.isPlaying())
                    {
                        Radio241331.this.currentTimeView.postDelayed(
                            Radio241331.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String currentText;
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this screen's list, so playback
            // of another list does not change these controls.
            if(!isServiceOnThisPlaylist())
            {
                return;
            }

            if("com.lanrivel.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.lanrivel.extra.STATE");
                intent.getIntExtra("com.lanrivel.extra.PLAYER_TYPE", 0);
                // The state arrives as the name of an enum constant; valueOf throws for any other
                // string.
                switch(AudioService.PlayerState.valueOf(stateText))
                {
                    // Preparing shows the pause control, puts the new title up, stops any pause
                    // blink and zeroes the progress.
                    case Preparing:
                        if(Radio241331.this.audioService != null)
                        {
                            setTrackTitle(Radio241331.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if(Radio241331.this.blinkTimer != null && Radio241331.this.currentTimeView != null)
                        {
                            Radio241331.this.blinkTimer.stop();
                            Radio241331.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio241331.this.seekBar != null)
                        {
                            Radio241331.this.seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets the progress and the controls. The title is blanked unless it
                    // already reads no_track, so that placeholder stays.
                    case Stopped:
                        if(Radio241331.this.seekBar == null)
                        {
                            Radio241331.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(Radio241331.this.seekBar != null)
                        {
                            Radio241331.this.seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if(Radio241331.this.blinkTimer != null && Radio241331.this.currentTimeView != null)
                        {
                            Radio241331.this.blinkTimer.stop();
                            Radio241331.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio241331.this.statusText != null &&
                            !Radio241331.this.statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing goes through updatePlaybackUi, which also starts the one-second
                    // progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if(Radio241331.this.blinkTimer != null && Radio241331.this.currentTimeView != null)
                        {
                            Radio241331.this.blinkTimer.stop();
                            Radio241331.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused starts the blink. The progress loop ends by itself because isPlaying
                    // is now false.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(Radio241331.this.blinkTimer != null)
                        {
                            Radio241331.this.blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = Radio241331.this.playlistView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.lanrivel.broadcast.POSITION_CHANGED".equals(action))
            {
                if(Radio241331.this.seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
                    Radio241331.this.seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped is blanked, unless the status already reads no_track.
                currentText = intent.getStringExtra("com.lanrivel.extra.NOW_PLAYING_TEXT");
                if(currentText == null || currentText.length() == 0)
                {
                    currentText = getString(R.string.no_track);
                }
                else
                {
                    if(Radio241331.this.audioService != null &&
                        Radio241331.this.audioService.getState() == AudioService.PlayerState.Stopped &&
                        Radio241331.this.statusText != null &&
                        !Radio241331.this.statusText.equals(getString(R.string.no_track)))
                    {
                        currentText = "";
                    }
                }
                setTrackTitle(currentText);
            }
            else if("com.lanrivel.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.lanrivel.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                currentText = intent.getStringExtra("com.lanrivel.extra.ERROR_MESSAGE");
                if(currentText != null)
                {
                    setTrackTitle(currentText);
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.lanrivel.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if("com.lanrivel.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A stored list was loaded. isSamePlaylist is computed against the old list before it
            // is replaced: it is true when the service has no list or is on the old one. The new
            // list gets repeat off and the saved shuffle order, is synced into the service, bound
            // to the view and saved back to file. It is then given to the service if the service
            // was on the old list.
            if("com.lanrivel.Radio241331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isSamePlaylist = Radio241331.this.audioService != null &&
                    (Radio241331.this.audioService.getPlaylist() == null ||
                    Radio241331.this.audioService.getPlaylist().isSameAs(Radio241331.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = Radio241331.this.currentShuffleMode();
                Playlist newList = Radio241331_PlaylistManager.getCurrentPlaylist();
                if(newList != null)
                {
                    Radio241331.this.playlist = newList;
                    Radio241331.this.playlist.repeatMode = repeatMode;
                    Radio241331.this.playlist.playbackOrder = playbackOrder;

                    Radio241331.this.syncServicePlaylist(Radio241331.this.playlist);

                    refreshPlaylistView();
                    savePlaylistToFile();

                    if(isSamePlaylist)
                    {
                        Radio241331.this.audioService.setPlaylist(Radio241331.this.playlist);
                        Radio241331.this.audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // If the service is paused on this list, the pause blink starts again.
                    if(Radio241331.this.audioService != null)
                    {
                        if(Radio241331.this.isServiceOnThisPlaylist())
                        {
                            if(Radio241331.this.audioService.getState() == AudioService.PlayerState.Paused)
                            {
                                if(Radio241331.this.blinkTimer != null)
                                {
                                    Radio241331.this.blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if("com.lanrivel.Radio241331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored list could be loaded, so it is rebuilt from the resource arrays
                // through expandPlaylist.
                expandPlaylist();
            }
            else if("com.lanrivel.Radio241331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled the same way as a load, except that no save is requested here, because
                // the expand intent already asked the manager to save. The progress indicator ends
                // whether or not a list came back.
                boolean isSamePlaylist = Radio241331.this.audioService != null &&
                    (Radio241331.this.audioService.getPlaylist() == null ||
                    Radio241331.this.audioService.getPlaylist().isSameAs(Radio241331.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = Radio241331.this.currentShuffleMode();
                Playlist newList = Radio241331_PlaylistManager.getCurrentPlaylist();
                if(newList != null)
                {
                    Radio241331.this.playlist = newList;
                    Radio241331.this.playlist.repeatMode = repeatMode;
                    Radio241331.this.playlist.playbackOrder = playbackOrder;

                    Radio241331.this.syncServicePlaylist(Radio241331.this.playlist);

                    refreshPlaylistView();

                    if(isSamePlaylist)
                    {
                        Radio241331.this.audioService.setPlaylist(Radio241331.this.playlist);
                        Radio241331.this.audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if("com.lanrivel.Radio241331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if("com.lanrivel.Radio241331.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is a PlaylistStatus name. Only ERROR_EXPANDING changes the UI, by
                // ending the refresh indicator.
                String statusString = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.STATUS");

                if(statusString != null)
                {
                    switch(PlaylistStatus.valueOf(statusString))
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Runs off the main thread to bring the cache record for each playlist row in line with the
     * cache setting, the files on disk and the player. It returns true when any record was
     * changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask
    extends AsyncTask
    {
        Radio241331 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean result = false;
            boolean enableCache;
            boolean autoDownload;
            boolean isQueued;

            // Needs both a list and a bound cache; otherwise it returns false.
            if(this.activity.playlist != null && this.activity.audioCacheService != null)
            {
                enableCache = CacheSettings.isEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null)
                {
                    // isQueued means the service is on this list. Only then is the service's
                    // current item used; otherwise AudioItem.empty() is the item rows are compared
                    // with.
                    isQueued = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());

                    AudioItem currentItem = isQueued ?
                        this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistLength = this.activity.playlist.size();
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;
                    boolean isCurrentItem;

                    // Cancellation from onStop is checked once per row, so a long list stops
                    // between rows.
                    for(int index = 0; index < playlistLength; index++)
                    {
                        if(isCancelled())
                        {
                            break;
                        }

                        AudioItem playlistItem = this.activity.playlist.getItem(index);
                        if(playlistItem != null)
                        {
                            String fromUri = playlistItem.uri;
                            isCurrentItem = playlistItem.matches(currentItem);
                            if(this.activity.audioCacheService.hasItem(fromUri))
                            {
                                cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                                // Pinned rows are unpinned when caching is off or the file is
                                // gone. Unpinned DOWNLOADED rows are pinned if caching is on and
                                // the file exists, and reset to NONE otherwise. Example: caching
                                // enabled, state DOWNLOADED, file missing gives NONE.
                                if(cacheItem.pinned)
                                {
                                    if(!(enableCache && this.activity.cachedFileExists(cacheItem.path)))
                                    {
                                        this.activity.audioCacheService.setItemPinned(fromUri, false);
                                        result = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(enableCache && this.activity.cachedFileExists(cacheItem.path))
                                    {
                                        this.activity.audioCacheService.setItemPinned(fromUri, true);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                cacheState = cacheItem.state;
                                // QUEUED rows go to the download queue when auto-download is on
                                // and the row is downloadable and not live. A row marked PLAYING
                                // or STREAMING that is not the service's current item on this list
                                // is set to STOPPED.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(playlistItem.isDownloadable() && !playlistItem.type.isLive())
                                    {
                                        this.activity.audioCacheService.enqueueDownload(playlistItem.uri);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isQueued || !isCurrentItem))
                                {
                                    this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current row of a list the service is playing gets STREAMING or
                            // PLAYING while the service plays, or PAUSED while it is paused. A
                            // stopped service leaves the row as it is.
                            if(isQueued && isCurrentItem)
                            {
                                if(this.activity.audioService.isPlaying())
                                {
                                    if(this.activity.audioService.isStreaming())
                                    {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if(this.activity.audioService.isPaused())
                                {
                                    this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service, only the pinned and downloaded reconciliation
                    // runs; play states are left untouched.
                    int playlistLength = this.activity.playlist.size();
                    CacheItem cacheItem;
                    for(int index = 0; index < playlistLength; index++)
                    {
                        if(isCancelled())
                        {
                            break;
                        }
                        AudioItem playlistItem = this.activity.playlist.getItem(index);
                        if(playlistItem != null)
                        {
                            String fromUri = playlistItem.uri;
                            if(this.activity.audioCacheService.hasItem(fromUri))
                            {
                                cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                                if(cacheItem.pinned)
                                {
                                    if(!(enableCache && this.activity.cachedFileExists(cacheItem.path)))
                                    {
                                        this.activity.audioCacheService.setItemPinned(fromUri, false);
                                        result = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(enableCache && this.activity.cachedFileExists(cacheItem.path))
                                    {
                                        this.activity.audioCacheService.setItemPinned(fromUri, true);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(this.activity.playlist != null)
            {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraws only when the run changed something, was not cancelled, and the list view
            // still exists.
            Boolean flag = (Boolean)result;
            if(!isCancelled() && flag.booleanValue() && this.activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {}
    }
}
