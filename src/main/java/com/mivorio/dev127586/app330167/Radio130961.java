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
 * The activity is its own click listener for the control panel buttons and receives row taps and
 * context-menu requests from PlaylistAdapter, which is built with this activity passed in for both
 * listener roles.
 */
public class Radio130961 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean debugEnabled = true;

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio130961_activity_title); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /** Determine if this Activity is a detail page. */
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * this activity with the key "material".
     */
    private static ParentChecker activityHelper = new ParentChecker();

    /** Determine if the parent activity is reachable. */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /** Get the array of class names of activities to use. */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop: onStart registers a
     * receiver when its field is null, and onStop unregisters it and clears the field, so a second
     * onStart never registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cached title view; a null value also acts as a signal, because syncWithService only rewrites
     * the title from the service when titleText is null, which is why onStop and playTrackAt clear
     * it.
     */
    private TextView titleText;
    /**
     * -1 means not read yet; onCreate fills it once from AppInfo, and it is passed to
     * AppInfo.getAppName when the share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Last text shown in the title, kept even when the title view is missing so
     * onSaveInstanceState can store it; receivers compare it with the no_track string before
     * clearing the title.
     */
    private String statusText;

    /**
     * Set by cacheConnection once the cache service is bound; context-menu download actions call
     * it directly when set and otherwise start the cache service with an intent.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * At most one sync task runs: refreshPlaylistView cancels the previous one before starting a
     * new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    private TrackInfoLoader pendingDownload;

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog; it is read from the live view in
     * onSaveInstanceState, restored in onCreate, reapplied by a posted scroll in onPrepareDialog
     * and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings feed dialog 2; onPrepareDialog hides the heading, divider and text
     * of any field that is null or empty, and only the title falls back to a placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be visible; the OK button and cancel clear it, and it is
     * saved so a recreated activity knows a dialog was up.
     */
    boolean trackInfoShowing;

    // Item whose track info is being retrieved
    AudioItem pendingItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo and prepareTrackInfo when a lookup ends.
     */
    TrackInfoTask metadataTask;
    /**
     * A live stream whose uri equals this value is not queried again; it is saved and restored
     * under the key "LastBad7Html" and read through isChangedBadUrl.
     */
    volatile String lastBadUrl;

    /**
     * Result of Playlist.isExpandable for this screen's track arrays; when true the playlist comes
     * from the manager's JSON file or an expand, is saved in onStop and may be reloaded in
     * onRestart, and when false it is built directly in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Set on a fresh start that did not come from the notification; refreshPlaylistView or
     * onServiceConnected consumes it once and clears it whether or not playback actually starts.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    /**
     * The refresh menu item, present only when needsRefresh kept it in the menu; showRefreshAction
     * expands its action view while an expand runs and hideRefreshAction collapses it.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh action before the menu item exists;
     * onCreateOptionsMenu applies it once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is true for
     * expandable playlists and saved across recreation.
     */
    private boolean needsRefresh;

    /**
     * The sound kind (1 ringtone, 2 notification, 3 alarm, matching the context-menu groups)
     * waiting for a permission, or -1; it is set and cleared together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist index of the track waiting for a permission, or -1
     * when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    /**
     * Both theme colors are overwritten by applyToolbarTheme, which onCreate calls at its end and
     * onToolbarSwatchReady calls again with the swatch text color.
     */
    private int themeTextColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Created lazily by showToast and then reused, so each shuffle or repeat change updates the
     * same toast's text instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Built during construction on the main thread, so its posts run there; onPrepareDialog and
     * showTrackInfo use it to defer dialog changes until the current callback has returned.
     */
    private final Handler uiHandler = new Handler();

    // Player UI controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeText;
    /**
     * Flipped on each blinker tick, so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Started when the service reports Paused and stopped on Preparing, Playing and in onStop;
     * each stop is followed by forcing the time text visible, so it never stays hidden after a
     * blink ends half-way.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Reads the position from the service, shows it as text and on the seek bar when one is found,
     * and reposts itself after 1000 ms only while the service reports playing, so the chain ends
     * by itself when playback stops; a position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Repost this handler to run once a second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // Repost this handler to run once a second
                    if (audioService.isPlaying()) {
                        // Posted on timeText, the same view syncWithService and onStop use to
                        // remove pending copies, so that chain can be cancelled or replaced.
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private boolean serviceBound = false;
    /**
     * serviceBinding is set when bindService is called and cleared only in onStop; together with
     * serviceBound it keeps onStart from binding a second time while a connection is pending or
     * live.
     */
    private boolean serviceBinding = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list; it is replaced as a whole when the manager loads or expands
     * one, or when onServiceConnected adopts the service's matching instance, and is null until
     * one of those or onCreate provides it.
     */
    private Playlist playlist;

    /**
     * These flags gate both the context-menu entries and their handlers; as initialised only
     * sharing is offered, so ringtone, notification and alarm groups are neither added nor acted
     * on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether the share action stays in the options menu; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean shareVisible = true;

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // The instance state is restored in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {

        // Intentionally empty.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio130961_activity_title);
        // The radio control panel is inflated into the music_controls stub; NO_ID leaves the
        // inflated root with its own id, and the stub is hidden if inflation yields no view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not found before, and the activity registers itself as
        // its click listener so onClick routes by view id; updateControlButtons repeats the same
        // lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager is kept in a field because saveListState and
        // restoreListPosition read and set the first visible position through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);

        // Becomes true when a track info dialog was showing or an info lookup was still in flight;
        // it later selects a max age of 0 for loadPlaylist instead of the usual one.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A lookup that was running when the old instance was destroyed is restored here;
            // onPrepareDialog case 3 restarts it when the managed progress dialog is shown again.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title goes straight into the view, so the panel shows the last text
            // before the service reconnects.
            if (statusText != null) { setTrackTitle(statusText); }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested for auto-play. A recreated activity has already
            // handled it.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playback automatically on a fresh start that didn't come from the notification.
        autoStartPending = (savedInstanceState == null && !fromNotification);

        // Two paths depend on whether the playlist manager is busy: when idle, the playlist is
        // either loaded from its file or built right here; when a load or expand is running, its
        // result arrives later through PlaylistManagerReceiver.
        if (!Radio130961_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio130961_track_types, R.array.Radio130961_track_files);
            if (playlistExpandable) {
                // Try to load the previously expanded playlist.
                needsRefresh = true;
                // Max age 0 while a track info dialog is being restored, otherwise 86400000 ms,
                // that is 24 hours; the manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, and the latter starts an expand.
                loadPlaylist(showingTrackInfo ? 0 : 86400000L);
            } else {
                // A non-expandable playlist is built in memory from the files, titles,
                // descriptions and types arrays, with the same name, shuffle source, repeat mode
                // and owner class that startPlaylistExpand uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio130961/radio_playlist_29";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio130961_track_files,
                        R.array.Radio130961_track_titles, R.array.Radio130961_track_descriptions,
                        R.array.Radio130961_track_types);
                // This path sets repeat to OFF without reading the saved REPEAT_MODE, unlike the
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers, which apply the saved repeat
                // mode.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // audioService is still null here on a new instance, because binding only starts
                // in onStart, so any auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {

            // On a fresh start the expandable flag is computed so the refresh item is offered;
            // after recreation the saved flags already hold and are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio130961_track_types, R.array.Radio130961_track_files);
                needsRefresh = playlistExpandable;
            }
            // While an expand is running the refresh action is shown, or marked pending until the
            // menu exists.
            if (Radio130961_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to read the text color from the toolbar theme instead of
        // using a given color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is requested again into the same content layout when the base class reports a
        // delayed ad load.
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status starts a new
        // expand, a SAVED status reloads the file with a 24-hour max age, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio130961_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime write-settings grant exists, so the check passes; from API 23
        // the system setting decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // Determine if the current device actually has telephony hardware.
        boolean result = false;
        final TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
        // device without it, which setAsSound and the context menu use to refuse ringtones.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Static so CacheSyncTask can call it from its background thread; setAsSound and the cache
     * file checks depend on it.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPlayingPlaylist() {
        // True only when both objects exist and the service's playlist is the same as this one per
        // Playlist.isSameAs; the service receiver, syncWithService, button states and prev/next
        // routing all depend on it.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void applyToolbarTheme(int themeBaseColor) {
        // With -1 the text color comes from the toolbar theme when one is set; if no theme
        // resource exists, themeTextColor keeps its previous value.
        if (themeBaseColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeBaseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                themeTextColor = themeBaseColor;
            }
        } else {
            themeTextColor = themeBaseColor;
        }

        // The accent defaults to the text color and is replaced by the theme's accent when a
        // toolbar theme resource is found.
        themeAccentColor = themeTextColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeTextColor);
        }

        // The play, pause and stop icons are tinted and the title and time texts colored with the
        // resolved text color, each only if its view exists in the inflated panel.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int text) {
        // -1 means the swatch gave no primary color, so the panel background is left alone; a real
        // color is kept in toolbarColor and painted on the control panel.
        if (primary != -1) {

            // Save the color for our control panel.
            this.toolbarColor = primary;

            LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch text color is passed on, and a -1 there again falls back to the theme color
        // in applyToolbarTheme.
        applyToolbarTheme(text);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        // Both services are bound only when no binding is live or pending; onStop unbinds both, so
        // every start and stop pair binds once.
        if (!serviceBound && !serviceBinding) {
            // Bind to the audio service.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; audioService and cacheService are
            // only set later in the connection callbacks, not by these calls.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Attach the local broadcast receivers.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio130961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130961.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is not cleared in onStop, so on a restart the title, time and buttons are
        // brought up to date from it at once, before the new connection callback runs.
        syncWithService();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row and the playlist state are written to preferences on every
        // pause, so restoreListPosition can scroll back after recreation or refresh.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the expanded playlist.
        if (playlistExpandable && !Radio130961_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding here pairs with the bindService in onStart, connected or still pending.
        boolean bindingRequested = serviceBinding;
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || bindingRequested) {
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
        // The time updates and the blinking stop with the screen; onStart and the service
        // connection start them again.
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinker != null && timeText != null) {
            blinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
        // Dropping the cached views means the next syncWithService rewrites the title from the
        // service, and the seek bar is looked up again on the next Stopped state.
        titleText = null;
        seekBar = null;

        // Collapses the refresh action and clears refreshPending, so a refresh spinner never
        // carries over into the next start.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so it cannot report into a destroyed activity; the service
        // reference is dropped here, not in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a lookup is running, so onCreate treats its presence as a
        // lookup to restart.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog only when it is showing; otherwise the
        // last stored value is written unchanged by the fields below.
        if (trackInfoShowing && trackInfoView != null) {
            // Save the scroll position for the description text.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private int lastRotation = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is visible the item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareVisible) {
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

        // The refresh item is kept only when needsRefresh is set, and a spinner requested before
        // the menu existed is applied now; otherwise the item and its field are both removed.
        if (needsRefresh) {
            MenuItem refreshItem = menu.findItem(R.id.refresh);
            this.refreshItem = refreshItem;
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs: onCreateDialog builds each id once until removeDialog drops it, while
        // onPrepareDialog runs on every showDialog, so dialog 2 is filled and dialog 3's lookup is
        // started in onPrepareDialog.
        switch (id) {
            case 2:
                // Track Info dialog.
                // Keep the view because onPrepareDialog fills it in.
                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog aProgress = new ProgressDialog(this);
                dialog = aProgress;
                aProgress.setMessage(getString(R.string.getting_track_info));
                aProgress.setIndeterminate(true);
                aProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // Cancelling the progress dialog cancels the lookup and clears
                        // pendingItem, and removeDialog makes the next info request build a fresh
                        // progress dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless trackInfoShowing is true and the view exists, so a
                // stale dialog 2 keeps its old contents.
                if (trackInfoShowing && trackInfoView != null) {
                    // Track Info dialog.
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = trackInfoTitle;
                        // An empty or null title shows the track_has_no_title string instead.
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description follow the same rule: a
                    // non-empty value shows its heading, divider line and text, while an empty or
                    // null value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; scrolling at once would act on the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Each show of the progress dialog starts one lookup for pendingItem, chosen by
                // item type: a status query for live streams, an asset task for bundled files, or
                // a stream info task for remote files.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadUrl is not queried again, and
                        // empty info is shown instead.
                        if (isChangedBadUrl(item.uri)) {
                            // Retrieve the stream's metadata.
                            pendingItem = item;
                            StreamStatusTask task = new StreamStatusTask(new Radio130961DownloadListener(this, item));
                            metadataTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Either a bundled asset or a remote file.
                        pendingItem = item;
                        InfoCallback listener = new Radio130961InfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder, when set and not empty, prefixes the asset
                                // name; for folder "music" and uri "a.mp3" the file opened is
                                // "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // No pending item means nothing to look up, so the progress dialog is removed
                    // through a post, after this prepare callback returns.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /** The info helpers fill the track info fields from a blank state. */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
    }

    /** The lookup is over: the info dialog that follows starts scrolled to the top, as in showTrackInfo. */
    void prepareTrackInfo() {
        metadataTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /** An info dialog built before is dropped, so the next one shows the new fields. */
    void refreshTrackInfoUi() {
        removeDialog(2);
    }

    /**
     * True for a non-null url that differs from lastBadUrl; a null url counts as unchanged.
     */
    private boolean isChangedBadUrl(String url) {
        // Example: with lastBadUrl "u1", "u2" gives true and "u1" gives false.
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Can be called from any thread: the lookup fields are cleared at once, and all dialog work
     * and field updates are posted to the main thread through uiHandler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Real stream info compares by reference with StreamInfo.empty(); when it
                    // differs, the song title joins the item title after a blank line, for example
                    // "Station", a blank line, then "Song", and the shoutcast block lists status,
                    // listeners, peak, maximum and bitrate on separate lines.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // their rows, and the description comes from the playlist item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // Shows dialog 2 with the fresh fields, which goes through onPrepareDialog
                    // case 2 and resets the description scroll to the top.
                    showDialog(2);
                    isChangedBadUrl(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // When the service has a track, the share text is the listening_to text for the
                // now-playing text (unless that text is the no_track string), followed by a space
                // and the uri for a remote item; otherwise describeTrack describes the playlist's
                // current item.
                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 &&
                            !songTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        text = describeTrack(item1);
                    }
                }
                // Example: with no service track and no current playlist index the text stays
                // empty, so the app name is shared in the listening_to sentence instead.
                if (text.length() == 0) {
                    // No current track; share the app name instead.
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved before the expand, because the new playlist later
                // goes through refreshPlaylistView, which scrolls back to the saved row.
                saveListState();
                startPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio130961");
                handled = true;
                break;
            // Repeat choices are handled only with a playlist; without one handled stays false and
            // the item goes on to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The shuffle entries leave handled false, so after the mode is saved the item is also
            // passed on to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        // Context-menu items carry the track index as their item id and the action as their group
        // id, as onCreateTrackContextMenu adds them; id -1 goes to super.
        if (id != -1) {
            int group = item.getGroupId();
            // Group 6 is the track info entry, handled below by showing the progress dialog; every
            // other group is dispatched by this switch.
            if (group != 6) {
                boolean logPlay = false;
                switch (group) {
                    case 1:
                        // Groups 1, 2 and 3 set the track as ringtone, notification or alarm
                        // sound; without the write-settings grant, the kind and track are kept
                        // while the system screen is requested.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }
                        }
                        break;
                    case 4: {
                        Intent intent = null;
                        // Shares the chosen track's description, or the app name when
                        // describeTrack gives an empty text; a missing item or playlist shows an
                        // error toast instead.
                        if (shareAllowed) {
                            AudioItem audioItem = null;
                            if (playlist != null) {
                                audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    String text = describeTrack(audioItem);
                                    if (text.length() == 0) {
                                        // No current track; share the app name instead.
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
                    }
                    case 16: {
                        Intent intent1 = null;
                        if (audioService != null && playlist != null) {
                            // Groups 16 and 17 pause or stop only when the chosen track is the
                            // current one of this playlist inside the service; the service gets
                            // the player type and autoplay off before the request is sent.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            }
                        }
                        if (intent1 != null) {
                            startService(intent1);
                        }
                        break;
                    }
                    case 17: {
                        Intent intent1 = null;
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            }
                        }
                        if (intent1 != null) {
                            startService(intent1);
                        }
                        break;
                    }
                    case 18: {
                        boolean changed = false;
                        if (audioService != null && playlist != null) {
                            // Group 18 sets the cached progress of the track to 0, first stopping
                            // playback if it is the service's current track of this playlist; the
                            // rows are refreshed only if something changed.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stop();
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 11: {
                        // Cache the selected track; it starts playing once it has been cached.
                        AudioItem audioItem;
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                    !audioItem.type.isLiveStream()) {

                                // Two separate request codes from RequestCodes.next keep the play
                                // PendingIntent and the nested load PendingIntent distinct from
                                // each other.
                                int pendingRequestCode = RequestCodes.next();
                                Playlist loadingPlaylist = playlist;
                                String autoPlayTitle = audioItem.title;
                                // Group 11 builds a play request for the chosen index, player
                                // type, playlist id, manager prefix and title, which the cache
                                // service fires once the track has been downloaded.
                                Intent autoPlayIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null,
                                        this, AudioService.class);
                                autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", id);
                                autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                                if (loadingPlaylist != null) {
                                    autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", loadingPlaylist.id);
                                }
                                autoPlayIntent.putExtra(
                                        "com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio130961_PlaylistManager.getActionPrefix());
                                if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                    autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", autoPlayTitle);
                                }

                                // Create the playlist load intent.
                                Intent loadIntent = Radio130961_PlaylistManager.createLoadIntent(this, "Radio130961_playlist.json");
                                PendingIntent playlistLoadIntent = PendingIntent.getService(
                                        Radio130961.this, RequestCodes.next(),
                                        loadIntent, 0);

                                // Embed the playlist load intent in the playback intent.
                                autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                                PendingIntent playIntent = PendingIntent.getService(
                                        Radio130961.this, pendingRequestCode, autoPlayIntent, 0);
                                if (playIntent != null) {
                                    // With the cache service bound the download is started
                                    // directly; otherwise the cache service is started with a
                                    // DOWNLOAD intent carrying the uri, autoplay true and the play
                                    // PendingIntent.
                                    if (cacheService != null) {

                                        // Cache the track (it will play after it's been cached).
                                        cacheService.download(audioItem.uri, false, true, playIntent);
                                    } else {
                                        // Start the audio cache service.
                                        Intent intent1 = new Intent(
                                                "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent1.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                        intent1.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                        intent1.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent1);
                                    }
                                    logPlay = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        Intent intent1 = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                    !audioItem.type.isLiveStream()) {
                                // Group 12 queues a download without playing it, either through
                                // the bound service or by starting the cache service with autoplay
                                // false.
                                if (cacheService == null) {
                                    // Cache the track without playing it.
                                    intent1 = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent1.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                    intent1.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                                } else {
                                    cacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                        if (intent1 != null) {
                            startService(intent1);
                        }
                        break;
                    }
                    case 13: {
                        // Group 13 cancels a download only when the cache service is bound; unlike
                        // the other cache actions it has no intent fallback.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case 19: {
                        Intent intent1 = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // Group 19 deletes the cached file, through the bound service when
                                // available and otherwise through a DELETE intent.
                                if (cacheService == null) {
                                    intent1 = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent1.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                } else {
                                    cacheService.delete(audioItem.uri);
                                }
                            }
                        }
                        if (intent1 != null) {
                            startService(intent1);
                        }
                        break;
                    }
                    // Groups 14 and 15 both play the chosen track and log a play event.
                    case 14:
                    case 15:
                        playTrackAt(id);
                        logPlay = true;
                        break;
                    // Unknown groups return super's answer directly, which skips the play logging
                    // and the handled flag below.
                    default:
                        return super.onContextItemSelected(item);
                }
                if (logPlay) {
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio130961");
                }
            } else if (playlist != null) {
                // For group 6 the chosen item becomes pendingItem, and showing dialog 3 starts its
                // lookup in onPrepareDialog.
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio130961");
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        // The text is stored in statusText before the view check, so it is saved even when the
        // panel has no title view.
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    private void setTimeText(String currentText) {

        if (timeText == null) {
            timeText = (TextView)findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(currentText);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An invalid index leaves the menu empty; otherwise each entry's item id is the track
        // index, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry needs both the feature flag and telephony hardware.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download, queue, cancel, cache-progress and delete entries appear only for tracks
            // whose type is not a stream.
            if (item != null && !item.type.isStream()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download);
                menu.add(12, index, 0, R.string.audio_context_menu_queue_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, index, 0, R.string.audio_context_menu_cache_priority);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Publishes an empty named playlist with this screen's modes through the manager's static
     * slot, then asks the manager to expand the track arrays into it and save the result;
     * PLAYLIST_EXPANDED or ERROR later arrives in PlaylistManagerReceiver.
     */
    private void startPlaylistExpand() {
        Intent svc = new Intent("com.mivorio.dev127586.app330167.Radio130961.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio130961_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio130961/radio_playlist_29";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio130961_PlaylistManager.setCurrentPlaylist(expander.build());
        svc.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio130961_track_files);
        svc.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio130961_track_titles);
        svc.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio130961_track_descriptions);
        svc.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio130961_track_types);
        svc.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130961_playlist.json");
        svc.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        showRefreshAction();
    }

    private Playlist.ShuffleMode getPlaylistShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        // The saved preference wins; otherwise the current playlist's mode, then the service's,
        // then SEQUENTIAL. Saved names come from mode.name(), so valueOf maps them back to the
        // same constant.
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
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

    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so the list keeps its
        // adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter =
                    new PlaylistAdapter(this, this,
                            this, playlist, R.layout.audio_list_row_radio130961);
            // Assign the adapter.
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by saveListState, then restarts the cache sync so row states
        // match the cache for the new playlist.
        restoreListPosition();

        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();

        // Auto-play needs both a playlist and a service; an explicit AutoPlayTrack wins over the
        // fresh-start flag, and playback starts only when the service is stopped or paused on
        // another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean forThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                // Example: with autoPlayTrack 2 and the service paused on this same playlist,
                // nothing plays, but both flags are still cleared so the request is not retried
                // later.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !forThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                boolean forThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !forThisPlaylist)) {
                    playTrackAt(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none, and it is reset once auto-play has been decided.
     */
    private int autoPlayTrack = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts from the service are ignored unless this screen's playlist is the one the
            // service plays, so another screen's playback never changes this panel.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new now-playing text, shows the pause button, stops
                    // blinking and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets position and time, shows the play button and stops blinking;
                    // the title is cleared unless it already shows the no_track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updateControlButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing goes through syncWithService, which restarts the once-a-second
                    // progress updater.
                    case Playing:
                        syncWithService();
                        updateControlButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Notify the adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                // The position has changed in the audio stream.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text has changed.
                String newText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // Example: an empty or missing text shows the no_track string; a non-empty text
                // arriving while the service is stopped and the title shows something other than
                // no_track clears the title instead.
                if (newText != null && newText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);

            } else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // There was an error with the service. Update the status message.
                final String msg = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                // A missing error message leaves the title as it was.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio130961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old playlist; a service with no playlist also counts.
                boolean forService =
                        (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // A loaded playlist gets the saved repeat mode and the saved shuffle mode,
                // whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist modePlaylist = Radio130961_PlaylistManager.getCurrentPlaylist();

                if (modePlaylist != null) {
                    playlist = modePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new playlist before the list is refreshed, so
                    // replaceServicePlaylist can carry over the current track and the list shows
                    // the service's state.
                    replaceServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back, so the file now holds the saved repeat
                    // and shuffle modes.
                    savePlaylistFile();
                    if (forService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncWithService();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app330167.Radio130961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the track arrays are expanded from scratch.
                startPlaylistExpand();
            } else if ("com.mivorio.dev127586.app330167.Radio130961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean forService =
                        (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist modePlaylist = Radio130961_PlaylistManager.getCurrentPlaylist();
                if (modePlaylist != null) {
                    playlist = modePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replaceServicePlaylist(playlist);
                    // Unlike the loaded case, no save follows here, because startPlaylistExpand
                    // asked the manager to save after expanding.
                    refreshPlaylistView();
                    if (forService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is hidden even when the manager had no playlist to hand
                // over.
                hideRefreshAction();
            } else if ("com.mivorio.dev127586.app330167.Radio130961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev127586.app330167.Radio130961.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING has an effect, hiding the spinner; other statuses are
                    // ignored.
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

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The binder holds a reference to the running AudioService; once it is set, the UI is
            // brought up to date and blinking starts if the service is paused on this playlist.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            syncWithService();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Inherit the playlist from the service.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this screen's playlist; a
                // matching one is adopted as is, so the list shows the service's own instance with
                // its current index.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Replacing the current playlist.
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                // Computed after any playlist adoption; the auto-play rules are the same as in
                // refreshPlaylistView and are consumed once.
                boolean idle = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag changes; audioService is kept, so later calls still reach the
            // old reference until a new connection replaces it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // The index and cache file names are set on every connection, before any download
            // action can reach the service.
            cacheService.setIndexFile("audio_cache.dat");
            cacheService.setCacheFile("Radio130961_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            cacheBound = false;
            pendingDownload = null;
        }
    };

    /**
     * The playlist is published through the manager's static slot before the SAVE request, since
     * the request carries only the file name.
     */
    private void savePlaylistFile() {
        Intent svc = new Intent("com.mivorio.dev127586.app330167.Radio130961.PlaylistManager.action.SAVE", null, this, Radio130961_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130961_playlist.json");
        Radio130961_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent svc = new Intent("com.mivorio.dev127586.app330167.Radio130961.PlaylistManager.action.LOAD", null, this, Radio130961_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130961_playlist.json");
        svc.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svc);
    }

    // Hands the new playlist to the service, keeping the current track selected where possible.
    private void replaceServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Both callers set the playlist field to newPlaylist before calling, so this
                // checks the service's playlist against the new one; when they match, no track
                // index is carried over.
                if (!oldPlaylist.matches(playlist)) {
                    // A service playing some other playlist is left alone, and the method returns
                    // without handing over the new playlist.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The old current index is kept when its item is still the service's current
                    // item; otherwise the service's current item is searched in the new playlist,
                    // first by item and then by uri.
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try to reselect the current item in the new playlist.
                            trackIndex = newPlaylist.indexOf(currentItem);
                            // Example: the service plays uri U, which the new list holds at index
                            // 2, so the new playlist's current index becomes 2.
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state, so rows and saveListState
                // see the live state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the playlist's current index first, then sends a play request only if the adapter has
     * an item at that index and a service reference exists.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selected = adapter != null ? adapter.getItem(index) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleText makes the following syncWithService rewrite the title with the
            // new track's text.
            titleText = null;
            // audioService can still be set while unbound, after a disconnect or a stop; the play
            // intent is then also used to bind again, and onServiceConnected does the sync, hence
            // the early return.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncWithService();
        }
    }

    private void syncWithService() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when the title view has been dropped, so a title set
                // by a broadcast is not replaced on every sync.
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The updater reposts itself every second for as long as playback continues. A
                // chain already running is replaced, not doubled.
                if (audioService.isPlaying() && timeText != null) {
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Button states follow the service even when it has no track, shown then as 0:00.
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * With the menu item present the spinner is shown now and the pending flag cleared; otherwise
     * onCreateOptionsMenu applies it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // Show it once the menu item exists.
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    private SharedPreferences getAudioPreferences() {
        // Holds the PLAYLIST_MODE and REPEAT_MODE keys written by setShuffleMode and setRepeatMode
        // and read when a playlist is built or loaded.
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on both this playlist and the service's playlist, which can be two objects or
     * one, persists its name with a synchronous commit and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter, to the local playlist field, and to
     * preferences, where the manager receiver reads it back after a load or expand.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class, so the saved row is not shared with
        // other screens; with nothing saved the list scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Playback state and current index are saved only when a playlist exists;
                        // the list position is saved in any case.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Builds the "listening to" text for a track: title, optional details in parentheses, and the link if remote.
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // Example: title "Song", artist "A", empty album and year "1999" give "Song (A,
            // 1999)", followed by a space and the uri for a remote item, all inside the
            // listening_to string.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder details = new StringBuilder();
                    if (hasArtist) {
                        details.append(artist);
                    }
                    if (hasAlbum) {
                        if (details.length() > 0) {
                            details.append(", ");
                        }
                        details.append(album);
                    }
                    if (hasYear) {
                        if (details.length() > 0) {
                            details.append(", ");
                        }
                        details.append(year);
                    }
                    title = title + " (" + details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void setAsSound(int index, int type) {
        // Checks in order: storage mounted, a playlist, a valid index with an item, not a live
        // stream, and telephony for ringtones; each failure shows its own toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone service gets the item, the playlist folder and the
                    // RingtoneManager type, and reports back with the RINGTONE_SET or ERROR
                    // broadcasts that SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types map to names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code of the write-settings screen opened by
            // requestWriteSettingsPermission; if the grant now exists the stored kind and track
            // continue, otherwise both are cleared.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Remembers the sound kind and track before asking, because the answer arrives later in
     * onActivityResult, after the system settings screen returns.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showPermissionDialog uses this one listener for both buttons, so only the
                // positive button opens the write-settings screen for this package; anything else
                // clears the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev127586.app330167");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    /**
     * Second permission step: with storage write access the sound is set at once and the pending
     * values cleared; without it the request is made, and onRequestPermissionsResult finishes the
     * job.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            // The storage permission is needed before the SetRingtoneService can set the file as the sound.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then ask again.
                String message = getString(R.string.file_save_permission_request);
                // When the system says a rationale should be shown, the dialog explains and only
                // its OK button asks again, using pendingRequestCode, which still holds the sound
                // kind.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio130961.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The sound kind doubles as the permission request code, so
                // onRequestPermissionsResult can map 1, 2 or 3 back to a RingtoneManager type. The
                // track index waits in pendingTrackIndex meanwhile.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // The mapping 1 to ringtone, 2 to notification and 3 to alarm is the same one used by
            // the context-menu groups and onRequestPermissionsResult.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // All done with the pending request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] results) {
        // Example: a grant for request 2 sets the pending track as notification sound; an empty
        // results array, as for an interrupted request, sets nothing.
        switch (requestCode) {
            case 1: {
                if (results.length > 0 &&
                        results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (results.length > 0 &&
                        results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (results.length > 0 &&
                        results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // The pending values are cleared for every request code, including those passed on to
        // super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onOkClick,
                                      DialogInterface.OnCancelListener onCancel) {
        // The same click listener is used for the positive and negative buttons, so the listener
        // must check which button was pressed.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkClick)
                .setNegativeButton(android.R.string.cancel, onOkClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored, so callers can pass null to change a mode silently.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void updateControlButtons(boolean isPlaying) {

        // Only show the pause button when this playlist is the one playing.
        boolean isActuallyPlaying = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Play and pause are shown one at a time: pause only while this playlist is actually
        // playing, play otherwise; the stop button is not touched.
        if (playButton != null) {
            if (isActuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int action = view.getId();
        Intent intent;
        if (action == R.id.play) {
            // Play hands the service this playlist and requests the playlist's current index, or 0
            // when there is no playlist.
            if (audioService != null) {
                // Handle play
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio130961");
            }
        } else if (action == R.id.pause) {
            if (audioService != null) {
                // Handle pause
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (action == R.id.stop) {
            if (audioService != null) {
                // Handle stop
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (action == R.id.prev) {
            // Prev and next go through the service when it plays this playlist; otherwise only the
            // local selection moves and the rows are redrawn, and without a playlist an error
            // toast is shown.
            if (isPlayingPlaylist()) {
                // Handle prev
                intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Handle previous item
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Updates selection state of all entries.
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (action == R.id.next) {
            if (isPlayingPlaylist()) {
                // Handle next
                intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Handle next item from active playlist
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Updates selection state of all entries.
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (action == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
            // saved or current mode.
            Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (action == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
            // from OFF when there is no playlist.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs on a background thread and reconciles each playlist track's cache entry with the files
     * on disk and the service state; activity must be set before execute, and the result reports
     * whether any entry changed so the rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio130961 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Read once: the main thread replaces playlist on a load and nulls audioService in
            // onDestroy.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Nothing is checked without a playlist or a bound cache service; with no service only
            // the file checks run, in the second loop.
            if (playlist != null && activity.cacheService != null) {
                // When external storage is not mounted, no cache file counts as valid, so every
                // cached entry is marked uncached and every downloaded one reset.
                boolean streamEnabled = isExternalStorageMounted();
                boolean downloadEnabled = NetworkState.isOnline();
                if (audioService != null) {
                    boolean forService = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem =
                            forService ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per track, so a cancelled task stops at the
                        // next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached entry whose file has vanished, or whose file name is
                                // empty, is marked uncached.
                                if (cacheItem.cached) {
                                    // Make sure the cached file still exists (if not, clear cache state).
                                    boolean cacheFileValid = false;
                                    if (streamEnabled && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                cacheFileValid = true;
                                            }
                                        }
                                    }
                                    if (!cacheFileValid) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Make sure the cached file still exists (if not, clear cache state).
                                    boolean cacheFileValid = false;
                                    if (streamEnabled && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                cacheFileValid = true;
                                            }
                                        }
                                    }
                                    if (cacheFileValid) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued download is queued again while the network is online,
                                // but only for downloadable tracks that are not live streams.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!forService || !isCurrentItem) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (forService) {
                                // The service's current track is marked STREAMING or PLAYING while
                                // playing and PAUSED while paused; when stopped it keeps its entry
                                // state.
                                if (isCurrentItem) {
                                    // Make sure current item is marked as such.
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (audioService.isPaused()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queued downloads and playing
                    // states are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // Make sure the cached file still exists (if not, clear cache state).
                                    boolean cacheFileValid = false;
                                    if (streamEnabled && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                cacheFileValid = true;
                                            }
                                        }
                                    }
                                    if (!cacheFileValid) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Make sure the cached file still exists (if not, clear cache state).
                                    boolean cacheFileValid = false;
                                    if (streamEnabled && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                cacheFileValid = true;
                                            }
                                        }
                                    }
                                    if (cacheFileValid) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The rows are redrawn only when the task was not cancelled, something changed, and
            // the list view still exists.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
