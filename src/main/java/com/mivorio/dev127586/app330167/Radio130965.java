/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService keeps records of downloaded copies of its tracks. The playlist is
 * either built at once from resource arrays or, when expandable, loaded and expanded by
 * Radio130965_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; service state changes reach AudioServiceReceiver the same way. Services
 * are bound and receivers registered in onStart and released in onStop, and both
 * AudioServiceReceiver and syncPlaybackState act only while isPlayingCurrentPlaylist holds. Track
 * info dialogs, sharing, ringtone and download actions come from the options and context menus,
 * and shuffle, repeat and list position are kept in SharedPreferences.
 */
package com.mivorio.dev127586.app330167;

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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's
 * track-click and context-menu listener; refreshRecyclerList passes this activity three times to
 * the adapter constructor for those roles.
 */
public class Radio130965 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Reads the activity_000_classes string array from resources on every call; nothing is cached
     * here.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Set in onCreate before onStart binds the audio service; playTrack and onServiceConnected
     * call recyclerView.getAdapter() without a null check, so both rely on that order.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by restoreScrollPosition and saveListState to move to and record the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The transport buttons are looked up lazily and kept; updateControlButtons makes play and
     * pause visible one at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Doubles as a marker: onStop and playTrack set it to null, and syncPlaybackState writes the
     * service's now-playing title only while it is null. setTitleText finds the view again and
     * stores it, so one title write follows each reset.
     */
    private TextView trackTitleView;
    /**
     * The content view of the track info dialog, replaced each time onCreateDialog builds that
     * dialog; onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * -1 means not yet set; onCreate fills it once from AppInfo.getAccentColor, and the share
     * paths pass it to AppInfo.getAppName for the fallback message.
     */
    int appNameResId = -1;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel. It is saved across
     * recreation, and while it is true the playlist load in onCreate uses a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Compared by isNewBadUrl: a live stream whose uri equals this value is not queried. Saved and
     * restored under the LastBad7Html key; volatile, so a write on any thread is visible to the
     * next read.
     */
    volatile String lastBadUrl;
    /**
     * Together with pendingItemIndex, carries a ringtone request across the rationale dialog, the
     * runtime permission request and the write-settings screen. Keys 1, 2 and 3 match the context
     * menu groups for ringtone, notification and alarm sound; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * The list this activity shows. onServiceConnected may swap it for the service's own instance
     * when isSameAs holds, and the playlist manager broadcasts replace it after a load or
     * expansion.
     */
    private Playlist playlist;
    /**
     * True when the track arrays go through Radio130965_PlaylistManager; then onStop saves the
     * list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot autoplay requests from the launch. Whichever runs first with both a playlist and a
     * service, onServiceConnected or refreshRecyclerList, consumes them; an autoPlayTrack of 0 or
     * more wins over autoPlayFirst.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Last toolbar swatch color, applied as the background of the music controls.
     */
    private int controlsBackgroundColor;

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A non-null trackInfoItem means an info lookup was still running; onCreate restores it
        // and treats it like an open dialog when it picks the playlist max age.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is up; otherwise the key is absent
        // and the getInt default of 0 in onCreate applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Updating the field as well keeps it equal to the saved value, so a dialog
                // prepared again in this instance scrolls to the same place.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Keeps a refresh spinner request that arrived before the options menu existed, so
        // onCreateOptionsMenu in the new instance can start it.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Last text given to setTitleText, kept even if no title view was found. The Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string, and onCreate restores
     * it into the title.
     */
    private String statusText;

    /**
     * Created on first use in showToast and then reused; each message resets the text of this one
     * Toast and shows it again.
     */
    private Toast toast = null;

    /**
     * Keeps this initial constant until applyThemeColor assigns a color from the toolbar theme or
     * from onToolbarSwatchReady.
     */
    private int themeColor = -536870913;
    private int themeTintColor = -536870913;

    /**
     * Set when onStart or playTrack calls bindService and cleared only in onStop, so onStart does
     * not bind a second time before the connection arrives.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; audioService is checked for null
            // before each use below.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            syncPlaybackState();

            // A service already paused on this playlist restarts the time blink that onStop
            // stopped.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty list that isSameAs this one, so the
                // activity adopts the service's instance and both share its current index and
                // state; the service holds a different non-empty list, which is left untouched; or
                // it holds none or an empty one, so this list is handed over without starting
                // playback.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same player type value is sent as the PLAYER_TYPE extra where this
                        // class starts or binds the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Pending autoplay is used once and then cleared, so that a later rebind after
                // onStop and onStart does not restart playback. A specific track from the intent
                // takes priority over playing the first track. As in refreshPlaylistView, it starts
                // only when the service is stopped, or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // For example, launched with AutoPlayTrack 2 while the service is paused on this
                // same playlist: canAutoPlay is false, nothing plays, and autoPlayTrack still
                // drops to -1.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is reached through the same ServiceBinder type as the audio
            // service.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The index and cache file names are applied each time the service connects.
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setCacheFile("Radio130965_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            adHelper = null;
        }
    };

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private TrackInfoLoader adHelper;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * May be null: onStop clears it and only the Stopped state handler looks it up again.
     * progressUpdater and the POSITION_CHANGED handler then update the time text alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Flipped after each blinker tick.
     */
    private boolean timeBlinkVisible = false;
    // Toggles the time display on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag is read before it flips: with the flag false, a tick hides the time and
                // sets it true, and the next tick shows it again.
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so its
     * posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Re-posts itself every 1000 ms while the service reports playing and stops posting when it
     * does not, so a pause ends the chain. It posts on the seek bar when one is known, otherwise
     * on the time view; onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then falls back to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(formatTime(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Choose which context menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; no code in this class changes them after initialization.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Non-null only while the options menu has a refresh item; showRefreshAction expands it, or,
     * when it is null, records startProgressWhenReady for onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner was asked for before the menu item existed; cleared once the item is expanded or
     * by hideRefreshAction.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it from whether the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    private static boolean loggingEnabled = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio130965_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Delegates to the static parentChecker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio130965_activity_title);

        // The controls area is a ViewStub replaced by radio_controls; with the inflated id set to
        // NO_ID, the inflated root keeps the id from its own layout.
        ViewStub titleArea = (ViewStub) findViewById(R.id.music_controls);
        if (titleArea != null) {
            titleArea.setLayoutResource(R.layout.radio_controls);
            titleArea.setInflatedId(View.NO_ID);
            // A stub that yields no view is hidden instead.
            if (titleArea.inflate() == null) {
                titleArea.setVisibility(View.GONE);
            }
        }

        // Listeners are set only on buttons the layout provides; onClick dispatches by view id.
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
        // Adapter changes do not change the recycler's own size, which lets it skip a full
        // relayout on row updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAccentColor(this);
        }

        // Becomes true when a lookup item was saved, whether or not the info dialog had opened
        // yet.
        boolean gettingTrackInfo = false;
        // The track info fields, scroll offset, status text and menu flags written by
        // onSaveInstanceState come back here, before the playlist is chosen, because
        // showingTrackInfo and gettingTrackInfo pick the load's max age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last status back into the title at once instead of waiting for the
                // service.
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A recreated activity has already handled the launch's track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            // A launch from the playback notification must not start the first track again.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch not from the notification sets autoPlayFirst; a recreation or a
        // notification launch clears it. For example, rotating the screen rebuilds the activity
        // with a bundle, so nothing is replayed.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the playlist manager is neither loading nor expanding, this activity decides how to
        // get its list; otherwise the running job reports back through PlaylistManagerReceiver.
        if (!Radio130965_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio130965_track_types, R.array.Radio130965_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 while a track info dialog is open or being fetched, otherwise 86,400,000 ms,
                // which is 24 hours; the value goes to the manager as MAX_AGE_MILLISECS.
                long maxAgeMsec = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAgeMsec);
            } else {
                // A non-expandable list is built here on the main thread from the four resource
                // arrays and shown at once, with the saved shuffle mode and repeat off.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio130965/radio_playlist_33";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                        R.array.Radio130965_track_files,
                        R.array.Radio130965_track_titles,
                        R.array.Radio130965_track_descriptions,
                        R.array.Radio130965_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshRecyclerList();
            }
        } else {
            // With the manager busy, a fresh start still works out whether the refresh item is
            // needed; a recreated activity kept that flag in its bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio130965_track_types, R.array.Radio130965_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows its spinner now, or as soon as the menu
            // exists.
            if (Radio130965_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * A themeColor of -1 means derive the text color from the toolbar theme attribute; any other
     * value is used as is. If the theme attribute resolves to 0, the previous color is kept. The
     * tint is then derived from the theme's accent, and the play, pause and stop icons plus the
     * title and time text are recolored.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        // The tint starts from the text color and is replaced by the theme's accent when a toolbar
        // theme exists.
        themeTintColor = this.themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.themeColor);
        }

        // Views missing from the inflated controls are skipped, so the layout may omit any of
        // them.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView capText = (TextView) findViewById(R.id.track_title);
        if (capText != null) {
            capText.setTextColor(this.themeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.themeColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        // Both services share this guard, so their bindings are requested together.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The START action and PLAYER_TYPE extra travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the LocalBroadcastManager, so only broadcasts sent inside
        // this app's process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter pfilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            pfilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            pfilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            pfilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            pfilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            pfilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, pfilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter rfilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            rfilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            rfilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, rfilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter lfilter = new IntentFilter("com.mivorio.dev127586.app330167.Radio130965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            lfilter.addAction("com.mivorio.dev127586.app330167.Radio130965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            lfilter.addAction("com.mivorio.dev127586.app330167.Radio130965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            lfilter.addAction("com.mivorio.dev127586.app330167.Radio130965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            lfilter.addAction("com.mivorio.dev127586.app330167.Radio130965.PlaylistManager.broadcast.ERROR");
            lfilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, lfilter);
            }
        }
        // onStop does not clear audioService, so after a restart this can refresh the controls
        // from the previous reference before the new connection is reported.
        syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is not queued on top of a save or expansion the manager is already running.
        if (playlistExpandable && !Radio130965_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache sync is cancelled; refreshRecyclerList starts a new one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding is undone whether or not it has connected. Clearing serviceBindRequested lets
        // the next onStart bind again.
        boolean bindRequested = serviceBindRequested;
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || bindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The time updates and the blinking stop with the screen; onStart and the service
        // connection start them again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Clearing these makes the next title and time updates look the views up again and lets
        // syncPlaybackState rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner request does not outlive the visible
        // period.
        hideRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio130965_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Contents of the track info dialog, filled by showTrackInfo, read by onPrepareDialog and
     * carried through onSaveInstanceState.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched; non-null means a lookup is pending.
     * onContextItemSelected sets it before showDialog, and cancel, completion and onDestroy clear
     * it.
     */
    AudioItem trackInfoItem;
    /**
     * Ids for the activity's managed dialogs, passed to showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private CacheSyncTask cacheSyncTask;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case DIALOG_TRACK_INFO:
                // Replacing trackInfoView here ties it to the newest dialog instance, the one
                // onPrepareDialog fills.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface di, int which) {
                            // OK and cancel both clear the flag, so neither path leaves it set
                            // after the dialog is gone.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // Cancelling drops the lookup and removes the dialog rather than just
                        // hiding it, so the next showDialog rebuilds it and onPrepareDialog starts
                        // a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showTrackInfo has marked the dialog as showing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                       // An empty or missing title shows the track_has_no_title string instead.
                       textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream info, description) shows
                    // its heading, divider line and text only when its value is non-empty, and
                    // hides all three otherwise. For example, showTrackInfo empties artist, album
                    // and year, so those three sections are hidden.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after this pass has laid
                                // out the description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Read into a local before any task starts, because the listeners and
                // showTrackInfo clear the field.
                final AudioItem trackItem = trackInfoItem;
                // With no item there is nothing to fetch; the dialog is removed in a posted
                // runnable, after this show call has returned.
                if (trackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                // For a live stream, the stream is queried only when its uri differs from
                // lastBadUrl. Otherwise the dialog opens at once with empty stream info.
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadUrl(trackItem.uri)) {
                        // trackInfoItem stays set while the task runs, so onSaveInstanceState
                        // still sees the pending lookup.
                        trackInfoItem = trackItem;
                        StreamStatusTask.DownloadListener listener = new Radio130965TrackDownloadListener(this, trackItem);
                        StreamStatusTask shoutcastTask = new StreamStatusTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                    } else {
                        // Skipping the query still opens the info dialog, with an empty stream
                        // section.
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = trackItem;
                    InfoCallback listener = new Radio130965TrackInfoReceiver(this, trackItem);

                    // Assets are read through a file descriptor; other non-live items are fetched
                    // by uri with StreamInfoTask.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = trackItem.uri;
                            // For example, folder "music" and uri "song.mp3" open
                            // "music/song.mp3"; a null or empty folder leaves the uri as the asset
                            // path.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(filename);

                            assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio130965TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            // Held so showRefreshAction and hideRefreshAction can expand and collapse it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item shows the no_current_track message and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is stored first, so the re-expanded list can scroll back to
                // it.
                saveListState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio130965");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Priority for the text: the service's now-playing text plus a remote item's uri,
                // then the playlist's current item through buildNowPlayingText, then the app name.
                // For example, with text "Song" from the service and a remote current item with
                // uri U, the message is the listening_to string for "Song", a space, then U.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // Text equal to the no_track string is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem nowItem = audioService.getCurrentItem();
                    if (nowItem != null && nowItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += nowItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes to the service as a startService intent with the
                    // service's own stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio130965");
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the PLAY intent, so the service plays this
                // list from its current index, or from 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio130965");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, with the saved preference deciding the
            // current mode first.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing playlist or
            // mode counting as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * Returns "radio_event": "Radio" lower-cased with "_event" appended.
     */
    private static String getAnalyticsEventName() {
        String eventName = "Radio";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position adds no entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        if (item != null && !item.type.isStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download);
            menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup.
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 4: {
                Intent intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String message = buildNowPlayingText(trackItem);
                            if (message.length() == 0) {
                                // An empty text falls back to listening_to with the app name.
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            int resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            case 1:
                // Group ids 1, 2 and 3 double as permission request codes. Without write-settings
                // access the user is first sent to the settings screen, and onActivityResult
                // continues with the storage check.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 11:
                // Downloads the track, then plays it. The PLAY PendingIntent carries the track
                // index, playlist id, manager prefix and title, plus a nested PendingIntent that
                // loads the saved playlist JSON, and the cache service receives it as its autoplay
                // intent.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next();
                        // with flags 0, getService would otherwise hand back an earlier matching
                        // PendingIntent with its old extras.
                        int requestCode1 = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;

                        Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio130965_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio130965_PlaylistManager.createLoadIntent(this, "Radio130965_playlist.json");
                        intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode1, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with the uri, the autoplay flag and the
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio130965");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Queues the download without playing it; live streams and non-downloadable items
                // are skipped.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(trackItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio130965");
                break;
            case 16:
                // Pause and stop apply only when the service holds this playlist and the row is
                // its current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // For the track being played, playback is stopped before its cache priority is set
                // to 0; for other rows the priority changes only when the cache service is bound.
                // The rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean positionChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(position), 0);
                        }
                        positionChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPriority(playlist.getUri(position), 0);
                        positionChanged = true;
                    }
                    if (positionChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletion goes through the bound cache service, or through a DELETE intent when
                // it is not bound.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(trackItem.uri);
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
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A remote item
     * appends a space and its uri. Without a title, the uri alone is used. A non-empty result is
     * wrapped in the listening_to string; with neither, or for a null item, it is empty, so that
     * callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText;
        nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlayingText = item.title;

                // Without an artist, album and year still join with a comma, for example "Song (B,
                // 1999)"; with the year alone it is "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * The playlist's index is set first, then the item is fetched through the adapter; only when
     * both the item and the service exist is the playlist handed over and a PLAY intent sent with
     * the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so syncPlaybackState writes the new track's title.
            trackTitleView = null;
            // If the service is not bound yet, the same PLAY intent binds it and
            // onServiceConnected syncs the UI; otherwise the UI is synced now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    /**
     * Registered in onStart for the service's state, position, now-playing text, track and error
     * broadcasts. Broadcasts are ignored unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the exact name of a PlaybackState constant, as valueOf
                // requires.
                String strState = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up again here, since onStop cleared it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A title other than the no_track text is blanked when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the title and the pause button straight away and resets
                        // the progress, before any audio plays.
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updateControlButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // syncPlaybackState restarts the one-second progress chain.
                        syncPlaybackState();
                        updateControlButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Pausing swaps to the play button and starts the time blink in place of
                        // the progress chain.
                        updateControlButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after a state change of any kind.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = formatTime(seekPosition);
                    setTimeText(timeText);
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    String timeText = formatTime(seekPosition);
                    setTimeText(timeText);
                }

            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped blanks the title instead, unless the title is the no_track text. For
                // example, stopped with title "Song" and new text "Next" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);

            } else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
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
     * Receives the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current playlist with the saved repeat and shuffle modes; LOADED also saves it and refreshes
     * the playback UI, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio130965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, because it compares the service's list
                // with the old playlist. A service with no playlist counts as playing this one.
                boolean isPlayingList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // REPEAT_MODE holds a RepeatMode name written by setRepeatMode; OFF is the default
                // when it is absent.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio130965_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new list to the service, keeping the service's current track where
                    // it can be found.
                    syncWithServicePlaylist(playlist);
                    refreshRecyclerList();
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    if (audioService != null) {
                        // A service paused on this list restarts the time blink, as in
                        // onServiceConnected.
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app330167.Radio130965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved list that could not be loaded is rebuilt by expanding the resource
                // arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev127586.app330167.Radio130965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio130965_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshRecyclerList();
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand back.
                hideRefreshAction();
            } else if ("com.mivorio.dev127586.app330167.Radio130965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev127586.app330167.Radio130965.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING has
                // an effect, stopping the spinner.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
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

    // Keeps the service's current track position when it is handed the reloaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field before calling, so playlist and newPlaylist are
        // the same object here. If the service's list neither matches it nor isSameAs it, the
        // service keeps its own list and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index counts only if it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first as an item,
                    // then by uri. For example, if the index is 4 but item 4 is not the current
                    // item, and that item is third in the new list, index 2 is set; found nowhere,
                    // it gives -1 and the new list keeps its index.
                    int activePos = activePlaylist.getCurrentIndex();
                    if (activePos == -1 || !AudioItem.areSame(activePlaylist.getItem(activePos), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            activePos = newPlaylist.indexOf(activeItem);
                            if (activePos == -1) {
                                activePos = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            activePos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(activePos)) {
                        newPlaylist.setCurrentIndex(activePos);
                    }
                }
                // The new list takes on the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Starts a fresh expansion: a playlist built here without tracks, carrying the name and modes,
     * becomes the manager's current playlist, and an EXPAND intent names the four resource arrays
     * and the JSON file to save to afterwards. The result comes back as PLAYLIST_EXPANDED.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130965.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio130965_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio130965/radio_playlist_33";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        // Stored before startService so it is in place when the manager handles the intent.
        Radio130965_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio130965_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio130965_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio130965_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio130965_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130965_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an expansion error hides it.
        showRefreshAction();
    }

    /**
     * Asks the manager to read the saved JSON with maxAgeMsec as its MAX_AGE_MILLISECS extra; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMsec) {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130965.PlaylistManager.action.LOAD", null, this, Radio130965_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130965_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
        startService(intent);
    }

    private void setTitleText(String text) {
        // The text is kept even when no title view exists, so it can be saved and compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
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

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The activity's and the service's playlist objects are both updated, and they may be one
        // object after onServiceConnected adopted it. The mode is committed under PLAYLIST_MODE,
        // which getPlaylistMode reads first.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service applies the mode through its own method, the local list gets the field, and
        // REPEAT_MODE is committed for PlaylistManagerReceiver to read after a reload.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateControlButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and holds this playlist;
        // otherwise the play button shows. For example, a service playing another playlist leaves
        // play visible here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called when a lookup ends. Task and item are cleared at once, and the dialog work is posted
     * to the main-thread handler, which runs it on the UI thread whatever thread calls in.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    String lineBreak = System.getProperty("line.separator");
                    // A null info, or the StreamInfo.empty() instance compared by reference, gives
                    // an empty stream section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        shoutcastInfo = "";
                        trackTitle = trackItem.title;
                    } else {
                        // With a song title, the dialog title becomes the track title, two line
                        // separators and the song: "Station", a blank line, then "Song".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackTitle = trackItem.title + lineBreak + lineBreak + streamInfo.getSongTitle();
                        } else {
                            trackTitle = trackItem.title;
                        }
                        // A non-zero status counts as online; the five lines joined by the
                        // platform line separator make up the stream section.
                        String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        shoutcastInfo = status + lineBreak;
                        shoutcastInfo += currentListeners + lineBreak;
                        shoutcastInfo += peakListeners + lineBreak;
                        shoutcastInfo += maxListeners + lineBreak;
                        shoutcastInfo += bitrate;
                    }

                    trackShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied, so their sections stay hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = trackItem.description;
                    // A new dialog starts at the top and is marked as showing before showDialog,
                    // so onPrepareDialog fills it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(trackItem.uri);
                }
            });
        }
    }

    /** The lookup is over: the task and its item are dropped, as showTrackInfo does. */
    void dismissTrackInfoProgress() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Newly fetched info shows from its top. */
    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    void syncPlaybackState() {
        // Does nothing unless the service holds this playlist.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTitleText(title);
                }
                int position = audioService.getPosition();
                // A position of -1 means the service has none, and 0:00 is shown.
                String timeStr = position != -1 ? formatTime(position) : "0:00";
                setTimeText(timeStr);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // A chain already running is replaced, not doubled.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow the service's isPlaying, further limited by updateControlButtons
            // to this playlist.
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether or not audio is
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null url is never new. For example, with lastBadUrl "x", url "x" gives false and url "y"
     * gives true.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Shows the current playlist, restarts the cache sync for it, then runs any pending autoplay.
     * Without a recycler view nothing happens.
     */
    private void refreshRecyclerList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter listAdapter;
        // The first call creates the adapter with the radio row layout; later calls swap its
        // playlist.
        if (recyclerView.getAdapter() == null) {
            listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio130965);
            recyclerView.setAdapter(listAdapter);
        } else {
            listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // A previous sync is cancelled so that one runs for the newest list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();

        // As in onServiceConnected, pending autoplay starts only when the service is stopped, or
        // paused on a different list. Without a service both flags stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // Neither flag is set, so there is nothing to clear.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes; the list position uses getPreferences
     * instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The key and index are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later. With storage permission granted, the item is set
     * at once for key 1, 2 or 3 and the pending values are cleared.
     */
    private void checkStoragePermissionAndSet(int requestKey, int itemIndex) {
        pendingPermissionRequest = requestKey;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user confirms first;
            // otherwise the permission is requested directly with the key as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored key becomes the request code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Radio130965.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            default:
                                // Any button other than OK drops the pending request.
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestKey);
            }
        } else {
            switch (requestKey) {
                case 1:
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this package; the result comes
     * back to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestKey, int itemIndex) {
        pendingPermissionRequest = requestKey;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private boolean canWriteSettings() {
        boolean accessGranted = true;
        // Before API 23 there is no separate grant, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            accessGranted = Settings.System.canWrite(this);
        }
        return accessGranted;
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; a device reporting no phone radio does
        // not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only a read-write mount passes; MEDIA_MOUNTED_READ_ONLY fails this check.
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and for ringtones a phone radio. Each failure shows a toast; success sends the item, the
     * playlist folder and the type to SetRingtoneService.
     */
    private void setItemAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeLabel = getRingtoneTypeLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    int resId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            } else {
                int resId = R.string.error_no_playlist;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getRingtoneTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts the three RingtoneManager types that setItemAsRingtone receives and throws for any
     * other value.
     */
    private String getRingtoneTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * A saved PLAYLIST_MODE wins; otherwise the playlist's mode, then the service's, then
     * SEQUENTIAL. The saved string must be an exact ShuffleMode name, as setShuffleMode writes it.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    checkStoragePermissionAndSet(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showRefreshAction() {
        // The spinner is shown by expanding the refresh item's action view; without a menu item
        // the request waits in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Clearing the flag as well cancels a request still waiting for the menu.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void restoreScrollPosition() {
        // listIndex defaults to 0, the top of the list.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, as when no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's player state and current track are stored alongside the
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager's current playlist is set before SAVE, so the save writes this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130965.PlaylistManager.action.SAVE", null, this, Radio130965_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130965_playlist.json");
        Radio130965_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Formatting is left to TimeFormatter, given the raw position from the service.
     */
    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Runs on a background thread to bring the cache service's records for the playlist's tracks
     * in line with the files on disk and with playback, returning Boolean true when rows need
     * redrawing. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio130965 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateAdapter = false;
            // Read once: the main thread replaces playlist on a load and nulls audioService in
            // onDestroy.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and network state are read once per run, not per track.
                boolean storageReady = isExternalStorageMounted();
                boolean downloadEnabled = NetworkState.isOnline();
                if (audioService != null) {
                    boolean playingList = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty() instead of its current item.
                    AudioItem activeItem = playingList ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistItemUri = playlistItem.uri;
                            boolean activeTrack = playlistItem.isSameAs(activeItem);
                            if (activity.audioCacheService.contains(playlistItemUri)) {
                                boolean fileExists;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemUri);
                                // Files count only when storage is mounted and the entry names a
                                // file. A cached entry whose file is gone loses its cached mark; a
                                // DOWNLOADED entry not yet marked cached becomes cached if its
                                // file exists, or falls back to NONE.
                                if (cacheItem.cached) {
                                    fileExists = storageReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(playlistItemUri, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = storageReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setCached(playlistItemUri, true);
                                    } else {
                                        activity.audioCacheService.setState(playlistItemUri, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are queued again only while online, and only
                                // for downloadable items that are not live streams.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!playingList || !activeTrack) {
                                        activity.audioCacheService.setState(playlistItemUri, CacheItem.CacheState.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }
                            // The active track then takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingList && activeTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setState(playlistItemUri, CacheItem.CacheState.STREAMING);
                                        updateAdapter = true;
                                    } else {
                                        activity.audioCacheService.setState(playlistItemUri, CacheItem.CacheState.PLAYING);
                                        updateAdapter = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setState(playlistItemUri, CacheItem.CacheState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistItemUri = playlistItem.uri;
                            if (activity.audioCacheService.contains(playlistItemUri)) {
                                boolean fileExists;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemUri);
                                if (cacheItem.cached) {
                                    fileExists = storageReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(playlistItemUri, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = storageReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setCached(playlistItemUri, true);
                                    } else {
                                        activity.audioCacheService.setState(playlistItemUri, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updateAdapter;
        }

        @Override
        protected final void onPostExecute(Object o) {
            if (!isCancelled()) {
                Boolean updateList = (Boolean) o;
                if (updateList) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
