/*
 * Runs playlist loading, expansion from resource arrays and saving on the IntentService worker
 * thread, one queued intent at a time. Each step records a PlaylistStatus both in memory and in
 * SharedPreferences, and reports its outcome through local broadcasts. onStartCommand runs on the
 * main thread and sees a CANCEL intent before any queued work, so it can flag and cancel the
 * running loader or expander at once. LOAD and EXPAND replace the static currentPlaylist. EXPAND
 * and SAVE operate on that playlist, so a successful LOAD (or setCurrentPlaylist) must come first.
 * The static is* helpers read the stored status, so other components can query progress without a
 * service instance.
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

public class Radio113707_PlaylistManager extends IntentService {
    /**
     * Intent actions handled in onHandleIntent. CANCEL is acted on earlier, in onStartCommand.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.action.CANCEL";
    /**
     * Local broadcast actions sent from the worker thread. Each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the action, broadcast and preference names, so
     * getPrefix does not match them.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preference file holding a single entry: the name of the last PlaylistStatus under
     * PREF_STATUS, written by storeStatus and read by getStoredStatus.
     */
    public static final String PREF_FILE =
            "com.mivorio.dev127586.app330167.Radio113707.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;

    public Radio113707_PlaylistManager() {
        // Name given to the worker thread.
        super("Radio113707_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is. A LOAD intent built
     * without this extra instead defaults to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(
            final Context context, final String filename
    ) {
        final Intent intent =
                new Intent(
                        Radio113707_PlaylistManager.ACTION_LOAD, null, context,
                        Radio113707_PlaylistManager.class
                );
        intent.putExtra(
                Radio113707_PlaylistManager.EXTRA_FILENAME, filename
        );
        intent.putExtra(
                Radio113707_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l
        );
        return intent;
    }

    /**
     * Set by onStartCommand on CANCEL and read on the worker thread. Once set it stays true for
     * this service instance, so every later LOAD or EXPAND handled by the same instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives individual service instances within the process. It is shared by
     * LOAD, EXPAND and SAVE, and reached by other classes through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, before any intent is handled. Broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
     * status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        {
            Playlist result = null;
            try {
                loader = new Playlist.PlaylistLoader();
                if (loader != null) {
                    // The time is captured before loading, so the age is measured from when the
                    // load started.
                    final long now = System.currentTimeMillis();
                    loader.load(this, filename);
                    if (!loader.isCancelled() && !loader.hasFailed()) {
                        // Example: with maxAge 86400000 and a timestamp 1000 ms before now, age is
                        // 1000, which is within range, so the playlist is FRESH. A timestamp later
                        // than now gives a negative age, which counts as STALE unless maxAge is 0
                        // or less.
                        final long age = now - loader.timestamp;
                        if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                            result = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is given the playlist before onHandleIntent stores it
                            // and broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(result);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return result;
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name is not a constant of the enum.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        PREF_FILE, Context.MODE_PRIVATE
                );
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String name =
                    prefs.getString(PREF_STATUS, result.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * Prefix shared by the action, broadcast and preference-file names.
     */
    public static String getPrefix() {
        return "com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.";
    }

    /**
     * Lets other code provide the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Radio113707_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to
     * ERROR_SAVING, as does an IOException. Only a completed save yields SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(
            final Playlist playlist, final String filename
    ) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader. While status is SAVING, onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save away from the error path below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves this instance's own checks and broadcasts. The stored copy serves the
     * static queries. commit writes synchronously, so the stored value is current once this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Radio113707_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio113707_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences(
                        Radio113707_PlaylistManager.PREF_FILE,
                        Context.MODE_PRIVATE
                );
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread updates it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The status name tells receivers which failure happened, for example NOT_FOUND versus
     * CANCELLED_LOADING. Filename and playlist id are added only when known.
     */
    private void broadcastError(
            final String filename, final String playlistId
    ) {
        final Intent intent = new Intent();
        intent.setAction(Radio113707_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                Radio113707_PlaylistManager.EXTRA_STATUS, status.name()
        );
        if (filename != null) {
            intent.putExtra(
                    Radio113707_PlaylistManager.EXTRA_FILENAME, filename
            );
        }
        if (playlistId != null) {
            intent.putExtra(
                    Radio113707_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId
            );
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The static queries read the persisted status, so they reflect the last step recorded, even
     * from a finished service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status =
                Radio113707_PlaylistManager.getStoredStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status =
                Radio113707_PlaylistManager.getStoredStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status =
                Radio113707_PlaylistManager.getStoredStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not interrupt a
        // save. An expander is always cancelled if it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(
                                Radio113707_PlaylistManager.EXTRA_FILENAME
                        );
                final long maxAge =
                        intent.getLongExtra(
                                Radio113707_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                86400000L
                        );
                // Without a filename nothing is loaded: status becomes ERROR_LOADING and only an
                // error broadcast is sent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loaded = loadPlaylist(filename, maxAge);
                // Checked after loading: a CANCEL from onStartCommand, a cancelled loader or a
                // cancelled expander all override whatever status loadPlaylist recorded.
                if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On success the playlist becomes currentPlaylist before PLAYLIST_LOADED is sent.
                // Otherwise PLAYLIST_NOT_LOADED carries the status loadPlaylist set, such as STALE
                // or NOT_FOUND.
                if (loaded != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent
                            .setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Radio113707_PlaylistManager.currentPlaylist =
                            loaded;
                    loadedIntent.putExtra(
                            Radio113707_PlaylistManager.EXTRA_FILENAME,
                            filename
                    );
                    loadedIntent.putExtra(
                            Radio113707_PlaylistManager.EXTRA_PLAYLIST_ID,
                            loaded.id
                    );
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                else {
                    final Intent loadedIntent = new Intent();
                    loadedIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(
                            Radio113707_PlaylistManager.EXTRA_STATUS,
                            status.name()
                    );
                    loadedIntent.putExtra(
                            Radio113707_PlaylistManager.EXTRA_FILENAME,
                            filename
                    );
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            // EXPAND builds a new playlist from currentPlaylist plus four parallel string-array
            // resources. Without a current playlist it ends in ERROR_EXPANDING with no extras.
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                boolean save = false;
                final Playlist source =
                        Radio113707_PlaylistManager
                                .getCurrentPlaylist();
                if (source != null) {
                    final String playlistId = source.id;
                    // All four resource ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesId =
                            intent.getIntExtra(
                                    Radio113707_PlaylistManager.EXTRA_FILES_RES_ID,
                                    0
                            );
                    final int titlesId =
                            intent.getIntExtra(
                                    Radio113707_PlaylistManager.EXTRA_TITLES_RES_ID,
                                    0
                            );
                    final int descriptionsId =
                            intent.getIntExtra(
                                    Radio113707_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                                    0
                            );
                    final int trackTypesId =
                            intent.getIntExtra(
                                    Radio113707_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                                    0
                            );
                    final String filename =
                            intent.getStringExtra(Radio113707_PlaylistManager.EXTRA_FILENAME);
                    // Saving happens only when the filename is not empty and SAVE_AFTER_EXPANDING
                    // is true. A null filename passes this test, and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    save = !"".equals(filename);
                    save =
                            save ? intent
                                    .getBooleanExtra(
                                            Radio113707_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                            false
                                    ) : false;
                    // Checked before the resources are read, so a CANCEL that is already pending
                    // avoids the expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the source id and name, and copies the source's
                            // title, author, description and image URL, so the expanded playlist
                            // keeps its metadata.
                            expander =
                                    new Playlist.PlaylistExpander(source.id,
                                            source.name);
                            if (expander != null) {
                                final String[] files =
                                        resources.getStringArray(filesId);
                                final String[] titles =
                                        resources.getStringArray(titlesId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesId);
                                expander.title = source.title;
                                expander.author = source.author;
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expanded =
                                        expander.expand(
                                                files, titles, descriptions,
                                                trackTypes
                                        ).build();
                            }
                        }
                    }
                    // Catches a cancel issued from the main thread while expand was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // On success: EXPANDED is stored, AudioService is notified, currentPlaylist is
                    // replaced and PLAYLIST_EXPANDED is sent. Then an optional save moves the
                    // status on to SAVED or ERROR_SAVING.
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction(Radio113707_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio113707_PlaylistManager.currentPlaylist =
                                    expanded;
                            expandedIntent
                                    .putExtra(
                                            Radio113707_PlaylistManager.EXTRA_PLAYLIST_ID,
                                            expanded.id
                                    );
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Saves currentPlaylist under the given filename. With no current playlist the result
            // is ERROR_SAVING.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename =
                        intent.getStringExtra(Radio113707_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(
            final Intent intent, final int flags, final int startId
    ) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, including CANCEL, which is ignored
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
}
