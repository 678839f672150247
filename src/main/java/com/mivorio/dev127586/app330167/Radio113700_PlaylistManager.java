/*
 * Runs playlist commands (load, expand, save, cancel) on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers build command intents from the action and
 * extra constants, for example with createLoadIntent. onStartCommand sees every intent first, on
 * the main thread, so a cancel takes effect at once, while onHandleIntent handles the other
 * commands one at a time. Each step writes a PlaylistStatus both to a volatile field and to
 * SharedPreferences, so the static status helpers can read the last status from any context. The
 * playlist last loaded or expanded is kept in a static field, and expand and save use it as their
 * input, so they need an earlier load, expand or setCurrentPlaylist.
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

public class Radio113700_PlaylistManager extends IntentService {    
	/**
	 * Key under which the name of the last PlaylistStatus is stored in the PREFS_NAME preferences;
	 * getStatus reads it and saveStatusPref writes it.
	 */
	private static final String STATUS_PREF = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev127586.app330167.Radio113700.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev127586.app330167.Radio113700.PlaylistManager.";	
	private static final String EXTRA_PREFIX = "com.mivorio.dev127586.app330167.PlaylistManager.";
	/*
	 * Broadcast Actions
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * The not-loaded and error broadcasts carry EXTRA_STATUS, so receivers can tell STALE,
	 * NOT_FOUND, ERROR_LOADING and the cancelled states apart.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/*
	 * Commands
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Acted on in onStartCommand on the main thread, not in the worker queue.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/* 
	 * Commands extras
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource-ID extras name string arrays for ACTION_EXPAND, and each defaults to 0
	 * when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Read only when EXTRA_FILENAME is not the empty string, and the save then uses that same
	 * filename.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
    /**
     * Default maximum age for ACTION_LOAD when EXTRA_MAX_AGE_MILLISECS is absent: 1000*60*60*24 =
     * 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24; // 1 day

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and never cleared in this instance, so later load or expand intents
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader of the latest load or save, so the cancel paths can stop it; savePlaylist
     * replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the cached playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist; expand and save read it as their input.
     */
    private static Playlist currentPlaylist;
    
	public Radio113700_PlaylistManager() {
		super("Radio113700_PlaylistManager");
	}
	
	/**
	 * Builds a load command with a max age of 0, which loadPlaylist treats as accepting a local
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio113700_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the persisted status, so it works while the service is not running. It returns UNKNOWN
	 * when nothing has been stored yet and otherwise parses the stored name with
	 * PlaylistStatus.valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			// Return last known status
			String nm = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(nm);
		}
		return result;    	
	}
	
	/**
	 * These checks read SharedPreferences on every call rather than the instance field, since
	 * their callers hold no reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Caches the current playlist in a static variable
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy() {
		// While saving, playlistLoader is the loader writing the file, so it is left alone to let
		// the save finish.
		if (status != PlaylistStatus.SAVING) {
			// Not saving, the loader might still be running
		    if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
		        // Terminate loading
		        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }	
		}
	    // The expander is cancelled in every state, saving included.
	    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
	    	// Terminate expander
	    	playlistExpander.cancel();
	    }		
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
    	// A null intent is ignored, with no status change and no broadcast.
    	if (intent == null) {
    		return;
    	}
        String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
    		// LOADING is persisted before any work, so isLoadingOrExpanding reports true for the
    		// whole load.
    		setStatus(PlaylistStatus.LOADING);
    		Playlist playlist = null;  
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// A missing max age falls back to one day; createLoadIntent always sends 0.
    		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);
    		// A null or empty filename ends the command with ERROR_LOADING and an error broadcast.
    		if (filename != null && !"".equals(filename)) {
    			playlist = loadPlaylist(filename, maxAgeMillis);
    		} else {
    			setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
    		}
    		// Cancellation is checked after loading finishes. The service flag, a cancelled
    		// loader, or a cancelled expander left from an earlier expand each turn the result
    		// into CANCELLED_LOADING, even if a playlist was built. Otherwise the not-loaded
    		// broadcast carries whatever status loadPlaylist set.
    		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
    				|| (playlistExpander != null && playlistExpander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
    		} else if (playlist != null) {
                // Broadcast results
            	broadcastPlaylistLoaded(playlist, filename);
    		} else {
                // Broadcast results
            	broadcastPlaylistNotLoaded(filename);            			
    		}			
    	} else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		Playlist playlist = null; 
    		// Expands the currently cached playlist
    		Playlist storedPlaylist = getCurrentPlaylist();
    		// Expanding needs a cached playlist; without one the error broadcast carries neither a
    		// filename nor an id.
    		if (storedPlaylist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		String playlistId = storedPlaylist.id; 
    		// Missing resource IDs default to 0, and the four arrays are passed to expand in this
    		// order.
    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		boolean saveAfterExpansion = false;
    		// A null filename also passes this test, so the save flag is still read, and
    		// savePlaylist then rejects the null name with ERROR_SAVING.
    		if (!"".equals(filename)) {
    			saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		}			
    		// A cancel that arrived before this point stops the expand before any resources are
    		// read.
    		if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
    		} else if (storedPlaylist != null) {
    			Resources r = getResources();
    			if (r != null) {
    				// The new expander is stored in the field before expanding, so onStartCommand
    				// and onDestroy can cancel it while it runs.
    				playlistExpander = new Playlist.PlaylistExpander(storedPlaylist.id, storedPlaylist.name);
    				if (playlistExpander != null) {
		    			String[] files = r.getStringArray(filesResId);
		    			String[] titles = r.getStringArray(titlesResId);
		    			String[] descriptions = r.getStringArray(descriptionsResId);
		    			String[] trackTypes = r.getStringArray(trackTypesResId);
		    			// Save some original file info
		    			playlistExpander.folder = storedPlaylist.folder;
		    			playlistExpander.title = storedPlaylist.title;
		    			playlistExpander.description = storedPlaylist.description;
		    			playlistExpander.imageUrl = storedPlaylist.imageUrl;
		    			// Calling build on the result of expand yields the expanded playlist.
		    			playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
    				}
    			}
    		}
    		// A cancel during expansion wins over a built playlist: CANCELLED_EXPANDING is
    		// reported and nothing is cached or saved.
    		if (playlistExpander != null && playlistExpander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	// Expander was stopped
        		broadcastError(null, playlistId);
	        	return;
    		}
			if (playlist != null) {
				// EXPANDED is persisted before AudioService and the receivers are told, and the
				// optional save runs last, so its SAVING and SAVED statuses replace EXPANDED.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist.
				// broadcastPlaylistExpanded then caches the expanded one.
				AudioService.onPlaylistExpanded(playlist);
                // Broadcast results
            	broadcastPlaylistExpanded(playlist, filename);
            	// Save if configured
            	if (saveAfterExpansion) {
                    // Save playlist
                    savePlaylist(playlist, filename);									                	
            	}
    		} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
    		}			
    	} else if (ACTION_SAVE.equals(action)) {
    		// Saves whatever playlist is cached at this moment; if none is cached, savePlaylist
    		// reports ERROR_SAVING.
    		setStatus(PlaylistStatus.SAVING);
    		Playlist playlist = getCurrentPlaylist();
    		String filename = intent.getStringExtra(EXTRA_FILENAME);	
    		savePlaylist(playlist, filename);
    	} else if (ACTION_CANCEL.equals(action)) {
    		// Do nothing, already handled in onStartCommand
    	}
	}

	/**
	 * A single success flag makes every failure path end in ERROR_SAVING and an error broadcast: a
	 * null playlist, a null or empty filename, or an IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
    		// Because the saving loader replaces playlistLoader here, onDestroy leaves the loader
    		// alone while the status is SAVING.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader != null) {
        		try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
		}				
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns a playlist only when the local file loads without failure or cancellation and is
	 * recent enough. Otherwise it returns null and leaves the reason in the status (STALE,
	 * NOT_FOUND, ERROR_LOADING), or leaves LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
	    playlistLoader = new Playlist.PlaylistLoader();
	    if (playlistLoader == null) {
    		return playlist;    		
	    }
	    try {
			// The clock is read before loading, so the age is measured from the start of the load.
			long now = System.currentTimeMillis();
	        	// Try to load and parse a local playlist
	        playlistLoader.load(this, filename);
	            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	            	// Loaded playlist looks good, check age before deciding to use
	            	long age = now - playlistLoader.timestamp;
	            	// A max age of 0 or less accepts any age. Otherwise the timestamp must not lie
	            	// in the future and the age must be within the limit. With the one-day
	            	// default, a file saved 2 hours earlier (age 7,200,000) is FRESH and one saved
	            	// 25 hours earlier (age 90,000,000) is STALE.
	            	if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
		        		playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Cache Playlist
						AudioService.onPlaylistLoaded(playlist);
	            	} else {
						setStatus(PlaylistStatus.STALE);
	            	}
	            } else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	    } catch (FileNotFoundException e) {
	        // FileNotFoundException is caught before its superclass IOException, so a missing file
	        // is reported as NOT_FOUND rather than ERROR_LOADING.
	        setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
	        	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Every change goes both to the field that the broadcasts read and to the preferences that the
	 * static checks read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS_PREF, status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());							
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued for onHandleIntent,
        // so a cancel reaches a loader or expander the worker thread is still running.
        String action = intent == null ? null : intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
	    	cancelled = true;
		    if (playlistLoader != null) {
		        // Terminate loading
		        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }	  			    
	    	if (playlistExpander != null) {
	    		playlistExpander.cancel();
	    	}
			// The cancel intent is still passed to super below and later does nothing in
			// onHandleIntent.
			stopSelf();
	    } 	    
 		return super.onStartCommand(intent,flags,startId);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {	
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is cached before sending, so receivers that call getCurrentPlaylist see
			// it; nothing is sent for a null playlist.
			setCurrentPlaylist(playlist);
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(broadcastIntent);  			
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is whatever loadPlaylist set, for example STALE or NOT_FOUND.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist id are added only when non-null, so receivers must handle
        // either extra being absent.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
		if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Caching here makes the expanded playlist the input for a later save or expand.
			setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
}
