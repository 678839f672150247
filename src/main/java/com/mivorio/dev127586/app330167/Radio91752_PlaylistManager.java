/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app receivers through LocalBroadcastManager. Clients build
 * intents with the ACTION_ and EXTRA_ keys; onHandleIntent dispatches on the action and calls
 * loadPlaylist, a PlaylistExpander or savePlaylist, and the broadcast helpers publish the result.
 * Each step records a PlaylistStatus in memory and in shared preferences, where the static
 * isLoading and readStatus helpers read it from other components. The static loadedPlaylist is
 * shared state: a successful load or expansion replaces it, and EXPAND and SAVE read it, so they
 * need a playlist loaded first or set through setLoadedPlaylist. A cancel is caught in
 * onStartCommand on the main thread and flags the loader, the expander and the cancelled field,
 * which the worker thread checks after each long step.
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
 * Service that loads, expands and saves playlists on a worker thread and reports
 * the results to clients through local broadcasts.
 */
public class Radio91752_PlaylistManager extends IntentService {
    /**
     * Replaced by each load and each save; volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Created for each expansion; the worker checks its cancelled flag after expand returns, and
     * the main thread cancels it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    // Used to load a playlist from file.
    static final String ACTION_LOAD = "com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.action.LOAD";
    // The most recently loaded or expanded playlist.
    private static Playlist loadedPlaylist;
    // Expand the currently loaded playlist asynchronously, using parameters from the intent.
    static final String ACTION_EXPAND = "com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.action.EXPAND";
    // Save the currently loaded playlist to file, using the filename in the intent.
    static final String ACTION_SAVE = "com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.action.SAVE";
    // Cancel the running load or expansion.
    static final String ACTION_CANCEL = "com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.action.CANCEL";
    // Used to pass an async task filename to the service.
    static final String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
    // The time period within which a cached playlist is considered fresh.
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Resource ids of the string arrays used to expand the playlist.
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Used to save a playlist once it has been expanded.
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extras sent back to the client in broadcasts.
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can turn it
     * back into the enum with valueOf.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
    // Broadcasts sent to clients as results of async requests.
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent for an empty filename, a missing playlist to expand, a cancelled load or expansion, a
     * failed expansion or a failed save; EXTRA_STATUS tells which.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.ERROR";
    // Used by the service to broadcast back to clients.
    private LocalBroadcastManager broadcastManager;
    // Preferences set during processing.
    private static final String PREFERENCES_NAME = "com.mivorio.dev127586.app330167.Radio91752.PlaylistManager";
    /**
     * setStatus stores the enum name under this key and readStatus parses it back with valueOf, so
     * renaming a PlaylistStatus constant makes values already stored throw
     * IllegalArgumentException.
     */
    private static final String PREFS_STATUS = "STATUS";
    // Set to true within onStartCommand when a cancel request arrives.
    private volatile boolean cancelled;
    // Status returned for calls returning an async status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getPreferencesName() {
        return PREFERENCES_NAME + ".";
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so the file is accepted
     * however old it is; without this extra onHandleIntent would use its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio91752_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE works on without going through
     * a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio91752_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Answers from the persisted status, so any component can ask; an expansion counts as loading
     * too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, for example before the first request.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * The name labels the worker thread that IntentService creates.
     */
    public Radio91752_PlaylistManager() {
        super("Radio91752_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here and used by every broadcast helper, so no broadcast may be sent
        // before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a load still in progress (but not a save) so the worker thread can quit.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle an intent request in a service on a separate handler thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand a null intent to this method when the service is restarted; there
        // is nothing to do then.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename fails at once with ERROR_LOADING; a null one sends the
            // error broadcast without a filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Any of the three cancel signals overrides the result, so even a playlist that did
            // load is dropped and loadedPlaylist keeps its old value.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())    // loader cancelled
                    || (playlistExpander != null && playlistExpander.isCancelled())) {    // expander cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // broadcastPlaylistLoaded also stores the playlist as loadedPlaylist, which EXPAND and
            // SAVE then work on.
            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so the rest of the request uses one object even if
            // loadedPlaylist is replaced meanwhile.
            final Playlist playlist = loadedPlaylist;
            final String playlistId = playlist == null ? null : playlist.id;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // All four ids are needed: a missing extra reads as 0, and getStringArray then throws
            // Resources.NotFoundException.
            final int idFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int idTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int idDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int idTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename that is not empty; a null filename passes here
            // and is turned down later by savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                      && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist = null;
            // A cancel that arrived before this point skips the expansion and ends the request.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // A new expander per request replaces the field, so a cancel from
                    // onStartCommand or onDestroy reaches the expansion now running.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        String[] playlistFiles = resources.getStringArray(idFilesResId);
                        String[] playlistTitles = resources.getStringArray(idTitlesResId);
                        String[] playlistDescriptions = resources.getStringArray(idDescriptionsResId);
                        String[] playlistTypes = resources.getStringArray(idTrackTypesResId);
                        // The source playlist's metadata is copied onto the expander so the built
                        // playlist carries it.
                        playlistExpander.title = playlist.title;
                        playlistExpander.author = playlist.author;
                        playlistExpander.description = playlist.description;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        // expand runs on this worker thread; a cancel arriving meanwhile is seen
                        // through isCancelled just below.
                        newPlaylist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTypes)
                                .build();
                    }
                }
            }

            // A playlist that was built is still thrown away if the expander was cancelled during
            // expand.
            if ((playlistExpander != null && playlistExpander.isCancelled())    // expander cancelled
                    ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist != null) {
                // Status is set before the broadcast so receivers reading it see EXPANDED.
                // AudioService is given the expanded playlist, which the broadcast stores as the
                // loaded one.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                broadcastPlaylistExpanded(newPlaylist);
                // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an
                // expand-and-save the stored status is a save status, not EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever loadedPlaylist holds at this moment; if it is null the request ends
            // in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)){
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Handles a cancel request on the main thread, so that a running load or
     * expansion can be stopped before the intent handler finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while the worker may be busy, which is why these fields are
            // volatile.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the system to destroy the service, which leads to onDestroy and its own
            // cancelling of any load or expansion.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or reading
     * throws. All but a cancel set a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading starts so that a cancel from the main thread targets
        // this load.
        playlistLoader =  new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // Taken before loading so the age compares the file's timestamp with the moment the
            // request began.
            long start = System.currentTimeMillis();
            playlistLoader.load(Radio91752_PlaylistManager.this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long age = start - playlistLoader.timestamp;
            // With maxAgeMillis 86400000 and a timestamp 90000000 ms before start, the age exceeds
            // the limit and the result is STALE; a timestamp after start gives a negative age,
            // also STALE; a max age of 0 or less skips the check.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // Only a load that was neither cancelled nor failed nor stale builds a playlist, and
            // AudioService hears of it before any broadcast is sent.
            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fex) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A failed check reports ERROR_SAVING with the filename, if there is one, and no playlist
        // id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist for writing and replaces the field; while the status is
        // SAVING, onDestroy leaves it running.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(Radio91752_PlaylistManager.this, filename);
            // SAVED is stored before the broadcast so receivers that call readStatus already see
            // it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Keep the status in memory and in shared preferences, where other
    // components can read it.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so each status is stored
                // before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the in-memory status, so setStatus must run before this call for the broadcast
        // to carry the right reason.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced in the same step as the broadcast, so receivers
            // calling getLoadedPlaylist get this playlist.
            loadedPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            // No filename goes with this broadcast; receivers match the result by playlist id.
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status is STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
}
