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
 * An IntentService that loads, expands and saves the playlist on a worker thread
 * and reports the results through local broadcasts.
 */
public class Radio84362_PlaylistManager extends IntentService {
	/**
	 * Status is persisted here under the key "STATUS", so readStatus and the static is... helpers
	 * can report it without a reference to the running service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev127586.app330167.Radio84362.PlaylistManager";

	/**
	 * The extra containing the status of the playlist (load/expand/save).
	 */
	static final String PARAM_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";

	/**
	 * The action indicating the start of a Load operation.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.action.LOAD";

	/**
	 * The action indicating the start of a save operation.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.action.SAVE";

	/**
	 * The action indicating the start of an Expand operation.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.action.EXPAND";

	/**
	 * The action indicating that the current operation is to be cancelled.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.action.CANCEL";

	/**
	 * The extra containing the name of the file the playlist is loaded from or saved to.
	 */
	private static final String PARAM_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";

	/**
	 * The broadcast action indicating that an operation failed or was cancelled.
	 */
	static final String BROADCAST_ERROR = "com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.ERROR";
	/**
	 * The broadcast action indicating that the playlist has been saved.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * The broadcast action indicating that the playlist has been loaded.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * The broadcast action indicating that the playlist has been expanded.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * The extra containing the ID of the playlist.
	 */
	static final String PARAM_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The action indicating that the playlist was not loaded.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The extra containing the maximum age, in milliseconds, of a saved playlist before it
	 * is considered stale. Zero or less means no limit.
	 */
	private static final String PARAM_MAX_AGE = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The number of milliseconds in a day, used as the default maximum age.
	 */
	private static final long MILLISECONDS_PER_DAY = 24*60*60*1000;

	/**
	 * The extra asking for the expanded playlist to be saved to PARAM_FILENAME. It is ignored when
	 * the file name is empty, and a null file name ends in ERROR_SAVING inside savePlaylist.
	 */
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The extra containing the string-array resource ID of the files used when expanding.
	 */
	private static final String PARAM_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The extra containing the string-array resource ID of the titles matching the files.
	 */
	private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The extra containing the string-array resource ID of the descriptions matching the files.
	 */
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The extra containing the string-array resource ID of the track types matching the files.
	 */
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** The currently loaded Playlist. */
	private static Playlist currentPlaylist;

	/** The expander currently working on the playlist, if any. */
	private volatile Playlist.PlaylistExpander expander;

	/** The loader currently loading or saving the playlist, if any. */
	private volatile Playlist.PlaylistLoader loader;

	/** The current status for the playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Used to send local broadcasts about the playlist. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set once a cancel request has been received.
	 */
	private volatile boolean cancelled;

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Radio84362_PlaylistManager() {
		super("Radio84362_PlaylistManager");
	}

	/**
	 *
	 * @param context The context used when building the intent.
	 * @param fileName The name of the file containing the playlist to be loaded.
	 * @return The intent that can be used to start the loading of the playlist.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio84362_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, fileName);
		// A max age of 0 disables the staleness check, so this load accepts a saved playlist of
		// any age. Without this extra, onHandleIntent falls back to one day.
		intent.putExtra(PARAM_MAX_AGE, 0L);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. The status
	 * records which case it was, except on a cancel, where it stays as set by the caller.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeInMilliseconds) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before readFrom, so time spent reading does not count toward
				// the age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMilliseconds = currentTime - loader.timestamp;

					// With a max age of one day (86,400,000 ms), a file saved 90,000,000 ms ago is
					// stale. A negative age, where savedAt is later than now, is also treated as
					// stale.
					if ((maxAgeInMilliseconds > 0) && ((ageInMilliseconds < 0) || (ageInMilliseconds > maxAgeInMilliseconds))) {
						// Too old!
						setStatus(PlaylistStatus.STALE);
						return loadedPlaylist;
					}

					loadedPlaylist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This is kept separate from ERROR_LOADING so receivers can tell a missing file
				// from an unreadable one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been written yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWraper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWraper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/** The prefix shared by this service's intent actions. */
	public static String getPrefix() {
		return "com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.";
	}

	/**
	 * This is static and therefore shared by every service instance and caller. In this class it
	 * is set only after a successful load or expand.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Radio84362_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null or empty file name writes nothing and reports ERROR_SAVING through the error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The save replaces the loader field, so a cancel request can reach it. onDestroy
			// skips cancelling while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(fileName);
				}
				catch (final IOException exception) {
					exception.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(fileName, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void sendSavedBroadcast(final String fileName) {
		Intent answer = new Intent();
		answer.setAction(BROADCAST_PLAYLIST_SAVED);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(PARAM_FILENAME, fileName);
		broadcastManager.sendBroadcast(answer);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(key, status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	private void sendErrorBroadcast(final String fileName, final String playlistId) {
		Intent answer = new Intent();
		answer.setAction(BROADCAST_ERROR);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status before calling, because the broadcast carries this.status.
		answer.putExtra(PARAM_STATUS, this.status.name());

		if (fileName != null) {
			answer.putExtra(PARAM_FILENAME, fileName);
		}
		if (playlistId != null) {
			answer.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(answer);
	}

	static Playlist getCurrentPlaylist() {
		return Radio84362_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers are based on the persisted status, so they work without a running service
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);

		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);

		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any intent is handled, because every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops any loader or expander still working before the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Stop all of the background tasks.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			// This is reached only when not saving, so an in-progress save finishes while a
			// pending or running load is marked cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the worker thread and broadcasts the results.
	 *
	 * @param intent The Intent that contains the command for the playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the file name is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(PARAM_FILENAME);
				// A missing extra means one day. createLoadIntent always passes 0, which disables
				// the age check.
				final long maxAge = intent.getLongExtra(PARAM_MAX_AGE, MILLISECONDS_PER_DAY);

				if ((fileName != null) && (!"".equals(fileName))) {
					final Playlist playlist = loadPlaylist(fileName, maxAge);

					// A cancel from any source wins over a loaded result. The playlist is then
					// discarded and currentPlaylist is left unchanged.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// The playlist has been loaded - notify any interested components.
							final Intent answer = new Intent();
							answer.setAction(BROADCAST_PLAYLIST_LOADED);
							answer.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before broadcasting, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							answer.putExtra(PARAM_FILENAME, fileName);
							answer.putExtra(PARAM_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(answer);
						}
					}
					else {
						// The playlist was not loaded, so notify any interested components.
						final Intent answer = new Intent();
						answer.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						answer.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carried here is STALE, NOT_FOUND or ERROR_LOADING.
						answer.putExtra(PARAM_STATUS, status.name());
						answer.putExtra(PARAM_FILENAME, fileName);
						broadcastManager.sendBroadcast(answer);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist and send it as a broadcast.
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist left by an earlier load or by
				// setCurrentPlaylist. Without one, it ends in ERROR_EXPANDING with no playlist ID.
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand != null) {
					Playlist playlist = null;
					String playlistId = playlistToExpand.id;
					// All four extras must name string-array resources, and each is read with
					// getStringArray below.
					int fileResourceId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					int audioTypesResourceId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(PARAM_FILENAME);
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this intent was handled skips expansion
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before building, so
							// onStartCommand or onDestroy can cancel it mid-build.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] listNames = resources.getStringArray(fileResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] audioTypes = resources.getStringArray(audioTypesResourceId);

								// This metadata is copied so the expanded playlist keeps the
								// description, artwork, author and category of the original.
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;

								playlist = expander.expand(listNames, titles, descriptions, audioTypes).build();
							}
						}
					}

					// This is checked after build(), so the result of a cancelled expansion is
					// dropped.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// The playlist has been expanded - notify any interested components.
							final Intent answer = new Intent();
							answer.setAction(BROADCAST_PLAYLIST_EXPANDED);
							answer.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							answer.putExtra(PARAM_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(answer);
						}

						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and replaces it with ERROR_SAVING when there is
				// no current playlist or file name.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PARAM_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Called when the service is started or called with startService().
	 *
	 * @param intent The intent with the details of how the service should react.
	 * @param flags Flags about how to start.
	 * @param startId A unique integer representing this specific request to start.
	 * @return The start return mode.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, while the worker handles queued intents one at a
		// time. Handling cancel here lets it reach the running operation instead of waiting in the
		// queue.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Volatile, so the worker thread sees the flag without locking. Nothing in this class
			// resets it.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		// The cancel intent is still queued by super.onStartCommand and does nothing when it
		// reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
