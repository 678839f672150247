/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a filename, playlist id or status name.
 * Each step records its PlaylistStatus twice: in a volatile field and in private
 * SharedPreferences. The static readStatus helpers read the stored copy, so other components can
 * poll progress without binding to the service. The loaded or expanded playlist is kept in a
 * static field; expand and save both start from it, so they only have work once a load has
 * succeeded. A cancel request is handled in onStartCommand as soon as it is delivered, and it
 * flags the running loader and expander.
 */
package com.mivorio.dev127586.app330167;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio144057_PlaylistManager extends IntentService
{
	// actions this IntentService can perform
	public static final String ACTION_LOAD = "com.mivorio.dev127586.app330167.Radio144057.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev127586.app330167.Radio144057.PlaylistManager.action.EXPAND";
	/**
	 * Acted on in onStartCommand when delivered, not when its turn comes in the work queue.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev127586.app330167.Radio144057.PlaylistManager.action.CANCEL";
	/**
	 * Saves whatever currentPlaylist holds to the file named by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev127586.app330167.Radio144057.PlaylistManager.action.SAVE";

	/**
	 * Common prefix for the broadcast action names below; as a static method it can be used in
	 * their static initializers.
	 */
	public static String getActionPrefix()
    {
		return "com.mivorio.dev127586.app330167.Radio144057.PlaylistManager.";
    }
	
	// these intents notify the app of the results of load, expand and save
	public static final String INTENT_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String INTENT_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String INTENT_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String INTENT_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS with the status name, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the
	 * failing step knows them.
	 */
	public static final String INTENT_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// intent extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
	/**
	 * Zero or negative turns off the staleness check in loadPlaylist; when the extra is absent,
	 * one day applies.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
	
	/**
	 * These four ids name string-array resources; a missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only read when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it is shared with callers through the accessors and outlives the service
	 * instance; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by ACTION_CANCEL and read by the worker during load and expand.
	 */
	private volatile boolean cancelled;
	
	public Radio144057_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Radio144057_PlaylistManager");
    }
    
    /**
     * Reads the stored status, so it works from any context even when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
	{
    	// returns true if the service is busy loading or expanding a playlist
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
    static boolean isExpanding(ContextWrapper context)
    {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
    }
	
    static boolean isSavingOrExpanding(ContextWrapper context)
	{
    	// returns true if the service is busy saving or expanding a playlist
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
    static Intent createLoadIntent(Context context, String strFilename)
    {
    	// create an Intent that asks this IntentService to load a playlist
		// from the file given as strFilename, using the given context
    	Intent intentPM = new Intent(ACTION_LOAD, null, context, Radio144057_PlaylistManager.class);
		intentPM.putExtra(EXTRA_FILENAME, strFilename);
		// Zero skips the age check, because loadPlaylist only compares ages when the maximum is
		// positive.
		intentPM.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // force load the file
		return intentPM;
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
     * Falls back to UNKNOWN when nothing has been stored yet; valueOf throws
     * IllegalArgumentException for a stored name that is not in the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
	{
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev127586.app330167.Radio144057.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return playlistStatus;
	}
    
    
    /**
     * commit writes synchronously on the calling thread, so a readStatus right after sees the new
     * value.
     */
    private void writeStatus(String key, PlaylistStatus playlistStatus)
	{
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev127586.app330167.Radio144057.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * broadcastError reads the field set here, so callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		writeStatus("STATUS", playlistStatus);
	}
	
	@Override
	public void onCreate()
	{
		// override onCreate to set up the LocalBroadcastManager
		super.onCreate();
		// Every result broadcast goes through this manager, so only receivers in this app process
		// get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save is not cancelled while status is SAVING, so the file write can finish. The expander
	 * is cancelled whenever it is pending or running.
	 */
	@Override
	public void onDestroy()
	{
		// cancel pending load or expand operations
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action))
	        {
	        	// This runs on the main thread, so it takes effect while onHandleIntent is still
	        	// busy. stopSelf leads to onDestroy, which flags the loader and expander again.
	        	cancelled = true;
	        	if (loader != null)
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if (expander != null)
	        		expander.cancel();
	        	stopSelf();
	        }
		}
        
		// The cancel intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. On cancel
	 * status stays LOADING; a failure without an exception sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String strFilename, long maxAgageMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from the request and not
				// from after a slow read.
				long currentTimeMilliseconds = System.currentTimeMillis();
				loader.load(this, strFilename);
				// After a cancel, neither branch runs and no playlist is returned; onHandleIntent
				// then sees the cancel flag.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMilliseconds = currentTimeMilliseconds - loader.timestamp;
					// With the one-day default of 86,400,000 ms, a file stamped 25 hours earlier
					// has age 90,000,000 and is STALE. A timestamp in the future gives a negative
					// age and is also treated as stale.
					if (maxAgageMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgageMilliseconds))
					{
						playlist = null;		// playlist is too stale to use
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this handler must come
				// first to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action))
	        {
	        	// Set before the extras are read, so pollers see LOADING for the whole request.
	        	setStatus(PlaylistStatus.LOADING);
	        	String strFilename = intent.getStringExtra(EXTRA_FILENAME);
	        	// 86400*1000 is 86,400,000 ms, which still fits in int arithmetic before widening
	        	// to long.
	        	long maxAgageMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400*1000); // one day default max age
	        	if (strFilename != null && !"".equals(strFilename))
		        {
	        		Playlist playlist = loadPlaylist(strFilename, maxAgageMilliseconds);
	        		// A cancel from any source wins over a loaded playlist, which is then dropped.
	        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(strFilename, null);
	        			return;
	        		}
	        		if (playlist != null)
		        	{
		    			// report success
		        		if (playlist != null)
		        		{
		        			Intent notifyIntent = new Intent();
		        			notifyIntent.setAction(INTENT_PLAYLIST_LOADED);
		        			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Replaced before the broadcast, so receivers that call
		        			// getCurrentPlaylist get the new playlist.
		        			currentPlaylist = playlist;
		        			notifyIntent.putExtra(EXTRA_FILENAME, strFilename);
		        			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        			broadcastManager.sendBroadcast(notifyIntent);
		        		}
		        	}
					else
					{
						// report failure
						Intent notifyIntent = new Intent();
						notifyIntent.setAction(INTENT_PLAYLIST_NOT_LOADED);
	        			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// This is STALE, NOT_FOUND or ERROR_LOADING.
	        			notifyIntent.putExtra(EXTRA_STATUS, status.name());
	        			notifyIntent.putExtra(EXTRA_FILENAME, strFilename);
	        			broadcastManager.sendBroadcast(notifyIntent);
					}
		        }
		        else
		        {
		        	// Reached for a null or empty filename.
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(strFilename, null);
		        }
				return;
	        }
	        if (ACTION_EXPAND.equals(action))
	        {
	        	// Works on currentPlaylist, which a prior load or expand must have set.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = null;
	        	Playlist unexpandedPlaylist = currentPlaylist;
	        	if (unexpandedPlaylist != null)
	        	{
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	final String strFilename = intent.getStringExtra(EXTRA_FILENAME);
		        	boolean savePlaylist = false;
		        	// A null filename still reads the flag; savePlaylist then reports
		        	// ERROR_SAVING.
		        	if (!"".equals(strFilename))
		        		savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	
		        	// A cancel delivered before this point stops the request before any resources
		        	// are read.
		        	if (cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, unexpandedPlaylist.id);
		        		return;
		        	}
		        	else
		        	{
			        	if (unexpandedPlaylist != null)
			        	{
							Resources res = getResources();
							if (res != null)
							{
								// The expander takes the id and title here; folder, author,
								// category and imageUrl are copied below, so the expanded playlist
								// keeps them.
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (expander != null)
								{
									String[] tracks = res.getStringArray(filesResId);
									String[] artists = res.getStringArray(titlesResId);
									String[] albums = res.getStringArray(descriptionsResId);
									String[] durations = res.getStringArray(trackTypesResId);
									expander.folder = unexpandedPlaylist.folder;
									expander.author = unexpandedPlaylist.author;
									expander.category = unexpandedPlaylist.category;
									expander.imageUrl = unexpandedPlaylist.imageUrl;
									playlist = expander.expand(tracks, artists, albums, durations).build();
								}
							}
			        	}
		        	}
			        	
		        	// The expander can be cancelled from the main thread in the middle of expand,
		        	// so its flag is checked before the result is used.
		        	if ((expander != null) && expander.isCancelled())
		            {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, unexpandedPlaylist.id);
		            	return;
		            }
		        	
		        	// confirm that the playlist was expanded
		    		if (playlist != null)
		    		{
		    			// Order: EXPANDED, AudioService, the expanded broadcast, then an optional
		    			// save. That save moves status on to SAVING and then SAVED or
		    			// ERROR_SAVING.
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// AudioService receives the expanded playlist.
		    			AudioService.onPlaylistExpanded(playlist);
		        			
    	    			// report success
	    				if (playlist != null)
	    				{
	    					Intent notifyIntent = new Intent();
	    					notifyIntent.setAction(INTENT_PLAYLIST_EXPANDED);
		        			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			currentPlaylist = playlist;
		        			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        			broadcastManager.sendBroadcast(notifyIntent);
	    				}
		    			if (savePlaylist)
		    				savePlaylist(playlist, strFilename);
		    		}
					else
					{
						// report failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
	        	} 
	        	else
	        	{
	        		// With no current playlist, the error broadcast has neither a filename nor an
	        		// id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	
	        	}
	        	return;
	        }
	        
	        if (ACTION_SAVE.equals(action))
	        {
	        	// savePlaylist sets SAVING again and reports ERROR_SAVING if currentPlaylist is
	        	// null.
	        	setStatus(PlaylistStatus.SAVING);
	        	Playlist playlist = currentPlaylist;
	        	String strFilename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(playlist, strFilename);
	        	return;
	        }
	        
	       
	        // Intentionally empty; the cancel intent only reaches this queue after onStartCommand
	        // has already acted on it.
	        if (ACTION_CANCEL.equals(action))
	        {
	        	// cancelling is handled in onStartCommand
	        }
		}
	}
	
	/**
	 * Reuses the loader field for the save, so onDestroy's SAVING check applies to it. Only
	 * IOException is caught; on failure the status becomes ERROR_SAVING and an error broadcast is
	 * sent.
	 */
	private void savePlaylist(Playlist playlist, String strFilename)
	{
		boolean success = false;
		if (playlist != null && strFilename != null && !"".equals(strFilename))
	    {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null)
	    	{
	    		try
	    		{
	    			loader.save(this, strFilename);
	    			success = true;
	    		} 
	    		catch (IOException e)
	    		{
	    			e.printStackTrace();
	    		}

	    		if (success)
	    		{
	    			// report success
	    			setStatus(PlaylistStatus.SAVED);
	    			broadcastPlaylistSaved(strFilename);
	    		} 
	    		else
	    		{ // report failure
	    			setStatus(PlaylistStatus.ERROR_SAVING);
	    			broadcastError(strFilename, null);
	    		}
	    	}
		}
		else
		{
			// report failure
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(strFilename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String pstrFilename)
	{
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(INTENT_PLAYLIST_SAVED);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_FILENAME, pstrFilename);
		broadcastManager.sendBroadcast(notifyIntent);
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, and the filename and id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String strFilename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(INTENT_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (strFilename != null)
			errorIntent.putExtra(EXTRA_FILENAME, strFilename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
}
