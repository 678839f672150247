/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static
 * isExpanding-style helpers can query progress from any ContextWrapper. A loaded or expanded
 * playlist becomes the static currentPlaylist, which later EXPAND and SAVE intents act on, so a
 * successful LOAD is expected before either. Cancellation arrives through onStartCommand on the
 * main thread, which flags the volatile fields that the worker thread checks after each step.
 */
package com.mivorio.dev127586.app330167;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio130965_PlaylistManager extends IntentService
{
  /**
   * Set only by a CANCEL intent and never reset here, so once set, every later LOAD on this
   * instance ends in CANCELLED_LOADING.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
   * and setCurrentPlaylist; replaced on each successful load or expansion.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * broadcastError and the not-loaded broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds whichever loader is active for a load or a save; onStartCommand and onDestroy mark it
   * CANCELLED from the main thread while the worker may still be using it.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;

  public Radio130965_PlaylistManager()
  {
    super("Radio130965_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist is accepted
   * whatever its timestamp.
   */
  static Intent createLoadIntent(Context context,
     String filename)
  {
    Intent intent =
       new Intent(ACTION_LOAD, null, context,
          Radio130965_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the built playlist, or null after a cancel, a failure, a missing file or a stale copy,
   * with status set to say which; on a cancel no status is set, since the caller detects that
   * itself.
   */
  private Playlist loadPlaylist(String filename,
     long maxAgeMillis)
  {
    Playlist playlist = null;

    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore == null)
      return playlist;
    try
    {
      // Taken before load, so the age compares the stored timestamp with the start of the load.
      long currentTime = System.currentTimeMillis();
      playlistStore.load(this,
         filename);
      // A failed or cancelled load returns null. A failed load sets ERROR_LOADING, which the
      // not-loaded broadcast then reports.
      if (playlistStore.isCancelled()
         || playlistStore.hasFailed())
      {
        if (playlistStore.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      long age = currentTime - playlistStore.timestamp;
      // Example with the default one-day limit: a timestamp 25 hours old gives an age above
      // 86,400,000 ms and STALE; a timestamp in the future gives a negative age and is STALE too.
      // A limit of 0 or less skips the check.
      if (maxAgeMillis > 0
         && (age < 0 || age > maxAgeMillis))
      {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      playlist = playlistStore.createPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService hears of the playlist here, before the caller's cancel check and broadcast.
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException e)
    {
      // A missing file is kept apart from other I/O errors, so receivers see NOT_FOUND in the
      // not-loaded broadcast.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads the persisted status rather than the field, so it works from any component; with no
   * stored value it gives UNKNOWN.
   */
  static PlaylistStatus readStatus(
     ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs =
       contextWrapper.getSharedPreferences(
          PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null
       && sharedPrefs.contains(PREF_STATUS))
    {
      result =
         PlaylistStatus.valueOf(sharedPrefs.getString(
            PREF_STATUS,
            PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  public static String getPrefix()
  {
    return PREFIX + ".";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private static final String PREFIX =
     "com.mivorio.dev127586.app330167.Radio130965.PlaylistManager";
  // Action to load a playlist
  static final String ACTION_LOAD =
     PREFIX + ".action.LOAD";
  // Action to expand a playlist
  static final String ACTION_EXPAND =
     PREFIX + ".action.EXPAND";
  // Action to save the current playlist
  static final String ACTION_SAVE =
     PREFIX + ".action.SAVE";
  // Action to cancel any current loading/saving/expanding
  static final String ACTION_CANCEL =
     PREFIX + ".action.CANCEL";

  private static final String BROADCAST = PREFIX
     + ".broadcast";
  // Broadcast when a playlist has been saved
  static final String BROADCAST_PLAYLIST_SAVED =
     BROADCAST + ".PLAYLIST_SAVED";
  // Broadcast when a playlist has been loaded
  static final String BROADCAST_PLAYLIST_LOADED =
     BROADCAST + ".PLAYLIST_LOADED";
  // Broadcast when a playlist could not be loaded
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
     BROADCAST + ".PLAYLIST_NOT_LOADED";
  // Broadcast when a playlist has been expanded
  static final String BROADCAST_PLAYLIST_EXPANDED =
     BROADCAST + ".PLAYLIST_EXPANDED";
  // An error has occurred
  static final String BROADCAST_ERROR =
     BROADCAST + ".ERROR";

  private static final String EXTRA =
     "com.mivorio.dev127586.app330167.PlaylistManager.extra";
  // File name of the playlist to load, save or expand
  static final String EXTRA_FILENAME =
     EXTRA + ".FILENAME";
  // Id of the loaded playlist
  static final String EXTRA_PLAYLIST_ID =
     EXTRA + ".PLAYLIST_ID";
  // The status of the PlaylistManager
  static final String EXTRA_STATUS = EXTRA + ".STATUS";
  // Whether to save the playlist after expanding
  static final String EXTRA_SAVE_AFTER_EXPANDING =
     EXTRA + ".SAVE_AFTER_EXPANDING";
  // Maximum age of a playlist to use
  static final String EXTRA_MAX_AGE_MILLISECS =
     EXTRA + ".MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID =
     EXTRA + ".FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =
     EXTRA + ".TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA
     + ".DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
     EXTRA + ".TRACK_TYPES_RES_ID";

  /**
   * Preferences file shared by saveStatus and readStatus; only the STATUS key is written to it.
   */
  static final String PREFS_NAME = PREFIX;

  private static final String PREF_STATUS = "STATUS";

  /**
   * One day; used only when a LOAD intent carries no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS =
     AlarmManager.INTERVAL_DAY;

  /**
   * Saves through a new loader wrapping the playlist; a null playlist, a null or empty filename,
   * or an IOException all end in ERROR_SAVING and an error broadcast, while success gives SAVED
   * and a saved broadcast.
   */
  private void savePlaylist(Playlist playlist,
     String filename)
  {
    boolean saved = false;

    if (playlist != null && filename != null
       && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      playlistStore =
         new Playlist.PlaylistLoader(playlist);
      if (playlistStore == null)
        return;
      try
      {
        playlistStore.save(this,
           filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        saved = true;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    if (!saved)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Every status change goes to both the field and preferences, and commit writes synchronously,
   * so readStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key,
     PlaylistStatus status)
  {
    SharedPreferences sharedPrefs =
       getSharedPreferences(PREFS_NAME,
          Context.MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor prefEdit =
         sharedPrefs.edit();
      if (prefEdit != null)
      {
        prefEdit.putString(key,
           status.name());
        prefEdit.commit();
      }
    }
  }

  /**
   * Receivers get the current status name to tell which step failed; filename and id are added
   * only when non-null.
   */
  private void broadcastError(String filename,
     String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Each of these helpers reads the persisted status, so they report the last recorded step even
   * when the service is no longer running.
   */
  static boolean isExpanding(
     ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus =
       readStatus(contextWrapper);
    return currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(
     ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus =
       readStatus(contextWrapper);
    return currentStatus == PlaylistStatus.LOADING
       || currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(
     ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus =
       readStatus(contextWrapper);
    return currentStatus == PlaylistStatus.SAVING
       || currentStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set before any intent is handled, since every broadcast path uses it.
    broadcastManager =
       LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A pending or running loader is marked cancelled on destruction unless the status is SAVING,
    // so a save in progress is not flagged; the expander is cancelled whenever it is pending or
    // running.
    if (status != PlaylistStatus.SAVING
       && playlistStore != null
       && (playlistStore.isPending()
          || playlistStore.isRunning()))
      playlistStore.state =
         Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (playlistExpander != null
       && (playlistExpander.isPending()
          || playlistExpander.isRunning()))
      playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      Resources resources;

      if (ACTION_LOAD.equals(action))
      {
        // LOADING is recorded before the filename check, so even a bad request passes briefly
        // through LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename =
           intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis =
           intent.getLongExtra(
              EXTRA_MAX_AGE_MILLISECS,
              DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist =
           loadPlaylist(filename, maxAgeMillis);
        // Cancellation wins over the result: even a playlist that did load is dropped if the flag,
        // the loader or the expander shows a cancel.
        if (cancelled
           || (playlistStore != null
              && playlistStore.isCancelled())
           || (playlistExpander != null
              && playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent
               .setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent
               .addCategory(Intent.CATEGORY_DEFAULT);
            // The new playlist becomes current before the broadcast goes out, so receivers that
            // call getCurrentPlaylist see it.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME,
               filename);
            broadcastIntent.putExtra(
               EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          return;
        }
        // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS carries the
        // status set there, such as STALE, NOT_FOUND or ERROR_LOADING.
        Intent broadcastIntent = new Intent();
        broadcastIntent
           .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent
           .addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,
           status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME,
           filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the static current playlist, so a LOAD or setCurrentPlaylist must
        // come first; otherwise it ends in ERROR_EXPANDING.
        Playlist playlist = currentPlaylist;
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String id = playlist.id;
        // The four string-array resource ids default to 0 when the intent lacks them.
        int filesResId =
           intent.getIntExtra(EXTRA_FILES_RES_ID,
              0);
        int titlesResId =
           intent.getIntExtra(EXTRA_TITLES_RES_ID,
              0);
        int descriptionsResId =
           intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId =
           intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename =
           intent.getStringExtra(EXTRA_FILENAME);
        // Save is requested only when the flag is set and the filename is not the empty string;
        // savePlaylist itself rejects a null name.
        boolean save =
           !"".equals(filename)
              && intent.getBooleanExtra(
                 EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expanded;
        // Checked before any resources are read, so a service already cancelled reports
        // CANCELLED_EXPANDING with the source id and leaves currentPlaylist unchanged.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          expanded = null;
          return;
        }
        else if (playlist == null
           || (resources = getResources()) == null)
          expanded = null;
        else
        {
          playlistExpander =
             new Playlist.PlaylistExpander(
                playlist.id, playlist.title);
          if (playlistExpander != null)
          {
            String[] files =
               resources.getStringArray(filesResId);
            String[] titles =
               resources
                  .getStringArray(titlesResId);
            String[] descriptions =
               resources
                  .getStringArray(descriptionsResId);
            String[] trackTypes =
               resources
                  .getStringArray(trackTypesResId);
            // The source playlist's author, description, link and image are handed to the expander
            // before expand and build run.
            playlistExpander.author = playlist.author;
            playlistExpander.description = playlist.description;
            playlistExpander.link = playlist.link;
            playlistExpander.imageUrl = playlist.imageUrl;
            expanded = playlistExpander.expand(files, titles,
               descriptions, trackTypes).build();
          }
          else
            expanded = null;
        }
        // A cancel that landed during expansion discards the result; id was captured earlier, so
        // the error still names the source playlist.
        if (playlistExpander != null
           && playlistExpander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
          return;
        }
        if (expanded != null)
        {
          // On success the order is status, AudioService, then a broadcast with the new id, then
          // the optional save, which moves status on to SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent
               .setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent
               .addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            broadcastIntent.putExtra(
               EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (save)
            savePlaylist(expanded, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
        return;
      }
      if (ACTION_SAVE.equals(action))
      {
        // SAVE writes the current playlist, so without a prior load or expansion savePlaylist gets
        // null and reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename =
           intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
        return;
      }
      // CANCEL intents still reach this queue through super.onStartCommand, but their work was
      // already done on arrival in onStartCommand.
      if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand
        return;
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued behind the current one, so
   * a CANCEL takes effect at once instead of waiting for the running load or expansion.
   */
  @Override
  public int onStartCommand(Intent intent, int flags,
     int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // Flags the service and the live loader and expander, which the worker checks after each
        // step, then stops the service.
        cancelled = true;
        if (playlistStore != null)
          playlistStore.state =
             Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null)
          playlistExpander.cancel();
        stopSelf();
      }
    }
    return super
       .onStartCommand(intent, flags, startId);
  }
}
