/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A static shared playlist links the steps: a
 * successful load stores the playlist there, expand reads it and replaces it with the expanded
 * version, and save writes it to a file. Each status change goes to SharedPreferences, so the
 * static is* helpers can report progress from any ContextWrapper without the service. Cancel
 * requests are handled in onStartCommand, which can flag the loader or expander while the worker
 * thread is still busy.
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

public class Radio130959_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is set after a successful load or expand
	 * and read by expand and save.
	 */
	private static Playlist sharedPlaylist = null;
	public static final String ACTION_LOAD = "com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.ERROR";
	private static final String PREF_PREFIX = "com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev127586.app330167.Radio130959.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; this applies when a load intent has no max-age
	 * extra.
	 */
	public static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the last status written to preferences; error and not-loaded broadcasts
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and checked after a load and before an expand.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;

	public Radio130959_PlaylistManager() {
		super("Radio130959_PlaylistManager");
	}
	
	/**
	 * Max age 0 means no age limit in loadPlaylist, so a stored playlist of any age is accepted.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio130959_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
    /**
     * Returns null when the load is cancelled, fails, is stale, missing or unreadable. Status
     * records which, except that a cancelled load leaves the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel or onDestroy can reach the loader during
        // the load.
        Playlist.PlaylistLoader loader = playlistLoader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// Taken before load, so age is measured from the start of the load.
            	long now = System.currentTimeMillis();
            	loader.load(this, filename);
            	if (!loader.isCancelled() && !loader.hasFailed()) {
            		long age = now - loader.timestamp;
            		// Example: maxAge 86,400,000 and a timestamp two hours back give age
            		// 7,200,000, so the playlist is fresh. A timestamp in the future gives a
            		// negative age and the result is STALE.
            		if (maxAge <= 0 || (age >=0 && age <= maxAge)) {
            			// No maximum acceptable age was given, or the playlist is within the accepted age.
                		playlist = loader.createPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		// AudioService is told before onHandleIntent sends the LOADED broadcast.
                		AudioService.onPlaylistLoaded(playlist);
            		} else {
            			// The loaded playlist is older than the maximum acceptable age, or its age is invalid
            			setStatus(PlaylistStatus.STALE);
            		}
            	} else if (loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so it has to be caught first
            	// to get NOT_FOUND instead of ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}

	public static String getPrefix() {
		return PREF_PREFIX;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input fails before SAVING is set; a null filename leaves the error broadcast
		// without a filename extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	sendErrorBroadcast(filename, null);
        	return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader wraps the given playlist; because status is SAVING at this point,
		// onDestroy leaves this loader running.
		Playlist.PlaylistLoader loader = playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
            	loader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	sendSavedBroadcast(filename);
            } catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
	        	sendErrorBroadcast(filename, null);
            }
        }
	}

	/**
	 * Each transition updates both the field and the preferences, so the static readers see the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after this returns the
				// new value.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// Sends the current status field, so callers set the status before sending the error.
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a request is between its first status and its final one; these checks read only
	 * the preferences.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set in onCreate, which runs before any onHandleIntent call, so the broadcasts below
		// never see it unset.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A running save is not cancelled; a pending or running load is, by marking the loader
        // state CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        	// If the status is SAVING, let the current save operation finish before cancelling the loader
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written first so isLoadingOrExpanding is true for the whole request, including
				// the early error return.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is missing; newLoadIntent passes 0, which
				// disables the limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
		        	sendErrorBroadcast(filename, null);
		        	return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins even over a successful load: no LOADED broadcast is sent and
				// the shared playlist keeps its old value.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	sendErrorBroadcast(filename, null);
		        	return;
				}
				
				if (playlist == null) {
					// Unable to load the requested playlist.
		        	Intent broadcast = new Intent();
		        	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        	// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
		        	// loader was cancelled without an exception.
		        	broadcast.putExtra(EXTRA_STATUS, status.name());
		        	broadcast.putExtra(EXTRA_FILENAME, filename);
		        	broadcastManager.sendBroadcast(broadcast);
		        	return;
				}

				if (playlist != null) {
		        	Intent broadcast = new Intent();
		        	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        	// Set before the broadcast so receivers that call getSharedPlaylist get the
		        	// new playlist.
		        	setSharedPlaylist(playlist);
		        	broadcast.putExtra(EXTRA_FILENAME, filename);
		        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        	broadcastManager.sendBroadcast(broadcast);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs an earlier successful load or setSharedPlaylist call; otherwise
				// it ends with ERROR_EXPANDING.
				final Playlist playlist = sharedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	sendErrorBroadcast(null, null);
		        	return;
				}
				// Kept so that cancel and error broadcasts still carry the source playlist's id.
				final String originalPlaylistId = playlist.id;
				// All four resource ids are passed to getStringArray below, so expand intents need
				// to supply them.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null one does not; savePlaylist then
				// rejects it and reports ERROR_SAVING after the EXPANDED broadcast.
				final boolean shouldSave = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				
				Playlist expandedPlaylist = null;
				
				// Check for flag indicating cancellation.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	sendErrorBroadcast(null, playlist.id);
		        	return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before expanding so a cancel can reach it; the
						// source playlist's metadata is copied onto it.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.author = playlist.author;
							playlistExpander.category = playlist.category;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expanding, so a cancel that arrives during expand discards the
				// result.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	sendErrorBroadcast(null, originalPlaylistId);
		        	return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the expanded playlist before listeners get the broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);

			    	// Notify listeners of the expanded playlist
					if (expandedPlaylist != null) {
			    		Intent broadcast = new Intent();
			        	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	setSharedPlaylist(expandedPlaylist); // Keep the shared expanded playlist
			        	broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    		broadcastManager.sendBroadcast(broadcast);
					}
					
					// When saving, the status goes from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING.
					if (shouldSave) {
						// This should always happen after the EXPANDED broadcast is sent.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	sendErrorBroadcast(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no shared playlist
				// or no filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread, so it can flag the loader and expander while
			// onHandleIntent is busy with an earlier request.
			if (ACTION_CANCEL.equals(action)) {
				cancelled  = true;
		        if (playlistLoader != null) {
		        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (playlistExpander != null) {
		        	playlistExpander.cancel();
		        }
		        // Stopping the service leads to onDestroy, which repeats the cancel checks on the
		        // loader and expander.
		        stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, where the CANCEL branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
