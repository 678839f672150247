/*
 * Runs playlist work on an IntentService worker thread: a load intent reads a playlist file and
 * rejects it when too old, an expand intent builds a new playlist from the held one plus
 * string-array resources, and a save intent writes the held playlist to a file. Each step records
 * a PlaylistStatus in a volatile field and in private SharedPreferences, which the static
 * readStatus helpers read, and reports its outcome through local broadcasts. The held playlist
 * lives in a static field, so expand and save depend on an earlier load or setLoadedPlaylist.
 * Cancel intents are caught in onStartCommand so they can reach work already running.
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

public class Radio113702_PlaylistManager extends IntentService {
    /**
     * Shared namespace for the action and broadcast strings below; static field initializers call
     * it, so it has to return a plain constant.
     */
    public static String getPrefix() {
        return "com.mivorio.dev127586.app330167.Radio113702.PlaylistManager.";
    }

    /** Intent actions **/
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /** Intent extras **/
    static final String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds; onHandleIntent falls back to 86400000 (one day) when the extra is
     * absent, and loadPlaylist skips the age check for 0 or less.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by the expand branch; when set, the expanded playlist is passed to savePlaylist
     * together with EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name() on NOT_LOADED and ERROR broadcasts, so receivers can turn it
     * back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";

    /** Broadcast actions **/
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /** SharedPreferences instances **/
    private static final String SHARED_PREFERENCES = "com.mivorio.dev127586.app330167.Radio113702.PlaylistManager";

    /** SharedPreferences keys **/
    private static final String PREF_STATUS = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing here resets it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by every load and every save; onDestroy and onStartCommand cancel it by writing its
	 * state field directly.
	 */
	private volatile Playlist.PlaylistLoader playlistFileTask;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last value passed to updateStatus; broadcastError and the NOT_LOADED
	 * broadcast read it to report why a step ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives one service instance: a load stores it, an expand replaces it with the
	 * expanded version, and a save writes whatever it holds.
	 */
	private static Playlist loadedPlaylist;
	
    public Radio113702_PlaylistManager() {
        super("Radio113702_PlaylistManager");
    }      
    
    @Override
    public void onCreate() {
    	super.onCreate();    	
    	// Created here rather than in the constructor, because the service's Context is only
    	// attached once onCreate runs.
    	broadcastManager = LocalBroadcastManager.getInstance(this);    
    }
    
	@Override
	public void onDestroy() {
		// Saves are not interrupted, because during SAVING the loader is the one writing the file;
		// otherwise a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {			
			if (playlistFileTask != null && (playlistFileTask.isPending() || playlistFileTask.isRunning())) {
				playlistFileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}	
    
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String action = intent.getAction();
            String filename;
    		
            if (ACTION_LOAD.equals(action)) {
            	updateStatus(PlaylistStatus.LOADING);
            	
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The one-day default applies only when the extra is missing; createLoadIntent
            	// always passes 0, which turns the age check off.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	
            	Playlist playlist = null;
            	PlaylistStatus errorStatus;
            	
        		// A null or empty filename fails at once with ERROR_LOADING; when it is null, the
        		// error broadcast carries no filename extra.
        		if (filename == null || "".equals(filename)) {
        			errorStatus = PlaylistStatus.ERROR_LOADING;
        			updateStatus(errorStatus);
        			broadcastError(filename, null);
        			return;
        		}
        		
            	playlist = loadPlaylist(filename, maxAge);
				
				// Checked after loadPlaylist returns, on top of its own check, so a cancel flagged
				// during the load overrides any status it set (even FRESH) with CANCELLED_LOADING.
				if (cancelled
            			|| (playlistFileTask != null && playlistFileTask.isCancelled())
            			|| (playlistExpander != null && playlistExpander.isCancelled())) {
					errorStatus = PlaylistStatus.CANCELLED_LOADING;
					updateStatus(errorStatus);
					broadcastError(filename, null);
					return;
				}
				
				Intent broadcast;
				
				if (playlist != null) {
					if (playlist != null) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);						
						// Published before the broadcast is sent, so receivers can fetch it
						// through getLoadedPlaylist.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING).
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}						
			}
			else if (ACTION_EXPAND.equals(action)) {
            	// Expansion works on the static loadedPlaylist; without an earlier load or
            	// setLoadedPlaylist it ends as ERROR_EXPANDING, and the broadcast carries neither
            	// filename nor id.
            	updateStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist loaded = loadedPlaylist;
            	
            	if (loaded == null) {
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	Playlist expanded = null;
            	// Kept apart from loaded so the error broadcasts after expansion still name the
            	// source playlist.
            	String loadedId = loaded.id;

            	// Ids of string-array resources that are handed to expand together with the loaded
            	// playlist's metadata.
            	int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving needs both the flag and a filename other than the empty string; for
            	// example, flag true with filename "" gives false.
            	boolean saveToFile = (!"".equals(filename)
            			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	PlaylistStatus errorStatus;
            	
        		if (cancelled) {        			
					errorStatus = PlaylistStatus.CANCELLED_EXPANDING;
					updateStatus(errorStatus);
					broadcastError(null, loaded.id);
					return;
				}
        		else if (loaded != null) {
	            	Resources res = getResources();
	            	
	            	if (res != null) {
			           	// Stored in the field, not only in a local, so onStartCommand and
			           	// onDestroy can cancel it while expand runs.
			           	playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
		            	
		            	if (playlistExpander != null) {
			            	String[] files = res.getStringArray(filesId);
			            	String[] titles = res.getStringArray(titlesId);
			            	String[] descriptions = res.getStringArray(descriptionsId);
			            	String[] trackTypes = res.getStringArray(trackTypesId);
			            	Playlist.PlaylistExpander expander = playlistExpander;
			        		expander.title = loaded.title;
			        		expander.folder = loaded.folder;
			            	expander.author = loaded.author;
			            	expander.ownerClassName = loaded.id;
			            	// expand receives the four arrays, and build yields the Playlist that
			            	// replaces loadedPlaylist below when it is non-null.
			            	expanded = expander.expand(files, titles, descriptions, trackTypes).build();
		            	}
	            	}   
            	}	            	
            	            	
            	// A cancel during expand is seen only after the call returns, so any result is
            	// dropped and CANCELLED_EXPANDING is reported.
            	if (playlistExpander != null && playlistExpander.isCancelled()) {
            		errorStatus = PlaylistStatus.CANCELLED_EXPANDING;
					updateStatus(errorStatus);
					broadcastError(null, loadedId);
					return;
            	}
            	
            	if (expanded != null) {
            		updateStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist.
					AudioService.onPlaylistExpanded(expanded);            		
            		
					if (expanded != null) {
						Intent broadcast = new Intent();
    					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);    					
    					// Replacing the static playlist means a later save intent writes the
    					// expanded version rather than the loaded one.
    					loadedPlaylist = expanded;
    					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);    					
        				broadcastManager.sendBroadcast(broadcast);
					}
            		            		            		
            		// The save runs in the same worker call, so the status moves from EXPANDED to
            		// SAVING and then to SAVED or ERROR_SAVING.
            		if (saveToFile) {
            			savePlaylist(expanded, filename);	            		
            		}
            	}
            	else {
            		errorStatus = PlaylistStatus.ERROR_EXPANDING;
					updateStatus(errorStatus);
					broadcastError(null, loadedId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// SAVING is set before savePlaylist checks its inputs; a null loadedPlaylist or a
            	// null or empty filename ends in ERROR_SAVING.
            	updateStatus(PlaylistStatus.SAVING);
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	
            }
        }
	}	
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the flag and task cancellation
		// reach work already running on the worker thread; the cancel intent is still passed to
		// super and later reaches the empty branch in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFileTask != null) {
				playlistFileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf without a start id asks the service to stop regardless of other pending
			// start requests.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the built Playlist on success after setting FRESH and handing it to AudioService;
	 * returns null on failure after setting STALE, NOT_FOUND or ERROR_LOADING, and on cancellation
	 * leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistFileTask = new Playlist.PlaylistLoader();			
		
		if (playlistFileTask != null) {
			PlaylistStatus errorStatus;
			try {
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				playlistFileTask.load(this, filename);
				
				// A failed load sets ERROR_LOADING; a cancelled one leaves the status to the caller.
				if (playlistFileTask.isCancelled() || playlistFileTask.hasFailed()) {
					if (playlistFileTask.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}				
				
				long timestamp = playlistFileTask.timestamp;        			
				// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, diff is
				// 90000000 and the file is stale; a future timestamp gives a negative diff and is
				// stale too.
				long diff = now - timestamp;	
				if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
					errorStatus = PlaylistStatus.STALE;
					updateStatus(errorStatus);
					return null;
				}            			

				playlist = playlistFileTask.createPlaylist(this);        			
				errorStatus = PlaylistStatus.FRESH;
				updateStatus(errorStatus);
    			
	    		AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
				updateStatus(errorStatus);
			}
			catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
				updateStatus(errorStatus);
			}
		}
		
		return playlist;
	}		
    
	/**
	 * Reads the value last committed by updateStatus from any component holding a ContextWrapper
	 * and returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a
	 * name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}    		
		
		return status;
	}

	/**
	 * Uses the persisted value rather than the instance field, so callers need no reference to a
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}    		
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}    			
    		    				
		static Playlist getLoadedPlaylist() {
			return loadedPlaylist;
		}
		    		
		static void setLoadedPlaylist(Playlist playlist) {    			
			loadedPlaylist = playlist;        		
		}    	    	    			    		    		    	
		    	    
		/**
		 * Every transition goes through here so the field and the persisted copy stay in step.
		 */
		private void updateStatus(PlaylistStatus status) {
			this.status = status;
			saveStatus(PREF_STATUS, status);
		}
		
	    private void saveStatus(String key, PlaylistStatus status) {
			SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
			
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {						
					editor.putString(key, status.name());
					// commit writes synchronously, so a readStatus call made after this returns
					// sees the new value.
					editor.commit();
				}        		
			}
	    }
	    
	    /**
	     * Reports the current status field, so callers set the status before calling; a null
	     * filename or id is left out of the intent.
	     */
	    private void broadcastError(String filename, String playlistId) {
	    	Intent intent = new Intent();
	    	intent.setAction(BROADCAST_ERROR);
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	intent.putExtra(EXTRA_STATUS, status.name());
	    	if (filename != null) {
	    		intent.putExtra(EXTRA_FILENAME, filename);
	    	}
	    	if (playlistId != null) {
	    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    	}
	    	broadcastManager.sendBroadcast(intent);	    	
	    }	    
	    
		/**
		 * Wraps the playlist in a new loader that also becomes playlistFileTask, so onDestroy sees
		 * SAVING and leaves it alone; missing input or an IOException falls through to
		 * ERROR_SAVING and an error broadcast.
		 */
		private void savePlaylist(Playlist toSave, String filename) {
			if (toSave != null && filename != null && !"".equals(filename)) {
				updateStatus(PlaylistStatus.SAVING);    			
				playlistFileTask = new Playlist.PlaylistLoader(toSave);        			
				if (playlistFileTask == null) {
					return;
				}
				try {
					playlistFileTask.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);    	
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	    
		
		private void broadcastPlaylistSaved(String filename) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);	    	
		}
		
		/**
		 * Builds an explicit intent for this service; the max age of 0 disables the age check, so
		 * the stored file is accepted however old it is.
		 */
		static Intent createLoadIntent(Context context, String filename) {
			Intent intent = new Intent(ACTION_LOAD, null, context, Radio113702_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return intent;
		
		}		    
}
