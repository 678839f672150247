/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread and reports each outcome by local broadcast. onHandleIntent dispatches on the action.
 * LOAD reads a file through Playlist.PlaylistLoader and checks its age. EXPAND builds a new
 * playlist from four resource string arrays with Playlist.PlaylistExpander, seeded from the
 * current playlist. SAVE writes the current playlist. The static currentPlaylist is shared state:
 * EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it. Every status change goes
 * through setStatus, which also persists it, so readStatus can report it without starting the
 * service. CANCEL acts in onStartCommand on the main thread by flagging the running loader or
 * expander.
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

public class Radio144049_PlaylistManager extends IntentService {

	/*
	Intent actions

	Received with Intent.getAction

	action.LOAD				Load an existing playlist
	action.EXPAND			Generate a new playlist from resource arrays
	action.SAVE				Save a playlist
	action.CANCEL			If currently loading or expanding, cancel

	broadcast.PLAYLIST_LOADED	Playlist was loaded
	broadcast.PLAYLIST_NOT_LOADED	Playlist was not loaded (includes status)
	broadcast.PLAYLIST_EXPANDED	New playlist was generated
	broadcast.PLAYLIST_SAVED	Playlist was saved
	broadcast.ERROR				An error has occurred

	Extras

	Received with Intent.getStringExtra

	extra.FILENAME			String; Filename of playlist file to load or to save to
	extra.PLAYLIST_ID		String; Unique id of Playlist that is being expanded or has been expanded
	extra.STATUS			String; Name of the current status, sent with errors

	Received with Intent.getIntExtra

	extra.FILES_RES_ID				Resource id of array of filenames to expand from
	extra.TITLES_RES_ID				Resource id of array of titles to expand from
	extra.DESCRIPTIONS_RES_ID		Resource id of array of descriptions to expand from
	extra.TRACK_TYPES_RES_ID	Resource id of array of track types to expand from

	Received with Intent.getLongExtra

	extra.MAX_AGE_MILLISECS		long: Max age in millisecs. If file older than this, it won't be loaded

	Received with Intent.getBooleanExtra

	extra.SAVE_AFTER_EXPANDING		Save the expanded playlist to extra.FILENAME

	*/

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate and used by every broadcast; LocalBroadcastManager delivers only to
	 * receivers registered in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Radio144049_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio144049_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load a playlist
	 *
	 * @param filename of playlist to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, because any
		// maxAgeMilliSeconds <= 0 accepts a file of any age.
		Intent i = new Intent(ACTION_LOAD, null, context, Radio144049_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(i);
	}

	/**
	 * If a context needs to know the status of the playlist manager, call without starting service
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				// The stored string is always written by saveStatus from status.name(), so valueOf
				// maps it back to the same constant.
				String status = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				retval = PlaylistStatus.valueOf(status);
			}
		}
		return(retval);
	}

	static boolean isExpanding(ContextWrapper context) {
		return(PlaylistStatus.EXPANDING == readStatus(context));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Compares the persisted status, not the service's volatile field, so it works from any
		// component without a service instance.
		PlaylistStatus status = readStatus(context);
		return((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	public static String getActionPrefix() {
		return(ACTION_PREFIX);
	}

	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives each service instance for as long as the process lives.
		return(currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio144049_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, since every broadcast path dereferences
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread with intents queued in order; IntentService can hand in a null
		// intent, which is ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always sends 0,
				// which means no age limit.
				long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
					// Any of three cancel signals counts: the flag set in onStartCommand, the
					// loader's own cancelled state, or a cancelled expander. If one is set, even a
					// successfully loaded playlist is discarded as CANCELLED_LOADING.
					if ((!cancelled) && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful, uncancelled
								// load.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							// status still holds why loadPlaylist returned null (STALE, NOT_FOUND or
							// ERROR_LOADING).
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A missing or empty filename never reaches the loader; broadcastError leaves
					// out the filename extra when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once so that a setCurrentPlaylist call during expansion cannot change the
				// input midway; EXPAND needs a prior LOAD or setCurrentPlaylist.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					String currentPlaylistId = inputPlaylist.id;
					// The default of 0 is never a valid resource id, and Resources.getStringArray
					// throws NotFoundException for it, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With a null filename, !"".equals(null) is true, so the flag can be set;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// from the main thread while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (playlistExpander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the input's folder, author, album
								// and image URL; only the tracks come from the resource arrays.
								playlistExpander.folder = inputPlaylist.folder;
								playlistExpander.author = inputPlaylist.author;
								playlistExpander.album = inputPlaylist.album;
								playlistExpander.imageUrl = inputPlaylist.imageUrl;
								playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// A cancellation during expand outranks any result it returned.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService learns of the new playlist before the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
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
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//nop; handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes effect
	 * while the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping triggers onDestroy; the CANCEL intent is still queued by
				// super.onStartCommand and handled as a no-op.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone so a file write can finish; otherwise a loading
		// or saving loader is marked cancelled. A pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isLoading() || playlistFile.isSaving()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	////////////////////////////////////////////////////////////////////////////

	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		// Returns a playlist only if the file loads, is neither cancelled nor failed, and is fresh
		// enough. If the load is cancelled without failing, status stays LOADING, null is
		// returned, and the caller's cancel check handles it.
		Playlist retval = null;
		// Stored in the field so that onStartCommand and onDestroy can mark it cancelled during
		// load.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Captured before the load so that the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (! playlistFile.isCancelled() && ! playlistFile.hasFailed()) {
					long ageMilliSeconds = now - playlistFile.timestamp;
					// Example with the one-day default of 86400000: a timestamp 2 hours old gives
					// an age of 7200000, which is accepted; 25 hours old is STALE. A future
					// timestamp gives a negative age, which is STALE unless the max is <= 0.
					if (maxAgeMilliSeconds <= 0 || (ageMilliSeconds >= 0 && ageMilliSeconds <= maxAgeMilliSeconds)) {
						retval = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about every fresh load before the caller broadcasts
						// it.
						AudioService.onPlaylistLoaded(retval);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(retval);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy see the save in progress.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		// Reached on invalid arguments or when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first, so a broadcastError that follows reports this status.
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastError(String filename, String currentPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the failure status before calling.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (currentPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// commit writes synchronously, so once setStatus returns, readStatus elsewhere sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	private static final String ACTION_PREFIX = "com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.";
	/**
	 * Shared by saveStatus and readStatus; both must use the same file name and KEY_STATUS.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev127586.app330167.Radio144049.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions, so receivers must use these exact
	 * constants.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// default max age of a loaded playlist file when the intent doesn't specify one (one day)
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	private static Playlist currentPlaylist;

	/**
	 * Set only in onStartCommand and never cleared here, so after a CANCEL, any later LOAD or
	 * EXPAND handled by the same instance is treated as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Volatile because the worker thread writes these and the main thread reads them in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

}
