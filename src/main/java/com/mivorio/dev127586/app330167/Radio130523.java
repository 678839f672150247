/*
 * Shows one radio station playlist in a RecyclerView with play, pause, stop, previous and next
 * controls, and drives playback through a bound AudioService and track downloads through a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or, when those
 * arrays need expanding, requested from Radio130523_PlaylistManager, whose load, expand and save
 * replies arrive as local broadcasts at PlaylistManagerReceiver. AudioServiceReceiver mirrors the
 * service's state, position and title into the controls, but only while the service is playing
 * this playlist. onStart binds both services and registers the receivers; onStop saves, unbinds
 * and unregisters them. Each list refresh starts a CacheSyncTask, and the long-press menu offers
 * track info, ringtone setting, sharing and cache actions.
 */
package com.mivorio.dev127586.app330167;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio130523 
  extends MivorioActivity
  implements
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.ContextMenuListener,
    View.OnClickListener
{
  /**
   * The first two keys live in the AUDIO_ACTIVITY_PREFS file read by getPlaylistMode and
   * getRepeatMode and written by setShuffleMode and setRepeatMode. The other three go into the
   * activity's own getPreferences file, written by saveListState; restoreListPosition reads back
   * only the list index.
   */
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";
  private static final String AUDIO_ACTIVITY_PREFS = "com.mivorio.dev127586.app330167.AudioActivity";

  /**
   * Actions the audio service broadcasts over LocalBroadcastManager; onStart registers
   * AudioServiceReceiver for these five and no others.
   */
  private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev127586.app330167.broadcast.ERROR";

  /**
   * Extra keys shared with the services. EXTRA_TRACK_INDEX picks the track a play intent starts,
   * and EXTRA_SEEK_POSITION carries the position that the position broadcast reports.
   */
  private static final String EXTRA_STATE = "com.mivorio.dev127586.app330167.extra.STATE";
  private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev127586.app330167.extra.PLAYER_TYPE";
  private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev127586.app330167.extra.TRACK_INDEX";
  private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev127586.app330167.extra.SEEK_POSITION";
  private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.extra.PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX";
  private static final String EXTRA_TITLE = "com.mivorio.dev127586.app330167.extra.TITLE";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT";
  private static final String EXTRA_FROM_URI = "com.mivorio.dev127586.app330167.extra.FROM_URI";
  private static final String EXTRA_AUTOPLAY = "com.mivorio.dev127586.app330167.extra.AUTOPLAY";
  private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT";

  /**
   * Actions used to reach AudioService and AudioCacheService through startService or bindService,
   * mainly when no bound instance is at hand.
   */
  private static final String ACTION_AUDIO_START = "com.mivorio.dev127586.app330167.audio.action.START";
  private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev127586.app330167.audio.action.PLAY";
  private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD";
  private static final String ACTION_CACHE_DELETE = "com.mivorio.dev127586.app330167.AudioCache.action.DELETE";

  /**
   * Requests sent to Radio130523_PlaylistManager; it answers with the PLAYLIST broadcasts further
   * down, which PlaylistManagerReceiver handles.
   */
  private static final String PLAYLIST_ACTION_LOAD = "com.mivorio.dev127586.app330167.Radio130523.PlaylistManager.action.LOAD";
  private static final String PLAYLIST_ACTION_EXPAND = "com.mivorio.dev127586.app330167.Radio130523.PlaylistManager.action.EXPAND";
  private static final String PLAYLIST_ACTION_SAVE = "com.mivorio.dev127586.app330167.Radio130523.PlaylistManager.action.SAVE";

  /**
   * Extras for the manager requests. The resource ids in the expand request name the arrays the
   * manager expands; SAVE_AFTER_EXPANDING asks it to write the result to FILENAME.
   */
  private static final String PLAYLIST_EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
  private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
  private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
  private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PLAYLIST_EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev127586.app330167.Radio130523.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev127586.app330167.Radio130523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev127586.app330167.Radio130523.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev127586.app330167.Radio130523.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev127586.app330167.Radio130523.PlaylistManager.broadcast.ERROR";

  /**
   * Broadcasts and extras shared with SetRingtoneService; setRingtoneFromTrack fills the three
   * extras.
   */
  private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET";
  private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev127586.app330167.SetRingtoneService.ERROR";
  private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM";
  private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER";
  private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE";

  /**
   * loadPlaylist, savePlaylist and expandPlaylist all pass this one name, so an expanded list is
   * saved to the same file that a later load reads.
   */
  private static final String FILENAME = "Radio130523_playlist.json";
  private static final String PLAYLIST_ID = "Radio130523/radio_playlist_22";
  /**
   * Both names are handed to the cache service as soon as cacheConnection connects, before any
   * download or cache query from this activity.
   */
  private static final String SHARED_CACHE_FILE = "audio_cache.dat";
  private static final String CACHE_FILE = "Radio130523_cache.dat";

  /**
   * 86400000 ms is 24 hours. onCreate and onRestart pass this as the playlist's maximum age,
   * except that onCreate passes 0 while a track info dialog is being restored.
   */
  private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

  /**
   * AUTO_PLAY_EXTRA is read only on a fresh launch that did not come from the notification;
   * FROM_NOTIFICATION_EXTRA blocks both kinds of autoplay.
   */
  private static final String AUTO_PLAY_EXTRA = "AutoPlayTrack";
  private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

  // Saved instance state keys.
  //
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
  private static final String STATE_REFRESH_AVAILABLE = "NeedRefreshAction";
  private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT = "StatusText";

  /**
   * Managed dialog ids for showDialog and removeDialog; onCreateDialog builds them and
   * onPrepareDialog fills them.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int PROGRESS_DIALOG = 3;

  /**
   * Written to audioService.playerType each time this activity hands the service a playlist or
   * starts playback.
   */
  private static final int AUDIO_PLAYER_TYPE = 3;

  /**
   * Request code of the system write-settings screen, checked in onActivityResult. It lies outside
   * the values 1 to 3 that the ringtone groups use as runtime-permission request codes, so the two
   * flows don't mix.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

  /**
   * Ringtone kinds passed to SetRingtoneService and to getRingtoneTypeName, which throws on any
   * other value.
   */
  private static final int RINGTONE_TYPE_RINGTONE = 1;
  private static final int RINGTONE_TYPE_NOTIFICATION = 2;
  private static final int RINGTONE_TYPE_ALARM = 4;

  /**
   * Tells applyToolbarTheme to take its colour from the toolbar theme, not from a swatch.
   */
  private static final int NO_ACCENT_COLOR = -1;

  // Context menu groups.
  //
  private static final int REQUEST_RINGTONE_SET = 1;
  /**
   * The ringtone, notification and alarm groups also serve as request codes in
   * requestRingtoneAction and onRequestPermissionsResult. Each menu entry's item id is the track
   * position, so the group alone selects the action.
   */
  private static final int REQUEST_NOTIFICATION_SET = 2;
  private static final int REQUEST_ALARM_SET = 3;
  private static final int REQUEST_SHARE = 4;
  private static final int REQUEST_DETAILS = 6;
  private static final int REQUEST_DOWNLOAD_AND_PLAY = 11;
  private static final int REQUEST_DOWNLOAD = 12;
  private static final int REQUEST_UNDOWNLOAD = 13;
  private static final int REQUEST_PLAY = 14;
  private static final int REQUEST_PLAY_NOW = 15;
  private static final int REQUEST_PAUSE = 16;
  private static final int REQUEST_STOP = 17;
  private static final int REQUEST_DELETE = 18;
  private static final int REQUEST_NO_CACHE = 19;

  private static boolean enabled = true;
  /**
   * Used by isParentReachable to decide whether a parent activity can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker =
    new MivorioActivity.ParentChecker();

  private int toolbarColor;
  private String statusText;
  /**
   * Set when playerConnection connects and cleared in onDestroy; nearly every playback path checks
   * it for null and skips its work when the service is missing.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True only between cacheConnection's connect and onStop or a disconnect; onStop uses it to
   * decide whether to unbind.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * At most one sync runs: refreshList cancels the running task before starting a new one, and
   * onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;            // Active dialog view.

  // Track info strings used when rebuilding dialog.
  //
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Non-null while a track info lookup is pending. onSaveInstanceState saves it, and onCreate
   * restores it so onPrepareDialog can start the lookup again.
   */
  AudioItem pendingTrackInfoItem;        // Original item.
  TrackInfoTask trackInfoTask;
  /**
   * isNewUrl compares against this. A live stream whose URI equals it gets empty info at once,
   * with no new lookup. The value survives recreation through the saved state.
   */
  volatile String lastBadUrl;
  /**
   * True when the track arrays must be expanded by the playlist manager. It decides between
   * loading and building the list in onCreate, and gates the save in onStop and the reload in
   * onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Set on a fresh launch that did not come from the notification. playerConnection or refreshList
   * clears it after the first chance to start track 0.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager listLayoutManager;
  /**
   * refreshMenuItem exists only while the options menu shows the refresh entry. refreshInProgress
   * records a refresh started before that item existed, so onCreateOptionsMenu can show the
   * progress later; refreshAvailable keeps or removes the entry.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshInProgress;
  private boolean refreshAvailable;
  /**
   * True from showTrackInfo until the track info dialog is confirmed or cancelled.
   * onSaveInstanceState uses it to capture the scroll position, and onPrepareDialog uses it to
   * fill the view.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private TrackInfoLoader cacheCallback;

  private SeekBar seekBar;

  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * -1 until onCreate fetches the app accent colour; AppInfo.getAppName receives it for share
   * texts.
   */
  int accentColor = -1;

  /**
   * A ringtone request waiting on a permission dialog, the runtime permission or the settings
   * screen; -1 in both fields means nothing waits.
   */
  private int pendingActivityRequestType = -1;
  private int pendingActivityRequestTrack = -1;

  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One toast is reused by showToast, so quick shuffle or repeat taps replace the text instead of
   * queueing toasts.
   */
  private Toast toast = null;

  /**
   * Control tint colours, recomputed by applyToolbarTheme from the theme or the toolbar swatch.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * playerBinding marks a bind requested but not yet torn down. It stops onStart from binding
   * twice and lets onStop unbind even before the connection arrives.
   */
  private boolean playerBound = false;
  private boolean playerBinding = false;

  /**
   * These flags gate both the menu entries and their handlers; as initialised here, only sharing
   * is on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;

  /**
   * Flipped by each blinker tick; the value decides the visibility the next tick applies.
   */
  private boolean timeBlinkVisible = false;

  /**
   * Created with the activity, so its posts run on the main thread; showTrackInfo and
   * onPrepareDialog post dialog work through it.
   */
  private final Handler uiHandler = new Handler();

  private int lastRotation = -1;
  /**
   * Track index asked for by the launch intent, -1 for none; playerConnection or refreshList
   * consumes it once.
   */
  private int autoPlayTrack = -1;

  /**
   * On connect, it keeps the service reference, brings the controls up to date, shares the
   * playlist with the service and runs any pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;

      audioService = (AudioService)binder.serviceRef.get();
      playerBound = true;

      // Catches up on state the receiver missed before the bind, such as a track already playing.
      updatePlaybackUi();

      // A track paused on this list makes the time display blink again, as AudioServiceReceiver
      // does on a Paused broadcast.
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (progressBlinker != null)
          progressBlinker.start();
      }

      // If the service holds the same list, the activity adopts the service's instance so both
      // share one current index and state. If the service has no list or an empty one, it gets
      // ours. A different non-empty list in the service is left alone.
      if (playlist != null && audioService != null)
      {
        Playlist temp = audioService.getPlaylist();
        if (temp != null && temp.size() != 0)
        {
          if (playlist.isSameAs(temp))
          {
            playlist = temp;
            audioService.playerType = AUDIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            // The adapter must show the adopted instance too, or its highlighted track would lag
            // behind the service.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(temp);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = AUDIO_PLAYER_TYPE;
          audioService.setAutoPlay(false);
        }

        // An explicit track from the launch intent takes precedence over the pending first-track
        // autoplay. The return keeps both from firing. As in refreshList, autoplay starts only
        // when the service is stopped, or paused on another list.
        boolean canAutoPlay = audioService.isStopped() ||
          (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        if (autoPlayTrack >= 0)
        {
          if (canAutoPlay)
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }

        if (autoPlayPending)
        {
          if (canAutoPlay)
            playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      playerBound = false;
    }
  };

  /**
   * On connect, it keeps the cache service and points it at this activity's index and cache files.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;

      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;

      audioCacheService.setIndexFile(SHARED_CACHE_FILE);
      audioCacheService.setCacheFile(CACHE_FILE);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      cacheBound = false;
      // Drops the track info loader too, since it depends on the cache service.
      cacheCallback = null;
    }
  };

  // Toggles the time display on and off while playback is paused.
  //
  private BlinkTimer progressBlinker = new BlinkTimer(
    new Runnable()
    {
      @Override
      public void run()
      {
        if (timeCurrentView != null)
        {
          if (timeBlinkVisible)
            timeCurrentView.setVisibility(View.VISIBLE);
          else
            timeCurrentView.setVisibility(View.INVISIBLE);
          // Example: with the flag false, a tick hides the time and sets the flag true; the next
          // tick shows the time again, so the display blinks for as long as the blinker runs.
          timeBlinkVisible = !timeBlinkVisible;
        }
      }
    });

  /**
   * Shows the service position on the seek bar, if any, and in the time view. It posts itself
   * again after 1000 ms only while the service is playing, so a pause or stop ends the cycle by
   * itself.
   */
  private Runnable progressUpdater =
    new Runnable()
    {
      @Override
      public void run()
      {
        if (audioService != null)
        {
          if (seekBar != null)
          {
            int position = audioService.getPosition();
            // A position of -1 means the service has none; the bar still gets -1 and the time
            // shows 0:00.
            if (position != -1)
            {
              seekBar.setProgress(position);
              setTimeText(TimeFormatter.format(position));
            }
            else
            {
              seekBar.setProgress(position);
              setTimeText("0:00");
            }
            if (audioService.isPlaying())
              seekBar.postDelayed(progressUpdater, 1000);
          }
          else
          {
            int position = audioService.getPosition();
            if (position != -1)
            {
              setTimeText(TimeFormatter.format(position));
            }
            else
            {
              setTimeText("0:00");
            }
            // Without a seek bar, the time view carries the next post; onStop removes the callback
            // from both views.
            if (audioService.isPlaying())
              timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    };

  /**
   * Yields "radio_event"; the lower-casing runs on a constant.
   */
  private static String getAnalyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Only acts when the service is playing this playlist. It sets the title and time, starts the
   * per-second updates while playing, and shows play or pause to match.
   */
  private void updatePlaybackUi()
  {
    if (audioService != null && isPlayingThisPlaylist())
    {
      if (audioService.hasTrack())
      {
        // The title is fetched only when the cached view is null, which happens after playTrack or
        // onStop clears it, so a new track's text is picked up there.
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        if (position != -1)
          setTimeText(TimeFormatter.format(position));
        else
          setTimeText("0:00");
        if (audioService.isPlaying())
        {
          if (timeCurrentView != null)
            timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      boolean isPlaying = audioService.isPlaying();
      updateControls(isPlaying);
    }
  }

  private void updateControls(boolean isPlaying)
  {
    // Pause shows only while the service plays this list; playback of another list leaves play
    // visible here.
    boolean showPause = isPlaying && isPlayingThisPlaylist();

    // Buttons are looked up lazily, because they may not be found before the controls layout is
    // inflated.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Builds the title with artist, album and year in parentheses, skipping empty parts, then
   * appends the URI for remote items, all inside the listening_to string. Example: title Song, no
   * artist, album Live, year 1999 gives "Song (Live, 1999)". Without a title, only the URI is
   * used; with neither, the text stays empty.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlayingText = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String text2 = item.artist;
        String text3 = item.album;
        String text4 = item.year;
        boolean hasText2 = text2 != null && text2.length() > 0;
        boolean hasText3 = text3 != null && text3.length() > 0;
        boolean hasText4 = text4 != null && text4.length() > 0;
        if (hasText2 || hasText3 || hasText4)
        {
          title += " (";
          if (hasText2)
          {
            title += text2;
            if (hasText3)
              title += ", " + text3;
            if (hasText4)
              title += ", " + text4;
          }
          else if (hasText3)
          {
            title += text3;
            if (hasText4)
              title += ", " + text4;
          }
          else if (hasText4)
          {
            title += text4;
          }
          title += ")";
        }
        nowPlayingText = title;
        if (item.isRemote())
        {
          if (nowPlayingText.length() > 0)
            nowPlayingText += " ";
          nowPlayingText += item.uri;
        }
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          nowPlayingText = item.uri;
      }
    }

    if (nowPlayingText.length() > 0)
      nowPlayingText = getString(
        R.string.listening_to, nowPlayingText);
    return nowPlayingText;
  }

  private void setTimeText(String time)
  {
    // Caches the view on first use; if the layout lacks it, the call does nothing.
    if (timeCurrentView == null)
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(time);
  }

  /**
   * Makes trackIndex current in the activity's list, then, if the adapter has that item and the
   * service is known, hands the list to the service and starts its play action for that index.
   * Before the service connects, only the index changes. The service is bound here if no binding
   * exists yet.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = adapter.getItem(trackIndex);
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = AUDIO_PLAYER_TYPE;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        startService(intent);

        // Clearing the cached title view makes updatePlaybackUi fetch the new track's text.
        trackTitleView = null;

        if (!playerBound)
        {
          playerBinding = true;

          // The play intent itself serves as the bind intent; playerConnection then runs
          // updatePlaybackUi.
          bindService(intent, playerConnection,
            Context.BIND_AUTO_CREATE);
        }
        else
        {
          updatePlaybackUi();
        }
      }
    }
  }

  private void setTrackTitle(String text)
  {
    // statusText is what onSaveInstanceState stores and what AudioServiceReceiver compares with
    // the no_track text.
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = AUDIO_PLAYER_TYPE;
          Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
          intent.putExtra(EXTRA_TRACK_INDEX,
            playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra(EXTRA_PLAYER_TYPE,
            AUDIO_PLAYER_TYPE);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio130523");
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          if (isPlayingThisPlaylist())
          {
            // isPlayingThisPlaylist is true only with a non-null service, so the calls below have
            // one.
            Intent intent = new Intent(audioService.getRewindAction(),
              null, this, audioService.getClass());
            startService(intent);
          }
          else
          {
            if (playlist != null)
            {
              // The service is not touched here; the move only changes which row the next play
              // starts from.
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }
          }
        }
        else if (id == R.id.next)
        {
          if (isPlayingThisPlaylist())
          {
            Intent intent = new Intent(audioService.getSkipAction(),
              null, this, audioService.getClass());
            startService(intent);
          }
          else
          {
            if (playlist != null)
            {
              playlist.next(
                Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }
          }
        }
        else if (id == R.id.indicator_shuffle)
        {
          Playlist.ShuffleMode mode = getPlaylistMode();
          if (mode == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
          else
          {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
        }
        else if (id == R.id.indicator_repeat)
        {
          // A list without a repeat mode counts as OFF, so the first tap turns on ONE_TRACK.
          Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
            playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (mode)
          {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;

            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;

            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;

            default:
              break;
          }
        }
      }
    }
  }

  @Override
  public void onTrackClick(
    int position)
  {
    if (position < 0)
      return;

    playTrack(position);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio130523");
  }

  @Override
  public void onCreateTrackContextMenu(
    ContextMenu menu, int position)
  {
    if (playlist != null)
    {
      if (playlist.isValidIndex(position))
      {
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
          menu.setHeaderTitle(item.title);
          menu.add(REQUEST_DETAILS, position,
            0, R.string.audio_context_menu_track_info);
        }
        else
        {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone also needs telephony; hasPhoneService rules out devices without it.
        if (ringtoneAllowed && hasPhoneService())
          menu.add(REQUEST_RINGTONE_SET, position,
            0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
          menu.add(REQUEST_NOTIFICATION_SET, position,
            0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
          menu.add(REQUEST_ALARM_SET, position,
            0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
          menu.add(REQUEST_SHARE, position,
            0, R.string.audio_context_menu_share);
        // Cache entries show only for tracks that are not streams; a missing item gets none.
        if (item != null && !item.type.isStream())
        {
          menu.add(REQUEST_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download);
          menu.add(REQUEST_DOWNLOAD, position, 0, R.string.audio_context_menu_queue_download);
          menu.add(REQUEST_UNDOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
          menu.add(REQUEST_DELETE, position, 0, R.string.audio_context_menu_cache_priority);
          menu.add(REQUEST_NO_CACHE, position, 0, R.string.audio_context_menu_delete_download);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    // Items without a track position come from elsewhere and go to the base class.
    if (position != -1)
    {
      int groupId = item.getGroupId();
      if (groupId == REQUEST_DETAILS)
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            pendingTrackInfoItem = audioItem;
            // The progress dialog's onPrepareDialog reads pendingTrackInfoItem and starts the
            // lookup.
            showDialog(PROGRESS_DIALOG);
          }
        }

        return true;
      }

      Intent intent = null;
      boolean logPlay = false;
      switch (groupId)
      {
        case REQUEST_RINGTONE_SET:
          if (ringtoneAllowed)
          {
            // Without the system write-settings right, the settings screen is requested first;
            // onActivityResult resumes the request when the right is granted.
            if (canWriteSettings())
              requestRingtoneAction(REQUEST_RINGTONE_SET, position);
            else
              requestSettingsAction(REQUEST_RINGTONE_SET, position);
          }
          break;
        case REQUEST_NOTIFICATION_SET:
          if (notificationAllowed)
          {
            if (canWriteSettings())
              requestRingtoneAction(REQUEST_NOTIFICATION_SET, position);
            else
              requestSettingsAction(REQUEST_NOTIFICATION_SET, position);
          }
          break;
        case REQUEST_ALARM_SET:
          if (alarmAllowed)
          {
            if (canWriteSettings())
              requestRingtoneAction(REQUEST_ALARM_SET, position);
            else
              requestSettingsAction(REQUEST_ALARM_SET, position);
          }
          break;
        case REQUEST_SHARE:
        {
          if (shareAllowed)
          {
            Intent shareIntent = null;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null)
              {
                String nowPlayingText = buildNowPlayingText(audioItem);
                // An item without title or URI still shares a text, naming the app instead.
                if (nowPlayingText.length() == 0)
                {
                  String appName = AppInfo.getAppName(this, accentColor);
                  nowPlayingText = getString(R.string.listening_to, appName);
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                  nowPlayingText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null)
              startActivity(shareIntent);
          }

          break;
        }
        case REQUEST_DOWNLOAD_AND_PLAY:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() &&
                !audioItem.type.isLiveStream())
            {
              // Each PendingIntent gets its own request code, so the load and play intents stay
              // distinct instead of replacing each other.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent(ACTION_AUDIO_PLAY,
                null, this, AudioService.class);
              playIntent.putExtra(EXTRA_TRACK_INDEX, position);
              playIntent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
              if (currentPlaylist != null)
                playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
              playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                Radio130523_PlaylistManager.getPreferencesName());
              if (title != null && !title.isEmpty())
                playIntent.putExtra(EXTRA_TITLE, title);
              Intent loadIntent = Radio130523_PlaylistManager.buildLoadIntent(this,
                FILENAME);
              playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                playIntent, 0);
              if (playPendingIntent != null)
              {
                // The bound service takes the request directly; otherwise an explicit start
                // carries the same URI and play intent with autoplay on.
                if (audioCacheService != null)
                {
                  audioCacheService.download(audioItem.uri, false, true,
                    playPendingIntent);
                }
                else
                {
                  Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                    null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                  downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                  downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playPendingIntent);
                  startService(downloadIntent);
                }
                logPlay = true;
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              }
            }
          }

          break;
        }
        case REQUEST_DOWNLOAD:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() &&
                !audioItem.type.isLiveStream())
            {
              // The unbound path fills intent, which the code after the switch starts; the bound
              // path queues at once.
              if (audioCacheService == null)
              {
                intent = new Intent(ACTION_CACHE_DOWNLOAD,
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_FROM_URI,
                  audioItem.uri);
                intent.putExtra(EXTRA_AUTOPLAY, false);
              }
              else
              {
                audioCacheService.queueDownload(audioItem.uri);
              }
            }
          }

          break;
        }
        case REQUEST_UNDOWNLOAD:
        {
          // Cancelling needs the bound cache service; without it the entry does nothing.
          if (playlist != null && audioCacheService != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }

          break;
        }
        case REQUEST_NO_CACHE:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              if (audioCacheService == null)
              {
                intent = new Intent(ACTION_CACHE_DELETE,
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_FROM_URI,
                  audioItem.uri);
              }
              else
              {
                audioCacheService.delete(audioItem.uri);
              }
            }
          }

          break;
        }
        case REQUEST_PLAY_NOW:
        case REQUEST_PLAY:
        {
          // Both play entries start the track at once and log a play.
          playTrack(position);
          logPlay = true;
          break;
        }
        case REQUEST_PAUSE:
        {
          // Pause and stop act only on the track the service is playing from this list; any other
          // position does nothing.
          if (audioService != null &&
              playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position))
          {
            audioService.playerType = AUDIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          }

          break;
        }
        case REQUEST_STOP:
        {
          if (audioService != null &&
              playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position))
          {
            audioService.playerType = AUDIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          }

          break;
        }
        case REQUEST_DELETE:
        {
          if (audioService != null && playlist != null)
          {
            boolean deleted = false;

            if (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position))
            {
              audioService.playerType = AUDIO_PLAYER_TYPE;
              audioService.setAutoPlay(false);

              audioService.stop();

              if (audioCacheService != null)
              {
                audioCacheService.setPriority(
                  playlist.getUri(position), 0);
              }

              deleted = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setPriority(
                playlist.getUri(position), 0);
              deleted = true;
            }

            if (deleted)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }

          break;
        }
        default:
          return super.onContextItemSelected(item);
      }

      if (intent != null)
        startService(intent);

      if (logPlay)
      {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio130523");
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dlg, int position)
              {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case PROGRESS_DIALOG:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);

          // Cancelling stops the lookup and removes the dialog, so the next request builds and
          // prepares it afresh.
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              if (trackInfoTask != null)
              {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackInfoItem = null;

                removeDialog(PROGRESS_DIALOG);
              }
            }
          });

          break;
        }
    }

    if (dialog == null)
      dialog = super.onCreateDialog(id);

    return dialog;
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (BROADCAST_RINGTONE_SET.equals(action))
      {
      }
      else if (BROADCAST_RINGTONE_ERROR.equals(action))
      {
      }
    }
  }

  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (BROADCAST_PLAYLIST_LOADED.equals(action))
      {
        // shouldPlay is worked out against the old list before it is replaced: true when the
        // service has no list or holds this one.
        boolean shouldPlay = audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getPlaylistMode();

        Playlist newPlaylist = Radio130523_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncPlaylistWithService(playlist);
          refreshList();
          // A freshly loaded list is saved back, so the list and its stored modes reach the file.
          savePlaylist();

          if (shouldPlay)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
          }

          updatePlaybackUi();
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (progressBlinker != null)
              progressBlinker.start();
          }
        }
      }
      else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
      {
        // No usable saved list: it is built again from the resource arrays.
        expandPlaylist();
      }
      else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
      {
        boolean shouldPlay = audioService != null &&
          (
            audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist)
          );

        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getPlaylistMode();

        Playlist newPlaylist = Radio130523_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncPlaylistWithService(playlist);
          // No save here, since expandPlaylist asked the manager to save after expanding.
          refreshList();

          if (shouldPlay)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
          }
        }

        // Ends the progress whether or not a list arrived.
        stopRefreshProgress();
      }
      else if (BROADCAST_PLAYLIST_SAVED.equals(action))
      {
      }
      else if (BROADCAST_PLAYLIST_ERROR.equals(action))
      {
        String temp = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
        if (temp != null)
        {
          // valueOf throws on a status name not in PlaylistStatus.
          PlaylistStatus status = PlaylistStatus.valueOf(temp);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * This background pass reconciles each track's cache entry with the files on disk and with
   * current playback. It returns Boolean true when any entry changed, so the list gets redrawn.
   * The radio field must be set before execute, because doInBackground reads radio's playlist and
   * both services once at its start.
   */
  final class CacheSyncTask
    extends AsyncTask<Object, Void, Object>
  {
    Radio130523 radio;

    @Override
    protected Object doInBackground(Object[] params)
    {
      boolean hasChanged = false;
      Playlist playlist = radio.playlist;
      AudioService audioService = radio.audioService;
      AudioCacheService audioCacheService = radio.audioCacheService;
      if (playlist != null && audioCacheService != null)
      {
        // Cache files count only while external storage is mounted, and queued downloads restart
        // only while online.
        boolean useCache = isExternalStorageMounted();
        boolean download = NetworkState.isOnline();

        if (audioService != null)
        {
          boolean isNowPlaying =
            playlist.isSameAs(audioService.getPlaylist());
          // For another list, nowPlayingItem is a placeholder, and isNowPlaying is false anyway,
          // which keeps the now-playing branch below from running.
          AudioItem nowPlayingItem = isNowPlaying ?
            audioService.getCurrentItem() : AudioItem.empty();

          int count = playlist.size();
          for (int i = 0; i < count; ++i)
          {
            if (isCancelled())
              break;

            AudioItem audioItem =
              playlist.getItem(i);
            if (audioItem == null)
              continue;

            String uri = audioItem.uri;
            boolean isNowPlayingItem =
              audioItem.isSameAs(nowPlayingItem);

            // Only tracks the cache service knows are checked; others are left alone.
            if (audioCacheService.isTracked(uri))
            {
              CacheItem cacheItem =
                audioCacheService.getCacheItem(uri);
              // A track flagged cached whose file is gone, or whose storage is unmounted, loses
              // the flag.
              if (cacheItem.cached)
              {
                boolean canPlayFromCache = useCache &&
                  audioCacheService != null &&
                  cacheItem.fileName != null &&
                  cacheItem.fileName.length() > 0 &&
                  new File(
                    audioCacheService.getFilePath(cacheItem.fileName)).exists();

                if (!canPlayFromCache)
                {
                  audioCacheService.setCached(uri, false);
                  hasChanged = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                boolean canPlayFromCache = useCache &&
                  audioCacheService != null &&
                  cacheItem.fileName != null &&
                  cacheItem.fileName.length() > 0 &&
                  new File(
                    audioCacheService.getFilePath(cacheItem.fileName)).exists();

                if (canPlayFromCache)
                {
                  audioCacheService.setCached(uri, true);
                }
                else
                {
                  audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }

                hasChanged = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // Downloads left queued are queued again when online, except live streams and tracks
              // that can't be downloaded.
              if (download && state == CacheItem.CacheState.QUEUED)
              {
                if (audioItem.isDownloadable() &&
                    !audioItem.type.isLiveStream())
                  audioCacheService.queueDownload(audioItem.uri);
              }
              else if ((state == CacheItem.CacheState.PLAYING ||
                        state == CacheItem.CacheState.STREAMING) &&
                       (!isNowPlaying || !isNowPlayingItem))
              {
                audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                hasChanged = true;
              }
            }

            // The playing track's state follows the service, and it marks a change on every pass
            // while playing or paused.
            if (isNowPlaying &&
                isNowPlayingItem)
            {
              if (audioService.isPlaying())
              {
                if (audioService.isStreaming())
                {
                  audioCacheService.setState(uri,
                    CacheItem.CacheState.STREAMING);
                }
                else
                {
                  audioCacheService.setState(uri,
                    CacheItem.CacheState.PLAYING);
                }

                hasChanged = true;
              }
              else if (audioService.isPaused())
              {
                audioCacheService.setState(uri,
                  CacheItem.CacheState.PAUSED);

                hasChanged = true;
              }
            }
          }
        }
        else          // Service is not bound.
        {
          int count = playlist.size();
          for (int i = 0; i < count; ++i)
          {
            if (isCancelled())
              break;

            AudioItem item =
              playlist.getItem(i);
            if (item == null)
              continue;

            String uri = item.uri;

            if (audioCacheService.isTracked(uri))
            {
              CacheItem cacheItem =
                audioCacheService.getCacheItem(uri);
              if (cacheItem.cached)
              {
                boolean canPlayFromCache = useCache &&
                  audioCacheService != null &&
                  cacheItem.fileName != null &&
                  cacheItem.fileName.length() > 0 &&
                  new File(
                    audioCacheService.getFilePath(cacheItem.fileName)).exists();

                // Example: cached with its file present continues with no change; cached with the
                // file missing clears the flag and counts as a change.
                if (!canPlayFromCache)
                  audioCacheService.setCached(uri, false);
                else
                  continue;
              }
              else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
              {
                continue;
              }
              else
              {
                boolean canPlayFromCache = useCache &&
                  audioCacheService != null &&
                  cacheItem.fileName != null &&
                  cacheItem.fileName.length() > 0 &&
                  new File(
                    audioCacheService.getFilePath(cacheItem.fileName)).exists();

                if (canPlayFromCache)
                {
                  audioCacheService.setCached(uri, true);
                }
                else
                {
                  audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }
              }

              hasChanged = true;
            }
          }
        }
      }
      return hasChanged;
    }

    @Override
    protected void onPostExecute(Object val)
    {
      boolean hasChanged = (Boolean)val;
      if (!isCancelled() && hasChanged)
      {
        if (radio.recyclerView != null)
        {
          RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled()
    {
    }
  }

  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist())
        return;

      if (BROADCAST_STATE_CHANGED.equals(action))
      {
        String temp = intent.getStringExtra(EXTRA_STATE);
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // valueOf throws if the state extra is missing or unknown.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(temp);
        switch (state)
        {
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }

            // Preparing already counts as playing for the buttons, so pause shows while the track
            // loads.
            updateControls(true);

            if (progressBlinker != null && timeCurrentView != null)
            {
              progressBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;

          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");

            updateControls(false);

            if (progressBlinker != null && timeCurrentView != null)
            {
              progressBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            // Example: after a stop, a title of "Song" is cleared to an empty text; the no_track
            // text is kept.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;

          case Playing:
            // updatePlaybackUi restarts the per-second position updates.
            updatePlaybackUi();
            updateControls(true);

            if (progressBlinker != null && timeCurrentView != null)
            {
              progressBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            break;

          case Paused:
            updateControls(false);
            // Paused keeps the time view and makes it blink instead.
            if (progressBlinker != null)
              progressBlinker.start();
            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if (BROADCAST_POSITION_CHANGED.equals(action))
      {
        if (seekBar != null)
        {
          // A broadcast without a position shows 0:00.
          int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else
        {
          int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
          setTimeText(TimeFormatter.format(position));
        }
      }
      else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
      {
        String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
        if (nowPlaying == null || nowPlaying.length() == 0)
        {
          nowPlaying = getString(R.string.no_track);
        }
        else if (audioService != null)
        {
          // A non-empty text arriving while stopped blanks the title, unless it already shows
          // no_track.
          if (audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track)))
          {
            nowPlaying = "";
          }
        }

        setTrackTitle(nowPlaying);
      }
      else if (BROADCAST_TRACK_CHANGED.equals(action))
      {
      }
      else if (BROADCAST_ERROR.equals(action))
      {
        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  private void expandPlaylist()
  {
    Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null,
      getApplicationContext(), Radio130523_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = PLAYLIST_ID;
    expander.expandMode =
      Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode =
      getPlaylistMode();
    // Repeat starts OFF here; the receiver applies the stored repeat mode when the expanded list
    // arrives.
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Playlist playlist = expander.build();

    Radio130523_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Radio130523_track_files);
    intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Radio130523_track_titles);
    intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio130523_track_descriptions);
    intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Radio130523_track_types);
    intent.putExtra(PLAYLIST_EXTRA_FILENAME, FILENAME);
    intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(intent);
    startRefreshProgress();
  }

  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      int layoutId = R.layout.audio_list_row_radio130523;

      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    restoreListPosition();

    if (cacheSyncTask != null) cacheSyncTask.cancel(true);
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.radio = this;
    cacheSyncTask.execute();

    // Example: autoPlayTrack is 3 and the service is stopped, so track 3 plays and both requests
    // are cleared. If the service were paused on this same list, nothing would play, but the
    // requests would still be cleared. Without the service, they wait for playerConnection.
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !sameList))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !sameList))
        {
          playTrack(0);
        }
      }
      else
      {
        // The return leaves autoPlayPending unchanged when no autoplay was asked for.
        return;
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(
      AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
  }

  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent(PLAYLIST_ACTION_LOAD,
      null, this, Radio130523_PlaylistManager.class);
    intent.putExtra(PLAYLIST_EXTRA_FILENAME, FILENAME);
    intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAge);
    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent(PLAYLIST_ACTION_SAVE,
      null, this, Radio130523_PlaylistManager.class);
    intent.putExtra(PLAYLIST_EXTRA_FILENAME, FILENAME);
    Radio130523_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Carries the service's current track and state over to a newly loaded
  // copy of the same playlist, then hands that copy to the service.
  //
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist current = audioService.getPlaylist();
      if (current != null)
      {
        Playlist.prepare();
        if (!current.matches(playlist))
        {
          if (!current.isSameAs(newPlaylist))
            return;

          // The service list's index is trusted only if it still points at the service's item.
          // Otherwise the item is searched in the new list, first as an item and then by URI.
          // Example: index 2 but the item sits at 5 in the new list, so 5 becomes current.
          int currentTrack = current.getCurrentIndex();
          if (currentTrack == -1 ||
              !AudioItem.areSame(current.getItem(currentTrack), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              currentTrack = newPlaylist.indexOf(item);
              if (currentTrack == -1)
                currentTrack = newPlaylist.indexOfUri(item.uri);
            }
            else
            {
              currentTrack = -1;
            }
          }

          if (newPlaylist.isValidIndex(currentTrack))
            newPlaylist.setCurrentIndex(currentTrack);
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = AUDIO_PLAYER_TYPE;
    }
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    String storedMode = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
    if (storedMode != null)
      mode = Playlist.ShuffleMode.valueOf(storedMode);

    if (mode == null)
    {
      if (this.playlist != null)
        mode = this.playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    return Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
  }

  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int index = preferences.getInt(PREF_LIST_INDEX, 0);

      if (listLayoutManager != null)
      {
        listLayoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveListState()
  {
    if (listLayoutManager != null)
    {
      int savedIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (savedIndex == -1)
      {
        savedIndex = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt(PREF_LIST_INDEX, savedIndex);

          if (playlist != null)
          {
            editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private void requestRingtoneAction(int requestType, int trackIndex)
  {
    pendingActivityRequestType = requestType;
    pendingActivityRequestTrack = trackIndex;

    int hasPermission = ContextCompat.checkSelfPermission(
      this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (hasPermission != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String writePermissionMsg = getString(
          R.string.file_save_permission_request);
        showPermissionDialog(writePermissionMsg,
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // Reads the pending type at click time, which is the type recorded when the
                  // dialog opened.
                  ActivityCompat.requestPermissions(Radio130523.this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingActivityRequestType);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                  pendingActivityRequestType = -1;
                  pendingActivityRequestTrack = -1;
                  break;

                default:
                  pendingActivityRequestType = -1;
                  pendingActivityRequestTrack = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              pendingActivityRequestType = -1;
              pendingActivityRequestTrack = -1;
            }
          });
      }
      else
      {
        ActivityCompat.requestPermissions(this,
          new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
      }
    }
    else
    {
      switch (requestType)
      {
        case REQUEST_RINGTONE_SET:
          setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION_SET:
          setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_SET:
          setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_ALARM);
          break;
        default:
          break;
      }

      // The request is done, so nothing stays pending.
      pendingActivityRequestType = -1;
      pendingActivityRequestTrack = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
                                         int[] grantResults)
  {
    switch (requestCode)
    {
      case REQUEST_RINGTONE_SET:
      {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromTrack(pendingActivityRequestTrack,
            RINGTONE_TYPE_RINGTONE);
        }
        break;
      }

      case REQUEST_NOTIFICATION_SET:
      {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromTrack(pendingActivityRequestTrack,
            RINGTONE_TYPE_NOTIFICATION);
        }
        break;
      }

      case REQUEST_ALARM_SET:
      {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromTrack(pendingActivityRequestTrack,
            RINGTONE_TYPE_ALARM);
        }
        break;
      }

      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    pendingActivityRequestType = -1;
    pendingActivityRequestTrack = -1;
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareVisible)
    {
      MenuItem shareOption = menu.findItem(R.id.share);
      if (shareOption != null)
      {
        shareOption.setShowAsAction(
          MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareOption != null)
        {
          shareOption.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareOption.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (refreshAvailable)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress)
        startRefreshProgress();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  private void setShuffleMode(
    Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
      playlist.shuffleMode = mode;
    Playlist temp = null;
    if (audioService != null)
      temp = audioService.getPlaylist();
    if (temp != null)
      temp.shuffleMode = mode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
          Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          result = true;
        }
        break;
      }
      case R.id.shuffle_mode_off:
      {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(mode, null);
        break;
      }
      case R.id.shuffle_mode_on:
      {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(mode, null);
        break;
      }
      case R.id.refresh:
      {
        saveListState();
        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio130523");
        result = true;
        break;
      }
      case R.id.share:
      {
        String nowPlayingText = "";
        // The service's text is wrapped in listening_to unless it is the no_track text. A remote
        // item's URI is appended, as buildNowPlayingText does.
        if (audioService != null && audioService.hasTrack())
        {
          String temp = audioService.getNowPlayingText();
          if (temp != null && temp.length() > 0 &&
            !temp.equals(getString(R.string.no_track)))
          {
            nowPlayingText =
              getString(R.string.listening_to, temp);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            if (nowPlayingText.length() > 0)
              nowPlayingText += " ";
            nowPlayingText += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlayingText.length() == 0)
        {
          String appName = AppInfo.getAppName(this, accentColor);
          nowPlayingText = getString(R.string.listening_to, appName);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
          nowPlayingText);
        startActivity(intent);

        result = true;
        break;
      }
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      default:
        break;
    }

    if (!result)
      result = super.onOptionsItemSelected(item);

    return result;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
  {
    String error = null;

    if (isExternalStorageMounted())
    {
      AudioItem item = null;
      if (playlist != null)
      {
        if (playlist.isValidIndex(trackIndex))
          item = playlist.getItem(trackIndex);
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            String typeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, typeName),
              Toast.LENGTH_LONG).show();
          }
          else if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE_RINGTONE)
          {
            Toast.makeText(this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
            intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
            intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
            startService(intent);
          }
        }
        else
        {
          error = getString(R.string.error_could_not_get_selected_item);
        }
      }
      else
      {
        error = getString(R.string.error_no_playlist);
      }
    }
    else
    {
      String typeName = getRingtoneTypeName(ringtoneType);

      error = getString(R.string.unable_to_set_no_external_storage, typeName);
    }

    if (error != null)
    {
      Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }
  }

  private boolean canWriteSettings()
  {
    boolean result = true;

    if (Build.VERSION.SDK_INT >=
      Build.VERSION_CODES.M)
    {
      result =
        android.provider.Settings.System.canWrite(
          this);
    }

    return result;
  }

  private boolean hasPhoneService()
  {
    boolean hasService = true;
    TelephonyManager tm = (TelephonyManager)this.getSystemService(
      Context.TELEPHONY_SERVICE);
    if (tm != null)
    {
      int phoneType = tm.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
        hasService = false;
    }

    return hasService;
  }

  private String getRingtoneTypeName(int preferenceType)
  {
    int prefNameId;
    switch (preferenceType)
    {
      case RINGTONE_TYPE_ALARM:
        prefNameId = R.string.alarm_sound;
        break;
      case RINGTONE_TYPE_NOTIFICATION:
        prefNameId = R.string.notification_sound;
        break;
      case RINGTONE_TYPE_RINGTONE:
        prefNameId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + preferenceType);
    }

    return getString(prefNameId);
  }

  private void startRefreshProgress()
  {
    refreshInProgress = refreshMenuItem == null;
    if (refreshMenuItem != null)
      MenuItemCompat.expandActionView(refreshMenuItem);
  }

  private void stopRefreshProgress()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshInProgress = false;
  }

  private boolean isPlayingThisPlaylist()
  {
    boolean temp = audioService != null &&
      (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    return temp;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Forgets the lookup that has finished, as showTrackInfo does, so onSaveInstanceState does not
   * save it.
   */
  void cancelTrackInfoTimers()
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  /** The track info view shows from its top. */
  void initTrackInfoTimers()
  {
    trackInfoScrollY = 0;
  }

  /** The track info dialog is built afresh for the track. */
  void resetTrackInfoDialog()
  {
    removeDialog(DIALOG_TRACK_INFO);
  }

  private boolean isNewUrl(String url)
  {
    return url != null && !url.equals(lastBadUrl);
  }

  private void applyToolbarTheme(int swatchColor)
  {
    if (swatchColor == NO_ACCENT_COLOR)
    {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
        int toolbarSwatchColor = ThemeUtils.getTextColor(context);
        primaryColor = toolbarSwatchColor;
      }
    }
    else
    {
      primaryColor = swatchColor;
    }
    secondaryColor = primaryColor;
    int iconThemeResId =
      ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (iconThemeResId != 0)
    {
      Context context = ThemeUtils.getThemedContext(this, iconThemeResId);
      secondaryColor = ThemeUtils.getAccentColor(context,
        primaryColor);
    }

    ImageView play =
      (ImageView)findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView pause =
      (ImageView)findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null)
      title.setTextColor(primaryColor);
    title = (TextView)findViewById(R.id.time_current);
    if (title != null)
      title.setTextColor(primaryColor);
    ImageView stop =
      (ImageView)findViewById(R.id.stop);
    if (stop != null)
      stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }

  void showTrackInfo(
    final AudioItem item, final StreamInfo info)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (uiHandler != null)
    {
      uiHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(PROGRESS_DIALOG);

          String newline = System.getProperty("line.separator");

          // StreamInfo.empty() stands for no information; only other objects fill the stream
          // section.
          if (info != null && info != StreamInfo.empty())
          {
            // Example: item title "Jazz FM" with song "Blue" gives "Jazz FM", two line breaks,
            // then "Blue".
            if (info.getSongTitle().length() > 0)
              trackInfoTitle = item.title + newline + newline +
                info.getSongTitle();
            else
              trackInfoTitle = item.title;

            int statusId = R.string.metadata_status_offline;
            // A nonzero status counts as online, and 0 as offline.
            if (info.status != 0)
              statusId = R.string.metadata_status_online;
            String statusStr = getString(statusId);

            String summary;
            summary = statusStr + newline +
              getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners) + newline +
              getString(R.string.metadata_peak_listeners,
                info.peakListeners) + newline +
              getString(R.string.metadata_max_listeners,
                info.maxListeners) + newline +
              getString(R.string.metadata_bitrate,
                info.bitrate);
            trackInfoShoutcast = summary;
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year stay empty, so onPrepareDialog hides their sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewUrl(item.uri);
        }
      });
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);

    if (pendingTrackInfoItem != null)
    {
      state.putParcelable(STATE_GETTING_TRACK_INFO,
        pendingTrackInfoItem);
    }

    state.putString(STATE_LAST_BAD_HTML, lastBadUrl);
    state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    state.putBoolean(STATE_REFRESH_IN_PROGRESS, refreshInProgress);
    state.putBoolean(STATE_REFRESH_AVAILABLE, refreshAvailable);
    state.putBoolean(STATE_EXPANDABLE, playlistExpandable);
    state.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (text != null)
          {
            // A track without a title shows the track_has_no_title text.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
              text.setText(trackInfoTitle);
            else
              text.setText(getString(R.string.track_has_no_title));
          }

          View headingView = trackInfoView.findViewById(R.id.artist_heading);
          View lineView = trackInfoView.findViewById(R.id.artist_line);

          text = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }

          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          text = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }

          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          text = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }

          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }

          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          text = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The scroll is posted so it runs after layout, when the description's height is
                // known; it is restored only when there is a description.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }
        }
        break;

      case PROGRESS_DIALOG:
        {
          final AudioItem item = pendingTrackInfoItem;
          if (item != null)
          {
            // Live streams get a status lookup unless their URL already failed, in which case the
            // dialog shows empty info at once.
            if (item.type.isLiveStream())
            {
              if (isNewUrl(item.uri))
              {
                pendingTrackInfoItem = item;
                // The helper remembers addresses that gave no stream info.
                StreamStatusTask.DownloadListener streamListener =
                  new Radio130523DownloadListener(this, item);
                StreamStatusTask task = new StreamStatusTask(streamListener);
                trackInfoTask = task;
                task.execute(new String[]{ item.uri });
              }
              else
              {
                showTrackInfo(item, StreamInfo.empty());
              }
            }
            else
            {
              pendingTrackInfoItem = item;
              // The helper shows the tags; missing ones leave artist, album and year empty.
              InfoCallback mediaListener = new Radio130523InfoCallback(this, item);

              // Assets are opened from the playlist folder when one is set. Example: folder
              // "radio" and URI "a.mp3" open "radio/a.mp3".
              if (item.isAsset())
              {
                AssetInfoTask task =
                  new AssetInfoTask(mediaListener);
                trackInfoTask = task;

                try
                {
                  String filename = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  if (folder != null && !"".equals(folder))
                  {
                    filename = folder + "/" + filename;
                  }
                  AssetFileDescriptor file =
                    getAssets().openFd(filename);
                  task.execute(new AssetFileDescriptor[]{ file });
                }
                catch (IOException error)
                {
                  error.printStackTrace();
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;

                  if (uiHandler != null)
                  {
                    uiHandler.post(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        showTrackInfo(item, StreamInfo.empty());
                      }
                    });
                  }
                }
              }
              else
              {
                StreamInfoTask task =
                  new StreamInfoTask(mediaListener);
                trackInfoTask = task;
                task.execute(new String[]{ item.uri });
              }
            }
          }
          else if (uiHandler != null)
          {
            // Posted, so the dialog is removed after the prepare call has returned.
            uiHandler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(PROGRESS_DIALOG);
              }
            });
          }
          break;
        }
    }
  }

  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // The scroll position is saved on each pause, so restoreListPosition finds it after a restart.
    saveListState();

    retainingInstance = false;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdHelper.refresh();

      PlaylistStatus status = Radio130523_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public void onCreate(
    Bundle state)
  {
    super.onCreate(state);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio130523_activity_title);

    ViewStub musicControls =
      (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null)
    {
      int layoutResId = R.layout.radio_controls;
      musicControls.setLayoutResource(layoutResId);
      // NO_ID keeps the inflated layout's own id rather than giving it a new one.
      musicControls.setInflatedId(View.NO_ID);
      if (musicControls.inflate() == null)
        musicControls.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    recyclerView =
      (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    listLayoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(listLayoutManager);

    if (accentColor == -1)
      accentColor = AppInfo.getAccentColor(this);

    boolean getTrackInfo = false;

    // Restored values, including a pending lookup, drive the dialogs and the refresh progress
    // again.
    if (state != null)
    {
      showingTrackInfo = state.getBoolean(STATE_SHOWING_TRACK_INFO);
      getTrackInfo = showingTrackInfo;
      lastBadUrl = state.getString(STATE_LAST_BAD_HTML);
      pendingTrackInfoItem = (AudioItem)state.getParcelable(STATE_GETTING_TRACK_INFO);
      if (pendingTrackInfoItem != null)
        getTrackInfo = true;
      trackInfoTitle = state.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = state.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = state.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = state.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = state.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = state.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = state.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

      statusText = state.getString(STATE_STATUS_TEXT);
      if (statusText != null)
        setTrackTitle(statusText);

      refreshInProgress = state.getBoolean(STATE_REFRESH_IN_PROGRESS);
      refreshAvailable = state.getBoolean(STATE_REFRESH_AVAILABLE);
      playlistExpandable = state.getBoolean(STATE_EXPANDABLE);
    }

    boolean fromNotification = false;

    Intent intent = getIntent();
    if (intent != null)
    {
      fromNotification =
        intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
      // Autoplay only applies to a fresh launch, not to a recreation or a tap on the notification.
      if (state == null && !fromNotification)
        autoPlayTrack = intent.getIntExtra(AUTO_PLAY_EXTRA, -1);
    }

    autoPlayPending = state == null && !fromNotification;

    // When the manager is not already loading, an expandable list is loaded, and anything else is
    // built at once from the resource arrays. When it is loading, no new request goes out; the
    // result arrives at the receiver once onStart registers it.
    if (!Radio130523_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Radio130523_track_types,
        R.array.Radio130523_track_files);
      if (playlistExpandable)
      {
        refreshAvailable = true;
        // While a track info dialog is being restored, the load passes 0 instead of the 24-hour
        // limit.
        boolean isLoading = showingTrackInfo || getTrackInfo;
        long maxAge = 0;
        if (!isLoading)
          maxAge = PLAYLIST_MAX_AGE_MILLIS;
        loadPlaylist(maxAge);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ID;
        expander = expander.addTracks(this,
          R.array.Radio130523_track_files,
          R.array.Radio130523_track_titles,
          R.array.Radio130523_track_descriptions,
          R.array.Radio130523_track_types);
        expander.expandMode =
          Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode =
          getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    }
    else
    {
      if (state == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio130523_track_types,
          R.array.Radio130523_track_files);
        refreshAvailable = playlistExpandable;
      }

      // An expansion already running keeps showing its progress.
      if (Radio130523_PlaylistManager.isExpanding(this))
      {
        startRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout =
      (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, contentAdLayout);

    WindowManager windowManager = (WindowManager)getSystemService(
      Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // Theme colours apply until onToolbarSwatchReady brings a swatch colour.
    applyToolbarTheme(NO_ACCENT_COLOR);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout contentAdLayout =
      (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, contentAdLayout);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!playerBound && !playerBinding)
    {
      playerBinding = true;

      Intent intent = new Intent(ACTION_AUDIO_START,
        null, this, AudioService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);

      bindService(intent, playerConnection,
        Context.BIND_AUTO_CREATE);
      // The cache service is bound within the same guard, which is why onStop uses the player
      // binding flag to decide on its unbind.
      bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START",
        null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter =
        new IntentFilter(BROADCAST_STATE_CHANGED);
      filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      filter.addAction(BROADCAST_POSITION_CHANGED);
      filter.addAction(BROADCAST_TRACK_CHANGED);
      filter.addAction(BROADCAST_ERROR);
      // LocalBroadcastManager delivers only broadcasts sent inside this app process.
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver =
          new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter =
        new IntentFilter(BROADCAST_RINGTONE_SET);
      filter.addAction(BROADCAST_RINGTONE_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver =
          new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null)
    {
      IntentFilter filter =
        new IntentFilter(BROADCAST_PLAYLIST_LOADED);
      filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
      filter.addAction(BROADCAST_PLAYLIST_SAVED);
      filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
      filter.addAction(BROADCAST_PLAYLIST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver =
          new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    updatePlaybackUi();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    if (playlistExpandable)
    {
      if (!Radio130523_PlaylistManager.isBusy(this))
        savePlaylist();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // binding is read before the flags reset, because the cache was bound in the same step as the
    // player and still needs unbinding.
    boolean binding = playerBinding;
    if (playerBound || playerBinding)
    {
      unbindService(playerConnection);
      playerBound = false;
      playerBinding = false;
    }

    // The progress updates and the blinker start again through onStart and the service
    // connection.
    if (timeCurrentView != null)
    {
      timeCurrentView.removeCallbacks(progressUpdater);
      timeCurrentView.setVisibility(View.VISIBLE);
    }
    if (seekBar != null)
      seekBar.removeCallbacks(progressUpdater);
    if (progressBlinker != null)
      progressBlinker.stop();
    if (cacheBound || binding)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Clearing these makes the next start look the views up again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(
    int swatchValue, int swatchColor)
  {
    // A swatch value of -1 leaves the control background unchanged, but the tint is still applied.
    if (swatchValue != -1)
    {
      toolbarColor = swatchValue;
      LinearLayout musicControls =
        (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);
    }

    applyToolbarTheme(swatchColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected boolean isParentReachable()
  {
    boolean parentExists = parentChecker.isReachable(this, "material");
    return parentExists;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    int titleId = R.string.Radio130523_activity_title;
    String title = getString(titleId);
    return title;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    String[] classNames =
      getResources().getStringArray(R.array.activity_000_classes);

    return classNames;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onActivityResult(int requestCode,
    int resultCode, Intent data)
  {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
    {
      if (canWriteSettings())
      {
        if (pendingActivityRequestType != -1 &&
            pendingActivityRequestTrack != -1)
          requestRingtoneAction(
            pendingActivityRequestType, pendingActivityRequestTrack);
      }
      else
      {
        pendingActivityRequestType = -1;
        pendingActivityRequestTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private void requestSettingsAction(int requestType, int trackIndex)
  {
    pendingActivityRequestType = requestType;
    pendingActivityRequestTrack = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message,
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
              startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
              pendingActivityRequestType = -1;
              pendingActivityRequestTrack = -1;
              break;

            default:
              pendingActivityRequestType = -1;
              pendingActivityRequestTrack = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          pendingActivityRequestType = -1;
          pendingActivityRequestTrack = -1;
        }
      });
  }

}
