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
import java.util.concurrent.TimeUnit;

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. It
 * stores its status in shared preferences so other components can query it through the static
 * helpers. CANCEL acts on arrival in onStartCommand instead.
 */
public class Radio130517_PlaylistManager extends IntentService {

    /**
     * @return the prefix for all action strings.
     */
    public static String getActionPrefix() {
        // Action strings use this prefix, but extra keys use
        // "com.mivorio.dev127586.app330167.PlaylistManager." without the Radio130517 segment, so
        // senders must copy both exactly.
        return "com.mivorio.dev127586.app330167.Radio130517.PlaylistManager.";
    }

    /**
     * Build and return a new intent for loading a playlist, with no limit on the file's age.
     *
     * @param context       Context
     * @param filename      playlist filename
     * @return intent to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD", null,
                context, Radio130517_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
        // An age of 0 turns off the age check. An intent without this extra gets a limit of one
        // day instead (see onHandleIntent).
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * @param context   Context
     * @return current status for the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must use the same preferences file and "STATUS" key that saveStatus writes.
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev127586.app330167.Radio130517.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // Gives UNKNOWN until a status has been stored. A stored name that matches no constant
            // makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Most recently loaded or expanded playlist, shared through static access.
    private static Playlist currentPlaylist;

    /**
     * @return the most recently loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Store the playlist to be used by the next expand or save action.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param context   Context
     * @return true if the playlist manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context           Context
     * @return true if the playlist manager is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context           Context
     * @return true if the playlist manager is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Loading and expansion status, updated as activity progresses.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current loader and expander instances.
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread. Nothing in this class clears cancelled once
     * it is set.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Notifications to listeners of the playlist manager.
    private LocalBroadcastManager broadcastManager;

    // Set once a cancel action has been received.
    private volatile boolean cancelled;

    /**
     * Default constructor.
     */
    public Radio130517_PlaylistManager() {
        super("Radio130517_PlaylistManager");
    }

    /**
     * Perform any initialisation; this is called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Perform any cleanup; this is called just before the service is unloaded.
     */
    @Override
    public void onDestroy() {

        // While saving, the loader is left untouched, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || !playlistExpander.isDone()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        Intent broadcastIntent;
        String playlistId;

        if ((getActionPrefix() + "action.LOAD").equals(action)) {

            // Loading a playlist file.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent. createLoadIntent always sends 0, which
            // means no limit.
            final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1));

            // A null filename is left out of the error broadcast; an empty one is included.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Any cancellation wins over the load result, even when a playlist did load. In that
            // case currentPlaylist keeps its old value.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {

                // Notify listeners of the completed loading stage.
                broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so receivers that call getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else {

                // Advise that the playlist failed to load.
                broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status set by loadPlaylist, such as NOT_FOUND, STALE or
                // ERROR_LOADING, so receivers can tell a missing file from an out-of-date one.
                broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }

        else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

            // Expanding the current playlist with the given resource arrays.
            setStatus(PlaylistStatus.EXPANDING);
            // Local snapshot, so a setCurrentPlaylist call during expansion does not change the
            // source partway through.
            final Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = originalPlaylist.id;
            Playlist playlist = null;
            // Missing resource ids default to 0, which getStringArray cannot resolve and rejects
            // with Resources.NotFoundException.
            final int filesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A missing one with the flag set still reaches
            // savePlaylist, which then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            }
            else {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        playlist = expander.expand(files, titles, descriptions, types).build();
                    }
                }
            }
            // onStartCommand may cancel the expander while expand runs. That case reports
            // CANCELLED_EXPANDING even if a playlist was built.
            if (playlistExpander == null || !playlistExpander.isCancelled()) {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {

                        // Notify listeners of the completed expansion stage.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist makes the expanded playlist the one a later
                        // SAVE action writes.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Save the expanded playlist if requested.
                    if (saveAfterExpanding) {
                        // savePlaylist moves the status to SAVING and then to SAVED or
                        // ERROR_SAVING, overwriting EXPANDED.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        else if ((getActionPrefix() + "action.SAVE").equals(action)) {

            // Save an expanded playlist.
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment. A null playlist ends in
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }

        else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

            // Cancellation is actioned via onStartCommand.
        }
    }

    /**
     * Handles a cancel action as soon as it arrives, rather than after the queued intents.
     * @param intent the intent that initiated this instance of the service
     * @param flags any flags passed to the service
     * @param startId the identifier of the start command
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel any loading or expansion in progress.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // Queued intents run one after another, so a cancel handled in onHandleIntent would
            // wait behind the very work it should stop. Here it takes effect at once on the main
            // thread.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf without a start id stops the service even if other intents are still
            // queued. The cancel intent is then handed to super like any other.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the playlist from the given file.
     *
     * @param filename              playlist filename
     * @param maxAgeMillisecs       maximum file age allowed, or disabled if 0
     * @return filled playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            // The current time is taken before start, so the file age is measured from when
            // loading began.
            long now = 0;
            try {
                now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long delta = now - playlistFile.timestamp;
                    // A negative delta (timestamp in the future) counts as stale unless the limit
                    // is off. Example: with a one-day limit of 86400000 ms, a file saved two hours
                    // earlier has a delta of 7200000 and is fresh.
                    if (maxAgeMillisecs <= 0 || (delta >= 0 && delta <= maxAgeMillisecs)) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed to AudioService. A stale one makes this
                        // method return null.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its IOException superclass, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Update the current status of the playlist, and persist for the benefit of other activities.
     *
     * @param status new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field supplies the status extra for broadcasts. commit writes synchronously, so
        // readStatus in other components sees the new value straight away.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Add a persistent item for later access.
     *
     * @param key   storage item key
     * @param value storage value
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev127586.app330167.Radio130517.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, value.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Notify interested parties that an error occurred in the current stage of the service.
     *
     * @param filename filename loaded or saved
     * @param playlistId id of the playlist expanded
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the last value passed to setStatus, so callers must set the status before
        // calling this.
        broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Save the playlist to the given file.
     *
     * @param playlist source playlist
     * @param filename filename to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && (filename != null && !"".equals(filename))) {
            Intent broadcastIntent;
            // SAVING is set before playlistFile is replaced, so onDestroy leaves this loader
            // alone.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify listeners of the completed save stage.
                broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a save that threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
