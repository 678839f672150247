/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread,
 * reporting results as app-local broadcasts. onHandleIntent chooses the LOAD, EXPAND or SAVE
 * branch from the action suffix. The loaded or expanded playlist is kept in the static
 * loadedPlaylist, and EXPAND and SAVE read it from there, so they depend on an earlier successful
 * load. Each status change is stored both in a field and in SharedPreferences, which lets the
 * static helpers such as readStatus answer for other components. Cancelling happens in
 * onStartCommand on the main thread, which sets the volatile fields that the worker thread checks.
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

public class Radio156018_PlaylistManager extends IntentService {
    
    // Loading and expanding interact with fileStore and expander.
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Both fields are written on the worker thread and read by onStartCommand and onDestroy on the
     * main thread, which is why they are volatile; each LOAD or SAVE replaces fileStore, and each
     * EXPAND replaces expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * status.name(), so setStatus must run before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Keep track of which, if any, playlist is currently loaded.
    private static Playlist loadedPlaylist;

    /**
     * Set in onCreate, before any onHandleIntent call, and used for every broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    // Track whether we've been told to cancel loading or expanding
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio156018_PlaylistManager() {
        super("Radio156018_PlaylistManager");
    }
    
    /**
     * Prefix for every action and broadcast name; with its trailing dot removed it also names the
     * SharedPreferences file used by readStatus and putStatus.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev127586.app330167.Radio156018.PlaylistManager.";
    }
    
    // Default maximum age of a saved playlist before it counts as stale
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a load started with this intent
     * never ends STALE; an intent that lacks the extra gets DAY_IN_MILLIS in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Radio156018_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns null unless the playlist loaded and passed the age check. A cancelled load leaves
     * the status unchanged, normally LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // A new loader for each load, kept in the field so onStartCommand and onDestroy can cancel
        // it.
        fileStore = new Playlist.PlaylistLoader();

        if (fileStore != null) {
            try {
                // The time is read before the load, so the age is measured from the start of the
                // request: timestamp 1000 and CURRENT_TIME 5000 give an age of 4000, which is
                // STALE when the limit is 3000.
                final long CURRENT_TIME = System.currentTimeMillis();
                fileStore.load(this, filename);
                // When the load was cancelled the status stays as it was and null is returned;
                // onHandleIntent then reports the cancellation.
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    if (fileStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long AGE_MILLISECONDS = CURRENT_TIME - fileStore.timestamp;
                    // A negative age, meaning the saved timestamp is later than now, also counts
                    // as STALE whenever a limit is set.
                    if (maxAgeMilliseconds > 0 &&
                            (AGE_MILLISECONDS < 0 ||
                                    AGE_MILLISECONDS > maxAgeMilliseconds)) {
                        // Warn if not fresh (unless explicitly instructed to disregard age)
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built only on this fresh path, so every other outcome
                        // returns null.
                        playlist = fileStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told first; loadedPlaylist is only set later, by
                        // broadcastLoadedLoadFinished.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value that putStatus writes with status.name(), so the stored string is an enum
     * constant name; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref =
                context.getSharedPreferences(getActionPrefix().substring(0,
                        getActionPrefix().length() - 1), MODE_PRIVATE);

        if (null != sharedPref && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Like the checks below, this reads the stored status, which stays in preferences after the
     * service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field and the stored copy are updated together; commit writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref =
                getSharedPreferences(getActionPrefix().substring(0,
                        getActionPrefix().length() - 1), MODE_PRIVATE);
        if (null != sharedPref) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Static, so the playlist outlives this service instance and is shared with any code that
     * calls these two methods.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio156018_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a missing playlist or an empty name before any file is touched; the error
        // broadcast carries the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist being saved and is kept in fileStore, where onDestroy
        // checks it.
        fileStore = new Playlist.PlaylistLoader(playlist);
        if (fileStore == null) {
            return;
        }

        try {
            fileStore.save(this, filename);
            // SAVED is set before the success broadcast, so readStatus already reports SAVED when
            // receivers get it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests are handled one after another on the worker thread; any action not listed here
        // is ignored.
        if (intent != null) {
            final String ACTION = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").
                    equals(ACTION)) {
                // LOADING is set before the filename is checked, so an empty name moves the status
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String FILENAME = intent.
                        getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");

                final long MAX_AGE_MILLISECONDS = intent.
                        getLongExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", DAY_IN_MILLIS);

                if (FILENAME == null || "".equals(FILENAME)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FILENAME, null);
                    return;
                }

                Playlist playlist = loadPlaylist(FILENAME, MAX_AGE_MILLISECONDS);

                // Checked after the load returns; cancelled stays true for the rest of this
                // service instance, and an expander cancelled by an earlier EXPAND also counts.
                if (cancelled
                        || (fileStore != null && fileStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(FILENAME, null);
                    return;
                }

                // Getting here with no playlist means the status is now NOT_FOUND, ERROR_LOADING
                // or STALE, and the broadcast carries that value.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() +
                            "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS",
                            status.name());

                    broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
                            FILENAME);

                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastLoadedLoadFinished(playlist, FILENAME);
                }
            } else if ((getActionPrefix() + "action.EXPAND").
                    equals(ACTION)) {
                // EXPAND works on the playlist that a load or an earlier expand stored statically.
                setStatus(PlaylistStatus.EXPANDING);

                // Playlist is stored statically when loading -- access it now.
                final Playlist ORIG_PLAYLIST = getLoadedPlaylist();

                if (ORIG_PLAYLIST == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is kept so that every later error broadcast in this branch can name the
                // playlist.
                String loadedPlaylistId = ORIG_PLAYLIST.id;

                // All four resource ids are 0 when their extras are absent.
                final int FILE_STRINGS_ARRAY_RES_ID = intent.
                        getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", 0);

                final int TITLE_STRINGS_ARRAY_RES_ID = intent.
                        getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", 0);

                final int DESCRIPTION_STRINGS_ARRAY_RES_ID = intent.
                        getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);


                final int TYPE_INTS_ARRAY_RES_ID = intent.
                        getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String FILENAME = intent.
                        getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");

                // A null FILENAME still passes the empty-string test, so with the flag set
                // savePlaylist runs and ends in ERROR_SAVING.
                final boolean SAVE_AFTER_EXPANDING = !"".equals(FILENAME) && intent.
                        getBooleanExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                // Expand the playlist
                Playlist playlist = null;

                // A cancel that arrived before expanding starts skips the resource reads
                // altogether.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, ORIG_PLAYLIST.id);
                    return;
                } else if (ORIG_PLAYLIST != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(ORIG_PLAYLIST.id,
                                ORIG_PLAYLIST.title);

                        if (expander != null) {
                            String[] files = res.
                                getStringArray(FILE_STRINGS_ARRAY_RES_ID);
                            
                            String[] titles = res.
                                getStringArray(TITLE_STRINGS_ARRAY_RES_ID);

                            String[] descriptions = res.
                                getStringArray(DESCRIPTION_STRINGS_ARRAY_RES_ID);
                            
                            String[] typesStringArray = res.
                                getStringArray(TYPE_INTS_ARRAY_RES_ID);
                            
                            // Metadata that the expander constructor does not take is copied from
                            // the original so that the expanded playlist keeps it.
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.description = ORIG_PLAYLIST.description;
                            currentExpander.imageUrl = ORIG_PLAYLIST.imageUrl;
                            currentExpander.author = ORIG_PLAYLIST.author;
                            currentExpander.link = ORIG_PLAYLIST.link;

                            // The four arrays are read from the given resource ids and passed in
                            // this order; build produces the expanded playlist.
                            playlist = currentExpander.
                                expand(files, titles, descriptions, typesStringArray).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancel during expansion wins
                // even when a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (playlist != null) {
                    // Status goes EXPANDED, then AudioService is told, then the broadcast stores
                    // the playlist statically, and only then may a save follow, which moves the
                    // status to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist. The expanded one is stored
                    // by broadcastExpandedPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpandedPlaylist(playlist);

                    if (SAVE_AFTER_EXPANDING) {
                        savePlaylist(playlist, FILENAME);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").
                    equals(ACTION)) {
                // Saves whatever loadedPlaylist currently holds; if it is null, savePlaylist sets
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();

                final String FILENAME = intent.
                        getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, FILENAME);
            } else if ((getActionPrefix() + "action.CANCEL").
                    equals(ACTION)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * loadedPlaylist is set before the broadcast goes out, so receivers can fetch the playlist by
     * calling getLoadedPlaylist.
     */
    private void broadcastLoadedLoadFinished(Playlist playlist, final String FILENAME) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() +
                "broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only the playlist id is broadcast; the playlist itself is kept here.
        setLoadedPlaylist(playlist);

        broadcastIntent.
                putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", FILENAME);

        broadcastIntent.
                putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The success broadcast carries only the filename, not a status.
     */
    private void broadcastPlaylistSaved(final String FILENAME) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() +
                "broadcast.PLAYLIST_SAVED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.
                putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", FILENAME);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Also replaces loadedPlaylist, so a later SAVE or EXPAND works on the expanded playlist.
     */
    private void broadcastExpandedPlaylist(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() +
                "broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only the playlist id is broadcast; the playlist itself is kept here.
        setLoadedPlaylist(playlist);

        broadcastIntent.
                putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Every error broadcast carries the current status; the filename and playlist id extras are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() +
                "broadcast.ERROR");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.
                putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.
                    putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.
                    putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {

        /*
         * Cancel loading and expanding, but don't interrupt a playlist file
         * while it is being saved.
         */
        if (status != PlaylistStatus.SAVING &&
            fileStore != null &&
            (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
     * that is already running; super still queues the CANCEL intent, and onHandleIntent then
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                (getActionPrefix() + "action.CANCEL").
                        equals(intent.getAction())) {
            // Cancel any current loading/expanding
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
