/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it if it is older than a maximum age, and otherwise hands it to
 * AudioService and keeps it in the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist and four string-array resources, then can save it. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static isXxx helpers can query
 * it without a running instance. Cancel runs in onStartCommand on the main thread and marks the
 * loader and expander as cancelled; the worker checks for this after each step.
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

public class Radio156019_PlaylistManager extends IntentService {

	/**
	 * Also the base of every broadcast action, and, without its trailing dot, the name of the
	 * shared preferences file.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev127586.app330167.Radio156019."+"PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Shared preferences
	private static final String SHARED_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);	// all but last .
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance: load and expand replace it, expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	
	// Constructors
	public Radio156019_PlaylistManager() { super("Radio156019_PlaylistManager"); }

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
	 * extra, onHandleIntent applies a one-day limit instead.
	 */
	static Intent buildLoadIntent(Context context, String lastPlaylistFile) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio156019_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, lastPlaylistFile);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	// Private business logic methods
	private Playlist loadPlaylist(final String playlistFile, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before load, so the measured age includes the time spent loading.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFile);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long age = now - loader.timestamp;
					// Example: maxAge 86400000 and a timestamp two days old give an age of
					// 172800000, which is over the limit, so the status is STALE. A timestamp in
					// the future gives a negative age and is also STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.createPlaylist(this);
						// Update status
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing was stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = ctx.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf( settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()) );
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio156019_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Null or empty arguments are rejected before any write. SAVING is set before saving so that
	 * onDestroy leaves this loader running. The save loader replaces any load loader in the field.
	 */
	private void savePlaylist(final Playlist currentPlaylist, final String playlistFile) {
		if (currentPlaylist == null || playlistFile == null || "".equals(playlistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(currentPlaylist);
		if (loader != null) {
			try {
				loader.save(this, playlistFile);
				// Update status and broadcast intent
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFile);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFile, null);
			}
		}
	}

	// Private helper methods
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}	
	
	private void broadcastSaved(final String playlistFile) {
		final Intent broadcastSavedIntent = new Intent();
		broadcastSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastSavedIntent.putExtra(EXTRA_FILENAME, playlistFile);
		broadcastManager.sendBroadcast(broadcastSavedIntent);
	}
	
	private void saveStatusPref(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure occurred; the filename
	 * and ID extras are added only when non-null.
	 */
	private void broadcastError(String playlistFile, String playlistID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This helper and the two below read the persisted status, so they reflect the last step
	 * recorded even if no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		boolean result = false;
		if (readStatus(ctx) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean result = false;
		final PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean result = false;
		final PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	// Overridden base class methods
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress completes. Otherwise a
		// pending or running loader is marked CANCELLED directly.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies when the extra is absent: 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);	// 1 day by default
				if (playlistFile == null || "".equals(playlistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
				final Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);
				// Cancellation is checked after the load, so it overrides a successfully loaded
				// playlist. Either the service flag or a cancelled loader or expander triggers it.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
					return;
				} else if (playlist == null) {
					// The status here may be NOT_FOUND, STALE or ERROR_LOADING. It is ERROR_LOADING
					// if the loader failed without throwing.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		// Stored before broadcasting so receivers calling getCurrentPlaylist get the
	        		// new playlist.
	        		currentPlaylist = playlist;
	        		// Broadcast loaded message
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the whole expansion uses one source, even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				String playlistID = null;
				if (sourcePlaylist != null) {
					playlistID = sourcePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				// An absent extra gives 0, so callers must pass all four resource IDs for
				// getStringArray to find the arrays.
				final int filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Only an empty filename disables the save. A null filename still allows it, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(playlistFile)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				} else if (sourcePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							final String filesArray[] = resources.getStringArray(filesArrayID);
			        		final String titlesArray[] = resources.getStringArray(titlesArrayID);
							final String descriptionsArray[] = resources.getStringArray(descriptionsArrayID);
			        		final String trackTypesArray[] = resources.getStringArray(trackTypesArrayID);
			        		expander.folder = sourcePlaylist.folder;
			        		expander.title = sourcePlaylist.title;
			        		playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// A cancel that arrived during expand() discards its result, even if it built a
				// playlist.
				if (expander != null) {
					if (expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
				}
				if (playlist != null) { // inflated and expanded ok
	        		// Update status
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		currentPlaylist = playlist;
		        		// Broadcast expanded message
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, playlistFile);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The cancel action does nothing on the worker; onStartCommand has already acted
				// on it before queuing.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        }
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * busy instead of waiting in the queue. The cancel intent is still passed to super and queued,
	 * where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
