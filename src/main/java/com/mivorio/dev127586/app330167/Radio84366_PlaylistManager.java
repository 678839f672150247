/*
 * Runs playlist work on an IntentService worker thread. ACTION_LOAD reads a saved playlist and
 * checks its age. ACTION_EXPAND builds a fuller playlist from the current one plus four
 * string-array resources. ACTION_SAVE writes the current playlist to a file. Results go out as
 * local broadcasts whose extras carry the filename, playlist id or status name. Each step's status
 * is kept in a volatile field and also written to private shared preferences, so the static
 * helpers such as isLoading can answer from any ContextWrapper. The loaded or expanded playlist
 * lives in a static field shared across service instances, and ACTION_CANCEL is acted on in
 * onStartCommand rather than in the queued handler.
 */
package com.mivorio.dev127586.app330167;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev127586.app330167.Playlist.PlaylistExpander;
import com.mivorio.dev127586.app330167.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio84366_PlaylistManager extends IntentService {
    /**
     * Shared prefix for the action and broadcast names; the extras below use a different literal
     * prefix, so senders and receivers should use these constants rather than build the strings.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev127586.app330167.Radio84366.PlaylistManager.";
    }
    
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
        
    public static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    public static final String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
    
    /**
     * Default maximum playlist age in milliseconds for ACTION_LOAD: 24 × 60 × 60 × 1000 =
     * 86,400,000, one day.
     */
    public static final long PLAYLIST_UPDATE_DELAY = 86400000L;

	private LocalBroadcastManager broadcastManager;
    
	/**
	 * Static so the playlist outlives each service instance; ACTION_EXPAND and ACTION_SAVE read
	 * it, and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * assigns these on the worker thread; each load or save replaces file with a new loader.
	 */
	private volatile PlaylistLoader file;
	private volatile PlaylistExpander builder;
	
	/**
	 * Only ever set, by ACTION_CANCEL; once true, later load and expand requests handled by this
	 * instance end as cancelled.
	 */
	private volatile boolean cancelled;
    
    /**
     * Starts as UNKNOWN; error and not-loaded broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Radio84366_PlaylistManager() {
        super("Radio84366_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; otherwise a loader that is still loading or saving
    	// is marked cancelled. The expander is cancelled in either case.
    	if (status != PlaylistStatus.SAVING) {
    		if (file != null && (file.isLoading() || file.isSaving())) {
    			file.state = PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing max age falls back to one day; createLoadIntent sends 0, which turns
            	// the age check off.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_UPDATE_DELAY);
            	Playlist playlist = null;
            	// A null or empty filename ends the request with ERROR_LOADING before any loader
            	// is created.
            	if (filename != null && !"".equals(filename)) {
                	playlist = loadPlaylist(filename, maxAgeMillisecs);
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            		return;
            	}
            	// Cancellation is checked after loading and wins even if a playlist was read, so
            	// receivers get BROADCAST_ERROR with CANCELLED_LOADING instead of a loaded
            	// playlist.
            	if (cancelled || 
            			(file != null && file.isCancelled()) || 
            			(builder != null && builder.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	} else if (playlist != null) {
            		handleActionPlaylistLoaded(filename, playlist);
            	} else {
            		// Here status holds the reason left by loadPlaylist, such as STALE, NOT_FOUND
            		// or ERROR_LOADING, and the not-loaded broadcast reports it.
            		handleActionComponentNotLoaded(filename);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = null;
        		String playlistId = null;
            	// Expansion works only on the playlist already held in the static field; with
            	// none, the request ends with ERROR_EXPANDING and no filename or id.
            	Playlist currentPlaylist = Radio84366_PlaylistManager.getCurrentPlaylist();
            	if (currentPlaylist != null) {
            		playlistId = currentPlaylist.id;
            		// Each resource id extra defaults to 0 when absent.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// The save flag is read unless the filename is empty; a null filename still
                	// reads it, and savePlaylist then rejects the save with ERROR_SAVING.
                	final boolean needSave = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, currentPlaylist.id);
                		return;
                	} else if (currentPlaylist != null) {
                		final Resources resources = getResources();
                		if (resources != null) {
	                		final String playlistName = currentPlaylist.id;
	                		// The current playlist's id and name are the expander's two
	                		// constructor arguments; its author, image URL, album and category are
	                		// copied over before expanding.
	                		final String playlistUrl = currentPlaylist.name;
	                		builder = new PlaylistExpander(playlistName, playlistUrl);
	                		if (builder != null) {
	                			final String[] files = resources.getStringArray(filesResId);
	                			final String[] titles = resources.getStringArray(titlesResId);
	                			final String[] descs = resources.getStringArray(descsResId);
	                			final String[] types = resources.getStringArray(typesResId);
	                			builder.author = currentPlaylist.author;
	                			builder.imageUrl = currentPlaylist.imageUrl;
	                			builder.album = currentPlaylist.album;
	                			builder.category = currentPlaylist.category;
	                			// A cancel from the main thread while expand runs shows up in
	                			// isCancelled below.
	                			playlist = builder.expand(files, titles, descs, types).build();
	                		}
                		}
                	}
            		// As with loading, a cancelled expander wins over any result.
            		if (builder != null && builder.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	} else if (playlist != null) {
                		handleActionPlaylistExpanded(filename, needSave, currentPlaylist, playlist);
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
            		}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist the static field holds; savePlaylist reports
            	// ERROR_SAVING if it or the filename is missing.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(Radio84366_PlaylistManager.getCurrentPlaylist(),
            			intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
		    }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (file != null) {
            		file.state = PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (builder != null) {
            		builder.cancel();
            	}
        		stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * Reads the file through a new PlaylistLoader and returns a playlist only when the read
     * succeeded and the data is young enough; a cancelled loader that has not failed leaves status
     * unchanged and returns null.
     */
    private Playlist loadPlaylist(String file2load, long maxAgeMillisecs) {
    	file = new PlaylistLoader();
    	Playlist playlist = null;
    	if (file != null) {
	        try {
	        	final long now = System.currentTimeMillis();
	            file.load(this, file2load);
	            if (!file.isCancelled() && !file.hasFailed()) { 
	            	// now is taken before load, so reading time is not added to the age. Example:
	            	// max age 86,400,000 and a timestamp 2 h old give age 7,200,000, so the
	            	// playlist is FRESH; a 25 h old timestamp is STALE, and a timestamp after now
	            	// gives a negative age, also STALE.
	            	final long age = now - file.timestamp;
	            	if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
	            		playlist = file.createPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	                    // AudioService hears of a fresh playlist before the caller sends the
	                    // loaded broadcast.
	                    AudioService.onPlaylistLoaded(playlist);
	            	} else {
	            		setStatus(PlaylistStatus.STALE);
	            	}
	            } else if (file.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
		        e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
		    }
    	}
	    return playlist;
    }

    private void handleActionPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
    		Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static current playlist is replaced before the broadcast is sent, so receivers
            // that call getCurrentPlaylist see the new one.
            Radio84366_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void handleActionComponentNotLoaded(String filename) {
		Intent component = new Intent();
		component.setAction(BROADCAST_NOT_LOADED);
		component.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded; readStatus parses the same names
		// back with valueOf.
		component.putExtra(EXTRA_STATUS, status.name());
        component.putExtra(EXTRA_FILENAME, filename);
     	broadcastManager.sendBroadcast(component);
    }

    private void handleActionPlaylistExpanded(String filename, boolean needSave, Playlist sourcePlaylist, Playlist playlist) {
        setStatus(PlaylistStatus.EXPANDED);
        
        // AudioService is given the expanded playlist.
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
        	Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio84366_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
        
    	// The save comes after the expanded broadcast, so receivers first see EXPANDED and later
    	// SAVED or ERROR_SAVING.
    	if (needSave) {
    		savePlaylist(playlist, filename);
    	}
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		} else {
	    	setStatus(PlaylistStatus.SAVING);
			// file is replaced with a loader built from the playlist; while status is SAVING,
			// onDestroy does not cancel it.
			file = new PlaylistLoader(playlist);
			if (file != null) { 
				try {
					file.save(this, filename);
			    	setStatus(PlaylistStatus.SAVED);
		    		broadcastPlaylistSaved(filename);
			    } catch (IOException e) {
			        e.printStackTrace();
			        setStatus(PlaylistStatus.ERROR_SAVING);
			    	broadcastError(filename, null);
			    }
			}
		}
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each status change is written with commit, which writes synchronously on the calling
        // worker thread, so the static readers see it once setStatus returns.
        saveStatus("STATUS", status);
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
     	SharedPreferences preferences = context.getSharedPreferences(
     			"com.mivorio.dev127586.app330167.Radio84366.PlaylistManager",
                Context.MODE_PRIVATE);
     	// Without a stored status, UNKNOWN is returned.
     	if (preferences != null && preferences.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(preferences.getString("STATUS", 
        			PlaylistStatus.UNKNOWN.name()));
        }
     	return status;
	}

	private void saveStatus(String id, PlaylistStatus status) {
	    SharedPreferences preferences = getSharedPreferences(
	    		"com.mivorio.dev127586.app330167.Radio84366.PlaylistManager",
	            Context.MODE_PRIVATE);
	    if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	            editor.putString(id, status.name());
	            editor.commit();
	        }
	    }
	}
 
    static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// LOADING and EXPANDING both count as loading.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, as it does for isLoading.
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
		Radio84366_PlaylistManager.currentPlaylist = playlist;
	}
        
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist id are added only when known, so receivers must allow either
		// extra to be absent.
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

    private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
	}

    /**
     * Builds an ACTION_LOAD intent with max age 0, which makes loadPlaylist accept the file
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String file2load) {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
        		Radio84366_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file2load);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
