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
 * Manages the loading, expansion and saving of the current playlist.
 */
public class Radio53465_PlaylistManager extends IntentService {

    /**
     * Base name for android intents
     */
    private static final String ACTION_BASE = "com.mivorio.dev127586.app330167.Radio53465.PlaylistManager.";
    /**
     * Base name for intent extras
     */
    private static final String EXTRA_BASE = "com.mivorio.dev127586.app330167.PlaylistManager.";
    /**
     * Action to load a new playlist
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    /**
     * Action to expand the current playlist (which may also cause it to be saved)
     */
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    /**
     * Action to just save the current playlist
     */
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    /**
     * Action to cancel a currently executing load or expand or save operation
     */
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    /**
     * Prefix shared by all result broadcast actions below. Receivers must match on the full action
     * strings.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    /**
     * Broadcast action to indicate when a new playlist has been loaded
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    /**
     * Broadcast action to indicate a playlists was NOT able to be loaded
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action to indicate when the current playlist has been expanded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    /**
     * Broadcast action to indicate when the current playlist has been saved
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    /**
     * Broadcast action to indicate when an error condition was encountered
     */
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    /**
     * Intent extra to hold the filename info
     */
    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    /**
     * Intent extra to hold the playlist id info
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    /**
     * Intent extra to hold the resource id that holds a string array with files info
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    /**
     * Intent extra to hold the resource id that holds a string array with titles info
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    /**
     * Intent extra to hold the resource id that holds a string array with descriptions info
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Intent extra to hold the resource id that holds a string array with track types
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    /**
     * Intent extra for passing in the maximum milliseconds old a playlist can be before reloading,
     * 0 = any age is OK
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    /**
     * Intent extra to state that the expanded playlist should be immediately saved thereafter
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Intent extra to pass playlist status
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

    /**
     * Status of the current playlist instance
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used for reporting status from all Broadcasts
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current playlist instance----more exactly, the last playlist instance loaded or expanded
     */
    private static Playlist currentPlaylist;

    /**
     * The playlist loader active for any load or save actions
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist loader active for any expand actions
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * indicates if this service has been cancelled (its Intent Queue will be stopped)
     */
    private volatile boolean cancelled;


    /**
     * Create an explicit Intent to use for loading a (new or existing) playlist.
     * @param callingContext context used to address this service
     * @param filename to use for loading
     * @return an ACTION_LOAD Intent
     */
    static Intent createLoadIntent (Context callingContext, String filename) {
        // The class argument targets this service directly, and the action alone selects the
        // handler. Max age 0 turns off the age check in loadPlaylist, so a file of any age loads.
        // Without the extra, onHandleIntent falls back to one day.
        Intent result = new Intent(ACTION_LOAD, null, callingContext, Radio53465_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Request actions start with this prefix, and so do broadcast actions, because BROADCAST_BASE
     * extends it.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }


    // ----------------------------------------------------------------------
    // Public constructors & methods
    // ----------------------------------------------------------------------

    public Radio53465_PlaylistManager() {
        // IntentService names its single worker thread after this. Intents are handled one at a
        // time, in arrival order.
        super(Radio53465_PlaylistManager.class.getSimpleName());
    }

    // ----------------------------------------------------------------------
    // Protected and private methods
    // ----------------------------------------------------------------------

    /**
     * Load Playlist helper method
     * @param filename
     */
    private Playlist loadPlaylist (String filename, long maxAgeMilliseconds) {
        // Returns null when the file is missing, unreadable or stale. It also returns null when
        // the loader reports cancelled or failed; a cancel sets no status here, and the caller's
        // LOADING remains, while a failure sets ERROR_LOADING.
        Playlist result = null;

        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before open, so the age does not include how long the open
                // took.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long lm = loader.timestamp;

                        // Example: lastModified 1,000 ms before now with max age 86,400,000 gives
                        // age 1,000, which counts as fresh. A negative age (timestamp after now)
                        // counts as stale whenever a max age is set.
                        long age = now - lm;

                        // perform age check unless age was NOT supplied or playlist is fresh enough
                        if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds)))
                        {
                            // Status is FRESH before AudioService is told, so readStatus during
                            // that callback already sees FRESH.
                            result = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
                        }
                        else {
                            // result stays null, so the caller broadcasts PLAYLIST_NOT_LOADED
                            // carrying STALE.
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first to set
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /*package*/ static PlaylistStatus readStatus (ContextWrapper context) {
        // Reads the status persisted by saveStatus, so callers can check it through any context
        // without this instance. Gives UNKNOWN when nothing was stored. valueOf throws if the
        // stored text is not a PlaylistStatus constant name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must match the preferences name in saveStatus, or reads and writes would use different
        // files.
        String name = "com.mivorio.dev127586.app330167.Radio53465.PlaylistManager";

        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusName = "STATUS";
            if (prefs.contains(statusName)) {
                // The default is never used, because contains was checked first.
                String statusValue = prefs.getString(statusName, result.name());
                result = PlaylistStatus.valueOf(statusValue);
            }
        }

        return result;
    }

    /**
     * Save the playlist to the specified filename and broadcast final status/completion
     * @param playlist
     * @param filename
     */
    private void savePlaylist (Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
        // with an error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced so a cancel from onStartCommand reaches this save.
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // On success this returns before the error path. Any IOException falls through to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // some kind of sad error encountered while saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Replace the current playlist instance
     * @param newPlaylist
     */
    /*package*/ static void setCurrentPlaylist(Playlist newPlaylist) {
        // The field is static, so every instance shares it. This method, a successful load and a
        // successful expand all replace it.
        currentPlaylist = newPlaylist;
    }

    private void setStatus (PlaylistStatus newStatus) {
        // Every change is written through to shared preferences so static readers via readStatus
        // see it.
        status = newStatus;
        saveStatus ("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved (String filename) {
        Intent inform = new Intent();
        inform.setAction(BROADCAST_PLAYLIST_SAVED);
        inform.addCategory(Intent.CATEGORY_DEFAULT);
        inform.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(inform);
    }

    /**
     * Save specified playlist status to shared preferences
     * @param key
     * @param status
     */
    private void saveStatus (String key, PlaylistStatus status) {
        // Must match the name in readStatus.
        String name = "com.mivorio.dev127586.app330167.Radio53465.PlaylistManager";

        SharedPreferences prefs = getSharedPreferences(name, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)  {
                editor.putString(key, status.name());
                // commit is synchronous, so the stored status is in place before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError (String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries whatever status was set just before the call, e.g. ERROR_SAVING or
        // CANCELLED_EXPANDING.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    static boolean isExpanding (ContextWrapper context) {
        // These check the persisted status, not the instance field, so they work without a service
        // instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    // ----------------------------------------------------------------------
    // IntentService (and related) methods
    // ----------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // NEVER cancel saves in progress
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. onStartCommand sets cancel state on the main thread, hence
        // the volatile fields.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so isLoadingOrExpanding is true for the whole
                // load, including an empty filename.
                setStatus(PlaylistStatus.LOADING);
                // A missing max age defaults to 86,400,000 ms = 24 × 60 × 60 × 1000, one day.
                // createLoadIntent passes 0 instead.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                Playlist newPlaylist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so a cancel that arrived mid-load wins even when a
                // playlist was produced. builder may still hold the expander from an earlier
                // expand in this instance.
                if (!cancelled &&
                    ((loader == null) || !loader.isCancelled()) &&
                    ((builder == null) || !builder.isCancelled()) )
                {
                    if (newPlaylist != null) {
                        Intent inform = new Intent();
                        inform.setAction(BROADCAST_PLAYLIST_LOADED);
                        inform.addCategory(Intent.CATEGORY_DEFAULT);
                        if (newPlaylist != null) {
                            // The loaded playlist becomes current only on this uncancelled path.
                            currentPlaylist = newPlaylist;
                            inform.putExtra(EXTRA_FILENAME, filename);
                            inform.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(inform);

                        }
                    }
                    else {
                        Intent inform = new Intent();
                        inform.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        inform.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here may be STALE, NOT_FOUND or ERROR_LOADING.
                        inform.putExtra(EXTRA_STATUS, status.name());
                        inform.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(inform);
                    }
                }
                else {
                    // cancelled is never reset, so later load and expand intents handled by this
                    // instance also take their cancel paths.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError (filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist. Without one, it ends in
                // ERROR_EXPANDING with no playlist id.
                final Playlist small = currentPlaylist;
                String smallId = "";
                Playlist big = null;

                if (small != null) {
                    smallId = small.id;

                    // All four resource ids must be supplied; each one is passed to
                    // getStringArray.
                    final int resFileID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resTitleID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resDescID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resTrackID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savedFile = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is set and the filename is not empty. A null
                    // filename passes here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(savedFile) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // ALWAYS FAIL on cancel
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, small.id);
                        return;
                    }
                    else if (small != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes only id and title. The remaining metadata is
                            // copied below so the expanded playlist keeps it.
                            builder = new Playlist.PlaylistExpander(small.id, small.title);
                            if (builder != null) {
                                final String[] fNames = res.getStringArray(resFileID);
                                final String[] tNames = res.getStringArray(resTitleID);
                                final String[] dNames = res.getStringArray(resDescID);
                                final String[] tragTypes = res.getStringArray(resTrackID);
                                builder.description = small.description;
                                builder.imageUrl = small.imageUrl;
                                builder.author = small.author;
                                builder.category = small.category;
                                big = builder.expand(fNames, tNames, dNames, tragTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during addTracks or build gives
                    // CANCELLED_EXPANDING even if big was built.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, smallId);
                        return;
                    }

                    if (big != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist
                        // switches to big.
                        AudioService.onPlaylistExpanded(big);
                        if (big != null) {
                            Intent inform = new Intent();
                            inform.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            inform.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = big;
                            inform.putExtra(EXTRA_PLAYLIST_ID, big.id);
                            broadcastManager.sendBroadcast(inform);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. Its outcome is broadcast
                            // separately as PLAYLIST_SAVED or ERROR.
                            savePlaylist(big, savedFile);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, smallId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist (currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancel is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread as each intent arrives, so a cancel reaches the running operation
     * instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // special processing for cancel requirements

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Unlike onDestroy, this also cancels a save in progress.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // Stopping makes IntentService drop the intents still queued.
                stopSelf();
            }
        }

        // super still queues the cancel intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
