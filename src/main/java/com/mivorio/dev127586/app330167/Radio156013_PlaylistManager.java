/*
 * An IntentService that loads, expands and saves playlists on its worker thread. Each state change
 * is written to shared preferences, and each outcome is reported through LocalBroadcastManager. A
 * load reads a file with Playlist.PlaylistLoader and rejects it as STALE when it is older than the
 * allowed age. An expand builds a new playlist from four string-array resources using the static
 * current playlist's metadata, then may save it. Cancel intents are handled in onStartCommand on
 * the main thread, which sets a volatile flag and cancels whatever loader or expander the worker
 * is using. The static helpers read the persisted status so other components can check progress
 * without reaching the service instance.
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
 * A service for loading, parsing and expanding playlists,
 * possibly on a background thread.
 * The Playlist object created is stored for latter use.
 * An Android Intent broadcast is made when the process is completed.
 * Also, the status is saved. An Intent broadcast is made if there is
 * an error.
 */

public class Radio156013_PlaylistManager extends IntentService {
    /**
     * Last status passed to setStatus. broadcastError and broadcastPlaylistNotLoaded send its
     * name, so setStatus must run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, and nothing in this class clears it, so every later check on
     * this instance sees a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a single service instance. It is set only by the loaded and expanded
     * broadcasts, and read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    // preferences used for keeping the playlist manager status
    public static final String PLAYLIST_MANAGER_PREFS =
        "com.mivorio.dev127586.app330167.Radio156013.PlaylistManager";
    public static final String STATUS_PREFS_KEY = "STATUS";

    // intent actions
    private static final String ACTION_LOAD =
        "com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
        "com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.ERROR";

    // prefix on intent actions
    public static final String PLAYLIST_MANAGER_PREFIX =
        "com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.";
    
    // intent information
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    // expiration times
    public static final long ONE_DAY_MILLISECS = 24*60*60*1000;

    public Radio156013_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio156013_PlaylistManager.class.getSimpleName());
    }

    /**
     * Max age 0 turns off the staleness test in loadPlaylist, because that test needs maxAge > 0.
     * A load intent without this extra would use ONE_DAY_MILLISECS instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio156013_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Reads the persisted status, so the answer reflects the last commit even from an earlier
     * service instance. A missing key gives UNKNOWN. Only enum names are stored, and a stored
     * string that is not a constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistManagerSettings =
            contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (playlistManagerSettings != null) {
            String statusStr;
            if (playlistManagerSettings.contains(STATUS_PREFS_KEY)) {
                statusStr = playlistManagerSettings.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True while a load or an expand is in progress, based on the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * with an error broadcast carrying that filename, which may be null. The new loader goes into
     * the field, but onDestroy does not cancel it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;

        if ((playlist != null) && (filename != null) && (! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            error = false;

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status first and then persists it, so broadcasts and readStatus see
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences playlistManagerSettings =
            getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (playlistManagerSettings != null) {
            SharedPreferences.Editor editor = playlistManagerSettings.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // the new status.
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell ERROR_LOADING, CANCELLED_LOADING, ERROR_EXPANDING,
     * CANCELLED_EXPANDING and ERROR_SAVING apart. Filename and id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless a save is in
        // progress, so a save already under way is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // Load path. Results: FRESH with a loaded broadcast; STALE, NOT_FOUND or ERROR_LOADING
            // with a not-loaded broadcast; CANCELLED_LOADING or ERROR_LOADING with an error
            // broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. buildLoadIntent passes 0 to
                // disable the age test.
                final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                boolean error = true;
                Playlist playlist;
                if ((filename == null) || "".equals(filename)) {
                    error = true;
                }
                else {
                    error = false;

                    // load the playlist
                    playlist = loadPlaylist(filename, maxAge);

                    // A cancel wins even if a playlist was read. The expander test also picks up
                    // an expander cancelled during an earlier expand on this instance.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            // The loaded broadcast also stores the playlist as currentPlaylist.
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else {
                            // loadPlaylist has already set the reason (STALE, NOT_FOUND,
                            // ERROR_LOADING). The broadcast sends that status.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }

                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand path. It works on currentPlaylist, so a load or an expand must have been
                // broadcast first, or setCurrentPlaylist must have been called.
                setStatus((PlaylistStatus.EXPANDING));

                final Playlist playlist = currentPlaylist;
                boolean error = true;
                if (playlist != null) {
                    error = false;
                    String playlistId = playlist.id;

                    // read the playlist resource ids
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, because "".equals(null) is false. With
                    // the save flag set, savePlaylist then rejects the null name and reports
                    // ERROR_SAVING after a successful expand.
                    final boolean saveAfterExpanding =
                        (! "".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // expand the playlist
                    Playlist expandedPlaylist = null;
                    // Snapshot of the cancel flag taken before expanding. A cancel that arrives
                    // during expand is detected afterwards through expander.isCancelled.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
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
                                expander.folder = playlist.folder;
                                expander.album = playlist.album;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                // files, titles, descriptions and trackTypes go to expand together
                                // with the metadata copied above, and build produces the new
                                // playlist.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked in order: a cancel before starting, a cancel during the expand,
                    // success, and anything else, which is an error.
                    if (cancelledBeforeExpanding) {
                        // the cancel has already been reported above
                    }
                    else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first. The broadcast then replaces currentPlaylist
                        // with the expanded playlist, so a later SAVE writes the expanded version.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        error = true;
                    }

                    if (error) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand, so the error is sent without filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus((PlaylistStatus.SAVING));
                // savePlaylist sets SAVING again on valid input. On null or empty input it records
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work that is already running on the worker. The queued CANCEL intent is later ignored by
        // onHandleIntent.
        if ((intent != null) && ((ACTION_CANCEL).equals(intent.getAction()))){
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any pending or running
            // loader or expander.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file is
     * fresh. Otherwise it returns null with the reason stored in status. now is taken before the
     * load. Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, the age exceeds
     * maxAge, the result is STALE and null is returned. A timestamp later than now gives a
     * negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // skip a cancelled or failed load
                if (! (loader.isCancelled() || loader.hasFailed())) {
                    final long playlistAge = now - loader.timestamp;
                    if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // currentPlaylist is not set here. broadcastPlaylistLoaded sets it.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Besides broadcasting, this is where a loaded playlist becomes currentPlaylist, so expand and
     * save depend on this call having happened.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * status already holds the reason set by loadPlaylist, and it is sent as EXTRA_STATUS.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Also makes the expanded playlist the new currentPlaylist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
