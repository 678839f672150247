/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, saving it, and cancelling. Each step records a
 * PlaylistStatus in the volatile field and in private SharedPreferences, so readStatus and the is…
 * helpers can check progress from other components without binding. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which expand and save requests read, so they need a prior
 * load or setCurrentPlaylist. Cancel requests are caught in onStartCommand instead of queueing
 * behind running work.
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

public class Radio144052_PlaylistManager extends IntentService {
    /**
     * Every action name is built on this prefix. Names with "broadcast." are sent out by the
     * service, and names with "action." are requests it accepts.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev127586.app330167.Radio144052.PlaylistManager.";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
    // Extras use a namespace without the "Radio144052." part.
    public static final String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFS_NAME = "com.mivorio.dev127586.app330167.Radio144052.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Volatile because the worker thread writes it, while broadcastError and onDestroy can read it
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand. Nothing here resets it, so it stays true for the
     * life of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile so that onStartCommand and onDestroy on the main thread see the expander the worker
     * is running. Each expand replaces it, and the field keeps the last one afterwards.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by each load and save, so a cancel reaches whichever of the two is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static so it outlives each IntentService instance, which stops once its queue empties.
     * Expand and save read it, and load and expand replace it.
     */
    private static Playlist currentPlaylist;

    public Radio144052_PlaylistManager() {
        super("Radio144052_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. If the extra is missing,
     * onHandleIntent uses a one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio144052_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Stores the enum name, which readStatus turns back into the value with valueOf. commit writes
     * synchronously, so a reader that runs after this returns sees the new status.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction(ACTION_PLAYLIST_SAVED);
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intentToBroadcast);
    }

    /**
     * Sends the current status name, so receivers can tell which step failed, such as NOT_FOUND
     * versus CANCELLED_LOADING. A null filename or id is left out rather than stored as an extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction(ACTION_ERROR);
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentToBroadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intentToBroadcast);
    }

    /**
     * Returns null on a stale, missing or unreadable file, with the status set to match. If the
     * loader is cancelled, the status is left as the caller set it; if it fails, ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent reading does not add to the
                // age. For example, with now at 100000000 and a stored timestamp of 10000000, the
                // age is 90000000. That is above a max of 86400000, so the result is STALE.
                long now = System.currentTimeMillis();
                loader.load(Radio144052_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMilliseconds = now - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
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
     * Every status change goes through here, so the field and the stored preference always move
     * together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_STATUS, status);
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. On success, the return skips that path, while an IOException falls through to it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Putting the saving loader in the field lets a cancel from onStartCommand reach it.
            // onDestroy, however, leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Radio144052_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see progress even
                // for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is one day, used when the caller gave no max age.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after loadPlaylist returns, so it overrides whatever
                    // status loadPlaylist set. The flag, the loader and the expander field can
                    // each have been cancelled by onStartCommand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentToBroadcast = new Intent();
                                intentToBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so receivers that call
                                // getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                                intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentToBroadcast);
                            }
                        } else {
                            Intent intentToBroadcast = new Intent();
                            intentToBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intentToBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                            intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentToBroadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that later writes to the static field do not change what
                // this request expands.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that error broadcasts name the source playlist, not the expanded one.
                String sourcePlaylistId = playlist.id;
                Playlist expandedPlaylist = null;
                // All four ids must name string arrays. A missing extra gives 0, and
                // getStringArray then throws Resources.NotFoundException, which nothing here
                // catches.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Only an empty filename blocks saving. A missing (null) filename still lets the
                // flag through, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this request ran stops it before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] filesToExpand = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist takes its id, title and the other metadata
                            // from the source playlist.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;
                            expandedPlaylist = expander.expand(filesToExpand, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand overrides any result that expand produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and the broadcast
                    // goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent intentToBroadcast = new Intent();
                        intentToBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intentToBroadcast);
                    }
                    // Runs only after the EXPANDED broadcast; it moves the status on to SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment, whether it came from a
                // load, an expand or setCurrentPlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. storeStatus writes the value with name(),
     * which valueOf maps back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the stored value, so they work from any component even while the service
     * is not running. A status stays as stored until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when no save is in progress. This stops a pending or
        // running load from continuing without dropping a save partway.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches running work at
     * once. super still queues the intent, which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Radio144052_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
