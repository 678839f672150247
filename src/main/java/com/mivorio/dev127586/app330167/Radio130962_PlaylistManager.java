/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action is the action prefix plus
 * "broadcast." plus a name. Each step's status is kept both in a field and in a private
 * SharedPreferences entry, so static helpers such as readStatus can answer without a service
 * instance. Loading reads a file through a PlaylistLoader and checks its timestamp against a
 * maximum age. Expanding builds a new playlist from the static current playlist plus four
 * string-array resources, and saving writes the current playlist to a file. A cancel intent is
 * handled in onStartCommand before queueing: it sets a flag, cancels the active loader or expander
 * and stops the service.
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

public class Radio130962_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a load intent carries no max-age extra: 86,400,000 ms is 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String PREF_FILE = "com.mivorio.dev127586.app330167.Radio130962.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives any single service instance and is shared with the static accessors.
	 * It is replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; the broadcast helpers read this field, not the
	 * preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Broadcast actions are built as this prefix plus "broadcast." plus a name, e.g.
	 * "...PlaylistManager.broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.";
	}

	public Radio130962_PlaylistManager() {
		super("Radio130962_PlaylistManager");
	}
	
	/**
	 * These checks read the persisted preference, so they reflect the last status written by any
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an intent that starts this service to load a playlist.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Radio130962_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Called from onHandleIntent to load a playlist.
	 * Returns the new playlist on success, null to indicate failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load so that the age does not include the time spent
				// reading.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the header read was cancelled, this returns null and leaves the status as the
				// caller set it; a failed one ends as ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = nowMillis - playlistLoader.timestamp;
					// Worked example: now 10,000, file timestamp 4,000 gives an age of 6,000; with
					// max 5,000 the result is STALE and null is returned. A negative age (a future
					// timestamp) is also STALE unless maxAgeMillis is 0 or less.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// it or stores it as current.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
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
	 * Read the current status preference and return it to the caller.
	 * PlaylistManager uses this preference to keep track of what it's doing.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREF_STATUS)) {
			String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a string that names no constant;
			// setStatus only ever stores name() values.
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING;
		// broadcastError leaves out a null filename.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error status and error broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any loading (unless saving) or expanding still in progress.
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so that a save in progress is not cut short
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called by the framework in response to an intent being sent to the
	 * service which, in this case, will be one of:
	 * - ACTION_LOAD to load a playlist.
	 * - ACTION_EXPAND to expand a playlist.
	 * - ACTION_SAVE to save a playlist.
	 * Progress is reported back via the broadcast mechanism.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation by the service flag, the loader or the expander turns any
					// result into CANCELLED_LOADING, and no loaded/not-loaded broadcast is sent.
					if (!cancelled &&
							((playlistLoader == null) || !playlistLoader.isCancelled()) &&
							((playlistExpander == null) || !playlistExpander.isCancelled())) {

						// Now broadcast the result.
						// It will either be a report that everything worked ok,
						// or an error report if things didn't go too well.
						Intent dataIntent = null;
						if (playlist != null) {
							dataIntent = new Intent();
							dataIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
							dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							dataIntent.putExtra(EXTRA_FILENAME, filename);
							dataIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(dataIntent);
						}
						else {
							dataIntent = new Intent();
							dataIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
							dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: typically STALE, NOT_FOUND or
							// ERROR_LOADING, as set by loadPlaylist.
							dataIntent.putExtra(EXTRA_STATUS, status.name());
							dataIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(dataIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist with the tracks from the given resource arrays.
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot of the static field, so the whole expansion works on one playlist
				// even if setCurrentPlaylist is called meanwhile.
				final Playlist currentPlaylist = Radio130962_PlaylistManager.currentPlaylist;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving; a null filename still enables it,
					// and savePlaylist then ends in ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander constructor takes only id and name, so the rest of
								// the metadata is copied here.
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins even if a playlist was built, so nothing is stored
					// or broadcast as expanded.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Broadcast the expanded playlist.
							Intent dataIntent = new Intent();
							dataIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
							dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio130962_PlaylistManager.currentPlaylist = expandedPlaylist;
							dataIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(dataIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is neither a filename nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist using the filename given as a parameter.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none is, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = Radio130962_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand().
			}
		}
	}

	/**
	 * Handles the "cancel" action as soon as it arrives, before the queued
	 * intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the intent arrives; super still queues
				// the intent, and onHandleIntent ignores it.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf without a start id stops the service, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Set the current status and store it in the preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first so that a broadcast sent right after carries the new status.
		status = newStatus;
		putStatusPref(PREF_STATUS, newStatus);
	}

	/**
	 * Report a successfully saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent dataIntent = new Intent();
		dataIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
		dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
		dataIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(dataIntent);
	}

	/**
	 * Broadcast an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent dataIntent = new Intent();
		dataIntent.setAction(getActionPrefix() + "broadcast." + "ERROR");
		dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included so receivers can tell which kind of failure occurred.
		dataIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			dataIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			dataIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(dataIntent);
	}

		private void putStatusPref(String key, PlaylistStatus status) {
			SharedPreferences preferences = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putString(key, status.name());
					// commit writes synchronously, so readStatus sees the new value as soon as
					// this returns.
					editor.commit();
				}
			}
		}

}
