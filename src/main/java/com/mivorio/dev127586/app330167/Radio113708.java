/*
 * Hosts a radio playlist screen. It lists the tracks in a RecyclerView, drives playback through a
 * bound AudioService and manages downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio113708_PlaylistManager.
 * That service reports back through local broadcasts, and PlaylistManagerReceiver adopts the
 * result. Each time the list is rebuilt, refreshList rebinds the adapter and starts CacheSyncTask
 * to line up cache states with the player. Both services are bound and the three receivers
 * registered in onStart, then undone in onStop. Track info is fetched behind progress dialog 3 and
 * shown in dialog 2. Setting a ringtone first passes the write-settings and storage permission
 * steps.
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
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener. Most fields are shared between the lifecycle methods, the two
 * ServiceConnections and the broadcast receivers, which all run on the main thread.
 */
public class Radio113708 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Values 1 to 3 serve both as runtime permission request codes and as pendingRequestCode.
     * setPlayRingtonePermission and onRequestPermissionsResult map each of them to a
     * RingtoneManager type.
     */
    private static final int ACTION_SET_PLAY_RINGTONE_PERMISSION = 1;
    private static final int ACTION_SET_PLAY_NOTIFICATION_PERMISSION = 2;
    private static final int ACTION_SET_PLAY_ALARM_PERMISSION = 3;

    /**
     * getAnalyticsEventName lowercases this title and appends the suffix, which gives
     * "radio_event".
     */
    private static final String ACTIVITY_ANALYTICS_TITLE = "Radio";
    private static final String ACTIVITY_ANALYTICS_TYPE = "Radio";
    private static final String ACTIVITY_ANALYTICS_TEMPLATE_SUFFIX = "_event";

    /**
     * Used as the name of every PlaylistExpander this activity builds.
     */
    private static final String FILES_RESOURCE = "Radio113708/radio_playlist_3";
    /**
     * These four array resources describe the tracks. onCreate passes them to the expander
     * directly, and loadPlaylistFromResources sends them to the playlist manager as intent extras.
     */
    private static final int FILES_RESOURCE_ID = R.array.Radio113708_track_files;
    private static final int TITLES_RESOURCE_ID = R.array.Radio113708_track_titles;
    private static final int DESCRIPTIONS_RESOURCE_ID = R.array.Radio113708_track_descriptions;
    private static final int TRACK_TYPES_RESOURCE_ID = R.array.Radio113708_track_types;
    /**
     * The file that the playlist manager saves to and loads from for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Radio113708_playlist.json";
    /**
     * playerConnection does not use these; cacheConnection passes them to the cache service as
     * soon as it connects, before any other cache call from this activity.
     */
    private static final String CACHE_CHOOSER_NAME = "audio_cache.dat";
    private static final String CACHE_DIRNAME = "Radio113708_cache.dat";

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares the same checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The playlist shown in the list. It may be replaced by the player's own copy when the service
     * connects, or by the manager's current playlist when a load or expansion finishes.
     */
    private Playlist playlist;

    /**
     * -1 means the accent color has not been resolved yet. onCreate fills it in, and it is passed
     * to AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1;

    /**
     * The texts shown in the track info dialog (id 2). They are saved in and restored from the
     * instance state, so the dialog can be shown again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area. It is reset to 0 for newly fetched info and
     * restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * Created by onCreateDialog(2); onPrepareDialog and onSaveInstanceState read its child views.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved across
     * recreation, so the rebuilt dialog 3 starts the fetch again. Null means no fetch is wanted.
     */
    AudioItem pendingItem;
    private int toolbarColor;
    /**
     * -1 means no pending request. Both values survive the rationale dialog, the settings screen
     * round trip and the permission callback, and are reset to -1 once the request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set by playerConnection and cleared only in onDestroy, so it can still hold the last
     * instance between onStop and the next connection.
     */
    private AudioService audioService;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private AudioCacheService audioCacheService;
    /**
     * The last text passed to setTitleText. It is saved in the instance state and compared with
     * the no_track string when the player stops.
     */
    private String statusText;

    /**
     * A single toast is reused by showToast, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * True while dialog 2 is meant to be visible. Both buttons of the dialog clear it, and it is
     * saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Starting colors; applyToolbarTheme replaces them when a toolbar theme is found or a swatch
     * text color arrives.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarIconColor = -536870913;

    /**
     * serviceBinding is set before bindService and serviceBound when the connection arrives.
     * onStop unbinds if either is set, so a bind that has not connected yet is undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null whenever it is not registered; onStart registers a new one only when this is null, so
     * it is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True when the playlist comes from the manager (load, expand, save) instead of being built
     * directly in onCreate. onRestart and onStop act only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in the instance
     * state.
     */
    private boolean refreshNeeded;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed by the
     * first service connection or refreshList that can act on it.
     */
    private boolean autoPlayPending;
    /**
     * These flags gate both the context menu entries and their handlers: ringtone, notification
     * and alarm entries are off, share is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * The running info fetch. Cancelling dialog 3 and onDestroy cancel it; showTrackInfo and
     * clearTrackInfo drop it once the fetch is over.
     */
    TrackInfoTask activeTask;
    /**
     * Compared against by isNewTrackUrl before querying stream metadata. It is saved under the
     * "LastBad7Html" key.
     */
    volatile String lastTrackUrl;
    /**
     * Set when the framework asks for a retained instance, and reset in the next onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * At most one sync runs: refreshList cancels the previous task before starting a new one, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Mirrors serviceBound and serviceBinding for the cache connection, so onStop also undoes a
     * bind still in progress.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, expanded as an action view to show progress. It is null before the
     * menu exists or when refresh was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * The control views are looked up lazily on first use. onStop drops titleView and seekBar, so
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created with the looper of the thread that builds the activity. It posts dialog removal and
     * display so they run after the current dialog callback returns.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra on a fresh launch; -1
     * means none. It is consumed on service connection or in refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection, syncs the controls, starts blinking if the player is paused on this playlist,
     * reconciles the player's playlist with the UI playlist and then runs any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            // Reaches the service instance through the binder's serviceRef field instead of
            // calling a binder method.
            audioService = (AudioService) ((ServiceBinder) baseBinder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so the controls reflect whatever the
            // player is doing right now.
            updatePlaybackUi();
            //Blink the time while the player is paused.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            //Make sure player and UI playlists are the same.
            if (playlist != null && audioService != null) {
                // An empty or missing player playlist is replaced by the UI playlist. A different
                // non-empty playlist is left alone, which keeps another screen's playback
                // untouched.
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    //Player has no playlist yet: give it the UI playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playerPlaylist)) {
                    //Adopt the player's copy of the same playlist.
                    playlist = playerPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter still points at the old object and has to be switched to the
                    // adopted one, or the list would show a stale current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A specific auto-play track takes priority over auto play of the first track.
                // Both are cleared here, so refreshList will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Plays track 0 only if the player is stopped, or paused on another playlist;
                    // a paused player on this playlist stays paused.
                    boolean trackCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !trackCurrent)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceRef.get();
            cacheBound = true;
            // The index and cache file names are set right after connecting, before CacheSyncTask
            // or the context menu actions use the service.
            audioCacheService.setIndexFile(CACHE_CHOOSER_NAME);
            audioCacheService.setCacheFile(CACHE_DIRNAME);
        }

        // Dropping infoLoader on disconnect keeps it from outliving the cache connection.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    private TrackInfoLoader infoLoader;

    /**
     * Flipped on each run of the blink runnable, so the elapsed time alternates between visible
     * and invisible while the timer runs.
     */
    private boolean blinkVisible = false;
    /**
     * Started when the player is paused on this playlist, and stopped on Preparing, Stopped,
     * Playing and in onStop. Each stop is followed by making the time visible again, so it never
     * stays hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the player, then reposts itself 1000 ms later only
     * while the player is still playing, so the chain ends by itself on pause or stop. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_ANALYTICS_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113708_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared static checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Called by the base activity; every view looked up later in onCreate must exist in
        // audio_main or in the radio_controls layout inflated into it.
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged. The text color is passed to
     * applyToolbarTheme, where -1 means "use the toolbar theme's text color".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchTextColor);
    }

    /**
     * Overridden with an empty body, so the superclass's version never runs for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters: the control stub is inflated before the buttons are looked up, the
     * RecyclerView gets its layout manager before any adapter is set, and saved state is read
     * before deciding how to load the playlist.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113708_activity_title);

        // The controls row is a ViewStub that is swapped for radio_controls. NO_ID lets the
        // inflated view keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already known, and clicks on all three are handled
        // by onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter's content changes never resize the RecyclerView itself, so it can skip a
        // full layout pass on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // didShowTrackInfo becomes true if dialog 2 was showing or a fetch for dialog 3 was still
        // pending; it forces a fresh playlist load below.
        boolean didShowTrackInfo = false;
        if (inState != null) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            didShowTrackInfo = showingTrackInfo;
            // The saved lastTrackUrl is read back under the same "LastBad7Html" key that
            // onSaveInstanceState wrote.
            lastTrackUrl = inState.getString("LastBad7Html");
            pendingItem = (AudioItem) inState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                didShowTrackInfo = true;
            }
            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

            statusText = inState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Restoring this lets onCreateOptionsMenu expand the refresh progress again if a load
            // was still running when the activity was destroyed.
            startProgressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is honoured only on first creation. After a rotation the value is -1, so
            // recreation does not restart playback.
            autoPlayTrack = inState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a fresh launch from the app list gives true, while a launch with the
        // fromNotification extra or any recreation gives false.
        autoPlayPending = (inState == null && !fromNotification);

        // When the manager is idle, an expandable playlist is loaded from its saved file through
        // the manager; otherwise the playlist is built here from the four resource arrays and
        // shown at once.
        if (!Radio113708_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RESOURCE_ID, FILES_RESOURCE_ID);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 0 when the info dialog is involved and 86400000 ms (24 hours)
                // otherwise. So with showingTrackInfo true, loadPlaylist(0) is sent.
                loadPlaylist(showingTrackInfo || didShowTrackInfo ? 0 : 86400000L);
            } else {
                // The direct path: the expander gets the track arrays, automatic expansion, the
                // saved or current shuffle mode and repeat off, and is tagged with this class name
                // as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = FILES_RESOURCE;
                expander = expander
                        .addTracks(this, FILES_RESOURCE_ID, TITLES_RESOURCE_ID, DESCRIPTIONS_RESOURCE_ID,
                                TRACK_TYPES_RESOURCE_ID);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                // Binds the new playlist to the adapter and may start auto play if the service is
                // already connected.
                refreshList();
            }
        } else {
            //The playlist is still being loaded or expanded.
            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RESOURCE_ID, FILES_RESOURCE_ID);
                refreshNeeded = playlistExpandable;
            }
            // While the manager is still expanding, progress is shown, or deferred until the menu
            // exists.
            if (Radio113708_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded when a display is available; otherwise lastRotation stays
            // -1.
            lastRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's text color before any swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false also go on to the superclass, including the shuffle cases
        // after they change the mode.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                // Always answers with a "no current track" toast and does not scroll.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Without a playlist, repeat items are left unhandled and pass on to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.refresh: {
                // Saves the scroll position and current index first, then re-expands the playlist
                // from resources through the manager. The result comes back as a PLAYLIST_EXPANDED
                // broadcast.
                handled = true;
                savePlaylistState();
                loadPlaylistFromResources();
                String eventName = getAnalyticsEventName();
                String typeName = getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_ANALYTICS_TYPE, "Refresh", "Radio113708");
                break;
            }

            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    // Stop is sent as an intent with the service's stop action rather than a
                    // direct method call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            case R.id.share: {
                // Prefers the player's now-playing text, unless it is empty or equals the no_track
                // string, and appends the item's URI when the item is remote. Without a current
                // player track, it describes the playlist's current item. If both give nothing, it
                // falls back to the app name.
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    //Currently playing.
                    String callSign = audioService.getNowPlayingText();
                    if (callSign != null && callSign.length() > 0 && !callSign
                            .equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, callSign);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                // Sent as a plain ACTION_SEND intent with no chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
            }
            break;
        }

        // A handled item returns true without consulting the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog, while
        // onPrepareDialog runs on every showDialog. Id 2 is the track info alert and id 3 the
        // indeterminate fetch progress.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not rebuilt
                                // after the next recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and clears pendingItem so recreation will not
                        // restart it. removeDialog makes the next showDialog(3) build a fresh
                        // dialog.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String name;
                        // An empty or null title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            name = trackInfoTitle;
                        } else {
                            name = getString(R.string.track_has_no_title);
                        }
                        view.setText(name);
                    }

                    // Each optional section has a heading, a divider line and a text, all shown or
                    // all hidden (GONE) together depending on whether its string is non-empty.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Album section, same show-or-hide rule as the artist section.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Year section, same rule.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // SHOUTcast section; showTrackInfo puts the stream status text here, or an
                    // empty string when there is no stream info.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Description section; only this section also restores its scroll offset.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out. It
                                // uses 0 for newly fetched info and the saved offset after
                                // recreation.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3: {
                // Captured as final so the posted runnables below use this item even if
                // pendingItem changes later.
                final AudioItem item = pendingItem;
                if (item == null) {
                    //Not getting track info.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                // Live streams are queried for stream metadata instead of file tags. The query
                // runs only when isNewTrackUrl says the URI differs from `lastTrackUrl`.
                // Otherwise the dialog opens with empty stream info.
                if (item.type.isLiveStream()) {
                    //Live stream: query its SHOUTcast metadata.
                    if (isNewTrackUrl(item.uri)) {
                        pendingItem = item;
                        // Live streams are queried with StreamStatusTask on the item's URI, with
                        // results going to a Radio113708StreamListener for this item.
                        Radio113708StreamListener cb = new Radio113708StreamListener(this, item);
                        StreamStatusTask task = new StreamStatusTask(cb);
                        activeTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        // A URI equal to lastTrackUrl skips the query and shows the dialog with
                        // empty stream info.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    break;
                }

                pendingItem = item;
                Radio113708InfoListener cb = new Radio113708InfoListener(this, item);

                // Assets are opened from the playlist's folder when it has one. For example,
                // folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty folder opens
                // "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(cb);
                    activeTask = task;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        // openFd throws IOException when the asset cannot be opened, and that
                        // leads to the catch below.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the fetch state is cleared, then the progress dialog is
                        // replaced by the info dialog with only the item's own title and
                        // description.
                        pendingItem = null;
                        activeTask = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is read by StreamInfoTask from its URI.
                    StreamInfoTask task = new StreamInfoTask(cb);
                    activeTask = task;
                    task.execute(new String[] {item.uri});
                }
            }
            break;
        }
    }

    /**
     * -1 takes the text color from the toolbar theme; any other value is used as given. The icon
     * color is the theme's accent with the text color as fallback. The controls themselves are
     * tinted with the text color.
     */
    private void applyToolbarTheme(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // Theme id 0 means the attribute is not set, and toolbarTextColor then keeps its
            // previous value.
            if (themeId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeId);
                toolbarTextColor = ThemeUtils.getTextColor(themeContext);
            }
        } else {
            toolbarTextColor = swatchTextColor;
        }

        int iconColor = toolbarTextColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeId);
            int color = ThemeUtils.getAccentColor(themeContext, toolbarTextColor);
            iconColor = color;
        }
        toolbarIconColor = iconColor;

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the tint.
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Acts only when the service is connected and playing this playlist. The title is taken from
     * the service when titleView has not been looked up yet, and a position of -1 shows "0:00".
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing any pending run first keeps a single progress chain; without it,
                    // each call would start another once-a-second loop.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // Runs whether or not the player has a track, so the play and pause buttons always
            // match the service.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Only the file name travels in the intent. The playlist object itself is handed over through
     * the manager's static setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        String filename = PLAYLIST_FILENAME;
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.action.SAVE", null,
                this, Radio113708_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
        Radio113708_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a fresh, trackless playlist as the manager's current one, then asks the manager to
     * expand it from the four resource ids and save the result to PLAYLIST_FILENAME. Progress is
     * shown until the PLAYLIST_EXPANDED or expand-error broadcast arrives.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113708_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = FILES_RESOURCE;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio113708_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", FILES_RESOURCE_ID);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", TITLES_RESOURCE_ID);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                DESCRIPTIONS_RESOURCE_ID);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                TRACK_TYPES_RESOURCE_ID);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * "Radio" lowercased plus "_event" gives "radio_event".
     */
    private String getAnalyticsEventName() {
        return ACTIVITY_ANALYTICS_TITLE.toLowerCase() + ACTIVITY_ANALYTICS_TEMPLATE_SUFFIX;
    }

    /**
     * Writes to this activity's own preferences, separate from getPrefs. If no row is fully
     * visible, findFirstCompletelyVisibleItemPosition returns -1 and index 0 is stored instead.
     * commit writes synchronously before returning.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the index stored by savePlaylistState, defaulting to the top row, and scrolls there;
     * refreshList calls it after each rebind.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE, kept apart from the
     * per-activity preferences used for the scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Binds the player and cache services once per start, registers the three local receivers if
     * they are absent, and syncs the controls. onStop undoes all of this.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // The check prevents a second bind while one is pending or connected; both connections are
        // requested together.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this,
                    AudioService.class);
            // The same player type value 3 that is set on the service elsewhere in this activity.
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }

        // Player broadcasts: state, now-playing text, position, track change and error.
        // AudioServiceReceiver ignores them unless the player is on this playlist.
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

        // Broadcasts from SetRingtoneService about the outcome of a ringtone request.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Results of the manager's load, expand and save requests, plus its errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // It can act before the new connection arrives, because audioService still holds the
        // instance from an earlier connection.
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the track info texts and the progress and refresh flags, which
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastTrackUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise no offset is
        // saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // All saved state is already read in onCreate, so nothing more is done here.
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are reloaded on restart. EXPANDED triggers a fresh
        // expansion, SAVED reloads the file with a 24-hour maximum age, and any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Radio113708_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        // Tears down in reverse of onStart. The playlist is saved unless the manager is already
        // saving or expanding.
        super.onStop();

        if (playlistExpandable && !Radio113708_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running sync is cancelled, because it reads this activity's fields and the cache
        // service that is about to be unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        // The blinking and the progress updates start again on the next start.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached references makes the next updatePlaybackUi set the title from the
        // service again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * True when progress was requested before the options menu existed; onCreateOptionsMenu then
     * expands the refresh item. It is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Expands the refresh item as its progress view when the menu exists; otherwise records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean needProgress;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needProgress = false;
        } else {
            needProgress = true;
        }
        startProgressWhenReady = needProgress;
    }

    /**
     * Collapses the progress view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * False without a cache service or with an empty name; otherwise it checks that the file at
     * the service's path for this name exists.
     */
    private boolean isCachedFile(String cacheFilename) {
        boolean exists = false;
        if (audioCacheService != null && cacheFilename != null && cacheFilename.length() > 0) {
            File file = new File(audioCacheService.getFilePath(cacheFilename));
            exists = file.exists();
        }
        return exists;
    }

    /**
     * Null is never new. For example, with lastTrackUrl null, any non-null URL counts as new.
     */
    private boolean isNewTrackUrl(String url) {
        return (url != null && !url.equals(lastTrackUrl));
    }

    /**
     * The second step of the ringtone chain, after write-settings. If storage permission is
     * missing, it shows a rationale dialog or requests it directly, and the answer comes back to
     * onRequestPermissionsResult. If granted, it sets the ringtone now and clears the pending
     * request.
     */
    private void setPlayRingtonePermission(int rcode, int trackIndex) {
        pendingRequestCode = rcode;
        pendingTrackIndex = trackIndex;
        int permission1 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission1 != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses pendingRequestCode, not rcode, since the listener runs
                                // later; the code still matches because it was stored above.
                                ActivityCompat.requestPermissions(Radio113708.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        rcode);
            }
        } else {
            // The request code picks the RingtoneManager type. An unknown code sets nothing but
            // still clears the pending values.
            switch (rcode) {
                case ACTION_SET_PLAY_RINGTONE_PERMISSION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case ACTION_SET_PLAY_NOTIFICATION_PERMISSION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case ACTION_SET_PLAY_ALARM_PERMISSION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before Android M there is no runtime write-settings permission, so the answer is true; from
     * M on it depends on Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then asks the user to allow system settings changes. OK opens
     * the system screen with request code 50, and onActivityResult picks up from there. Cancel or
     * back clears the pending values.
     */
    private void requestWriteSettings(int rcode, int trackIndex) {
        pendingRequestCode = rcode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI makes the settings screen open directly on this app's
                        // entry.
                        i.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                        startActivityForResult(i, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the settings screen, if writing is now allowed and a request is still
        // pending, the chain goes on to the storage permission step; otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setPlayRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Runs for every request code, including 50, after this method's own handling.
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void showPermissionDialog(
            String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back and outside touches.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The stored pendingTrackIndex is used, since the callback gets only the request code. The
        // pending values are cleared afterwards in every case, including codes passed on to the
        // superclass.
        switch (requestCode) {
            case ACTION_SET_PLAY_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case ACTION_SET_PLAY_NOTIFICATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case ACTION_SET_PLAY_ALARM_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onPause() {
        // The scroll position and current track are saved on every pause, not only on stop.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Any fetch still running is cancelled and the references are dropped before the
        // superclass tears the activity down.
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing shown, the share item always sits in the action bar with its own icon;
        // otherwise it is removed from the menu.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a manager-backed playlist may need refreshing. A
        // progress request made before the menu existed is honoured here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's three-argument overload instead of the plain super
        // call.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; otherwise the view id picks the action.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the UI playlist to the service before sending PLAY. The intent
                // carries the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                String eventName = getAnalyticsEventName();
                String typeName = getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_ANALYTICS_TYPE, "Play", "Radio113708");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            //Is it the current playlist?
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            //Is it the current playlist?
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            String message;
            // Toggles on the stored or current mode: SEQUENTIAL becomes SHUFFLE, any other mode
            // becomes SEQUENTIAL, and a toast names the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setPlaylistMode(mode, message);
        } else if (id == R.id.indicator_repeat) {
            String message = null;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null playlist counts as
            // OFF, so the first tap turns on single-track repeat.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    message = getString(R.string.repeating_current_song);
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, message);
                }
                break;

                case ONE_TRACK: {
                    message = getString(R.string.repeating_all_songs);
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, message);
                }
                break;

                case ALL_TRACKS: {
                    message = getString(R.string.repeat_is_off);
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, message);
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu stores the track position as the item id and the action as the
        // group id. An id of -1 is passed straight to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: //Set ringtone.
                    if (ringtoneAllowed) {
                        // Write-settings permission is checked first, then the storage step,
                        // before SetRingtoneService is started.
                        if (canWriteSettings()) {
                            setPlayRingtonePermission(ACTION_SET_PLAY_RINGTONE_PERMISSION, trackIndex);
                        } else {
                            requestWriteSettings(ACTION_SET_PLAY_RINGTONE_PERMISSION, trackIndex);
                        }
                    }
                    break;

                case 2: //Set notification.
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setPlayRingtonePermission(ACTION_SET_PLAY_NOTIFICATION_PERMISSION, trackIndex);
                        } else {
                            requestWriteSettings(ACTION_SET_PLAY_NOTIFICATION_PERMISSION, trackIndex);
                        }
                    }
                    break;

                case 3: //Set alarm.
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setPlayRingtonePermission(ACTION_SET_PLAY_ALARM_PERMISSION, trackIndex);
                        } else {
                            requestWriteSettings(ACTION_SET_PLAY_ALARM_PERMISSION, trackIndex);
                        }
                    }
                    break;

                // Both play groups behave the same way and log the same "Play" event.
                case 14: //Play this track (normal).
                case 15: //Play this track (cached).
                {
                    playTrack(trackIndex);
                    String eventName = getAnalyticsEventName();
                    String typeName = getActivityTitleForAnalytics();
                    Analytics.logEvent(ACTIVITY_ANALYTICS_TYPE, "Play", "Radio113708");
                }
                break;

                case 4: //Share
                {
                    Intent intent = null;
                    // Shares the description of the chosen track, not the current one, with the
                    // app name as fallback. A missing playlist or item shows an error toast
                    // instead.
                    if (shareAllowed) {
                        String content = "";
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                content = describeTrack(track);
                                if (content.length() == 0) {
                                    content = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, content);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                case 16: //Pause this track.
                {
                    // Pause and stop only act when the player is on this playlist and the chosen
                    // index is its current one; otherwise nothing happens.
                    if (audioService != null && playlist != null) {
                        boolean trackCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (trackCurrent && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }
                }
                break;

                case 17: //Stop this track.
                {
                    if (audioService != null && playlist != null) {
                        boolean trackCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (trackCurrent && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }
                }
                break;

                case 18: //Clear from cache.
                {
                    // Sets the track's cache priority to 0. If it is the track now playing, the
                    // player is stopped first.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean trackCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (trackCurrent && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        // The list is redrawn only when a priority was actually set.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 11: //Enqueue for download and playback
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams can be downloaded and
                        // played.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent matters because extras are
                            // not part of PendingIntent identity, so reusing a code would make
                            // later requests update or reuse an earlier one.
                            int requestCode = RequestCodes.next();
                            Playlist theList = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                            if (theList != null) {
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", theList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio113708_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                            }
                            // A second PendingIntent wraps the manager's load intent for this
                            // playlist file and travels inside the play intent as an extra.
                            Intent loadIntent = Radio113708_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                // play PendingIntent is sent to the service instead.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent portalIntent = new Intent(
                                            "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    portalIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
                                            audioItem.uri);
                                    portalIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                    portalIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(portalIntent);
                                }
                                String eventName = getAnalyticsEventName();
                                String typeName = getActivityTitleForAnalytics();
                                Analytics.logEvent(ACTIVITY_ANALYTICS_TYPE, "Play", "Radio113708");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }
                break;

                case 12: //Enqueue for download
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Queues the download without playing. When the service is not bound, it
                        // falls back to a DOWNLOAD intent with AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent portalIntent = new Intent(
                                        "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                portalIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                portalIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                                startService(portalIntent);
                            }
                        }
                    }
                }
                break;

                case 13: //Stop download
                {
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                case 19: //Delete the cached file
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletes through the bound service, or through a DELETE intent
                            // carrying the item's URI.
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent portalIntent = new Intent(
                                        "com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                portalIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                startService(portalIntent);
                            }
                        }
                    }
                }
                break;

                case 6: //AudioItem information
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Only records the item and shows dialog 3; onPrepareDialog then
                            // starts the actual fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group returns true; unknown groups went to the superclass above.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onTrackClick(int index) {
        // Negative positions are ignored, so the player never gets a -1 index.
        if (index < 0) {
            return;
        }
        playTrack(index);
        String eventName = getAnalyticsEventName();
        String typeName = getActivityTitleForAnalytics();
        Analytics.logEvent(ACTIVITY_ANALYTICS_TYPE, "Play", "Radio113708");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        //Extra detail if we have it.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; setRingtone refuses ringtones without
            // one.
            if (ringtoneAllowed && hasTelephony()) { //Set ringtone.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) { //Set notification sound.
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) { //Set alarm sound.
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) { //Share
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache and download actions are offered only for items whose type is not a stream.
            if (track != null && !track.type.isStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download);
                menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the UI playlist first, so the playlist the service receives
            // already points at the chosen track.
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter; without an adapter or item, nothing is sent to the
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView makes the next updatePlaybackUi take the title from the service.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // playerConnection updates the controls once connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            // Compares the UI playlist with the service's playlist through Playlist.isSameAs, not
            // by reference.
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is shown: pause while playing this playlist, play in
        // every other case.
        boolean toggle = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (toggle) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (toggle) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A non-empty result is wrapped in `listening_to`. A title with details gives "Song (Artist,
     * 2001)". With only a year it gives "Song (2001)". With no title, the URI is used alone and
     * the details are skipped. With no URI either, the result is empty.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title == null || title.length() == 0) {
                //Use content URL.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    title = track.uri;
                    description = title;
                }
            } else {
                //Use artist, album and year (if present).
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";

                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                            if (hasYear) {
                                description = description + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description = description + ", " + year;
                            }
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            description = description + year;
                        }
                    }

                    description = description + ")";
                }
                // A remote item also gets its URI appended after the title and details, with a
                // space in between.
                if (track.isRemote()) {
                    String streamUrl = track.uri;
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += streamUrl;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    private void setTitleText(String titleText) {
        // statusText is recorded even when the view is missing, so the text is still saved and can
        // be compared later.
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up once and then reused until something clears it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void resetSeekBar() {
        // Zeroes the seek bar if there is one and resets the time text to "0:00".
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Asks the manager to load the saved playlist file, with a maximum age in milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers a fresh
     * expansion.
     */
    private void loadPlaylist(long maxCacheAge) {
        String filename = PLAYLIST_FILENAME;
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.action.LOAD", null,
                this, Radio113708_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        // True only when the primary external storage state is exactly MEDIA_MOUNTED; read-only
        // media does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is available; otherwise it checks that the
        // phone type is not PHONE_TYPE_NONE.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    private void showToast(String message) {
        // Null or empty messages are skipped.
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

    private String getRingtoneTypeName(int ringtoneType) {
        int resource = 0;
        // Maps the three RingtoneManager types to display names and throws
        // IllegalArgumentException for any other type. The permission handlers pass only those
        // three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resource = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                resource = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM: {
                resource = R.string.alarm_sound;
            }
            break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resource);
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // telephony for ringtones only. Each failure shows a toast and returns. The item, the
        // folder and the type then go to SetRingtoneService, whose result is broadcast to
        // SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            //Primary external storage unavailable.
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                selectedItem = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem != null) {
            if (selectedItem.type.isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The fetch state is cleared at once so a cancel arriving now finds nothing to stop. The
        // dialog swap is posted so it runs on the handler's thread.
        activeTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String description = "";
                    // Stream details are used only for a non-null info object that is not the
                    // StreamInfo.empty() instance, compared by reference.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        // With a song title, the dialog title is the item title, two line breaks,
                        // then the song. For example, "Station" and "Song" give "Station", a blank
                        // line, "Song".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows the online string, 0 shows offline. Listener
                        // counts and bitrate follow, one per line.
                        description = getString(streamInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                streamInfo.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are cleared because stream info never fills them, so
                    // those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Newly fetched info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    //Hands the given playlist to the player, carrying over the player's current track and state.
    /** The fetch behind dialog 3 is over: a later cancel finds nothing to stop. */
    void clearTrackInfo() {
        activeTask = null;
        pendingItem = null;
    }

    /** Dialog 2 shows its new fields from the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    private void showTrackInfoPlaylist(Playlist thePlaylist) {
        // With a player playlist that neither matches the UI playlist nor is the same as the given
        // one, it returns early and the player keeps its own list. Otherwise the given playlist
        // gets the player's current track and state. Without a player playlist, it is handed over
        // as is.
        if (audioService != null && thePlaylist != null) {
            Playlist coordinator = audioService.getPlaylist();
            if (coordinator != null) {
                Playlist.prepare();
                if (!coordinator.matches(playlist)) {
                    if (!coordinator.isSameAs(thePlaylist)) {
                        return;
                    }

                    //Current track in coordinator playlist should map directly to the service track.
                    int coordinatorIndex = coordinator.getCurrentIndex();
                    // The player playlist's index is trusted only if its item equals the service's
                    // current item. Otherwise the current item is looked up in the given playlist,
                    // first as an item and then by URI.
                    if (coordinatorIndex == -1 || !AudioItem.areSame(coordinator.getItem(coordinatorIndex),
                            audioService.getCurrentItem())) {
                        //Find the track representing the current audio item, by item first, then by URI.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            coordinatorIndex = thePlaylist.indexOf(currentTrack);
                            if (coordinatorIndex == -1) {
                                coordinatorIndex = thePlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            coordinatorIndex = -1;
                        }
                    }

                    // An index that is not valid, such as -1 when the track is not found, leaves
                    // the given playlist's index unchanged.
                    if (thePlaylist.isValidIndex(coordinatorIndex)) {
                        thePlaylist.setCurrentIndex(coordinatorIndex);
                    }
                }

                //Transfer the player state to the new playlist.
                thePlaylist.playerState = audioService.getState();
            }
            // The service ends up with the given playlist object itself, so later changes to the
            // UI playlist are seen by the player.
            audioService.setPlaylist(thePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop. Every broadcast is dropped unless the
     * player is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // The state arrives as the name of an AudioService.PlaybackState constant and is
                // turned back into the enum with valueOf.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    // Preparing shows the pause button, stops the blink and zeroes the seek bar
                    // and the time.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                    // Stopped resets the progress and shows play. The title is blanked unless it
                    // is already the no_track string.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                    }
                    break;
                    // Playing goes through updatePlaybackUi, which restarts the once-a-second
                    // progress updates.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    // Paused shows play and starts blinking the time; the progress updater stops
                    // by itself because the player is no longer playing.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                    break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so the row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, and the time is shown even without a
                    // seek bar.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped with a real title on
                // screen, the incoming text is blanked instead; for example, statusText "Song"
                // with new text "Song" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No feedback is shown when the ringtone is set.
            } else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown.
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist is adopted, a missing saved
     * file triggers expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the player with
                // the old UI playlist. It is true when the player has no playlist or the same one.
                boolean trackCurrent = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Radio113708.this.playlist)));

                // The saved repeat and shuffle modes are read before adopting the new playlist and
                // applied to it, so a reload keeps the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist coordinator = Radio113708_PlaylistManager.getCurrentPlaylist();
                if (coordinator != null) {
                    playlist = coordinator;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the player's current track and state into the new playlist before the
                    // list is redrawn.
                    showTrackInfoPlaylist(playlist);
                    refreshList();
                    // After a load the playlist is written back, which stores the modes just
                    // applied.
                    savePlaylist();
                    if (trackCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    //Blink the time while the player is paused.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file (missing or too old), so the playlist is rebuilt from
                // resources.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean trackCurrent = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Radio113708.this.playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist coordinator = Radio113708_PlaylistManager.getCurrentPlaylist();
                if (coordinator != null) {
                    playlist = coordinator;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    showTrackInfoPlaylist(playlist);
                    refreshList();
                    if (trackCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress stops whether or not the manager had a playlist to adopt.
                hideRefreshAction();
            } else if ("com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev127586.app330167.Radio113708.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The status arrives as a PlaylistStatus constant name; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //Brings the cache states of the playlist's items in line with the player and the cached files.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by refreshList before execute; the task has no other way to reach the activity.
         */
        Radio113708 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Needs both a playlist and a bound cache service. With a player connected, it also
            // syncs the play states of the current item; without one, it only checks cached flags
            // against the files.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued downloads are restarted only when NetworkState reports the device online.
                boolean queueingAvailable = NetworkState.isOnline();
                final Playlist thePlaylist = activity.playlist;
                final AudioService theService = activity.audioService;
                if (theService != null) {
                    boolean trackCurrent = thePlaylist.isSameAs(theService.getPlaylist());
                    final AudioItem audioItem;

                    // AudioItem.empty() stands in when the player is on another playlist. In that
                    // case trackCurrent is false, so no item counts as current.
                    if (trackCurrent) {
                        audioItem = theService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    for (int i = 0, count = thePlaylist.size(); i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = thePlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            final boolean itemCurrent = item.isSameAs(audioItem);
                            //See if the audio file is cached.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A lock is kept only while the cached file still exists.
                                // Otherwise the entry is unlocked.
                                if (cacheItem.cached) {
                                    // A cached entry whose file is gone loses its cached flag.
                                    if (!activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded but unlocked entry is locked when its file is
                                    // usable. It is reset to NONE when the file is gone, so it is
                                    // not offered as cached.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.isCachedFile(cacheItem.fileName)) {
                                            activity.audioCacheService.setCached(uri, true);
                                        } else {
                                            //No file to use.
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                //Start abandoned queued downloads.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Example: a QUEUED, downloadable, non-live item is re-queued when
                                // online. A PLAYING or STREAMING entry that is not the player's
                                // current item is marked STOPPED.
                                if (queueingAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    //Stop items that are no longer being played.
                                    if (!trackCurrent || !itemCurrent) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Only the player's current item goes on to get a play state.
                            if (!trackCurrent || !itemCurrent) {
                                continue;
                            }
                            // Example: the current item gets STREAMING while it is streamed,
                            // PLAYING while it plays from a file and PAUSED while paused. A
                            // stopped player leaves its state as it is.
                            if (theService.isPlaying()) {
                                if (theService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                continue;
                            }
                            if (theService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                                continue;
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flag is reconciled with the file on disk.
                    // For example, a DOWNLOADED entry with its file gets cached set, and one
                    // without its file goes to NONE.
                    for (int i = 0, count = thePlaylist.size(); i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = thePlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.isCachedFile(cacheItem.fileName)) {
                                            activity.audioCacheService.setCached(uri, true);
                                            changed = true;
                                        } else {
                                            //No file to use.
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                            changed = true;
                                        }
                                    } else {
                                        //Ignore files that are not downloaded.
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed into the Boolean that onPostExecute reads.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a task that was not cancelled and actually changed
            // something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Binds the playlist to the list, restores the scroll, restarts the cache sync and then runs
     * any pending auto play. Callers use it after each new playlist.
     */
    private void refreshList() {
        // Re-render the whole list.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, with this activity as context and as both listeners.
        // Later calls just swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio113708);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // A sync still running for the old playlist is cancelled before the new one starts.
        if (cacheTask != null) cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
        // Without the service, both auto-play requests stay pending for playerConnection.
        if (playlist != null && audioService != null) {
            // The specific track plays only if the player is stopped, or paused on another
            // playlist. The request is consumed either way, so a busy player is not interrupted
            // later.
            if (autoPlayTrack >= 0) {
                boolean trackCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean trackCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached after either auto-play branch, so a pending first-track play is also
            // consumed even when the player was busy.
            autoPlayPending = false;
        }
    }

    /**
     * Applies the mode to the service and the UI playlist, stores it under REPEAT_MODE and shows
     * the optional message. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF unless a saved mode exists; the saved string must be a RepeatMode constant name, as
     * setRepeatMode writes it.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (savedMode != null) {
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }
        return repeatMode;
    }

    /**
     * Takes the first available of: the saved PLAYLIST_MODE, the UI playlist's mode, the service's
     * mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the UI playlist and on the service's playlist, which may be the same
     * object, stores it under PLAYLIST_MODE and shows the optional message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist coordinator = null;
        if (audioService != null) {
            coordinator = audioService.getPlaylist();
        }
        if (coordinator != null) {
            coordinator.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
}
