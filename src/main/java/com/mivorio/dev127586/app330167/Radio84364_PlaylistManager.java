/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. A LOAD intent reads a file through
 * Playlist.PlaylistLoader, turns it away as stale when it is older than the requested age, and
 * otherwise makes it the shared current playlist. EXPAND rebuilds that current playlist from four
 * string-array resources through Playlist.PlaylistExpander and can then save it; SAVE writes the
 * current playlist to a named file. Every status change is stored both in a field and in private
 * shared preferences, so the static readStatus helpers can report progress to other components. A
 * CANCEL intent is acted on in onStartCommand on the main thread rather than waiting its turn in
 * the queue.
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

public class Radio84364_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by the intent action and broadcast names.
	 */
	private static final String ACTIONS_PREFIX = "com.mivorio.dev127586.app330167.Radio84364.";

	/**
	 * Prefix of the intent extra names.
	 */
	private static final String EXTRAS_PREFIX = "com.mivorio.dev127586.app330167.PlaylistManager.";

	/**
	 * Name of the private preferences file holding the last status under the key "STATUS";
	 * setStatus writes it and readStatus reads it.
	 */
	private static final String PREFS_NAME = ACTIONS_PREFIX + "PlaylistManager";

	/**
	 * Static, so the playlist outlives each short-lived service instance and can be read through
	 * getCurrentPlaylist by other classes in the package.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader, expander and cancelled fields are volatile because onStartCommand and onDestroy
	 * touch them on the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status;

	public Radio84364_PlaylistManager() {
		super("Radio84364_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, because only positive ages are
	 * compared. The one-day default in onHandleIntent applies only when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTIONS_PREFIX + "PlaylistManager.action.LOAD");
		loadIntent.setClass(context, Radio84364_PlaylistManager.class);
		loadIntent.putExtra(EXTRAS_PREFIX + "extra.FILENAME", filename);
		loadIntent.putExtra(EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Returns the built playlist only when loading succeeds and the file is fresh enough; a stale,
	 * missing, failed or cancelled load returns null. A cancelled load sets no status here, and
	 * onHandleIntent then reports it through loader.isCancelled().
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {

		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus loadStatus;
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMills = currentTime - loader.timestamp;
					// A negative age means a timestamp in the future, which is also treated as
					// stale. Example: with maxAge 86400000 and a file saved 90000000 ms ago,
					// 90000000 > 86400000 gives STALE and a null result.
					if (maxAge > 0L && (ageMills < 0 || ageMills > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent
						// replaces currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			catch (FileNotFoundException fnfe) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(loadStatus);
			
		}
		return result;
	}
	
	/**
	 * Reads the stored status rather than a service field, so callers get the last status written
	 * even when no service instance exists; with no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	public static String getPrefix() {
		return ACTIONS_PREFIX + "PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio84364_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist or an empty or null filename gives ERROR_SAVING with no file access.
	 * Otherwise the loader field is replaced by a saving loader, and onDestroy checks the SAVING
	 * status so that it does not cancel this loader.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else try {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);			
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
	}

	/**
	 * Always set the status before calling broadcastError, because the error broadcast copies the
	 * current status into its STATUS extra.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRAS_PREFIX + "extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void putStatusPreference(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so a readStatus call made after a broadcast is
				// received sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRAS_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRAS_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRAS_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}		

		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled, so a service stop does not cut off a file
		// write in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();			
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		Intent broadcastIntent = null;

		// The LOAD branch always sends exactly one broadcast: ERROR for a bad filename or a
		// cancellation, PLAYLIST_LOADED with the playlist id, or PLAYLIST_NOT_LOADED carrying the
		// status that loadPlaylist left.
		if ((ACTIONS_PREFIX + "PlaylistManager.action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRAS_PREFIX + "extra.FILENAME");
			final long maxAge = intent.getLongExtra(EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS",
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// cancelled is set by a CANCEL intent in onStartCommand, which can arrive while
			// loadPlaylist is still running.
			if (!cancelled) {
				if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRAS_PREFIX + "extra.FILENAME", filename);
						broadcastIntent.putExtra(EXTRAS_PREFIX + "extra.PLAYLIST_ID", currentPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist, so receivers can tell why no playlist arrived.
					broadcastIntent.putExtra(EXTRAS_PREFIX + "extra.STATUS", status.name());
					broadcastIntent.putExtra(EXTRAS_PREFIX + "extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}			
			}
			else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ((ACTIONS_PREFIX + "PlaylistManager.action.EXPAND").equals(action)) {
			Playlist preProcessed = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on a snapshot of currentPlaylist. If nothing has been loaded yet,
			// the request fails with ERROR_EXPANDING and no playlist id.
			final Playlist original = currentPlaylist;
			if (original != null) {
				String currentPlaylistId = original.id;
				int filesResId = intent.getIntExtra(EXTRAS_PREFIX + "extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRAS_PREFIX + "extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra(EXTRAS_PREFIX + "extra.FILENAME");
				// An empty filename turns off saving even when SAVE_AFTER_EXPANDING is true. A
				// null filename does not, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) == true) ?
						false :	intent.getBooleanExtra(EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				}
				else if (original != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// The expander starts with the original id and title, and the lines below
						// copy the original's description, album, author and image URL, so only
						// the track lists come from the four resource arrays.
						expander = new Playlist.PlaylistExpander(original.id, original.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = original.description;
							expander.album = original.album;
							expander.author = original.author;
							expander.imageUrl = original.imageUrl;
							preProcessed = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancellation during expand() is checked before the result is used, so a partly
				// built playlist never replaces currentPlaylist.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}

				if (preProcessed != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is given the expanded playlist. currentPlaylist is replaced
					// with it just below.
					AudioService.onPlaylistExpanded(preProcessed);
					
					if (preProcessed != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is replaced only after the AudioService call above. The
						// broadcast then carries the expanded playlist's id, which the expander
						// took from the original.
						currentPlaylist = preProcessed;

						broadcastIntent.putExtra(EXTRAS_PREFIX + "extra.PLAYLIST_ID", currentPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
					// first and then PLAYLIST_SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(preProcessed, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}	
		}
		else if ((ACTIONS_PREFIX + "PlaylistManager.action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
		else if ((ACTIONS_PREFIX + "PlaylistManager.action.SAVE").equals(action)) {
			// The SAVE action saves whatever currentPlaylist holds at that moment. If nothing has
			// been loaded, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRAS_PREFIX + "extra.FILENAME");

			savePlaylist(currentPlaylist, filename);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((ACTIONS_PREFIX + "PlaylistManager.action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
