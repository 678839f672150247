/*
 * An IntentService that loads a playlist from a file, expands it from string-array resources, and
 * saves it, all on its worker thread. Each step records its progress in a status that is kept in
 * memory and in private SharedPreferences, and reports its result through local broadcasts. LOAD
 * stores its result in a static field; EXPAND reads that field and replaces it with the expanded
 * playlist; SAVE writes whatever the field holds. Static helpers such as isLoading read the stored
 * status from any ContextWrapper, so callers can poll progress without binding. CANCEL is caught
 * in onStartCommand, on the main thread, where it sets flags that the worker checks after each
 * step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio130963_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file, and the single key in it that holds the PlaylistStatus
     * name.
     */
    private static final String PREF_FILE_NAME = "com.mivorio.dev127586.app330167.Radio130963.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions and broadcasts share this prefix, but extras use EXTRA_PREFIX, which is a different
     * string, so receivers must use the extra constants rather than building keys from this
     * prefix.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev127586.app330167.Radio130963.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX
            + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev127586.app330167.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX
            + "STATUS";

    /**
     * Static, so it outlives any single service instance for as long as the process lives. It is
     * set by a successful load, a successful expand or setLoadedPlaylist, and it is read by EXPAND
     * and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and read or
     * change them while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The in-memory copy of the stored status; setStatus keeps both in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate, which the service lifecycle runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio130963_PlaylistManager() {
        super("Radio130963_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever its
     * age. An intent without this extra gets a 24-hour limit instead.
     */
    static Intent createLoadIntent(Context context,
                                          String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null,
                context, Radio130963_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or failed, the file is stale or missing, or an
     * IOException occurs; the status says which. On cancel the status stays as the caller set
     * it, LOADING.
     */
    private Playlist loadPlaylist(String filename,
                                              long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before the read, so the age is measured from the start of the
                // request.
                long nowMillis = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled()
                        && !fileLoader.hasFailed()) {
                    long ageMillis = (nowMillis - fileLoader.timestamp);
                    // Only a positive maxAgeMillis enables this check. For example, with the
                    // 86,400,000 ms default and a timestamp 90,000,000 ms before now, the age
                    // exceeds the limit and the result is STALE. A timestamp later than now gives
                    // a negative age, which is also STALE.
                    if (maxAgeMillis > 0
                            && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = fileLoader
                                .createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and sends its broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it; swapped, a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
     * for any string that is not a PlaylistStatus name, and only writeStatusPref writes this key.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(PREF_FILE_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String valueName = prefs
                    .getString(PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(valueName);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE use without loading a file.
     */
    static void setLoadedPlaylist(Playlist loaded) {
        loadedPlaylist = loaded;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and leads straight to
     * ERROR_SAVING and an error broadcast, whose filename may be null. An IOException during the
     * write takes the same path after printing its stack trace.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(
                    playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                ok = true;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference never disagree
     * for long.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatusPref(PREF_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent
                .setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra(
                        EXTRA_FILENAME,
                        filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, which blocks the caller; every call comes from the worker
     * thread.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs
                    .edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is sent so receivers can tell which step failed. Every caller sets
     * the status just before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent
                .addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent
                    .putExtra(
                            EXTRA_FILENAME,
                            filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy in both isLoading and isSaving, so during an expand both of them
     * return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * A loader that is saving is left alone so the file write can finish; otherwise a pending or
     * running loader is marked CANCELLED. An active expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null
                    && (fileLoader.isPending() || fileLoader
                    .isRunning())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null
                && (expander.isPending() || expander
                .isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same Service, but it will not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not call
     * {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see it during the
                // read; an empty filename replaces it with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, that is one day.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename,
                            maxAgeMillis);
                    // Cancellation overrides any result. If the load succeeded first, AudioService
                    // has already been notified, but the static field is not updated. The expander
                    // checked here may be left over from an earlier EXPAND handled by this
                    // instance.
                    if (cancelled
                            || (fileLoader != null && fileLoader
                            .isCancelled())
                            || (expander != null && expander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast
                                        .setAction(
                                                BROADCAST_PLAYLIST_LOADED);
                                broadcast
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field changes only on this path, so after a failed or
                                // cancelled load getLoadedPlaylist still returns the previous
                                // playlist.
                                Radio130963_PlaylistManager.loadedPlaylist = loadedPlaylist;
                                broadcast.putExtra(
                                        EXTRA_FILENAME,
                                        filename);
                                broadcast.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        loadedPlaylist.id);
                                broadcastManager
                                        .sendBroadcast(broadcast);
                            }
                        } else {
                            // The status extra tells receivers why nothing loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent broadcast = new Intent();
                            broadcast
                                    .setAction(
                                            BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast
                                    .putExtra(
                                            EXTRA_STATUS,
                                            status.name());
                            broadcast.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            broadcastManager
                                    .sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The input is the static playlist from an earlier LOAD or EXPAND, or from
                // setLoadedPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = Radio130963_PlaylistManager.loadedPlaylist;
                Playlist expandedPlaylist = null;
                String loadedPlaylistId = null;
                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;
                    // A missing resource-id extra becomes 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, and that
                    // exception is not caught here.
                    int fileIdsResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titleIdsResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionIdsResId = intent
                            .getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int trackTypeIdsResId = intent
                            .getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    final String savedPlaylistName = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces this to false whatever the flag says; for example
                    // "" with the flag true gives false, while "list.m3u" with the flag true gives
                    // true. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(savedPlaylistName) ? false
                            : intent
                            .getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // This check runs before any resources are read, so a cancel that arrived
                    // earlier skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(
                                        loadedPlaylist.id,
                                        loadedPlaylist.title);
                                if (expander != null) {
                                    String[] fileIds = resources
                                            .getStringArray(fileIdsResId);
                                    String[] titleIds = resources
                                            .getStringArray(titleIdsResId);
                                    String[] descriptionIds = resources
                                            .getStringArray(descriptionIdsResId);
                                    String[] trackTypeIds = resources
                                            .getStringArray(trackTypeIdsResId);
                                    // Metadata is copied from the source playlist before expand(),
                                    // so the built playlist carries the same category, author,
                                    // description and image.
                                    expander.category = loadedPlaylist.category;
                                    expander.author = loadedPlaylist.author;
                                    expander.description = loadedPlaylist.description;
                                    expander.imageUrl = loadedPlaylist.imageUrl;
                                    expandedPlaylist = expander.expand(fileIds,
                                            titleIds, descriptionIds, trackTypeIds).build();
                                }
                            }
                        }
                    }

                    // A cancel made during expand(), through onStartCommand or onDestroy, takes
                    // precedence even over a playlist that was already built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast
                                        .setAction(
                                                BROADCAST_PLAYLIST_EXPANDED);
                                broadcast
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the static playlist means a later SAVE writes the
                                // expanded playlist, and a further EXPAND starts from it.
                                Radio130963_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                broadcast.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager
                                        .sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast; savePlaylist then stores
                            // SAVING and then SAVED or ERROR_SAVING, so the final stored status
                            // reflects the save.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist,
                                        savedPlaylistName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                } else {
                    // loadedPlaylistId is still null here, so the error broadcast carries neither
                    // a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again and reports ERROR_SAVING if no playlist has
                // been loaded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel handled by onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL takes effect while a
     * long LOAD or EXPAND is still running. The CANCEL intent is still passed to super and queued,
     * where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
