/*
 * Shows a radio playlist, plays it through a bound audio service and manages downloads through a
 * bound cache service. The playlist is built from resource arrays in onCreate or obtained from a
 * playlist manager service that loads, expands and saves a JSON file and replies by local
 * broadcast. The reply handler adopts the playlist, hands it to the audio service, redraws the
 * list and starts a task that reconciles cache states with files on disk. Audio service broadcasts
 * drive the title, elapsed time, play/pause buttons and blinking. Binding and receiver
 * registration happen in onStart and are undone in onStop.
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
 * Acts as click listener for the transport buttons and as track click and context menu listener
 * for the list adapter. Most of its state lives in fields shared between lifecycle callbacks,
 * service connections, broadcast receivers and a background task.
 */
public class Radio113700 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo.getAccentColor, and it is later passed
     * to AppInfo.getAppName to build the fallback share text.
     */
    int themeIndex = -1;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the runtime permission request codes 1 to 3, which carry the ringtone type.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist shown in the list; null until it is built in onCreate or arrives in a playlist
     * manager broadcast, so callers check it before use.
     */
    private Playlist playlist;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds it can still hold the old reference; almost every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects; download, queue and delete requests fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
private TrackInfoLoader cacheObserver;
    /**
     * The last CacheSyncTask started; it is cancelled before a replacement starts and again in
     * onStop so two reconciliations do not run together.
     */
    private CacheSyncTask pendingTask;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a non-null field means registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; syncPlayerUi and other
     * callers still work off audioService regardless.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Set as soon as bindService is called, before the connection callback arrives, so onStart and
     * playTrack do not bind twice and onStop knows to unbind a pending binding.
     */
    private boolean bindingStarted = false;
    /**
     * Decides whether the refresh menu item is kept; restored from the instance state under
     * NeedRefreshAction.
     */
    private boolean refreshNeeded;  // Persisted

    /**
     * These three flags gate both the context menu entries in onCreateTrackContextMenu and the
     * matching branches of onContextItemSelected, so a disabled entry cannot be acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Mirrors the title text even when the view is missing, so onSaveInstanceState can store it
     * and the receiver can compare it with the no_track string.
     */
    private String statusText;      // Persisted
    /**
     * shareAllowed gates the per-track share entry; shareMenuVisible decides whether the share
     * action is kept in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
     * permission step; -1 means nothing is pending, and the two are set and cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionAction = -1;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item late. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist has to come from the playlist manager service; drives the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;     // Persisted

    /**
     * True only on a fresh launch that did not come from the notification; cleared once
     * onServiceConnected or refreshPlaylistView has made the first play decision, so auto play
     * happens at most once.
     */
    private boolean autoPlayPending;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh create; -1
     * means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;
    private SeekBar progressBar;
    private TextView timeText;
    /**
     * Flipped on each blink tick; the current value decides whether the tick shows or hides the
     * time text.
     */
    private boolean blinkState = false;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Placeholder colours; applyThemeColor at the end of onCreate overwrites both.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Background for the music controls, set from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * task callbacks run on the UI thread where dialogs can be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Connection to the audio service; the connect callback reconciles the activity's playlist
     * with whatever the service already holds, then settles the auto play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder has to be a ServiceBinder; its serviceRef may yield null, which the null
            // checks below allow for.
            Radio113700.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio113700.this.serviceBound = true;
            // Refreshes title, time and buttons first; syncPlayerUi acts only if the service is
            // already playing this playlist.
            Radio113700.this.syncPlayerUi();
            // A service found paused on this playlist makes the elapsed time blink, the same as a
            // Paused broadcast would.
            if (Radio113700.this.audioService != null && Radio113700.this.isPlayingThisPlaylist()
                    && Radio113700.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio113700.this.startBlinking();
            }
            if (Radio113700.this.playlist != null && Radio113700.this.audioService != null) {
                Playlist nowPlaying = Radio113700.this.audioService.getPlaylist();
                // A service with a non-empty playlist keeps it unless it is the same as this
                // activity's; an empty or missing one is replaced by the activity's playlist in
                // the else branch.
                if (nowPlaying != null && nowPlaying.size() != 0) {
                    // Example: returning to the screen while the service still plays this
                    // playlist, the activity adopts the service's instance so both share the
                    // current index and state, and the adapter is pointed at it.
                    if (Radio113700.this.playlist.isSameAs(nowPlaying)) {
                        Radio113700.this.playlist = nowPlaying;
                        // Each hand-off to the service in this class sets playerType to 3 and
                        // switches off the service's own auto play, leaving start decisions to
                        // this activity.
                        Radio113700.this.audioService.playerType = 3;
                        Radio113700.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio113700.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlaying);
                        }
                    }
                } else {
                    Radio113700.this.audioService.setPlaylist(Radio113700.this.playlist);
                    Radio113700.this.audioService.playerType = 3;
                    Radio113700.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins; returning here skips the autoPlayPending
                // check, and clearing both fields keeps a later reconnect from playing again.
                if (Radio113700.this.autoPlayTrack >= 0) {
                    Radio113700.this.playTrack(Radio113700.this.autoPlayTrack);
                    Radio113700.this.autoPlayTrack = -1;
                    Radio113700.this.autoPlayPending = false;
                    return;
                }
                if (Radio113700.this.autoPlayPending) {
                    // Track 0 is started only when nothing else would be interrupted: the service
                    // is stopped, or paused on a different playlist. A service that is playing is
                    // left alone.
                    if (Radio113700.this.audioService.isStopped() || (Radio113700.this.audioService.isPaused()
                            && !Radio113700.this.playlist.isSameAs(Radio113700.this.audioService.getPlaylist()))) {
                        Radio113700.this.playTrack(0);
                    }
                    Radio113700.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, which later code still
            // null-checks.
            Radio113700.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; it names the index and cache files before any other cache
     * call from this activity is made.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio113700.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio113700.this.cacheBound = true;
            // The file names are set on connect, so downloads issued through cacheService after
            // this point use this screen's cache files.
            Radio113700.this.cacheService.setIndexFile("audio_cache.dat");
            Radio113700.this.cacheService.setCacheFile("Radio113700_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio113700.this.cacheBound = false;
            // The observer is dropped together with the binding.
            Radio113700.this.cacheObserver = null;
        }
    };

    /**
     * Found in onCreate and used through its adapter, which is a PlaylistAdapter created in
     * refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * The view inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, restored after recreation and reset to 0 whenever new
     * details are shown.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is open; cleared by its OK button or cancel, and saved so the dialog
     * state survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched for dialog 3; saved as a Parcelable so a rotation
     * mid-fetch is still known on create.
     */
    AudioItem pendingItem;
    /**
     * The running details fetch, kept so cancelling dialog 3 or destroying the activity can stop
     * it.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * Compared against a live stream's URI by isNewUrl; restored under the LastBad7Html key.
     * Volatile so a write from another thread is seen here.
     */
    volatile String lastUrl;

    // Toggles the elapsed time text on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio113700.this.timeText != null) {
                // 0 and 4 are View.VISIBLE and View.INVISIBLE; the text is shown when blinkState
                // was true and hidden otherwise, then the flag flips, so successive ticks
                // alternate.
                Radio113700.this.timeText.setVisibility(Radio113700.this.blinkState ? 0 : 4);
                Radio113700.this.blinkState = !Radio113700.this.blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second; it reposts itself only while the service reports
     * playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio113700.this.audioService != null) {
                if (Radio113700.this.progressBar != null) {
                    int position = Radio113700.this.audioService.getPosition();
                    // -1 means the service has no position; the time text then shows "0:00". A
                    // position of 75 s, for example, is shown by TimeFormatter.format.
                    if (position != -1) {
                        Radio113700.this.progressBar.setProgress(position);
                        Radio113700.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio113700.this.progressBar.setProgress(position);
                        Radio113700.this.setTimeText("0:00");
                    }
                    // Rescheduled on the seek bar's queue in this branch and on the time text's
                    // queue in the branch without a seek bar.
                    if (Radio113700.this.audioService.isPlaying()) {
                        Radio113700.this.progressBar.postDelayed(Radio113700.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, using the same -1 fallback to
                // "0:00".
                int position = Radio113700.this.audioService.getPosition();
                if (position != -1) {
                    Radio113700.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio113700.this.setTimeText("0:00");
                }
                if (Radio113700.this.audioService.isPlaying()) {
                    Radio113700.this.timeText.postDelayed(Radio113700.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Both buttons report to onConfirm, so that listener has to switch on the button id; back or
     * an outside tap goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Asks the playlist manager service to write the playlist to Radio113700_playlist.json; the
     * result comes back as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistFile() {
        Intent service = new Intent("com.mivorio.dev127586.app330167.Radio113700.PlaylistManager.action.SAVE", null, this,
                Radio113700_PlaylistManager.class);
        service.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio113700_playlist.json");
        // The playlist is passed through a static slot rather than the intent, so it has to be set
        // before the service is started.
        Radio113700_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(service);
    }

    /**
     * A color of -1 means derive the text colour from the toolbar theme; a theme lookup that
     * returns 0 leaves the previous text colour in place. The accent is derived from the same
     * theme, falling back to the text colour.
     */
    private void applyThemeColor(int color) {
        int themeRes;
        if (color == -1) {
            themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.toolbarTextColor = color;
        }

        // The accent defaults to the text colour and is replaced only when a toolbar theme
        // resource exists.
        this.toolbarAccentColor = this.toolbarTextColor;
        themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.toolbarTextColor);
        }
        // Icons are tinted with SRC_IN so their shape keeps its alpha while every opaque pixel
        // takes the text colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play and pause are shown as alternatives: exactly one is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when the service is playing this activity's playlist; if
        // it plays another playlist, play is shown here.
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTitleText(String status) {
        // Stored before the view lookup so the text is kept even when the title view does not
        // exist yet.
        this.statusText = status;
        if (this.titleText == null) {
            this.titleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(status);
        }
    }

    /**
     * Looks the view up lazily and caches it; onStop does not clear timeText, so the cached view
     * is reused after a restart.
     */
    private void setTimeText(String time) {
        if (this.timeText == null) {
            this.timeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeText != null) {
            this.timeText.setText(time);
        }
    }

    /**
     * Starts the given track through the service. The index is written to the playlist first; if
     * the adapter, item or service is missing nothing else happens.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter rather than the playlist, so a track can only be played
        // once the list has been built.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        AudioItem audioItem;

        if (adapter != null) {
            audioItem = adapter.getItem(index);
        } else {
            audioItem = null;
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            // The service's own play action and class are used, with the index as TRACK_INDEX; the
            // service picks the track from the playlist it was just given.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces the title to be refreshed from the service state.
            this.titleText = null;

            // With no binding yet, the same intent is used to bind (flag 1 is BIND_AUTO_CREATE)
            // and onServiceConnected refreshes the UI later; otherwise the UI is refreshed now.
            if (!this.serviceBound) {
                this.bindingStarted = true;
                bindService(intent, this.playerConnection, 1);
                return;
            }
            syncPlayerUi();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        // Local broadcasts from the audio, ringtone and playlist manager services are received
        // through this manager in onStart.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113700_activity_title);

        // The music controls layout is a radio-player variant, inflated from a ViewStub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the root id from the radio_controls layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Configure the transport controls buttons to call back to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The recycler view is dereferenced without a null check, so audio_main has to contain
        // R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Read once per instance; a value set before onCreate is kept.
        if (this.themeIndex == -1) {
            this.themeIndex = AppInfo.getAccentColor(this);
        }

        boolean trackInfoReady;
        // trackInfoReady ends up true when dialog 2 was showing or a details fetch was in flight
        // at save time; it changes the maximum age used when loading the playlist below.
        if (savedInstanceState != null) {
            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoReady;
            // Saved under this key name by onSaveInstanceState; the two must stay in step.
            this.lastUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the state was saved counts as track info in progress.
            if (this.pendingItem != null) {
                trackInfoReady = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            // Restores the three menu flags so a refresh spinner and refresh item survive a
            // rotation.
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoReady = false;
        }

        // Playback is not auto-started when restored or opened from the notification area.
        boolean fromNotification = false;
        intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh create, so a rotation does not start
            // the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from the notification asks for auto play.
        if (savedInstanceState != null || fromNotification) {
            this.autoPlayPending = false;
        } else {
            this.autoPlayPending = true;
        }

        // If the manager service is idle, this screen either asks it to load the expandable
        // playlist or builds the playlist here; if it is busy, its pending result will arrive by
        // broadcast.
        if (!Radio113700_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable is decided from the track types and files arrays, and the outcome also
            // turns on the refresh item.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio113700_track_types,
                    R.array.Radio113700_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Max age is 86,400,000 ms (24 × 60 × 60 × 1000, one day) on a plain start and 0
                // when track info was showing or being fetched; how the age is applied is left to
                // the manager service.
                loadPlaylistMaxAge(!this.showingTrackInfo && !trackInfoReady ? 86400000L : 0L);
            } else {
                // The non-expandable path builds the playlist directly from the file, title,
                // description and type arrays and shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio113700/radio_playlist_2";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio113700_track_files,
                        R.array.Radio113700_track_titles, R.array.Radio113700_track_descriptions,
                        R.array.Radio113700_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // getPlaylistMode prefers the saved PLAYLIST_MODE, so a shuffle choice made
                // earlier carries over to the rebuilt playlist.
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                this.playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh create the flags come from the arrays; after recreation the restored
                // bundle values are kept.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio113700_track_types, R.array.Radio113700_track_files);
            }
            // While an expansion runs, the refresh spinner is shown, or queued through
            // progressWhenReady if the menu does not exist yet.
            if (Radio113700_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Allow hardware volume buttons to affect playback volume even when no track is active.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager is looked up by its service name string.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    // Points the service at the loaded playlist, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist loaded) {
        // Does nothing unless both the service and the loaded playlist exist; a service without a
        // playlist simply receives the loaded one.
        if (this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // Playlist.prepare() runs before the playlists are compared.
                Playlist.prepare();
                // When the service's playlist still matches the activity's, the index is left as
                // it is and only the player state is copied below.
                if (!current.matches(this.playlist)) {
                    // A service playing an unrelated playlist is left untouched and does not
                    // receive the loaded one.
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // The service playlist's own index is reused if it still points at the item
                    // the service is playing.
                    int index = current.getCurrentIndex();
                    // Otherwise the playing item is searched for in the loaded playlist, first as
                    // an item and then by URI. Example: the service reports index 4 but its
                    // current item is now third in the loaded list, so the search yields 2.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = loaded.indexOf(playingItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search that found nothing gives -1, which fails isValidIndex, so the
                    // loaded playlist keeps its own index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the service's playback state so the list can draw it.
                loaded.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

/**
 * Refreshes title, time and buttons from the service, but only when the service is playing this
 * playlist; package-visible for use outside these members.
 */
void syncPlayerUi() {
        AudioService service = this.audioService;
        if (service != null && isPlayingThisPlaylist()) {
            if (service.hasTrack()) {
                // The title is reloaded from the service only after titleText was cleared, which
                // playTrack and onStop do, so broadcast-driven text is not overwritten otherwise.
                if (this.titleText == null) {
                    setTitleText(service.getNowPlayingText());
                }
                int progress = this.audioService.getPosition();
                String timeString = progress != -1 ? TimeFormatter.format(progress) : "0:00";
                setTimeText(timeString);
                if (this.audioService.isPlaying() && this.timeText != null) {
                    // Removing first keeps repeated calls from stacking several one-second update
                    // loops.
                    this.timeText.removeCallbacks(this.progressUpdater);
                    this.timeText.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // Buttons follow the service's playing flag, narrowed again by isPlayingThisPlaylist
            // inside updatePlayPauseButtons.
            updatePlayPauseButtons(service.isPlaying());
        }
    }

    /**
     * A null URL gives false, as does one equal to lastUrl; dialog 3 uses this to decide whether a
     * live stream's status is fetched.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastUrl);
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the file at
     * the service's path for that name has to exist.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the dialog 2 fields from an item and optional stream status. Artist, album and year
     * are cleared, so dialog 2 hides those sections for every item shown this way.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastText;
        // The empty sentinel is compared by reference; passing StreamInfo.empty() or null gives
        // only the item title and no stream section.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item "Radio" with song "Tune" and a "\n" separator gives "Radio\n\nTune";
            // an empty song title leaves "Radio".
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + streamInfo.getSongTitle() : audioItem.title;
            // Builds five lines: online when status is non-zero and offline otherwise, then
            // current and unique listeners, peak, maximum and bitrate.
            shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator + getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) +
                    separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) +
                    separator + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) +
                    separator + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

/**
 * Completion path of a details fetch, also called with StreamInfo.empty() when the stream status
 * is not fetched; it may be called off the UI thread, hence the post.
 */
void updateTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // The pending fields are cleared at once so a cancel arriving before the posted runnable
        // finds nothing to stop.
        this.pendingLoadTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed rather than dismissed so its next showing is built
                    // afresh by onCreateDialog.
                    Radio113700.this.removeDialog(3);
                    Radio113700.this.setTrackInfo(audioItem, streamInfo);
                    Radio113700.this.trackInfoScrollY = 0;
                    Radio113700.this.showingTrackInfo = true;
                    Radio113700.this.showDialog(2);
                    Radio113700.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /** The fetch behind dialog 3 is over: a later cancel finds nothing to stop. */
    void resetTrackInfo() {
        this.pendingLoadTask = null;
        this.pendingItem = null;
    }

    /** Dialog 2 shows its new fields from the top. */
    void refreshTrackViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Asks the manager service to read Radio113700_playlist.json; the answer is PLAYLIST_LOADED,
     * or PLAYLIST_NOT_LOADED which leads to expandPlaylist.
     */
    private void loadPlaylistMaxAge(long maxAge) {
        Intent service = new Intent("com.mivorio.dev127586.app330167.Radio113700.PlaylistManager.action.LOAD", null, this,
                Radio113700_PlaylistManager.class);
        service.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio113700_playlist.json");
        service.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service);
    }

    /**
     * Has the manager service build the playlist from the resource arrays, then save it.
     */
    private void expandPlaylist() {
        // Uses the application context for the intent.
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio113700.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113700_PlaylistManager.class);
        // The template carries name, modes and owner but no tracks; the manager gets the arrays'
        // resource ids to fill it.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio113700/radio_playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // As in savePlaylistFile, the template goes through the static slot before the service
        // starts.
        Radio113700_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113700_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113700_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113700_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113700_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio113700_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED handler, unlike the loaded one, does
        // not save the file itself.
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshItem();
    }

    /**
     * Shows the current playlist, restores the saved scroll, restarts cache reconciliation and, if
     * the service is already bound, settles any pending auto play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its three listeners; later calls only
        // swap the playlist in.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio113700));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        // Cancelled with interruption so an older reconciliation cannot report on a playlist that
        // has been replaced.
        if (this.pendingTask != null) this.pendingTask.cancel(true);
        this.pendingTask = new CacheSyncTask();
        this.pendingTask.activity = this;
        this.pendingTask.execute();
        // Without a playlist or bound service the auto play fields are kept for onServiceConnected
        // to settle.
        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;

            // Same rule as onServiceConnected: the requested track plays only if the service is
            // stopped, or paused on a different playlist.
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing was requested, so the flags stay untouched.
                if (!this.autoPlayPending) {
                    return;
                }
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so auto play is attempted once whichever of this method
            // and onServiceConnected gets there first.
            this.autoPlayPending = false;
        }
    }

    /**
     * Reads the position that saveScrollPosition stored in onPause or before a refresh; 0 when
     * nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
        if (appPrefs != null) {
            int firstVisible = appPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private preferences used for scroll state.
     */
    private SharedPreferences getSharedPrefs() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode in force, in this order: saved preference, this playlist, the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode effectiveMode = null;
        SharedPreferences sprefs = getSharedPrefs();
        String savedMode = sprefs != null ? sprefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
        // name.
        if (savedMode != null) {
            effectiveMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (effectiveMode == null) {
            if (this.playlist != null) {
                effectiveMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                effectiveMode = this.audioService.getShuffleMode();
            } else {
                effectiveMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return effectiveMode;
    }

    /**
     * True when the service's playlist is the same as this activity's; the receivers and most UI
     * updates act only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Each tick of the timer runs the blinker runnable above.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        if (this.blinker != null && this.timeText != null) {
            this.blinker.stop();
            // Forces the time text back to visible, since stopping could otherwise leave it hidden
            // by the last tick. Nothing happens while timeText is still null.
            this.timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar at 0 and the time at "0:00", looking the seek bar up lazily.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Title with details, for example title "Song", album "A", artist "B", year "1999", gives
     * "Song (A, B, 1999)". Artist only gives "Song (B)". Without a title, the URI alone is used. A
     * public URL is appended after a space. A non-empty result is wrapped in the listening_to
     * string; an empty one is returned as is.
     */
    private String buildListeningText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    trackInfo = item.uri;
                }
            } else {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = itemTitle + " (";
                    if (hasAlbum) {
                        trackInfo = trackInfo + itemAlbum;
                        if (hasArtist) {
                            trackInfo = trackInfo + ", " + itemArtist;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        trackInfo = trackInfo + itemArtist;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + itemYear;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + itemYear;
                    }
                    trackInfo = trackInfo + ")";
                } else {
                    trackInfo = itemTitle;
                }
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + item.uri;
                }
            }
        }
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Loads the delayed ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reads the player type, binds the two services once, registers the three receivers and
     * refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Guarded by both flags so a start while a binding is still pending does not bind again.
        if (!(this.serviceBound || this.bindingStarted)) {
            this.bindingStarted = true;
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, 1);
            // The cache binding is flagged by cacheBindRequested so onStop unbinds it even if it
            // never connected.
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheConnection, 1);
            this.cacheBindRequested = true;
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            // Local broadcasts are matched on actions and on this category, so senders have to add
            // the DEFAULT category.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio113700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio113700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio113700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio113700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio113700.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // audioService may still hold the reference from before onStop, so the controls can update
        // before the new connection arrives.
        syncPlayerUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.retainingConfig = false;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index,
     * in the activity-private preferences.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; 0 is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor ed = appPrefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Plays the tapped row and logs a play event; negative positions such as
     * RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio113700");
    }

    /**
     * Returns "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu. Each entry's group id selects the action and its item id carries
     * the row position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // An out-of-range position or missing playlist leaves the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                // Group 6 opens the track info flow through dialog 3.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Group 1 also needs telephony, since a ringtone is pointless on a device without a
            // phone.
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries (groups 11, 12, 13, 18 and 19) are offered only for items whose
            // type is not a stream.
            if (track != null && !track.type.isStream()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Before Android 6.0 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int nameRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * First permission step: explains the need, then sends the user to the system write-settings
     * screen. The ringtone type and position are stored so onActivityResult can resume.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionAction = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                // DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE reach this one listener
                // because showConfirmDialog uses it for both buttons.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio113700.this.pendingPermissionRequest = -1;
                        Radio113700.this.pendingPermissionAction = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the write-settings page of this application
                        // directly.
                        intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                        Radio113700.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    default:
                        Radio113700.this.pendingPermissionRequest = -1;
                        Radio113700.this.pendingPermissionAction = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio113700.this.pendingPermissionRequest = -1;
                Radio113700.this.pendingPermissionAction = -1;
            }
        });
    }

    /**
     * Resumes the ringtone flow after the write-settings screen; the result code is not used
     * because the permission is checked again directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Proceeds to the storage permission step only when a request is still pending.
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionAction != -1) {
                    requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionAction);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step: needs WRITE_EXTERNAL_STORAGE, then sets the sound. The type doubles
     * as the permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to a
     * ringtone type.
     */
    private void requestRingtonePermission(int type, int index) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionAction = index;
        // 0 is PackageManager.PERMISSION_GRANTED; anything else means the permission is still
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, a confirm dialog comes first and
            // the real request is made only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio113700.this.pendingPermissionRequest = -1;
                                Radio113700.this.pendingPermissionAction = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending type as request code, which equals the type
                                // stored at the start of this method.
                                ActivityCompat.requestPermissions(Radio113700.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio113700.this.pendingPermissionRequest);
                                return;
                            default:
                                Radio113700.this.pendingPermissionRequest = -1;
                                Radio113700.this.pendingPermissionAction = -1;
                                return;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio113700.this.pendingPermissionRequest = -1;
                        Radio113700.this.pendingPermissionAction = -1;
                    }
                });
                return;
            }

            // No rationale needed: request at once; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // With the permission already held, the sound is set directly and the pending state is
        // cleared; an unknown type sets nothing.
        switch (type) {
            case 1:
                setRingtoneForType(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForType(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionAction = -1;
    }

    /**
     * Request codes 1, 2 and 3 are ringtone, notification and alarm requests from
     * requestRingtonePermission; other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The sound is set only when the first result is PERMISSION_GRANTED (0); a denial
                // just ends the flow.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForType(this.pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForType(this.pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForType(this.pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including codes handled by the base class.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionAction = -1;
    }

    /**
     * Hands a playlist item to SetRingtoneService as the given RingtoneManager type, after checks
     * that each end in a toast naming the problem.
     */
    private void setRingtoneForType(int position, int type) {
        if (isStorageMounted()) {
            AudioItem track;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    track = this.playlist.getItem(position);
                } else {
                    track = null;
                }
                if (track != null) {
                    // Live streams cannot become a sound file, so they are refused with a message
                    // naming the requested sound type.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist's folder and the type travel in the intent; the
                        // outcome is broadcast back as RINGTONE_SET or ERROR.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Reached when the position is out of range or the playlist holds no item there.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Inflates the options menu, then trims the share and refresh items according to the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, the share action is pinned to the toolbar with its icon.
        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is remembered so showRefreshItem and hideRefreshItem can expand and
        // collapse its action view.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now.
            if (this.progressWhenReady) {
                showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater and menu to finish the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Applies the toolbar swatch: a primary of -1 leaves the controls background as it is; the
     * text colour goes through applyThemeColor, where -1 means theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Expands the refresh item's action view, or records in progressWhenReady that it should be
     * expanded once the menu exists.
     */
    private void showRefreshItem() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    /**
     * Collapses the action view if present and drops any queued request, so a later menu creation
     * does not expand it.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Handles the transport and mode buttons; null views are ignored.
     */
    @Override
    public void onClick(View source) {
        if (source != null) {
            AudioService service;

            int id = source.getId();
            // Play hands the playlist to the service and starts the playlist's current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                service = this.audioService;
                if (service != null) {
                    service.setPlaylist(this.playlist);
                    service.playerType = 3;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio113700");
                }
            } else if (id == R.id.pause) {
                service = this.audioService;
                if (service != null) {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.stop) {
                service = this.audioService;
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this playlist; otherwise
                // only the selection in the local playlist moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A null playlist counts as OFF. The cycle is OFF → ONE_TRACK → ALL_TRACKS → OFF,
                // so three presses from OFF return to OFF.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Empty or null messages are skipped; the shared toast gets the new text and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
     * the same object, then saves it and shows the message.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
        Playlist.ShuffleMode effectiveMode = mode;

        if (this.playlist != null) {
            this.playlist.shuffleMode = effectiveMode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = effectiveMode;
        }

        // The mode is saved so that it is still in place the next time this playlist is loaded.
        SharedPreferences sprefs = getSharedPrefs();
        if (sprefs != null) {
            SharedPreferences.Editor ed = sprefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", effectiveMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist and saves it;
     * PlaylistManagerReceiver reads REPEAT_MODE when a playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        Playlist.RepeatMode effectiveMode = mode;

        if (this.audioService != null) {
            this.audioService.setRepeatMode(effectiveMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = effectiveMode;
        }

        // The mode is saved so that it is still in place the next time this playlist is loaded.
        SharedPreferences sprefs = getSharedPrefs();
        if (sprefs != null) {
            SharedPreferences.Editor ed = sprefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", effectiveMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu actions; handled stays true unless a branch clears it, and false passes the
     * item on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareText;
        Playlist.RepeatMode mode;
        Intent shareIntent;

        boolean handled = true;

        switch (item.getItemId()) {
            // This screen reports no current track for this action.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll first so the refreshPlaylistView run after expansion restores the
            // same row.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio113700");
                break;
            // The repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    break;
                }
                handled = false;
                break;
            // The shuffle items set the mode but still leave the item to the base class.
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Share text is built from what the service is playing when it has a track, otherwise
            // from the playlist's current item, with the app name as a last resort.
            case R.id.share:
                shareText = "";
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = buildListeningText(this.playlist.getCurrentItem());
                    }
                } else {
                    String streamTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared. Example: now-playing "Tune" on a
                    // remote item with URI u gives the listening_to text for "Tune", then a space
                    // and u.
                    if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem streamItem = this.audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + streamItem.uri;
                    }
                }
                // Reached when neither source gave text, so the share always carries something.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs the action chosen in the track context menu; the item id is the row position set in
     * onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;

        int position = item.getItemId();

        // -1 carries no position, so such items go to the base class.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm groups pass first through write settings, then
                // storage permission, before the sound is set.
                case 1:
                    // Check permission to write settings and storage.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    // Check permission to write settings and storage.
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    // Check permission to write settings and storage.
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        shareIntent = null;

                        if (this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(position);
                            if (item1 != null) {
                                String text = buildListeningText(item1);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and shows dialog 3; onPrepareDialog then starts the fetch for
                // pendingItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(position);
                        if (infoItem != null) {
                            this.pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download, then play: the cache service is given a pending intent that starts
                // this track on the audio service once the file is ready.
                case 11:
                    if (this.playlist == null) {
                        break;
                    }
                    AudioItem bad7Item = this.playlist.getItem(position);
                    if (bad7Item != null && bad7Item.isDownloadable()) {
                        if (bad7Item.type.isLiveStream()) {
                            break;
                        }

                        // Describes the playback to start once the download has completed.
                        PendingIntent pendingServiceIntent;
                        // Two different codes from RequestCodes.next keep the play and load
                        // pending intents from replacing each other.
                        int requestCode = RequestCodes.next();
                        Playlist bad7Playlist = this.playlist;
                        String itemTitle = bad7Item.title;
                        Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (bad7Playlist != null) {
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", bad7Playlist.id);
                        }
                        // The prefix and the load intent let the audio service reload this
                        // screen's playlist file before playing, should it no longer hold the
                        // playlist.
                        intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio113700_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio113700_PlaylistManager.createLoadIntent(this, "Radio113700_playlist.json");
                        intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        pendingServiceIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // Without a pending intent nothing can start playback later, so the
                        // download is not requested.
                        if (pendingServiceIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // Bound service: download(uri, false, true, intent) is called directly;
                        // otherwise the DOWNLOAD action with AUTOPLAY true carries the same
                        // intent.
                        if (this.cacheService != null) {
                            this.cacheService.download(bad7Item.uri, false, true, pendingServiceIntent);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", bad7Item.uri);
                            startIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                            startIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pendingServiceIntent);
                            startService(startIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio113700");
                    }
                    break;
                // Queues a download without playing it; without a bound cache service the DOWNLOAD
                // action is sent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable()) {
                            if (item1.type.isLiveStream()) {
                                break;
                            }
                            Intent msg;
                            if (this.cacheService == null) {
                                msg = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msg.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item1.uri);
                                msg.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                                startService(msg);
                            } else {
                                this.cacheService.queueDownload(item1.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            this.cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Both groups play the chosen row like a tap does.
                case 14:
                case 15:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio113700");
                    break;
                // Pause and stop act only on the row the service is currently playing from this
                // playlist.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent msg = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(msg);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent msg = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(msg);
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        // Tracks whether the cache priority was changed so the rows are redrawn
                        // only then.
                        boolean refreshList = false;

                        // Playback is shut down only when the track being removed is the current one.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stop();
                            if (this.cacheService != null) {
                                this.cacheService.setPriority(this.playlist.getUri(position), 0);
                            }
                            refreshList = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setPriority(this.playlist.getUri(position), 0);
                            refreshList = true;
                        }
                        // The redraw lets rows show the new cache priority.
                        if (refreshList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the row, directly or through the DELETE action when
                // the cache service is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            if (this.cacheService == null) {
                                shareIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item1.uri);
                                startService(shareIntent);
                            } else {
                                this.cacheService.delete(item1.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the base class; the handled ones return true below.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Saves what onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pendingItem exists only while a details fetch is running.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the open dialog; otherwise the last stored
        // trackInfoScrollY is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 shows the stored details; dialog 3 starts the fetch for pendingItem and closes
     * itself when the result is posted back.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section below (artist, album, year, stream status, description) hides its heading,
        // rule and text when the value is null or empty and shows them otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView;

                // An empty title shows the track_has_no_title text instead.
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll is applied through the view's queue, after the text
                            // changes above, and only when a description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio113700.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // With no item to fetch for, the dialog is closed again at the end.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams get a status fetch when the URL differs from lastUrl; otherwise the
                // dialog shows only title and description.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        StreamStatusTask streamTask = new StreamStatusTask(new Radio113700DownloadListener(this, item));
                        this.pendingLoadTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    updateTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // Files get their tags read either from the app's assets or from the URI.
                this.pendingItem = item;
                InfoCallback tagListener = new Radio113700InfoCallback(this, item);
                // Asset path example: folder "radio" and file "a.mp3" give "radio/a.mp3"; a null
                // or empty folder leaves "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.pendingLoadTask = assetTask;
                    try {
                        String filename = item.uri;
                        String baseFolder = this.playlist != null ? this.playlist.folder : null;
                        String path = baseFolder != null && !"".equals(baseFolder) ? baseFolder + "/" + filename : filename;
                        // openFd can throw IOException, for example when the path is not an asset;
                        // the catch then shows the basic details.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // Clears the fetch state and shows dialog 2 from the item alone, posted so
                        // dialog changes happen outside this prepare call.
                        e.printStackTrace();
                        this.pendingLoadTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio113700.this.removeDialog(3);
                                    Radio113700.this.setTrackInfo(item, null);
                                    Radio113700.this.trackInfoScrollY = 0;
                                    Radio113700.this.showingTrackInfo = true;
                                    Radio113700.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Remote items have their tags read from the URI.
                StreamInfoTask remoteTask = new StreamInfoTask(tagListener);
                this.pendingLoadTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Posted so the removal runs after the current showDialog call has finished with this
            // dialog.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio113700.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog discards them, so
     * settings made here persist across showings.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or cancel clears the flag, so the dialog is not reopened
                        // after recreation.
                        Radio113700.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio113700.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // An indeterminate progress dialog while details are fetched.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel stops the fetch with interruption and discards the dialog; after
                        // completion the pending task is null and cancel does nothing.
                        if (Radio113700.this.pendingLoadTask != null) {
                            Radio113700.this.pendingLoadTask.cancel(true);
                            Radio113700.this.pendingLoadTask = null;
                            Radio113700.this.pendingItem = null;
                            Radio113700.this.removeDialog(3);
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

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by refreshPlaylistView before execute; the background pass reads this activity's
         * playlist and services through it.
         */
        Radio113700 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            boolean changes = false;
            // Needs both a playlist and the cache service; otherwise false is returned and nothing
            // changes.
            if (playlist != null && this.activity.cacheService != null) {
                boolean storageAvailable = isStorageMounted();
                boolean online = NetworkState.isOnline();
                if (audioService != null) {
                    // The play state is only synced when the service is playing this playlist;
                    // otherwise the comparison item is AudioItem.empty().
                    boolean inService = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playingItem = inService ? audioService.getCurrentItem() : AudioItem.empty();
                    int nTracks = playlist.size();
                    changes = false;
                    for (int j = 0; j < nTracks && !isCancelled(); j++) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentItem = item.isSameAs(playingItem);
                            if (this.activity.cacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A cached item whose file is gone, or whose storage is unmounted,
                                // is marked uncached.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setCached(url, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item whose file exists becomes cached; without
                                    // the file it drops back to NONE.
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(url, true);
                                    } else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // While online, a QUEUED item is queued again on the service,
                                // provided it is downloadable and not a live stream.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!inService || !currentItem)) {
                                    // PLAYING or STREAMING marks left on an item the service is
                                    // not currently playing from this playlist become STOPPED.
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                            // The item the service is playing gets STREAMING, PLAYING or PAUSED
                            // from the service state.
                            if (inService && currentItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves that item's cache state as set
                                    // above.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setState(url, newState);
                                changes = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are not touched.
                    int nTracks = playlist.size();
                    changes = false;
                    for (int j = 0; j < nTracks && !isCancelled(); j++) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Mark the cache item as cached or not-yet-cached.
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(url, true);
                                    } else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changes = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return changes;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn on the UI thread only when the pass was not cancelled and reported
            // a change.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's replies: adopt a loaded or expanded playlist, expand when
     * loading failed, and end the spinner when expansion finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean pausedToResume;
            Playlist nowPlaying;
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio113700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                pausedToResume = true;
                // Reads as null service, or a service playlist that exists and differs from ours;
                // either case clears the flag. Example: a bound service with no playlist keeps it
                // true.
                if (Radio113700.this.audioService == null || Radio113700.this.audioService.getPlaylist() != null
                        && !Radio113700.this.audioService.getPlaylist().isSameAs(Radio113700.this.playlist)) {
                    pausedToResume = false;
                }

                // A loaded playlist gets the saved repeat mode and the activity's shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio113700.this.getSharedPrefs()
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio113700.this.getPlaylistMode();
                // The loaded playlist is taken from the manager's static slot, where the service
                // left it.
                nowPlaying = Radio113700_PlaylistManager.getCurrentPlaylist();
                if (nowPlaying != null) {
                    Radio113700.this.playlist = nowPlaying;
                    Radio113700.this.playlist.repeatMode = repeatMode;
                    Radio113700.this.playlist.shuffleMode = shuffleMode;
                    // Reconciles with the service's current track before the list is redrawn, so
                    // the right row shows as current.
                    Radio113700.this.syncServicePlaylist(Radio113700.this.playlist);
                    Radio113700.this.refreshPlaylistView();
                    // A loaded playlist is written straight back to the file.
                    Radio113700.this.savePlaylistFile();

                    // The flag was computed before the swap, so a service that held the old copy
                    // of this playlist now receives the new instance.
                    if (pausedToResume) {
                        Radio113700.this.audioService.setPlaylist(Radio113700.this.playlist);
                        Radio113700.this.audioService.playerType = 3;
                    }

                    Radio113700.this.syncPlayerUi();

                    if (Radio113700.this.audioService != null && Radio113700.this.isPlayingThisPlaylist()
                            && Radio113700.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio113700.this.startBlinking();
                    }
                }
                return;
            }

            // No saved playlist could be loaded, so it is built from the resource arrays instead.
            if ("com.mivorio.dev127586.app330167.Radio113700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio113700.this.expandPlaylist();
                return;
            }

            if ("com.mivorio.dev127586.app330167.Radio113700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                pausedToResume = true;
                if (Radio113700.this.audioService == null || Radio113700.this.audioService.getPlaylist() != null
                        && !Radio113700.this.audioService.getPlaylist().isSameAs(Radio113700.this.playlist)) {
                    pausedToResume = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio113700.this.getSharedPrefs()
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio113700.this.getPlaylistMode();
                nowPlaying = Radio113700_PlaylistManager.getCurrentPlaylist();
                if (nowPlaying != null) {
                    Radio113700.this.playlist = nowPlaying;
                    Radio113700.this.playlist.repeatMode = repeatMode;
                    Radio113700.this.playlist.shuffleMode = shuffleMode;
                    Radio113700.this.syncServicePlaylist(Radio113700.this.playlist);
                    Radio113700.this.refreshPlaylistView();
                    if (pausedToResume) {
                        Radio113700.this.audioService.setPlaylist(Radio113700.this.playlist);
                        Radio113700.this.audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                Radio113700.this.hideRefreshItem();
                return;
            }

            if ("com.mivorio.dev127586.app330167.Radio113700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // valueOf throws for an unknown status name; only ERROR_EXPANDING changes anything, by
            // hiding the spinner.
            if ("com.mivorio.dev127586.app330167.Radio113700.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusDescription = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (statusDescription != null) {
                    switch (PlaylistStatus.valueOf(statusDescription)) {
                        case ERROR_EXPANDING:
                            Radio113700.this.hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Messages are ignored unless this activity's playlist is the one being played.
            if (Radio113700.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                    String stateDescription = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateDescription)) {
                        // Preparing shows the pause button, stops blinking, zeroes the progress
                        // and takes the new title from the service.
                        case Preparing:
                            if (Radio113700.this.audioService != null) {
                                Radio113700.this.setTitleText(Radio113700.this.audioService.getNowPlayingText());
                            }
                            Radio113700.this.updatePlayPauseButtons(true);
                            Radio113700.this.stopBlinking();
                            if (Radio113700.this.progressBar != null) {
                                Radio113700.this.progressBar.setProgress(0);
                            }
                            Radio113700.this.setTimeText("0:00");
                            break;
                        // Stopped resets progress, shows play and blanks the title unless it
                        // already shows the no_track text.
                        case Stopped:
                            Radio113700.this.resetProgress();
                            Radio113700.this.updatePlayPauseButtons(false);
                            Radio113700.this.stopBlinking();
                            if (Radio113700.this.statusText != null && !Radio113700.this.statusText.equals(Radio113700.this.getString(R.string.no_track))) {
                                Radio113700.this.setTitleText("");
                            }
                            break;
                        // Playing resyncs the controls, which also restarts the one-second
                        // position updates.
                        case Playing:
                            Radio113700.this.syncPlayerUi();
                            Radio113700.this.updatePlayPauseButtons(true);
                            Radio113700.this.stopBlinking();
                            break;
                        // Paused shows play and starts blinking the elapsed time.
                        case Paused:
                            Radio113700.this.updatePlayPauseButtons(false);
                            Radio113700.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the list shows the new state.
                    RecyclerView.Adapter adapter = Radio113700.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio113700.this.progressBar != null) {
                        // SEEK_POSITION is used both as seek bar progress and as the time shown;
                        // it defaults to 0.
                        int percentage = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                        Radio113700.this.progressBar.setProgress(percentage);
                        Radio113700.this.setTimeText(TimeFormatter.format(percentage));
                        return;
                    }
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    Radio113700.this.setTimeText(TimeFormatter.format(position));
                } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; while stopped, any other text blanks
                    // the title unless it already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = Radio113700.this.getString(R.string.no_track);
                    } else if (Radio113700.this.audioService != null && Radio113700.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio113700.this.statusText != null && !Radio113700.this.statusText.equals(Radio113700.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Radio113700.this.setTitleText(text);
                } else if (!"com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                    // Only ERROR broadcasts enter this branch; the message replaces the title when
                    // present, and TRACK_CHANGED gets no handling here.
                    String statusDescription = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                    if (statusDescription != null) {
                        Radio113700.this.setTitleText(statusDescription);
                    }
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
     * Saves an expandable playlist, stops background work, releases bindings and receivers and
     * resets view caches.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes to the file do not
        // overlap.
        if (this.playlistExpandable && !Radio113700_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        // Unbinding a connection that was never bound throws IllegalArgumentException, so both
        // flags are checked and then cleared.
        if (this.serviceBound || this.bindingStarted) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingStarted = false;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The blinking and the progress updates start again on the next start.
        stopBlinking();
        if (this.timeText != null) {
            this.timeText.removeCallbacks(this.progressUpdater);
        }
        // Cleared so syncPlayerUi reloads the title from the service after a restart; progressBar
        // is looked up again on use.
        this.titleText = null;
        this.progressBar = null;
        // Collapses the spinner and drops any queued request for it.
        hideRefreshItem();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops a running details fetch and drops the service reference kept after onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingLoadTask != null) {
            this.pendingLoadTask.cancel(true);
            this.pendingLoadTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On coming back, an expandable playlist is rebuilt if its status is EXPANDED or reloaded with
     * a one-day maximum age if SAVED; other statuses are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio113700_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistMaxAge(86400000L);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113700_activity_title);
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
