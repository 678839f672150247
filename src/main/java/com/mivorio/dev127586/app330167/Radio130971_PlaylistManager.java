/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. The start Intent's action picks a branch in
 * onHandleIntent. Loading reads a stored file through Playlist.PlaylistLoader, expanding builds a
 * playlist from four string-array resources through Playlist.PlaylistExpander, and saving writes a
 * playlist back through a loader. Every status change goes through setStatus, which also commits
 * it to SharedPreferences so the static isLoading, isSaving and isExpanding checks can read
 * progress from any ContextWrapper. The static currentPlaylist is the hand-off point: load and
 * expand results are stored there before their broadcast, and expand and save read from it. A
 * CANCEL Intent is acted on in onStartCommand on the main thread, so it can flag work that is
 * already running on the worker.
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

public class Radio130971_PlaylistManager extends IntentService {
    //region Constants

    private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev127586.app330167.Radio130971.PlaylistManager.";
    /**
     * Action strings use INTENT_ACTION_PREFIX while extras use the different INTENT_EXTRA_PREFIX,
     * and receivers must match these exact strings; getActionPrefix exposes only the action
     * prefix.
     */
    private static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
    /**
     * The broadcast actions, including ERROR, are sent only through the local broadcast manager,
     * so only receivers registered with LocalBroadcastManager in this process get them.
     */
    private static final String INTENT_ACTION_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String INTENT_ACTION_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_ACTION_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String INTENT_ACTION_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
    static final String INTENT_EXTRA_PREFIX = "com.mivorio.dev127586.app330167.PlaylistManager.";

    static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "extra.FILENAME";
    static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "extra.STATUS";
    static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    static final String PREFS_KEY = "com.mivorio.dev127586.app330167.Radio130971.PlaylistManager";
    static final String PREFS_STATUS = "STATUS";

    /**
     * 24*60*60*1000 = 86,400,000, which fits in an int, so the product is exact before it is
     * widened to long; this is the max age used when a LOAD Intent has no max-age extra.
     */
    static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    //endregion

    //region Fields

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives the service instance, which stops when its queue empties; the loaded
     * and expanded broadcasts write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; storage holds whichever loader ran last,
     * for a load or for a save.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL Intent and never cleared within this instance; it is checked after a load
     * and before an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    //endregion

    //region Constructor

    public Radio130971_PlaylistManager() {
        super("Radio130971_PlaylistManager");
    }

    //endregion

    //region Public static methods

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file however old it is, overriding the
        // one-day default used when the extra is absent.
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Radio130971_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, (long) 0);    // No maximum age

        return intent;
    }

    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the committed preference value, not the service field, so they work
     * without a reference to the running service and reflect the last setStatus made by any
     * instance.
     */
    @SuppressWarnings("SameParameterValue")
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("SameParameterValue")
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as both loading and saving, so an expansion blocks either kind of
        // request for callers that check these.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultStatus;

        // A status that was never written gives UNKNOWN; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            //noinspection ConstantConditions
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, defaultStatus.name()));

        return status;
    }

    //endregion

    //region Service callbacks

    @Override
	public void onCreate() {
        super.onCreate();
        // Obtained once per service instance and used by every broadcast helper.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the Intent is queued, which is why CANCEL is handled here:
	 * onHandleIntent would only see it after the current work finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancel long-running method(s)
                cancelled = true;

                // onHandleIntent checks isCancelled on both the loader and the expander after
                // their work, so flagging them here leads to the cancelled outcome.
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Abort this IntentService thread
                // Note: Any other queued Intents will be discarded.
                stopSelf();
            }
        }

		// CANCEL Intents still reach the queue here; their branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, a pending or running loader is left alone, so only load work
		// is flagged cancelled on teardown; the expander is flagged in either case.
		if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isPending() || storage.isRunning())
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // Each branch sets an in-progress status first, so readStatus reports the request as
        // running for its whole duration.
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Example: with a max age of 86,400,000 and a file stamped 172,800,000 ms ago,
                // loadPlaylist sets STALE and a NOT_LOADED broadcast follows.
                long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                Playlist playlist = null;

                // A missing or empty filename stops the load before any loader is created; when
                // the filename was null, the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation takes priority over a result: AudioService may already have been
                // given a loaded playlist, but no LOADED broadcast is sent and currentPlaylist is
                // not updated.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    // Signal to any receivers that the Playlist was loaded.
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else {
                    // Broadcast that the Playlist was not loaded.
                    // No intent to be resent, this is a one-time communication.
                    Intent loadedIntent = new Intent();
                    // The status extra carries the reason loadPlaylist left, such as NOT_FOUND,
                    // STALE or ERROR_LOADING.
                    loadedIntent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, so a load or an earlier
                // expansion must have set it; with none, the request fails at once as
                // ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // The ID is kept before expansion so that the cancelled and error broadcasts below
                // still name the source playlist.
                String currentPlaylistId = playlist.id;
                // All four IDs must name string-array resources; a missing extra gives 0, which
                // getStringArray cannot resolve.
                final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Saving after expansion needs the flag set and a filename that is not empty; a
                // null filename still passes here and is then rejected by savePlaylist as
                // ERROR_SAVING.
                boolean save = !("".equals(filename)) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                // Only a CANCEL that arrived before this point is caught here; one arriving during
                // expand is seen through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Add the data needed by PlaylistExpander
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.imageUrl = playlist.imageUrl;

                            // expand takes the arrays in files, titles, descriptions, track-types
                            // order, and build produces a new Playlist; only the metadata above
                            // comes from the source playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else if (expandedPlaylist != null) {
                    // On success the status is committed first, then AudioService is notified,
                    // then the broadcast stores the result as currentPlaylist, and only after that
                    // does the optional save run.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Signal to any receivers that the Playlist was expanded.
                    broadcastPlaylistExpanded(filename, expandedPlaylist);
                    if (save)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if (INTENT_ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this Intent is handled, not what it
                // held when the Intent was sent.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
	}

    /**
     * Returns a playlist only when the load succeeded and the file is young enough; every other
     * path returns null and leaves the reason in status, which onHandleIntent passes on.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                long timeNowMillis = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long ageOfFileMillis = timeNowMillis - storage.timestamp;
                    // A max age of 0 or less accepts any file; otherwise the age must lie in
                    // 0..maxAgeMillis, so a timestamp in the future counts as stale. Example: a
                    // max age of 86,400,000 and an age of 3,600,000 give FRESH.
                    if (maxAgeMillis <= 0 || (ageOfFileMillis >= 0 && ageOfFileMillis <= maxAgeMillis)) {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.hasFailed()) {
                    // A loader that was cancelled without failing sets no status here;
                    // onHandleIntent then reports the load as cancelled.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Both the SAVE branch and the save-after-expand path end here; a null playlist or a null or
     * empty filename is rejected with ERROR_SAVING before any loader is built.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Because storage now holds this saving loader, a later CANCEL flags the save, while
        // onDestroy leaves it alone because the status is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                // SAVED is committed before the broadcast, so a receiver that calls readStatus
                // sees the final state.
                setStatus(PlaylistStatus.SAVED);
                // Signal to any receivers that the Playlist was saved.
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    //endregion

    //region Private methods

    private void setStatus(PlaylistStatus status) {
        // The field feeds the status extra in broadcasts and the preference copy serves the static
        // readers, so both are updated together.
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which is the form readStatus passes to valueOf.
                editor.putString(key, value.name());
                // Blocking write to disk shouldn't hurt UI Thread – not called within the UI Thread.
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the failing status before calling this; the
     * filename and playlist ID extras are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(INTENT_ACTION_ERROR);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null)
            loadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        if (id != null)
            loadedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Sets currentPlaylist before sending, so a receiver reacting to LOADED finds the new playlist
     * through getCurrentPlaylist; a null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            Radio130971_PlaylistManager.setCurrentPlaylist(playlist);
            loadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
            loadedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    /**
     * Carries only the playlist ID, not the filename, and like the loaded broadcast updates
     * currentPlaylist before sending.
     */
    private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            Radio130971_PlaylistManager.setCurrentPlaylist(playlist);
            expandedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    /**
     * Sent with the filename that was written; no playlist ID is included.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    //endregion
}
