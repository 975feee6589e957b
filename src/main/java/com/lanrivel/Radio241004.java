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
 * Acts as the click listener for the control buttons and as both the item click and context menu
 * listener of the PlaylistAdapter, which refreshList builds with this activity in all three roles.
 */
public class Radio241004 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean ready = true;
   /**
    * Shared by every instance of the screen; isParentReachable asks it with the key "material".
    */
   private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
   /**
    * Holds the last swatch from onToolbarSwatchReady that was not -1, used as the background of
    * the controls bar.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
    * "StatusText" and compared with the no_track string before the title is cleared.
    */
   private String statusText;
   /**
    * Taken from the binder in onServiceConnected and set to null in onDestroy;
    * onServiceDisconnected only clears serviceBound, so most callers test this reference for null
    * rather than the flag.
    */
   private AudioService audioService;
   /**
    * Each receiver field is null while unregistered: onStart creates and registers a receiver only
    * when its field is null, and onStop unregisters it and sets the field back to null, so a
    * second onStart does not register it twice.
    */
   private Radio241004.AudioServiceReceiver audioServiceReceiver;
   /**
    * True from the cache connection until its disconnect or onStop; onStart binds the cache
    * service only while this is false.
    */
   private boolean cacheBound;
   private Radio241004.AudioCacheServiceReceiver audioCacheServiceReceiver;
   /**
    * Set when the cache connection arrives; the download, queue, delete and progress actions call
    * it directly when present and otherwise send an intent to AudioCacheService.
    */
   private AudioCacheService audioCacheService;
   private Radio241004.SetRingtoneReceiver ringtoneReceiver;
   private Radio241004.PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Created anew on each cache connection and cancelled and cleared in onStop, so a pass over the
    * playlist does not outlive the binding that started it.
    */
   private Radio241004.CacheSyncTask cacheSyncTask;
   /**
    * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its rows and
    * onSaveInstanceState reads the scroll offset from it.
    */
   private View trackInfoView;
   /**
    * The trackInfo strings and this scroll offset hold what dialog 2 shows; fillTrackInfo writes
    * them, onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog
    * copies them into the view.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Non-null while a metadata request for this item is in progress; it is saved as
    * "GettingTrackInfo", and finding it on restore counts as restoring track info in onCreate.
    */
   AudioItem trackInfoItem;
   /**
    * The loader started by onPrepareDialog for dialog 3; cancelling the progress dialog or
    * destroying the activity cancels it and clears the field.
    */
   InfoTask trackInfoTask;
   /**
    * Compared with a track uri by isNewHtml and saved under "LastBad7Html"; volatile, so a write
    * made on any thread is visible to the thread that reads it.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resources describe a list that can be expanded; it selects loading
    * through the playlist manager in onCreate, saving in onStop and the ad refresh in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 is played once both a playlist and the service exist; onServiceConnected
    * and refreshList clear it after acting on it.
    */
   private boolean autoPlayPending;
   /**
    * Set true when the activity hands over a non-configuration instance and false again in the
    * next onPause.
    */
   private boolean retainingInstance;
   /**
    * Looked up in onCreate and used without a null test by playTrack, onClick and the receivers,
    * so the layout must contain R.id.recycler.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Found in onCreateOptionsMenu only when needRefreshAction is set and null otherwise; the
    * refresh animation expands and collapses its action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a refresh animation asked for before the menu item existed; saved as
    * "StartProgressWhenActionReady".
    */
   private boolean refreshProgressPending;
   /**
    * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable and
    * saved as "NeedRefreshAction".
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 is meant to be on screen; its OK button and cancel clear it, and
    * onPrepareDialog fills the dialog only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * This screen's list; it may be replaced by the service's own instance when both describe the
    * same playlist, or by the list a playlist manager broadcast delivers.
    */
   private Playlist playlist;
   private AudioCacheControl audioCacheControl;
   /**
    * The control views are looked up lazily and cached; onStop clears trackTitleView and seekBar
    * so they are found again, and a null trackTitleView lets updateNowPlaying rewrite the title.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * -1 is replaced in onCreate with AppLabel.resolve.
    */
   int appLabelResId = -1;
   /**
    * -1 means no pending request; 1, 2 and 3 stand for ringtone, notification sound and alarm in
    * requestStoragePermissionThen and onRequestPermissionsResult, and the track index travels with
    * them across the permission dialogs.
    */
   private int pendingPermissionRequest;
   private int pendingTrackIndex;
   /**
    * Replaced from PodcastPreferences on every onStart.
    */
   private PlayerType playerType;
   /**
    * One Toast is created on first use and reused, with its text replaced for each message.
    */
   private Toast toast;
   private int themeColor;
   private int controlsAccentColor;
   /**
    * serviceBound is set on connection and serviceStarting when a bind is issued; onStart binds
    * only while both are false, and onStop unbinds when either is set and clears both.
    */
   private boolean serviceBound;
   private boolean serviceStarting;
   /**
    * These flags gate both the context menu entries and the handlers for them; ringtone,
    * notification and alarm start off and sharing starts on.
    */
   private boolean ringtoneAllowed;
   private boolean notificationAllowed;
   private boolean alarmAllowed;
   private boolean shareAllowed;
   /**
    * Chooses between showing the share item as an action with its icon and removing it from the
    * options menu.
    */
   private boolean showShareAction;
   /**
    * Current phase of the pause blink; the blink timer's runnable reads and flips it.
    */
   private boolean blinkVisible;
   /**
    * Bound to the looper of the thread that constructs the activity; showTrackInfo and the
    * metadata error paths post their dialog work to it.
    */
   private final Handler handler;
   /**
    * Display rotation recorded in onCreate.
    */
   private int screenRotation;
   /**
    * Track to start once the service and playlist are ready, read from the "AutoPlayTrack" launch
    * extra on a fresh start; -1 means none, and it is reset after use.
    */
   private int autoPlayTrackIndex;
   /**
    * Created in the constructor and used for every bind and unbind of the audio service, so onStop
    * unbinds the same connection that onStart or playTrack bound.
    */
   private ServiceConnection audioServiceConnection;
   private ServiceConnection cacheServiceConnection;
   private BlinkTimer blinkTimer;
   /**
    * Self-rescheduling runnable that refreshes the seek bar and time label once a second while the
    * service plays.
    */
   private Runnable progressUpdater;

   public Radio241004() {
      // The -1 values mark "no pending permission", "no pending track", "no rotation yet" and "no
      // autoplay track" until later code fills them.
      this.pendingPermissionRequest = -1;
      this.pendingTrackIndex = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.themeColor = -536870913;
      this.controlsAccentColor = -536870913;
      this.serviceBound = false;
      this.serviceStarting = false;
      this.ringtoneAllowed = false;
      this.notificationAllowed = false;
      this.alarmAllowed = false;
      this.shareAllowed = true;
      this.showShareAction = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.screenRotation = -1;
      this.autoPlayTrackIndex = -1;
      this.audioServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, which is read once here and kept
            // until onDestroy.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons first; updateNowPlaying does nothing unless the
            // service already holds this screen's playlist.
            updateNowPlaying();
            // A pause that began while the screen was away is shown by starting the blink as soon
            // as the connection exists.
            if(audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
               startBlinking();
            }

            // Playlist handover: a non-empty service list equal to ours replaces the local object,
            // so both sides and the adapter share one instance; an empty or missing service list
            // is given ours; a different non-empty list is left playing and the screen keeps its
            // own.
            if(playlist != null && audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(playlist.isSameAs(servicePlaylist)) {
                     playlist = servicePlaylist;
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
               }

               // An explicit autoplay track wins over autoPlayPending; the return skips the track
               // 0 check, but both markers are cleared first.
               if(autoPlayTrackIndex >= 0) {
                  playTrack(autoPlayTrackIndex);
                  autoPlayTrackIndex = -1;
                  autoPlayPending = false;
                  return;
               }

               if(autoPlayPending) {
                  playTrack(0);
                  autoPlayPending = false;
               }
            }
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
         }
      };
      this.cacheServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unlike the audio service reference, this one is reset to null by the later
            // disconnect through audioCacheControl and cacheBound only, so null checks on
            // audioCacheService remain the guard.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before "Radio241004_cache.dat" is handed to
            // mergeAndDelete, and both happen before the sync task reads cache state.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio241004_cache.dat");
            // A fresh task is needed for every connection because an AsyncTask runs only once; the
            // activity field is set before execute because doInBackground reads everything through
            // it.
            cacheSyncTask = new Radio241004.CacheSyncTask();
            cacheSyncTask.activity = Radio241004.this;
            cacheSyncTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A reconnect starts without the old cache control.
            audioCacheControl = null;
         }
      };
      // Toggles the elapsed time label on and off while playback is paused.
      this.blinkTimer = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            if(timeCurrentView != null) {
               // The flag flips after each tick, so the label alternates between VISIBLE
               // and INVISIBLE. INVISIBLE keeps the label's space, so nothing around it
               // moves.
               if(blinkVisible) {
                  timeCurrentView.setVisibility(View.VISIBLE);
               } else {
                  timeCurrentView.setVisibility(View.INVISIBLE);
               }

               blinkVisible = !blinkVisible;
            }
         }
      });
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            // Without a service nothing is shown and nothing is rescheduled, so the updater stops
            // itself.
            if(audioService != null) {
               int position;
               // With a seek bar present the updater posts itself on the seek bar; without one it
               // posts on the time label, so whichever view exists carries the one-second loop.
               if(seekBar != null) {
                  position = audioService.getPosition();
                  // A position of -1 means the service has none; the label then shows "0:00", and
                  // 90000 would show as TimeFormatter formats that value.
                  if(position != -1) {
                     seekBar.setProgress(position);
                     setTimeText(TimeFormatter.format(position));
                  } else {
                     seekBar.setProgress(position);
                     setTimeText("0:00");
                  }

                  // The loop reschedules only while playing, so a pause or stop ends it after its
                  // last refresh and updateNowPlaying starts it again.
                  if(audioService.isPlaying()) {
                     seekBar.postDelayed(progressUpdater, 1000L);
                  }
                  return;
               }

               // Same refresh for the layout without a seek bar, with only the time label updated.
               position = audioService.getPosition();
               if(position != -1) {
                  setTimeText(TimeFormatter.format(position));
               } else {
                  setTimeText("0:00");
               }

               if(audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      };
   }

   /**
    * Joins the parts present in order. Title "Song", artist "A", year "1999" gives "Song (A,
    * 1999)". Album "B" with year "1999" and no artist gives "Song (B, 1999)". A year alone gives
    * "Song (1999)". With no title, the uri alone is used, and a null item gives empty text. Any
    * other result is passed through listening_to.
    */
   private String buildShareText(AudioItem item) {
      // The result stays empty unless a title or uri is found, which the share handlers turn into
      // a message with the app label.
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Nothing is appended when artist, album and year are all empty, so a bare title
            // "Song" stays "Song".
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               // With an artist, the album and year follow it: artist "A", album "B", year "1999"
               // gives "Song (A, B, 1999)".
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(!hasAlbum) {
                  if(hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }
               title = details + ")";
            }
            // A track with a uri appends it after a space, so "Song (A, 1999)" with uri U becomes
            // "Song (A, 1999) U".
            text = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            // Without a title the uri alone is shared, and an item with neither gives empty text.
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }
      // listening_to is applied once, around the whole assembled text.
      return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
   }

   private void requestStoragePermissionThen(int requestCode, int trackIndex) {
      // The request is stored before any dialog opens, because the dialog buttons and
      // onRequestPermissionsResult read these fields later instead of the arguments.
      this.pendingPermissionRequest = requestCode;
      this.pendingTrackIndex = trackIndex;
      // Three paths: permission held, act now; a rationale is due, explain first in a dialog;
      // otherwise ask the system directly.
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // Every path except the positive button clears the pending fields, so a stale track
                  // index is never used.
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     // The positive button leaves the pending fields in place, so
                     // onRequestPermissionsResult can still use the stored track index.
                     ActivityCompat.requestPermissions(Radio241004.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                     return;
                  default:
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
               }
            });
            return;
         }
         // The request code, 1, 2 or 3, comes back in onRequestPermissionsResult and picks the
         // ringtone type there.
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         return;
      }

      // With the permission already held the same mapping runs at once: 1 ringtone, 2
      // notification, 3 alarm; any other code does nothing.
      switch(requestCode) {
      case 1:
         startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }
      // The pending request is consumed here, so a later callback cannot repeat it.
      this.pendingPermissionRequest = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Can be reached from task callbacks. The loader and trackInfoItem are cleared first, so
    * onSaveInstanceState no longer stores a finished request. The dialog swap is posted to the
    * handler: progress dialog 3 is removed, then track info dialog 2 opens at scroll 0.
    */
   void showTrackInfo(final AudioItem item, final StationInfo stats) {
      // Clearing the loader first lets a late cancel of the progress dialog find no task to
      // cancel.
      trackInfoTask = null;
      trackInfoItem = null;
      if(handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed, not only dismissed, before the info dialog
               // appears; onPrepareDialog for dialog 2 then reads the fields fillTrackInfo has
               // just written.
               removeDialog(3);
               fillTrackInfo(item, stats);
               // A new result starts at the top, unlike a restored dialog, which keeps its saved
               // offset.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }

   private void setShuffleMode(Playlist.PlaybackOrder order, String message) {
      // Both the local list and the service's list get the order; when they are the same object
      // the second write repeats the first.
      if(playlist != null) {
         playlist.playbackOrder = order;
      }
      Playlist servicePlaylist;
      if(audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if(servicePlaylist != null) {
         servicePlaylist.playbackOrder = order;
      }
      // Stored in the shared "com.lanrivel.AudioActivity" file under "PLAYLIST_MODE", where
      // getShuffleMode reads it first; commit writes synchronously before the toast.
      SharedPreferences preferences = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", order.name());
            editor.commit();
         }
      }
      // Menu choices pass null and change the mode silently; the shuffle button passes a message.
      if(message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      // The service is told through its setter, while the local list gets the field directly.
      if(audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if(playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      // The repeat mode is stored under "REPEAT_MODE" in the same shared preferences file as the
      // shuffle mode.
      SharedPreferences preferences = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if(message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Null stats, or stats that are StationInfo.empty() by reference, give a title-only view with
    * no stream section. Artist, album and year are always emptied, so onPrepareDialog hides their
    * rows.
    */
   private void fillTrackInfo(AudioItem item, StationInfo stats) {
      String shoutcastText;
      // StationInfo.empty() is tested by reference, so only that exact object counts as "no stream
      // data".
      if(stats != null && stats != StationInfo.empty()) {
         String separator = System.getProperty("line.separator");
         // A station description goes below the title after a blank line: title "T" and
         // description "D" give "T", an empty line, then "D".
         trackInfoTitle = stats.getDescription().length() > 0 ? item.title + separator + separator + stats.getDescription() : item.title;
         // Five lines joined by the line separator with none after the last: online or offline
         // (online is any non-zero value), current and unique listeners, peak, maximum and
         // bitrate.
         shoutcastText = new StringBuilder()
               .append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
               .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
               .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(separator)
               .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(separator)
               .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
               .toString();
      } else {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }
      trackInfoShoutcast = shoutcastText;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      // The description row of dialog 2 shows the item's own description, not the station's.
      trackInfoDescription = item.description;
   }

   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      // The same listener serves both buttons and tells them apart by which; cancelling through
      // back or outside goes to the cancel listener instead.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause shows only while playing this screen's playlist; otherwise play shows. The other is GONE,
    * so only one of the two buttons takes the slot.
    */
   private void updateControlVisibility(boolean playing) {
      boolean showPause = playing && isServiceOnThisPlaylist();
      // Buttons are looked up once and cached; when the layout lacks one, the other is still
      // updated.
      if(playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if(playButton != null) {
         if(showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if(pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(pauseButton != null) {
         if(showPause) {
            pauseButton.setVisibility(View.VISIBLE);
            return;
         }
         pauseButton.setVisibility(View.GONE);
      }
   }

   private boolean isCachedFileAvailable(String fileName) {
      // The checks run in order, so getCachedPath is never called without a service or with a null
      // or empty name.
      return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
   }

   /**
    * False for a null uri. True when the uri differs from lastBadHtml, the last failed status text.
    */
   private boolean isNewHtml(String uri) {
      return uri != null && !uri.equals(lastBadHtml);
   }

   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      // The stored request survives the trip to the system settings screen and is picked up again
      // in onActivityResult for request code 50.
      this.pendingPermissionRequest = requestCode;
      this.pendingTrackIndex = trackIndex;
      // Unlike the storage check, this always asks first, because the system offers no runtime
      // dialog for writing settings.
      showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
               return;
            case DialogInterface.BUTTON_POSITIVE:
               // The settings screen opens for this package; whatever the user chooses there, the
               // result lands in onActivityResult, which rechecks canWriteSettings.
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.lanrivel"));
               startActivityForResult(intent, 50);
               return;
            default:
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(audioService != null && newPlaylist != null) {
         // Three cases: no service list, hand the new one over; the service holds our current
         // instance, hand over without matching; otherwise hand over only when the service list
         // equals the new one, and keep the track the service is on.
         Playlist servicePlaylist = audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.ensureInitialized();
            // A different list that is not equal to the new one is left in the service untouched
            // and nothing more happens.
            if(!servicePlaylist.isSameInstance(playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               // The service's index is trusted only while its item still matches the service's
               // current item; otherwise the item is searched in the new list, first as an item
               // and then by uri.
               int index = servicePlaylist.getCurrentIndex();
               // Example: the service is on index 4 but its current item sits at index 2 in the
               // new list, so 2 is selected; if neither search finds it, index stays -1.
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index of -1 or out of range leaves the new list's own selection as it was.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes the player state, so the adapter can show playing or paused rows
            // right away.
            newPlaylist.playerState = audioService.getState();
         }
         // The service always ends up holding the new list once it has any list.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if(toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private void applyToolbarColors(int color) {
      // -1 means "use the toolbar theme's text colour"; when no toolbar theme exists, themeColor
      // keeps its earlier value.
      if(color == -1) {
         int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(themeRes != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            this.themeColor = color;
         }
      } else {
         this.themeColor = color;
      }
      // The accent color falls back to themeColor when there is no toolbar theme.
      controlsAccentColor = this.themeColor;
      int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(themeRes != 0) {
         controlsAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.themeColor);
      }
      // SRC_IN paints each visible pixel of the icon in the colour while keeping the icon's shape,
      // so play, pause and stop take the toolbar text colour.
      ImageView playView = (ImageView)findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView)findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleView = (TextView)findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.themeColor);
      }
      TextView timeView = (TextView)findViewById(R.id.time_current);
      if(timeView != null) {
         timeView.setTextColor(this.themeColor);
      }
      ImageView stopView = (ImageView)findViewById(R.id.stop);
      if(stopView != null) {
         stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
    * track is not a live stream, and the device has a phone for TYPE_RINGTONE. Only then does
    * SetRingtoneService start.
    */
   private void startSetRingtone(int trackIndex, int ringtoneType) {
      // Each failed check ends with its own toast and returns, so the service is started only when
      // every check passes.
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if(playlist != null) {
            AudioItem item;
            if(playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            } else {
               item = null;
            }
            if(item != null) {
               // Live streams cannot become a ringtone; the toast names the sound type through
               // getRingtoneTypeName.
               if(item.type.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }
               if(!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               // SetRingtoneService gets the item, the playlist's folder and the ringtone type;
               // its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.lanrivel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   private void setTimeText(String time) {
      // The label is looked up once and cached; without it in the layout the call has no effect.
      if(timeCurrentView == null) {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      if(timeCurrentView != null) {
         timeCurrentView.setText(time);
      }
   }

   /**
    * Sets the local current index first, then acts only when the adapter has an item at that index
    * and the service is known. Clearing trackTitleView makes updateNowPlaying write the title
    * again from the service. If not yet bound, it binds with Context.BIND_AUTO_CREATE and
    * leaves the UI update to onServiceConnected.
    */
   private void playTrack(int index) {
      if(playlist != null) {
         // The selection moves even when nothing is played below, for example before the service
         // is known.
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // The adapter check makes an index the list does not show do nothing.
      if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         // The play intent names the track by index; the same intent is reused for binding when no
         // binding exists yet.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.lanrivel.extra.TRACK_INDEX", index);
         startService(intent);
         trackTitleView = null;
         // While unbound, the start is followed by a bind, and onServiceConnected refreshes the UI
         // when it arrives.
         if(!serviceBound) {
            serviceStarting = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updateNowPlaying();
      }
   }

   private void setTrackTitle(String title) {
      // The text is stored before the view lookup, so it is still saved in onSaveInstanceState
      // when the label is missing.
      statusText = title;
      if(trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if(trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other type throws
    * IllegalArgumentException, including on the paths that build error toasts.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int nameRes;
      // Example: TYPE_ALARM gives the alarm_sound string and TYPE_NOTIFICATION gives
      // notification_sound.
      if(ringtoneType != RingtoneManager.TYPE_ALARM) {
         switch(ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            nameRes = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            nameRes = R.string.notification_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      } else {
         nameRes = R.string.alarm_sound;
      }
      return getString(nameRes);
   }

   private static String getEventName() {
      // Lower-casing "Radio" yields "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   private void expandPlaylist() {
      // The EXPAND action goes to the screen's own playlist manager with the app context.
      Intent intent = new Intent("com.lanrivel.Radio241004.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio241004_PlaylistManager.class);
      // The builder describes the playlist with the same resource path, saved shuffle order,
      // repeat off and this class as owner as onCreate uses for a directly built list.
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.path = "Radio241004/radio_playlist_838999_700909_241004";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.playbackOrder = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();
      // The described list is put in the manager's static slot before the intent is started, and
      // PLAYLIST_EXPANDED later reads the result from the same slot.
      Radio241004_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.lanrivel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio241004_track_files);
      intent.putExtra("com.lanrivel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio241004_track_titles);
      intent.putExtra("com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio241004_track_descriptions);
      intent.putExtra("com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio241004_track_types);
      intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241004_playlist.json");
      // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler,
      // unlike PLAYLIST_LOADED, does not call savePlaylist.
      intent.putExtra("com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
      startRefreshAnimation();
   }

   private void refreshList() {
      if(recyclerView == null) {
         return;
      }
      // The adapter is created once and afterwards only given the new list, which keeps the same
      // adapter in place across reloads.
      if(recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio241004));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      // Scroll position comes from the activity's own preferences, written by savePlaybackState,
      // not from the shared file that holds the modes.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if(preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if(layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      if(playlist != null && audioService != null) {
         // Autoplay starts only when the service is stopped, or paused on another list; a pause on
         // this same list is left alone, though the index is still cleared.
         if(autoPlayTrackIndex >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
         } else {
            // Nothing to start: return early, leaving autoPlayPending false as it already is.
            if(!autoPlayPending) {
               return;
            }
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   private Playlist.PlaybackOrder getShuffleMode() {
      // Preference order: saved name, then the local list, then the service, then SEQUENTIAL; the
      // saved string must be a PlaybackOrder name, as setShuffleMode writes it.
      String saved = getSharedPreferences("com.lanrivel.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
      Playlist.PlaybackOrder order = (saved != null) ? Playlist.PlaybackOrder.valueOf(saved) : null;
      if(order == null) {
         if(playlist != null) {
            return playlist.playbackOrder;
         }
         if(audioService != null) {
            return audioService.getPlaybackOrder();
         }
         order = Playlist.PlaybackOrder.SEQUENTIAL;
      }
      return order;
   }

   private void savePlaybackState() {
      if(layoutManager != null) {
         // When no row is fully visible the position falls back to 0.
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               // "listIndex" is read back by refreshList; player state and current track are
               // written only when a playlist exists.
               editor.putInt("listIndex", firstVisible);
               if(playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private boolean isServiceOnThisPlaylist() {
      // The common test for "the service plays this screen's list", used to filter broadcasts and
      // to choose between service commands and local list moves.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean canWriteSettings() {
      // Before Android 6.0 there is no runtime check for writing settings here, so true lets the
      // storage step follow directly.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Forces View.VISIBLE so the label is not left hidden on an off tick.
    */
   private void stopBlinking() {
      if(blinkTimer != null && timeCurrentView != null) {
         blinkTimer.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * A missing TelephonyManager counts as a phone being present, as does any type but
    * TelephonyManager.PHONE_TYPE_NONE.
    */
   private boolean hasPhone() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * If the refresh menu item does not exist yet, refreshProgressPending stays true. onCreateOptionsMenu
    * then starts the animation, and the flag is saved as StartProgressWhenActionReady.
    */
   private void startRefreshAnimation() {
      boolean pending;
      // Expanding the action view shows the refresh spinner; without the item the request is
      // remembered instead.
      if(refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         pending = false;
      } else {
         pending = true;
      }
      refreshProgressPending = pending;
   }

   private void stopRefreshAnimation() {
      if(refreshMenuItem != null) {
         // The pending flag is cleared even when there is no item, so a later menu creation will
         // not start the spinner.
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshProgressPending = false;
   }

   private void resetProgress() {
      // Resets the bar and the label to the start; the label shows "0:00".
      if(seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if(seekBar != null) {
         seekBar.setProgress(0);
      }
      setTimeText("0:00");
   }

   private void updateNowPlaying() {
      if(audioService != null && isServiceOnThisPlaylist()) {
         // With a track, the title is written only when trackTitleView is null, as after playTrack
         // or onStop; otherwise title changes come from NOW_PLAYING_TEXT_CHANGED.
         if(audioService.hasTrack()) {
            if(trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if(audioService.isPlaying() && timeCurrentView != null) {
               // Removing before posting keeps at most one pending updater on the label, so
               // repeated calls do not multiply the once-a-second refresh.
               timeCurrentView.removeCallbacks(progressUpdater);
               timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
         } else {
            setTimeText("0:00");
         }
         // Button state follows the service even when it has no track.
         updateControlVisibility(audioService.isPlaying());
      }
   }

   private void savePlaylist() {
      // The SAVE action writes the list held in the manager's static slot to
      // "Radio241004_playlist.json", so the slot is filled before the intent starts.
      Intent intent = new Intent("com.lanrivel.Radio241004.PlaylistManager.action.SAVE", null, this, Radio241004_PlaylistManager.class);
      intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241004_playlist.json");
      Radio241004_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void startBlinking() {
      if(blinkTimer != null) {
         blinkTimer.start();
      }
   }

   @Override
   public final void onItemClick(int index) {
      // Negative indexes such as RecyclerView.NO_POSITION are ignored.
      if(index < 0) {
         return;
      }
      // Playing an index starts the service and moves the local selection; the event name and
      // title are looked up afterwards.
      this.playTrack(index);
      getEventName();
      this.getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      // The group id picks the action and the item id carries the track index, which
      // onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
      // invalid index leaves the menu empty.
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            // A missing item still gets a header and the permission entries, but no info entry.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs a phone, matching the check startSetRingtone repeats.
         if(this.ringtoneAllowed && this.hasPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Radio241004_activity_title);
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
      // Parent screens are named by the activity_000_classes string array.
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Reachability is answered by the shared resolver for the "material" key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 50 returns from the system write-settings screen.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            // Write settings is now allowed: resume the stored request, which still passes through
            // the storage permission check; without both stored fields nothing happens.
            if(this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
               this.requestStoragePermissionThen(this.pendingPermissionRequest, this.pendingTrackIndex);
            }
         } else {
            // Still not allowed: the stored request is dropped.
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View v) {
      if(v != null) {
         int viewId = v.getId();
         // Play hands over the local list first, so a press always plays this screen's list,
         // starting at its current index or 0 without a list.
         if(viewId == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 3;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.lanrivel.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
               return;
            }
         } else if(viewId == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               return;
            }
         } else if(viewId == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               return;
            }
         } else if(viewId == R.id.prev) {
            // Previous and next are service commands only while the service holds this list;
            // otherwise they just move the local selection, redraw the rows and play nothing.
            if(this.isServiceOnThisPlaylist()) {
               this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
               return;
            }

            if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
               return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else if(viewId == R.id.next) {
            if(this.isServiceOnThisPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
               return;
            }

            if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
               return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else if(viewId == R.id.indicator_shuffle) {
            // The shuffle button flips between the two orders, using the saved order as the
            // current one.
            if(this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
               this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
               return;
            }

            this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
         } else if(viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
            // playlist it starts from OFF.
            Playlist.RepeatMode state = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(state) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               return;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               return;
            default:
               return;
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The menu item id carries the track index.
      int trackIndex = item.getItemId();
      // A menu item with id -1 carries no track and goes to the base class.
      if(trackIndex == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Track info stores the item and shows dialog 3; onPrepareDialog for that dialog starts the
      // load.
      if(groupId == 6) {
         if(this.playlist != null) {
            AudioItem track = this.playlist.getItem(trackIndex);
            if(track != null) {
               track.type.isLive();
               this.trackInfoItem = track;
               this.showDialog(3);
            }
         }
         return true;
      }

      switch(groupId) {
      // Groups 1 to 3 need write settings first, then storage. Example: group 2 on track 5 without
      // write settings opens the dialog, then settings; onActivityResult(50) calls
      // requestStoragePermissionThen(2, 5), and that ends in startSetRingtone(5,
      // TYPE_NOTIFICATION).
      case 1:
         if(this.ringtoneAllowed) {
            if(this.canWriteSettings()) {
               this.requestStoragePermissionThen(1, trackIndex);
            } else {
               this.requestWriteSettingsPermission(1, trackIndex);
            }
         }
         return true;
      case 2:
         if(this.notificationAllowed) {
            if(this.canWriteSettings()) {
               this.requestStoragePermissionThen(2, trackIndex);
            } else {
               this.requestWriteSettingsPermission(2, trackIndex);
            }
         }
         return true;
      case 3:
         if(this.alarmAllowed) {
            if(this.canWriteSettings()) {
               this.requestStoragePermissionThen(3, trackIndex);
            } else {
               this.requestWriteSettingsPermission(3, trackIndex);
            }
         }
         return true;
      case 4:
         // Sharing builds the text from the chosen track, not from what is playing.
         if(this.shareAllowed) {
            Intent shareIntent = null;
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(trackIndex);
               if(track != null) {
                  String text = this.buildShareText(track);
                  // An empty share text falls back to listening_to with the app label.
                  String message = text.length() == 0 ? this.getString(R.string.listening_to, AppLabel.getLabel(this, this.appLabelResId)) : text;
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, message);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(shareIntent != null) {
               this.startActivity(shareIntent);
            }
         }
         return true;
      // Downloads the track and plays it when the download ends. Each PendingIntent gets a fresh
      // request code from NotificationIds. With flag 0, a matching PendingIntent that already exists
      // would be returned, carrying the earlier extras.
      case 11:
         if(this.playlist != null) {
            AudioItem track = this.playlist.getItem(trackIndex);
            if(track != null && track.isDownloadable() && !track.type.isLive()) {
               // The two PendingIntents below get separate request codes from NotificationIds.
               int requestId = NotificationIds.next();
               Playlist currentPlaylist = this.playlist;
               String title = track.title;
               // The play intent names the track, playlist id, manager action prefix and, when
               // present, the title, so it describes what to play on its own.
               Intent playIntent = new Intent("com.lanrivel.audio.action.PLAY", null, this, AudioService.class);
               playIntent.putExtra("com.lanrivel.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
               if(currentPlaylist != null) {
                  playIntent.putExtra("com.lanrivel.extra.PLAYLIST_ID", currentPlaylist.id);
               }

               playIntent.putExtra("com.lanrivel.extra.PLAYLIST_MANAGER_PREFIX", Radio241004_PlaylistManager.getActionPrefix());
               if(title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.lanrivel.extra.TITLE", title);
               }

               Intent loadIntent = Radio241004_PlaylistManager.createLoadIntent(this, "Radio241004_playlist.json");
               // A PendingIntent that loads "Radio241004_playlist.json" through the playlist
               // manager is attached as an extra of the play intent.
               playIntent.putExtra("com.lanrivel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
               PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
               // No PendingIntent means no download starts and a toast reports the failure.
               if(autoplayIntent == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }

               // A bound cache service is called directly; otherwise a DOWNLOAD intent with
               // autoplay on and the PendingIntent starts the service.
               if(this.audioCacheService != null) {
                  this.audioCacheService.download(track.uri, false, true, autoplayIntent);
               } else {
                  Intent downloadIntent = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.lanrivel.extra.FROM_URI", track.uri);
                  downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY_INTENT", autoplayIntent);
                  this.startService(downloadIntent);
               }
               getEventName();
               this.getActivityTitleForAnalytics();
               return true;
            }
         }
         return true;
      // Queues a download with no autoplay, through the bound service when present or an intent
      // with AUTOPLAY false otherwise.
      case 12:
         if(this.playlist != null) {
            AudioItem track = this.playlist.getItem(trackIndex);
            if(track != null && track.isDownloadable() && !track.type.isLive()) {
               if(this.audioCacheService != null) {
                  this.audioCacheService.enqueueDownload(track.uri);
                  return true;
               }

               Intent downloadIntent = new Intent("com.lanrivel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.lanrivel.extra.FROM_URI", track.uri);
               downloadIntent.putExtra("com.lanrivel.extra.AUTOPLAY", false);
               this.startService(downloadIntent);
               return true;
            }
         }
         return true;
      // Cancelling needs the bound cache service; without it the item is consumed and nothing
      // happens.
      case 13:
         if(this.playlist != null && this.audioCacheService != null) {
            AudioItem track = this.playlist.getItem(trackIndex);
            if(track != null) {
               this.audioCacheService.cancelDownload(track.uri);
               return true;
            }
         }
         return true;
      // Both groups play the chosen track the same way as a list tap.
      case 14:
      case 15:
         this.playTrack(trackIndex);
         getEventName();
         this.getActivityTitleForAnalytics();
         return true;
      case 16:
         // Pause and stop act only when the chosen track is the current one of the list the
         // service plays; any other track is consumed and ignored.
         if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return true;
         }
         return true;
      case 17:
         if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return true;
         }
         return true;
      // Resetting progress to 0: for the track playing here playback is stopped first; for any
      // other track only the cache progress is reset, and only with a cache service. The rows are
      // redrawn when something changed.
      case 18:
         if(this.audioService != null && this.playlist != null) {
            boolean changed = false;
            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoPlay(false);
               this.audioService.stopPlayback();
               if(this.audioCacheService != null) {
                  this.audioCacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
               }
               changed = true;
            } else if(this.audioCacheService != null) {
               this.audioCacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
               changed = true;
            }

            if(changed) {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
               }
            }
         }
         return true;
      // Deletes the cached file through the bound service or, when unbound, through a DELETE
      // intent.
      case 19:
         if(this.playlist != null) {
            AudioItem track = this.playlist.getItem(trackIndex);
            if(track != null) {
               if(this.audioCacheService != null) {
                  this.audioCacheService.deleteCached(track.uri);
                  return true;
               }

               Intent deleteIntent = new Intent("com.lanrivel.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.lanrivel.extra.FROM_URI", track.uri);
               this.startService(deleteIntent);
               return true;
            }
         }
         return true;
      default:
         return super.onContextItemSelected(item);
      }
   }

   /**
    * The controls stub must be inflated before the buttons are looked up, or they would not be
    * found. With View.NO_ID as the inflated id, the inflated layout keeps its own id.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The broadcast manager must exist before onStart registers receivers with it.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio241004_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Each button gets this activity as click listener; a button missing from the inflated
      // controls is skipped.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if(this.stopButton == null) {
         this.stopButton = (ImageButton)this.findViewById(R.id.stop);
      }

      if(this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      // Fixed size tells the RecyclerView that adapter changes do not change its own size.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // -1 is the unresolved marker; the resolved label id later names the app in empty share
      // messages.
      if(this.appLabelResId == -1) {
         this.appLabelResId = AppLabel.resolve(this);
      }

      boolean restoringTrackInfo;
      // A restored screen counts as restoring track info when dialog 2 was showing or a metadata
      // request was in progress.
      if(savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.trackInfoItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // The restored title is shown at once, before any service connection.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent launchIntent = this.getIntent();
      // The autoplay extra is read only on a fresh launch, so recreating the screen does not play
      // the track again.
      if(launchIntent != null && savedInstanceState == null) {
         this.autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
         launchIntent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // When the manager is already loading, no second request starts; a fresh start recomputes
      // the flags, and a running expansion restarts the spinner.
      if(!Radio241004_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio241004_track_types, R.array.Radio241004_track_files);
         // Expandable lists load through the manager; PLAYLIST_LOADED delivers the list and
         // PLAYLIST_NOT_LOADED triggers an expansion.
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // A cached playlist up to a day old is reused unless track info is being restored.
            long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
            Intent loadIntent = new Intent("com.lanrivel.Radio241004.PlaylistManager.action.LOAD", null, this, Radio241004_PlaylistManager.class);
            loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", "Radio241004_playlist.json");
            loadIntent.putExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            this.startService(loadIntent);
         } else {
            // A list that cannot expand is built straight from the four resource arrays and shown
            // at once.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.path = "Radio241004/radio_playlist_838999_700909_241004";
            Playlist.PlaylistExpander loaded = builder.withResources(this, R.array.Radio241004_track_files, R.array.Radio241004_track_titles, R.array.Radio241004_track_descriptions, R.array.Radio241004_track_types);
            loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
            loaded.playbackOrder = this.getShuffleMode();
            loaded.repeatMode = Playlist.RepeatMode.OFF;
            loaded.ownerClassName = this.getClass().getName();
            this.playlist = loaded.build();
            this.refreshList();
         }
      } else {
         if(savedInstanceState == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio241004_track_types, R.array.Radio241004_track_files);
         }

         if(Radio241004_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // The volume keys change playback volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // The rotation is recorded once per creation.
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.screenRotation = display.getRotation();
      }

      // -1 takes the colours from the toolbar theme until onToolbarSwatchReady passes a real text
      // colour.
      this.applyToolbarColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         // The inflated view is kept because onPrepareDialog and onSaveInstanceState read it after
         // the dialog is built.
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
         // recreation.
         return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog cancels the loader and clears the item, so
         // onSaveInstanceState stores no request; with no task running the cancel does nothing
         // else.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if(trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  trackInfoItem = null;
                  removeDialog(3);
               }
            }
         });
         return progressDialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * The refresh item exists only when needRefreshAction is set,
    * meaning the playlist is expandable.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);
      // The share item is kept as an always-shown action with its icon, or removed from the menu.
      if(this.showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // Without the refresh action, refreshMenuItem stays null, and the animation methods then
      // only change the pending flag.
      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         // A spinner asked for before the menu existed is started now.
         if(this.refreshProgressPending) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The base class gets the inflater and menu with a false flag.
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      // Cancels a loader still running, so its callback does not arrive after the activity is
      // gone.
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.trackInfoItem = null;
      // The blink timer stops here; nothing restarts it after destruction.
      this.blinkTimer.stop();
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         // Going to the current track only shows the no_current_track toast.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         // The scroll position and current track are saved before the expansion replaces the list.
         this.savePlaybackState();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      // Repeat items are handled only with a playlist; without one they go to the base class.
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.share:
         // Share text: the service's now-playing text in listening_to, when it is not no_track,
         // plus its uri after a space; otherwise the local current item through buildShareText;
         // otherwise listening_to with the app label.
         String text = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.hasUri()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildShareText(this.playlist.getCurrentItem());
         }

         String message = text.length() == 0 ? this.getString(R.string.listening_to, AppLabel.getLabel(this, this.appLabelResId)) : text;
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, message);
         this.startActivity(shareIntent);
         handled = true;
         break;
      // Shuffle items change the mode silently and then leave handled false, so the base class
      // also receives them.
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
         handled = false;
         break;
      // Stop goes to the service whatever list it plays.
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         handled = true;
         break;
      default:
         handled = false;
      }

      return !handled ? super.onOptionsItemSelected(item) : true;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Position, state and current track are saved on every pause.
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   /**
    * Each optional row's heading, rule and text are hidden (View.GONE) when empty. A
    * missing title shows track_has_no_title.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               // A missing or empty title shows track_has_no_title.
               titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  // The scroll is posted, so it runs after this method has set the description
                  // text, and restores the saved offset.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // Showing dialog 3 starts the metadata load for trackInfoItem. Every path ends in
         // showTrackInfo, which swaps the progress dialog for the track info dialog.
         final AudioItem track = this.trackInfoItem;
         if(track != null) {
            // Live streams fetch station data through StreamInfoTask; other tracks read file tags.
            if(track.type.isLive()) {
               // Stream metadata is fetched only for a stream that did not fail last time.
               if(this.isNewHtml(track.uri)) {
                  this.trackInfoItem = track;
                  Radio241004_StationInfoListener streamListener = new Radio241004_StationInfoListener(this, track);
                  StreamInfoTask metadataTask = new StreamInfoTask(streamListener);
                  this.trackInfoTask = metadataTask;
                  metadataTask.execute(new String[]{track.uri});
                  return;
               }

               // A stream that failed before gets a title-only dialog at once, through the empty
               // station info.
               this.showTrackInfo(track, StationInfo.empty());
               return;
            }

            this.trackInfoItem = track;
            Radio241004_TrackInfoListener metadataListener = new Radio241004_TrackInfoListener(this, track);
            // Asset tracks open a file descriptor under the playlist folder: folder "f" with uri
            // "a.mp3" gives "f/a.mp3", while a null or empty folder gives "a.mp3".
            if(track.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
               this.trackInfoTask = assetTask;
               try {
                  String fileName = track.uri;
                  String assetFolder = this.playlist.folder;
                  String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.trackInfoItem = null;
                  if(this.handler != null) {
                     this.handler.post(new Radio241004_TrackInfoWithoutTags(this, track));
                  }
                  return;
               }
            }

            // Any other track is read by MetadataFetchTask from its uri.
            MetadataFetchTask fileTask = new MetadataFetchTask(metadataListener);
            this.trackInfoTask = fileTask;
            fileTask.execute(new String[]{track.uri});
            return;
         }

         // No item to describe: an error runnable is posted instead.
         if(this.handler != null) {
            this.handler.post(new Radio241004_TrackInfoError(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         // An empty result array, as after an interrupted request, starts nothing.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // The pending request is cleared for every code, including those passed to the base class.
      this.pendingPermissionRequest = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Ads refresh on return only for expandable playlists.
      if(playlistExpandable) {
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
      // Stays true from here until the next onPause.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The item is saved only while a request is in progress, so onCreate can restore dialog 3.
      if(this.trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read from the live view only while dialog 2 shows; otherwise no
      // offset is written and onCreate falls back to 0.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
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
      outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // The player type is reread on each start.
      this.playerType = PodcastPreferences.getPlayerType(this);
      // One bind per start: the flags block a second bind until onStop clears them.
      if(!this.serviceBound && !this.serviceStarting) {
         this.serviceStarting = true;
         Intent intent = new Intent("com.lanrivel.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
         this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         // Receives state, now-playing text, position, track and error broadcasts from the audio
         // service.
         IntentFilter intentFilter = new IntentFilter("com.lanrivel.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.lanrivel.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.lanrivel.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.lanrivel.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new Radio241004.AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.lanrivel.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.lanrivel.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new Radio241004.SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         // Receives loaded, not loaded, saved, expanded and error broadcasts from the screen's own
         // playlist manager.
         IntentFilter intentFilter = new IntentFilter("com.lanrivel.Radio241004.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.lanrivel.Radio241004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.lanrivel.Radio241004.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.lanrivel.Radio241004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.lanrivel.Radio241004.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new Radio241004.PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
         }
      }

      // The cache service is bound with its START action while unbound.
      if(!this.cacheBound) {
         this.bindService(new Intent("com.lanrivel.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioCacheServiceReceiver == null) {
         // Registers the cache service receiver for status, download, cache, delete, error, save,
         // load and cancel broadcasts.
         IntentFilter intentFilter = new IntentFilter("com.lanrivel.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("com.lanrivel.AudioCache.broadcast.DOWNLOADING");
         intentFilter.addAction("com.lanrivel.AudioCache.broadcast.DOWNLOADED");
         intentFilter.addAction("com.lanrivel.AudioCache.broadcast.ALREADY_IN_CACHE");
         intentFilter.addAction("com.lanrivel.AudioCache.broadcast.DELETED");
         intentFilter.addAction("com.lanrivel.AudioCache.broadcast.ERROR");
         intentFilter.addAction("com.lanrivel.AudioCache.broadcast.SAVED");
         intentFilter.addAction("com.lanrivel.AudioCache.broadcast.LOADED");
         intentFilter.addAction("com.lanrivel.AudioCache.broadcast.CANCELLED");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioCacheServiceReceiver = new Radio241004.AudioCacheServiceReceiver();
         this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
      }

      // audioService keeps its last value across onStop, so this can refresh the controls before
      // the new connection arrives.
      this.updateNowPlaying();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // An expandable list is saved on stop unless the manager is already saving.
      if(this.playlistExpandable && !Radio241004_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      // The sync task is cancelled before the cache service is unbound.
      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinding uses the connection bound in onStart or playTrack and resets both flags.
      if(this.serviceBound || this.serviceStarting) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceStarting = false;
      }

      if(this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheBound = false;
      }

      if(this.audioCacheServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
         this.audioCacheServiceReceiver = null;
      }

      // Cached views are dropped so the next start looks them up again and updateNowPlaying
      // rewrites the title.
      this.trackTitleView = null;
      this.seekBar = null;
      // Any spinner is stopped and its pending flag cleared.
      this.stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      // A swatch of -1 keeps the current controls background; the text colour always goes to
      // applyToolbarColors.
      if(swatchColor != -1) {
         this.toolbarColor = swatchColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.lanrivel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.lanrivel.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // reattach records, before the list changes, whether the service had no list or an equal
         // one, so the new object can be given to it afterwards.
         boolean reattach = false;
         if("com.lanrivel.Radio241004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
               reattach = true;
            }

            // A loaded list gets repeat OFF and the saved shuffle order, is offered to the
            // service, shown, and saved.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.PlaybackOrder order = getShuffleMode();
            Playlist loadedPlaylist = Radio241004_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playbackOrder = order;
               syncServicePlaylist(playlist);
               refreshList();
               savePlaylist();
               // reattach implies audioService was present, so the service is given the new
               // instance even when syncServicePlaylist left it alone.
               if(reattach) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updateNowPlaying();
               // A pause in progress on this list is shown by the blink once the list is in place.
               if(audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                  startBlinking();
               }
            }
            return;
         }

         // No saved list to load: fall back to expanding it.
         if("com.lanrivel.Radio241004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }

         // Same handover as a load, without saving; the spinner stops even when no list arrives.
         if("com.lanrivel.Radio241004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
               reattach = true;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.PlaybackOrder order = getShuffleMode();
            Playlist expandedPlaylist = Radio241004_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playbackOrder = order;
               syncServicePlaylist(playlist);
               refreshList();
               if(reattach) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            stopRefreshAnimation();
            return;
         }

         // Only ERROR broadcasts carry a status here; ERROR_EXPANDING stops the spinner, and the
         // status string must be a PlaylistStatus name.
         if(!"com.lanrivel.Radio241004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.lanrivel.Radio241004.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.STATUS");
            if(status != null) {
               switch(PlaylistStatus.valueOf(status)) {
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

   /**
    * Registered in onStart for the cache service's status, download, delete, error, save, load and
    * cancel broadcasts.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Every broadcast is ignored while the service holds another list, so it cannot change
         // this screen's controls.
         if(!isServiceOnThisPlaylist()) {
            return;
         }

         if("com.lanrivel.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.lanrivel.extra.STATE");
            intent.getIntExtra("com.lanrivel.extra.PLAYER_TYPE", 0);
            switch(AudioService.PlayerState.valueOf(state)) {
            // Preparing: the title comes from the service, pause shows, the blink stops and
            // progress restarts at "0:00".
            case Preparing:
               if(audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               updateControlVisibility(true);
               stopBlinking();
               if(seekBar != null) {
                  seekBar.setProgress(0);
               }

               setTimeText("0:00");
               break;
            // Stopped: progress resets, play shows, and the title is cleared unless it shows
            // no_track.
            case Stopped:
               resetProgress();
               updateControlVisibility(false);
               stopBlinking();
               if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
               }
               break;
            case Playing:
               updateNowPlaying();
               updateControlVisibility(true);
               stopBlinking();
               break;
            // Paused: play shows and the time label starts blinking.
            case Paused:
               updateControlVisibility(false);
               startBlinking();
               break;
            default:
               break;
            }

            // Rows are redrawn after each state change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if("com.lanrivel.broadcast.POSITION_CHANGED".equals(action)) {
            // A missing position extra counts as 0; the label is updated with or without a seek
            // bar.
            if(seekBar != null) {
               int position = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
               return;
            }

            int position = intent.getIntExtra("com.lanrivel.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
            return;
         }

         if("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.lanrivel.extra.NOW_PLAYING_TEXT");
            // Empty or missing text becomes no_track; while stopped, new text clears the title
            // instead unless it already shows no_track.
            if(nowPlaying != null && nowPlaying.length() != 0) {
               if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = getString(R.string.no_track);
            }

            setTrackTitle(nowPlaying);
            return;
         }

         // Error broadcasts show their message in the title when one is given.
         if(!"com.lanrivel.broadcast.TRACK_CHANGED".equals(action) && "com.lanrivel.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.lanrivel.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   // Brings the cache state of every playlist item in line with the files on disk and the player.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute, because doInBackground reads the playlist and both services
       * through it.
       */
      Radio241004 activity;

      /**
       * Runs on a background thread and returns whether any cache entry changed, so onPostExecute
       * knows whether to redraw.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = this.activity.playlist;
         boolean changed = false;
         if(currentPlaylist != null && this.activity.audioCacheService != null) {
            boolean cacheEnabled = CacheSettings.isEnabled();
            boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
            if(this.activity.audioService != null) {
               boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // When the service plays another list, AudioItem.empty() takes the place of its
               // current item, so no track here is treated as the playing one.
               AudioItem playingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;
               // The loop checks for cancellation before each track, so onStop can end a pass
               // midway.
               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if(track != null) {
                     String uri = track.uri;
                     boolean isPlayingItem = track.matches(playingItem);
                     if(this.activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        // Pinned entries whose file is gone, or whose cache is disabled, are
                        // unpinned; unpinned downloaded entries are pinned when the file exists
                        // and otherwise reset to NONE.
                        if(cacheItem.pinned) {
                           if(!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.path))) {
                              this.activity.audioCacheService.setItemPinned(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.path)) {
                              this.activity.audioCacheService.setItemPinned(uri, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries are enqueued again only when auto download is on and the
                        // track is a downloadable non-live file.
                        if(queueEnabled && state == CacheItem.CacheState.QUEUED) {
                           if(track.isDownloadable() && !track.type.isLive()) {
                              this.activity.audioCacheService.enqueueDownload(track.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem)) {
                           this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The playing track's state follows the player: STREAMING or PLAYING while
                     // playing, PAUSED while paused.
                     if(samePlaylist && isPlayingItem) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without the audio service only the pin and download checks run; entries needing
               // no change continue before changed is set.
               int count = this.activity.playlist.size();
               changed = false;
               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if(track != null) {
                     String uri = track.uri;
                     if(this.activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        if(cacheItem.pinned) {
                           if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.path)) {
                              continue;
                           }

                           this.activity.audioCacheService.setItemPinned(uri, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.path)) {
                              this.activity.audioCacheService.setItemPinned(uri, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService cacheService = this.activity.audioCacheService;
         }

         return Boolean.valueOf(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // Rows are redrawn only when the pass was not cancelled, something changed and the list
         // still exists.
         Boolean changes = (Boolean)result;
         if(!this.isCancelled() && changes && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
