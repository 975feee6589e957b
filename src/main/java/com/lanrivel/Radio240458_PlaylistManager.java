/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast whose action begins with
 * getActionPrefix(). onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions. LOAD goes
 * through loadPlaylist; EXPAND builds a new playlist from four string-array resources and can
 * chain into savePlaylist; SAVE writes the static currentPlaylist. Every status change goes
 * through setStatus, which mirrors it into shared preferences so the static isLoading, isSaving
 * and isExpanding checks can read it from any ContextWrapper. A CANCEL intent is caught in
 * onStartCommand, before queueing, so it can flag the loader and expander the worker thread is
 * using.
 */
package com.lanrivel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio240458_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single service instance; it is replaced only after a successful load
   * or expand, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * the shown code only ever sets it to true.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Both workers are volatile because onStartCommand and onDestroy reach them from the main thread
   * while onHandleIntent uses them.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last setStatus value; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio240458_PlaylistManager()
  {
    super("Radio240458_PlaylistManager");
  }

  /**
   * Returns null on a stale, missing, failed or cancelled load, leaving the reason in status. A
   * maxAgeMillis of zero or less skips the age check. Example: with a one-day limit of 86400000
   * and a file stamped 90000000 ms before now, age exceeds the limit, so the result is STALE and
   * null; a negative age (timestamp in the future) is also STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus newStatus;
      try
      {
        // Captured before load so the time spent reading the file does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here, before onHandleIntent stores it as
          // currentPlaylist and broadcasts.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled loader leaves the status at LOADING; the caller checks isCancelled itself.
        if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file is reported as NOT_FOUND, distinct from a read error.
        newStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(newStatus);
    }
    return playlist;
  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING; an IOException
   * falls through to the same error path after logging. Only a successful save sends
   * PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so a static status check made right after this returns sees the
   * new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.lanrivel.Radio240458.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads this.status for the STATUS extra, so each caller sets the error status first; the
   * FILENAME and PLAYLIST_ID extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lanrivel.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * MAX_AGE 0 turns off the staleness check; an intent without that extra would be limited to one
   * day instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio240458_PlaylistManager.class);
    intent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  public static String getActionPrefix()
  {
    return "com.lanrivel.Radio240458.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
   * the stored name matches no PlaylistStatus constant.
   */
  private static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lanrivel.Radio240458.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    // EXPANDING counts as loading here and also as saving in isSaving.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A loader is left alone while status is SAVING; otherwise a running or pending loader is marked
   * cancelled, and a running or pending expander is always cancelled.
   */
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ((getActionPrefix() + "action.LOAD").equals(action))
    {
      // LOADING is stored before the filename is validated, so an empty filename moves from
      // LOADING to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME");
      // Defaults to one day when the extra is absent.
      long maxAgeMillis = intent.getLongExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else
      {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // A loaded playlist has already gone to AudioService, so it stands even if a cancel came
        // after it; otherwise a cancel is reported as CANCELLED_LOADING.
        if ((playlist == null) && ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist != null)
        {
          if (playlist != null)
          {
            Intent resultIntent = new Intent();
            resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The new playlist is stored before the broadcast goes out, so receivers that call
            // getCurrentPlaylist see it.
            currentPlaylist = playlist;
            resultIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", filename);
            resultIntent.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(resultIntent);
          }
        }
        else
        {
          // STATUS carries what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
          Intent resultIntent = new Intent();
          resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
          resultIntent.putExtra("com.lanrivel.PlaylistManager.extra.STATUS", this.status.name());
          resultIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(resultIntent);
        }
      }
    }
    else if ((getActionPrefix() + "action.EXPAND").equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = getCurrentPlaylist();
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else
      {
        // Kept separately so the error broadcasts below can still name the source playlist.
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        // Any resource id extra that is absent defaults to 0.
        int filesResId = intent.getIntExtra("com.lanrivel.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.lanrivel.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME");
        // Saving is requested only when SAVE_AFTER_EXPANDING is true and the filename is not
        // empty; a null filename passes this test, and savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expandedPlaylist = null;
        // A CANCEL that arrived earlier stops the expansion before any resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The expanded playlist inherits the folder and expand, order and repeat modes of
              // the current one.
              this.expander.path = playlist.folder;
              this.expander.expandMode = playlist.expandMode;
              this.expander.playbackOrder = playlist.playbackOrder;
              this.expander.repeatMode = playlist.repeatMode;
              expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation is checked before the result, so an expander cancelled mid-run is reported
        // as CANCELLED_EXPANDING even if a playlist was built.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told first, then currentPlaylist is replaced and PLAYLIST_EXPANDED is
          // broadcast.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent resultIntent = new Intent();
            resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            resultIntent.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(resultIntent);
          }
          // Runs after the expanded broadcast, and its SAVED or ERROR_SAVING status overwrites
          // EXPANDED.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename);
        }
        else if (!this.cancelled)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
    }
    else if ((getActionPrefix() + "action.SAVE").equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // With no current playlist, savePlaylist reports ERROR_SAVING and a null playlist id.
      savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME"));
    }
    else if ((getActionPrefix() + "action.CANCEL").equals(action))
    {
      // handled in onStartCommand
    }
  }

  /**
   * Runs on the main thread as each intent arrives, so a CANCEL reaches the loader and expander
   * while onHandleIntent is still busy. The CANCEL intent is still passed to super and queued, and
   * onHandleIntent ignores it.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
