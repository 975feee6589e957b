/*
 * Lists a radio playlist, plays a tapped row through a bound AudioService, and shows per-item
 * track info through two managed dialogs. onCreate asks Radio241015_PlaylistManager to load the
 * saved list. The receiver registered in onStart either installs the result in the adapter or
 * builds a template from resource arrays for the manager to expand and save. A track info request
 * stores trackInfoItem and shows the progress dialog, whose onPrepareDialog starts the lookup; the
 * result ends in the shared trackInfo fields and the info dialog. Those fields go into the saved
 * state so a shown dialog survives recreation.
 */
package com.lanrivel;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The Radio241015 screen: its stations, kept by Radio241015_PlaylistManager, play through
 * AudioService when a row is tapped; a row's long-press menu shows its track info.
 */
public class Radio241015 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * File the playlist manager loads from and saves to; it is sent with every load, save and
     * expand request, so all three use the same file.
     */
    private static final String PLAYLIST_FILE = "Radio241015_playlist.json";
    /**
     * Bundle keys for the track info dialog state, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Managed dialog ids used with showDialog and removeDialog: 2 is the filled track info dialog,
     * 3 the indeterminate progress dialog shown while a lookup runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared by all instances; isParentReachable queries it.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Set by playerConnection once the bind completes, and nulled on disconnect or in onStop, so
     * it stays null for a while after onStart; onItemClick ignores taps in that window.
     */
    private AudioService audioService;
    /**
     * True from a successful bindService in onStart until onStop unbinds.
     */
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only between onStart and onStop, while it is registered with broadcastManager.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown and played; null until the manager broadcasts a loaded or expanded list.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Created with the activity, so it posts to the main thread; lookup results and the error and
     * no-tags runnables go through it.
     */
    private final Handler handler = new Handler();
    // Package members: Radio241015_StationInfoListener, _TrackInfoListener and _TrackInfoWithoutTags write them.
    volatile String lastBadHtml;
    /**
     * The running lookup, or null when none; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    InfoTask trackInfoTask;
    /**
     * Item whose info is requested: set by onContextItemSelected, read by onPrepareDialog to start
     * the lookup, and cleared once the lookup ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the dialog's ScrollView, saved across recreation and applied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog should show content; OK and cancel clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Takes the service from the ServiceBinder's serviceRef; onItemClick needs it to start
     * playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    /**
     * Makes the tapped row current, hands the playlist to the service, then starts the service
     * with its play action and the index. For example, tapping row 2 sets current index 2, sends
     * TRACK_INDEX 2 and rebinds every row.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for an item with no adapter position, are ignored.
        if ((position < 0) || (playlist == null) || (audioService == null)) {
            return;
        }
        // The index is set first so the playlist handed over already has the tapped row current.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.lanrivel.extra.TRACK_INDEX", position);
        startService(intent);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Builds the long-press menu for one row, with the row's title as header and a single track
     * info entry. Nothing is added when playlist is null or getItem returns null.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 (Menu.FIRST + 5) is track info, as in the other screens; the item id carries
            // the track position.
            menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Handles only the track info group and sends other groups to the superclass. The menu item id
     * is read back as the playlist position that onCreateItemContextMenu stored in it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (item.getGroupId() != Menu.FIRST + 5) {
            return(super.onContextItemSelected(item));
        }
        // Only the item is stored here; onPrepareDialog for the progress dialog starts the lookup.
        trackInfoItem = playlist.getItem(item.getItemId());
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return(true);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Radio241015_activity_title));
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
        // Parent screen class names come from the activity_000_classes resource array.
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

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // The other screens paint their controls bar here. This screen has none (its ViewStub
        // stays uninflated), so there is nothing to paint.
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // After the superclass's delayed ad load, the content ad is placed in the layout's
        // contentAdLayout container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the list, restores the dialog state and asks the playlist manager to load the saved
     * list; the list itself arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio241015_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no playlist (null); PlaylistManagerReceiver supplies one once
        // the manager broadcasts it.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_radio241015));

        // The track info dialog is restored with the activity, so its contents are too.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // Defaults to 0, the top, when the key is missing.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
        }

        // The manager loads the saved list; when there is none, or it is a day old, the receiver
        // has it expanded from the resource arrays.
        Intent loadIntent = new Intent(Radio241015_PlaylistManager.ACTION_LOAD, null, this,
                                       Radio241015_PlaylistManager.class);
        loadIntent.putExtra(Radio241015_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        loadIntent.putExtra(Radio241015_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        startService(loadIntent);

        // Hardware volume keys change music volume while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    }

    /**
     * Creates each managed dialog once. Android keeps it and calls onPrepareDialog before every
     * show, so that is where content is filled and lookups start, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the AlertDialog hosts it; kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return(new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With the flag cleared, onSaveInstanceState no longer reads the
                            // scroll offset and a later prepare does not refill the view.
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Removed, not only dismissed, so the next request prepares a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    @Override
    protected void onDestroy()
    {
        // No lookup may call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        super.onDestroy();
    }

    /**
     * Runs before every showDialog. For the track info dialog it copies the trackInfo fields into
     * the view. For the progress dialog it picks the lookup for trackInfoItem: a StreamInfoTask
     * for a live item, an AssetInfoTask on the asset's file descriptor for an asset, and a
     * MetadataFetchTask on the uri otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // A null or empty title shows track_has_no_title instead, so the title line always has
            // text.
            if (showingTrackInfo && (trackInfoView != null)) {
                ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                        ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                // A section with an empty value is hidden entirely; a lookup without a year leaves
                // trackInfoYear as "", so the year heading, line and text are all GONE.
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                                     trackInfoShoutcast);
                showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                                     trackInfoDescription);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // Posted so the scroll applies after the dialog has been laid out.
                scrollView.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item is not kept across a restart, so a progress dialog restored with the
            // activity finds none and ends in Radio241015_TrackInfoError's toast.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live item whose uri equals lastBadHtml skips the network and gets
                    // StationInfo.empty(), which showTrackInfo renders as just title and
                    // description.
                    if (differsFromLastBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio241015_StationInfoListener(this, item));
                        trackInfoTask = streamTask;
                        // The result comes back through Radio241015_StationInfoListener, which
                        // calls showTrackInfo.
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StationInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Radio241015_TrackInfoListener listener = new Radio241015_TrackInfoListener(this, item);
                    // Assets are opened under the playlist's folder when it has one: with folder
                    // "tracks" and uri "a.mp3" the path is "tracks/a.mp3", and with a null or
                    // empty folder it is "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String folder = playlist.folder;
                            assetTask.execute(getAssets().openFd(((folder != null) && !"".equals(folder))
                                                                     ? folder + "/" + item.uri : item.uri));
                        } catch (IOException e) {
                            // A missing or unreadable asset ends in the no-tags dialog instead of
                            // an error.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Posted: the dialog is still being prepared here.
                            handler.post(new Radio241015_TrackInfoWithoutTags(this, item));
                        }
                    } else {
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                handler.post(new Radio241015_TrackInfoError(this));
            }
        }
    }

    /**
     * Saves the track info dialog state for onCreate to restore. The scroll offset is read from
     * the live view only while the dialog shows content; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    }

    /**
     * Binds to AudioService with a START intent carrying PLAYER_TYPE 3, and registers for the
     * manager's loaded, not-loaded and expanded broadcasts; onStop undoes both.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if (!serviceBound) {
            Intent startIntent = new Intent("com.lanrivel.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
            // Set at once, so a stop before the connection still unbinds.
            serviceBound = bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Radio241015_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Radio241015_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Radio241015_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Saves the playlist, unbinds the service and unregisters the receiver, each step behind its
     * own null check or flag, so a stop that follows a partial start only undoes what was done.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The list is saved with its current track unless the manager is already saving it.
        if ((playlist != null) && !Radio241015_PlaylistManager.isSaving(this)) {
            // The list reaches the manager through its static current playlist, since the save
            // intent carries only the file name.
            Radio241015_PlaylistManager.setCurrentPlaylist(playlist);
            Intent intent = new Intent(Radio241015_PlaylistManager.ACTION_SAVE, null, this,
                                       Radio241015_PlaylistManager.class);
            intent.putExtra(Radio241015_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
            startService(intent);
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Nulled here because onServiceDisconnected is not called for an explicit unbind.
            audioService = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * Handles the manager's broadcasts. Not-loaded builds a template and requests expansion;
     * loaded and expanded install the manager's current list in the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Radio241015_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // The manager expands a template that holds the settings, from the resource arrays,
                // and saves the result.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio241015.this);
                expander.path = "Radio241015/radio_playlist_838999_700909_241015";
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = Radio241015.this.getClass().getName();
                // The template is published before ACTION_EXPAND is sent, because the expand
                // intent names only the resource arrays and the file.
                Radio241015_PlaylistManager.setCurrentPlaylist(expander.build());
                Intent expand = new Intent(Radio241015_PlaylistManager.ACTION_EXPAND, null,
                                           getApplicationContext(), Radio241015_PlaylistManager.class);
                expand.putExtra(Radio241015_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio241015_track_files);
                expand.putExtra(Radio241015_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio241015_track_titles);
                expand.putExtra(Radio241015_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                                R.array.Radio241015_track_descriptions);
                expand.putExtra(Radio241015_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio241015_track_types);
                expand.putExtra(Radio241015_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
                expand.putExtra(Radio241015_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
                return;
            }
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the list.
            Playlist newPlaylist = Radio241015_PlaylistManager.getCurrentPlaylist();
            // A null list leaves the current playlist and the adapter unchanged.
            if (newPlaylist != null) {
                playlist = newPlaylist;
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    }

    /**
     * Takes a station lookup's result and clears the lookup references at once. Then, on the main
     * thread, it closes the progress dialog, builds the title and station status block from the
     * StationInfo, fills the remaining fields from the item and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info)
    {
        // The lookup is done; clearing these keeps a later cancel from acting on it.
        trackInfoTask = null;
        trackInfoItem = null;
        // The lookup's listener may run off the main thread.
        handler.post(new Runnable() {

            @Override
            public void run()
            {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // StationInfo.empty() (compared by identity) gives the plain title and no station
                // block.
                if ((info != null) && (info != StationInfo.empty())) {
                    // With a station description "Rock", the title is the item title, two line
                    // separators, then "Rock"; an empty description leaves just the item title.
                    String lineSeparator = System.getProperty("line.separator");
                    trackInfoTitle = (info.getDescription().length() > 0)
                            ? item.title + lineSeparator + lineSeparator + info.getDescription()
                            : item.title;
                    // Builds five lines: online or offline status, current and unique listeners,
                    // peak, maximum, then bitrate, each formatted by getString with the
                    // StationInfo numbers.
                    trackInfoShoutcast = getString((info.online != 0)
                                                       ? R.string.metadata_status_online
                                                       : R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Station info has no artist, album or year, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    private void showTrackInfoSection(int headingId, int lineId, int textId, String value)
    {
        // Heading, divider and text show together when the value is non-empty.
        int visibility = ((value != null) && (value.length() > 0)) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    private boolean differsFromLastBadHtml(String uri)
    {
        // false for a null uri and for the uri recorded in lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }
}
