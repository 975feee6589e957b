/*
 * Shows a radio station list as a playlist and drives playback through a bound AudioService. It
 * also keeps per-track cache flags in step through a bound AudioCacheService. The playlist comes
 * from a background playlist manager service, which reports back by local broadcast, or it is
 * built straight from resource arrays. It is then shown in a RecyclerView and handed to the audio
 * service. onStart binds both services and registers the four broadcast receivers, and onStop
 * undoes all of it, so every service call is guarded by a null check on the bound reference. The
 * playlist, audioService and the pending-permission fields are shared between callbacks, receivers
 * and dialogs, and each of these reads them at the moment it runs.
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
 * Serves as the click listener for the play, pause and stop buttons and as the row-click and
 * row-context-menu listener for PlaylistAdapter. Every user action is therefore routed through
 * onClick, onItemClick or onContextItemSelected.
 */
public class Radio241005 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids passed to showDialog and removeDialog and matched again in onCreateDialog and
     * onPrepareDialog. These two must stay distinct from any id the superclass uses.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * While this dialog is up, onPrepareDialog starts the background fetch whose listener finally
     * calls showTrackInfo.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean enabled = true;
    /**
     * Static, so one resolver is shared by every instance of this activity. isParentReachable is
     * its only user here.
     */
    private static ParentResolver parentResolver = new ParentResolver();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Compared by isDifferentHtml. When a live item's uri equals this value, the station info
     * fetch is skipped and an empty info dialog is shown. It is saved and restored across
     * recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set in onCreate from Playlist.isExpandable. When true, the playlist comes from the playlist
     * manager, is saved in onStop and triggers an ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    private boolean playFirstPending;        // If there was a pending request to play the first track
    private boolean progressPending;         // If there was a pending request to show the progress spinner
    private boolean refreshNeeded;           // If there is a refresh item on the action menu
    boolean showingTrackInfo;          // If the track info dialog is showing
    private boolean retainingInstance;       // Set while the activity is retained for a configuration change
    /**
     * The playlist shown in the list. When the service already holds an equal playlist,
     * onServiceConnected replaces this with the service's own instance, so both sides then share
     * one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * True from the bindService call until onStop. This stops onStart and playTrack from binding a
     * second time before onServiceConnected has run.
     */
    private boolean serviceBindRequested;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private SeekBar seekBar;
    private Toast toast;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View infoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * dialog and onPrepareDialog scrolls back to it, so the position survives rotation.
     */
    int infoScrollY;
    /**
     * The track info fields hold the text shown in the info dialog. showTrackInfo fills them,
     * onPrepareDialog reads them, and they are saved in the instance state. An empty or null field
     * hides its whole section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a fetch is in progress. It is saved in
     * the instance state, and onCreate uses it to pass a zero max age when loading the playlist.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once results arrive.
     */
    InfoTask infoTask;
    int appLabelResId;
    private int textColor;
    private int toolbarColor;
    private int tintColor;
    /**
     * Together with pendingTrackIndex, this remembers which sound type (1 ringtone, 2
     * notification, 3 alarm) and which track a permission request was for. The asynchronous
     * dialog, settings-screen and permission callbacks can then finish the job. Both go back to -1
     * when a request ends.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode;
    private AudioCacheControl audioCacheControl;
    /**
     * The cache sync task started after the cache service connects. onStop cancels it so that
     * onPostExecute does nothing after the activity has stopped.
     */
    private CacheSyncTask cacheTask;
    /**
     * The last text given to setTrackTitleText, kept even when no title view exists. It is saved
     * in the instance state and compared against the no_track string by the receivers.
     */
    private String statusText;
    private final Handler mainHandler = new Handler();
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is read only on a
     * fresh start, so a recreated activity does not play the track again, and it is reset to -1
     * once used.
     */
    private int autoPlayTrack;
    /**
     * Toggled on each blink tick so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;

    /**
     * Updates the seek bar and time text from the service position. It reposts itself one second
     * later only while the service is playing, so the chain ends by itself on pause or stop. It
     * posts on the seek bar when that view exists and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position. The text then shows 0:00
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    private int rotation;                    // Display rotation as returned by getRotation()

    /**
     * Called when the audio service binding completes. Any work requested before the service
     * existed is finished here: a launch-time autoplay track or a pending play-first request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service out of the binder's serviceRef. The result can be null, so each
            // use below checks for it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();
            // A service already paused on this playlist makes the time text blink, just as a live
            // Paused broadcast would.
            if (audioService != null && isServiceOnThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Send the playlist to the audio service
            if (playlist != null && audioService != null) {
                Playlist playerList = audioService.getPlaylist();
                // A non-empty service playlist equal to ours replaces our own instance, so index
                // and state changes by either side are seen by both. A non-empty service playlist
                // that differs is left alone. A missing or empty one is replaced by ours.
                if (playerList != null && playerList.size() != 0) {
                    if (playlist.isSameAs(playerList)) {
                        playlist = playerList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(playerList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A launch-time autoplay track takes precedence over playFirstPending, and both
                // are cleared, so at most one track is started here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                    return;
                }
                if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection this selects the cache named "audio_cache.dat" and passes
     * "Radio241005_cache.dat" to mergeAndDelete. It then starts a fresh CacheSyncTask with this
     * activity set before execute, since the task reads the activity's fields.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio241005_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio241005.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheControl is dropped along with the binding flag, so nothing keeps using a
            // control from a lost connection.
            cacheBound = false;
            audioCacheControl = null;
        }
    };

    /**
     * -1 in appLabelResId, the pending fields, autoPlayTrack and rotation means not set yet.
     * textColor and tintColor hold their starting values until applyThemeColors replaces them.
     */
    public Radio241005() {
        super();
        appLabelResId = -1;
        toast = null;
        textColor = -536870913;
        tintColor = -536870913;
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        playerMode = PlayerType.STREAM;
        shareEnabled = true;
        shareMenuEnabled = true;
        autoPlayTrack = -1;
        rotation = -1;
    }

    /**
     * Builds the share text "title (album, artist, year) url", leaving out empty parts. For
     * example, title "Song", album "", artist "Band", year "1999" and URL "u" give "Song (Band,
     * 1999) u". With no title only the URL is used. A null item gives an empty result. Any
     * other result is wrapped in listening_to.
     */
    private String buildShareText(AudioItem target) {
        String nowPlaying = "";
        if (target != null) {
            String title = target.title;
            if (title != null && title.length() > 0) {
                String album = target.album;
                String artist = target.artist;
                String year = target.year;
                int albumLength;
                if (album == null) {
                    albumLength = 0;
                } else {
                    albumLength = album.length();
                }
                boolean hasAlbum = albumLength > 0;
                int artistLength;
                if (artist == null) {
                    artistLength = 0;
                } else {
                    artistLength = artist.length();
                }
                boolean hasArtist = artistLength > 0;
                int yearLength;
                if (year == null) {
                    yearLength = 0;
                } else {
                    yearLength = year.length();
                }
                boolean hasYear = yearLength > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // present. Separators go only between the parts that are present, so album "A" and
                // year "1999" without an artist give "Song (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // With a uri the title and uri are joined by one space, so title "Song" and uri
                // "u" with no other fields give "Song u".
                if (target.hasUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    nowPlaying = title + target.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String url = target.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = target.uri;
                }
            }
        }
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * The system write-settings check exists only from API 23 (M). Earlier versions grant that
     * permission at install time, so true is returned for them.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a device that reports
     * PHONE_TYPE_NONE is treated as unable to take a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "Radio".toLowerCase() gives "radio", so the result is "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers an expander as the manager's current playlist and starts the playlist manager with
     * the EXPAND action. The track resource array ids and the playlist filename travel as intent
     * extras. The outcome arrives later as a PLAYLIST_EXPANDED or ERROR broadcast in
     * PlaylistManagerReceiver, which also stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanrivel.Radio241005.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio241005_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio241005/radio_playlist_838999_700909_241005";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio241005_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio241005_track_files);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio241005_track_titles);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio241005_track_descriptions);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio241005_track_types);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241005_playlist.json");
        // Asks the manager to write the expanded playlist to its file itself. The
        // PLAYLIST_EXPANDED branch of the receiver therefore does not call savePlaylist.
        intent.putExtra("com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Until onCreateOptionsMenu
     * has found the refresh item, the request is kept in progressPending, and onCreateOptionsMenu
     * calls this method again once the item exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item is not ready yet, start when it is created
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the indicator if the menu item exists. It always clears progressPending, so a
     * later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Creates the PlaylistAdapter the first time; later calls only swap in the current playlist.
     * It then scrolls to the row stored by saveListPosition, with 0 when none was saved, and
     * starts any requested track.
     */
    private void refreshList() {
        // Show the new list
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity three times: as context, as the row-click listener
        // and as the context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio241005));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Restore the previous list position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // If play has been requested, start the track
        if (playlist != null && audioService != null) {
            // A requested track starts only when the service is stopped, or is paused on a
            // different playlist. autoPlayTrack is cleared whether or not it played, so a later
            // refresh does not replay it.
            if (autoPlayTrack >= 0) {
                // Example: with the service paused on another playlist, isSame is false, so the
                // requested track starts. With the service paused on this playlist, it stays
                // paused.
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay track and no play-first request there is nothing to start.
                // playFirstPending is then left as it is.
                if (!playFirstPending) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Sets the playlist's current index first, so the playlist handed to the service already
     * points at the chosen track. Nothing is sent unless the adapter has an item at that index and
     * the service reference exists. An out-of-range index only moves the playlist index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play action comes from the service and is sent by startService with the track
            // index as an extra. The same intent is reused for binding below.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanrivel.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes refreshPlaybackState look the view up again and rewrite the
            // title from getNowPlayingText.
            titleView = null;
            // When not yet bound, the play intent is also used to bind. refreshPlaybackState then
            // runs from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackState();
        }
    }

    /**
     * Does nothing unless the service is on this playlist, so a track playing from another
     * playlist never changes this screen's title, time or buttons.
     */
    private void refreshPlaybackState() {
        // Set the track title and current time depending on the state of the audio service.
        if (audioService != null && isServiceOnThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when titleView is null. playTrack and onStop clear
                // titleView to force this rewrite.
                if (titleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                String currentTime = "0:00";
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    currentTime = TimeFormatter.format(currentPos);
                }
                setCurrentTimeText(currentTime);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing any queued updater before posting keeps a single one-second chain
                    // running, however often this method is called.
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
     * Stores the first fully visible row under "listIndex" for refreshList to scroll back to.
     * NO_POSITION, for example with an empty list, is saved as 0. The playlist's player state and
     * current track are stored alongside. commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * The playlist object goes to the manager through the static setCurrentPlaylist before the
     * service starts, because the intent carries only the filename. The order matters: the manager
     * reads whatever playlist is current when it handles SAVE.
     */
    private void savePlaylist() {
        // Save the current playlist in a background task
        Intent intent = new Intent("com.lanrivel.Radio241005.PlaylistManager.action.SAVE",
                null, this, Radio241005_PlaylistManager.class);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241005_playlist.json");
        Radio241005_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when both references exist and the service's playlist is equal to this one by
     * isSameAs. Callers use it to ignore playback that belongs to another playlist.
     */
    private boolean isServiceOnThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Gives a newly loaded playlist to the service and carries the service's current track and
     * player state over to it. If the service already holds the old playlist instance, only the
     * state is copied. If it holds a different playlist that is not equal to the new one, this
     * returns without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carry the current track and player state over to the new playlist
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service list's own index is trusted only when the item at that index is
                    // the item the service is playing. Otherwise the playing item is looked up in
                    // the new playlist, first by equality and then by uri. Example: index 3
                    // holding a different item than the current one leads to a search, and a miss
                    // on both leaves -1.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one outside the new playlist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before the sound can be set. The request type (1, 2 or 3) is
     * used as the permission request code, so onRequestPermissionsResult can tell the sound types
     * apart. When the permission is already held, the work runs at once and the pending fields are
     * cleared here.
     */
    private void requestSetSoundPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permStatus = ContextCompat.checkSelfPermission(this, permission);
        if (permStatus != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission to write to external storage
            boolean rationaleRequired = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permission);
            // When Android says a rationale is due, the request is made only after the user
            // confirms a dialog. Cancelling or declining clears the pending fields, so nothing
            // happens later.
            if (rationaleRequired) {
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener, so the button id decides the
                                // path. The request code is read from pendingRequestType when the
                                // button is pressed, not captured at creation time.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio241005.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        return;
                                    default:
                                        break;
                                }
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                case 1:
                    // Set ringtone
                    startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    // Set notification sound
                    startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Set alarm sound
                    startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when the app cannot write system settings. After the user confirms, the system
     * write-settings screen opens with request code 50, and onActivityResult then resumes the
     * storage permission step for the pending type and track.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        // Show dialog to request special permission to write settings
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for the package name
                                // "com.lanrivel", given as a package: uri.
                                intent.setData(Uri.parse("package:com.lanrivel"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                break;
                        }
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id. The
     * cancel listener covers back-press and outside-touch dismissal, so every way out of the
     * dialog ends in one of the two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the info dialog fields and shows the dialog. The work is posted to mainHandler, which
     * was created with the activity, so the dialog code runs on the main thread whichever thread
     * calls this. The fetch fields are cleared first, so a later state save does not restart the
     * fetch.
     */
    void showTrackInfo(final AudioItem item, final StationInfo metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the "getting info" dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null or empty station info shows only the item title, with no listener
                    // section. Otherwise the station description is added after a blank line, and
                    // status, listeners, peak, maximum and bitrate fill the listener section, one
                    // per line.
                    if (metadata == null || metadata == StationInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getDescription().length() > 0
                                ? item.title + newLine + newLine + metadata.getDescription() : item.title;
                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * statusText is recorded even when no title view can be found. The saved state and the Stopped
     * checks in AudioServiceReceiver still see the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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
     * Checks, in order, for mounted external storage, a playlist, an item at the index, a non-live
     * item and telephony when setting a ringtone. Each failure shows its own toast. Only when all
     * pass does SetRingtoneService get the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetSoundService(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        boolean canBeSet = true;
                        // Only the ringtone needs telephony. Notification and alarm sounds are
                        // still set on devices without a phone.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            canBeSet = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        if (canBeSet) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lanrivel.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the order to this playlist and to the service's playlist, which may be the same
     * object. It then stores the name under PLAYLIST_MODE, where getShuffleMode reads it first.
     * The toast appears only when a non-empty message is given; the menu paths pass null.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playbackOrder = shuffleMode;
        }
        SharedPreferences settings = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A stored PLAYLIST_MODE name wins. Without one the playlist's order is used, then the
     * service's, and SEQUENTIAL last. A stored name that is not a PlaybackOrder constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        String saved = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder mode = (saved != null) ? Playlist.PlaybackOrder.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            } else {
                if (audioService != null) {
                    return audioService.getPlaybackOrder();
                } else {
                    return Playlist.PlaybackOrder.SEQUENTIAL;
                }
            }
        } else {
            return mode;
        }
    }

    /**
     * Sets the mode on the service and on this playlist and stores it under REPEAT_MODE in the
     * same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Keeps a single Toast and changes its text, so quick repeated toggles replace the message
     * instead of queuing several toasts.
     */
    private void showToast(String message) {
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
     * Maps the three RingtoneManager types to their display names. Any other value throws, so
     * callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSetSoundTypeName(int ringtoneType) {
        int id;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Must check isServiceOnThisPlaylist() because when isPlaying is
        // true, it might be for a different playlist.
        boolean isPlayingHere = isPlaying && isServiceOnThisPlaylist();
        // Exactly one of play and pause is visible once both are found. Each button is looked up
        // again while its field is null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingHere) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingHere) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A value of -1 takes the text colour from the toolbar theme. If there is no theme, textColor
     * keeps its constructor value. The tint starts as the text colour and becomes the theme's
     * accent colour when a toolbar theme exists. The text colour is applied to the play, pause and
     * stop icons and to the title and time texts.
     */
    private void applyThemeColors(int newTextColor) {
        if (newTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = newTextColor;
        }
        tintColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False for a null url. Otherwise true unless the url equals lastBadHtml, which includes the
     * case where lastBadHtml is null.
     */
    private boolean isDifferentHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Blinking can leave the time view INVISIBLE, so it is forced visible after the blinker is
     * stopped.
     */
    private void showCurrentTime() {
        // Stop blinking and show the current playback position
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Looks the seek bar up again after onStop cleared it, then puts both the bar and the text
     * back to zero.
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
     * Background pass that brings the cache service's per-url records in line with the files on
     * disk and with what the audio service is doing. It reads the playlist and services through
     * activity, so activity must be set before execute. It returns Boolean true when any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio241005 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // When isEnabled() is false the file is never checked, so isKept stays false.
                // Every DOWNLOADED entry is then reset to NONE, and every keep flag is cleared.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean playingPlaylist;
                AudioItem current;

                // With a service, the item it is playing counts as current only when the service
                // is on this playlist. isCurrent is used only together with playingPlaylist.
                if (activity.audioService != null) {
                    playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    current = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    int i = 0;
                    while (i < size) {
                        // Cancellation is checked once per item, so onStop's cancel ends the loop
                        // at the next track.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (!cacheItem.pinned) {
                                    // If the file is not marked to keep but is available, set the "keep" flag.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isKept = false;
                                        if (cacheEnabled && activity.audioCacheService != null
                                                && cacheItem.path != null && cacheItem.path.length() > 0) {
                                            isKept = (new File(activity.audioCacheService.getCachedPath(cacheItem.path))).exists();
                                        }
                                        if (isKept) {
                                            activity.audioCacheService.setItemPinned(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    // If we do not have the kept file, clear the "keep" flag.
                                    boolean isKept = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        isKept = (new File(activity.audioCacheService.getCachedPath(cacheItem.path))).exists();
                                    }
                                    // A pinned record whose file is gone is unpinned. A pinned
                                    // record whose file exists is left unchanged.
                                    if (!isKept) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED record is queued for download
                                // only for a downloadable, non-live item.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track on this playlist is marked STOPPED. This
                                    // clears leftovers from earlier playback.
                                    if (!playingPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // If this is the currently playing item, mark it with the appropriate state.
                            if (playingPlaylist && isCurrent) {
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
                        i = i + 1;
                    }
                } else {
                    // Do the same as above except no "current" item
                    int size = activity.playlist.size();
                    int i = 0;
                    while (i < size) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (!cacheItem.pinned) {
                                    // If the file is not marked to keep but is available, set the "keep" flag.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isKept = false;
                                        if (cacheEnabled && activity.audioCacheService != null
                                                && cacheItem.path != null && cacheItem.path.length() > 0) {
                                            isKept = (new File(activity.audioCacheService.getCachedPath(cacheItem.path))).exists();
                                        }
                                        if (isKept) {
                                            activity.audioCacheService.setItemPinned(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    // If we do not have the kept file, clear the "keep" flag.
                                    boolean isKept = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        isKept = (new File(activity.audioCacheService.getCachedPath(cacheItem.path))).exists();
                                    }
                                    if (!isKept) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i = i + 1;
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not touch the list. Otherwise the adapter is redrawn only when
            // a record changed.
            if (!isCancelled()) {
                boolean didChange = ((Boolean) result).booleanValue();
                if (didChange && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts. It returns at once unless the service is on
     * this playlist, so playback from another playlist never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceOnThisPlaylist = isServiceOnThisPlaylist();
            if (!serviceOnThisPlaylist) {
                return;
            }
            if ("com.lanrivel.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lanrivel.extra.STATE");
                intent.getIntExtra("com.lanrivel.extra.PLAYER_TYPE", 0);
                // The state name must match a PlayerState constant, otherwise valueOf throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, the pause button and a steady zero time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // When stopped, the title is cleared unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    // Paused keeps the position and makes the time text blink until Preparing,
                    // Stopped or Playing calls showCurrentTime.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the current playback position
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change all rows are redrawn, so each row's play state follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanrivel.broadcast.POSITION_CHANGED".equals(action)) {
                int currentPos = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
            } else if ("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lanrivel.extra.NOW_PLAYING_TEXT");
                // An empty or null text shows no_track. When the service is stopped and the title
                // is not no_track, the title is blanked instead, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.lanrivel.broadcast.TRACK_CHANGED".equals(action)) {
                // No action taken at present
            } else if ("com.lanrivel.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lanrivel.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrivel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action taken at present
            } else if ("com.lanrivel.SetRingtoneService.ERROR".equals(action)) {
                // No action taken at present
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both replace the playlist with
     * the manager's current one, apply the stored shuffle order with repeat OFF, sync it to the
     * service and redraw the list. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean update = false;
            if ("com.lanrivel.Radio241005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update is decided before the playlist is replaced, by comparing the service's
                // playlist with the old one. The service then gets the new playlist only if it had
                // none or had the old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    update = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist savedPlaylist = Radio241005_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is written back through the manager right away. The
                    // expanded branch below does not do this, because the EXPAND request asked the
                    // manager to save after expanding.
                    savePlaylist();
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isServiceOnThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.lanrivel.Radio241005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lanrivel.Radio241005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    update = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist newPlaylist = Radio241005_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when no playlist came back, so a failed expansion does
                // not leave the indicator running.
                stopRefreshAnimation();
            } else if ("com.lanrivel.Radio241005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action taken at present
            } else if ("com.lanrivel.Radio241005.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion error stops the refresh animation. Load and save errors
                    // leave the screen unchanged.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the time view between visible and invisible. The timing belongs to
     * BlinkTimer, and start and stop are called from the receivers, showCurrentTime and onDestroy.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A negative index, such as RecyclerView.NO_POSITION, is ignored. Any other index is passed to
     * playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index.
     * onContextItemSelected switches on the group and uses the item id as the index. An invalid
     * index adds no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an existing item. A null item still gets the
                // sound and share entries under a generic header.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs the ringtone option enabled and a telephony-capable device.
            // Notification, alarm and share each need only their own flag.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio241005_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        // Asks the shared resolver whether the parent activity can be reached, using the
        // "material" value.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the toolbar controls. Play, pause and stop need a bound service. Previous and next
     * go to the service only when it is on this playlist; otherwise they just move this playlist's
     * current index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and the playlist's current index, or 0
                    // without a playlist, so playback resumes on the row the list marks as
                    // current.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.lanrivel.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else {
                if (id == R.id.prev) {
                    if (isServiceOnThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.next) {
                    if (isServiceOnThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored
                    // mode, and shows a toast for the new state.
                    if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist
                    // it counts as OFF, so the first press selects ONE_TRACK.
                    Playlist.RepeatMode rptMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (rptMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                }
            }
        }
    }

    /**
     * Item id -1 is not a track index and goes straight to the superclass. For other items the
     * group id picks the action, and handled groups return true even when a guard stops the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Only records the item and shows the progress dialog. onPrepareDialog for that dialog
            // starts the fetch that ends in showTrackInfo.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // The sound-setting groups first make sure settings can be written, through the system
            // screen if needed, and then ask for storage permission. The group id becomes the
            // request type for both steps.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildShareText(audioItem);
                            // An item with no title and no uri gives empty share text, so the app
                            // label is shared instead.
                            String shareText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId))
                                    : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // The play and load PendingIntents each get their own request code from
                        // NotificationIds.next(). This is because getService returns an existing
                        // PendingIntent when the request code and intent match.
                        int requestCode = NotificationIds.next();
                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix, the title when non-empty and a PendingIntent
                        // that loads the saved playlist file. The play PendingIntent is handed
                        // over for the download, either to the bound cache service or in a
                        // DOWNLOAD intent with AUTOPLAY true.
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lanrivel.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.lanrivel.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.lanrivel.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.lanrivel.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio241005_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lanrivel.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio241005_PlaylistManager.createLoadIntent(this,
                                "Radio241005_playlist.json");
                        playIntent.putExtra("com.lanrivel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a play PendingIntent the download is not started and an error
                        // toast is shown.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lanrivel.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Download-only goes to the bound cache service's queue when it is
                        // connected. Otherwise a DOWNLOAD intent with AUTOPLAY false starts the
                        // cache service.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lanrivel.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            case 13:
                // Cancelling a download needs the bound cache service. When it is not connected
                // nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause, like stop in group 17, acts only when the chosen row is the current track
                // of the playlist the service is playing, so a row menu never pauses another
                // track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the current track playback stops and, when the cache is bound, the saved
                    // progress is reset to 0. For another row only the progress is reset, which
                    // needs the cache service. The rows are redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The bound cache service deletes directly. Otherwise a DELETE intent with
                        // the uri starts the cache service to do it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.lanrivel.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lanrivel.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Initialization, first time app load
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts are used both to register the receivers in onStart and to unregister
        // them in onStop, so this must be set before onStart runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the title
        setToolbarTitle(R.string.Radio241005_activity_title);
        // Inflate the layout that extends the toolbar
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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
        // Get a reference to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Every view looked up here comes from the audio_main layout set by setContentView, so a
        // layout without the recycler id fails here.
        recyclerView.setHasFixedSize(true);
        // Use a LinearLayoutManager in the list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelResId == -1) {
            appLabelResId = AppLabel.resolve(this);
        }
        boolean isRestoringArtist = false;
        // Restores the dialog fields, status text and menu flags saved by onSaveInstanceState. A
        // restored trackInfoItem means an info fetch was running when the activity was recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isRestoringArtist = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start. A recreated activity keeps
        // autoPlayTrack at -1, so the track is not started twice.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // Show the list; expand the playlist first if necessary
        if (!Radio241005_PlaylistManager.isLoading(this)) {
            // Load playlist if possible
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio241005_track_types, R.array.Radio241005_track_files);
            if (playlistExpandable) {
                // Show the refresh action
                refreshNeeded = true;
                // Kick off loading the playlist in a background task
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // The max age is one day, 86,400,000 ms, but 0 while the info dialog is showing or
                // a fetch is being restored.
                if (showingTrackInfo || isRestoringArtist) {
                    maxAge = 0;
                }
                Intent loadIntent = new Intent("com.lanrivel.Radio241005.PlaylistManager.action.LOAD", null,
                        this, Radio241005_PlaylistManager.class);
                loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241005_playlist.json");
                loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio241005/radio_playlist_838999_700909_241005";
                expander = expander.withResources(this,
                        R.array.Radio241005_track_files,
                        R.array.Radio241005_track_titles,
                        R.array.Radio241005_track_descriptions,
                        R.array.Radio241005_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the playlist arrives later by broadcast. A fresh start
            // recomputes whether the refresh item is needed; a recreated one keeps the restored
            // flag.
            if (savedInstanceState == null) {
                // Update menu item
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio241005_track_types, R.array.Radio241005_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Show the refresh animation while the playlist is expanding
            if (Radio241005_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // -1 takes the text colour from the toolbar theme, until onToolbarSwatchReady supplies a
        // colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in infoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string.getting_track_info));
                mProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears the fetch
                // fields. A late result then finds no task.
                mProgressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                dialog = mProgressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown as an action when enabled and removed from the menu otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only for an expandable playlist. A refresh animation requested
        // before the menu existed is started now through progressPending.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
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

    @Override
    protected void onDestroy() {
        // Cancels any info fetch so its listener does not show a dialog for a destroyed activity,
        // stops the blinker and drops the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        blinkController.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If permission is now granted and a request is pending, the storage permission step
        // continues. If not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The user granted the permission in the system screen so we can continue
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSetSoundPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Exit without doing anything because we do not have permission
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can return to the
                // same row once PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share:
                // Audio item might not be selected
                String nowPlaying = "";
                // With a track in the service, the share text is listening_to with the now-playing
                // text, then a space and the uri. The no_track text counts as empty, so only the
                // uri is shared. Example: text "X" and uri "u" give the listening_to text for "X"
                // followed by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildShareText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    String appLabel = AppLabel.getLabel(this, appLabelResId);
                    nowPlaying = getString(R.string.listening_to, appLabel);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // The shuffle items leave processed false, so the superclass is also asked to handle
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
        }
        // Let the superclass handle unprocessed items
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                processed = true;
            }
        }
        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshList can restore it after
        // recreation or a return to the screen.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section shows its heading, its divider line and its text only when
                // the text is non-empty, and all three are hidden otherwise. The title always
                // shows, using track_has_no_title when empty.
                if (showingTrackInfo && infoView != null) {
                    TextView tv = (TextView) infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View v = infoView.findViewById(R.id.artist_heading);
                    View h = infoView.findViewById(R.id.artist_line);
                    tv = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = infoView.findViewById(R.id.album_heading);
                    h = infoView.findViewById(R.id.album_line);
                    tv = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = infoView.findViewById(R.id.year_heading);
                    h = infoView.findViewById(R.id.year_line);
                    tv = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = infoView.findViewById(R.id.shoutcast_heading);
                    h = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = infoView.findViewById(R.id.description_heading);
                    h = infoView.findViewById(R.id.description_line);
                    tv = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out.
                                // Scrolling earlier would be clamped to an empty content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Picks the fetch for the item. Live items get station info unless their uri
                // matches lastBadHtml. Assets are read through an asset file descriptor. Anything
                // else goes to MetadataFetchTask by uri. Without an item an error runnable is
                // posted.
                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;
                    if (item.type.isLive()) {
                        if (isDifferentHtml(item.uri)) {
                            trackInfoItem = item;
                            Radio241005_StationInfoListener taskListener = new Radio241005_StationInfoListener(Radio241005.this, item);
                            StreamInfoTask t = new StreamInfoTask(taskListener);
                            infoTask = t;
                            t.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StationInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Radio241005_TrackInfoListener taskListener = new Radio241005_TrackInfoListener(Radio241005.this, item);
                        if (item.isAsset()) {
                            AssetInfoTask t = new AssetInfoTask(taskListener);
                            infoTask = t;
                            try {
                                String path = item.uri;
                                String folderPath = playlist.folder;
                                // Asset paths are relative to the playlist folder when it is set.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (folderPath != null && !"".equals(folderPath)) {
                                    path = folderPath + "/" + path;
                                }
                                t.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Radio241005_TrackInfoWithoutTags(Radio241005.this, item));
                                }
                            }
                        } else {
                            MetadataFetchTask t = new MetadataFetchTask(taskListener);
                            infoTask = t;
                            t.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Radio241005_TrackInfoError(Radio241005.this));
                    }
                }
                break;
        }
    }

    // Prepare the action menu items
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request codes 1 to 3 are the sound types passed by requestSetSoundPermission, and
        // the sound is set only when the first result is a grant. The pending fields are cleared
        // after every result, including unrelated codes passed to the superclass.
        boolean granted;
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the permission dialog was interrupted, so the
                // length is checked before index 0.
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // Set ringtone
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // Set notification sound
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // Set alarm sound
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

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
        // Marks that a configuration change is retaining this instance. onPause resets the flag to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save instance state (to make screen rotation smoother)
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate under the same name, so a renamed key
        // must change in both places.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll is read only while it is showing, so a closed dialog keeps
        // the last stored offset.
        if (showingTrackInfo && infoView != null) {
            View v = infoView.findViewById(R.id.scrollview);
            if (v != null) {
                infoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Service binding and receiver registration here are undone in onStop, so each runs again
        // on every return to the screen. The null and flag checks stop double registration.
        playerMode = PodcastPreferences.getPlayerType(this);
        // The serviceBindRequested check stops a second bind between bindService and
        // onServiceConnected, for example after playTrack has already started binding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Start the player service
            Intent audioIntent = new Intent("com.lanrivel.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receive broadcast messages coming from AudioService
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrivel.broadcast.STATE_CHANGED");
            filter.addAction("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrivel.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrivel.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrivel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrivel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanrivel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrivel.Radio241005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanrivel.Radio241005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrivel.Radio241005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrivel.Radio241005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrivel.Radio241005.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Binding the cache service leads to cacheConnection, which starts a new CacheSyncTask on
        // each connection.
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
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        // Brings the title, time and buttons up to date when the service is still bound. A fresh
        // binding refreshes again from onServiceConnected.
        refreshPlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving.
        if (playlistExpandable) {
            if (!Radio241005_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Cancelling the sync task stops its loop and keeps onPostExecute from touching the list
        // after stop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached views are dropped so they are looked up again on return. A null titleView also
        // makes refreshPlaybackState rewrite the title.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no toolbar colour, so the background stays unchanged. textColor of -1
        // makes applyThemeColors use the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets the audio_main layout, which holds the recycler, the music_controls stub and the ad
        // layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
