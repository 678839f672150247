/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, skip and rewind requests to a bound AudioService
 * as intents. Playback changes come back as local broadcasts, which update the title, the elapsed
 * time, the play and pause buttons, and a time label that blinks while paused. Loading and
 * expanding the playlist happen in Radio113706_PlaylistManager, which passes its result through a
 * static current playlist and announces it with LOADED or EXPANDED broadcasts. A bound
 * AudioCacheService and a background TrackCacheSyncTask keep each row's cache state in step with
 * storage and playback, while track context menus lead to track info dialogs, sharing, downloads
 * and ringtone setting. Binding and receiver registration happen in onStart and are undone in
 * onStop, so the service references may be null at many points.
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

public class Radio113706 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * True while the track info dialog (id 2) should be on screen. OK and cancel clear it. It is
     * saved and restored with the instance state, and when it is true at creation the playlist is
     * loaded with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the view only while the dialog is showing, and onPrepareDialog reapplies it. Each fresh
     * result resets it to 0 so new text starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the fields last filled by fillTrackInfo, and onPrepareDialog
     * shows them. A null or empty value hides that field's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup dialog 3 is running or about to run. A non-null value is saved as
     * GettingTrackInfo, and onCreate treats its presence as a lookup that was still in progress.
     */
    AudioItem trackItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can stop it. It is
     * set to null whenever a result arrives or the lookup is dropped.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri that differsFromLastBad compares against; a live stream whose uri equals it gets no
     * network lookup. It is saved and restored under the LastBad7Html key, and volatile makes a
     * write on one thread visible to reads on another.
     */
    volatile String lastBadUrl;
    private static boolean enabled = true;

    /**
     * -1 means not yet filled. onCreate fills it once, and the fallback share text passes it to
     * AppInfo.getAppName.
     */
    int appId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It survives
     * recreation through the StatusText key, and the Stopped and now-playing handlers compare it
     * with the no_track string.
     */
    private String statusText;
    /**
     * Pending ringtone request, carried across the permission dialogs, the system settings screen
     * and the permission callback. It holds the request code (1 ringtone, 2 notification, 3
     * alarm), while pendingRingtoneType holds the track index passed in. -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the last one instead of
     * stacking another.
     */
    private Toast toast = null;
    /**
     * Starting tint for the control icons and texts, used until applyTheme replaces it from the
     * toolbar theme or the palette.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Palette background most recently applied to the controls bar.
     */
    private int toolbarColor;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called. onStop unbinds when either is set, so a bind still waiting
     * for its connection is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context menu entries are added and whether their handlers act. The
     * three ringtone flags also gate the permission flow.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu expands it then. It is saved under StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * Start track 0 once both the playlist and the service are ready. It is true only on a fresh
     * launch that did not come from the notification, and it is cleared after the first attempt so
     * later reconnects do not restart playback.
     */
    private boolean autoPlayFirst;
    /**
     * Visibility that the next blinker tick applies to the time label; each tick applies it and
     * then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Track index requested by the launching intent, or -1 for none. It wins over autoPlayFirst
     * and is cleared once used.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper. Dialog
     * swaps are posted through it so they run after the current dialog callback returns.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of dialog 2. It is inflated once in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState, and it stays null until that dialog is first
     * created.
     */
    private View trackInfoView;
    /**
     * Playlist shown by this screen. It can be swapped for the service's own instance when both
     * describe the same list, or for one delivered by the playlist manager.
     */
    private Playlist playlist;
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that reconciles cache states. Only one is kept: starting a new one cancels
     * the old.
     */
    private TrackCacheSyncTask cacheTask;
    /**
     * The views below are looked up lazily. trackTitle doubles as a flag: playTrack and onStop set
     * it to null, and updateNowPlaying then rewrites the title from the service while
     * setTrackTitle looks the view up again.
     */
    private TextView timeCurrent;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitle;
    /**
     * Refresh menu item, held only while the menu keeps it. showRefreshButton and
     * hideRefreshButton expand and collapse its action view.
     */
    private MenuItem refreshItem;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Same pair as serviceBound and serviceBindRequested, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Audio service connection. On connect it adopts or seeds the playlist, syncs the title and
     * blink state, and runs any pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. audioService may still be null after
            // get(), so the steps below check it.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Runs first so the title, time and play buttons reflect the service before any
            // playlist change.
            updateNowPlaying();
            // A service paused on this same playlist brings back the blinking time label that
            // marks a pause.
            if (audioService != null
                    && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets this screen's playlist, with auto play off so that
                // handing it over starts nothing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // requested track takes priority
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Track 0 starts only when nothing is in progress for this list, meaning the
                    // service is stopped or is paused on another playlist. A pause on this list is
                    // left alone so the user's position is kept.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    // Cleared even when nothing started, so a later reconnect does not try again.
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops. onStart rebinds when both this and serviceBindRequested are
            // false.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Right after connecting, the cache service is given its index file and this screen's
            // state file, before any row asks it for cache entries.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            String indexName = "audio_cache.dat";
            audioCacheService.setIndexFile(indexName);
            String stateName = "Radio113706_cache.dat";
            audioCacheService.setCacheFile(stateName);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
    /**
     * Each tick shows or hides the time label in turn. startBlinking runs it while paused, and
     * stopBlinking ends it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service. It reposts itself after 1000 ms
     * only while the service is playing, so the loop ends on its own once playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position: the bar gets -1 and the label reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A background of -1 means the palette gave none, so the bar keeps its color. The foreground
     * goes to applyTheme, where -1 selects the theme's text color instead.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foreground);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113706_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Empty override, so the superclass version does not run when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and the list and restores saved state. It then chooses how the playlist
     * is obtained: loaded from file, built from resources, or awaited from a manager already at
     * work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here, before onStart registers the local receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113706_activity_title);

        // The controls are inflated from radio_controls into the stub. NO_ID as the inflated id
        // makes the inflated root keep its own id from the layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it has not been found yet, and its clicks go to
        // onClick.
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAccentColor(this);
        }

        // True when a track info lookup was in progress at save time; it makes the playlist load
        // use a maximum age of 0.
        boolean oldIsLoading = false;
        // The keys read here match those written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            oldIsLoading = trackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The intent extra is honored only on a fresh start. A recreated activity keeps -1, so
            // a rotation does not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the notification gives false, and so does any recreation;
        // only a fresh normal launch gives true.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the playlist manager is idle, the playlist is loaded or built here. When the
        // manager is busy, its broadcast delivers the playlist later.
        if (!Radio113706_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio113706_track_types,
                    R.array.Radio113706_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is one day, so a saved playlist file up to a day old is accepted
                // unless a lookup or the info dialog was in progress.
                long maxAgeMilliSeconds = 86400000L;
                if (oldIsLoading || showingTrackInfo) {
                    maxAgeMilliSeconds = 0;
                }
                loadPlaylist(maxAgeMilliSeconds);
            } else {
                // A playlist that needs no expansion is built straight from the resource arrays,
                // with the saved shuffle mode and repeat off, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio113706/radio_playlist_19";
                expander = expander.addTracks(this,
                        R.array.Radio113706_track_files,
                        R.array.Radio113706_track_titles,
                        R.array.Radio113706_track_descriptions,
                        R.array.Radio113706_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio113706_track_types, R.array.Radio113706_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion that is already running keeps the refresh spinner showing, deferred
            // until the menu exists if needed.
            if (Radio113706_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // So volume buttons work
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyTheme for the toolbar theme's colors; a later palette result replaces them.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load refills the same ad container that onCreate filled.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs: 2 is the track info alert and 3 is the progress dialog shown while info is
     * fetched. Each is created once, then filled or started in onPrepareDialog every time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialog) {
        Dialog d;
        switch (dialog) {
            case 2: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the fields
                // and the scroll view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Dismissing by OK or by cancel both end the showing
                                        // state, so a later recreation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                d = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the lookup, forgets its item and discards the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                d = super.onCreateDialog(dialog);
            }
        }
        return d;
    }

    /**
     * Dialog 2 is filled from the stored trackInfo fields. Dialog 3 starts the lookup for
     * trackItem, or hands over to dialog 2 when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Artist, album, year, stream status and description follow one pattern. Heading,
                // divider and text become visible together when the value is non-empty and are all
                // set to GONE otherwise, so no empty section is left behind.
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out. It is
                        // reapplied only when a description is present.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Kept in a final local so the task setup below uses one item even if trackItem
            // changes.
            final AudioItem item = trackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // differsFromLastBad compares the item's uri with lastBadUrl. When they are
                    // equal, no network lookup is made and the dialog opens with empty stream
                    // info.
                    if (differsFromLastBad(item.uri)) {
                        // Live streams use a StreamStatusTask whose listener is bound to this
                        // activity and this item.
                        trackItem = item;
                        Radio113706TrackDownloadListener callback = new Radio113706TrackDownloadListener(this, item);
                        StreamStatusTask streamInfoTask2 = new StreamStatusTask(callback);
                        trackInfoTask = streamInfoTask2;
                        streamInfoTask2.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Non-live items use a Radio113706TrackInfoListener. Assets are read through a
                    // file descriptor, and anything else by its uri.
                    trackItem = item;
                    Radio113706TrackInfoListener callback = new Radio113706TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // The asset path is the playlist folder plus the file name when the
                            // folder is non-empty. Example: folder music and uri a.mp3 give
                            // music/a.mp3, and no folder gives a.mp3.
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String objectName =
                                    folder != null && !"".equals(folder)
                                            ? folder + "/" + fileName
                                            : fileName;
                            task.execute(getAssets().openFd(objectName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything that is not an asset is looked up by its uri with a
                        // StreamInfoTask.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is swapped for the info dialog with
                // the stored fields. The swap is posted so it happens after this prepare returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @SuppressWarnings("deprecation")
                        public void run() {
                            removeDialog(3);
                            showDialog(2);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share and refresh are kept or removed for each instance, and a spinner request made before
     * the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share is forced into the toolbar with its own icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // With refresh kept, refreshItem is stored so the spinner can be expanded. Without it,
        // refreshItem is nulled, so showRefreshButton only records a pending request.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Menu actions. Items that leave handled false also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expanding, and updateAdapter returns the
                // list to it when the new playlist is shown.
                saveScroll();
                refreshPlaylist();
                handled = true;
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio113706");
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle items change and save the mode without a toast and leave handled false.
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
            // Repeat items need a playlist; without one they go to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                }
                break;
            }
            // Share text, in order of preference: the service's now-playing text followed by the
            // uri of a remote track, then the local playlist's current item, then the app name.
            // Example: service text Song for a remote item gives the listening_to text for Song, a
            // space and the uri.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying =
                                getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }
                // If nothing was found, the share text names the app instead.
                if (nowPlaying.length() == 0) {
                    nowPlaying =
                            getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                handled = true;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Control clicks. Play hands the whole playlist to the service, while prev and next go to the
     * service only when it holds this playlist; otherwise they only move the local index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play intent carries the playlist's current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio113706");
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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // When this list is not in the service, only the highlighted position moves,
                    // and the list redraws to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a missing playlist
                // or mode counts as OFF. Example: ONE_TRACK moves to ALL_TRACKS.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * A running lookup is cancelled before the activity goes away. onStop has already unbound the
     * service; here only the reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreScroll can return to it.
        saveScroll();
        retainingInstance = false;
    }

    /**
     * When the user comes back to an expandable playlist, the manager's saved status decides:
     * EXPANDED asks for a new expansion, SAVED reloads the file with a one-day maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio113706_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSeconds = 86400000L;
                loadPlaylist(maxAgeMilliSeconds);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every key that onCreate reads back. The info dialog's scroll offset is taken from the
     * view only while the dialog shows; otherwise the key is absent and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackItem != null) {
            outState.putParcelable("GettingTrackInfo", trackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewVar =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewVar != null) {
                trackInfoScrollY = scrollViewVar.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks a retention for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio and cache services once and registers the three local receivers if they are
     * not registered yet. It then syncs the controls with whatever service is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            String action = "com.mivorio.dev127586.app330167.audio.action.START";
            Intent serviceIntent = new Intent(action, null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // each service if it is not running.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }
        if (audioReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver. LocalBroadcastManager delivers
            // only broadcasts sent inside this app.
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
            // Results sent by SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Results of the playlist manager's load, save and expand work.
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev127586.app330167.Radio113706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio113706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio113706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio113706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio113706.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until onServiceConnected runs, this uses any service reference still held, and with none
        // it does nothing.
        updateNowPlaying();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * pass, unbinds both services, unregisters the receivers and stops the label updates.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio113706_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding when only a request was made releases a connection that has not reported yet.
        // The flags are reset so that onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        stopBlinking();
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressUpdater);
        }
        // Dropping the cached title view makes the next updateNowPlaying rewrite the title; the
        // seek bar is looked up again when a stop arrives.
        trackTitle = null;
        seekBar = null;
        // Collapsing also clears progressPending, so a spinner request does not carry over to the
        // next menu.
        hideRefreshButton();
    }

    /**
     * Returns radio_event: Radio in lower case plus _event.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The label is set visible on stop so a blink does not leave it hidden. Nothing happens until
     * the label has been found.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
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

    /**
     * Picks the icon color, where -1 means the toolbar theme's text color and any other value is a
     * palette color, and derives the accent color. It then tints the play, pause and stop icons
     * and the title and time texts.
     */
    private void applyTheme(int fromPaletteColor) {
        if (fromPaletteColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // 0 means the theme attribute did not resolve, and iconColor then keeps its previous
            // value.
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            iconColor = fromPaletteColor;
        }
        accentColor = iconColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), iconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(iconColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(iconColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Pause is shown only when the service is playing this playlist; in every other case play is
     * shown. Example: the service plays another playlist, so isSame is false and play stays
     * visible.
     */
    private void updatePlayButtons(boolean isPlaying) {

        boolean isSame = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isSame) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isSame) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds share text from an item: the title with its artist, album and year in brackets, then
     * the uri for remote items. With no title, the uri is used alone. Example: title Song, artist
     * A, year 1999 and no album give Song (A, 1999).
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        String title = null;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one of artist, album or year is present,
                // and the present ones are joined by commas.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // No title: the uri is used alone, and a null or empty uri leaves the text empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Non-empty text passes through the listening_to format. Empty text is returned as is.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Also false for a null uri, so a live stream without one shows empty stream info and no
     * lookup runs.
     */
    private boolean differsFromLastBad(String newUrl) {
        return newUrl != null && !newUrl.equals(lastBadUrl);
    }

    /**
     * Preferences file holding the shuffle and repeat modes. getPreferences, which holds the list
     * position, is a separate file for this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins, then the local playlist's mode, then the service's, then SEQUENTIAL. A
     * saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * instance. It then saves the mode so getShuffleMode returns it later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is stored when the call returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode and the local playlist is set directly. The saved
     * REPEAT_MODE is what PlaylistManagerReceiver applies to each loaded or expanded playlist.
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
     * Scrolls to the saved first row, or to the top when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible, or an empty list) as 0.
     * It also saves the playlist's player state and current index.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped. It is false without a service or a playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M no grant is needed, so the result is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Without a TelephonyManager the device is treated as having a phone; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return
                telephonyManager == null ||
                        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With a refresh item, its action view is expanded to show progress; without one, the request
     * is remembered in progressPending.
     */
    private void showRefreshButton() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshButton() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The intent carries only the file name, so the playlist is placed with the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylistFile() {
        String action =
                "com.mivorio.dev127586.app330167.Radio113706.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Radio113706_PlaylistManager.class);
        String fileName = "Radio113706_playlist.json";
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", fileName);
        Radio113706_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the pending request and then asks the user. OK opens the system write settings screen
     * for this package with request code 50, which onActivityResult handles. The negative button
     * and cancel clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        DialogInterface.OnClickListener okCancelListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev127586.app330167");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                            break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                okCancelListener,
                cancelListener);
    }

    /**
     * With the storage permission granted, the ringtone is set at once (1 ringtone, 2
     * notification, 3 alarm) and the pending request is cleared. Otherwise the request code
     * doubles as the permission request code, so onRequestPermissionsResult can tell which type to
     * set.
     */
    private void checkStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener okCancelListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                        ActivityCompat.requestPermissions(Radio113706.this,
                                                new String[]{permission}, pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, okCancelListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener okCancelListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Starts an expansion in the playlist manager. A playlist shell with this screen's name and
     * modes is handed over statically, the intent names the resource arrays to expand from and
     * asks for a save afterwards, and the spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        String action =
                "com.mivorio.dev127586.app330167.Radio113706.PlaylistManager.action.EXPAND";
        Intent intent =
                new Intent(action, null, getApplicationContext(),
                        Radio113706_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = "Radio113706/radio_playlist_19";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist p = expander.build();
        Radio113706_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113706_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113706_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113706_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113706_track_types);
        String fileName = "Radio113706_playlist.json";
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Asks the manager to load the saved file if it is no older than the given age. The answer
     * comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        String action =
                "com.mivorio.dev127586.app330167.Radio113706.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this, Radio113706_PlaylistManager.class);
        String fileName = "Radio113706_playlist.json";
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * Shows the current playlist, restarts the cache pass, then runs any pending auto play once
     * the service is available.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, passing this activity three times along with the
            // playlist and the row layout. Later calls only swap the playlist.
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio113706));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        // A running pass is cancelled so only one pass writes states at a time. The new pass reads
        // the playlist and the services from this activity.
        if (cacheTask != null) cacheTask.cancel(true);
        cacheTask = new TrackCacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
        if (playlist != null && audioService != null) {
            boolean currentPlaylist = false;
            // Unlike in onServiceConnected, a requested track here starts only when the service is
            // stopped or paused on another playlist, and the request is cleared either way.
            if (autoPlayTrack >= 0) {
                currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the method returns without touching the flags.
                return;
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio113706");
    }

    /**
     * The index is set on the local playlist first. Playback needs both an adapter item at that
     * index and a service.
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
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes the next updateNowPlaying rewrite the title from the
            // service.
            trackTitle = null;
            // If the service is not bound yet, the same intent binds it and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Syncs the title, time, progress loop and play buttons, but only when the service holds this
     * playlist.
     */
    void updateNowPlaying() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when the view reference was dropped, so a status or
                // error title stays until playTrack or onStop clears it.
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrent != null) {
                        // Removed before posting so that at most one progress loop runs.
                        timeCurrent.removeCallbacks(progressUpdater);
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeText);
        }
    }

    /**
     * The item id is the track index and the group id is the action, as set up in
     * onCreateTrackContextMenu. Known groups return true; other groups, and an id of -1, go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio113706");
                    break;
                // Pause and stop act only on a playable track of the playlist the service holds.
                case 16:
                    if (
                            audioService != null &&
                                    playlist != null &&
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPauseAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (
                            audioService != null &&
                                    playlist != null &&
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String action = audioService.getStopAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Cache priority: when this playlist is in the service and the track is playable,
                // playback stops first. Either way, if the cache service is bound, the track's
                // source gets priority 0 and the list redraws.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean prioritized = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isPlayable(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (audioCacheService != null) {
                                String source = playlist.getUri(trackIndex);
                                audioCacheService.setPriority(source, 0);
                            }
                            prioritized = true;
                        } else if (audioCacheService != null) {
                            String source = playlist.getUri(trackIndex);
                            audioCacheService.setPriority(source, 0);
                            prioritized = true;
                        }
                        if (prioritized) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Track info: trackItem is set before showDialog(3) because preparing that dialog
                // starts the lookup for it.
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null) {
                            trackItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                // Share uses the text from buildNowPlayingText and falls back to the app name when
                // that text is empty.
                case 4:
                    if (canShare) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying =
                                            getString(R.string.listening_to,
                                                    AppInfo.getAppName(this, appId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Ringtone, notification and alarm need the write settings grant first and the
                // storage permission second, before setRingtone runs.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Queues a download for a downloadable, non-live track, either through the bound
                // cache service or by starting it with a DOWNLOAD intent and auto play off.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent =
                                        new Intent(
                                                "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Download and play: a PLAY intent for this track, with the playlist id and a
                // PendingIntent that reloads this screen's playlist file, is wrapped in a
                // PendingIntent and given to the cache service as its auto play intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // With flags 0, an existing matching PendingIntent would be
                                // returned unchanged. Fresh request codes from RequestCodes.next
                                // keep each tap's own extras.
                                int autoPlayIntentReqCode = RequestCodes.next();
                                Playlist playlist1 = playlist;
                                String title = audioItem.title;

                                Intent intent2 = new Intent(
                                        "com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                                intent2.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
                                intent2.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                                if (playlist1 != null) {
                                    intent2.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", playlist1.id);
                                }
                                intent2.putExtra(
                                        "com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio113706_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent2.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                                }
                                Intent intent1 = Radio113706_PlaylistManager.createLoadIntent(this,
                                        "Radio113706_playlist.json");
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        intent1, 0);
                                intent2.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                                PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayIntentReqCode,
                                        intent2, 0);

                                // When no PendingIntent is returned, an error toast is shown
                                // instead of starting the download.
                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent intent3 = new Intent(
                                                "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent3.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                        intent3.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                        intent3.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent3);
                                    }
                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio113706");
                                } else {
                                    int rid = R.string.error_unable_to_start_audio_service;
                                    Toast.makeText(this, rid, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Deletes the downloaded file through the bound cache service, or with a DELETE
                // intent when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent =
                                        new Intent(
                                                "com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** The lookup behind dialog 3 is over: a later cancel finds nothing to stop. */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackItem = null;
    }

    /** Dialog 2 shows its new fields from the top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * May be called from a lookup listener. The pending state is cleared at once, and the dialog
     * swap, fields and showing flag are posted to the handler so they run on the main thread after
     * the caller returns.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * With stream info, the title becomes the item title, two line separators and the song title
     * (when that is non-empty). A five-line status block is also built: online or offline, current
     * and unique listeners, peak, maximum and bitrate. Artist, album and year stay empty here, so
     * their sections are hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        String shoutcast = "";
        // StreamInfo.empty() is compared by reference, the same value passed when no lookup runs.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            title = streamInfo.getSongTitle();
            if (title.length() > 0) {
                title = audioItem.title + newLine + newLine + title;
            } else {
                title = audioItem.title;
            }
            // A nonzero status selects the online string.
            shoutcast =
                    getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine +
                            getString(R.string.metadata_current_listeners,
                                    streamInfo.currentListeners, streamInfo.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            title = audioItem.title;
        }
        trackInfoTitle = title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = audioItem.description;
    }

    /**
     * Hands a new playlist to the service while keeping its current track. If the service list
     * does not match the local one but isSameAs the new one, the current index is carried over; if
     * it isSameAs neither, the service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it still points at the item being
                    // played. Otherwise the item is searched for in the new list, first as an item
                    // and then by uri. Example: index -1 and current item X at position 5 of the
                    // new list give 5.
                    int newServiceIndex = servicePlaylist.getCurrentIndex();
                    if (newServiceIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(newServiceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newServiceIndex = newPlaylist.indexOf(item);
                            if (newServiceIndex == -1) {
                                newServiceIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newServiceIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index as it is.
                    if (newPlaylist.isValidIndex(newServiceIndex)) {
                        newPlaylist.setCurrentIndex(newServiceIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Static with the activity passed in, as the cache task calls it. It is true only with a bound
     * cache service, a non-empty name, and an existing file at the service's path for that name.
     */
    private static boolean isFileAvailable(Radio113706 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds the menu for one track. Each entry uses the action as group id and the track index as
     * item id, and an invalid index adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            menu.setHeaderTitle(trackTitle);
            // Track info is offered only when an item exists, whose title then becomes the header.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone also needs a phone; notification and alarm do not.
        boolean showSetRingtone = canSetRingtone && hasPhone();
        if (showSetRingtone) {
            int group = 1;
            int resId = R.string.audio_context_menu_ringtone;
            menu.add(group, trackIndex, 0, resId);
        }
        if (canSetNotification) {
            int group = 2;
            int resId = R.string.audio_context_menu_notification_sound;
            menu.add(group, trackIndex, 0, resId);
        }
        if (canSetAlarm) {
            int group = 3;
            int resId = R.string.audio_context_menu_alarm_sound;
            menu.add(group, trackIndex, 0, resId);
        }
        if (canShare) {
            int group = 4;
            int resId = R.string.audio_context_menu_share;
            menu.add(group, trackIndex, 0, resId);
        }
        // Download and cache entries are offered only for items whose type is not a stream.
        if (audioItem != null && !audioItem.type.isStream()) {
            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download);
            menu.add(12, trackIndex, 0, R.string.audio_context_menu_queue_download);
            menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, trackIndex, 0, R.string.audio_context_menu_cache_priority);
            menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Codes 1 to 3 come from checkStoragePermissionAndSet, and a grant sets that type for the
     * stored track index. The pending request is cleared for every code, including those passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write settings screen. The result code is ignored and the grant
        // is checked directly; on success the storage step continues with the stored request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The checks run in this order: storage mounted, playlist present, valid index, not a live
     * stream, and a phone for ringtones. When all pass, SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra(
                                "com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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
     * Acts only while the service holds this playlist; broadcasts about other playlists are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, since valueOf accepts
                // nothing else.
                String state = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the time
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing goes through updateNowPlaying, which restarts the progress loop.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Stopped resets the bar and the time, shows play, and blanks the title unless
                    // it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so the list shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates default to 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text is blanked when the
                // service is stopped and the title is not no_track, which keeps the blank title
                // set by the Stopped handler. Example: after a stop the title is empty, so a late
                // text is blanked too.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // Only ERROR passes the test above. Its message replaces the title, and
                // TRACK_CHANGED matches no branch.
                String message = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each cache entry in line with storage and
     * playback. activity must be set before execute, and once cancelled the loop stops at the next
     * item.
     */
    final class TrackCacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Radio113706 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Needs a playlist and a bound cache service. Storage and network state are read once
            // for the whole pass.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storage = isExternalStorageMounted();
                boolean connected = NetworkState.isOnline();
                if (audioService != null) {
                    boolean isSamePlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, an empty placeholder is the
                    // comparison item, and the play-state step below is skipped for every row.
                    AudioItem item = isSamePlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    for (int i = 0, len = playlist.size();
                         i < len && !isCancelled(); ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String trackId = playlistItem.uri;
                        boolean areSameItem = playlistItem.isSameAs(item);
                        if (activity.audioCacheService.contains(trackId)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);
                            // A pinned entry stays pinned only while storage is mounted with its
                            // cache file present. Anything else unpins it.
                            if (cacheItem.cached) {
                                boolean availableLocally =
                                        storage && isFileAvailable(activity, cacheItem.fileName);
                                if (!availableLocally) {
                                    activity.audioCacheService.setCached(trackId, false);
                                    changed = true;
                                }
                            } else {
                                // A downloaded, unpinned entry is pinned when its file is
                                // available on mounted storage. Otherwise its state drops back
                                // to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean availableLocally =
                                            storage && isFileAvailable(activity, cacheItem.fileName);
                                    if (availableLocally) {
                                        activity.audioCacheService.setCached(trackId, true);
                                    } else {
                                        activity.audioCacheService.setState(trackId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // Uses the state read before the updates above. A QUEUED entry is
                            // queued again when online, but only for downloadable, non-live
                            // tracks.
                            final CacheItem.CacheState state = cacheItem.state;
                            if (connected && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(playlistItem.uri);
                                }
                            } else if (
                                    state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                // PLAYING or STREAMING on any entry other than the service's
                                // current one is reset to STOPPED.
                                if (!isSamePlaylist || !areSameItem) {
                                    activity.audioCacheService.setState(trackId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // service, whether or not it has a cache entry.
                        if (isSamePlaylist && areSameItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setState(trackId, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(trackId, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setState(trackId, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and download checks run, and no play
                    // state is touched.
                    for (int i = 0, len = playlist.size(); i < len && !isCancelled(); ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String trackId = playlistItem.uri;
                        if (activity.audioCacheService.contains(trackId)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);
                            if (cacheItem.cached) {
                                boolean availableLocally =
                                        storage && isFileAvailable(activity, cacheItem.fileName);
                                if (!availableLocally) {
                                    activity.audioCacheService.setCached(trackId, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean availableLocally =
                                        storage && isFileAvailable(activity, cacheItem.fileName);
                                if (availableLocally) {
                                    activity.audioCacheService.setCached(trackId, true);
                                } else {
                                    activity.audioCacheService.setState(trackId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list redraws only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results and installs loaded or expanded playlists.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio113706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service gets the new list if it
                // had none or held the old one.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist gets the saved repeat mode and the shuffle mode from
                // getShuffleMode, whatever was saved with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through its static current playlist, and a null
                // result changes nothing.
                Playlist newPlaylist = Radio113706_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Load the playlist into the service
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // Saved back after loading, so the file matches the modes just applied.
                    savePlaylistFile();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Brings back the pause blink for a service paused on this list.
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev127586.app330167.Radio113706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is expanded from the resource arrays
                // instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev127586.app330167.Radio113706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a load, except there is no save, since the expand intent asked
                // the manager to save, and the spinner is hidden even when no playlist came back.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio113706_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Load the playlist into the service
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshButton();
            } else if (!"com.mivorio.dev127586.app330167.Radio113706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev127586.app330167.Radio113706.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus. ERROR_EXPANDING ends the spinner, and
                // other statuses change nothing.
                String message = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
