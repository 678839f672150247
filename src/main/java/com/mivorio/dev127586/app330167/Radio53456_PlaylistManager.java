/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, chosen by the intent action, and reports each outcome as a local broadcast. The
 * broadcast carries the file name, the playlist id or the status name. Every state change goes
 * through setStatus, which keeps the volatile field and a SharedPreferences entry in step, so
 * static readers such as isExpanding can check progress from any ContextWrapper without a service
 * instance. A load stores its result in the static currentPlaylist, and expand and save both work
 * on whatever currentPlaylist holds, so a load or setCurrentPlaylist must come first. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through the volatile
 * cancelled flag and the loader and expander states.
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
 * This class is the background worker thread for loading, expanding and saving playlists.
 */
public class Radio53456_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.mivorio.dev127586.app330167.Radio53456.PlaylistManager.";
	/**
	 * Name of the SharedPreferences file that saveStatus writes and readStatus reads; both must
	 * use the same name for the static status queries to work.
	 */
	private static final String PLAYLIST_MANAGER_SETTINGS_KEY = "com.mivorio.dev127586.app330167.Radio53456.PlaylistManager";
	/**
	 * Extras use their own namespace, separate from PREFIX, which builds the action and broadcast
	 * names.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev127586.app330167.PlaylistManager.extra.";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Holds the status of this instance only; the starting UNKNOWN is not persisted until the
	 * first setStatus call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives a service instance, which IntentService stops once its
	 * queue is empty; later expand and save requests in a new instance still find it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only on the main thread in onStartCommand and never reset, so every later load or expand
	 * handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio53456_PlaylistManager() {
		super("Radio53456_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {

		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;

	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string is always written with
	 * name(), so valueOf can map it back to the enum.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			ret = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; a load intent without this
	 * extra falls back to 24 hours, which is 86,400,000 ms.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio53456_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the loader is left alone, so a save that is running is not marked
	 * cancelled; an expander that is running or pending is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the request it is meant to stop. The intent still goes to super
	 * and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A load counts as good only when none of the three cancel sources is set; the
					// expander checked here may be left over from an earlier expand in the same
					// instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist == null) {
							final Intent statusIntent = new Intent();
							statusIntent.setAction(PLAYLIST_NOT_LOADED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the loader was
							// cancelled.
							statusIntent.putExtra(EXTRA_STATUS, status.name());
							statusIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(statusIntent);
						} else {
							if (playlist != null) {
								final Intent statusIntent = new Intent();
								statusIntent.setAction(PLAYLIST_LOADED);
								statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								statusIntent.putExtra(EXTRA_FILENAME, filename);
								statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(statusIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
				} else {
					// Reached when the file name is null or empty; no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist load = currentPlaylist;
				Playlist expanded = null;
				if (load != null) {
					final String playlistId = load.id;
					// Any missing resource id extra defaults to 0.
					final int urlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int nameResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (!cancelled) {
						if (load != null) {
							final Resources res = getResources();
							if (res != null) {
								// Kept in the field, not a local, so onStartCommand and onDestroy
								// can cancel it while expand runs.
								expander = new Playlist.PlaylistExpander(load.id, load.title);
								if (expander != null) {
									final String[] files = res.getStringArray(urlsResId);
									final String[] names = res.getStringArray(nameResId);
									final String[] descriptions = res.getStringArray(descResId);
									final String[] types = res.getStringArray(typesResId);
									final Playlist.PlaylistExpander playlistExpander = expander;
									playlistExpander.author = load.author;
									playlistExpander.imageUrl = load.imageUrl;
									playlistExpander.album = load.album;
									playlistExpander.category = load.category;
									// The four resource arrays are passed in together, and author,
									// image URL, album and category are copied from the loaded
									// playlist before the new one is built.
									expanded = playlistExpander.expand(files, names, descriptions, types).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, load.id);
						return;
					}
					// Checked after expand returns, because a cancel that arrives during expansion
					// shows up only in the expander state.
					if (expander == null || !expander.isCancelled()) {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told about the expanded playlist before
							// currentPlaylist is replaced by it.
							AudioService.onPlaylistExpanded(expanded);

							if (expanded != null) {
								final Intent statusIntent = new Intent();
								statusIntent.setAction(PLAYLIST_EXPANDED);
								statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								statusIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(statusIntent);
							}
							if (save) {
								// Status then moves from EXPANDED to SAVING and ends as SAVED or
								// ERROR_SAVING, each with its own broadcast.
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on any failure and leaves the reason in status. The time is read before
	 * loading, so time spent loading does not count toward the age. Example: maxAge 86,400,000 and
	 * a timestamp 90,000,000 ms before now gives an age above the limit, so the result is STALE
	 * and null. A timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAge = now - loader.timestamp;
					// A max age of zero or less means the playlist never goes stale
					if (!(maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Callers set the status before they broadcast, so the EXTRA_STATUS that sendError reads
	 * matches the outcome.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	/**
	 * A new loader that wraps the playlist replaces the field, so a cancel that arrives now marks
	 * the save loader. An invalid argument or an IOException falls through to ERROR_SAVING, and
	 * only success returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	private void sendPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit blocks until the write finishes, which is acceptable here because every
				// setStatus call runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name; the file name and the playlist id are added only
	 * when they are non-null, so receivers must allow either one to be missing.
	 */
	private void sendError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
