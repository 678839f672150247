/*
 * Runs playlist load, expand and save jobs on a background worker, one request at a time, and
 * reports each outcome through local broadcasts. Requests arrive as intents. onHandleIntent
 * dispatches on the action: loading and saving go through a Playlist.PlaylistLoader, and expansion
 * goes through a Playlist.PlaylistExpander fed with string-array resources. The latest playlist is
 * kept in a static field shared with other classes. Each status change is held in memory and also
 * written to shared preferences, so other components can poll it through the static helpers. A
 * cancel request takes effect when it arrives, not in queue order: it flags the job and cancels
 * the active loader or expander.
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

public class Radio113708_PlaylistManager extends IntentService {
    /**
     * Last value given to setStatus. Its name is copied into EXTRA_STATUS by the error and
     * not-loaded broadcasts, so the status must be set before those are sent. It is volatile
     * because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status;

    /**
     * The loader and expander of the job in progress. onStartCommand and onDestroy run on the main
     * thread and cancel through these fields while the worker uses them, so volatile makes each
     * newly assigned object visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand. onHandleIntent checks it after a load and before
     * an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives the service instance. It is set after a successful load or expansion,
     * and it is read as the expansion template and as the source for ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
    private static final String PREF_SHARED = "com.mivorio.dev127586.app330167.Radio113708.PlaylistManager";
    private static final String PF = "com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.";
    public static final String ACTION_LOAD = PF + "action.LOAD";
    public static final String ACTION_EXPAND = PF + "action.EXPAND";
    public static final String ACTION_SAVE = PF + "action.SAVE";
    public static final String ACTION_CANCEL = PF + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_MESSAGE_PREFIX = "com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_MESSAGE_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_MESSAGE_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_MESSAGE_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_MESSAGE_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_MESSAGE_PREFIX + "PLAYLIST_SAVED";

    public static String getPackagePrefix() {
        return PF;
    }

    public Radio113708_PlaylistManager() {
        super("Radio113708_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so any file that
     * loads without error is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio113708_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a running save can finish writing. A
        // loader that is still loading or saving under any other status is stopped by marking it
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
                    loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before super queues the intent, so a cancel acts
        // at once instead of waiting behind the running job. The cancel intent is still passed to
        // super and later reaches onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true; // even before it starts
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) { // Always runs in background!
        Playlist newPlaylist;
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit is one day, 86400000 ms. createLoadIntent always
            // passes 0 instead.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // One day in ms
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Try to load the requested playlist
            newPlaylist = loadPlaylist(filename, maxAge);
            // Report a cancellation if the job, the loader or the expander was cancelled meanwhile
            if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = newPlaylist;
                    result.putExtra(EXTRA_FILENAME, filename);
                    result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(result);
                }
            }
            else {
                // Status here is whatever loadPlaylist left. That is STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_STATUS, status.name());
                result.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is read once into a local, so a concurrent setCurrentPlaylist
            // cannot swap the template during expansion.
            final Playlist template = currentPlaylist;
            if (template != null) {
                String templatePlaylistId = template.id;
                // Each resource id defaults to 0 when its extra is missing. getStringArray throws
                // Resources.NotFoundException for an id it cannot resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string makes this false. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING for it.
                boolean wantToSave = !"".equals(filename);
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Expanding playlist
                // If cancelled, exit immediately
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    return;
                } else if (template != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Assigned to the field before expand runs, so a cancel arriving on the
                        // main thread can reach it.
                        expander = new Playlist.PlaylistExpander(template.id, template.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descr = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expanded playlist inherits the template's folder, description
                            // and category.
                            expander.folder = template.folder;
                            expander.description = template.description;
                            expander.category = template.category;
                            newPlaylist = expander.expand(files, titles, descr, trackTypes).build();
                        }
                        else newPlaylist = null;
                    }
                    else newPlaylist = null;
                }
                else newPlaylist = null;
                // This check comes before the result check, so a cancelled expander reports
                // CANCELLED_EXPANDING even when a playlist was built. templatePlaylistId was
                // captured earlier so that every error carries the template's id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                }
                else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the new playlist, and currentPlaylist is replaced only
                    // afterwards.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                    // The save runs inline on the worker after the expanded broadcast. Receivers
                    // therefore get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                    if (wantToSave && saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                }
            }
            else {
                // No playlist has been loaded or set yet to serve as a template, so neither a
                // filename nor an id is attached.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current when this request is handled. If none is current,
            // savePlaylist sets ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by writeStatus, so any component with a context can call it
     * without a service instance. It returns UNKNOWN until a status has been written. valueOf
     * throws for a stored string that is not a PlaylistStatus name, but writeStatus only stores
     * names.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                Radio113708_PlaylistManager.PREF_SHARED, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * commit writes synchronously, so the new value is persisted before the worker moves on and a
     * poller in another component sees it.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_SHARED, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus value) {
        status = value;
        writeStatus("STATUS", value);
    }

    /**
     * The filename and playlist id are attached only when non-null, so receivers must treat both
     * extras as optional. The status extra is always present.
     */
    private void broadcastError(String filename, String templatePlaylistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            result.putExtra(EXTRA_FILENAME, filename);
        if (templatePlaylistId != null)
            result.putExtra(EXTRA_PLAYLIST_ID, templatePlaylistId);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * This helper and the two below test only the persisted status, not the in-memory field.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Loads playlist if applicable. Returns loaded Playlist on success, null otherwise.
     **/
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader for each load, stored in the field so a cancel reaches the job now running.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the age.
                long msNow = System.currentTimeMillis(); // UTC milliseconds
                loader.load(this, filename);
                // A failure sets ERROR_LOADING. A cancel returns with status still LOADING, and the
                // caller decides between a cancelled and a not-loaded broadcast.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return null;
                long ms = loader.timestamp;
                // Example with now at 1,000,000 and a timestamp of 900,000: the age is 100,000 ms,
                // which is fresh under the one-day default. A timestamp of 1,100,000 gives an age
                // of -100,000, which counts as stale.
                long age = msNow - ms;
                // A non-positive maxAgeMillis disables the age check
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    result = null;
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores currentPlaylist and
                    // broadcasts the load.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes playlist to file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
        // which carries the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a loader held by the field, so onDestroy can see that it is
        // saving. While status is SAVING, onDestroy leaves it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
             }
        }
    }

    /**
     * Carries only the filename, with no status extra; the saved state can be read from the
     * persisted status.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }
}
