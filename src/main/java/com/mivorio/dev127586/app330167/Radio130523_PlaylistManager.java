/*
 * Runs playlist work one request at a time on the IntentService worker thread, choosing by intent
 * action: load a saved playlist file, expand the current playlist from string-array resources, or
 * save it to a file. Each step records a PlaylistStatus in a volatile field and, through commit,
 * in private shared preferences under the key STATUS, which readStatus and its helpers read back
 * for other components. Results go out as local broadcasts carrying the filename, playlist id or
 * status. The working playlist is a static field, so expand and save requests need it set first,
 * for example by a load. Cancel intents are acted on in onStartCommand on the main thread, which
 * flags and cancels the running loader or expander so the worker sees it.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio130523_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, before any intent is handled; every result and error broadcast goes through
	 * it, so only receivers registered with LocalBroadcastManager in this process get them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * PREFS_NAME is also the shared preferences file that holds STATUS; the other three are
	 * prefixes joined with the suffixes below.
	 */
	private static final String 
		PREFS_NAME = "com.mivorio.dev127586.app330167.Radio130523.PlaylistManager", 
		ACTION_PREFS_NAME = "com.mivorio.dev127586.app330167.Radio130523.PlaylistManager.action.", 
		BROADCAST_PREFS_NAME = "com.mivorio.dev127586.app330167.Radio130523.PlaylistManager.broadcast.", 
		EXTRA_PREFS_NAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.";
	
	/**
	 * 1000*60*60*24 = 86,400,000, which fits in an int, so the int product doesn't overflow before
	 * widening; used as the load's max age when the intent has no such extra.
	 */
	public static final long DAY_MILLISECS = 1000*60*60*24;

	/**
	 * Private, so code outside the class gets a load intent from buildLoadIntent rather than
	 * spelling the action itself.
	 */
	private static final String
		ACTION_LOAD = ACTION_PREFS_NAME + "LOAD",
		ACTION_EXPAND = ACTION_PREFS_NAME + "EXPAND",
		ACTION_SAVE = ACTION_PREFS_NAME + "SAVE",
		ACTION_CANCEL = ACTION_PREFS_NAME + "CANCEL";
		
	public static final String
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFS_NAME + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFS_NAME + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFS_NAME + "PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFS_NAME + "PLAYLIST_SAVED",
		BROADCAST_ERROR = BROADCAST_PREFS_NAME + "ERROR";
	
	/**
	 * Read only by the expand branch; a missing extra reads as 0.
	 */
	private static final String 
		EXTRA_FILES_RES_ID = EXTRA_PREFS_NAME + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFS_NAME + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFS_NAME + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFS_NAME + "TRACK_TYPES_RES_ID";
	
	public static final String 
		EXTRA_FILENAME = EXTRA_PREFS_NAME + "FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFS_NAME + "MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFS_NAME + "SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = EXTRA_PREFS_NAME + "STATUS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFS_NAME + "PLAYLIST_ID";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * sendErrorBroadcast copies it, so callers set it first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load or save, and kept in a field so onStartCommand and onDestroy can mark
	 * it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set by a cancel request and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives each service instance; load and expand replace it, save
	 * writes it out.
	 */
	private static Playlist currentPlaylist;

	public Radio130523_PlaylistManager() {
		super("Radio130523_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted; without this extra the age limit would be one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Radio130523_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gives UNKNOWN when nothing was stored; stored values come from status.name() in saveStatus,
	 * so valueOf matches an enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 
			Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}

	public static String getPreferencesName() {
		return PREFS_NAME + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio130523_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the broadcast that usually
	 * follows it.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
			MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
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
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * playlist is wrapped in a new PlaylistLoader that writes it, giving SAVED and a saved
	 * broadcast, or ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename  == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		try {
			if (playlistLoader != null) {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// While SAVING, the loader doing the write is left alone, so a save under way isn't marked
		// cancelled; an expander still running or pending is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
        	final String action = intent.getAction();
           	if (ACTION_LOAD.equals(action)) {
           		setStatus(PlaylistStatus.LOADING);
        		Playlist playlist = null;
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		long maxAgeMillisecs = intent.getLongExtra(
                	EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS
        		);

                if (filename != null && !filename.equals("")) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// After loading or trying to load the playlist, check
					// whether the loading was cancelled.
					
					if (cancelled 
						|| playlistLoader != null && playlistLoader.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
                    }
					else if (playlist != null) {
                        if (playlist != null) {
                        	Intent loadedIntent = new Intent();
                        	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
                        	loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
								playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                	    Intent notLoadedIntent = new Intent();
                    	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                    	// ERROR_LOADING.
                    	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
               		// A null or empty filename never reaches loadPlaylist and is reported as
               		// ERROR_LOADING.
               		setStatus(PlaylistStatus.ERROR_LOADING);
               		sendErrorBroadcast(filename, null);
               	}
            } else if (ACTION_EXPAND.equals(action)) {
            	int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            	String filename;
            	boolean saveAfterExpanding;
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
	            	// A missing extra gives 0, which is never a valid resource id, so
	            	// getStringArray below would throw Resources.NotFoundException.
	            	filesResId = intent.getIntExtra(
	            		EXTRA_FILES_RES_ID, 0);
	            	titlesResId = intent.getIntExtra(
	            		EXTRA_TITLES_RES_ID, 0);
	            	descriptionsResId = intent.getIntExtra(
	            		EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	trackTypesResId = intent.getIntExtra(
	            		EXTRA_TRACK_TYPES_RES_ID, 0);
	            	filename = intent.getStringExtra(EXTRA_FILENAME);
	            	
					// A null filename passes this test ("".equals(null) is false), so a requested
					// save still runs and savePlaylist reports ERROR_SAVING.
					saveAfterExpanding = false;
	           		if (!"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = true;
					}
					// A cancel that arrived before any work returns here without touching the
					// current playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistToExpand.id);
						return;
					}
					else {
						Resources resources = getResources();
	                	if (resources != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							// The builder gets only id and title; description, image URL, author
							// and link are copied onto it below so the expanded playlist keeps
							// them.
							playlistExpander = new Playlist.PlaylistExpander(
								playlistToExpand.id, 
								playlistToExpand.title
							);
							if (playlistExpander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(
									descriptionsResId	
								);
								trackTypes = resources.getStringArray(
									trackTypesResId		
								);
								// Reads the volatile field once so every later access uses the
								// same expander.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.author = playlistToExpand.author;
								expander.link = playlistToExpand.link;
								
								expandedPlaylist = expander.expand(files, 
									titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// If this request for playlist expansion was cancelled, 
					// only notify before anything else
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
	                // On success, AudioService is told first, then the static playlist is replaced
	                // and the expanded broadcast is sent; an optional save then moves the status
	                // on to SAVED or ERROR_SAVING with its own broadcast.
	                if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
	                    if (expandedPlaylist != null) {
	                    	Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
	                    	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
	                    	broadcastManager.sendBroadcast(expandedIntent);
	                    }
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
	               	}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, or ERROR_SAVING when no current playlist exists
            	// or the filename is null or empty.
            	setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);	
			} else if (ACTION_CANCEL.equals(action)) {	
				// Cancel requests are handled in onStartCommand
			}
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier request is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag catches work not yet begun; the loader state and the expander's cancel
                // stop work in progress; stopSelf then leads to onDestroy.
                cancelled = true;
                if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
                if (playlistExpander != null) {
					playlistExpander.cancel();
				}
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still queued here for onHandleIntent, where the
        // cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns null with the status set on every failure; the current time is taken before loading,
	 * so the load's own duration isn't added to the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				// On cancel, null is returned and the status stays LOADING. On failure, null is
				// returned and the status becomes ERROR_LOADING.
				if (playlistLoader.isCancelled()) return playlist;
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// With a one-day limit (86,400,000 ms) and a file stamped 25 hours ago, age is
				// 90,000,000, over the limit, so STALE; a stamp later than now gives a negative
				// age and is also STALE; a limit of 0 or less skips this check.
				long age = now - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0) {
					if (age < 0 || age > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}	
}
