/*
 * Service that loads, saves and expands one shared playlist, handling each request in turn on its
 * worker thread and reporting every outcome by local broadcast. Each step records its status in a
 * field and in private shared preferences, so the static readStatus helpers can report progress
 * anywhere in the process. LOAD puts its result in the static current playlist, and EXPAND builds
 * a new playlist from string-array resources on top of it. SAVE writes whatever that playlist
 * holds, so SAVE and EXPAND rely on an earlier LOAD or EXPAND. CANCEL is acted on at once in
 * onStartCommand by flagging the running loader or expander.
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

/**
  *  manages loading, saving, expanding a playlist
  *  broadcasts the results
  */ 
public class Radio68465_PlaylistManager extends IntentService {
	/**
	 * Action strings route intents in onHandleIntent and onStartCommand, and broadcast actions
	 * tell receivers which outcome occurred; the extras carry inputs in and results out.
	 */
	public static final String ACTION_LOAD   = "com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE   = "com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.action.CANCEL";
    private static final String EXTRA_STATUS     = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID      = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME    = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MS  = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED      = "com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.ERROR";
    
    /**
     * Set in onCreate, so every broadcast helper assumes onCreate has already run.
     */
    private LocalBroadcastManager broadcaster;    
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * no shown code clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name as the failure reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader or saver in use so that a cancel or onDestroy on the main thread can mark
     * it CANCELLED while the worker thread runs it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander builder;
    

    /**
     * Static, so the playlist outlives any single service instance; LOAD and EXPAND replace it,
     * and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so any stored copy is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent loadIntent = new Intent(
    			Radio68465_PlaylistManager.ACTION_LOAD, 
    			null, context, Radio68465_PlaylistManager.class);
        loadIntent.putExtra(Radio68465_PlaylistManager.EXTRA_FILENAME, filename);
        // Must be a long, because onHandleIntent reads the value with getLongExtra.
        loadIntent.putExtra(Radio68465_PlaylistManager.EXTRA_MAX_AGE_MS, 0L);
        
        return loadIntent;
    }

    private static final String PREFERENCES_FILENAME =  
    		"com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.";
    
	/////////////////////////////////////////////////////////////////////////
    //   functions
    /////////////////////////////////////////////////////////////////////////

    /** This manager's name, ending with a dot */ 
    public static String getPreferencesName() {
    	return PREFERENCES_FILENAME;
    }

	/** Read status */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
        // need to restore status
		SharedPreferences sp = context
        		.getSharedPreferences("com.mivorio.dev127586.app330167.Radio68465.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
        	if (sp.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
        
        return status;
	}
	
	/**
	 * Report if expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Report if playlist is in loading or expanding state
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Read once into a local so that both comparisons test the same stored value.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Report if playlist is in saving or expanding state
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    public Radio68465_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio68465_PlaylistManager");
    }

    /**
     * commit writes synchronously, so readStatus called from another thread right after this
     * returns sees the new value.
     */
    private void storeStatus(String name, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev127586.app330167.Radio68465.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
        	SharedPreferences.Editor edit = sp.edit();
        	if (edit != null) {
        		edit.putString(name, value.name());
        		edit.commit();
        	}
        }    	
    }
    
    /**
     * Keeps the field and the stored copy in step; setStatus must come before broadcastError,
     * which reads the field.
     */
    private void setStatus(PlaylistStatus value) {
    	status = value;
        storeStatus("STATUS", value);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);        	
    }
    
    /**
     * Rejects a null playlist and a null or empty filename by falling through to ERROR_SAVING. On
     * success it returns early with SAVED and a SAVED broadcast; an IOException also ends as
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);            
        	// Replacing storage lets onDestroy see the saver, but onDestroy skips it while the
        	// status is SAVING.
        	storage = new Playlist.PlaylistLoader(playlist);
        	if (storage != null) {
        		try {
        			storage.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
        			return;
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}        
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Sends the current status name plus whichever of filename and playlist id are non-null, so
     * receivers tell failures apart by status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);        	
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
            
    /**
     * Returns the loaded playlist, or null on cancel, failure, missing file or stale data, and
     * records FRESH, ERROR_LOADING, NOT_FOUND or STALE for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
        	try {
        		// Taken before the load starts, so the time spent loading does not add to the
        		// measured age.
        		long now = System.currentTimeMillis();
        		storage.load(this, filename);
        		// If the open was cancelled or failed, this returns null. A cancel leaves the status
        		// as the caller set it; a failure sets ERROR_LOADING.
        		if (storage.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        		if (!storage.isCancelled() && !storage.hasFailed()) {
    	        	long age = now - storage.timestamp;
    	        	// A max age of 0 or less skips the check. Example: with 86,400,000 ms allowed
    	        	// and a file stamped 90,000,000 ms ago, the age exceeds the limit and the
    	        	// result is STALE with null; a timestamp in the future gives a negative age
    	        	// and is also STALE.
    	        	if (maxAgeMilliseconds > 0) {
    	        		if (age < 0 || age > maxAgeMilliseconds) {
    	        				setStatus(PlaylistStatus.STALE);
    	    	        		return null;
    	        		}
    	        	}
    	        	
    	            result = storage.createPlaylist(this);
    	            setStatus(PlaylistStatus.FRESH);
    				// AudioService is told before onHandleIntent stores the result as the current
    				// playlist and broadcasts it.
    				AudioService.onPlaylistLoaded(result);
        		}
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }            
        return result;
    }

    
    /////////////////////////////////////////////////////////////////////////
    //   service callbacks
    /////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onCreate() {
    	super.onCreate();
        broadcaster	= LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A loader in use for a save is left alone so that the write is not interrupted when the
    	// service stops.
    	if (status != PlaylistStatus.SAVING &&
    			storage != null && (storage.isPending() || storage.isRunning())) {
    		// stop loading playlist, unless saving
    		storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (builder != null && (builder.isPending() || builder.isRunning())) {
    		// stop expanding playlist
    		builder.cancel();
    	}
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent runs to completion here before the next one starts, so LOAD, SAVE and EXPAND
        // never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);        
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used only when the extra is absent: 24*3600*1000 = 86,400,000 ms, which still
                // fits in an int.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24*3600*1000);  // default to 24 hours
                Playlist loadedPlaylist;
                if (filename != null && !"".equals(filename)) {
                   	loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                   	// Any cancel signal, whether the service flag, the loader state or the
                   	// expander state, replaces the load result and whatever status loadPlaylist
                   	// set with CANCELLED_LOADING.
                   	if (cancelled || (storage != null && storage.isCancelled()) ||
                   			(builder != null && builder.isCancelled())) {
                   		// cancelled while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                   	}
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result here means STALE, NOT_FOUND or ERROR_LOADING, and the status field
                // carries which one to receivers.
                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast goes out, so receivers that call
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = loadedPlaylist;        	
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);        	
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);        	
                    broadcaster.sendBroadcast(broadcastIntent);                	
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here so readStatus reports SAVING at once; savePlaylist sets SAVING again
                // only when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();                
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that the error broadcasts sent after expansion still name the playlist
                // that was being expanded.
                final String savePlaylistId = playlist != null ? playlist.id : null;
                
                // Zero is the default when an extra is missing; Resources.getStringArray throws
                // NotFoundException for an id of 0, so all four ids must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces false. A null filename still reads the extra, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                Playlist expandedPlaylist = null;
                // Checked before any resources are read, so a cancel that arrives first does no
                // expansion work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, savePlaylistId);
                    return;
                } else if (playlist != null) {
                	Resources resources = getResources();
                	if (resources != null) {
                		builder = playlist != null ? new Playlist.PlaylistExpander(playlist.id, playlist.title) : null;
                		if (builder != null) {
                			String[] files = resources.getStringArray(filesResId);
                			String[] titles = resources.getStringArray(titlesResId);
                			String[] descriptions = resources.getStringArray(descriptionsResId);
                			String[] types = resources.getStringArray(trackTypesResId);
                			
                            builder.author = playlist.author;
                            builder.category = playlist.category;
                            builder.description = playlist.description;
                            builder.imageUrl = playlist.imageUrl;
                			
	                		// Metadata is copied onto the expander before build, so the expanded
	                		// playlist keeps the original author, category, description and image.
	                		expandedPlaylist = builder.expand(files, titles, descriptions, types).build();
	                	} else {
	                		expandedPlaylist = null;
	                	}
                	}
                } else {
                    expandedPlaylist = null;
                }

                // The expander's cancel state is checked after expansion and overrides any
                // playlist it returned.
                if (builder != null && builder.isCancelled()) {
                	// cancelled while expanding
               		expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, savePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes the current one before an optional save, so a
                    // later SAVE intent also writes the expanded version.
                    currentPlaylist = expandedPlaylist;        	
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);        	                                
                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
                    // and then SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, savePlaylistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a CANCEL reaches the work in
     * progress instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (storage != null) {
        			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (builder != null) {
        			builder.cancel();
        		}
        		stopSelf();
            }
    	}
    	// Every intent, CANCEL included, is still passed on so that it is queued for
    	// onHandleIntent, where CANCEL does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
