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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL is
 * acted on from the main thread, so state both threads touch is volatile.
 */
public class Radio53454_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives this service instance. Set after a successful load or expansion, and
   * read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Never reset once a CANCEL arrives, so any later LOAD or EXPAND this instance handles ends as
   * cancelled.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the status, read when building broadcasts. Other components read the
   * persisted copy through getStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio53454_PlaylistManager()
  {
    super("Radio53454_PlaylistManager");
  }
  
  // A max age of 0 means a stored playlist never counts as stale.
  static Intent newLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent1 = new Intent("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.action.LOAD", null, paramContext, Radio53454_PlaylistManager.class);
    localIntent1.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", paramString);
    localIntent1.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent1;
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localObject = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      // FileNotFoundException is an IOException, so its handler must stay first or NOT_FOUND would
      // become ERROR_LOADING.
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        // A cancelled or failed load returns null; a failed one stores ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age of the stored copy. A negative age means a timestamp in the future, which also
          // counts as stale. Example: max age 86400000 and timestamp 90000000 ms ago gives STALE.
          long l2 = l1 - this.loader.timestamp;
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localObject;
          }
          localObject = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localObject);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localObject;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localObject;
  }
  
  /**
   * Reads the persisted status, so callers outside this service see it too. UNKNOWN if nothing is
   * stored. A stored name matching no constant makes valueOf throw.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", localPlaylistStatus.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getPrefix()
  {
    return "com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(paramString, null);
  }
  
  /**
   * Keep the field and the preference in step. Call this before any broadcast that reports the
   * status.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  private void sendSavedBroadcast(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so the status is stored before the broadcast that follows.
        localEditor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra comes from the current field. Filename and playlist id are added only when
   * non-null.
   */
  private void sendErrorBroadcast(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    String str = this.status.name();
    localIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", str);
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader busy saving is not marked cancelled, so an in-progress save can still finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.action.LOAD".equals(str))
      {
        setStatus(PlaylistStatus.LOADING);
        String str1 = paramIntent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
        // Falls back to one day (86400000 ms) only when the extra is absent. newLoadIntent always
        // sends 0.
        long l1 = paramIntent.getLongExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str1 != null) && (!"".equals(str1)))
        {
          Playlist localPlaylist1 = loadPlaylist(str1, l1);
          // Cancellation wins over the load result, even a successful one.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist1 != null)
            {
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent2.addCategory("android.intent.category.DEFAULT");
              // Set before broadcasting so receivers see the new playlist through
              // getCurrentPlaylist.
              currentPlaylist = localPlaylist1;
              localIntent2.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", str1);
              String str3 = localPlaylist1.id;
              localIntent2.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", str3);
              this.broadcastManager.sendBroadcast(localIntent2);
              return;
            }
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            String str4 = this.status.name();
            localIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", str4);
            localIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", str1);
            this.broadcastManager.sendBroadcast(localIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(str1, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(str1, null);
        return;
      }
      if ("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist2 = currentPlaylist;
        if (localPlaylist2 != null)
        {
          // Captured before expansion so error broadcasts carry the original playlist id.
          String str2 = localPlaylist2.id;
          boolean bool = false;
          // A resource id left at 0 makes getStringArray throw Resources.NotFoundException, which
          // nothing here catches.
          int i6 = paramIntent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", 0);
          int i7 = paramIntent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", 0);
          int i8 = paramIntent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int i9 = paramIntent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str3 = paramIntent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
          // A null filename passes this check. The later save then reports ERROR_SAVING.
          if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            bool = true;
          }
          Playlist localPlaylist3;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, localPlaylist2.id);
            localPlaylist3 = null;
            return;
          }
          else if (localPlaylist2 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.title);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i6);
                String[] arrayOfString2 = localResources.getStringArray(i7);
                String[] arrayOfString3 = localResources.getStringArray(i8);
                String[] arrayOfString4 = localResources.getStringArray(i9);
                Playlist.PlaylistExpander localExpander = this.expander;
                localExpander.description = localPlaylist2.description;
                localExpander.imageUrl = localPlaylist2.imageUrl;
                localExpander.author = localPlaylist2.author;
                localExpander.link = localPlaylist2.link;
                localPlaylist3 = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist3 = null;
              }
            }
            else
            {
              localPlaylist3 = null;
            }
          }
          else
          {
            localPlaylist3 = null;
          }
          // An expander cancel during expand() takes precedence over any playlist it returned.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, str2);
            return;
          }
          if (localPlaylist3 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist3);
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // Replaced after the EXPANDED status is stored and before the broadcast, so a save
            // started from here writes the expanded playlist.
            currentPlaylist = localPlaylist3;
            String str5 = localPlaylist3.id;
            localIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", str5);
            this.broadcastManager.sendBroadcast(localIntent);
            if (bool)
            {
              savePlaylist(localPlaylist3, str3);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, str2);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      if ("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        // Sends ERROR_SAVING with the filename when no playlist is current or the filename is null
        // or empty.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME"));
        return;
      }
      // The cancel action is handled in onStartCommand.
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Handled here rather than queued, so it reaches a load or expansion already running on the
    // worker thread.
    if ((paramIntent != null) && ("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        // Sets the loader state directly, even while saving.
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
