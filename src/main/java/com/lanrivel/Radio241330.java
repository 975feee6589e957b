/*
 * Shows one radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks the download and play state
 * of each item. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by Radio241330_PlaylistManager, which hands the result back through a static
 * slot and a local broadcast that PlaylistManagerReceiver handles. The playlist field is shared
 * with the list adapter and, when the two lists match, with the service, so current index and
 * player state stay in step. onCreate sets up views and requests the playlist, onStart binds both
 * services and registers the receivers, and onStop undoes each of those. Context-menu actions for
 * track info, sounds, sharing and downloads run through onContextItemSelected, the managed dialogs
 * 2 and 3, and the permission callbacks.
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
 * Acts as the click listener for the control buttons and the prev, next, shuffle and repeat views,
 * and as the item-click and context-menu listener for the PlaylistAdapter rows; setupAdapter
 * passes this activity to the adapter for those roles.
 */
public class Radio241330 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Text for the track info dialog (id 2). showTrackInfo fills it, onPrepareDialog copies each
     * non-empty value into its section, and onSaveInstanceState and onCreate carry it across
     * recreation. showTrackInfo itself sets artist, album and year to empty strings.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private static boolean enabled = true;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and reapplied in onCreate,
     * and it is compared with the no_track string to decide whether a stop or a new now-playing
     * text should blank the title.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when startRefreshAnimation ran before the refresh menu item existed;
     * onCreateOptionsMenu replays the animation once the item is found. It is saved across
     * recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether the options menu keeps the refresh item; onCreateOptionsMenu removes the
     * item when this is false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set when Playlist.isExpandable accepts the resource arrays. Such a playlist is loaded from
     * and saved to the json file through the playlist manager instead of being built directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    /**
     * serviceBound turns true only in onServiceConnected. bindPending marks a bind call whose
     * connection has not arrived yet, so onStart does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound;
    private boolean bindPending;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra on a fresh start; -1 means none.
     * It is consumed once, in onServiceConnected or in setupAdapter, whichever first runs with
     * both a playlist and a service.
     */
    private int autoPlayIndex;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected;
     * all three start false in the constructor.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;

    /**
     * shareAllowed gates the per-track share entry and shareVisible gates the toolbar share
     * action.
     */
    private boolean shareAllowed;
    private boolean shareVisible;
    private Playlist playlist;
    /**
     * Toggles the current-time view on each tick. It is started when the service is paused on this
     * playlist, and it is stopped, with the view made visible again, on Preparing, Stopped and
     * Playing.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkVisible;
    /**
     * Posts dialog work from showTrackInfo and from the fetch-failure paths onto the looper of the
     * thread that constructed the activity.
     */
    private final Handler handler;
    private AudioCacheControl audioCacheControl;

    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. When set during onCreate it also
     * lowers the playlist's maximum age to 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared by
     * showTrackInfo, by an asset open failure, by a cancel and in onDestroy. It is saved as
     * "GettingTrackInfo" while non-null.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch behind dialog 3; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    InfoTask trackInfoTask;
    /**
     * Uri compared by isNewBadHtml: a live item whose uri equals it gets empty station info
     * without a fetch. volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index, carried through the
     * settings screen, the rationale dialog and the system prompt; both are -1 when nothing is
     * pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * toolbarColor is the swatch colour painted behind the controls. controlsTextColor tints the
     * control icons and texts. toolbarAccentColor is the theme accent and falls back to
     * controlsTextColor.
     */
    private int toolbarColor;
    private int controlsTextColor;
    private int toolbarAccentColor;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    /**
     * Self-rescheduling position refresher built in the constructor.
     */
    private Runnable progressUpdater;
    private TextView trackTitleView;

    /**
     * Connection, bound flag and receiver for AudioCacheService. The service reference is filled
     * in onServiceConnected and read by the context-menu download actions and by
     * PlaylistCacheTask.
     */
    private ServiceConnection cacheServiceConnection;
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistCacheTask playlistCacheTask;
    private AudioCacheService audioCacheService;

    private ImageButton stopButton;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * App label resource id for the share fallback text; it stays -1 until onCreate resolves it
     * with AppLabel.resolve.
     */
    int appLabelResId = -1;

    /**
     * One resolver shared by all instances; isParentReachable queries it with "material".
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * Builds the handler, both service connections, the blink callback and the progress callback
     * before onCreate, so onStart can bind at once.
     */
    public Radio241330() {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        controlsTextColor = -536870913;
        toolbarAccentColor = -536870913;
        serviceBound = false;
        bindPending = false;
        ringtoneAllowed = false;
        notificationSoundAllowed = false;
        alarmSoundAllowed = false;
        shareAllowed = true;
        shareVisible = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayIndex = -1;
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The service instance comes from the binder's serviceRef; the null checks below
                // cover a null result.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // The UI is refreshed first, so the title, time and buttons reflect whatever the
                // service was already doing when this activity attached.
                updateNowPlaying();
                if (audioService != null && isServiceOnThisPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
                // Reconciles the two lists. If the service holds a non-empty list that isSameAs
                // ours, this activity and the adapter adopt the service's instance, so both share
                // one current index and one state. A non-empty but different list is left with the
                // service untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistadapter != null)
                                playlistadapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        // With no list or an empty one on the service, this activity's playlist is
                        // given to it and the service's auto-play is switched off.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // The launch auto-play index takes precedence over autoPlayPending. The return
                    // skips the second check, and both values are cleared so a later reconnect
                    // does not play again.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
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
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // Selects "audio_cache.dat" as the cache and merges the activity-specific cache
                // file into it. It then starts PlaylistCacheTask to bring each playlist item's
                // cache state in line with the files and the player. A new task starts on every
                // connection, and onStop cancels the running one.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio241330_cache.dat");
                playlistCacheTask = new PlaylistCacheTask();
                playlistCacheTask.activity = Radio241330.this;
                playlistCacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                // The cache control reference is dropped together with the cache binding.
                audioCacheControl = null;
            }
        };
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // blinkVisible starts false, so the first tick hides the view, the next shows it,
                // and so on.
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Each run reads the service position; -1 means no position and shows "0:00". The
                // runnable posts itself again one second later only while the service is playing,
                // on the seek bar if one is cached and otherwise on the time view, so a pause or
                // stop ends the chain.
                if (audioService != null) {
                    if (seekBar != null) {
                        int i = audioService.getPosition();
                        if (i != -1) {
                            seekBar.setProgress(i);
                            setTimeText(timeFormat(i));
                        } else {
                            seekBar.setProgress(i);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                        return;
                    }
                    int j = audioService.getPosition();
                    if (j != -1)
                        setTimeText(timeFormat(j));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Formats "title (album, artist, year) uri" from the item and leaves out empty parts. Title
     * "Song" with artist "B" and year "1999" gives "Song (B, 1999)". With only a year it gives
     * "Song (1999)", and with none of the three it is just "Song". An item with a uri gets a space
     * and the uri appended. An item with no title yields the uri alone.
     */
    private String buildShareText(AudioItem audioitem) {
        String s = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String s1 = title + " (";
                    if (hasAlbum) {
                        s1 = s1 + album;
                        if (hasArtist)
                            s1 = s1 + ", " + artist;
                        if (hasYear)
                            s1 = new StringBuilder().append(s1).append(", ").append(year).toString();
                    } else if (!hasArtist) {
                        if (hasYear)
                            s1 = new StringBuilder().append(s1).append(year).toString();
                    } else {
                        s1 = s1 + artist;
                        if (hasYear)
                            s1 = new StringBuilder().append(s1).append(", ").append(year).toString();
                    }
                    title = s1 + ")";
                }
                s = audioitem.hasUri() ? (title.length() > 0 ? title + " " : title) + audioitem.uri : title;
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    s = audioitem.uri;
            }
        }
        // The result is wrapped in the listening_to string; a null item or one with nothing to
        // name gives an empty result, so the callers' fallback applies.
        return (s.length() > 0) ? getString(R.string.listening_to, s) : s;
    }

    /**
     * i is the request code (1, 2 or 3) and j is the playlist index of the item. pendingTrackIndex
     * holds that index. Both are kept across the rationale dialog and the system prompt, and are
     * reset to -1 on every exit path.
     */
    private void requestSoundPermission(int i, int j) {
        pendingRequestCode = i;
        pendingTrackIndex = j;
        // When the permission is already granted, the sound is set at once without
        // asking.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // On the rationale path the user sees the explanation first. The positive button
            // passes pendingRequestCode, so the system prompt's answer returns to
            // onRequestPermissionsResult with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k) {
                        // Only the positive
                        // button goes on to the system permission request.
                        switch (k) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio241330.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The code i comes back in onRequestPermissionsResult, which reads the track index
            // from pendingTrackIndex, so the pending values are left set here.
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, i);
            return;
        }
        // Maps codes 1, 2 and 3 to RingtoneManager types; any other code sets nothing but still
        // clears the pending state below.
        switch (i) {
            case 1:
                setAsSound(j, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(j, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(j, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the order to this activity's playlist and to the service's list, which may be the
     * same instance. It then stores the order's name under PLAYLIST_MODE in the shared
     * "com.lanrivel.AudioActivity" preferences, where playlistMode looks first. Null or empty text
     * skips the toast, and the options-menu callers pass null.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackorder, String s) {
        if (playlist != null)
            playlist.playbackOrder = playbackorder;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.playbackOrder = playbackorder;
        SharedPreferences sharedpreferences = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackorder.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Follows the same steps as setShuffleMode for the repeat mode: service, local playlist, then
     * REPEAT_MODE in the shared preferences. commit writes synchronously before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Clearing trackInfoTask first makes the progress dialog's cancel listener a no-op while it is
     * being removed. All dialog work is posted to the handler, which was created with the
     * activity.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog. It is removed, not just dismissed, so a
                    // later showDialog(3) builds it anew.
                    removeDialog(3);
                    String s;
                    // StationInfo.empty() is compared by identity. onPrepareDialog passes it for a
                    // uri it will not fetch, which gives a dialog with the title only. With
                    // station data, a non-empty description follows the title after a blank line.
                    if (info != null && info != StationInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0)
                            trackInfoTitle = item.title + separator + separator + info.getDescription();
                        else
                            trackInfoTitle = item.title;
                        // Station status is built as five lines joined by the platform line
                        // separator: online state, current and unique listeners, peak, max and
                        // bitrate.
                        s = new StringBuilder()
                                .append(getString(info.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(separator)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                                .append(separator)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                                .append(separator)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                                .append(separator)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        s = "";
                    }
                    // Every field the dialog shows is reset here, so values from an earlier item
                    // do not carry over, and the scroll starts at the top.
                    trackInfoShoutcast = s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog once in onCreateDialog and refills it from
                    // these fields in onPrepareDialog on every show.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
    }

    private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The pause button shows and play hides only when playing is true and the service is on this
     * playlist; otherwise play shows. Each button is looked up when it is not cached yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServiceOnThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null lastBadHtml makes every
     * non-null uri new, and a null uri is never new.
     */
    private boolean isNewBadHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Returns false without a bound cache service or a non-empty path. Otherwise it asks the
     * service for the file location of path and checks that file on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    private static String timeFormat(int i) {
        return TimeFormatter.format(i);
    }

    /**
     * One Toast is reused, so quick successive messages update a single toast instead of stacking
     * several.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Opens the system screen where the user lets this package modify system settings, with
     * request code 50. onActivityResult matches that code and continues with the pending sound
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int k) {
                switch (k) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lanrivel"));
                        startActivityForResult(intent, 50);
                        return;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * -1 means "take the text colour from the toolbar theme". If that theme attribute is missing,
     * controlsTextColor keeps its earlier value. Only controlsTextColor is applied to the play,
     * pause, stop, title and time views.
     */
    private void applyToolbarColor(int i) {
        if (i == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                controlsTextColor = i;
            }
        } else {
            controlsTextColor = i;
        }
        toolbarAccentColor = controlsTextColor;
        // toolbarAccentColor falls back to controlsTextColor when the theme gives no color.
        int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (j != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, j), controlsTextColor);
        }
        // SRC_IN keeps each icon's shape from its own alpha and takes only the colour, so the
        // drawables keep their outline in any tint.
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(controlsTextColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null)
            imageview.setColorFilter(controlsTextColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(controlsTextColor);
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null)
            textview.setTextColor(controlsTextColor);
        imageview = (ImageView) findViewById(R.id.stop);
        if (imageview != null)
            imageview.setColorFilter(controlsTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Runs its checks in order, and each failing check shows a toast and stops: external storage
     * mounted, a playlist, a valid index with an item, not a live stream, and telephony for a
     * ringtone. The work then goes to SetRingtoneService with the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setAsSound(int i, int j) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // soundTypeName knows only the three RingtoneManager types the callers pass; any other
            // value throws IllegalArgumentException.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(j)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(i))
            item = playlist.getItem(i);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(j)), Toast.LENGTH_LONG).show();
            return;
        }
        // The ringtone is refused on devices with no phone radio. This matches
        // the menu entry only being offered when hasTelephony() is true.
        if (!hasTelephony() && j == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lanrivel.SetRingtoneService.RINGTONE_TYPE", j);
        startService(intent);
    }

    /**
     * Looks the view up once and caches it; unlike the title view and seek bar, onStop does not
     * clear it.
     */
    private void setTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Marks index i current in the playlist, takes the item from the adapter, hands the playlist
     * to the service and starts the service with its play action and the index. startService keeps
     * the service running past unbinding. trackTitleView is cleared so the next updateNowPlaying
     * rewrites the title. Without an adapter item at i or a service, only the current index
     * changes.
     */
    private void playTrack(int i) {
        AudioItem audioitem = null;
        if (playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistadapter != null)
            audioitem = playlistadapter.getItem(i);
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanrivel.extra.TRACK_INDEX", i);
            startService(intent);
            trackTitleView = null;
            // When not yet bound, the bind's onServiceConnected runs updateNowPlaying; otherwise
            // it runs here directly.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still saves the
     * latest text.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts.
     */
    private String soundTypeName(int i) {
        int j;
        switch (i) {
            case RingtoneManager.TYPE_RINGTONE:
                j = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                j = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                j = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
        return getString(j);
    }

    private static String eventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Builds a playlist from path, order, repeat OFF and owner class but without the resource
     * items, and stores it in the manager's static slot. It then sends EXPAND with the resource
     * array ids and the json file name. PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, stops
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanrivel.Radio241330.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio241330_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Radio241330/radio_playlist_838999_700909_241330";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.playbackOrder = playlistMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.ownerClassName = getClass().getName();
        Radio241330_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio241330_track_files);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio241330_track_titles);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio241330_track_descriptions);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio241330_track_types);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241330_playlist.json");
        intent.putExtra("com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist after that, so the
     * RecyclerView keeps one adapter. It then scrolls to the "listIndex" that savePosition stored
     * in this activity's own preferences, or 0 when none is stored.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio241330));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        // Auto-play happens only when the service is stopped, or is paused on a different playlist.
        // The index is consumed even when no playback starts.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            } else {
                // With nothing to auto-play, the method returns here without touching
                // autoPlayPending.
                if (!autoPlayPending)
                    return;
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * A stored PLAYLIST_MODE takes precedence. Without one the order comes from the playlist, then
     * the service, then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that
     * is not a constant; setShuffleMode only stores name() values.
     */
    private Playlist.PlaybackOrder playlistMode() {
        String saved = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder playbackorder = (saved != null) ? Playlist.PlaybackOrder.valueOf(saved) : null;
        if (playbackorder == null) {
            if (playlist != null)
                return playlist.playbackOrder;
            if (audioService != null)
                return audioService.getPlaybackOrder();
            playbackorder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackorder;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, for example on an
     * empty list. With a playlist it also stores the player state name and the current index, all
     * in this activity's own preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * True when the service holds a list that matches this activity's playlist, also while paused
     * or stopped.
     * Most UI updates and all service broadcasts are gated on this.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API level M this permission needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view.
     */
    private void startRefreshAnimation() {
        boolean flag;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else {
            // The menu item is not created yet; start once it is
            flag = true;
        }
        refreshProgressPending = flag;
    }

    /**
     * Collapses the action view and clears any pending start, so a menu built later does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Acts only while the service is on this playlist. The title is written only when
     * trackTitleView is unset, which is the case at start and after playTrack or onStop clear it.
     * Any queued progressUpdater is removed before reposting, so a single one-second chain runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isServiceOnThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getPosition();
                setTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Uses the same handoff as expandPlaylist: the current playlist goes into the manager's static
     * slot, and a SAVE intent names the json file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanrivel.Radio241330.PlaylistManager.action.SAVE", null, this,
                Radio241330_PlaylistManager.class);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241330_playlist.json");
        Radio241330_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Prepares newPlaylist before the service gets it. When the service has no list, newPlaylist
     * is handed over as it is. Otherwise the service's player state is copied and, in the case
     * below, its current index is carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service still holds this activity's old playlist instance, the index
                // search is skipped. Otherwise a service list that is not isSameAs newPlaylist
                // stops everything here, and the service keeps its own list.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int i = servicePlaylist.getCurrentIndex();
                    // An index of -1, or a slot whose item is not the service's current item,
                    // cannot be used directly. The current item is then searched in newPlaylist by
                    // item and then by uri; for example, current item X found at index 5 sets
                    // index 5. -1 from both searches leaves newPlaylist's index unchanged.
                    if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            i = newPlaylist.indexOf(currentItem);
                            if (i == -1)
                                i = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i))
                        newPlaylist.setCurrentIndex(i);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0)
            return;
        playTrack(i);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the playlist index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index, and the track-info
     * entry needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio241330_activity_title);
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
     * Parent class names come from the activity_000_classes array resource.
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

    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        // Code 50 is the write-settings screen started by requestWriteSettingsPermission. The
        // result code is not consulted; the permission is read again with canWriteSettings. When
        // it is granted and a request is still pending, the storage permission step follows. When
        // it is refused, the pending request is dropped.
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 without a
     * playlist. Pause and stop send the service's actions whatever list it is on.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == null) {
            return;
        }
        int i = view.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lanrivel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (i == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return;
        }
        if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return;
        }
        // When the service is on this list, prev and next go to the service. Otherwise only the
        // local playlist cursor moves and the rows are redrawn, with no playback started.
        if (i == R.id.prev) {
            if (isServiceOnThisPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (i == R.id.next) {
            if (isServiceOnThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (i == R.id.indicator_shuffle) {
            // The toggle reads playlistMode, so a stored preference decides the current state even
            // when the playlist's own field differs.
            if (playlistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (i == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no playlist it
            // starts from OFF.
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
     * Item id -1 marks entries not created by onCreateItemContextMenu, and those go to the
     * superclass. A group that breaks out of the switch returns true, so the selection counts as
     * consumed even when no action ran.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Track info stores the item and shows dialog 3; onPrepareDialog then starts the fetch for
        // that item.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // For the three sound groups, a missing write-settings permission sends the user to
            // the settings screen first. With it granted, the storage permission step follows and
            // ends in setAsSound.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;

            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;

            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;

            // Share uses buildShareText's result, or the listening_to text with the app label when
            // that result is empty. A missing item or playlist shows a toast and still returns
            // true.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String s = buildShareText(audioItem);
                            String text = s.length() == 0
                                    ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId)) : s;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download and play. The play intent carries the index, the player type, the playlist
            // id, the manager's action prefix, the title, and a PendingIntent that loads the json
            // playlist. It is wrapped in a PendingIntent for the download. Live and
            // non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Two request codes from NotificationIds.next() keep the play and load
                        // PendingIntents distinct, so neither replaces the other.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lanrivel.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.lanrivel.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lanrivel.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lanrivel.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio241330_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lanrivel.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio241330_PlaylistManager.createLoadIntent(this, "Radio241330_playlist.json");
                        playIntent.putExtra("com.lanrivel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly with
                        // the play PendingIntent. Otherwise a DOWNLOAD intent carries the uri,
                        // AUTOPLAY true and the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lanrivel.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Queues a download with no auto-play, directly through the bound cache service or
            // through a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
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
                break;

            // Cancel needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both start the item, as a row click does.
            case 14:
            case 15:
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the item is the current one on the service's list and
            // that list matches this playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets the item's stored progress to 0 and stops playback first when the item is
            // current on this list. The rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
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
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy, through the bound service or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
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
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The controls stub is inflated and its buttons are wired before applyToolbarColor tints them
     * at the end. The RecyclerView and its layout manager exist before setupAdapter may run for a
     * non-expandable playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio241330_activity_title);
        // The controls stub must be inflated before the play, pause and stop buttons are looked
        // up. View.NO_ID keeps the inflated layout's own id.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden so it takes no space.
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // Other methods use recyclerView without a null check, so the layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip full relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelResId == -1)
            appLabelResId = AppLabel.resolve(this);
        boolean restoringTrackInfo;
        // Restores the track info and menu state that onSaveInstanceState stored under the same
        // keys.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch still pending at save time also counts as restoring track info.
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Auto-play is read only on a first start, so a recreated activity does not play again.
        if (intent != null && bundle == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading, no second LOAD is sent; its PLAYLIST_LOADED
        // broadcast delivers the list.
        if (!Radio241330_PlaylistManager.isLoading(this)) {
            // When the manager is idle, playlistExpandable is recomputed from the resources and
            // the restored value is replaced.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio241330_track_types, R.array.Radio241330_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to a day old. While track info
                // is shown or being restored, 0 is passed instead.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent loadIntent = new Intent("com.lanrivel.Radio241330.PlaylistManager.action.LOAD", null, this,
                        Radio241330_PlaylistManager.class);
                loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241330_playlist.json");
                loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays and
                // shown without a broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio241330/radio_playlist_838999_700909_241330";
                expander.withResources(this,
                        R.array.Radio241330_track_files,
                        R.array.Radio241330_track_titles,
                        R.array.Radio241330_track_descriptions,
                        R.array.Radio241330_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = playlistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // On a restored activity the saved playlistExpandable and needRefreshAction are kept.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio241330_track_types, R.array.Radio241330_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio241330_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys control music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into contentAdLayout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Starts with the theme text colour; onToolbarSwatchReady may replace it later.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. OK and cancel both clear showingTrackInfo, so the dialog is not
     * restored later.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int j) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3: {
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, but
                // only while trackInfoTask is set; once showTrackInfo has cleared it, a cancel
                // does nothing.
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressdialog;
            }

            default:
                return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon, or removed from the menu when shareVisible
        // is false.
        if (shareVisible) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a start requested
        // earlier is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops fetch listeners from opening dialogs, because a cancelled
        // task calls no listener.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Stopping the blink timer ends the ticks that would otherwise keep changing
        // currentTimeView after destroy.
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        int i = menuitem.getItemId();
        if (i == R.id.goto_current_track) {
            // goto_current_track only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (i == R.id.refresh) {
            // The scroll position is saved before expanding, so setupAdapter can scroll back when
            // the expanded list arrives.
            savePosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (i == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (i == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (i == R.id.share) {
            // Share text comes from the service when it has a track: its now-playing text unless
            // that is the no_track string, plus the current item's uri. Without a track it uses
            // buildShareText on the playlist's current item. An empty result falls back to
            // listening_to with the app label.
            String s = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    s = getString(R.string.listening_to, nowPlaying);
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.hasUri()) {
                    if (s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                s = buildShareText(playlist.getCurrentItem());
            }
            String text = s.length() == 0
                    ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId))
                    : s;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        } else if (i == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            handled = false;
        } else if (i == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
            handled = false;
        } else if (i == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
        } else {
            handled = false;
        }
        if (handled)
            return true;
        return super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause lets setupAdapter restore the list position on the next load.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        // Each of the five sections (artist, album, year, station status, description) shows its
        // heading, divider line and text only for a non-empty value and hides all three otherwise.
        // The title falls back to track_has_no_title.
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                    textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textview != null) {
                        textview.setText(trackInfoArtist);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textview != null)
                        textview.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textview != null) {
                        textview.setText(trackInfoAlbum);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textview != null)
                        textview.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textview != null) {
                        textview.setText(trackInfoYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textview != null)
                        textview.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textview != null) {
                        textview.setText(trackInfoShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textview != null)
                        textview.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textview != null) {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the current content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textview != null)
                        textview.setVisibility(View.GONE);
                }
            }
        } else if (i == 3) {
            // Dialog 3 starts the fetch each time it is prepared. Live items fetch station info
            // unless isNewBadHtml rejects their uri, which shows empty info at once. Asset items
            // open "folder/uri", or the bare uri when the folder is empty; folder "f" and uri
            // "a.mp3" open "f/a.mp3". Other items are fetched by uri, and a missing item posts the
            // error runnable.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio241330_StationInfoListener listener = new Radio241330_StationInfoListener(this, item);
                        // The listener and task are stored in trackInfoTask so that a cancel and
                        // onDestroy can stop them.
                        StreamInfoTask streaminfotask = new StreamInfoTask(listener);
                        trackInfoTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                trackInfoItem = item;
                Radio241330_TrackInfoListener metadatafetchlistener = new Radio241330_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetinfotask = new AssetInfoTask(metadatafetchlistener);
                    trackInfoTask = assetinfotask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetinfotask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                            handler.post(new Radio241330_TrackInfoWithoutTags(this, item));
                        return;
                    }
                }
                MetadataFetchTask metadatafetchtask = new MetadataFetchTask(metadatafetchlistener);
                trackInfoTask = metadatafetchtask;
                metadatafetchtask.execute(new String[] {
                    item.uri
                });
                return;
            }
            if (handler != null)
                handler.post(new Radio241330_TrackInfoError(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The codes match requestSoundPermission: 1, 2 and 3 set types 1, 2 and 4 for the item index
     * in pendingTrackIndex. The pending values are
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
        switch (i) {
            case 1:
                // The results array is empty when the request was interrupted, and that counts as
                // a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(i, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only when the playlist is expandable.
        if (playlistExpandable)
            AdManager.refresh();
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads. The scroll position is taken from the live dialog only
     * while it is shown; otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * bindPending blocks a second bind while the first connection is still on its way.
     * Each receiver is registered once here and unregistered in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.lanrivel.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.lanrivel.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.lanrivel.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.lanrivel.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.lanrivel.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.lanrivel.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.lanrivel.SetRingtoneService.ERROR");
            intentfilter1.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter1);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.lanrivel.Radio241330.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.lanrivel.Radio241330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.lanrivel.Radio241330.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.lanrivel.Radio241330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.lanrivel.Radio241330.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
        }
        // The cache bind has no pending flag; only cacheBound, which is set on connection, guards
        // it.
        if (!cacheBound) {
            bindService(new Intent("com.lanrivel.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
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
        // onServiceConnected calls updateNowPlaying again once a new binding arrives.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Radio241330_PlaylistManager.isSaving(this))
            savePlaylist();
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // Unbinding also covers a bind still pending, so the connection does not arrive after
        // stop.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached view references are dropped so they are looked up again, and the refresh
        // animation stops together with its pending flag.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background unchanged; the text colour is always
        // passed on to applyToolbarColor.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the SetRingtoneService result actions registered in onStart.
     */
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
     * Handles the manager's results. A loaded or expanded list replaces this activity's playlist,
     * is synced to the service and is shown. A list that was not loaded is expanded from the
     * resources, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            boolean shareWithService = false;
            if ("com.lanrivel.Radio241330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                // Whether to hand the new list to the service is decided before the playlist field
                // is replaced. That way isSameAs() compares the service's list with the old
                // activity list, not the new one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    shareWithService = true;
                // A new list starts with repeat OFF and the stored or derived playback order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = playlistMode();
                Playlist newPlaylist = Radio241330_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // A loaded list is saved back to the json file right away; the expanded branch
                    // below does not call savePlaylist.
                    savePlaylist();
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // As in onServiceConnected, a service paused on this list starts the blinking
                    // time.
                    if (audioService != null && isServiceOnThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
                return;
            }
            if ("com.lanrivel.Radio241330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
                expandPlaylist();
                return;
            }
            if ("com.lanrivel.Radio241330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    shareWithService = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = playlistMode();
                Playlist newPlaylist = Radio241330_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.lanrivel.Radio241330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                    && "com.lanrivel.Radio241330.PlaylistManager.broadcast.ERROR".equals(s)) {
                String status = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            // Every service broadcast is ignored unless the service is on this playlist.
            if (!isServiceOnThisPlaylist())
                return;
            if ("com.lanrivel.broadcast.STATE_CHANGED".equals(s)) {
                String state = intent.getStringExtra("com.lanrivel.extra.STATE");
                intent.getIntExtra("com.lanrivel.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and resets the time, Stopped shows play and blanks the
                // title unless it is no_track, Playing refreshes the now-playing views, and Paused
                // starts the blinking time. Every state then redraws the rows.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        // Stopping the blink timer can leave the view hidden, so the view is made
                        // visible again.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // The position arrives in SEEK_POSITION, 0 when missing, and moves the seek bar only
            // when one has been looked up.
            if ("com.lanrivel.broadcast.POSITION_CHANGED".equals(s)) {
                if (seekBar != null) {
                    int i = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setTimeText(timeFormat(i));
                    return;
                }
                int j = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
                setTimeText(timeFormat(j));
                return;
            }
            // An empty or missing text shows no_track. A real text is blanked while the service is
            // stopped and the title is not no_track, matching the Stopped case.
            if ("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                String text = intent.getStringExtra("com.lanrivel.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.lanrivel.broadcast.TRACK_CHANGED".equals(s)
                    && "com.lanrivel.broadcast.ERROR".equals(s)) {
                String errorMessage = intent.getStringExtra("com.lanrivel.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Runs in the background and brings each playlist item's cache entry in line with the files on
     * disk and the player. activity must be set before execute, as cacheServiceConnection does.
     * The result says whether any entry changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio241330 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean serviceOnThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With the service on another list, AudioItem.empty() is matched instead.
                    // isCurrentItem is only used together with serviceOnThisPlaylist, so its value
                    // does not matter then.
                    AudioItem currentItem = serviceOnThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone. An unpinned DOWNLOADED entry is pinned when its file
                                // exists with caching on and is reset to NONE otherwise; a deleted
                                // file turns DOWNLOADED into NONE.
                                if (cacheitem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheitem.path))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheitem.path)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // With auto-download on, a QUEUED downloadable, non-live entry is
                                // queued again. A PLAYING or STREAMING mark on anything other than
                                // the service's current item on this list is reset to STOPPED.
                                if (downloadEnabled && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING
                                        || cachestate == CacheItem.CacheState.STREAMING) && (!serviceOnThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the live
                            // player. A player that is neither playing nor paused leaves the entry
                            // as it is, and that does not count as a change.
                            if (serviceOnThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and DOWNLOADED reconciliation runs;
                    // entries that already match continue without setting the flag.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheitem.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheitem.path))
                                        continue;
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.cachedFileExists(cacheitem.path)) {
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
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // onPostExecute runs on the UI thread; a cancelled task, or one that changed nothing,
            // does not redraw the rows.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
