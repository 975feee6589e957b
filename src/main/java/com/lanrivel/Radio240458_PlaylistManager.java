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

/**
 * LOAD, EXPAND and SAVE run one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach the task already running. Status is stored
 * in SharedPreferences so other components can poll it through the static helpers.
 */
public class Radio240458_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance; replaced only after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the main thread writes these in onStartCommand and onDestroy while the worker
   * reads them.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader storage;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio240458_PlaylistManager()
  {
    super("Radio240458_PlaylistManager");
  }

  /**
   * Returns null when the file is missing, unreadable or stale, or the loader was cancelled or
   * failed. A max age of zero or less disables the age check.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.storage = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.storage;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.storage.load(this, paramString);
        if ((!this.storage.isCancelled()) && (!this.storage.hasFailed()))
        {
          // Age is now minus the saved timestamp. With one day (86,400,000 ms) as max age, a file
          // saved 25 h ago has age 90,000,000 and is STALE. A timestamp in the future gives a
          // negative age and also counts as stale.
          long l2 = l1 - this.storage.timestamp;
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.storage.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        // A cancelled loader leaves the status at LOADING; the caller checks isCancelled itself.
        if (this.storage.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localStatus);
    }
    return localPlaylist;
  }

  /**
   * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
   * with an error broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.storage = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.storage == null)
        return;
      try
      {
        // keeps the IOException handler below reachable for the compiler
        if (false)
          throw (IOException) null;
        this.storage.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", paramString);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * The field is set before persisting. commit writes synchronously, so a poll through getStatus
   * sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.lanrivel.Radio240458.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * The STATUS extra reads the field, so setStatus must run before this. Filename and id are added
   * only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.lanrivel.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcaster.sendBroadcast(localIntent);
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(getActionPrefix() + "action.LOAD", null, paramContext, Radio240458_PlaylistManager.class);
    localIntent.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 disables the staleness check. Without this extra, onHandleIntent falls back
    // to one day.
    localIntent.putExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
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
   * Reports UNKNOWN until a status has been stored. valueOf throws on a name that is not a
   * PlaylistStatus constant, so renaming a constant breaks reading values stored earlier.
   */
  private static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.lanrivel.Radio240458.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // The loader is left running while SAVING so a save in progress completes. The expander is
    // cancelled either way.
    if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isRunning()) || (this.storage.isPending())))
      this.storage.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  protected void onHandleIntent(Intent paramIntent)
  {
    // A null intent is ignored.
    if (paramIntent == null)
      return;
    String str = paramIntent.getAction();
    if ((getActionPrefix() + "action.LOAD").equals(str))
    {
      setStatus(PlaylistStatus.LOADING);
      String str1 = paramIntent.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME");
      // Defaults to 86,400,000 ms, one day, when the extra is absent.
      long l = paramIntent.getLongExtra("com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str1 == null) || ("".equals(str1)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str1, null);
      }
      else
      {
        Playlist localPlaylist2 = loadPlaylist(str1, l);
        // A loaded playlist has already gone to AudioService, so it stands even if a cancel came
        // after it; otherwise a cancel is reported as CANCELLED_LOADING.
        if ((localPlaylist2 == null) && ((this.cancelled) || ((this.storage != null) && (this.storage.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str1, null);
        }
        else if (localPlaylist2 != null)
        {
          if (localPlaylist2 != null)
          {
            Intent localIntent4 = new Intent();
            localIntent4.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            localIntent4.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist2;
            localIntent4.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", str1);
            localIntent4.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            this.broadcaster.sendBroadcast(localIntent4);
          }
        }
        else
        {
          // STATUS carries what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
          Intent localIntent3 = new Intent();
          localIntent3.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          localIntent3.putExtra("com.lanrivel.PlaylistManager.extra.STATUS", this.status.name());
          localIntent3.putExtra("com.lanrivel.PlaylistManager.extra.FILENAME", str1);
          this.broadcaster.sendBroadcast(localIntent3);
        }
      }
    }
    else if ((getActionPrefix() + "action.EXPAND").equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = getCurrentPlaylist();
      if (localPlaylist1 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else
      {
        String str1 = localPlaylist1.id;
        boolean bool = false;
        // All four resource ids are required. The default 0 names no resource, and getStringArray
        // throws Resources.NotFoundException for it.
        int i = paramIntent.getIntExtra("com.lanrivel.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.lanrivel.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str2 = paramIntent.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME");
        // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(str2)) && (paramIntent.getBooleanExtra("com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          bool = true;
        Playlist localPlaylist3 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
            if (this.expander != null)
            {
              String[] arrayOfString3 = localResources.getStringArray(i);
              String[] arrayOfString4 = localResources.getStringArray(j);
              String[] arrayOfString5 = localResources.getStringArray(k);
              String[] arrayOfString6 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localPlaylistExpander = this.expander;
              localPlaylistExpander.path = localPlaylist1.folder;
              localPlaylistExpander.expandMode = localPlaylist1.expandMode;
              localPlaylistExpander.playbackOrder = localPlaylist1.playbackOrder;
              localPlaylistExpander.repeatMode = localPlaylist1.repeatMode;
              localPlaylist3 = localPlaylistExpander.expand(arrayOfString3, arrayOfString4, arrayOfString5, arrayOfString6).build();
            }
          }
        }
        // Expander cancellation takes precedence over a built playlist.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str1);
        }
        else if (localPlaylist3 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(localPlaylist3);
          if (localPlaylist3 != null)
          {
            Intent localIntent2 = new Intent();
            localIntent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            localIntent2.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist3;
            localIntent2.putExtra("com.lanrivel.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
            this.broadcaster.sendBroadcast(localIntent2);
          }
          // Saving runs after the EXPANDED broadcast, so listeners see the expansion before the
          // save result.
          if (bool)
            savePlaylist(localPlaylist3, str2);
        }
        else if (!this.cancelled)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str1);
        }
      }
    }
    else if ((getActionPrefix() + "action.SAVE").equals(str))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(getCurrentPlaylist(), paramIntent.getStringExtra("com.lanrivel.PlaylistManager.extra.FILENAME"));
    }
    else if ((getActionPrefix() + "action.CANCEL").equals(str))
    {
      // handled in onStartCommand
    }
  }

  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ((getActionPrefix() + "action.CANCEL").equals(paramIntent.getAction())))
    {
      // Stays true for this instance's lifetime, so LOAD or EXPAND intents already queued are
      // reported as cancelled.
      this.cancelled = true;
      if (this.storage != null)
        this.storage.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
