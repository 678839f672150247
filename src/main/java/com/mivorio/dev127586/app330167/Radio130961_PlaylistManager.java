/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step's status is kept both in a volatile
 * field and in private shared preferences, so other components can query it with readStatus and
 * the is… helpers without a running service. Load reads a file through a PlaylistLoader and
 * rejects it when it is older than the requested age. Expand rebuilds the static currentPlaylist
 * from four string-array resources, and save writes a playlist to a file. Cancel requests are
 * handled in onStartCommand on the main thread, so they can flag the loader or expander while
 * onHandleIntent is still busy.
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

public class Radio130961_PlaylistManager extends IntentService {
	
	/**
	 * ACTION_BASE prefixes both the request actions and the broadcast actions; getActionPrefix
	 * exposes it so receivers can match either kind.
	 */
	private static final String ACTION_BASE =
		"com.mivorio.dev127586.app330167.Radio130961.PlaylistManager."; 
	public static final String ACTION_LOAD =
		ACTION_BASE + "action.LOAD"; 
	public static final String ACTION_SAVE =
		ACTION_BASE + "action.SAVE"; 
	public static final String ACTION_EXPAND =
		ACTION_BASE + "action.EXPAND"; 
	public static final String ACTION_CANCEL =
		ACTION_BASE + "action.CANCEL"; 
	
	public static final String PLAYLIST_LOADED =
		ACTION_BASE + "broadcast.PLAYLIST_LOADED"; 
	public static final String PLAYLIST_NOT_LOADED =
		ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED"; 
	public static final String PLAYLIST_EXPANDED =
		ACTION_BASE + "broadcast.PLAYLIST_EXPANDED"; 
	public static final String PLAYLIST_SAVED =
		ACTION_BASE + "broadcast.PLAYLIST_SAVED"; 
	public static final String ERROR =
		ACTION_BASE + "broadcast.ERROR"; 

	/**
	 * Extra keys use a different prefix from the actions, so senders and receivers must use these
	 * constants rather than build keys from ACTION_BASE.
	 */
	private static final String EXTRA_BASE =
		"com.mivorio.dev127586.app330167.PlaylistManager.";
	public static final String EXTRA_FILENAME =
		EXTRA_BASE + "extra.FILENAME";
	public static final String EXTRA_STATUS =
		EXTRA_BASE + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE =
		EXTRA_BASE + "extra.MAX_AGE_MILLISECS";		
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";	
	
	/**
	 * Used when a load intent has no max-age extra: 1000*60*60*24 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE =				// maximum age of playlist in milliseconds
		(1000 * 60 * 60 * 24);								// (24 hours)
		
	/**
	 * ACTION_BASE with its trailing dot removed, giving
	 * "com.mivorio.dev127586.app330167.Radio130961.PlaylistManager".
	 */
	private final static String PLAYLISTMANAGER_PREFS =		// singleton shared preferences for playlist manager
		ACTION_BASE.substring(0, ACTION_BASE.lastIndexOf('.'));
	/**
	 * Key under which setStatus stores the enum name; readStatus turns it back with valueOf.
	 */
	private final static String STATUS_KEY =				// status shared preferences for playlist manager
		"STATUS";		
	
    /**
     * Static so the playlist outlives each service instance; an IntentService stops itself once
     * its queue drains, and later intents and getCurrentPlaylist still see this value.
     */
    private static Playlist currentPlaylist;				// the current playlist in memory as loaded by loadPlaylist
															// or expanded by the expand action
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// current status of the playlist manager
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread. cancelled is only ever set to true, so it stays set for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;						// true if user cancelled expand or load
	private volatile Playlist.PlaylistLoader loader;		// handle to playlist loader - used to cancel load
	private volatile Playlist.PlaylistExpander expander;	// handle to playlist expander - used to cancel expand
	
	private LocalBroadcastManager broadcastManager;			// send broadcasts about playlist manager
		
	/**
	 * Create an intent that loads the given playlist file.
	 */
	static Intent createLoadIntent(Context callingContext, String playlistFilename) {
		
		// Explicit intent, so startService delivers it to this service's onHandleIntent. The max
		// age of 0 makes loadPlaylist skip the staleness check and accept any file timestamp.
		Intent intent = new Intent(Radio130961_PlaylistManager.ACTION_LOAD, null,
				callingContext, Radio130961_PlaylistManager.class);
		
		// playlist filename
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		
		// use cached version
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or in error. Status is
	 * set for each case except cancel, where it stays as the caller left it. The
	 * loader is kept in a field so onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if ((loader != null)) {
			try {
				// now is taken before loading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long playlistAgeMillis = (now - loader.timestamp);	// difference in milliseconds
					// A negative age (file stamped in the future) also counts as stale. Example
					// with the default 86,400,000 ms: a file stamped 25 hours ago gives 90,000,000
					// ms, which exceeds the limit, so the file is STALE.
					if (maxAgeMilliSecs > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					// Reached only after the age check, so a stale file is never handed to
					// AudioService.
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);		// notify audio service
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	
	/**
	 * Works from any context and sees the status written by any instance; it returns UNKNOWN when
	 * the key was never written. valueOf throws IllegalArgumentException if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusName = prefs.getString(STATUS_KEY, result.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, reports ERROR_SAVING with that filename and no
	 * id. The save reuses the loader field, which is why onDestroy leaves the loader alone while
	 * the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null 
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the field and the preferences in step. commit writes synchronously, so readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_KEY, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra carries whatever setStatus stored last, so callers set the status before
	 * calling this.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted status rather than the field, so it answers for whichever instance last
	 * wrote it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Create a new playlist manager.
	 */
	public Radio130961_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Radio130961_PlaylistManager");
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise, setting the state to CANCELLED is what
		// loader.isCancelled reports back to loadPlaylist and onHandleIntent.
		if (status != PlaylistStatus.SAVING && 
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loadPlaylist returns, so a cancel overrides whatever status the
				// load set and is reported as CANCELLED_LOADING through an ERROR broadcast.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction(PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load; receivers get the
						// filename and id and fetch the playlist itself through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loaded);
					}
				} else {
					Intent notLoaded = new Intent();
					notLoaded.setAction(PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoaded);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// Expanding works on the playlist already in memory; if there is none, the status
				// becomes ERROR_EXPANDING and the broadcast carries neither filename nor id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					// Resource ids missing from the intent default to 0.
					int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the flag is present and true and the filename is not empty;
					// otherwise the expanded playlist stays in memory only.
					boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before this point skips reading the resources
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the id and name; description, imageUrl, author and
							// link are copied over so the expanded playlist keeps them.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesRes);
								String[] titles = resources.getStringArray(titlesRes);
								String[] descriptions = resources.getStringArray(descriptionsRes);
								String[] trackTypes = resources.getStringArray(trackTypesRes);
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.author = oldPlaylist.author;
								expander.link = oldPlaylist.link;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();						
							}
						}
					}				
					// Checked after expand returns, so a cancel during expansion discards any
					// result and reports CANCELLED_EXPANDING with the old id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// notify audio service about expanded playlist
						AudioService.onPlaylistExpanded(expanded);
						// broadcast expanded playlist
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only once expansion succeeded and was
							// not cancelled.
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// The expanded playlist is passed directly, and the save reports its own
						// PLAYLIST_SAVED or ERROR broadcast after PLAYLIST_EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever the last successful load or expand, or setCurrentPlaylist, left
				// in currentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread for each start, before IntentService queues the
		// intent, so a cancel reaches the job running on the worker thread instead of waiting
		// behind it. stopSelf leads to onDestroy, and the cancel intent still reaches
		// onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
