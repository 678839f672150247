/*
 * Runs load, expand and save requests for one shared playlist on the service's worker thread, one
 * intent at a time. A successful load or expand replaces the static playlist, and save writes it
 * to a file. Each step records a PlaylistStatus in the volatile field and in private shared
 * preferences, so the static helpers can check progress from any context without a service
 * instance. Results go out as local broadcasts that carry the filename, the playlist id or the
 * status name. A cancel intent is handled in onStartCommand: it sets a flag and cancels the
 * current loader or expander, and the worker checks for this after its work returns.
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
 * An {@link IntentService} that loads, expands and saves playlists in the
 * background and reports the results through local broadcasts. The current
 * status is also kept in the shared preferences.
 */

public class Radio183384_PlaylistManager extends IntentService {
    
    /**
     * Prefix for the action and broadcast names. With its trailing dot removed, it is also the
     * preferences file name.
     */
    private static final String ACTION_PREFIX =
        "com.mivorio.dev127586.app330167.Radio183384.PlaylistManager.";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        
    private static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_STATUS =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
    
    private static final String EXTRA_FILENAME =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Removes only the final character, so the name is the prefix without its trailing dot.
     */
    private static final String PREFERENCES = ACTION_PREFIX.substring(
            0, ACTION_PREFIX.length() - 1);
    
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * The playlist shared with the rest of the app through getCurrentPlaylist and
     * setCurrentPlaylist. A successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist sharedPlaylist;
    
    /**
     * Mirrors the value stored under PREF_STATUS. broadcastError reads this field, not the
     * preferences, so callers must call setStatus before they broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current load or save job. It is volatile because the main thread (onStartCommand,
     * onDestroy) cancels it while the worker thread is running it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent and never reset in this class. Every later load or expand in the
     * same instance therefore reports cancellation.
     */
    private volatile boolean cancelRequested;

    public Radio183384_PlaylistManager() {
        super("Radio183384_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio183384_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 tells loadPlaylist to accept a file of any age. Without this extra,
        // onHandleIntent uses a default of 86400000 ms (24 h).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load was cancelled, failed, stale or threw; the status then tells
     * which, except a cancelled load leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // If maxAge is 3600000 and the file's timestamp is 7200000 ms older than now,
                    // the age 7200000 exceeds maxAge and the result is STALE. A timestamp in the
                    // future gives a negative age, which is also STALE unless maxAge is 0 or less.
                    if (maxAge <= 0L || (playlistAge >= 0L && playlistAge <= maxAge)) {
                        newPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
        return newPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // Values are stored with name(), so this reverses putStatus. If the stored string
                // is not a constant's name, valueOf throws IllegalArgumentException.
                s = PlaylistStatus.valueOf(value);
            }
        }
        return s;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and goes straight
        // to ERROR_SAVING and an error broadcast.
        if (null != playlist && null != filename && !"".equals(filename)) {
            // SAVING must be set before the loader is replaced, because onDestroy leaves the
            // loader alone while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                // The IOException falls through to the ERROR_SAVING path below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus in another component sees the new value once
        // this returns.
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String tag, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(tag, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, for example CANCELLED_LOADING or ERROR_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        // These checks read the preferences, not the field, so they work from any component. The
        // stored value also outlives the service instance.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast uses it, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is never cancelled here. A loader that is loading or pending is stopped by
        // setting its state directly, while the expander has its own cancel method.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            long age;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, files older than 24 hours are treated as stale.
                age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (null != filename && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, age);
                    // Cancellation is checked first, so it wins even when loadPlaylist returned a
                    // playlist. It replaces the LOADING status that a cancelled load leaves
                    // behind.
                    if (cancelRequested
                        || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            sharedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist, so a concurrent setCurrentPlaylist does
                // not change the source mid-expand.
                Playlist srcPlaylist = sharedPlaylist;
                if (srcPlaylist != null) {
                    String playlistId = srcPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Each of the four ids defaults to 0 when its extra is missing. All four must
                    // name string arrays, since getStringArray throws Resources.NotFoundException
                    // for an invalid id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist newPlaylist = null;
                    // A cancel that arrived before the expand started ends the request here,
                    // before any resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                        return;
                    } else if (srcPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the source playlist's id and title. The
                            // lines below copy the rest of its metadata.
                            builder = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.description = srcPlaylist.description;
                                builder.imageUrl = srcPlaylist.imageUrl;
                                builder.author = srcPlaylist.author;
                                builder.link = srcPlaylist.link;
                                newPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand takes priority over any playlist the expand built.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told about the expanded playlist, not the source
                        // one.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the shared one before
                            // receivers are told.
                            sharedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The optional save moves the status on from EXPANDED to SAVING, and then
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    // With no source playlist there is no id, so the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current shared playlist, which may be null. In that case savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(sharedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued. This lets a cancel
     * reach the job the worker thread is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop. onDestroy then also cancels any loader or expander
                // still running or pending.
                stopSelf();
            }
        }
        // The super call queues the intent, so the cancel intent also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
