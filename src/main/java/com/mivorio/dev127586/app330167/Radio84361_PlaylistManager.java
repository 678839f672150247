/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, or saves it, all on its single worker thread, and reports each result as a local
 * broadcast. Each step records a status through setStatus. That status goes into a volatile field
 * and also into private SharedPreferences, so the static readStatus helpers can query it from any
 * ContextWrapper. The result of a LOAD or EXPAND is kept in the static currentPlaylist, which
 * EXPAND and SAVE then read. EXPAND therefore fails with ERROR_EXPANDING until a LOAD succeeds or
 * setCurrentPlaylist is called. CANCEL is handled on the main thread in onStartCommand, which
 * marks the running loader and expander cancelled.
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
 * A simple helper service that loads and expands (complex) playlists on a background thread.
 */
public class Radio84361_PlaylistManager extends IntentService {
	/**
	 * Base for every action and broadcast string below, and also the name of the SharedPreferences
	 * file that holds the status.
	 */
	private static final String ACTION_PREFIX =	"com.mivorio.dev127586.app330167.Radio84361.PlaylistManager";	
	private static final String CLASS_NAME = "Radio84361_PlaylistManager";
	
	// BROADCASTS (outgoing)
	// $ACTION_PREFIX.broadcast.ERROR
	// $ACTION_PREFIX.broadcast.PLAYLIST_LOADED
	// $ACTION_PREFIX.broadcast.PLAYLIST_NOT_LOADED
	// $ACTION_PREFIX.broadcast.PLAYLIST_EXPANDED
	// $ACTION_PREFIX.broadcast.PLAYLIST_SAVED
	
	// INTENT FILTERS (incoming)
	// $ACTION_PREFIX.action.LOAD
	// $ACTION_PREFIX.action.EXPAND
	// $ACTION_PREFIX.action.SAVE
	// $ACTION_PREFIX.action.CANCEL

	// EXTRAS (broadcast or intent)

	// Optional. The filename of the playlist, a String.
	// Broadcast if PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, ERROR
	// Intent if action is LOAD, SAVE, EXPAND
    private static final String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";

	// Optional. The ID of the playlist, a String.
	// Broadcast if PLAYLIST_LOADED, PLAYLIST_EXPANDED, ERROR
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";

	// Required. An enum value, a String.
	// Broadcast if PLAYLIST_NOT_LOADED, ERROR
	public static final String EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
	
	// Optional. The max age that a cached file can be to be considered fresh enough,
	// a Long (millisecs). Defaults to 24 hours.
	// Intent if action is LOAD
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// String array resource IDs used to expand the playlist, ints.
	// Intent if action is EXPAND
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Optional. Whether the expanded playlist is saved afterwards, a boolean.
	// Intent if action is EXPAND
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// These values are used as actions for our incoming intent filters
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String ACTION_ERROR =	BROADCAST_PREFIX + ".ERROR";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

	// The currently available playlist
	private static Playlist currentPlaylist = null;
	
    private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread by setStatus, and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and not cleared afterwards, so later LOAD and EXPAND requests in
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the expander or loader most recently created by onHandleIntent, so that the
	 * main-thread cancel paths can reach the one in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	public Radio84361_PlaylistManager() {
		super(CLASS_NAME);
	}

	private static final String SHARED_PREFS_NAME = ACTION_PREFIX;

	private static final String STATUS = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	/**
	 * commit() writes synchronously, so another component calling readStatus right after sees the
	 * new value.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
			SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}		
	}

	/**
	 * Returns UNKNOWN when the key has never been written. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
			SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				final String statusStr =
					prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				res = PlaylistStatus.valueOf(statusStr);
			}
		}		
		return res;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus episodeManagerStatus = readStatus(cw);
		boolean res = (episodeManagerStatus == PlaylistStatus.LOADING ||
			episodeManagerStatus == PlaylistStatus.EXPANDING);
		return res;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus episodeManagerStatus = readStatus(cw);
		boolean res = (episodeManagerStatus == PlaylistStatus.SAVING ||
			episodeManagerStatus == PlaylistStatus.EXPANDING);
		return res;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent res = new Intent(ACTION_LOAD, null, context, Radio84361_PlaylistManager.class);
		res.putExtra(EXTRA_FILENAME, fileName);
		res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return res;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {		
		currentPlaylist = playlist;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the object writing the file, so it is left to finish; the
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
				(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();		
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL can stop a request
		// that is still inside onHandleIntent. The intent is still passed to super, and it reaches
		// onHandleIntent, where it does nothing.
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
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 * 
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFilename =
				intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = 
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l /* 24 hours */);
			// A null name gives an error broadcast without EXTRA_FILENAME, because broadcastError
			// skips null values; an empty name is sent as "".
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
			
			// Cancellation is checked only after loading has returned; an expander cancelled
			// during an earlier EXPAND also counts.
			if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
			} else {
				// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					Intent res = new Intent();
					res.setAction(ACTION_PLAYLIST_NOT_LOADED);
					res.addCategory(Intent.CATEGORY_DEFAULT);
					res.putExtra(EXTRA_STATUS, status.name());				
					res.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(res);
				} else {
					if (playlist != null) {						
	
						// Launch a broadcast here
						Intent res = new Intent();
						res.setAction(ACTION_PLAYLIST_LOADED);
						res.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when a load succeeds, so a failed load
						// keeps the previous playlist.
						currentPlaylist = playlist;
						res.putExtra(EXTRA_FILENAME, playlistFilename);
						res.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(res);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot of the playlist at the start, so that error broadcasts carry its id even if
			// currentPlaylist changes meanwhile.
			final Playlist origCurrentPlaylist = currentPlaylist;
			if (origCurrentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String origCurrentPlaylistId = origCurrentPlaylist.id;
			// All four resource ids default to 0 when missing. getStringArray throws
			// Resources.NotFoundException for an id it cannot resolve, so the caller must supply
			// all four.
			final int playlistResId = intent.getIntExtra(
				EXTRA_FILES_RES_ID, 0);
			final int playlistTitlesResId = intent.getIntExtra(
			EXTRA_TITLES_RES_ID, 0);
			final int playlistDescriptionsResId = intent.getIntExtra(
			EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int playlistTrackTypesResId = intent.getIntExtra(
			EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
			
			// "".equals(null) is false, so a null filename still passes this test; savePlaylist
			// then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(playlistFile)) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
					false);

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origCurrentPlaylistId);
				return;
			} else {
				final Resources res = getResources();
				if (res != null) {
					// The expanded playlist keeps the original id, title, description, author,
					// image URL and link; only its tracks come from the resource arrays.
					expander = new Playlist.PlaylistExpander(
						origCurrentPlaylist.id, origCurrentPlaylist.title);
					if (expander != null) {			
						final String[] playlistFiles = res.getStringArray(playlistResId);
						final String[] playlistTitles = res.getStringArray(playlistTitlesResId);
						final String[] playlistDescriptions = res.getStringArray(playlistDescriptionsResId);
						final String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesResId);						
	
						expander.description = origCurrentPlaylist.description;
						expander.author =  origCurrentPlaylist.author;
						expander.imageUrl =  origCurrentPlaylist.imageUrl;						
						expander.link =  origCurrentPlaylist.link;						
						
						playlist = expander.expand(playlistFiles, playlistTitles,
							playlistDescriptions, playlistTrackTypes).build();
					}
				}
			}
			// The expander may have been cancelled from the main thread while expand() was
			// running.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origCurrentPlaylistId);
				return;
			}						
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);										
				// AudioService gets the expanded playlist, which also replaces currentPlaylist
				// below.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					// Launch a broadcast here
					Intent res = new Intent();
					res.setAction(ACTION_PLAYLIST_EXPANDED);
					res.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					res.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(res);
				}
				
				// Saving overwrites the EXPANDED status with SAVED or ERROR_SAVING, so readers of
				// the status see the outcome of the save, not of the expansion.
				if (saveAfterExpanding) {
					savePlaylist(playlist, playlistFile);				
				}
			} else {			
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// We will pass whatever playlist ID we found
				broadcastError(null, origCurrentPlaylistId);				
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE always writes whatever currentPlaylist holds at this moment; if it is null,
			// savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, playlistFile);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do
		}			
	}

	/**
	 * Replaces the loader field with one wrapping the playlist. Because the status is SAVING at
	 * that point, onDestroy does not cancel this loader.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if (playlist == null || playlistFile == null ||
			"".equals(playlistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
			return;				
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		boolean saved = false;
		// Only IOException is caught here; in that case saved stays false, and the status becomes
		// ERROR_SAVING with an error broadcast.
		try {
			loader.save(this, playlistFile);
			saved = true;
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}

		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistFile);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		}		
	}
	
	/**
	 * The field is set before the preferences are written, because broadcastError and the
	 * NOT_LOADED broadcast read the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		writeStatus(STATUS, newStatus);
	}
	
	/**
	 * Returns null and leaves ERROR_LOADING, STALE or NOT_FOUND in status. When the loader was
	 * cancelled, status stays LOADING, and onHandleIntent then reports the cancellation.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
		Playlist res = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return res;
		}
		
		try {
			// The age is measured from before the load, so the time spent reading the file does
			// not count towards it.
			final long startTime = System.currentTimeMillis();
			loader.load(this, playlistFile);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return res;
			}

			// For example, with startTime 1,000,000,000 and a timestamp of 900,000,000, fileAge is
			// 100,000,000, which exceeds 86,400,000, so the file is STALE. A timestamp later than
			// startTime gives a negative age and is also treated as stale.
			final long fileAge = startTime - loader.timestamp;			
			if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {				
				setStatus(PlaylistStatus.STALE);
				return res;
			}
			res = loader.createPlaylist(this);		
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified before onHandleIntent sends PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(res);			
		} catch (FileNotFoundException fnfex) {
			// This catch must come before the IOException catch, because FileNotFoundException is
			// a subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return res;
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent res = new Intent();
		res.setAction(ACTION_PLAYLIST_SAVED);
		res.addCategory(Intent.CATEGORY_DEFAULT);
		res.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(res);
	}
	
	/**
	 * EXTRA_STATUS is taken from the status field, so every caller sets the failure status before
	 * calling this.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent res = new Intent();
		res.setAction(ACTION_ERROR);
		res.addCategory(Intent.CATEGORY_DEFAULT);
		res.putExtra(EXTRA_STATUS, status.name());				
		if (playlistFilename != null) {
			res.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			res.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(res);		
	}
}
