/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so the static isLoading, isSaving and isExpanding
 * checks work from any component. The last loaded or expanded playlist is kept in a static field,
 * and expand and save requests work on it. A cancel request is picked up in onStartCommand on the
 * main thread, where it sets volatile flags and asks the current loader or expander to stop while
 * the worker is busy.
 */
package com.lanrivel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrivel.Playlist.PlaylistExpander;
import com.lanrivel.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio241331_PlaylistManager extends IntentService {

	/**
	 * Sets the max age to 0, which loadPlaylist treats as no limit, so the 24-hour
	 * DEFAULT_PLAYLIST_MAX_AGE applies only to load intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(Radio241331_PlaylistManager.ACTION_LOAD, null, context, Radio241331_PlaylistManager.class);
	    intent.putExtra(Radio241331_PlaylistManager.EXTRA_FILENAME, filename);
	    intent.putExtra(Radio241331_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	    
	    return intent;
	}
	
	/**
	 * Returns the playlist only when the read was neither cancelled nor failed and passed the age
	 * check; otherwise returns null after recording STALE, NOT_FOUND or ERROR_LOADING. A cancelled
	 * read sets no status, which leaves LOADING for the caller to turn into CANCELLED_LOADING. The
	 * loader goes into the field so onStartCommand and onDestroy can reach it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		
		Playlist result = null;
		loader = new PlaylistLoader();
		if(loader != null){
		
			try {
				
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if(!loader.isCancelled() && !loader.hasFailed()){
					
					// Example: a timestamp 3,600,000 ms before now with maxAge 86,400,000 gives
					// age 3,600,000 and is accepted. A timestamp later than now gives a negative
					// age, which is rejected unless maxAge is 0 or less.
					long ageMilliseconds = now - loader.timestamp;
					if(maxAge <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAge)){
						
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist here; onHandleIntent then stores it as
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
					else{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * The static final action and broadcast names call this at class initialisation, so they share
	 * one prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.lanrivel.Radio241331.PlaylistManager.";
	}
	
	/**
	 * These are private, so code outside this class builds load requests through createLoadIntent.
	 */
	private static final String ACTION_LOAD = Radio241331_PlaylistManager.getActionPrefix() + "action.LOAD";	
	private static final String ACTION_EXPAND = Radio241331_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = Radio241331_PlaylistManager.getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = Radio241331_PlaylistManager.getActionPrefix() + "action.SAVE";
	
	public static final String EXTRA_FILENAME = "com.lanrivel.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanrivel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.lanrivel.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.lanrivel.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lanrivel.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanrivel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanrivel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.lanrivel.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanrivel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
	/**
	 * Key in the PREFS_NAME file under which setStatus stores the status name and getStatus reads
	 * it back.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Set in onCreate before any intent is handled; every broadcast goes through it, so they stay
	 * inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to request cancellation.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a cancel request; the load and expand branches check it to report a cancel instead of
	 * a failure.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value's name, so it has to be
	 * set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist
	 * callers; it is replaced after each successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio241331_PlaylistManager() {
		
		super("Radio241331_PlaylistManager");
	}
	
	/**
	 * Null playlist, null name or empty name gives ERROR_SAVING and an error broadcast. Otherwise
	 * it writes through a new PlaylistLoader held in the loader field, which onDestroy leaves
	 * running while status is SAVING. Success gives SAVED and a PLAYLIST_SAVED broadcast that
	 * carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName){
		
		if(playlist == null || fileName == null || "".equals(fileName)){
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else{
			
			setStatus(PlaylistStatus.SAVING);			
			
			loader = new PlaylistLoader(playlist);
			if(loader != null){
				
				try {
					
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio241331_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} 
				catch (IOException e) {

					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Updates the field first so a following broadcastError sends the new name. commit() writes
	 * synchronously, so getStatus sees the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(Radio241331_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				
				editor.putString(Radio241331_PlaylistManager.PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set status beforehand because the broadcast carries its current name; file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId){
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio241331_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These checks read the stored status rather than an instance field, so they work without a
	 * service instance. isLoading and isSaving both also return true for EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context){
		
		return Radio241331_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist(){
		
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		
		currentPlaylist = playlist;
	}
	
	static boolean isLoading(ContextWrapper context){
		
		PlaylistStatus status = Radio241331_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context){
		
		PlaylistStatus status = Radio241331_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored. valueOf throws
	 * IllegalArgumentException for a string that is not a constant name, but setStatus only stores
	 * name() values.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context){
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(Radio241331_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(Radio241331_PlaylistManager.PREF_KEY_STATUS)) {
			
			result = PlaylistStatus.valueOf(
			  
				prefs.getString(Radio241331_PlaylistManager.PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
			);
		}
		
		return result;
	}
	
	@Override
	public void onCreate(){
	    
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);	    
  	}
	
	@Override
	public void onDestroy(){
		
		// A save in progress is left alone here; only a running or pending load or expansion is
		// asked to stop.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{	
			//Politely ask the loader to cancel.
			loader.state = PlaylistLoader.State.CANCELLED;
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on its single worker thread, one intent at a time. Each branch sets
	 * its status before working so the static checks report progress meanwhile.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null){
				
			String playlistId;
			String[] playlistArrayFiles;
			String[] playlistArrayTitles;
			String[] playlistArrayDescriptions;
			String[] playlistArrayTypes;
			Resources resources;
			String action = intent.getAction();
			int fileNamesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			String fileName;
			Playlist loadedPlaylist;
			
			if (Radio241331_PlaylistManager.ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is DEFAULT_PLAYLIST_MAX_AGE, 86,400,000 ms.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Radio241331_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE);
				if(fileName == null || "".equals(fileName)){
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else{
					
					// Null here covers stale, missing and failed files as well as a cancel, so the
					// next test checks the cancel flags to tell them apart.
					loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);
					// A playlist read before the cancel arrived has already gone to AudioService,
					// so it stands; otherwise the cancel is reported as CANCELLED_LOADING.
					if(loadedPlaylist == null && (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))){
					
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loadedPlaylist != null) {
						
						if(loadedPlaylist != null){
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio241331_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the new playlist; the status stays FRESH from loadPlaylist.
							Radio241331_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} 
					else{
						
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(Radio241331_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
				        // ERROR_LOADING.
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				
			} 
			else if (Radio241331_PlaylistManager.ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				Intent broadcastIntent;
				Playlist expandedPlaylist;
				// Expansion works on the playlist from the last load or expansion; without one the
				// request ends in ERROR_EXPANDING.
				Playlist playlistToExpand = Radio241331_PlaylistManager.currentPlaylist;
				
				if(playlistToExpand != null){
					
					playlistId = playlistToExpand.id;
					
					// An absent extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the extra is set and the name is not empty; a null name
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expansion starts is reported at once, and no
					// expander is created.
					if(cancelled){
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						expandedPlaylist = null;
					}
					else if(playlistToExpand != null && (resources = this.getResources()) != null){
						// Held in the field so a cancel arriving during expand() can reach it;
						// folder, expand mode, order and repeat mode are copied from the current
						// playlist.
						expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if(expander != null){
							
							playlistArrayFiles = resources.getStringArray(fileNamesResId);
							playlistArrayTitles = resources.getStringArray(titlesResId);
							playlistArrayDescriptions = resources.getStringArray(descriptionsResId);
							playlistArrayTypes = resources.getStringArray(trackTypesResId);
							
							expander.path = playlistToExpand.folder;
							expander.expandMode = playlistToExpand.expandMode;
							expander.playbackOrder = playlistToExpand.playbackOrder;
							expander.repeatMode = playlistToExpand.repeatMode;
							
							expandedPlaylist = expander.expand(playlistArrayFiles, playlistArrayTitles, playlistArrayDescriptions, playlistArrayTypes).build();
						}
						else{
							
							expandedPlaylist = null;
						}
					}
					else{
						
						expandedPlaylist = null;
					}
					
					// Checked before the result, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING even if expand() returned a playlist.
					if(expander != null && expander.isCancelled()){
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist before it replaces currentPlaylist and is
						// broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);						
						if(expandedPlaylist != null){
							
							broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio241331_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio241331_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs on the same worker thread after the broadcast, so the status
						// moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, fileName);
						}
					} 
					else if(!cancelled){
          
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else{
					
					// With no playlist to expand, the error carries neither file name nor playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(Radio241331_PlaylistManager.ACTION_SAVE.equals(action)){
				
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist repeats the SAVING step, or replaces it with ERROR_SAVING on bad
				// input.
				savePlaylist(Radio241331_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(Radio241331_PlaylistManager.ACTION_CANCEL.equals(action)){
				
				//Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before queued intents are handled, so a
	 * cancel reaches work already running on the worker thread. The cancel intent is still passed
	 * to super and queued; onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		
		if(intent != null && Radio241331_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			//Politely ask the loader to cancel.
			if(loader != null)
				loader.state = PlaylistLoader.State.CANCELLED;
			
			//Politely ask the expander to cancel.
			if(expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}	
	
	/**
	 * Preferences file shared by the instance setStatus and the static getStatus.
	 */
	public static final String PREFS_NAME = "com.lanrivel.Radio241331.PlaylistManager";
	
	/**
	 * Broadcast actions are sent through LocalBroadcastManager with CATEGORY_DEFAULT; the extras
	 * above carry file name, playlist id and status.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = Radio241331_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio241331_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = Radio241331_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = Radio241331_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = Radio241331_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; the int product stays below 2,147,483,647
	 * before widening to long.
	 */
	public static final long DEFAULT_PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;
	
}
