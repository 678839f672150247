/*
 * Runs playlist work on IntentService's single worker thread, one queued request at a time: it
 * loads a playlist from a file, saves the shared current playlist, or expands it from four
 * string-array resources. Each outcome is sent as a local broadcast, and loads and expansions also
 * notify AudioService. Every status change goes through setStatus, which updates the volatile
 * field and persists it to SharedPreferences, so the static readStatus/isLoading helpers can query
 * it without a service instance. Cancel requests arrive in onStartCommand on the main thread and
 * reach the worker through the volatile cancelRequested flag and the loader and expander fields.
 * The result lives in a static field that survives this instance.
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
 * {@link IntentService} that loads, expands and saves playlists and broadcasts the result.
 */
public class Radio130527_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions reuse this prefix through BROADCAST_PREFIX, and getActionPrefix exposes it
	 * so receivers can match them.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev127586.app330167.Radio130527.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX
    		+ "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX
    		+ "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX
    		+ "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX
    		+ "action.EXPAND";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX;
    private static final String BROADCAST_PLAYLIST_LOADED =
    		BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    		BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
    		= BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR
    		= BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * Extras use a different prefix from the actions, one without the Radio130527 segment, so
     * receivers must read them through these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev127586.app330167.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
    		+ "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
    		+ "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
    		+ "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
    		+ "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
    		+ "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
    		+ "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
    		+ "extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the preferences file where setStatus persists the last status under PREF_STATUS.
     */
    private static final String PREFS = "com.mivorio.dev127586.app330167.Radio130527.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * broadcastError copies this value into EXTRA_STATUS, so setStatus must be called before each
     * error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance and is shared with getCurrentPlaylist
     * callers. It is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread. It is only ever
	 * set to true, so once set it stays set for this instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Held in fields so that onStartCommand and onDestroy can cancel whichever loader or expander
	 * the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

    public Radio130527_PlaylistManager() {
        super("Radio130527_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// An in-flight loader is marked cancelled unless a save is running, so a save is left to
    	// finish.
    	if(
			(status != PlaylistStatus.SAVING)
			&&
			(loader != null)
			&&
			(loader.isLoading() || loader.isSaving())
    	) {
    		loader.state
    			= Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if(
    		(expander != null)
    		&&
    		(expander.isPending() || expander.isRunning())
    	) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * When an {@link Intent} is received:
     * {@link Intent}.{@link Intent#getAction() getAction} is used to determine the type of operation.
     * 
     * 		ACTION_LOAD: load a Playlist from file
     *		ACTION_SAVE: save the current Playlist to file
     *		ACTION_CANCEL: handled in onStartCommand
     *		ACTION_EXPAND: expand the current Playlist
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms (one day). createLoadIntent passes
                // 0, which turns the staleness check in loadPlaylist off.
                final long maxAgeMilliSecs = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS,
                		24*60*60*1000
                );
                Playlist playlist = null;

				// With no filename the error is broadcast and playlist stays null, so the success
				// block below is skipped.
				if(
					(filename == null)
					||
					"".equals(filename)
				) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
	                playlist = loadPlaylist(filename, maxAgeMilliSecs);

	                // The expander check also catches a cancel made on an expander left over from
	                // an earlier ACTION_EXPAND handled by this instance.
	                if(
	                	cancelRequested
	                	||
	                	(
	                		(loader != null)
	                		&&
	                		loader.isCancelled()
	                	)
	            		||
	                	(
	                		(expander != null)
	                		&&
	                		expander.isCancelled()
	                	)
	            	) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	                	return;
	                }
	               
	                // EXTRA_STATUS is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
	                // or still LOADING when the loader reported cancellation.
	                if(playlist == null) {
						Intent failureIntent = new Intent();
						failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
						failureIntent.putExtra(EXTRA_STATUS, status.name());
						failureIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(failureIntent);
						return;                	
	                }
				}
                if(playlist != null) {
					Intent successIntent = new Intent();
					successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The success broadcast carries only the filename and id, so receivers get the
					// playlist itself through getCurrentPlaylist.
					currentPlaylist = playlist;
					successIntent.putExtra(EXTRA_FILENAME, filename);
					successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(successIntent);
                }
            } 
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // If no playlist has been loaded or expanded yet, or the filename is missing,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
            else if(ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// This local variable shadows the static field for the rest of the branch.
            	final Playlist currentPlaylist = getCurrentPlaylist();
            	if(currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
            	}
            	int filesResourceId = 0;
            	int titlesResourceId = 0;
            	int descriptionsResourceId = 0;
            	int trackTypesResourceId = 0;
            	String filename = "";
            	boolean saveAfterExpanding = false;

            	filesResourceId = intent.getIntExtra(
                		EXTRA_FILES_RES_ID,
                		0
                );
            	titlesResourceId = intent.getIntExtra(
                		EXTRA_TITLES_RES_ID,
                		0
                );
            	descriptionsResourceId = intent.getIntExtra(
                		EXTRA_DESCRIPTIONS_RES_ID,
                		0
                );
            	trackTypesResourceId = intent.getIntExtra(
                		EXTRA_TRACK_TYPES_RES_ID,
                		0
                );
                // Example: an empty filename forces saveAfterExpanding to false. A null filename
                // still reads the flag, but savePlaylist then rejects it with ERROR_SAVING.
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if("".equals(filename)) {
                	saveAfterExpanding = false;
                }
                else {
                	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
            	Playlist expandedPlaylist = null;

                // This checks for a cancel that arrived before the expander exists, so no
                // expansion work is started.
                if(cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
                }
                else if(currentPlaylist != null) {
                	final Resources resources = getResources();
                	if(resources != null) {
	                	// The new expander takes the playlist's id and title. The metadata copied
	                	// below carries author, album, image and description over to the expanded
	                	// playlist.
	                	expander = new Playlist.PlaylistExpander(
	                			currentPlaylist.id,
	                			currentPlaylist.title
	                	);
	            		if(expander != null) {
	                		// All four resource ids must be supplied. A missing extra leaves the
	                		// id at 0, which getStringArray cannot resolve, and it throws
	                		// Resources.NotFoundException.
	                		final String[] files
	                			= resources.getStringArray(filesResourceId);
							final String[] titles
								= resources.getStringArray(titlesResourceId);
							final String[] descriptions
								= resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes
								= resources.getStringArray(trackTypesResourceId); 

							
							expander.author = currentPlaylist.author;
							expander.album = currentPlaylist.album;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.description = currentPlaylist.description;
							
	                		expandedPlaylist
	                			= expander.expand(
	                					files,
	                					titles,
	                					descriptions,
	                					trackTypes
	                			).build();
	                	}
                	}
                }
                
                // A cancellation takes precedence over any result the expander produced.
                if((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
                }
        		else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before receivers get the
					// broadcast and before the shared field is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						Intent successIntent = new Intent();
						successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(
								expandedPlaylist
						);
						successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(successIntent);
					}
					// The save runs after the EXPANDED broadcast, so status moves on to SAVING and
					// then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(
								expandedPlaylist,
								filename
						);
					}
                }
                else {
					// This is reached when getResources returned null or expansion produced no
					// playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylist.id);
                }
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may still be busy, so a
		// cancel takes effect here rather than waiting in the queue.
		if((intent != null)
				&&
				ACTION_CANCEL.equals(intent.getAction())
		) {
			cancelRequested = true;
			if(loader != null) {
				loader.state
					= Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// onDestroy then applies the same cancellation to the loader and expander.
			stopSelf();
		}
    	
    	// The cancel intent is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
        
    /**
     * Argument checks, IOException and success all end in a broadcast: either SAVED or an error
     * carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if(
			(playlist != null)
			&&
			(filename != null)
			&&
			(!"".equals(filename))
		) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see this save, and its status check then
			// leaves the save alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			// A failed save's stack trace is printed and the method falls through to the error
			// broadcast after the if.
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// then fall through to error handling
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
    }
    
    /**
     * Returns null for a missing, failed, cancelled or stale file, and leaves the reason in status
     * except on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// The loader is stored in the field before loading so that a cancel can mark it while load
		// is running.
		loader = new Playlist.PlaylistLoader();
		if(loader == null) {
			return null;
		}
		try {
			// The time is taken before loading, so the time spent reading the file is not counted
			// in the age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);

			if(loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if(
				loader.isCancelled()
				||
				loader.hasFailed()
			) {
				return null;
			}

			// Example: with maxAgeMilliSecs 86,400,000 and a timestamp 90,000,000 ms before now,
			// age exceeds the limit and the result is STALE. A timestamp in the future gives a
			// negative age, which also counts as stale.
			final long age = 
					now
					-
					loader.timestamp;
			if(
				(maxAgeMilliSecs > 0)
				&&
				(
					(age < 0)
					||
					(age > maxAgeMilliSecs)
				)
			) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			final Playlist playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService receives the playlist before onHandleIntent stores it and broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(
					playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
    }
    
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so a readStatus on another thread right after this sees the
        // new value.
        saveStatus(PREF_STATUS, newStatus);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
    	final SharedPreferences preferences = getSharedPreferences(
    			PREFS, Context.MODE_PRIVATE);
    	if(preferences != null) {
    		final SharedPreferences.Editor editor = preferences.edit();
    		if(editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
        		context, Radio130527_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 accepts a file of any age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	final SharedPreferences preferences = context.getSharedPreferences(
    			PREFS, Context.MODE_PRIVATE);
    	if(
    		(preferences != null)
    		&&
    		preferences.contains(PREF_STATUS)
    	) {
    		// valueOf needs the stored name to match a PlaylistStatus constant.
    		result = PlaylistStatus.valueOf(
    				preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return result;
    }
    
    static boolean isLoading(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	// An expansion in progress also counts as loading here.
    	return (status == PlaylistStatus.LOADING)
    			|| (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (
    			(status == PlaylistStatus.SAVING)
    			||
    			(status == PlaylistStatus.EXPANDING)
    	);
    }

    private void broadcastSaved(String filename) {
		Intent successIntent = new Intent();
		successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
		successIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(successIntent);
    }

    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS reports whatever status was last set, which callers set just before this
		// call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio130527_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Broadcast actions use this same prefix, so it also serves to filter this service's
	 * broadcasts.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
