/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, handling one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent picks a branch
 * by the intent's action. Each branch records its progress through setStatus, which keeps the
 * status in a volatile field for broadcast extras and commits it to a private SharedPreferences
 * file that the static getStatus, isLoading, isSaving and isExpanding read from any context. The
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then
 * work on, so a LOAD or setCurrentPlaylist has to come first. CANCEL is acted on in
 * onStartCommand, on the main thread, so it can reach a load or expansion that is already running.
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

public class Radio183386_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each load and each save replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus; broadcastNotLoaded and broadcastError send its
     * name, and onDestroy leaves the loader alone while it is SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance of the service and by callers through getCurrentPlaylist and
     * setCurrentPlaylist; broadcastLoaded and broadcastExpanded replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD branch checks it after loading, and
     * the EXPAND branch checks it before expanding.
     */
    private volatile boolean cancelled;

    public Radio183386_PlaylistManager() {
        super("Radio183386_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for the given file with a max age of 0, so a saved playlist of any age
     * is accepted.
     */
    static Intent createIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio183386_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, (long)0);

        return intent;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(DIAG_PREF_KEY, MODE_PRIVATE);
        if(sp != null)
            if(sp.contains(STATUS_KEY))
                status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
     * methods return true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Every action and broadcast name below starts with this prefix; for example, LOAD_ACTION is
	 * this prefix followed by action.LOAD.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev127586.app330167.Radio183386.PlaylistManager.";
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When status is SAVING the loader is skipped, so a write in progress is not cancelled
        // when the service is destroyed; otherwise a loading or saving loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Only a pending or running expansion is cancelled; a finished expander is left as it is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                Playlist pl = null;
                String filename = null;

                // Stored first, so isLoading reports true while the file is being read.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(FILENAME_EXTRA);
                long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, MAX_AGE_DEFAULT);

                // A null or empty filename skips loading and reports ERROR_LOADING; when the
                // filename is null the error broadcast carries no filename extra.
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAge);

                    // A result counts only if neither a CANCEL intent nor the loader or expander
                    // was cancelled; otherwise the status becomes CANCELLED_LOADING, even when a
                    // playlist came back.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // A null playlist here goes out in the not-loaded broadcast with the
                        // status that loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        if (pl != null)
                            broadcastLoaded(filename, pl);
                        else
                            broadcastNotLoaded(filename);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                Playlist pl = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist is current; with none set it fails at once
                // with ERROR_EXPANDING and no ids.
                Playlist current = getCurrentPlaylist();
                if (current != null) {
                    String plid = current.id;

                    // Each array resource id defaults to 0 when its extra is absent.
                    int allFilesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int allTitlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int allDescriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int allTrackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A missing filename still passes this test, because "".equals(null) is false;
                    // saveAfter can then be true, and savePlaylist reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else pl = expand(current, allFilesResId, allTitlesResId, allDescriptionsResId, allTrackTypesResId);

                    // A cancel that arrives while expand runs is seen here only through the
                    // expander's own flag, not through cancelled.
                    if(expander == null || !expander.isCancelled()) {
                        if (pl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast goes out, and the
                            // requested save, if any, runs after both.
                            AudioService.onPlaylistExpanded(pl);
                            broadcastExpanded(pl);
                            if (saveAfter) savePlaylist(pl, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, plid);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                Playlist pl = null;
                String filename = null;

                setStatus(PlaylistStatus.SAVING);

                // SAVE always writes the static current playlist; a null playlist or a missing
                // filename ends in ERROR_SAVING inside savePlaylist.
                pl = getCurrentPlaylist();
                filename = intent.getStringExtra(FILENAME_EXTRA);

                savePlaylist(pl, filename);
            } else if(CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();

            if (CANCEL_ACTION.equals(action)) {
                // The flag and the cancelled loader and expander are what the LOAD and EXPAND
                // branches check once their running work returns.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

		// The CANCEL intent is still handed to the superclass and queued, and onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Reads the file through a new PlaylistLoader and returns a playlist only when the load
     * succeeded and the saved copy is young enough; every other outcome returns null and leaves
     * the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        try {
            Playlist pl = null;
            loader = new Playlist.PlaylistLoader();

            if (loader != null) {
                long startTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load returns null; a failed one stores ERROR_LOADING.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // a non-positive maxAge accepts a saved playlist of any age
                    long timeTaken = startTime - loader.timestamp;
                    // Age is startTime minus the loader's timestamp. A copy saved at 4,000 and
                    // loaded at 10,000 is 6,000 old, which is within the default 86,400,000. A
                    // timestamp later than startTime gives a negative age, so the result is STALE
                    // unless maxAge is 0 or less.
                    if (maxAge <= 0 || (timeTaken >= 0 && timeTaken <= maxAge)) {
                        pl = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the new playlist here, before onHandleIntent
                        // broadcasts it and makes it current.
                        AudioService.onPlaylistLoaded(pl);
                    } else setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return pl;
        } catch(FileNotFoundException fnfe) {
            // A missing file is reported as NOT_FOUND rather than as ERROR_LOADING, and the method
            // returns null.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Writes pl to filename through a loader that wraps it, then broadcasts SAVED or an error;
     * because the new loader replaces the field, a later CANCEL acts on this save.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if(pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);

            if(loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Builds a new playlist from four string-array resources through a PlaylistExpander that
     * carries over pl's id, title, description, image URL, author and category; returns null when
     * pl or the resources are missing.
     */
    private Playlist expand(Playlist pl, int allFilesResId, int allTitlesResId,
                            int allDescriptionsResId, int allTrackTypesResId) {
        Playlist expanded = null;

        if(pl != null) {
            Resources res = getResources();

            if (res != null) {
                String[] allFiles = null;
                String[] allTitles = null;
                String[] allDescriptions = null;
                String[] allTrackTypes = null;

                expander = new Playlist.PlaylistExpander(pl.id, pl.title);

                if (expander != null) {
                    allFiles = res.getStringArray(allFilesResId);
                    allTitles = res.getStringArray(allTitlesResId);
                    allDescriptions = res.getStringArray(allDescriptionsResId);
                    allTrackTypes = res.getStringArray(allTrackTypesResId);

                    expander.description = pl.description;
                    expander.imageUrl = pl.imageUrl;
                    expander.author = pl.author;
                    expander.category = pl.category;

                    expanded = expander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
                }
            }
        }

        return expanded;
    }

    /**
     * Updates the field first and then the stored copy, so broadcasts sent right afterwards and
     * callers of getStatus see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(DIAG_PREF_KEY, MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if(e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker thread
                // takes its next step.
                e.commit();
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist pl) {
        if(pl != null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_LOADED_BROADCAST);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes the current one just before the broadcast, so receivers
            // can fetch it with getCurrentPlaylist.
            currentPlaylist = pl;
            i.putExtra(FILENAME_EXTRA, filename);
            i.putExtra(PLAYLIST_ID_EXTRA, currentPlaylist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, status.name());
        i.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastExpanded(Playlist pl) {
        if(pl != null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_EXPANDED_BROADCAST);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = pl;
            i.putExtra(PLAYLIST_ID_EXTRA, currentPlaylist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Sends ERROR with the current status name; the filename and playlist id are added only when
     * they are non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String plid) {
        Intent i = new Intent();
        i.setAction(ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            i.putExtra(FILENAME_EXTRA, filename);
        if (plid != null)
            i.putExtra(PLAYLIST_ID_EXTRA, plid);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(i);
    }

	/**
	 * Name of the private preferences file that setStatus writes and getStatus reads.
	 */
	public static final String DIAG_PREF_KEY = "com.mivorio.dev127586.app330167.Radio183386.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";

	private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
    private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
    private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
    private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

    private static final String FILENAME_EXTRA = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_EXTRA = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String FILES_RES_ID_EXTRA =
            "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";

    private static final String TITLES_RES_ID_EXTRA =
            "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";
    public static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; used when a LOAD intent carries
     * no max age.
     */
    public static final long MAX_AGE_DEFAULT = 24*60*60*1000;

}
