/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one queued intent at
 * a time, and reports each outcome to in-app receivers by local broadcast. A LOAD reads a file
 * through Playlist.PlaylistLoader and, if it is fresh enough, keeps the result in the static
 * loadedPlaylist. An EXPAND builds a larger playlist from that one using string-array resources
 * and may then save it, and a SAVE writes loadedPlaylist to a file. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so static helpers such as isExpanding
 * can check progress from any context. CANCEL is acted on in onStartCommand on the main thread by
 * flagging the running loader or expander, and the worker checks those flags after its work
 * returns.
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

public class Radio144050_PlaylistManager extends IntentService
{
  /**
   * Every action string starts with this prefix, and broadcast actions add "broadcast." on top of
   * it; getActionPrefix exposes it so receivers can match these actions.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev127586.app330167.Radio144050.PlaylistManager.";

  private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_PREFIX = "com.mivorio.dev127586.app330167.PlaylistManager.extra.";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String TAG = "Radio144050_PlaylistManager";
  /**
   * Static so the latest loaded or expanded playlist outlives the service instance, which an
   * IntentService stops once its queue is empty; EXPAND and SAVE both start from it.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
   * onHandleIntent assigns them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager localBroadcastManager;
  private volatile boolean cancelled;
  /**
   * Mirrors the last setStatus value; broadcastError and the not-loaded broadcast send its name,
   * so setStatus must run before they do.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio144050_PlaylistManager()
  {
    super(TAG);
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads without
   * error is accepted.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent (ACTION_LOAD, null, context, Radio144050_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  /**
   * Returns the playlist only when the loader finished without cancel or failure and the file is
   * fresh enough; otherwise it returns null and leaves the reason in status. After a cancel,
   * status stays LOADING for onHandleIntent to replace.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        // The time is taken before reading, so a slow read does not add to the measured age.
        long now = System.currentTimeMillis();

        playlistLoader.load(this, filename);

        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {
          long age = now - playlistLoader.timestamp;
          // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
          // exceeds the limit, so the result is STALE with a null playlist; a timestamp in the
          // future gives a negative age and is also STALE.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService learns of the playlist here, before onHandleIntent stores it in
            // loadedPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // A missing file gets its own NOT_FOUND status, kept apart from other read errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return (playlist);
  }

  /**
   * Reads the status that saveStatus wrote to the same preferences file, returning UNKNOWN when
   * nothing has been stored yet; it needs only a ContextWrapper, not a service instance.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs;
    if ((prefs = context.getSharedPreferences("com.mivorio.dev127586.app330167.Radio144050.PlaylistManager", Context.MODE_PRIVATE)) != null &&
        prefs.contains("STATUS"))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return (status);
  }

  public static String getActionPrefix()
  {
    return (ACTION_PREFIX);
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException from the loader all end in
   * ERROR_SAVING and an ERROR broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean success = false;

    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      // Kept in the shared field so that a cancel or onDestroy can reach the saving loader.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null)
      {
        try
        {
          playlistLoader.save(this, filename);
          success = true;
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    if (!success)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates the field and commits it to preferences synchronously, so a readStatus call right
   * afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);

    localBroadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs;
    if ((prefs = getSharedPreferences("com.mivorio.dev127586.app330167.Radio144050.PlaylistManager", Context.MODE_PRIVATE)) != null)
    {
      SharedPreferences.Editor editor;
      if ((editor = prefs.edit()) != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends an ERROR broadcast carrying the current status name; filename and id are added only when
   * non-null, so receivers must handle either extra being absent.
   */
  private void broadcastError(String filename, String id)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PREFIX + "ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (id != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, id);

    localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return (loadedPlaylist);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  // Expanding counts as busy for both loading and saving.
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A saving loader is left alone while status is SAVING, so destroying the service does not
    // mark a write as cancelled; loads and any pending or running expander are still cancelled.
    if (status != PlaylistStatus.SAVING &&
      playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
      playlistExpander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is committed before the filename check, so readers see the service as busy at
        // once.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without a max-age extra, 86400000 ms (24 hours) applies; createLoadIntent always sets 0,
        // which turns the check off.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any of the three cancel signals overrides the load result, so even a playlist that was
          // read successfully is dropped and never stored.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
            (playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          if (playlist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before the broadcast, so receivers that call getLoadedPlaylist get the new
            // playlist.
            loadedPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
          else
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status that loadPlaylist left, so receivers can tell STALE, NOT_FOUND
            // and ERROR_LOADING apart.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion always starts from the static loadedPlaylist, so a LOAD or setLoadedPlaylist
        // must come first; without one the result is ERROR_EXPANDING with neither filename nor id.
        Playlist basePlaylist = loadedPlaylist;
        if (basePlaylist != null)
        {
          String basePlaylistId = basePlaylist.id;
          int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
          int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
          int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
          int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off; a null filename still passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          boolean save = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;
          // A cancel that arrived before this point stops the job before any resources are read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else
          {
            if (basePlaylist != null)
            {
              Resources resources = getResources();

              if (resources != null)
              {
                // The expander starts from the base playlist's id and title, and the base
                // playlist's author, image, description and link are copied onto it before
                // expanding.
                playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                if (playlistExpander != null)
                {
                  String [] files = resources.getStringArray(filesResourceId);
                  String [] titles = resources.getStringArray(titlesResourceId);
                  String [] descriptions = resources.getStringArray(descriptionsResourceId);
                  String [] trackTypes = resources.getStringArray(trackTypesResourceId);

                  playlistExpander.author = basePlaylist.author;
                  playlistExpander.imageUrl = basePlaylist.imageUrl;
                  playlistExpander.description = basePlaylist.description;
                  playlistExpander.link = basePlaylist.link;
                  expandedPlaylist =
                    playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // Checked after expand returns, because onStartCommand may have cancelled the expander
          // from the main thread while it ran.
          if ((playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Replacing loadedPlaylist means a later SAVE or EXPAND works on the expanded
              // playlist.
              loadedPlaylist = expandedPlaylist;

              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            if (save)
            {
              // Saving runs within the same intent after the EXPANDED broadcast, so status moves
              // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again itself; this earlier call marks the service busy before
        // the playlist and filename are checked.
        setStatus(PlaylistStatus.SAVING);

        Playlist playlist = loadedPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel is handled here because onStartCommand runs on the main thread as soon as the intent
    // arrives, whereas onHandleIntent would see it only after the work queued ahead of it had
    // finished. The worker reads these flags once its current load or expand returns.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (playlistLoader != null)
      {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null)
      {
        playlistExpander.cancel();
      }

      // stopSelf asks the service to stop; when it is destroyed, onDestroy cancels any loader or
      // expander that is still running.
      stopSelf();
    }

    return (super.onStartCommand(intent, flags, startId));
  }
}
