/*
 * Shows a radio station list that plays through a bound audio service and mirrors that service's
 * state from local broadcasts. The list is either built directly from resource arrays or loaded,
 * expanded and saved by a separate playlist manager service; PlaylistManagerReceiver takes the
 * finished list and hands it to the audio service. onStart binds the audio and cache services and
 * registers three receivers; onStop saves the list, cancels the cache sync and undoes those
 * bindings and registrations, so the two methods must stay paired. A per-track context menu covers
 * track info, ringtone setting with its permission steps, sharing and cache downloads, and the
 * instance bundle carries dialog and refresh state across recreation.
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
 * The list adapter calls back into onTrackClick and onCreateTrackContextMenu, and the control
 * buttons call onClick. Playback commands go to AudioService as start-service intents, not as
 * direct method calls, except for setup calls such as setPlaylist, setAutoPlay and stop.
 */
public class Radio131196 extends MivorioActivity
        implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance; isParentReachable is its only caller
     * here and passes the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Set in onToolbarSwatchReady from a swatch other than -1 and used as the background of the
     * music controls panel.
     */
    private int toolbarSwatchColor;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText" and reapplied in onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED
     * branches compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Request code for the system write-settings screen that requestWriteSettingsPermission opens;
     * onActivityResult matches on it. The storage permission request uses the ringtone type (1 to
     * 3) as its code instead.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 50;
    /**
     * One file name serves the playlist manager's load, save and expand requests, and the reload
     * intent that is attached to cache-then-play downloads.
     */
    private static final String PLAYLIST_NAME = "Radio131196_playlist.json";
    /**
     * -1 means the color has not been read yet; onCreate fills it from AppInfo once, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;

    /**
     * Null until playbackConnection connects and null again after onDestroy, so every use checks
     * it first. onServiceDisconnected only clears serviceBound and leaves this reference in place.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. onStop also unbinds the cache connection when a bind was only
     * pending, because onStart issues both binds together.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TrackInfoLoader cacheListener;

    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: refreshList cancels the previous task before it starts a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    //Track info
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is non-null only between the context menu request
     * or a restore and showTrackInfo, resetTrackInfo or a cancel, and onSaveInstanceState stores
     * it so a recreated activity knows a lookup was running.
     */
    AudioItem trackInfoItem;
    /**
     * Holds a stream uri for isNewBadUrl; when it equals an item's uri, stream info is not
     * requested.
     */
    volatile String lastBadUrl;
    /**
     * These info strings fill the rows of track info dialog 2. onPrepareDialog hides a row whose
     * value is null or empty, and all of the strings go through the instance bundle.
     */
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view to store the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in dialog 2. It is saved while the dialog shows,
     * reapplied after layout in onPrepareDialog, and reset to 0 for newly fetched info.
     */
    int trackInfoScrollY;
    /**
     * Becomes true when showTrackInfo opens dialog 2 and false when the dialog's OK button or
     * cancel closes it; onPrepareDialog fills the dialog only while this is true.
     */
    boolean showingTrackInfo;

    /**
     * Can be replaced by the audio service's instance when both hold the same list, or by the
     * manager's shared playlist after a load or an expansion.
     */
    private Playlist playlist;
    /**
     * When true the list comes from the playlist manager (load, expand, save) and a refresh action
     * is offered; when false onCreate builds the list directly.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh creation that did not come from the notification. It is cleared by
     * onServiceConnected or refreshList once one of them has had the chance to start track 0.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    /**
     * Keeps the refresh item in the options menu; it is saved in the bundle so a recreated menu
     * still has the item.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the menu item existed.
     * onCreateOptionsMenu starts the animation once refreshMenuItem is found, and the flag goes
     * through the bundle.
     */
    private boolean startProgressPending;

    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is kept so that showToast replaces the text of the message already showing
     * instead of stacking new toasts.
     */
    private Toast toast = null;
    /**
     * Starting value used until applyThemeColor runs at the end of onCreate, which replaces it
     * only when a text color is passed in or a toolbar theme resolves.
     */
    private int themeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceStarting is set when a bind is issued and serviceBound when the connection arrives.
     * onStart skips binding if either is set, and onStop unbinds if either is set, then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Visibility the time view takes on the next blink tick; each tick applies it and then flips
     * it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; showTrackInfo and the
     * asset error path post through it to change dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index from the "AutoPlayTrack" extra, or -1 for none. It is consumed once by
     * onServiceConnected or refreshList, whichever runs when both the list and the service are
     * there.
     */
    private int autoPlayTrack = -1;
    /**
     * Track and ringtone type held across the permission dialogs and system screens; -1 means no
     * request is pending, and each cancel or result path resets both.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;

    /**
     * The time and title views are looked up lazily. onStop nulls trackTitleView and seekBar so
     * that they are found again, and a null trackTitleView makes updatePlaybackUi refresh the
     * title.
     */
    private TextView timeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Fixed switches that decide which entries onCreateTrackContextMenu adds and which context
     * actions onContextItemSelected carries out; shareMenuEnabled controls the toolbar share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    //Services
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs each time the audio service binds. It first refreshes the controls and then
        // reconciles playlists: when the service holds a non-empty list that is the same as this
        // one, the service's instance is adopted so that both share one current index; when the
        // service holds none or an empty list, this list is handed over. A different non-empty
        // list in the service is left in place.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the service; if
            // that reference is empty, audioService stays null and the later steps are skipped by
            // their null checks.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeShown();
            updatePlaybackUi();

            // When the service is paused on this list at connect time, the time starts blinking,
            // as it does for a Paused broadcast.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist sharedPlaylist = audioService.getPlaylist();
                if (sharedPlaylist != null && sharedPlaylist.size() != 0) {
                    //Use the service's copy of the playlist if it is the same list
                    if (playlist.isSameAs(sharedPlaylist)) {
                        playlist = sharedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(sharedPlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // Playback may start only when the service is idle for this list. For example, a
                // service paused on another list counts as idle, but a service paused on this list
                // does not, because that pause belongs to this user's list.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A requested track takes precedence over the plain auto-start. Both flags are
                // cleared even when nothing is played, so a later refreshList cannot start
                // playback a second time.
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (idle)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache service is given its index and cache file names on every connection, before
        // any sync or download request uses it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setCacheFile("Radio131196_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
            isCacheEnabled();
        }
    };

    //Toggles the time display on every tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the time view and then flips the flag, so the time alternates
        // between visible and invisible. The blinker is started on Paused and stopped on the other
        // states and in onStop.
        @Override
        public void run() {
            if (timeView != null) {
                if (timeBlinkVisible)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the position every second while the service is playing. The runnable reposts
     * itself on the seek bar when one exists and on the time view otherwise, and it stops posting
     * once the service is no longer playing. A position of -1 shows "0:00", for example before any
     * track is loaded.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    isTimeShown();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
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
     * True only for MEDIA_MOUNTED; a read-only or missing card reports a different state and gives
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Fixed feature switch: the seek bar is not shown on this screen, so the progress code mostly
     * takes its time-view-only branches.
     */
    private static boolean isSeekBarShown() {
        return false;
    }

    /**
     * Fixed switch that always returns true. The calls to it here discard the result, so the time
     * view's visibility is decided elsewhere.
     */
    private static boolean isTimeShown() {
        return true;
    }

    private static boolean isNowPlayingShown() {
        return true;
    }

    /**
     * Always false. onServiceConnected passes it to setAutoPlay, so the audio service is set not
     * to auto-play on connection.
     */
    private static boolean isCacheEnabled() {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is expected to set the content view (through setContentView below) and
        // the toolbar during this call, because the view lookups that follow depend on it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131196_activity_title);

        ViewStub vs = findViewById(R.id.music_controls);
        // Fills the controls placeholder with the radio controls layout. If inflation returns no
        // view, the stub is hidden so that the slot takes no space.
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null)
                vs.setVisibility(View.GONE);
        }

        // Each button is looked up only if it has not been found yet and is wired to onClick; a
        // layout without one of these buttons simply leaves it null.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per instance; -1 marks an unread color.
        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        // Local copies of the restored flags; the playlist load below uses them to decide how old
        // a cached list may be.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        //Restore the track info and other state from the saved instance state.
        if (savedInstanceState != null) {
            // Every key read here is written by onSaveInstanceState under the same name, so a
            // rename has to change both methods.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was running when the activity was destroyed.
            gettingTrackInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title from the saved text so that it shows before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean backFromNotification = false;
        if (getIntent() != null) {
            // A recreated activity has already played the requested track.
            if (savedInstanceState == null)
                autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);
            // On a fresh creation the auto-play index is read from the launching intent; on
            // recreation it is not read again. Arriving from the notification suppresses the
            // auto-start of track 0.
            backFromNotification = getIntent().getBooleanExtra("fromNotification", false);
        }

        //Only auto-start playing on a fresh start that didn't come from the notification
        autoPlayOnStart = (savedInstanceState == null) && !backFromNotification;

        // Starts a load or builds the list only when the manager is not already loading. Otherwise
        // the result will arrive through PlaylistManagerReceiver, and only the refresh flags and
        // the animation are restored here.
        if (!Radio131196_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131196_track_types, R.array.Radio131196_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                //Reload the list from the cache file regardless of its age while track info is involved
                long maxAge;
                // While track info is shown or being fetched, a max age of 0 is passed instead of
                // 86400000 ms (24 hours). For example, a fresh start with no dialog allows a saved
                // list up to one day old.
                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0;
                else
                    maxAge = 86400000;
                loadPlaylist(maxAge);
            }
            else {
                // A list that cannot be expanded is built here from the four resource arrays, with
                // the saved shuffle mode and repeat turned off, and refreshList then attaches it
                // to the adapter and may auto-play.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio131196/radio_playlist_38";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Radio131196_track_files,
                        R.array.Radio131196_track_titles,
                        R.array.Radio131196_track_descriptions,
                        R.array.Radio131196_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getPlaylistMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131196_track_types, R.array.Radio131196_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio131196_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        //Adjust the stream volume from the hardware keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //Save current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the display rotation at creation time in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();

        //Fallback colors
        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            //Style the controls panel to match the toolbar
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarSwatchColor);
        }
        //Style the other toolbar elements to be readable
        applyThemeColor(textColor);
    }

    /**
     * Picks the text color for the control icons and labels. A passed color wins; otherwise the
     * text color of the toolbar theme is used when that theme attribute resolves to a non-zero id,
     * and otherwise the previous themeColor stays. The icons are tinted with SRC_IN, so their
     * shapes keep their alpha and take the color.
     */
    private void applyThemeColor(int textColor) {
        //Save the text color from the toolbar
        if (textColor != -1)
            this.themeColor = textColor;
        else {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int theTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.themeColor = theTextColor;
            }
        }

        toolbarTextColor = themeColor;
        // toolbarTextColor gets the toolbar theme's accent, with themeColor as the fallback passed
        // to ThemeUtils. It does not feed the tinting below.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int color = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
            toolbarTextColor = color;
        }

        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);

        imageView = findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131196_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Finds the time view on first use and caches it. The blinker and the progress updater use the
     * same cached field, so they act on this view too.
     */
    private void setTimeText(String timeText) {
        if (timeView == null)
            timeView = findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(timeText);
    }

    /**
     * statusText is set before the view lookup, so the text is kept for the bundle even when the
     * title view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        //Bind to audio service if we aren't already connected.
        if (!serviceBound && !serviceStarting) {
            // Both services are bound in this one branch, so the cache service is bound only when
            // the playback service is also being bound. The start action and the player type extra
            // go with the playback bind.
            serviceStarting = true;

            Intent notificationIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            notificationIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(notificationIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so a stop followed by a start registers each receiver exactly once.
        // They are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            //Create and register the local broadcast receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Has an effect only if the service is already bound and playing this list; otherwise the
        // service connection refreshes the controls.
        updatePlaybackUi();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio131196_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Captured before the flags are reset, so the cache connection is also released when only
        // a pending bind was issued, since onStart issues both binds together.
        boolean bindWasStarted = serviceStarting;
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound || bindWasStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress updates and the blink stop here; onStart and the service connection
        // start them again.
        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);
        // The blink is stopped here; a Paused broadcast or a reconnect starts it again.
        blinker.stop();

        // Nulling these forces the views to be looked up again, and the null title view makes the
        // next updatePlaybackUi write the now-playing text.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio131196_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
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
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the OK button and cancelling clear showingTrackInfo, so a recreated
                // activity does not refill the dialog.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the lookup and removes dialog 3, so the
                // next showDialog(3) builds a new one and onPrepareDialog starts a new task.
                // Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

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
            case 2 : {
                /* Prepare the track info dialog */
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The restore is posted to the scroll view so that it runs after
                            // layout; before layout the content has no height and the scroll would
                            // be lost.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, Radio131196.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                /* Prepare the get track info dialog */
                final AudioItem item = trackInfoItem;
                // Picks the lookup by item type. A live stream is queried with StreamStatusTask
                // only when its uri differs from lastBadUrl, and otherwise empty info is shown at
                // once; an asset is read by AssetInfoTask from an opened file descriptor; any
                // other item goes to StreamInfoTask with its uri. Each task reports back through a
                // callback that holds this activity and the item.
                if (item != null) {
                    // Stream info is requested only when the uri differs from lastBadUrl;
                    // otherwise empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.uri)) {
                            trackInfoItem = item;
                            StreamStatusTask.DownloadListener streamCallback = new Radio131196DownloadListener(this, item);
                            StreamStatusTask task = new StreamStatusTask(streamCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else  {
                        trackInfoItem = item;
                        InfoCallback cb = new Radio131196InfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(cb);
                            trackInfoTask = task;
                            try {
                                // An asset path is prefixed with the playlist folder when that
                                // folder is non-empty. For example, folder "radio" and uri "a.mp3"
                                // open "radio/a.mp3".
                                String filename = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path))
                                    filename = path + "/" + filename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Radio131196ShowInfoRunnable(this, item));
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(cb);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to look up, for example when the item was not restored, an
                    // error runnable is posted in place of a lookup.
                    if (handler != null)
                        handler.post(new Radio131196ErrorRunnable(this));
                }

                break;
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.refresh: {
                // A refresh saves the list position and then rebuilds the list from resources
                // through the manager; the refresh animation runs until the manager reports back.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio131196");
                return true;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }

            case R.id.share: {
                // The share text comes from the first source that has something: the service's
                // now-playing text (ignoring the no_track placeholder) followed by the uri for a
                // remote item, then the playlist's current item, and otherwise the app name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowTitle = audioService.getNowPlayingText();
                    if (nowTitle != null && nowTitle.length() > 0 && !nowTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, nowTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " " + currentItem.uri;
                        else
                            nowPlayingText = currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                return true;
            }

            case R.id.stop: {
                // Stop goes through the service's stop action intent; it does nothing while the
                // service is unbound.
                if (audioService != null) {
                    Intent notificationIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(notificationIntent);
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Sets the shuffle mode on this list and on the service's list, which may be a separate
     * instance. It then stores the mode name under PLAYLIST_MODE with a synchronous commit, and
     * shows the message only when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist sharedPlaylist;
        if (audioService != null)
            sharedPlaylist = audioService.getPlaylist();
        else
            sharedPlaylist = null;
        if (sharedPlaylist != null)
            sharedPlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private SharedPreferences getAudioPreferences() {
        // Preferences shared by the shuffle and repeat settings; the list position goes to the
        // activity's own preferences instead.
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in this order: the saved preference, then this playlist, then the
     * service, and finally SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
     * valueOf throw an IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }


    /**
     * Updates the title, time and buttons only while the service is playing this list. The title
     * is rewritten only when the cached title view is null, which is the case after onStop or
     * playTrack.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Any queued update is removed before posting, so repeated calls keep a single
                    // one-second update chain instead of adding new ones.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }


    /**
     * Main gate for the UI: broadcasts and controls are acted on only when the service's list is
     * the same as this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * Shows exactly one of play or pause when both buttons exist: pause while this list is
     * playing, and play in every other case, including when another list is playing.
     */
    private void updateControls(boolean isPlaying) {
        boolean playingList = false;
        if (isPlaying && isPlayingPlaylist())
            playingList = true;
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playingList) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * If the menu has not been built yet, the request is kept in startProgressPending, and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
            startProgressPending = true;
    }

    private void stopRefreshAnimation() {
        // Always clears the pending flag, so a stop that arrives before the menu exists also
        // cancels the deferred start.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    //Plays the selected track from the current playlist
    private void playTrack(int trackIndex) {
        // The playlist index moves first. If the adapter has no item at that index, the method
        // returns without playing, and the index stays moved.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        if (item == null)
            return;

        if (audioService != null) {
            // The service gets this list with auto-play off, and playback starts through the play
            // action carrying the track index. The null title view makes the next updatePlaybackUi
            // show the new track's title.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent notificationIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            notificationIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
            startService(notificationIntent);
            trackTitleView = null;

            if (!serviceBound) {
                //Bind so we can receive service callbacks
                serviceStarting = true;
                // If the service is not bound yet, the same play intent is used to bind, so that
                // onServiceConnected refreshes the controls when the connection arrives.
                this.bindService(notificationIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio131196");
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        // Play sends the list's current index, or 0 when there is no list, together with the
        // player type.
        if (id == R.id.play) {
            if (audioService != null) {
                //Hook up the playlist and player type to the service
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent notificationIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                notificationIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                notificationIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                startService(notificationIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio131196");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent notificationIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(notificationIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent notificationIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(notificationIntent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only when it is playing this list. Otherwise
            // only the list's own cursor moves and the rows are redrawn, and without a list an
            // error toast is shown.
            if (isPlayingPlaylist()) {
                Intent notificationIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(notificationIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent notificationIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(notificationIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator flips between SEQUENTIAL and SHUFFLE based on the resolved
            // mode, so a SHUFFLE preference turns into SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a
            // missing playlist counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
     * Sets the repeat mode on the service and the list and stores its name under REPEAT_MODE.
     * PlaylistManagerReceiver reads that key back after each load or expansion.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message) {
        // Empty and null messages are ignored; the toast is created once and its text is replaced
        // on later calls.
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


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised before the base class keeps its instance, and onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    private boolean isNewBadUrl(String url) {
        // A null uri gives false, so no stream lookup runs for it. For example, with lastBadUrl
        // "x", uri "y" gives true and uri "x" gives false.
        return url != null && !url.equals(lastBadUrl);
    }

    /** The lookup is over: the task and its item are dropped, as showTrackInfo does. */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Newly fetched info shows from its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The task and item are dropped on the caller's thread at once, while the dialog changes
        // are posted to the main thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never show together.
                    removeDialog(3);

                    String htmlText = "";
                    // Empty info is detected by identity with StreamInfo.empty(). Full info puts
                    // the song title under the station title after two line breaks, and builds a
                    // status block from the listener counts and the bitrate. A status of 0 reads
                    // as offline and any other value as online.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0 ? item.title + separator + separator + streamInfo.getSongTitle() : item.title);
                        String status = Radio131196.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        htmlText = status + separator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = htmlText;
                    // Artist, album and year are cleared so that their rows hide. The description
                    // comes from the item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    //Checks whether the cache file for an item still exists on the device
    private boolean cachedFileExists(String cacheFile) {
        // False when the cache service is unbound or the name is null or empty. Otherwise the
        // service maps the name to a path, which is checked on disk.
        return audioCacheService != null && cacheFile != null && cacheFile.length() > 0
                && new File(audioCacheService.getFilePath(cacheFile)).exists();
    }


    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * The pending values are stored first so that the rationale dialog and
     * onRequestPermissionsResult can use or clear them. The ringtone type doubles as the
     * permission request code. With the storage permission already granted, the item is set at
     * once and both pending values are reset.
     */
    private void setAudioWithPermission(final int toType, final int index) {
        pendingRingtoneType = toType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request is made only after OK. The negative
            // button, any other button and cancelling all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio131196.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE : {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        toType);
            }
        }
        else {
            switch (toType) {
                // Maps the menu type to a RingtoneManager type: 1 is ringtone, 2 is notification
                // and 3 is alarm; other values do nothing.
                case 1: setAsRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(index, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Checks run in order: mounted storage, a playlist, a valid index, an item that is not a live
     * stream, and, for a phone ringtone, a device with a phone. The first failure shows a toast
     * and stops; otherwise the item, its folder and the type are sent to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(index))
            audioItem = playlist.getItem(index);
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share the one listener, which tells them apart by the button argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value; setAsRingtone passes only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }


    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        if (audioItem != null && !audioItem.type.isStream()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download);
            menu.add(12, index, 0, R.string.audio_context_menu_queue_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, index, 0, R.string.audio_context_menu_cache_priority);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index written by onCreateTrackContextMenu; -1 belongs to some
        // other menu and goes to the base class.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 records the item and opens progress dialog 3, whose preparation starts the
        // lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
            case 1: {
                // Ringtone, notification and alarm first need the write-settings access, asked for
                // through a system screen, and then the storage permission through
                // setAudioWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            case 4: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlaying(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            //Cache the selected track and play it when done
            case 11: {
                // Builds a play intent for this track, playlist and manager, plus a pending reload
                // of the saved list, and asks the cache to download the track and start that
                // intent when it finishes. Each PendingIntent gets its own request code from
                // RequestCodes.next(), because intents that differ only in extras would otherwise
                // match and replace one another.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist activePlaylist = playlist;
                        String title = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (activePlaylist != null)
                            autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", activePlaylist.id);
                        autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio131196_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                        Intent loadIntent = Radio131196_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                        autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayPending = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                        if (autoPlayPending != null) {
                            // When bound, the cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayPending);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", autoPlayPending);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio131196");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            //Download the selected track to the device
            case 12: {
                // Queues a download without playback, either through the bound service or through
                // a DOWNLOAD intent with autoplay off.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent2 = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                            intent2.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);

                            startService(intent2);
                        }
                        else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; when it is unbound, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Plays the indexed track as a tap on the row would, and logs the same analytics
                // event.
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio131196");
                break;
            }

            case 16: {
                // Pause and stop act only when the service is playing this list and the index is
                // its current track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent notificationIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(notificationIntent);
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent notificationIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(notificationIntent);
                }
                break;
            }

            //Stop the track if it is playing and remove it from the device
            case 18: {
                // Sets the track's cache priority to 0, and stops playback first when the track is
                // the one playing. The rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (audioCacheService != null)
                            audioCacheService.setPriority(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPriority(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            //Remove the track from the device
            case 19: {
                // Removes the downloaded file, either through the bound service or through a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent2 = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);

                            startService(intent2);
                        }
                        else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts and then appends the uri for a
     * remote item. For example, title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)". Without a title, the uri alone is used. An empty result stays empty instead of being
     * wrapped in listening_to, so callers can fall back to the app name.
     */
    private String buildNowPlaying(AudioItem audioItem) {
        String playingText = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    playingText = text + " (";
                    if (hasArtist) {
                        playingText += artist;
                        if (hasAlbum)
                            playingText += ", " + album;
                        if (hasYear)
                            playingText += ", " + year;
                    }
                    else if (hasAlbum) {
                        playingText += album;
                        if (hasYear)
                            playingText += ", " + year;
                    }
                    else if (hasYear)
                        playingText += year;

                    playingText += ")";
                }
                else
                    playingText = text;

                if (audioItem.isRemote()) {
                    if (playingText.length() > 0)
                        playingText += " ";
                    playingText += audioItem.uri;
                }
            }
            else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0)
                    playingText = audioItem.uri;
            }
        }
        return playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
    }

    /**
     * Opens the system write-settings screen for this package; the result comes back to
     * onActivityResult under REQUEST_WRITE_EXTERNAL_STORAGE.
     */
    private void requestWriteSettingsPermission(final int toType, final int index) {
        pendingRingtoneType = toType;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                                startActivityForResult(intent, REQUEST_WRITE_EXTERNAL_STORAGE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE : {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    private boolean canWriteSettings() {
        // Before API level 23 no separate grant exists, so access counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, a pending request goes back into setAudioWithPermission,
        // which still has to check the storage permission; without write access the request is
        // dropped.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    setAudioWithPermission(pendingRingtoneType, pendingTrackIndex);
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as a
        // device without one.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    private void restoreScrollPosition() {
        // Scrolls to the index saved by saveListState, or to 0 if none was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int scrollIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(scrollIndex);
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (for example an empty list) stored as
     * 0, along with the list's player state and current track, in the activity's own preferences.
     */
    private void saveListState() {
        LinearLayoutManager linearLayoutManager = layoutManager;
        if (linearLayoutManager != null) {
            //Save the position so that we can reset the list to it when we restart
            int listIndex = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    //Hands a newly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The callers assign playlist before this call, so playlist and newPlaylist are the same
        // object here. When the service's list does not match it and is not the same list either,
        // the service is left alone. Otherwise the service's current item is looked up in the new
        // list, first by item and then by uri, unless the old index still points at that item. The
        // index is applied only when it is valid, and the service's state is copied to the new
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentTrack = -1;
                    }
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Mirrors the service's broadcasts in the controls, but only while the service is playing this
     * list; broadcasts about other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String newStateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it must hold the exact name of a
                // PlaybackState constant.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);

                switch (newState) {
                    // Preparing and Playing show pause, stop the blink and leave the time visible.
                    // Preparing also resets the time to "0:00" and shows the new title, while
                    // Playing restarts the progress updates through updatePlaybackUi.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updateControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;
                    }

                    // Stopped resets the position, shows play and blanks the title unless it
                    // already reads no_track.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        isSeekBarShown();
                        isTimeShown();
                        updatePlaybackUi();

                        updateControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused shows play and starts the blink, which continues until the next state
                    // change or onStop.
                    case Paused: {
                        updateControls(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change so that each row's indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast, with a default of 0, rather than from
                    // a query to the service.
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    isTimeShown();
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingShown();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // the service is stopped is blanked, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is accepted without any change; ERROR replaces the title with its
                // message when one is given.
                String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }


    /**
     * Brings the cache index in line with the files on disk and the player state, away from the
     * main thread. activity must be set before execute, as refreshList does; the result tells
     * onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131196 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and service are read once, so the loop works on the values that were
            // current when the task started.
            Playlist activePlaylist = activity.playlist;
            AudioService activeService = activity.audioService;
            boolean listRefreshRequired = false;

            if (activePlaylist != null && activity.audioCacheService != null) {
                // Unmounted storage counts as missing files, and being offline stops re-queueing
                // downloads.
                boolean allowPrecaching = isExternalStorageMounted();
                boolean allowDownloading = NetworkState.isOnline();

                if (activeService != null) {
                    boolean playerRunning = activePlaylist.isSameAs(activeService.getPlaylist());
                    // thisIsCurrentTrack is used below only together with playerRunning, so when
                    // the service plays another list no row takes its state from playback.
                    AudioItem currentTrack = playerRunning ? activeService.getCurrentItem() : AudioItem.empty();

                    int filesCount = activePlaylist.size();

                    // The loop checks for cancellation before each item, so a cancel from
                    // refreshList or onStop stops it between items.
                    for (int i = 0; i < filesCount && !isCancelled(); i++) {
                        AudioItem audioItem = activePlaylist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String filename = audioItem.uri;

                        boolean thisIsCurrentTrack = audioItem.isSameAs(currentTrack);

                        if (activity.audioCacheService.isTracked(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);

                            // A pinned entry stays pinned only while storage is mounted and its
                            // cached file still exists.
                            if (cacheItem.cached) {
                                //Unpin the item if its cached file is gone
                                if (!(allowPrecaching && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setCached(filename, false);
                                    listRefreshRequired = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowPrecaching && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setCached(filename, true);
                                else
                                    activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                listRefreshRequired = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items are queued again only while online. A row still marked
                            // playing or streaming that is not the current track of this list is
                            // set to STOPPED.
                            if (allowDownloading && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playerRunning || !thisIsCurrentTrack)) {
                                activity.audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                listRefreshRequired = true;
                            }
                        }

                        // The current track's state follows the player: STREAMING or PLAYING while
                        // playing, depending on isStreaming, and PAUSED while paused.
                        if (playerRunning && thisIsCurrentTrack) {
                            if (activeService.isPlaying()) {
                                activity.audioCacheService.setState(filename,
                                        activeService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                listRefreshRequired = true;
                            }
                            else if (activeService.isPaused()) {
                                activity.audioCacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                listRefreshRequired = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the pinned and downloaded entries are
                    // checked against their files.
                    int filesCount = activePlaylist.size();

                    for (int i = 0; i < filesCount && !isCancelled(); i++) {
                        AudioItem audioItem = activePlaylist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String filename = audioItem.uri;
                        if (activity.audioCacheService.isTracked(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                            if (cacheItem.cached) {
                                if (allowPrecaching && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setCached(filename, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (allowPrecaching && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setCached(filename, true);
                                else
                                    activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                            }
                            listRefreshRequired = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed to Boolean, which onPostExecute unboxes.
            return listRefreshRequired;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Takes the manager's results. A loaded or expanded list replaces this one with the repeat and
     * shuffle modes reapplied, is synced to the service and is shown. A list that fails to load is
     * expanded from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service gets the new list only if it
                // had none or was holding the old one.
                boolean resume = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Repeat comes from the saved mode (OFF when none is saved) after a load or an
                // expansion; shuffle comes from getPlaylistMode.
                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();

                // The manager hands the list over through a static shared field, so a null means
                // no list is available and nothing changes.
                Playlist retrievedPlaylist = Radio131196_PlaylistManager.getSharedPlaylist();
                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // The loaded list is saved again through the manager.
                    savePlaylist();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarShown();
                    isTimeShown();
                    updatePlaybackUi();

                    // As in onServiceConnected, a service paused on this list makes the time
                    // blink.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except for the save, because the expand request already
                // asks the manager to save after expanding.
                boolean resume = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();

                Playlist retrievedPlaylist = Radio131196_PlaylistManager.getSharedPlaylist();
                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                // The refresh animation stops once an expansion finishes, even when no list came
                // back.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only ERROR_EXPANDING is acted on, by stopping the refresh
                // animation. The status must be the exact name of a PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Attaches the current list, creating the adapter with the radio row layout the first time and
     * swapping lists later. It then restores the scroll, restarts the cache sync and may
     * auto-play. The auto-play step runs only when both the list and the service exist; otherwise
     * the flags wait for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131196);
            recyclerView.setAdapter(newAdapter);
        }
        else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Any previous sync is cancelled so that only one task updates the cache entries.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();

        if (playlist != null && audioService != null) {
            // A requested track plays once, and only when the service is stopped or paused on
            // another list; the index is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean resume = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !resume))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-start nothing more happens; otherwise track 0 plays under
                // the same idle rule, and the flag is cleared.
                if (!autoPlayOnStart)
                    return;

                boolean resume = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !resume))
                {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * The list is placed in the manager's shared field before the service starts, because the
     * manager reads it from there; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.action.SAVE", null, this, Radio131196_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);

        Radio131196_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }


    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a saved file older than
     * maxAgeMillis is expected to count as not loaded.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.action.LOAD", null, this, Radio131196_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Shares an empty list shell with the saved shuffle mode and repeat off, and passes the
     * resource array ids so that the manager fills the list and saves it. The refresh animation
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131196_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio131196/radio_playlist_38";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio131196_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131196_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131196_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131196_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131196_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }
}
