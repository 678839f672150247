/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast and storing a PlaylistStatus in shared preferences so other components can
 * poll it through readStatus and the isXxx helpers. The loaded or expanded playlist lives in the
 * static currentPlaylist, and receivers get only its id. EXPAND and SAVE work on whatever that
 * field holds, so a LOAD or setCurrentPlaylist call must come first. A cancel intent is caught in
 * onStartCommand on the main thread. It sets the volatile cancelled flag and marks the current
 * loader and expander cancelled, and onHandleIntent checks these after its long calls.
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

public class Radio183385_PlaylistManager
    extends IntentService {

	// ----------------------------------------------------------------
	// Attributes

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader from the most recent load or save, replaced on each call, so onStartCommand and
	 * onDestroy can flip its state to CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Expander from the most recent EXPAND, kept in a field so a cancel arriving mid-expansion can
	 * reach it.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set only by a cancel intent and checked by LOAD and EXPAND.
	 */
	private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives this service instance and is shared with other classes
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// ----------------------------------------------------------------
	// Construction

	public Radio183385_PlaylistManager() {
        super("Radio183385_PlaylistManager");
	}

	// ----------------------------------------------------------------
	// Methods

	@Override
	public void onCreate() {
		super.onCreate();
        // Every branch of onHandleIntent broadcasts, so this must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the loader is left alone so a save in progress is not marked
	 * cancelled. Otherwise a loader that is loading or saving is marked CANCELLED, and a pending
	 * or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isLoading() || playlistStore.isSaving()) {
					playlistStore.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistBuilder != null
			&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
				playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. buildLoadIntent passes 0, which
				// turns the age check off.
				long maxAge =
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				Playlist playlist = null;
				// A null or empty name skips loading and reports ERROR_LOADING. A null filename is
				// then left out of the broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist returned after a
					// cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelled
						|| (playlistStore != null && playlistStore.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(
	                        	BROADCAST_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(
	                        	Intent.CATEGORY_DEFAULT);
	                        // The playlist is published before the broadcast because receivers get
	                        // only its id and must fetch it with getCurrentPlaylist.
	                        currentPlaylist = playlist;
	                        broadcastIntent.putExtra(
	                        	EXTRA_FILENAME, filename);
	                        broadcastIntent.putExtra(
		                            EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel. The status it
						// set (NOT_FOUND, STALE, ERROR_LOADING, or LOADING left as is) tells
						// receivers why.
						final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                        	BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(
                        	Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                        	EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(
                        	EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot so a setCurrentPlaylist call during expansion does not change
				// the source.
				final Playlist startPlaylist = currentPlaylist;
				if (startPlaylist != null) {
					final String initialPlaylistId = startPlaylist.id;
					// Callers must supply all four array ids. A missing one is 0, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the boolean extra and a name other than "". A null name passes
					// this test but then makes savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename)
						&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist playlist;
					// An earlier cancel stops EXPAND before any work, leaving currentPlaylist
					// unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startPlaylist.id);
						return;
					} else if (startPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							String[] files = null;
							String[] titles = null;
							String[] typens = null;
							String[] months = null;
							// The expander is stored in the field before the slow expand so
							// onStartCommand can cancel it.
							playlistBuilder = new Playlist.PlaylistExpander(
									startPlaylist.id, startPlaylist.name);
							if (playlistBuilder != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								typens = resources.getStringArray(descriptionsResId);
								months = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistBuilder;
								expander.author = startPlaylist.author;
								expander.album = startPlaylist.album;
								expander.category = startPlaylist.category;
								// The arrays go in as files, titles, descriptions (typens) and
								// track types (months), matching the extras they were read from.
								playlist = expander
										.expand(files, titles, typens, months)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// An expander cancelled during expand wins over any playlist it produced.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before currentPlaylist is replaced
						// and before receivers hear of it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(
	                        	BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = playlist;
	                        broadcastIntent.putExtra(
		                            EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, initialPlaylistId);
					}
				} else {
					// With no current playlist the error carries neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. A null playlist or an empty name yields
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a worker that is
	 * busy with an earlier intent. The cancel intent is still passed to super and queued, where
	 * onHandleIntent ignores it.
	 */
	@Override
    public int onStartCommand(final Intent intent, final int flags,
    		final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                	playlistStore.state =
                		Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                	playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status is also persisted so readStatus in other components sees the same value as this
     * instance.
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    /**
     * Each save wraps the playlist in a fresh loader held in playlistStore so a cancel can reach
     * it. IOException becomes ERROR_SAVING with the filename in the broadcast.
     */
    private void savePlaylist(final Playlist playlist,
    		final String saveAsFilename) {
		if (playlist != null
			&& saveAsFilename != null
			&& !"".equals(saveAsFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(
						this, saveAsFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveAsFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveAsFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAsFilename, null);
		}
    }

	/**
	 * Returns a playlist only when the file loads and passes the age check (FRESH). Every other
	 * outcome returns null, and the status records why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Read before loading, so age is measured from the moment loading began.
				final long now = System.currentTimeMillis();
				playlistStore.load(
					this, filename);
				// A cancelled load leaves the status at LOADING. The caller detects the cancel and
				// reports CANCELLED_LOADING.
				if (playlistStore.isCancelled()) {
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - playlistStore.timestamp;
					// maxAge 0 or below skips the check. With the default one day, a file saved 25
					// hours ago, or with a timestamp in the future, is STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is its own status so receivers can tell it apart from a read
				// failure.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
        intent.setAction(
        	BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name is always included. Filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		Intent intent = new Intent();
        intent.setAction(
        	BROADCAST_ERROR);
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

	/**
	 * commit writes synchronously, so the new status is visible to readStatus as soon as setStatus
	 * returns.
	 */
	private void saveStatus(final String name, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
			PREFS_PLAYLIST_STATUS, Context.MODE_PRIVATE);
		if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString(name, value.name());
		        editor.commit();
	        }
		}
	}

	// ----------------------------------------------------------------
	// Static Methods

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			PREFS_PLAYLIST_STATUS, Context.MODE_PRIVATE);
		if (prefs != null) {
	        if (prefs.contains(PREF_STATUS)) {
	        	status = PlaylistStatus.valueOf(prefs
	        		.getString(
	        			PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	        }
		}
		return status;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status rather than a service instance, so any component
	 * holding a ContextWrapper can call them.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	// ----------------------------------------------------------------
	// Constants

	// ----------------------------
	// Actions

	private static final String ACTION_PREFIX =
		"com.mivorio.dev127586.app330167.Radio183385.PlaylistManager.";

	static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	/**
	 * An explicit intent for this service with max age 0, so a saved file of any age loads.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
			Radio183385_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	// ----------------------------
	// Broadcasts

	private static final String BROADCAST_PREFIX =
		ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	// ----------------------------
	// Broadcast Parameters

	private static final String EXTRA_PREFIX =
		"com.mivorio.dev127586.app330167.PlaylistManager.extra.";

	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";

	// ----------------------------------------------------------------
	// Preferences

	private static final String PREFS_PLAYLIST_STATUS =
		"com.mivorio.dev127586.app330167.Radio183385.PlaylistManager";

	// Values: name(PlaylistStatus)
	private static final String PREF_STATUS = "STATUS";

	/**
	 * 1000*60*60*24 = 86,400,000, which fits in an int, so the int multiplication does not
	 * overflow before widening to long.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;
}
