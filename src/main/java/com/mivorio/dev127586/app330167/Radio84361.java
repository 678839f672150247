/*
 * Runs a radio playlist screen: it shows tracks built from resource arrays, plays them through a
 * bound audio service, and offers per-track actions such as track info, sharing, setting a sound
 * and caching. onStart binds the audio and cache services and registers local receivers for
 * playback, ringtone and playlist-manager broadcasts, and onStop undoes all of these. When the
 * playlist is expandable, a playlist manager service loads, expands and saves it. Its broadcasts
 * replace the playlist field, which is then pushed into the adapter and the service. A background
 * task matches each track's cache state against files on storage and the service's current track.
 * Track info is fetched by tasks whose listeners are built with this activity and the track, and
 * it is shown in a managed dialog.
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
import android.media.RingtoneManager;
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
import android.text.TextUtils;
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

/**
 * The adapter reports row taps through onTrackClick and long presses through
 * onCreateTrackContextMenu. The play, pause and stop buttons, plus any prev, next, shuffle and
 * repeat views, reach onClick.
 */
public class Radio84361 extends MivorioActivity
    implements View.OnClickListener,
      PlaylistAdapter.TrackClickListener,
      PlaylistAdapter.ContextMenuListener {

  /**
   * These are the bundle keys that onSaveInstanceState writes and onCreate reads back. If a key is
   * changed on only one side, that value is lost when the activity is recreated.
   */
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String STATE_REFRESH_ACTION_VISIBLE = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT = "StatusText";
  /**
   * Used as the playlist name both for the playlist built directly in onCreate and for the one
   * handed to the manager in expandPlaylist, so the two stay the same playlist.
   */
  private static final String PLAYLIST_ID = "Radio84361/radio_playlist_12";
  /**
   * These keys live in the activity's own getPreferences file and are written by saveListPosition.
   * restoreListPosition reads LISTINDEX_KEY back to scroll the list.
   */
  private static final String LISTINDEX_KEY = "listIndex";
  private static final String PLAYLIST_STATE_KEY = "playerState";
  private static final String PLAYLIST_TRACK_KEY = "currentTrack";

  /**
   * The saved-playlist file name is passed to the playlist manager for loading, saving and
   * expanding. The two cache names are set on the cache service as soon as it connects.
   */
  private static final String SAVED_PLAYLIST_FILENAME = "Radio84361_playlist.json";
  private static final String CACHE_FILENAME = "Radio84361_cache.dat";
  private static final String CACHE_ROOT = "audio_cache.dat";

  private static boolean defaultEnabled = true;
  /**
   * Static, so every instance of this activity shares one checker for isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Set to true when the framework retains a non-configuration instance, and cleared again in
   * onPause.
   */
  private boolean configChanging;
  protected LinearLayoutManager listLayoutManager;
  protected RecyclerView trackList;
  private View trackInfoView;
  int trackInfoScrollY;
  private MenuItem refreshItem;
  /**
   * True when refresh progress was asked for before the refresh menu item existed.
   * onCreateOptionsMenu then expands the item, and that clears the flag.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
   * playlists and survives recreation through the bundle.
   */
  private boolean refreshNeeded;
  /**
   * Holds the uri of the last live stream whose lookup gave neither stream info nor html.
   * isNewUrl compares against it so a repeated lookup for that uri skips the fetch. It is
   * volatile because the lookup listener writes it.
   */
  volatile String lastBadUrl;
  private String statusText;
  /**
   * -1 means the value is not read yet. onCreate fills it from AppInfo, and it is later passed to
   * AppInfo.getAppName for share text.
   */
  int accentColor = -1;
  private int displayRotation = -1;

  /**
   * The pending type is 1, 2 or 3 for ringtone, notification or alarm, and the same number doubles
   * as the permission request code. The track is a playlist index. Both are -1 when nothing is
   * pending, and every path of the permission flow resets them to -1 when it ends.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;

  /**
   * At most one reconciliation task runs at a time: refreshTrackList cancels the previous one
   * before starting another, and onStop cancels and drops it.
   */
  private PlaylistCacheTask cacheTask;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private SeekBar seekBar;

  private TextView titleView;
  private TextView timeView;
  private Playlist playlist;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  /**
   * These flags gate the context menu entries and their handlers. With ringtone, notification and
   * alarm false, those entries are not added and their groups do nothing. Sharing is on both in
   * the context menu and in the options menu.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * bindingStarted is set when a bind is requested and serviceBound when the connection arrives.
   * onStart binds only when both are false, and onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean bindingStarted = false;

  /**
   * Null until cacheConnection delivers the service. Callers that need it while it is null either
   * skip the action or start AudioCacheService with an intent.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private TrackInfoLoader connectedTask;

  /**
   * Receives the audio service once bound. It reconciles the playlists, restarts the pause blink
   * and consumes the auto-play markers.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // serviceRef is dereferenced with get(), so audioService can come out null. The code below
      // checks it before use.
      ServiceBinder sb = (ServiceBinder) binder;
      audioService = (AudioService) sb.serviceRef.get();
      serviceBound = true;
      // Updates the title, time and buttons at once, so a service that is already playing shows
      // its state without waiting for a broadcast.
      refreshPlaybackUi();

      // If the service already holds this playlist and is paused, the time starts blinking, the
      // same as after a Paused broadcast.
      if (audioService != null && isPlaylistPlaying()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) blinker.start();
      }

      // Needs both the playlist and the service. If the playlist is still being loaded by the
      // manager, the auto-play markers stay set and refreshTrackList consumes them once the list
      // arrives.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service gets this playlist but is told not to auto-play, so binding alone
        // starts nothing.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else {
          // When the service already holds an equivalent playlist, its instance is adopted so the
          // adapter shows the service's order and current index. Otherwise the service keeps its
          // own list untouched.
          boolean useServicePlaylist = playlist.isSameAs(servicePlaylist);
          if (useServicePlaylist) {
            // keep the expanded/shuffled order
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter a = (PlaylistAdapter) trackList.getAdapter();
            if (a != null) a.setPlaylist(servicePlaylist);
          }
        }
        // Auto-play runs once after binding. An explicit track from the launching intent takes
        // priority over starting at track 0, and both markers are cleared so a rebind does not
        // restart playback. As in the list refresh, it starts only when the service is stopped,
        // or paused on a different playlist.
        boolean canAutoPlay = audioService.isStopped()
            || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (canAutoPlay) playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared. audioService keeps pointing at the old object until onDestroy
      // nulls it.
      serviceBound = false;
    }
  };

  /**
   * Points the cache service at this screen's index file and data file as soon as it connects,
   * before any download or lookup uses it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder sb = (ServiceBinder) binder;
      cacheService = (AudioCacheService) sb.serviceRef.get();
      cacheBound = true;
      cacheService.setIndexFile(CACHE_ROOT);
      cacheService.setCacheFile(CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // The connected lookup task reference is dropped together with the connection.
      connectedTask = null;
    }
  };

  /**
   * Each tick flips the time view between visible and invisible, which gives the paused-time
   * blink. blinkOn tracks which of the two comes next. Stopping callers make the view visible
   * again themselves.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeView != null) {
        if (blinkOn) {
          timeView.setVisibility(View.VISIBLE);
        } else {
          timeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });
  private boolean blinkOn = false;

  private final Handler handler = new Handler();
  /**
   * Shows the service position once and then reposts itself every 1000 ms for as long as the
   * service reports playing, so pausing or stopping ends the loop. A position of -1 shows "0:00".
   * The tick is posted on the seek bar when there is one, otherwise on the time view.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int time = audioService.getPosition();
          if (time != -1) {
            seekBar.setProgress(time);
            setTimeText(TimeFormatter.format(time));
          } else {
            seekBar.setProgress(time);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int time = audioService.getPosition();
          if (time != -1) {
            setTimeText(TimeFormatter.format(time));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * autoPlayPending means "start track 0 once a service and playlist are both ready".
   * autoPlayTrack, when 0 or more, is a specific track from the launching intent and takes
   * priority. Both are consumed once, either on connection or in refreshTrackList.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;

  /**
   * Builds share text for one track. Example: title "Song", album "A", artist "B", no year gives
   * "Song (A, B)". With a shareable uri, a space and the uri follow. Without a title, only the uri
   * is used. A non-empty result is passed through R.string.listening_to; with neither, or for a
   * null track, it is empty, so that callers fall back to the app name.
   */
  private String buildNowPlayingText(AudioItem track) {
    String nowPlaying = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String album = track.album;
        String artist = track.artist;
        String year = track.year;

        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // Worked example: title "Song", no album, artist "B" and year "1999" take the artist
        // branch and give "Song (B, 1999)". A title with none of the three stays bare.
        if (hasAlbum || hasArtist || hasYear) {
          nowPlaying = title + " (";
          if (hasAlbum) {
            nowPlaying = nowPlaying + album;
            if (hasArtist) {
              nowPlaying = nowPlaying + ", " + artist;
            }
            if (hasYear) {
              nowPlaying = nowPlaying + ", " + year;
            }
          } else if (hasArtist) {
            nowPlaying = nowPlaying + artist;
            if (hasYear) {
              nowPlaying = nowPlaying + ", " + year;
            }
          } else if (hasYear) {
            nowPlaying = nowPlaying + year;
          }
          nowPlaying = nowPlaying + ")";
        } else {
          nowPlaying = title;
        }
        // For remote tracks the uri follows the text after one space, for example "Song (B) " plus
        // the uri.
        if (track.isRemote()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += track.uri;
        }
      } else {
        // Without a title only the uri is used, and an empty uri leaves the result empty.
        String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          nowPlaying = track.uri;
        }
      }
    }
    if (nowPlaying.length() > 0) {
      // The whole text is wrapped in the listening_to format string only when something was built,
      // so callers can test for an empty result.
      nowPlaying = getString(R.string.listening_to, nowPlaying);
    }
    return nowPlaying;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio84361_activity_title);
  }

  /**
   * Yields "radio_event".
   */
  private static String analyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Uses the shared static checker with the key "material".
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Stores the pending type and track, then checks WRITE_EXTERNAL_STORAGE. If the permission is
   * missing, the request is made with the type as its request code, after a rationale dialog when
   * the system asks for one, and onRequestPermissionsResult continues from there. If it is
   * granted, the sound is set at once and the pending pair is cleared.
   */
  private void applyMediaPermission(int type, final int i) {
    pendingPermissionType = type;
    pendingPermissionTrack = i;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is the pending type as read at click time, so
                    // onRequestPermissionsResult can tell a ringtone request (1) from a
                    // notification (2) or alarm (3) request.
                    ActivityCompat.requestPermissions(Radio84361.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining, or any button other than positive, abandons the pending sound.
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // Maps type 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types. Any
      // other type sets nothing but still clears the pending pair.
      switch (type) {
        case 1:
          setAsSound(i, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(i, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(i, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * The request codes 1 to 3 are the types sent by applyMediaPermission, and the track comes from
   * pendingPermissionTrack. An empty or denied grant result sets nothing. Other codes go to the
   * superclass. The pending pair is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Request code 50 comes back from the system write-settings screen opened by
   * requestWriteSettingsPermission. canWriteSettings is checked again. If it is now granted and a
   * sound is pending, the flow continues into the storage permission step. If it is still denied,
   * the pending pair is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          applyMediaPermission(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Stores the pending type and track, then asks through a dialog to open the system screen where
   * this package may be allowed to modify settings. The answer returns through onActivityResult
   * with code 50.
   */
  private void requestWriteSettingsPermission(int type, final int i) {
    pendingPermissionType = type;
    pendingPermissionTrack = i;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package uri is built from the literal package name, so it must match the
                // app's package for the settings screen to open on this app.
                intent.setData(Uri.parse("package:" + "com.mivorio.dev127586.app330167"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument.
   * Cancelling with back or an outside touch goes to the separate cancel listener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * Reuses one Toast, so a new message replaces the one on screen instead of queuing behind it.
   * Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  private Toast toast = null;

  /**
   * A color of -1 means "take the text color from the toolbar theme attribute". If that attribute
   * is not found, textColor keeps its previous value. toolbarTextColor becomes the themed accent
   * color, falling back to textColor. The play, pause and stop icons are tinted and the title and
   * time are colored with textColor.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (style != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
        textColor = color;
      }
    } else {
      textColor = color;
    }
    toolbarTextColor = textColor;
    int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (style != 0) {
      toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, style), textColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(textColor);
    }
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(textColor);
    }
    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  private int textColor = -536870913;
  private int toolbarColor;
  private int toolbarTextColor = -536870913;

  /**
   * A background color of -1 leaves the controls background unchanged, but the text color is
   * applied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
    if (toolbarBgColor != -1) {
      this.toolbarColor = toolbarBgColor;
      LinearLayout lv = (LinearLayout) findViewById(R.id.music_controls);
      if (lv != null) {
        lv.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(toolbarTextColor);
  }

  /**
   * Sets up the controls, the list and any restored state, then gets a playlist in one of three
   * ways. It asks the manager to load the saved playlist if it is expandable. It builds the
   * playlist from resources at once if not. It waits for the manager's broadcast if the manager is
   * already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio84361_activity_title);

    // The controls are inflated from a ViewStub. With NO_ID as the inflated id, the inflated root
    // keeps the id from its own layout instead of taking the stub's.
    ViewStub ms = (ViewStub) findViewById(R.id.music_controls);
    if (ms != null) {
      ms.setLayoutResource(R.layout.radio_controls);
      ms.setInflatedId(View.NO_ID);
      View controls = ms.inflate();
      if (controls == null) {
        ms.setVisibility(View.GONE);
      }
    }
    // The buttons live in the inflated controls, so they are looked up only after inflation. A
    // missing button is simply left without a listener.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // trackList is used without null checks in playTrack, onClick and the receivers, so the layout
    // must contain the recycler.
    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);

    listLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(listLayoutManager);

    if (accentColor == -1) {
      accentColor = AppInfo.getAccentColor(this);
    }

    // Restores dialog, refresh and status state. A restored status text is shown at once, so the
    // title survives rotation.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_HTML);
      pendingTrack = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        setTitleText(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
      refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_ACTION_VISIBLE);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    }
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // A recreated activity has already handled the launch's track.
      if (savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Only a fresh launch that did not come from the notification auto-plays. Recreations and
    // notification taps never start playback by themselves.
    autoPlayPending = savedInstanceState == null && !fromNotification;

    // The manager is asked whether it is loading or expanding. If it is not, the expandability of
    // the resource playlist decides between loading the saved file and building the list directly.
    if (!Radio84361_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio84361_track_types,
          R.array.Radio84361_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        boolean autoloadPlaylist = true;
        // While a track-info dialog is showing or a lookup is pending, the load is made with the
        // maximum age 0 described below, instead of one day.
        if (showingTrackInfo || pendingTrack != null) {
          autoloadPlaylist = false;
        }
        // a maximum age of 0 forces the saved playlist to be reloaded
        loadPlaylist(autoloadPlaylist ? 24 * 60 * 60 * 1000L : 0L);
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays and shown
        // at once, with no manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ID;
        Playlist.PlaylistExpander tracks = expander.addTracks(this,
            R.array.Radio84361_track_files,
            R.array.Radio84361_track_titles,
            R.array.Radio84361_track_descriptions,
            R.array.Radio84361_track_types);
        tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracks.shuffleMode = getPlaybackOrder();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshTrackList();
      }
    } else {
      // The manager is busy, so its broadcast will deliver the playlist. Expandability is computed
      // only on a fresh start, and a recreated activity keeps its restored flags. The refresh
      // progress is shown only while the manager is expanding.
      if (savedInstanceState == null) {
        refreshNeeded = Playlist.isExpandable(this,
            R.array.Radio84361_track_types,
            R.array.Radio84361_track_files);
        playlistExpandable = refreshNeeded;
      }
      if (Radio84361_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, layout);

    // The current rotation is stored in displayRotation. A missing display leaves it at -1.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Passing -1 makes the toolbar text color come from the theme until a swatch arrives.
    applyToolbarColors(-1);
  }

  /**
   * Cancels any running info lookup and forgets the pending track, then drops the service
   * reference before the superclass tears down.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, layout);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * For expandable playlists, the manager's stored status decides what happens on return. EXPANDED
   * triggers a new expansion and returns. SAVED reloads the file with a one-day maximum age. Any
   * other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio84361_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that this stop is part of a configuration change. onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores the pending track only when there is one. The dialog scroll offset is read from the
   * live view, and only while the info dialog is showing. Otherwise no offset is written and
   * onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
    }
    outState.putString(STATE_LAST_BAD_HTML, lastBadUrl);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
    outState.putBoolean(STATE_REFRESH_ACTION_VISIBLE, refreshNeeded);
    outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The pause button is shown only when the service is playing this playlist. In every other case,
   * including another playlist playing, the play button is shown. Example: playing is true but the
   * service holds a different list, so pp stays GONE and play is visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    int pp = View.GONE;
    if (playing) {
      if (isPlaylistPlaying()) {
        pp = View.VISIBLE;
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (pp == View.GONE) {
        playButton.setVisibility(View.VISIBLE);
      } else {
        playButton.setVisibility(View.GONE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (pp == View.GONE) {
        pauseButton.setVisibility(View.GONE);
      } else {
        pauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Reads the player type, binds both services once, registers the three local receivers if they
   * are absent, then refreshes the playback UI.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerType(this);

    // Both flags guard the bind, so a start that follows an unfinished bind does not bind twice.
    // onStop clears them for the next start.
    if (!serviceBound && !bindingStarted) {
      bindingStarted = true;
      Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this,
          AudioService.class);
      // The same player type value 3 that this class assigns to audioService.playerType everywhere
      // else.
      intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      // The cache service is bound in the same step, so the single bindingStarted flag stands for
      // both binds in onStop.
      bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are registered with LocalBroadcastManager, so they hear only broadcasts sent
    // inside this app process. Each is created only if onStop has not already left one registered.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev127586.app330167.Radio84361.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev127586.app330167.Radio84361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev127586.app330167.Radio84361.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev127586.app330167.Radio84361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev127586.app330167.Radio84361.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Run after registration, so the screen reflects a service that was already bound before this
    // start.
    refreshPlaybackUi();
  }

  /**
   * Acts only when the service holds this playlist. The title is fetched from the service only
   * when titleView is null, which playTrack and onStop arrange so that a new track's title is not
   * missed. The time shows the position, or "0:00" when there is no position or track.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlaylistPlaying()) {
      if (audioService.hasTrack()) {
        if (titleView == null) {
          setTitleText(audioService.getNowPlayingText());
        }
        int time = audioService.getPosition();
        if (time != -1) {
          setTimeText(TimeFormatter.format(time));
        } else {
          setTimeText("0:00");
        }
        // Starts the progress tick only while playing. progressUpdater keeps it going. A tick
        // already running is replaced, not doubled.
        if (audioService.isPlaying()) {
          if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
            timeView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Creates the adapter on the first call and afterwards swaps its playlist. It then restores the
   * saved scroll position, restarts the cache reconciliation, and consumes the auto-play markers
   * if a service is bound.
   */
  private void refreshTrackList() {
    if (trackList == null) {
      return;
    }
    if (trackList.getAdapter() == null) {
      PlaylistAdapter pa = new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio84361);
      trackList.setAdapter(pa);
    } else {
      PlaylistAdapter a = (PlaylistAdapter) trackList.getAdapter();
      if (a != null) a.setPlaylist(playlist);
    }
    restoreListPosition();

    // Cancelling the previous task keeps only one reconciliation running over the newest playlist.
    if (cacheTask != null) {
      cacheTask.cancel(true);
    }
    cacheTask = new PlaylistCacheTask();
    cacheTask.activity = this;
    cacheTask.execute();

    // Same rule as on service connection: an explicit track beats track 0, playback starts only if
    // the service is stopped or paused on another playlist, and the markers are cleared either
    // way.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean serviceIsPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !serviceIsPlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean serviceIsPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !serviceIsPlaylist) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Marks the index as current in this playlist and takes the item from the adapter. If both an
   * item and a service exist, it gives the service this playlist and sends a play intent carrying
   * the index. If the service is not bound yet, it binds with that same intent. Without a service,
   * only the current index changes.
   */
  private void playTrack(int i) {
    if (playlist != null) {
      playlist.setCurrentIndex(i);
    }
    AudioItem t;

    PlaylistAdapter a = (PlaylistAdapter) trackList.getAdapter();
    if (a != null) {
      t = a.getItem(i);
    } else {
      t = null;
    }
    if (t != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", i);
      startService(intent);
      titleView = null; // force title to be obtained again, else may miss the start
      if (!serviceBound) {
        // set this flag now to prevent user from being able to start a second
        // track before the first one actually starts
        bindingStarted = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Negative positions are ignored. Any other position plays that track and logs a Play event.
   */
  @Override
  public final void onTrackClick(int i) {
    if (i < 0) {
      return;
    }
    playTrack(i);
    analyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio84361");
  }

  /**
   * Dispatches by view id. Play, pause and stop need a bound service and otherwise do nothing.
   * Prev and next drive the service only when it plays this playlist, and otherwise just move this
   * list's current index.
   */
  @Override
  public void onClick(View v) {
    if (v == null) return;

    switch (v.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null,this, audioService.getClass());
          // Resumes at this playlist's current index, or at 0 when there is no playlist.
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
          intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
          startService(intent);
          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio84361");
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null,this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.prev:
        if (isPlaylistPlaying()) {
          // isPlaylistPlaying has already made sure audioService is not null, so the service's
          // rewind action can be used here.
          Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          // When not playing, prev only moves the current index in this list and redraws the rows.
          // No audio starts.
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter a = trackList.getAdapter();
            if (a != null) a.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getSkipAction(), null,this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter a = trackList.getAdapter();
            if (a != null) a.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // Toggles between sequential and shuffle, starting from the effective order, which may come
      // from preferences, the playlist or the service.
      case R.id.indicator_shuffle: {
        Playlist.ShuffleMode sm = getPlaybackOrder();
        if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      break;

      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or mode counts
      // as OFF, so the first tap then selects ONE_TRACK.
      case R.id.indicator_repeat: {
        Playlist.RepeatMode rm = playlist != null && playlist.repeatMode != null
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (rm) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
        }
      }
      break;
    }
  }

  /**
   * The first fully visible row is stored on every pause, so restoreListPosition can return to it.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    configChanging = false;
  }

  /**
   * Saves an expandable playlist, stops the cache task, unbinds, unregisters the receivers and
   * stops the time updates. onStart re-creates everything that is released here.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Saving is skipped while the manager is already saving or expanding, so it does not write
    // over its own work in progress.
    if (playlistExpandable && !Radio84361_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Both binding flags are cleared so the next onStart binds again. A bind still pending, or
    // one whose service disconnected, is released too.
    boolean bindRequested = bindingStarted;
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindingStarted = false;
    }
    if (cacheBound || bindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The time updates and the blinking stop with the screen; onStart and the service connection
    // start them again.
    if (timeView != null) timeView.removeCallbacks(progressUpdater);
    if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
    if (blinker != null && timeView != null) {
      blinker.stop();
      timeView.setVisibility(View.VISIBLE);
    }
    // The cached title and seek bar views are dropped. setTitleText and the Stopped broadcast look
    // them up again.
    titleView = null;
    seekBar = null;
    // Collapses the refresh progress and clears progressWhenReady, so the next menu creation does
    // not expand it.
    hideRefreshAction();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The shuffle mode stored in preferences takes priority. Without one, the playlist's mode is
   * used, then the service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant
   * makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaybackOrder() {
    Playlist.ShuffleMode order = null;
    SharedPreferences prefs = getPrefs();
    String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) order = Playlist.ShuffleMode.valueOf(savedMode);
    if (order == null) {
      if (playlist != null) {
        order = playlist.shuffleMode;
      } else if (audioService !=null ) {
        order = audioService.getShuffleMode();
      } else {
        order = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return order;
  }

  /**
   * Falls back to OFF when no repeat mode is stored. A stored name that is not a RepeatMode
   * constant makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatModeDefault() {
    return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  /**
   * A named private preferences file shared by the shuffle and repeat settings. It is separate
   * from the activity's getPreferences file used for the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Scrolls to the stored first row, or to row 0 when nothing was stored.
   */
  private void restoreListPosition() {
    int index = 0;
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      index = prefs.getInt(LISTINDEX_KEY, 0);
      if (listLayoutManager != null) {
        listLayoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row. When no row is fully visible, the finder returns -1 and 0
   * is stored. The player state and current index are stored alongside when a playlist exists.
   * commit writes synchronously.
   */
  private void saveListPosition() {
    if (listLayoutManager != null) {
      int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) index = 0; // should just show from beginning
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LISTINDEX_KEY, index);
          if (playlist != null) {
            editor.putString(PLAYLIST_STATE_KEY, playlist.playerState.name());
            editor.putInt(PLAYLIST_TRACK_KEY, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Share is pinned as an always-visible action. The refresh item is kept only when refreshNeeded
   * is set, and if progress was requested earlier it is expanded now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mif = getMenuInflater();
    mif.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        // refreshItem is set by now, so this expands the action view and turns progressWhenReady
        // back to false.
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(mif, menu, true);
  }

  /**
   * Items handled here return true. Unknown ids, the shuffle items and repeat items with no
   * playlist fall through to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        processed = true;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      // Prefers the service's now-playing text when the service has a track, ignoring the no_track
      // placeholder, and appends the uri of a remote track. Otherwise it builds the text from this
      // playlist's current item. If the text is still empty, it names the app.
      case R.id.share: {
        String nowPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }
          AudioItem track = audioService.getCurrentItem();
          if (track != null) {
            if (track.isRemote()) {
              if (nowPlaying.length() > 0) {
                nowPlaying += " ";
              }
              nowPlaying += track.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem track = playlist.getCurrentItem();
          nowPlaying = buildNowPlayingText(track);
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(i);
        processed = true;
        break;
      }
      // The scroll position is saved before the expansion replaces the playlist, so
      // refreshTrackList can restore it.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio84361");
        processed = true;
        break;
    }
    return processed || super.onOptionsItemSelected(item);
  }

  /**
   * Gives the manager a new playlist with the same name and with the current shuffle order, repeat
   * off and AUTOMATIC expansion. It passes the four resource arrays and the file name, and asks
   * the manager to save after expanding. The result arrives as a PLAYLIST_EXPANDED broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio84361.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio84361_PlaylistManager.class);

    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.name = PLAYLIST_ID;
    pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
    pe.shuffleMode = getPlaybackOrder();
    pe.repeatMode = Playlist.RepeatMode.OFF;
    pe.ownerClassName = getClass().getName();
    // Goes into the manager's static current-playlist slot before the service starts. savePlaylist
    // fills the same slot, and the receiver reads from it.
    Radio84361_PlaylistManager.setCurrentPlaylist(pe.build());

    intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio84361_track_files);
    intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio84361_track_titles);
    intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio84361_track_descriptions);
    intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio84361_track_types);
    intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Shows the refresh progress, or marks it as pending if the menu is not created yet. The
    // EXPANDED or ERROR_EXPANDING broadcast hides it.
    showRefreshAction();
  }

  /**
   * Applies the mode to the service, to this playlist and to preferences, so later loads pick it
   * up in PlaylistManagerReceiver. A toast is shown only when a message is given, and the options
   * menu passes null.
   */
  private void setRepeatMode(Playlist.RepeatMode m, String alertMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(m);
    }
    if (playlist != null) {
      playlist.repeatMode = m;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null) {
        e.putString("REPEAT_MODE", m.name());
        e.commit();
      }
    }
    if (alertMessage != null && alertMessage.length() > 0) {
      showToast(alertMessage);
    }
  }

  /**
   * Applies the order to this playlist and to the service's playlist, which may be the same
   * object, and stores it in preferences. A toast appears only when a message is given.
   */
  private void setPlaybackOrder(Playlist.ShuffleMode order, String alertMessage) {
    if (playlist != null) {
      playlist.shuffleMode = order;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = order;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null) {
        e.putString("PLAYLIST_MODE", order.name());
        e.commit();
      }
    }
    if (alertMessage != null && alertMessage.length() > 0) {
      showToast(alertMessage);
    }
  }

  /**
   * True only when a service is bound and its playlist isSameAs this one. Most playback UI updates
   * and every AudioServiceReceiver broadcast are gated on this.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * With the menu item present, its action view is expanded and the pending flag ends up false.
   * Without it, the flag is set to true so onCreateOptionsMenu expands it later.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
    }
    progressWhenReady = refreshItem == null;
  }

  private void hideRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * The track info shown by the dialog. showTrackInfo writes these fields, onPrepareDialog reads
   * them, and they are saved and restored so the dialog can be rebuilt after recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The track whose info is being fetched. It is set before the progress dialog is shown, read in
   * onPrepareDialog, and cleared when the lookup ends or is cancelled.
   */
  AudioItem pendingTrack;
  TrackInfoTask trackInfoTask;
  private boolean playlistExpandable;

  /**
   * Clears the lookup bookkeeping at once, while the dialog work is posted to the main-thread
   * handler, so the call can come from a lookup listener on any thread. It removes the progress
   * dialog, fills the trackInfo fields and shows the info dialog.
   */
  void showTrackInfo(final AudioItem track, final StreamInfo info) {
    trackInfoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String title;
          String album = "";
          String artist = "";
          String year = "";
          String shoutcast;
          int scrollY = 0; // from top

          // With no stream info, or the empty one, only the track title is shown and the stream
          // section stays empty, so it is hidden.
          if (info == null || info == StreamInfo.empty()) {
            title = track.title;
            shoutcast = "";
          } else {
            String status;
            String current;
            String peak;
            String memory;
            String speed;

            String eol = System.getProperty("line.separator");
            // A current song title is placed under the station title after one blank line, for
            // example "Station", an empty line, then "Song".
            if (info.getSongTitle().length() > 0) {
              title = track.title + eol + eol + info.getSongTitle();
            } else {
              title = track.title;
            }
            // A status of 0 reads as offline and any other value as online. The listener counts
            // and bitrate fill the remaining lines, one per line.
            status = getString(info.status != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline);
            current = getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners);
            peak = getString(R.string.metadata_peak_listeners,
                info.peakListeners);
            memory = getString(R.string.metadata_max_listeners, info.maxListeners);
            speed = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcast = status + eol +
                current + eol +
                peak + eol +
                memory + eol +
                speed;
          }
          // Artist, album and year are always empty here, so onPrepareDialog hides those rows for
          // every track shown this way.
          trackInfoTitle = title;
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = artist;
          trackInfoAlbum = album;
          trackInfoYear = year;
          trackInfoDescription = track.description;
          trackInfoScrollY = scrollY;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewUrl(track.uri);
        }}
      );
    }
  }

  /**
   * The group id picks the action and the item id carries the track index, which
   * onContextItemSelected reads back. Nothing is added for an invalid index. The download entries
   * appear only for tracks that are not streams.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int i) {
    if (playlist != null && playlist.isValidIndex(i)) {
      AudioItem track = playlist.getItem(i);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        // Group 6 asks for track info. The item id is the track index, and the order is 0 for
        // every entry.
        menu.add(6, i, 0, R.string.audio_context_menu_track_info); // GROUP, ID, ORDER, resId
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled) {
        if (canSetRingtone()) {
          menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationEnabled) {
        menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, i, 0, R.string.audio_context_menu_share);
      }
      if (track != null && !track.type.isStream()) {
        menu.add(11, i, 0, R.string.audio_context_menu_download);
        menu.add(12, i, 0, R.string.audio_context_menu_queue_download);
        menu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
        menu.add(18, i, 0, R.string.audio_context_menu_cache_priority);
        menu.add(19, i, 0, R.string.audio_context_menu_delete_download);
      }
    }
  }

  /**
   * An item id of -1 is not a track, so it goes to the superclass. Every other item is routed by
   * its group, and unknown groups also fall through to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (item.getItemId() == -1) {
      return super.onContextItemSelected(item);
    }
    final int index = item.getItemId();
    switch (item.getGroupId()) {
      // Setting a sound first needs permission to modify system settings. If that is missing, the
      // request dialog runs first and onActivityResult continues with the storage check.
      case 1: // ringtone
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            applyMediaPermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;
      case 2: // notification
        if (notificationEnabled) {
          if (canWriteSettings()) {
            applyMediaPermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;
      case 3: // alarm
        if (alarmEnabled) {
          if (canWriteSettings()) {
            applyMediaPermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;
      // Shares the built text for the chosen track, or the app name when that text is empty. A
      // missing track or playlist shows a toast instead.
      case 4: // share
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
              String text = buildNowPlayingText(track);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Records the track and shows the progress dialog. onPrepareDialog then starts the actual
      // lookup.
      case 6: { // track info
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            pendingTrack = track;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      }
      break;
      // Applies only to downloadable tracks that are not live streams. It builds a play intent for
      // this index and playlist and wraps it in a PendingIntent that the cache service fires once
      // the download finishes.
      case 11: { // download the track, then play it
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from RequestCodes, so two downloads do
            // not share one PendingIntent with stale extras.
            int id = RequestCodes.next();
            String title = track.title;
            Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            if (playlist != null) {
              playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                Radio84361_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
            }
            // A pending intent that loads the saved playlist file travels inside the play intent.
            Intent loadIntent = Radio84361_PlaylistManager.
                createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            // the cache service sends this pending intent (to play the audio) when the file is downloaded
            PendingIntent play = PendingIntent.getService(this, id, playIntent, 0);
            if (play != null) {
              // The bound cache service is called directly. Otherwise a DOWNLOAD intent carries
              // the uri, the autoplay flag and the play intent to the cache service.
              if (cacheService != null) {
                cacheService.download(track.uri, false, true, play);
              } else {
                Intent caching = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                caching.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", track.uri);
                caching.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                caching.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", play);
                startService(caching);
              }
              analyticsEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio84361");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      break;
      // Queues the file for offline use without playing it. Live streams and non-downloadable
      // tracks are skipped.
      case 12:
        // START OFFLINE
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            if (track.isDownloadable()) {
              if (!track.type.isLiveStream()) {
                if (cacheService == null) {
                  Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", track.uri);
                  intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                  startService(intent);
                } else {
                  cacheService.queueDownload(track.uri);
                }
              }
            }
          }
        }
        break;
      case 13:
        // STOP OFFLINE
        if (playlist != null && cacheService != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
          }
        }
        break;
      // Groups 14 and 15 both play the chosen track, like a tap on the row.
      case 14:
      case 15: // start stream from this item
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio84361");
        break;
      // Pausing and stopping apply only when the service plays this playlist and the chosen row is
      // its current track.
      case 16: // pause track
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null,this, audioService.getClass());
          startService(intent);
        }
        break;
      case 17: // stop track
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null,this, audioService.getClass());
          startService(intent);
        }
        break;
      // If the chosen row is the one playing, the service is stopped before its cache priority is
      // set to 0. Any other row only gets the priority change, and only when the cache service is
      // bound. The rows are redrawn only when something changed.
      case 18: { // toggle cache
        boolean done = false;
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stop();
            if (cacheService != null) {
              cacheService.setPriority(playlist.getUri(index), 0);
            }
            done = true;
          } else if (cacheService != null) {
            cacheService.setPriority(playlist.getUri(index), 0);
            done = true;
          }
          if (done) {
            RecyclerView.Adapter a = trackList.getAdapter();
            if (a != null) a.notifyDataSetChanged();
          }
        }
      }
      break;
      // Deletes the cached file, either directly on the bound cache service or through a DELETE
      // intent.
      case 19: // delete
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            if (cacheService == null) {
              Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", track.uri);
              startService(intent);
            } else {
              cacheService.delete(track.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Ids of the managed dialogs shown with showDialog and removed with removeDialog.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  private static final int DIALOG_TRACK_INFO = 2;

  /**
   * The progress dialog cancels the running lookup when it is dismissed. The info dialog's view is
   * inflated once and kept in trackInfoView, where onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case  DIALOG_GETTING_TRACK_INFO:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface arg0) {
            // Cancelling only does something while a lookup task exists. Then the task, the
            // pending track and the dialog are all dropped.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }});
        break;
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
            null);
        dialog = new AlertDialog.Builder(this).setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                    // Both OK and cancel mark the dialog as closed, so it is not shown again after
                    // recreation.
                    showingTrackInfo = false;
                  }
                }
            ).setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }
        )
            .create();
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * For the info dialog, each optional section shows its heading, divider and text only when that
   * text is non-empty. For the progress dialog, the lookup for pendingTrack starts here.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
              // An empty title is replaced by the track_has_no_title string.
              String s = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  ? trackInfoTitle : getString(R.string.track_has_no_title);
              title.setText(s);
            }
            View h;
            View l;
            TextView t;
            h = trackInfoView.findViewById(R.id.artist_heading);
            l = trackInfoView.findViewById(R.id.artist_line);
            t = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (h != null) {
                h.setVisibility(View.VISIBLE);
              }
              if (l != null) {
                l.setVisibility(View.VISIBLE);
              }
              if (t != null) {
                t.setText(trackInfoArtist);
                t.setVisibility(View.VISIBLE);
              }
            } else {
              if (h != null) {
                h.setVisibility(View.GONE);
              }
              if (l != null) {
                l.setVisibility(View.GONE);
              }
              if (t != null) {
                t.setVisibility(View.GONE);
              }
            }
            h = trackInfoView.findViewById(R.id.album_heading);
            l = trackInfoView.findViewById(R.id.album_line);
            t = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (h != null) {
                h.setVisibility(View.VISIBLE);
              }
              if (l != null) {
                l.setVisibility(View.VISIBLE);
              }
              if (t != null) {
                t.setText(trackInfoAlbum);
                t.setVisibility(View.VISIBLE);
              }
            } else {
              if (h != null) {
                h.setVisibility(View.GONE);
              }
              if (l != null) {
                l.setVisibility(View.GONE);
              }
              if (t != null) {
                t.setVisibility(View.GONE);
              }
            }
            h = trackInfoView.findViewById(R.id.year_heading);
            l = trackInfoView.findViewById(R.id.year_line);
            t = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (h != null) {
                h.setVisibility(View.VISIBLE);
              }
              if (l != null) {
                l.setVisibility(View.VISIBLE);
              }
              if (t != null) {
                t.setText(trackInfoYear);
                t.setVisibility(View.VISIBLE);
              }
            } else {
              if (h != null) {
                h.setVisibility(View.GONE);
              }
              if (l != null) {
                l.setVisibility(View.GONE);
              }
              if (t != null) {
                t.setVisibility(View.GONE);
              }
            }
            h = trackInfoView.findViewById(R.id.shoutcast_heading);
            l = trackInfoView.findViewById(R.id.shoutcast_line);
            t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (h != null) {
                h.setVisibility(View.VISIBLE);
              }
              if (l != null) {
                l.setVisibility(View.VISIBLE);
              }
              if (t != null) {
                t.setText(trackInfoShoutcast);
                t.setVisibility(View.VISIBLE);
              }
            } else {
              if (h != null) {
                h.setVisibility(View.GONE);
              }
              if (l != null) {
                l.setVisibility(View.GONE);
              }
              if (t != null) {
                t.setVisibility(View.GONE);
              }
            }
            h = trackInfoView.findViewById(R.id.description_heading);
            l = trackInfoView.findViewById(R.id.description_line);
            t = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (h != null) {
                h.setVisibility(View.VISIBLE);
              }
              if (l != null) {
                l.setVisibility(View.VISIBLE);
              }
              if (t != null) {
                t.setText(trackInfoDescription);
                t.setVisibility(View.VISIBLE);
                final ScrollView scroll =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                  // The scroll is posted so it runs after layout. It restores the offset saved
                  // across recreation, or 0 for a new dialog.
                  scroll.post(new Runnable() {
                    @Override
                    public void run() {
                      scroll.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (h != null) {
                h.setVisibility(View.GONE);
              }
              if (l != null) {
                l.setVisibility(View.GONE);
              }
              if (t != null) {
                t.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      // Picks the lookup by track kind. A live stream gets a stream status query, an asset gets a
      // tag read from its file descriptor, and any other file gets a tag read from its uri.
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem track = pendingTrack;
        if (track != null) {
          // Example: if lastBadUrl equals this uri, isNewUrl is false and the dialog opens at once
          // with the title only.
          if (track.type.isLiveStream()) {
            // A live stream is fetched again only when its uri differs from lastBadUrl. Otherwise
            // the title-only dialog is shown at once.
            if (isNewUrl(track.uri)) {
              pendingTrack = track;
              // The helper also keeps the URL of a stream that failed, so it isn't asked again.
              StreamStatusTask streamTask = new StreamStatusTask(new Radio84361DownloadListener(this, track));
              trackInfoTask = streamTask;
              streamTask.execute(new String[]{track.uri});
            } else {
              showTrackInfo(track, StreamInfo.empty());
            }
          } else {
            pendingTrack = track;
            // The tags of a file or asset go to the dialog through the helper.
            InfoCallback listener = new Radio84361InfoCallback(this, track);
            // An asset's path is prefixed with the playlist folder when there is one. For example,
            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
            if (track.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              trackInfoTask = assetTask;
              try {
                String assetName = track.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  assetName = folder + "/" + assetName;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetName);
                assetTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException x) {
                x.printStackTrace();
                trackInfoTask = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      showTrackInfo(track, null);
                    }
                  });
                }
              }
            } else {
              // audio file
              StreamInfoTask fileTask = new StreamInfoTask(listener);
              trackInfoTask = fileTask;
              fileTask.execute(new String[]{track.uri});
            }
          }
        } else if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
        break;
      }
    }
  }

  /**
   * False for a null uri and for the uri stored in lastBadUrl. True for any other uri. A null
   * lastBadUrl makes every non-null uri new.
   */
  private boolean isNewUrl(String url) {
    if (url != null) {
      if (!url.equals(lastBadUrl)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Before Android M, modifying system settings needed no runtime grant, so the answer is always
   * true there.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
        Settings.System.canWrite(this) : true;
  }

  /**
   * A device whose phone type is NONE cannot take a ringtone. If no TelephonyManager is available,
   * the answer is true.
   */
  private boolean canSetRingtone() {
    boolean allowed = true;
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      allowed = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return allowed;
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Checks in order that external storage is mounted, that a playlist exists, that the index is
   * valid and that the track is not a live stream. A ringtone also needs telephony. Each failure
   * shows its own toast. On success, SetRingtoneService gets the track, the playlist folder and
   * the RingtoneManager type.
   */
  private void setAsSound(int i, int type) {
    String message;
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem track = playlist.isValidIndex(i) ?
            playlist.getItem(i) :
            null;

        if (track != null) {
          if (!track.type.isLiveStream()) {
            if (canSetRingtone() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", track);
              intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              message = getString(R.string.unable_to_set_ringtone_on_wifi);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

          } else {
            message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else {
      message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types have names, and any other value throws. setAsSound calls
   * it only with types that came from the 1 to 3 mapping.
   */
  private String soundTypeName(int type) {
    int nameId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameId);
  }

  /** Forgets the lookup that has finished, as showTrackInfo does. */
  void resetTrackInfo() {
    trackInfoTask = null;
    pendingTrack = null;
  }

  /** The track info view shows from its top. */
  void refreshTrackInfo() {
    trackInfoScrollY = 0;
  }

  /** The track info dialog is built afresh for the track. */
  void updateTrackInfoDialog() {
    removeDialog(DIALOG_TRACK_INFO);
  }

  // Hands the loaded playlist to the audio service, keeping the service's current track.
  private void syncServicePlaylist(Playlist loaded) {
    // If the service holds an unrelated playlist, it is left untouched. Otherwise the service's
    // current track is located in the loaded list, the service's player state is copied onto it,
    // and the loaded list is handed to the service.
    if (audioService != null && loaded != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(loaded)) {
            return;
          }
          int serviceTrackIndex = servicePlaylist.getCurrentIndex();
          // If the service's index is -1, or no longer points at the service's current item, the
          // track is searched for in the loaded list, first as an item and then by uri. For
          // example, a service index of 4 whose item differs is replaced by the match found at 2.
          // If nothing matches, the result is -1 and the loaded list's index is left as it was.
          if (serviceTrackIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
            AudioItem track = audioService.getCurrentItem();
            if (track != null) {
              serviceTrackIndex = loaded.indexOf(track);
              if (serviceTrackIndex == -1) {
                serviceTrackIndex = loaded.indexOfUri(track.uri);
              }
            } else {
              serviceTrackIndex = -1;
            }
          }
          if (loaded.isValidIndex(serviceTrackIndex)) {
            loaded.setCurrentIndex(serviceTrackIndex);
          }
        }
        loaded.playerState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      audioService.playerType = 3;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * LOADED and EXPANDED both adopt the manager's playlist, apply the saved repeat and shuffle
   * settings, sync the service and refresh the list. LOADED also saves the list again and restores
   * the playback UI. NOT_LOADED starts an expansion. ERROR with ERROR_EXPANDING hides the
   * progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev127586.app330167.Radio84361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it tells whether the service held
        // nothing or the old list. The service is then also given the new one.
        boolean servicePlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode modeFromSettings = getRepeatModeDefault();
        Playlist.ShuffleMode orderFromSettings = Radio84361.this.getPlaybackOrder();
        Playlist savedPlaylist = Radio84361_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = modeFromSettings;
          playlist.shuffleMode = orderFromSettings;
          syncServicePlaylist(playlist);
          refreshTrackList();
          savePlaylist();
          if (servicePlaylist && audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
          }
          refreshPlaybackUi();

          if (audioService != null && isPlaylistPlaying()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) blinker.start();
          }
        }
      } else if ("com.mivorio.dev127586.app330167.Radio84361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // When no saved playlist is delivered, the list is rebuilt through expansion, which saves
        // it afterwards.
        expandPlaylist();
      } else if ("com.mivorio.dev127586.app330167.Radio84361.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean servicePlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode modeFromSettings = getRepeatModeDefault();
        Playlist.ShuffleMode orderFromSettings = Radio84361.this.getPlaybackOrder();

        Playlist savedPlaylist = Radio84361_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = modeFromSettings;
          playlist.shuffleMode = orderFromSettings;
          syncServicePlaylist(playlist);
          refreshTrackList();
          if (servicePlaylist && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The progress is hidden even when the manager returned no playlist.
        hideRefreshAction();
      } else if ("com.mivorio.dev127586.app330167.Radio84361.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.mivorio.dev127586.app330167.Radio84361.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status =
            intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The status extra must name a PlaylistStatus constant, or valueOf throws.
          PlaylistStatus s = PlaylistStatus.valueOf(status);
          switch (s) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Every broadcast is ignored unless the service is playing this playlist, so another screen's
   * playback does not change this UI.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
        intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
        // The state extra must name a PlaybackState constant. A null or unknown value makes
        // valueOf throw.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
          case Stopped:
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && timeView != null) {
              blinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            // When playback stops, the title is cleared unless it is the no_track placeholder.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Pausing starts the time blink. Preparing, Playing and Stopped stop it and leave the
            // time visible.
            if (blinker != null) blinker.start();
            break;
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinker != null && timeView != null) {
              blinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinker != null && timeView != null) {
              blinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            break;
        }
        // The rows are redrawn after every state change, so the indicators follow the service.
        RecyclerView.Adapter a = trackList.getAdapter();
        if (a != null) a.notifyDataSetChanged();
      } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track placeholder. A real text that arrives while the service
        // is stopped and a title is still shown becomes blank instead.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlaying = "";
        }
        setTitleText(nowPlaying);
      } else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action) ) {

        String error = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
        if (error != null) {
          setTitleText(error);
        }
      }
    }
  }

  /**
   * The text is stored in statusText as well, so onSaveInstanceState keeps it and the Stopped and
   * now-playing checks can compare against it.
   */
  private void setTitleText(String s) {
    statusText = s;
    if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setText(s);
    }
  }

  private void setTimeText(String s) {
    if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setText(s);
    }
  }

  /**
   * The current playlist goes into the manager's static slot before the SAVE intent, and the
   * manager writes it to the saved file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio84361.PlaylistManager.action.SAVE", null,
        this, Radio84361_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
    Radio84361_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * The maximum age is forwarded to the manager. onCreate passes one day, or 0 to force a reload.
   * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long tooOldMilliseconds) {
    Intent i = new Intent("com.mivorio.dev127586.app330167.Radio84361.PlaylistManager.action.LOAD", null,
        this, Radio84361_PlaylistManager.class);
    i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
    i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", tooOldMilliseconds);
    startService(i);
  }

  /**
   * Runs off the main thread to bring each track's cache entry in line with the files on storage
   * and with the service's current track. activity must be set before execute. A true result means
   * some entry changed, and the list is then redrawn.
   */
  final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
    Radio84361 activity;

    @Override
    protected Boolean doInBackground(Void... arg0) {
      boolean dirty = false;
      // Read once: the main thread replaces playlist on a load and nulls audioService in
      // onDestroy.
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;

      // Nothing is checked without a playlist and a bound cache service.
      if (playlist != null && activity.cacheService != null) {
        boolean cacheEnabled = isStorageMounted();
        boolean allowDownload = NetworkState.isOnline();

        if (audioService != null) {
          boolean servicePlaylist = playlist.isSameAs(audioService.getPlaylist());
          // When the service holds another playlist, the empty item stands in as the current
          // track, so no row counts as now playing.
          AudioItem servicePlaying = servicePlaylist
              ? audioService.getCurrentItem()
              : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = playlist.getItem(i);
            if (track != null) {
              String fromUri = track.uri;
              boolean isNowPlaying = track.isSameAs(servicePlaying);
              if (activity.cacheService.contains(fromUri)) {

                CacheItem c = activity.cacheService.getCacheItem(fromUri);
                // An entry marked cached whose file name is empty, whose file is missing or whose
                // storage is unmounted is marked not cached.
                if (c.cached) {
                  boolean cacheIsValid = cacheEnabled &&
                      activity.cacheService != null &&
                      c.fileName != null && c.fileName.length() > 0 &&
                      new File(activity.cacheService.getFilePath(c.fileName)).exists();
                  if (!cacheIsValid) {
                    activity.cacheService.setCached(fromUri, false);
                    dirty = true;
                  }
                } else {
                  // A finished download that is not yet marked cached becomes cached if its file
                  // exists. Otherwise its state goes back to NONE.
                  if (c.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean downloadIsValid = cacheEnabled &&
                        activity.cacheService != null &&
                        c.fileName != null && c.fileName.length() > 0 &&
                        new File(activity.cacheService.getFilePath(c.fileName)).exists();
                    if (downloadIsValid) {
                      activity.cacheService.setCached(fromUri, true);
                    } else {
                      activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                    }
                    dirty = true;
                  }
                }
                CacheItem.CacheState state = c.state;
                // Queued entries are queued again only while online, and only for downloadable
                // tracks that are not live streams.
                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    activity.cacheService.queueDownload(track.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!servicePlaylist || !isNowPlaying) {
                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                    dirty = true;
                  }
                }
              }
              // The current track's state is taken from the service: STREAMING or PLAYING while it
              // plays, PAUSED while it is paused. A stopped service leaves it as it is.
              if (servicePlaylist) {

                if (isNowPlaying) {

                  if (audioService.isPlaying()) {
                    if (audioService.isStreaming()) {
                      activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                    } else {
                      activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                    }
                    dirty = true;
                  } else if (audioService.isPaused()) {
                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                    dirty = true;
                  }
                }
              }
            }
          }
        } else {
          // audio service not started
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.cacheService.contains(uri)) {
                CacheItem c = activity.cacheService.getCacheItem(uri);
                if (c.cached) {
                  boolean cacheIsValid = cacheEnabled &&
                      activity.cacheService != null &&
                      c.fileName != null && c.fileName.length() > 0 &&
                      new File(activity.cacheService.getFilePath(c.fileName)).exists();
                  if (!cacheIsValid) {
                    activity.cacheService.setCached(uri, false);
                    dirty = true;
                  }
                } else {
                  if (c.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean downloadIsValid = cacheEnabled &&
                        activity.cacheService != null &&
                        c.fileName != null && c.fileName.length() > 0 &&
                        new File(activity.cacheService.getFilePath(c.fileName)).exists();
                    if (downloadIsValid) {
                      activity.cacheService.setCached(uri, true);
                    } else {
                      activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                    }
                    dirty = true;
                  }
                }
              }
            }
          }
        }

      } else if (activity.playlist != null) {
        if (activity.cacheService != null) {
        }
      }

      return dirty;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean dirty) {
      // The adapter is redrawn only for a task that was not cancelled, that changed something, and
      // whose list still exists.
      if (!isCancelled() && dirty && activity.trackList != null) {
        RecyclerView.Adapter a = activity.trackList.getAdapter();
        if (a != null) a.notifyDataSetChanged();
      }
    }
  }
}
