/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. Each status
 * change is persisted to SharedPreferences, and each outcome is reported through
 * LocalBroadcastManager. onHandleIntent dispatches on the action: LOAD goes through loadPlaylist,
 * EXPAND builds a new playlist from the static currentPlaylist plus four string-array resources,
 * and SAVE writes currentPlaylist through savePlaylist. The static currentPlaylist is the shared
 * state: successful loads and expansions set it, and expand and save read it. CANCEL is caught in
 * onStartCommand on the main thread, which flips volatile flags that the worker thread checks
 * after each step.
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

public class Radio53454_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance; replaced only by a successful LOAD or
   * EXPAND, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * once true it stays true for this instance, so a LOAD still queued afterwards ends as
   * CANCELLED_LOADING and an EXPAND returns early.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status; sendErrorBroadcast and the not-loaded broadcast read it, so
   * setStatus must run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio53454_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Radio53454_PlaylistManager");
  }
  
  // A max age of 0 means a stored playlist never counts as stale.
  static Intent newLoadIntent(Context context, String filename)
  {
    // Explicit component, so the intent starts this service regardless of the action string.
    Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.action.LOAD", null, context, Radio53454_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the loaded playlist only when the loader neither failed nor was cancelled and the file
   * is young enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left
   * as LOADING when cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader playlistLoader = this.loader;
    Playlist playlist = null;
    if (playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Captured before load so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled or failed load returns null; a failed one stores ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // Example: with the default max age 86,400,000 and a timestamp 25 hours old, age is
          // 90,000,000, which exceeds the limit, so the result is STALE; a future timestamp gives
          // a negative age and is also STALE.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears about the playlist before onHandleIntent broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // This catch must stay before the IOException one, since FileNotFoundException is its
        // subclass and would otherwise be reported as ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only through one of the catches; the normal path returns inside the try.
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // Same preferences file that saveStatus writes, so callers in other components see the
    // service's latest committed status.
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      // valueOf throws IllegalArgumentException if the stored string is not a constant name.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
    }
    return status;
  }
  
  public static String getPrefix()
  {
    // Common leading text of the preferences file name and the action strings, including the
    // trailing dot.
    return "com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING. Success
   * stores SAVED and broadcasts PLAYLIST_SAVED. An IOException falls through to the same error
   * path.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // The error broadcast carries the filename, which may be null here.
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }
  
  /**
   * Keeps the field and the stored preference in step, so the static status checks match what this
   * instance reports.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void sendSavedBroadcast(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is stored before the broadcast that follows
        // each setStatus call.
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status so receivers can tell the cause apart; the filename and playlist id
   * extras are added only when non-null.
   */
  private void sendErrorBroadcast(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    String statusName = this.status.name();
    intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", statusName);
    if (filename != null) {
      intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Any status other than LOADING or EXPANDING, including UNKNOWN when nothing is stored, yields
   * false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast in this class goes through this instance, so it must exist before
    // onHandleIntent runs.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader busy saving is not marked cancelled when the service is destroyed; only a pending
    // or running load is.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
        // Falls back to 86,400,000 ms when the extra is absent; newLoadIntent always supplies 0.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A result is reported only if no cancellation came from the service flag, the loader or
          // the expander; otherwise the load ends as CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;
              broadcast.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
              String playlistId = playlist.id;
              broadcast.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
              this.broadcastManager.sendBroadcast(broadcast);
              return;
            }
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            String statusName = this.status.name();
            broadcast.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", statusName);
            broadcast.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }
        // A null or empty filename never reaches loadPlaylist.
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }
      if ("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs a playlist already set by a load, an earlier expand or setCurrentPlaylist;
        // without one it ends as ERROR_EXPANDING with no ids.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Each of the four ids must name a string array, because getStringArray throws
          // Resources.NotFoundException for an id that does not exist.
          int filesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFilename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
          // A missing filename passes this check, since "".equals(null) is false; savePlaylist
          // then reports ERROR_SAVING.
          if ((!"".equals(saveFilename)) && (intent.getBooleanExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          // Checks a cancel that arrived before expansion started, so no expander is built.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, sourcePlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The expander takes the source id and title, and the remaining metadata is copied
              // onto it before expanding.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                playlistExpander.description = sourcePlaylist.description;
                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                playlistExpander.author = sourcePlaylist.author;
                playlistExpander.link = sourcePlaylist.link;
                // The four arrays are passed together as parallel per-track inputs, and build
                // produces the new playlist.
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel during expansion overrides any result, even a non-null one.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the source before the broadcast, and a following save
            // writes it.
            currentPlaylist = expandedPlaylist;
            String expandedId = expandedPlaylist.id;
            broadcast.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", expandedId);
            this.broadcastManager.sendBroadcast(broadcast);
            if (saveAfterExpanding)
            {
              // The save runs after PLAYLIST_EXPANDED is sent, so status moves on from EXPANDED to
              // SAVING and then SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, saveFilename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      if ("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME"));
        return;
      }
      // The cancel action is handled in onStartCommand.
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread while onHandleIntent may be busy, so cancellation takes effect at
    // once instead of waiting in the queue.
    if ((intent != null) && ("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // The CANCEL intent is still passed to super and queued, but onHandleIntent has no branch
      // for it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
