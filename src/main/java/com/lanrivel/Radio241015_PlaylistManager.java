/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each job records its progress as a
 * PlaylistStatus, both in an instance field and in private shared preferences, so the static
 * isLoading, isExpanding and isSaving queries can read it from any context. A loaded or expanded
 * playlist is kept in a static field and handed to AudioService. A CANCEL intent is acted on in
 * onStartCommand on the main thread, so it can flag the running loader or expander and stop the
 * service while another intent is still being handled.
 */
package com.lanrivel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Playlist Manager
// Runs as a service that starts and stops itself as needed.
public class Radio241015_PlaylistManager extends IntentService
{
  /**
   * These fields are volatile because onStartCommand and onDestroy cancel them on the main thread
   * while onHandleIntent uses them on the worker thread. The loader field is also reused for
   * saving, so after a save it holds the save loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  // The current playlist.
  private static Playlist currentPlaylist = null;

  /**
   * Broadcasts read status for EXTRA_STATUS. The cancelled flag is set only by CANCEL in
   * onStartCommand and is never reset here, so it stays true for the rest of this instance's life.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  // Sends local broadcasts about the playlist's status.
  private LocalBroadcastManager broadcastManager;
  
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, because that test requires maxAge
   * > 0. The one-day default applies only when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context,
      Radio241015_PlaylistManager.class);
      
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }
  
  /**
   * Status comes from shared preferences, so these report the last value written by any instance
   * rather than a live check. EXPANDING counts as both loading and saving.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.LOADING ||
      playlistStatus == PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.SAVING ||
      playlistStatus == PlaylistStatus.EXPANDING;
  }
  
  public Radio241015_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super(SERVICE_NAME);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast manager needs a Context, so it is obtained once the service has been created.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader in the middle of a save is left alone when the service is destroyed. A pending or
    // running load is marked CANCELLED.
    if (status != PlaylistStatus.SAVING && loader != null &&
      (loader.isPending() || loader.isRunning()))
    {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    
    super.onDestroy();
  }
  
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService delivers intents one at a time on its worker thread, so load, save and expand
    // never overlap within one instance.
    if (intent != null)
    {
      // Read action and parameters from the intent.
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action))
      {
        // Load a playlist from a file.
        setStatus(PlaylistStatus.LOADING);
        final String filename =
          intent.getStringExtra(EXTRA_FILENAME);
        // By default a file older than one day is stale.
        final long maxAge =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          86400000L);
        
        // A missing or empty name fails at once with ERROR_LOADING, and the broadcast carries only
        // that status.
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          
          return;
        }
        
        final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
        
        // If at any point during loading, cancel() has been called, do nothing. A playlist that
        // did load has already gone to AudioService, so it stands.
        if (loadedPlaylist == null && (cancelled || (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        
          return;
        }
        
        // Notify of success or failure.
        if (loadedPlaylist == null)
        {
          broadcastPlaylistNotLoaded(filename);
        } else {
          broadcastPlaylistLoaded(filename, loadedPlaylist);
        }
      } else if (ACTION_SAVE.equals(action))
        {
        // Save the current playlist.
        setStatus(PlaylistStatus.SAVING);
        final String filename =
          intent.getStringExtra(EXTRA_FILENAME);
        // savePlaylist reports its own success or error, including when currentPlaylist is null or
        // the filename is empty.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_EXPAND.equals(action))
        {
          // Expand the current playlist.
          setStatus(PlaylistStatus.EXPANDING);
          Playlist playlist = currentPlaylist;
          
          // With no current playlist there is no id to report, so the error broadcast carries only
          // ERROR_EXPANDING.
          if (playlist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            
            return;
          }
          
          final String playlistId = playlist.id;
          
          // Callers must supply all four ids. 0 is never a valid resource id, and getStringArray
          // throws for an id it cannot find.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
            0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
            0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
            0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
            0);
          final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off whatever the extra says. A null filename does not,
          // and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding =
            ("".equals(filename) ? false : intent.getBooleanExtra(
            EXTRA_SAVE_AFTER_EXPANDING,
            false));
          
          Playlist expandedPlaylist = null;
          
          // If cancel() has been called, report it and skip expanding.
          if (cancelled)
          {
            // Because cancelled is never reset, a CANCEL received earlier in this instance's life
            // also blocks this expansion.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else if (playlist != null)
          {
            final Resources resources = getResources();
            
            if (resources != null)
            {
              // The expander is stored in the field before expand() runs, so onStartCommand or
              // onDestroy can cancel it partway through.
              expander = new Playlist.PlaylistExpander(playlist.id,
                playlist.name);
  
              if (expander != null)
              {        
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // These settings are copied from the current playlist, so the expanded playlist
                // keeps its folder, expand mode, playback order and repeat mode.
                expander.path = playlist.folder;
                expander.expandMode = playlist.expandMode;
                expander.playbackOrder = playlist.playbackOrder;
                expander.repeatMode = playlist.repeatMode;
                expandedPlaylist = expander.expand(files, titles,
                  descriptions, trackTypes).build();            
              }
            }
          }
          
          // A cancel during expand() wins even when expand() returned a playlist. That playlist is
          // then dropped and never reaches AudioService.
          if (expander != null && expander.isCancelled())
          {
            // Expanding has been cancelled.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
            
          if (expandedPlaylist != null)
          {
            // Notify of expansion success.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the playlist before the broadcast, and broadcastPlaylistExpanded
            // replaces currentPlaylist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            broadcastPlaylistExpanded(expandedPlaylist);
          
            // Save the new playlist, if requested.
            if (saveAfterExpanding)
            {
              // savePlaylist sets SAVING, so after a successful save the final status is SAVED
              // rather than EXPANDED.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            // Notify of expansion failure.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else if (ACTION_CANCEL.equals(action))
          {
            // This action is handled in onStartCommand.
          }
        }
    }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel any work in progress.
    if (intent != null)
    {
      String action = intent.getAction();
      
      // This runs on the main thread as the intent arrives, so it reaches a job already running on
      // the worker thread. The CANCEL intent is still passed to super and queued, and
      // onHandleIntent ignores it.
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        
        if (expander != null)
        {
          expander.cancel();
        }

        // stopSelf() without a start id stops the service even while intents remain queued, and
        // onDestroy then cancels again.
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }


  /**
   * Sets ERROR_LOADING, STALE, FRESH or NOT_FOUND as it goes. A cancelled loader returns null
   * without changing the status, and onHandleIntent then replaces LOADING with CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist loadedPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    
    if (loader != null)
    {
      try
      {
        // The current time is read before load, so the time spent loading does not count toward
        // the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        
        if (loader.isCancelled() || loader.hasFailed())
        {
          if (loader.hasFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return loadedPlaylist;
        }
        
        // Get the file's age in milliseconds.
        long fileAge = now - loader.timestamp;

        // Is the file too old?
        if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
        {
          // With maxAge 86400000 and a timestamp 90000000 ms before now, fileAge exceeds maxAge
          // and the file is rejected. A timestamp after now gives a negative age and is rejected
          // too.
          setStatus(PlaylistStatus.STALE);
          
          return null;
        }
        
        loadedPlaylist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told here, before onHandleIntent broadcasts, which is why a later cancel
        // cannot undo a loaded playlist.
        AudioService.onPlaylistLoaded(loadedPlaylist);
      } catch (FileNotFoundException e)
        {
          setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e)
          {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
    }
  	
    return loadedPlaylist;
  }
  
  
  /**
   * On success the status moves from SAVING to SAVED and PLAYLIST_SAVED is broadcast. A null
   * playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean failed = true;
    
    if (playlist != null && filename != null &&
      !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // The save loader takes the loader field, so a CANCEL sets its state to CANCELLED. onDestroy
      // skips it only while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      
      if (loader == null)
      {
        return;
      }
      
      try
      {
        loader.save(this, filename);
        failed = false;
        setStatus(PlaylistStatus.SAVED);

        // Send a broadcast.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
      } catch (IOException e)
        {
          e.printStackTrace();
        }
    }
    
    if (failed)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  
  private static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
      PREFS_NAME, Context.MODE_PRIVATE);
    
    // A missing preference gives UNKNOWN. valueOf throws IllegalArgumentException if the stored
    // string is not a constant name.
    return sharedPreferences == null || !sharedPreferences.contains(PREF_KEY_STATUS) ?
      defaultStatus : PlaylistStatus.valueOf(sharedPreferences.getString(
      PREF_KEY_STATUS, defaultStatus.name()));
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences(
      PREFS_NAME, Context.MODE_PRIVATE);
    
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      
      if (editor != null)
      {
        editor.putString(PREF_KEY_STATUS, status.name());
        // commit() writes synchronously, so getStatus sees the new value before the next broadcast
        // is sent.
        editor.commit();
      }
    }
  }
  
  
  /**
   * Receivers tell load, save, expand and cancel errors apart by EXTRA_STATUS. The filename and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    // Send a broadcast.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    
    broadcastManager.sendBroadcast(intent);
  }
  
  
  private void broadcastPlaylistLoaded(String filename, Playlist playlist)
  {
    if (playlist != null)
    {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist() get the
    // new playlist.
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastPlaylistNotLoaded(String filename)
  {
    // Send a broadcast.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // EXTRA_STATUS says why loading failed, such as STALE, NOT_FOUND or ERROR_LOADING.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    if (playlist != null)
    {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The expanded playlist replaces the one it was built from, so a later SAVE writes the
    // expanded version.
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
    }
  }
  
  
  /**
   * Senders must use these constants, since extras use a different prefix from actions.
   * PREFS_NAME is ACTION_PREFIX without its trailing dot, giving
   * "com.lanrivel.Radio241015.PlaylistManager".
   */
  protected static final String
  
    ACTION_PREFIX = "com.lanrivel.Radio241015.PlaylistManager.",
    
    ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD",
  	  
  	ACTION_CANCEL =
  	  ACTION_PREFIX + "action.CANCEL",
    	
  	ACTION_EXPAND =
  	  ACTION_PREFIX + "action.EXPAND",    	
    
    ACTION_SAVE =
      ACTION_PREFIX + "action.SAVE",
      
    BROADCAST_PREFIX =
      ACTION_PREFIX + "broadcast.",
    
    BROADCAST_ERROR =
      BROADCAST_PREFIX + "ERROR",
    
    BROADCAST_PLAYLIST_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_LOADED",
    
    BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
      
    BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED",    
    
    BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED",
    
    EXTRA_PREFIX = "com.lanrivel.PlaylistManager.extra.",
    
    EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME",
    
    EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS",
    
    EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS",
    
    EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID",
    
    EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID",
    
    EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID",
    
    EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
    
    EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
    
    EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
    
    SERVICE_NAME = "Radio241015_PlaylistManager",
    
    PREFS_NAME = ACTION_PREFIX.substring(0,
      ACTION_PREFIX.length() - 1),
    
    PREF_KEY_STATUS = "STATUS";
}
