/*
 * Background service that loads, expands and saves playlists, handling LOAD, EXPAND, SAVE and
 * CANCEL intents one at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can poll it
 * through the static readStatus helpers, and reports its outcome as a local broadcast. The last
 * loaded or expanded playlist lives in a static field shared by every instance: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it out. CANCEL is caught in onStartCommand on the
 * main thread, which flags the running loader or expander through the volatile fields.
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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Radio130958_PlaylistManager extends IntentService {
    /**
     * Loader for the current load or save, replaced on each call to loadPlaylist or savePlaylist
     * and marked CANCELLED from onStartCommand or onDestroy, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Latest status set by setStatus; broadcastError and the not-loaded broadcast copy its name,
     * so it must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent in onStartCommand; checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Expander for the current EXPAND request, created in onHandleIntent and cancelled from
     * onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Obtained in onCreate, which runs before any intent is handled; every broadcast this service
     * sends goes through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Playlist shared across service instances and callers: set by a successful LOAD, replaced by
     * a successful EXPAND, and used as the input for EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio130958_PlaylistManager() {
        super("Radio130958_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for the given file with a max age of 0, which makes loadPlaylist skip
     * the staleness check; without this extra, onHandleIntent would default to 86400000 ms, i.e.
     * 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.action.LOAD", null,
                context, Radio130958_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Updates the in-memory status and persists it under the key STATUS, so readStatus in other
     * components sees the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(
                "STATUS",
                status);
    }

    /**
     * Loads the named playlist through a new PlaylistLoader and returns it, or returns null on
     * failure with the reason stored in status. A fresh result is also passed to
     * AudioService.onPlaylistLoaded. When the loader is cancelled without failing, null comes back
     * with the status left unchanged, and onHandleIntent detects the cancellation itself.
     */
    private Playlist loadPlaylist(String id, long maxAgeMillis) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        long now;
        long loadedAt;
        long age;
        if (fileStore != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the load.
                now = System.currentTimeMillis();
                fileStore.load(this, id);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    loadedAt = fileStore.timestamp;
                    // Example: with maxAgeMillis 86400000, a file stamped 90000000 ms before now
                    // has age 90000000, which exceeds the limit and is STALE; a timestamp later
                    // than now gives a negative age and is also STALE. With maxAgeMillis 0, any
                    // age is accepted.
                    age = now - loadedAt;
                    // If Max Age is positive and (age is negative or is greater than Max Age)
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        // A stale file returns null without building the playlist or notifying
                        // AudioService.
                        return playlist;
                    }
                    playlist = fileStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to the named file and announces PLAYLIST_SAVED. It sets ERROR_SAVING and
     * broadcasts an error instead when the name is null or empty, the playlist is null, or the
     * write throws.
     */
    private void savePlaylist(Playlist playlist, String id) {
        if (id == null || "".equals(id)
                || playlist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(id, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the wrapping loader in fileStore lets onDestroy see a save that is in
            // progress.
            fileStore = new Playlist.PlaylistLoader(playlist);

            if (fileStore != null) {
                try {
                    fileStore.save(this, id);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(id);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(id, null);
                }
            }
        }
    }

    /**
     * Sends the saved broadcast, whose action is the action prefix plus broadcast.PLAYLIST_SAVED,
     * with the file name as an extra.
     */
    private void broadcastPlaylistSaved(String id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()
                + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", id);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Utility function. Tells whether the manager's last saved status says it is
     * expanding a playlist.
     *
     * @param contextWrapper A {@link ContextWrapper}, usually an Activity, to provide a Context
     *                       so the function can read the shared preferences.
     * @return true if the playlist is being expanded, false if it is not being expanded.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility function. If you want to know whether the PlaylistManager is in the process
     * of saving or expanding a playlist, you can call this static method, which simply reads
     * the saved status.
     *
     * @param caller Reference to a Context, e.g. an Activity or Service, that will let
     *               the manager read the shared preferences.
     * @return true if the playlist is being saved or expanded, false otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper caller) {
        final PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility function. If you want to know whether the PlaylistManager is in the process
     * of loading a playlist, you can call this static method, which simply reads the saved
     * status.
     *
     * @param caller Reference to a Context, e.g. an Activity or Service, that will let
     *               the manager read the shared preferences.
     * @return true if the playlist is being loaded or expanded, false otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper caller) {
        final PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends the error broadcast carrying the current status name plus whichever of the file name
     * and playlist id are not null; callers set the failure status first so that the extra
     * reflects it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()
                + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets a working status first, so polling callers see the job as in progress
        // while it runs on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the intent has no max-age extra;
                // createLoadIntent always supplies 0.
                final long maxSecs = intent.getLongExtra(
                        "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxSecs);
                    // Cancellation is checked after the load returns, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist was produced.
                    if (cancelled
                            || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            // Broadcast success
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the playlist in a static variable.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on lastPlaylist, so a LOAD or setLastPlaylist must come first;
                // otherwise it fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;

                    // Each array resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra(
                            "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag set and a name that is not empty; a
                    // null name still passes this test, since "".equals(null) is false, and is
                    // then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterwards = !"".equals(saveFilename)
                            && intent.getBooleanExtra(
                            "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final String[] sources;
                    final String[] titles;
                    final String[] descriptions;
                    final String[] trackTypes;
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before this point ends the job before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // The expander starts from the source playlist's id and title and
                            // copies its author, image URL, description and category, while the
                            // four string arrays supply the tracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                sources = resources
                                        .getStringArray(filesResId);
                                titles = resources
                                        .getStringArray(titlesResId);
                                descriptions = resources
                                        .getStringArray(descriptionsResId);
                                trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.category = playlist.category;

                                expandedPlaylist = expander.expand(sources, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation of the expander takes priority over both a null and a built
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast is sent and before
                        // lastPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Broadcast success
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replace the old playlist with this expanded one.
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterwards) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever lastPlaylist holds; a null playlist yields ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        lastPlaylist,
                        intent
                        .getStringExtra(
                                "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist kept in memory.
     *
     * @return The previous {@link Playlist} that was saved to memory.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Keeps the given {@link Playlist} in memory.
     *
     * @param playlist The playlist to save in memory.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL can flag the loader and
        // expander while the worker thread is still busy.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.action.CANCEL".equals(
                    action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The CANCEL intent is still queued by IntentService and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops unfinished work when the service ends: a loader that is loading or saving is marked
     * CANCELLED unless the status is SAVING, and a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel what we were doing, unless we're saving.
        if (status != PlaylistStatus.SAVING
                && fileStore != null
                && (fileStore.isLoading()
                || fileStore.isSaving())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null
                && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Writes the status name with commit, which stores it synchronously, so a later readStatus
     * sees it.
     */
    private void putStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev127586.app330167.Radio130958.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusKey, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Utility function. If you want to know what status the manager has set most recently,
     * you can call this static method, which simply reads the saved status.
     *
     * @param caller Reference to a Context, e.g. an Activity or Service, that will let
     *               the manager read the shared preferences.
     * @return The last PlaylistStatus that was saved to the shared preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper caller) {
        // Falls back to UNKNOWN when no status has been stored; a stored name is turned back into
        // the enum with valueOf.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = caller.getSharedPreferences(
                "com.mivorio.dev127586.app330167.Radio130958.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Prefix shared by the saved and error broadcast actions, so receivers match
     * broadcast.PLAYLIST_SAVED and broadcast.ERROR against it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.";
    }
}
