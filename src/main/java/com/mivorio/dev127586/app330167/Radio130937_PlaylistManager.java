/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so readStatus and the isBusy helpers can
 * check progress from any ContextWrapper. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later expand and save requests read. Cancel requests mark the loader and
 * expander cancelled, and the handlers check those flags after their work returns.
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

public class Radio130937_PlaylistManager extends IntentService {
	// Intent actions.
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	// Intent action broadcasts.
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	// Parameter keys for the intent extras.
	private static final String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
	// Intent extras for playlist expanding task.
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Shared preference file.
	private static final String STATUS_PREF_FILE = "com.mivorio.dev127586.app330167.Radio130937.PlaylistManager";
	private static final String STATUS_PREF_KEY_STATUS = "STATUS";
	// Local broadcast manager.
	private LocalBroadcastManager broadcastManager;

	// Convenience method for creating intent for load request.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio130937_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// loadPlaylist checks age only when this is above zero; an intent without this extra gets
		// a one-day limit in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // No age limit.
		return intent;
	}

	/**
	 * volatile because the main thread (onStartCommand, onDestroy) reads and cancels these while
	 * the worker thread (onHandleIntent) creates and uses them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Radio130937_PlaylistManager() {
		super("Radio130937_PlaylistManager");
	}

	@Override
	public void onDestroy() {
		// Ensure that the asynchronous loader is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Ensure that the asynchronous expander is cancelled.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Loads playlist from the given file.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns a playlist only when the file was read, not cancelled and not too old; every
		// other path returns null, with the status set to NOT_FOUND, ERROR_LOADING or STALE, or
		// left at LOADING on cancel.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// now is taken before reading, so the age is measured from the time the request
			// started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// If opening was cancelled or failed, nothing is read and null is returned; a failure
			// sets ERROR_LOADING, a cancel leaves the status unchanged.
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (!(loader.isCancelled() || loader.hasFailed())) {
				// Example: maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms before now
				// give age 90,000,000, above the limit, so the status becomes STALE and null is
				// returned; a timestamp after now gives a negative age, also STALE.
				long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service hears of the new playlist before onHandleIntent stores it as
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	// Saves playlist to the given file.
	private void savePlaylist(Playlist playlist, String filename) {
		// A rejected request still broadcasts an error carrying ERROR_SAVING, because setStatus
		// runs first and broadcastError reads the status field.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader field, so a cancel arriving now targets this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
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

	/**
	 * Updates the in-memory status and writes it through to preferences; commit() is synchronous,
	 * so other components see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus(STATUS_PREF_KEY_STATUS, value);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_FILE, MODE_PRIVATE);
		// The key is read only when present, so a status that was never written reports UNKNOWN.
		if (prefs != null && prefs.contains(STATUS_PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	// Intent action broadcaster for saved playlist.
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Intent action broadcaster for errors.
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status first, since this extra copies the field at this point;
		// filename and playlist id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Intercept the cancel request and cancel any running loader or expander right away.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also runs onDestroy, which cancels anything still pending or
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
			// createLoadIntent always supplies 0 for no limit.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Any of the three cancel signals wins over the result: even a playlist that was read
			// is dropped and reported as CANCELLED_LOADING.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					setCurrentPlaylist(playlist);
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_FILENAME, filename);
					newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(newIntent);
				} else {
					// Reached for NOT_FOUND, ERROR_LOADING and STALE alike; the status extra tells
					// receivers which one.
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(newIntent);
				}
				return;
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on currentPlaylist, so a load or earlier expand must have completed
			// in this process first.
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// The four extras are array resource IDs; each array is read with getStringArray and
			// handed to the expander.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs a filename other than the empty string; a missing filename passes this
			// test and is then turned into ERROR_SAVING by savePlaylist.
			boolean saveAfterExpanding = !("".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			Resources resources;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist == null || (resources = getResources()) == null
					|| (expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) == null) {
				expandedPlaylist = null;
			} else {
				// The expander was assigned inside the condition above, so a cancel from
				// onStartCommand can reach it while expand runs.
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			}
			// A cancel during expand is checked before the result is used, so a partly built
			// playlist is not stored, broadcast or saved.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// As with loading, the audio service hears of the playlist before it becomes
				// currentPlaylist and is broadcast.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				Playlist newPlaylist = expandedPlaylist;
				if (newPlaylist != null) {
					setCurrentPlaylist(newPlaylist);
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(newIntent);
				}
				if (saveAfterExpanding) {
					// The save runs after the EXPANDED broadcast, so receivers get that first and
					// then a SAVED or error broadcast.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and reports ERROR_SAVING for a null playlist or a
			// null or empty filename.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is done in onStartCommand().
		}
	}

	/**
	 * Static, so the playlist outlives any one service instance and is reachable from other
	 * classes in the process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both busy checks also return true while EXPANDING, as an expand may go on to save.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Prefix of the intent actions and broadcasts.
	public static String getPrefix() {
		// The static action and broadcast strings are computed from this value once, when the
		// class is initialised.
		return "com.mivorio.dev127586.app330167.Radio130937.PlaylistManager.";
	}

	private static Playlist currentPlaylist = null;
}
