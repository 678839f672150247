/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each phase is recorded as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static readers. Results go out as
 * local broadcasts carrying the file name, the playlist id or the status name. The loaded or
 * expanded playlist lives in a static field shared across instances: an expand request works on
 * whatever an earlier load left there, and a save writes it out. Cancel requests are handled on
 * the main thread in onStartCommand, which flags the loader, the expander and a cancelled flag
 * that the worker checks after each step.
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

public class Radio113699_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the last status under KEY_STATUS; readStatus
	 * opens the same file, so writer and readers must use this one name.
	 */
	private static final String PREFS_KEY = "com.mivorio.dev127586.app330167.Radio113699.PlaylistManager";

	/**
	 * Written on the worker thread and read from main-thread callbacks and broadcast helpers,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel request and never reset in this class, so any later request handled by
	 * the same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance; it is replaced by successful load and expand
	 * broadcasts and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio113699_PlaylistManager() {
		super("Radio113699_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() ||
                loader.isSaving())) {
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
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (24 * 60 * 60 * 1000 = 86,400,000 ms); buildLoadIntent
                // passes 0, which turns off the age check in loadPlaylist.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty file name reports ERROR_LOADING and returns before any loader is
				// created.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Cancellation is checked after the load returns, so a cancel that arrives
				// mid-load wins even if a playlist was produced.
				if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					broadcastPlaylistLoaded(fileName, playlist);
				} else {
					// A null playlist without a cancel means loadPlaylist already set STALE,
					// NOT_FOUND or ERROR_LOADING; that status name travels in the broadcast.
					broadcastPlaylistNotLoaded(fileName);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the loaded playlist into a full playlist.
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion uses the playlist held in the static field, not anything carried in
				// the intent.
				Playlist loadedPlaylist = currentPlaylist;
                String playlistId = null;
				Playlist playlist = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // Each of the four array ids defaults to 0 when its extra is missing, so the
                    // caller must supply all of them.
                    int trackFilesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescrArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this test; in that case savePlaylist later
                    // rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (loadedPlaylist != null) {
                        // expand the playlist
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(trackFilesArrayResId);
                                String[] trackTitles = resources.getStringArray(trackTitlesArrayResId);
                                String[] trackDescr = resources.getStringArray(trackDescrArrayResId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                                // Folder and title are copied onto the expander before expand, so
                                // the built playlist keeps them.
                                expander.folder = loadedPlaylist.folder;
                                expander.title = loadedPlaylist.title;
                                playlist = expander.expand(trackFiles, trackTitles, trackDescr, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand can flag the expander while expand is running,
                    // so the result is discarded if that happened.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before any save;
                        // broadcastPlaylistExpanded also replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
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
				// Save the currently loaded playlist
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; a null playlist or file name ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Interrupt any ongoing playlist operation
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
		// Calling super still queues the cancel intent for onHandleIntent, where that action does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// Returns null if the saved playlist is older than maxAgeMs (when positive) or could not be loaded.
	private Playlist loadPlaylist(final String filename, long maxAgeMs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return p;
		}
		try {
            // Time is taken before load(), so time spent loading does not count toward the
            // age.
            long now = System.currentTimeMillis();
			loader.load(this, filename);
			// The age check applies only to a load that finished, meaning it was neither cancelled
			// nor still running.
			if (!loader.isCancelled() && !loader.isRunning()) {
                long age = now - loader.timestamp;
                // Example: with maxAgeMs 86,400,000 and a timestamp 25 hours old, age is
                // 90,000,000, so the status is STALE and p stays null. A timestamp in the future
                // (negative age) is also STALE, and maxAgeMs 0 skips the check.
                if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    p = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// is reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced with a loader wrapping p, so onDestroy and cancel now act on
			// this save.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// Reached for invalid arguments or an IOException; success returns early above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; otherwise returns the stored enum name
	 * converted back to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

    static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

    /**
     * These helpers read the persisted status, so they reflect the last phase any service instance
     * recorded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is set only when a non-null playlist is broadcast, so a later
			// expand or save sees it.
			currentPlaylist = p;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status is always included; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

	/**
	 * Prefix shared by all four action strings and returned by getActionPrefix.
	 */
	private static final String PREFS_ACTIONS = "com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.";
	private static final String ACTION_LOAD = PREFS_ACTIONS + "action.LOAD";
	private static final String ACTION_EXPAND = PREFS_ACTIONS + "action.EXPAND";
	private static final String ACTION_SAVE = PREFS_ACTIONS + "action.SAVE";
	private static final String ACTION_CANCEL = PREFS_ACTIONS + "action.CANCEL";
	private static final String KEY_STATUS = "STATUS";

	private static final String EXTRA_PREFIX = "com.mivorio.dev127586.app330167.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	public static String getActionPrefix() {
		return PREFS_ACTIONS;
	}

	static Intent buildLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio113699_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
}
