/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is stored both in a volatile
 * field and in shared preferences, so the static is… helpers can report progress to other
 * components. A successful load or expansion stores its playlist in a static field. Expand and
 * save start from that field, so they need a prior load or setCurrentPlaylist. Cancel intents are
 * caught in onStartCommand on the main thread, which flags and cancels the active loader or
 * expander, and the worker checks for this once each step returns.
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

public class Radio131162_PlaylistManager extends IntentService {

    /**
     * Actions use the Radio131162-qualified prefix while extras use the shorter one, so the two
     * kinds of key never collide.
     */
    private static final String _ACTION_PREFIX = "com.mivorio.dev127586.app330167.Radio131162.PlaylistManager";
    private static final String _EXTRA_PREFIX = "com.mivorio.dev127586.app330167.PlaylistManager";

    private static final String ACTION_CANCEL = _ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = _ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_LOAD = _ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = _ACTION_PREFIX + ".action.SAVE";

    /**
     * Aliases ACTION_LOAD, so intents from buildLoadIntent match the load branch of
     * onHandleIntent.
     */
    private static final String LOAD_PLAYLIST_ACTION = ACTION_LOAD;
    private static final String EXPAND_PLAYLIST_ACTION = ACTION_EXPAND;

    // Broadcasts sent with the result of each operation.
    private static final String ACTION_PREFIX_BROADCAST = _ACTION_PREFIX + ".broadcast";
    private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX_BROADCAST + ".PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX_BROADCAST + ".PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX_BROADCAST + ".PLAYLIST_SAVED";
    private static final String ERROR_ACTION = ACTION_PREFIX_BROADCAST + ".ERROR";

    // Fired when loading finished without producing a playlist.
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX_BROADCAST + ".PLAYLIST_NOT_LOADED";

    private static final String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = _EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = _EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Carries the PlaylistStatus enum name in error and not-loaded broadcasts, letting receivers
     * tell the failure cases apart.
     */
    private static final String EXTRA_STATUS = _EXTRA_PREFIX + ".extra.STATUS";

    /**
     * The preferences file reuses the action prefix as its name and holds a single entry under
     * STATUS_KEY.
     */
    private static final String PREFS_NAME = _ACTION_PREFIX;
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so the playlist outlives each service instance, which IntentService destroys once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only when a cancel intent arrives in onStartCommand, and checked by the load and expand
     * branches.
     */
    private volatile boolean cancelled;

    public Radio131162_PlaylistManager() {
        // The name passed to super names the worker thread.
        super(Radio131162_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit intent for this service carrying the filename, plus a max age that
     * overrides the one-day default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Radio131162_PlaylistManager.class);
        intent.putExtra(Radio131162_PlaylistManager.EXTRA_FILENAME, filename);
        // a max age of 0 accepts any cached version
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every broadcast action starts with _ACTION_PREFIX + ".broadcast", so a receiver can match
     * all of them by this dotted prefix.
     */
    public static String getActionPrefix() {
        return _ACTION_PREFIX + '.';
    }

    /**
     * Returns the in-memory copy of the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the last status stored in the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when the preferences are unavailable or no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // The contains check turns a missing key into null, which leaves the result UNKNOWN.
            String statusName = prefs.contains(STATUS_KEY) ? prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()) : null;
            if (statusName != null)
                status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the in-process field and the persisted copy together, so getStatus in other
     * components matches what this service reports.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Saves the status under the given key in the shared preferences.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the next
                // step or broadcast.
                editor.commit();
            }
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so each caller sets the status before sending; every call site in
     * this class does so.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when loading neither failed nor was cancelled and the stored
     * timestamp is within maxAgeMillis. For example, with a one-day max of 86400000 ms and a copy
     * saved an hour ago, age is 3600000 and the result is FRESH. A timestamp later than now gives
     * a negative age and STALE. A cancelled load leaves the status unchanged and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load runs, so age is measured from the start of the call.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    long age = now - loader.timestamp;
                    // a max age of zero or less accepts any cached copy
                    if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent sets
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a loader to write it. A null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here skips the error tail below, which every other path reaches.
                return;
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so a file is not abandoned mid-write; loads and
        // expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isLoading())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                // Set before the extras are read, so isLoadingOrExpanding is already true while
                // the file loads.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; buildLoadIntent
                // always supplies 0, which accepts any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);//default max age 1 day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first and wins even if a playlist was produced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_LOADED_ACTION);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and a cancelled loader that set
                        // nothing; EXTRA_STATUS tells receivers which of these applied.
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                // Expansion works on a snapshot of currentPlaylist, so a concurrent
                // setCurrentPlaylist does not change the source mid-run.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist temp = currentPlaylist;
                if (temp != null) {
                    final String playlistId = temp.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename that is not empty.
                    boolean saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(saveFilename);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    } else if (temp != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is seeded with the current playlist's id and name, then
                            // given its title, author, description and image URL.
                            expander = new Playlist.PlaylistExpander(temp.id, temp.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = temp.title;
                                expander.author = temp.author;
                                expander.description = temp.description;
                                expander.imageUrl = temp.imageUrl;
                                // expand consumes the four string arrays read from the resource
                                // ids, and build returns the new playlist.
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As with loading, a cancelled expander overrides any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist is replaced and the expanded
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_EXPANDED_ACTION);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Runs on the same worker thread after the expanded broadcast, so the
                        // saved or error broadcast always follows it.
                        if (saveAfterExpand) {
                            savePlaylist(expanded, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is no id to report, so both broadcast
                    // extras are omitted.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here makes isSavingOrExpanding
                // true right away.
                setStatus(PlaylistStatus.SAVING);
                Playlist temp = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(temp, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request. super still queues the cancel intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy cancelling the
                // loader and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
