/*
 * Shows a list of audio tracks and controls a separately bound playback service and an audio cache
 * service, keeping the on-screen controls in step with the broadcasts those services send.
 * onCreate either builds the playlist directly from resource arrays or asks
 * Radio130964_PlaylistManager to load or expand it; in the second case the result arrives later in
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop unbinds and unregisters them again. Playback commands reach the service as startService
 * intents, and state, position and title come back through AudioServiceReceiver, while
 * progressUpdater and colonBlinker animate the time view between broadcasts. Row context menus
 * lead to downloads, cache actions, sharing, a two-dialog track-info lookup and ringtone setting
 * behind two permission steps, and after each list refresh CacheSyncTask reconciles the cache
 * against the files on disk on a background thread.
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
import android.text.format.DateUtils;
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

public class Radio130964 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog: GET_TRACK_INFO_DIALOG is the spinner shown while details are fetched, and
     * TRACK_DETAIL_DIALOG shows the fetched fields.
     */
    private final static int TRACK_DETAIL_DIALOG = 2;
    private final static int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound change.
     */
    private final static int REQUEST_RINGTONE_SETTINGS = 50;
    /**
     * Prefix of the playlist manager's actions and broadcasts. The intents built in
     * expandPlaylist, savePlaylist and loadPlaylist and the filter registered in onStart are all
     * formed from it, so they match only while they share this value.
     */
    private final static String PLAYLIST_MANAGER_BASE = "com.mivorio.dev127586.app330167.Radio130964.PlaylistManager";
    /**
     * File that the playlist manager saves to and loads from; the download-and-play menu entry
     * also passes it in the manager's load intent.
     */
    private final static String PLAYLIST_FILENAME = "Radio130964_playlist.json";
    /**
     * -1 means the accent color has not been read yet; onCreate fills it from AppInfo only in that
     * case.
     */
    int accentColor = -1;
    /**
     * While a permission round trip is in flight, this holds the sound type (1 ringtone, 2
     * notification, 3 alarm, as mapped in applySoundWithPermission) and permissionAction holds the
     * row position. -1 in either means nothing is pending, and onActivityResult applies the change
     * only when both are set.
     */
    private int permissionRequestCode = -1;
    private int permissionAction = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so repeated shuffle or repeat changes update a single
     * toast's text.
     */
    private Toast toast = null;
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle. It is kept even when no title view exists, saved in
     * instance state, and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Replaced by applyColorTheme; the controls are tinted with themeColor.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeTextColor = 0xDFFFFFFF;
    /**
     * Both services are taken from ServiceBinder references in the connection callbacks and are
     * null until then; onDestroy clears audioService.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * "Binding" is set when bindService is called and "bound" when the connection arrives. onStart
     * checks both so that it does not bind twice while a connection is pending, and onStop unbinds
     * if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding = false;
    /**
     * Switches for the context-menu entries: ringtone, notification and alarm start off, share
     * starts on; shareShown decides whether the toolbar share action stays in the menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareShown = true;
    /**
     * Flipped by colonBlinker on every tick.
     */
    private boolean colonVisible = false;
    /**
     * Constructed with the activity, so runnables posted from lookup callbacks run on the thread
     * that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * At most one sync runs at a time: refreshList cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private Radio130964.CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Inflated anew each time the detail dialog is created; addInfoToTrackInfoDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The detail fields are saved and restored across recreation so the detail dialog can be
     * filled again without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. Finding it in the restored state makes onCreate
     * treat a lookup as in progress, which changes the playlist age limit passed to loadPlaylist.
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup task currently running; cancelling the spinner dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with each item URI in isNewBadUrl and saved across recreation.
     */
    volatile String lastBadUrl;
    /**
     * True from showTrackInfo until the detail dialog is closed by OK or cancel;
     * addInfoToTrackInfoDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private int rotation = -1;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it only for an expandable
     * playlist, and it survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressPending;
    private boolean playlistIsExpandable;
    /**
     * Null before the menu is built and whenever the refresh item was removed from it.
     */
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set while a configuration-change retention is under way and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Row requested by the launching intent's AutoPlayTrack extra; -1 means none. It is read only
     * on a fresh start and cleared once used.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    private boolean autoPlay;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoLoader cacheStatus;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * On connection, adopts the service's playlist when it holds the same tracks, or hands ours
     * over when the service has none. It then runs any pending autoplay, either the explicit row
     * or the first row.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service is fetched through the binder's reference; the null checks below allow
            // for it being null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Called only after audioService is set, because refreshPlaybackUi does nothing
            // without a service.
            refreshPlaybackUi();
            // onStop stopped the blinker, so a reconnection to a paused player starts it again to
            // show the paused state.
            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (colonBlinker != null) colonBlinker.start();
            }
            if (playlist != null) {
                if (audioService != null) {
                    // Compare our playlist with the player's.
                    Playlist alternate = audioService.getPlaylist();
                    // If the current player doesn't have a playlist or it's empty,
                    // give it ours.
                    if (alternate == null || alternate.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        // If the current player's playlist is for the same tracks,
                        // use the player's playlist in place of ours.
                        if (playlist.isSameAs(alternate)) {
                            // From here on, the list rows and the service share one playlist
                            // object, along with its current index and player state.
                            playlist = alternate;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) adapter.setPlaylist(alternate);
                        }
                    }
                    // An explicit track from the AutoPlayTrack extra wins over the plain autoplay
                    // of the first row. Both flags are cleared after use, so a later reconnection
                    // from onStart doesn't restart playback. As in the list refresh, autoplay starts
                    // only when the service is stopped, or paused on a different playlist.
                    boolean canAutoPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // Example: when the service is paused on another playlist, canAutoPlay is true
                    // and the requested row starts; when it is paused on this same list, only the
                    // flags are cleared and the paused track stays.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlay = false;
                    }
                    else if (autoPlay) {
                        // Start playing the top track in the list.
                        if (canAutoPlay) playTrack(0);
                        autoPlay = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The index and cache file names are set again on every connection, before any
            // download call can reach the service.
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setCacheFile("Radio130964_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;

            cacheStatus = null;
        }
    };
    /**
     * Each tick toggles the time view between visible and invisible, so the elapsed time blinks
     * while the player is paused. Every place that stops the blinker also sets the view back to
     * VISIBLE so the time is not left hidden.
     */
    private BlinkTimer colonBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(colonVisible ? View.VISIBLE : View.INVISIBLE);
                colonVisible = !colonVisible;
            }
        }
    });
    /**
     * Reads the player position and writes it to the seek bar when there is one, and to the time
     * text. It posts itself again one second later only while the service reports playing, so the
     * chain ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no position is known, and the time then reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repeat is posted on the seek bar when it exists, and on the time
                        // view otherwise; onStop removes callbacks from both views.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returning here keeps the branch below from updating the time a second time.
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);
        // The two results are not used; only the Analytics event records the play.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio130964");
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            // We only get called for valid items.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row's item could be read.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires that the device reports a phone; hasPhone
                // treats a missing telephony service as having one.
                if (ringtoneEnabled && hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Download and cache entries apply only to items whose type is not a stream.
                if (item != null && !item.type.isStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download);
                    menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio130964_activity_title);
        // Inflate the controls layout.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            // setInflatedId(View.NO_ID) lets the inflated root keep the id that the radio_controls
            // layout gives it.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View actual = musicControls.inflate();
            if (actual == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The buttons live in the inflated controls layout, so they can only be found after the
        // stub has been inflated.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        // Get the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // This allows for optimizations if all items are of the same size:
        recyclerView.setHasFixedSize(true);
        // refreshList and saveListPosition both use this manager to restore and record the first
        // fully visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);

        // True when the restored state shows either the detail dialog or a lookup in progress; in
        // that case the saved playlist is loaded whatever its age.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The order matters: the flag restored here is read below when the load age limit is
            // chosen.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes back into the title view at once, before the service
            // connects.
            if (statusText != null) setTrackTitle(statusText);

            // Restoring these lets onCreateOptionsMenu rebuild the refresh item and its animation
            // as they were before recreation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Launches from the notification return to the list and must not start playback again.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no specific track to play. A restored activity has already handled it.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Unless we're restoring state or returning to the list
        // from the notification, do an autoplay.
        autoPlay = (savedInstanceState == null && !fromNotification);

        // When the manager is not already loading, an expandable playlist is loaded from file (and
        // expanded later if none comes back), while a fixed one is built here from four parallel
        // resource arrays and shown at once.
        if (!Radio130964_PlaylistManager.isLoading(this)) {
            // Check for an expandable playlist.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio130964_track_types, R.array.Radio130964_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Load the saved playlist, accepting any age while track info is involved.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // The playlist is built synchronously: files, titles, descriptions and types come
                // from resource arrays read by the same index.
                Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
                px.name = "Radio130964/radio_playlist_32";
                px = px.addTracks(this, R.array.Radio130964_track_files, R.array.Radio130964_track_titles, R.array.Radio130964_track_descriptions, R.array.Radio130964_track_types);
                px.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The shuffle order comes from the saved preference, falling back to SEQUENTIAL
                // before any playlist or service exists.
                px.shuffleMode = getPlaybackOrder();
                px.repeatMode = Playlist.RepeatMode.OFF;
                px.ownerClassName = this.getClass().getName();
                playlist = px.build();
                // refreshList also applies any pending autoplay, but only once the service is
                // connected; otherwise the connection callback handles it.
                refreshList();
            }
        }
        else {
            // A manager is already loading. The flags are computed only on a fresh start, because
            // a restore has already read them from the saved state.
            if (savedInstanceState == null) {
                // Check for an expandable playlist.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio130964_track_types, R.array.Radio130964_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Already expanding the playlist?
            if (Radio130964_PlaylistManager.isExpanding(this)) {
                // startRefreshAnimation records the request when the menu item does not exist yet.
                startRefreshAnimation();
            }
        }
        // Make the volume keys control the volume of the music streams.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in rotation.
        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Apply a color to the play/pause/stop buttons
        // and the text views.
        applyColorTheme(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio130964_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names are read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected final boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The first visible row and player state are stored each time the activity leaves the
        // foreground, so restoreScrollPosition can return the list to that row.
        super.onPause();

        saveListPosition();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retention before passing the call on to the superclass.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            // A save already under way is not started a second time.
            if (!Radio130964_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync reads the service references that the unbinding below stops being connected.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Don't stop the service in case music is still playing, but unbind from it here.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Each receiver is nulled after being unregistered so that onStart registers a fresh one.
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

        // The time updates and the blinking stop with the screen; onStart and the service
        // connection start them again.
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (colonBlinker != null && timeCurrentView != null) {
            colonBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // These no longer contain valid values
        trackTitleView = null;
        seekBar = null;

        // This also clears progressPending, so a menu rebuilt later does not restart the spinner.
        stopRefreshAnimation();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's player
     * state name and its current index in this activity's private preferences;
     * restoreScrollPosition reads only listIndex back. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == RecyclerView.NO_POSITION) {
                firstItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Launch and connect to the service
        // that plays the audio
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null,
                    this, AudioService.class);
            // The same player type value is also sent with play requests from this activity.
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBinding = true;
        }

        // One filter covers the service's state, now-playing text, position, track and error
        // broadcasts; the TRACK_CHANGED branch in the receiver does nothing.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The manager's actions are built from PLAYLIST_MANAGER_BASE so they match the intents
        // sent by expandPlaylist, loadPlaylist and savePlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_MANAGER_BASE +
                    ".broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(PLAYLIST_MANAGER_BASE +
                    ".broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(PLAYLIST_MANAGER_BASE +
                    ".broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(PLAYLIST_MANAGER_BASE + ".broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(PLAYLIST_MANAGER_BASE + ".broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Before the connection arrives this does nothing; the connection callback calls it again.
        refreshPlaybackUi();
    }

    @Override
    protected final void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onClick(final View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null,this, audioService.getClass());
                // The current index comes from our playlist, which the previous and next buttons
                // move while nothing of ours is playing.
                audioIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                startService(audioIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio130964");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // isPlaylistActive guarantees audioService is non-null here.
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The new mode is decided from the saved preference first, through getPlaybackOrder,
            // not from the playlist field alone.
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
            // cycle starts from OFF, so the first tap selects ONE_TRACK.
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Without write-settings access the row and sound type are stored first, and
                    // onActivityResult continues from the system screen.
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildListeningText(selectedItem);
                            // An item that yields no text (no title and no URI) is shared as the
                            // listening_to string with the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;

            // Builds a PendingIntent that plays this row, with the playlist id, the manager prefix
            // and a way to reload the playlist from file. The cache service fires it when the
            // download finishes; it is handed over directly while the service is bound, or inside
            // a DOWNLOAD intent otherwise.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes, because
                        // getService with flags 0 returns an existing matching PendingIntent and
                        // keeps its old extras.
                        int actionRequestCode = RequestCodes.next();
                        Playlist thisPlaylist = playlist;
                        String title = audioItem.title;
                        Intent play = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null,
                                this, AudioService.class);
                        play.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
                        play.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null) {
                            play.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        play.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio130964_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                        }
                        // The load intent lets the playback side reload the list itself from
                        // PLAYLIST_FILENAME when it fires.
                        Intent pl = Radio130964_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent plp = PendingIntent.getService(this, RequestCodes.next(), pl, 0);
                        play.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", plp);

                        PendingIntent service = PendingIntent.getService(this, actionRequestCode, play, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, service);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio130964");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queued downloads carry no autoplay intent; the unbound path sends
                        // AUTOPLAY false for the same effect.
                        if (audioCacheService != null) audioCacheService.queueDownload(audioItem.uri);
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            } break;

            case 13: {
                if (playlist != null) {
                    // Cancelling needs a bound cache service; with none bound the entry does
                    // nothing.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            } break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio130964");
                break;

            // Pausing applies only when the row is the current track of the service's playlist and
            // that playlist is ours; any other row is ignored.
            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = false;
                        if (isPlaylistPlaying) {
                            isCurrentTrack = playlist.isCurrentIndex(position);
                        }
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
            } break;

            case 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = false;
                        if (isPlaylistPlaying) {
                            isCurrentTrack = playlist.isCurrentIndex(position);
                        }
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
            } break;

            // Resets the row's stored playback progress to 0 in the cache. When the row is the
            // track now playing from this playlist, the player is stopped first. Either way the
            // rows are redrawn, provided the cache service is bound.
            case 18: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean updated = false;
                        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = false;
                        if (isPlaylistPlaying) {
                            isCurrentTrack = playlist.isCurrentIndex(position);
                        }
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            } break;

            // The item is kept in pendingTrackItem, and onPrepareDialog starts the lookup when the
            // spinner dialog is shown.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reaches this point; only the default branch and an item id of -1 go
        // to the superclass.
        return true;
    }

    /**
     * Records the pending sound type and row, then asks the user. OK opens the system
     * write-settings screen for this package, and its result comes back to onActivityResult;
     * cancel or back clears the pending values.
     */
    private void requestWriteSettingsPermission(final int soundType, final int position) {
        permissionRequestCode = soundType;
        permissionAction = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                                startActivityForResult(intent, REQUEST_RINGTONE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Never mind.
                                permissionRequestCode = -1;
                                permissionAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionAction = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23, M) there is no per-app grant, so writing settings is
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareShown) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final boolean isDetailActivity() {
        return false;
    }

    @Override
    protected final boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        boolean selected = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // Example: now-playing text "Song" on a remote item gives the listening_to string
                // for "Song", then a space and the item URI; the no_track text is never shared as
                // a title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
            } break;

            case R.id.refresh:
                // The list position is saved first, because refreshList restores it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                // Send an analytics event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio130964");
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                // This entry only shows a toast and does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selected = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selected = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item is passed on to the
                // superclass.
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else selected = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else selected = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else selected = false;
                break;

            default:
                selected = false;
                break;
        }

        return selected || super.onOptionsItemSelected(item);
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Installs the adapter on first use and gives it the new playlist after that, restores the
     * scroll position, restarts the cache sync and then applies pending autoplay with the same
     * rule as the connection callback. The order matters because playTrack reads the row from the
     * adapter.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        // Give the list to the adapter
        // and refresh it
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio130964));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // A sync still running for the previous list is cancelled before the new one starts.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();

        if (playlist != null) {
            if (audioService != null) {
                // Without a connected service the autoplay flags stay set, so the connection
                // callback can still use them.
                if (autoPlayTrack >= 0) {
                    boolean trackingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !trackingPlaylist)) {
                        // Start playing the specified track in the new list.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay) {
                    boolean trackingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !trackingPlaylist)) {
                        // Start playing the top track in the list.
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }
    }

    /**
     * Builds an empty template playlist with the name and modes and passes it to the manager
     * through its static shared slot, then sends the resource ids and the file name. The manager
     * expands, saves, and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_BASE + ".action.EXPAND",
                null, getApplicationContext(), Radio130964_PlaylistManager.class);

        Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
        px.name = "Radio130964/radio_playlist_32";
        px.expandMode = Playlist.ExpandMode.AUTOMATIC;
        px.shuffleMode = getPlaybackOrder();
        px.repeatMode = Playlist.RepeatMode.OFF;
        px.ownerClassName = this.getClass().getName();
        // The template has to be set before the service starts, since the manager reads it from
        // this shared slot.
        Radio130964_PlaylistManager.setSharedPlaylist(px.build());

        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio130964_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio130964_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio130964_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio130964_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop.
        startRefreshAnimation();
    }

    /**
     * Without a menu item the request is only recorded, and onCreateOptionsMenu starts it once the
     * item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else progressPending = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected final void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected final void onUserLeaveHint() {
    }

    @Override
    protected final void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio130964_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent resultIntent) {
        switch (requestCode) {
            case REQUEST_RINGTONE_SETTINGS:
                if (canWriteSettings()) {
                    // Only apply the saved item action if the request wasn't reset.
                    if (permissionRequestCode != -1 && permissionAction != -1) {
                        applySoundWithPermission(permissionRequestCode, permissionAction);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionAction = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Records the request, then checks storage write access. When it is missing, a rationale
     * dialog or a direct request is shown, using the sound type as the request code so
     * onRequestPermissionsResult can map it back. When it is present, the sound is set at once and
     * the pending values are cleared.
     */
    private void applySoundWithPermission(final int soundType, final int trackIndex) {
        permissionRequestCode = soundType;
        permissionAction = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field when OK is pressed;
                                    // a cancel in between would have reset it to -1.
                                    ActivityCompat.requestPermissions(Radio130964.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Never mind.
                                    permissionRequestCode = -1;
                                    permissionAction = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionAction = -1;
                        }
                    });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            switch (soundType) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionAction = -1;
        }
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                                 final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionAction = -1;
    }

    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns "radio_event": "Radio".toLowerCase() gives "radio", and "_event" is appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when the service is connected and holds a playlist with the same tracks as ours;
     * broadcasts and controls for any other playlist are ignored through this check.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Updates the title, time, timer and buttons only while the service plays this playlist. The
     * title is written only when trackTitleView is null, as it is after onStop or playTrack.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // A chain already running is replaced, not doubled.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Builds the share text. Example: title "Song", artist "Band", no album and year "1999" give
     * "Song (Band, 1999)", and a remote item appends a space and its URI. With no title, only the
     * URI is used. A non-empty result is wrapped in the listening_to string; with neither it is
     * empty, so that callers fall back to the app name.
     */
    private String buildListeningText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: no artist, album "Live" and no year give "Song (Live)"; with none of
                // the three the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) details += ", " + album;
                        if (hasYear) details += ", " + year;
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) details += ", " + year;
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // For a remote item with an empty title the URI is used without a leading space.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * A named preferences file, unlike the per-activity one from getPreferences, holding
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, which may be a different
     * object, and persists it. getPlaybackOrder then returns the saved value ahead of any playlist
     * field.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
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

    /**
     * The service is told through setRepeatMode, while our playlist field is set directly; the
     * saved value is what getRepeatMode returns on later loads.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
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

    private void showToast(final String message) {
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
     * OFF is the default when nothing is saved; a saved string must be an exact RepeatMode name
     * for valueOf to accept it.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(
                getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Called when a lookup finishes, possibly off the main thread. The lookup state is cleared at
     * once, and the UI work is posted to the handler: the spinner is removed, the detail fields
     * are filled and the detail dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(GET_TRACK_INFO_DIALOG);
                String shoutcast = "";
                String title = "";
                // The check against StreamInfo.empty() uses reference comparison, so only that
                // exact value counts as no stream data.
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    title = item.title;
                    // Example: item "Station" with song "Tune" gives "Station", two line
                    // separators, then "Tune".
                    if (streamInfo.getSongTitle().length() > 0) {
                        title += newline + newline + streamInfo.getSongTitle();
                    }
                    // A non-zero status selects the online string, followed by listener counts,
                    // peak, maximum and bitrate, each on its own line.
                    shoutcast = getString(streamInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                    streamInfo.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
                }
                else {
                    title = item.title;
                }
                trackInfoTitle = title;
                trackInfoShoutcast = shoutcast;
                // Stream lookups give no artist, album or year, so those sections are hidden in
                // the dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(TRACK_DETAIL_DIALOG);

                isNewBadUrl(item.uri);
            }
        });
    }

    /**
     * Gives the service the new playlist and carries over its current track and player state.
     * Example: the service plays URI U at row 2 of a stale list that holds the same tracks; U is
     * found at row 5 of the new list, so index 5 becomes current.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist still matches ours, the current index is left as it
                // is.
                if (!servicePlaylist.matches(playlist)) {
                    // A different object that isn't for the same tracks is left alone.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The index is searched again when the service's list has no current row or
                    // its current row is not the item the service is playing, first by item and
                    // then by URI.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // Look for a match by URI.
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the player state so its rows show what the service is
                // doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /** The info helpers fill the track info fields from a blank state. */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
    }

    /** The lookup is over: the detail dialog that follows starts scrolled to the top, as in showTrackInfo. */
    void prepareTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /** A detail dialog built before is dropped, so the next one shows the new fields. */
    void updateTrackInfoView() {
        removeDialog(TRACK_DETAIL_DIALOG);
    }

    /**
     * True for any non-null URI other than lastBadUrl; null gives false.
     */
    private boolean isNewBadUrl(final String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GET_TRACK_INFO_DIALOG:
                dialog = getGetTrackInfoDialog();
                break;

            case TRACK_DETAIL_DIALOG:
                dialog = getTrackInfoDialog(id);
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
            case TRACK_DETAIL_DIALOG:
                addInfoToTrackInfoDialog();
                break;

            case GET_TRACK_INFO_DIALOG:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Stream details are fetched only for a URI other than lastBadUrl. For that
                    // one URI the detail dialog opens at once with empty info.
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.uri)) {
                            pendingTrackItem = item;
                            StreamStatusTask streamTask = new StreamStatusTask(new Radio130964DownloadListener(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        InfoCallback listener = new Radio130964InfoCallback(this, item);
                        // Asset items are read through an AssetFileDescriptor; other non-stream
                        // items are fetched by URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a
                                // null or empty folder leaves the URI unchanged.
                                String base = playlist != null ? playlist.folder : null;
                                if (base != null && !"".equals(base)) {
                                    assetPath = base + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                        else {
                            StreamInfoTask remoteTask = new StreamInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to look up, the spinner is removed; this is posted because the
                    // dialog is still being prepared.
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
                break;
        }
    }

    /**
     * A new view is inflated for each created dialog and kept in trackInfoView for filling and for
     * saving the scroll offset. OK and cancel both clear showingTrackInfo.
     */
    private Dialog getTrackInfoDialog(int id) {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setCancelable(true).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    showingTrackInfo = false;
                }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).
            create();
    }

    /**
     * Cancelling the spinner cancels the running lookup and removes the dialog, so the next lookup
     * creates a new one; with no task running, cancelling only closes it.
     */
    private Dialog getGetTrackInfoDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                if (infoTask != null) {
                    infoTask.cancel(true);
                    infoTask = null;
                    pendingTrackItem = null;
                    removeDialog(GET_TRACK_INFO_DIALOG);
                }
            }
        });

        return dialog;
    }

    /**
     * Each section's heading, divider line and text are shown together when its field is non-empty
     * and hidden (GONE) otherwise. The title falls back to the track_has_no_title string.
     */
    private void addInfoToTrackInfoDialog() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                if (artistView != null) artistView.setVisibility(View.GONE);
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                if (albumView != null) albumView.setVisibility(View.GONE);
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                if (yearView != null) yearView.setVisibility(View.GONE);
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position.
                    final ScrollView scrollview = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
                    // Posted so that the scroll happens after layout has measured the new
                    // description text.
                    if (scrollview != null) scrollview.post(new Runnable() {
                        public void run() {
                            scrollview.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
            else {
                if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                if (descriptionView != null) descriptionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pause is shown only while the player is playing this playlist, and play is shown otherwise,
     * so exactly one of the two is visible when both buttons exist.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        boolean isPlaylistPlaying = playing && isPlaylistActive();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaylistPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaylistPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The saved preference wins. Without one, the order comes from our playlist, then from the
     * service, then defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) order = Playlist.ShuffleMode.valueOf(savedMode);
        if (order == null) {
            if (playlist != null) order = playlist.shuffleMode;
            else if (audioService != null) order = audioService.getShuffleMode();
            else order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    /**
     * -1 means the color is taken from the text color of the toolbar theme; if no theme is found,
     * themeColor keeps its previous value. The play, pause and stop icons and both text views are
     * tinted with themeColor.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }
        themeTextColor = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        // Change the control colors to match the theme colors.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected final void onToolbarSwatchReady(final int secondaryColor, final int primaryColor) {
        if (secondaryColor != -1) {
            toolbarColor = secondaryColor;
            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(primaryColor);
    }

    /**
     * The playlist is passed through the manager's static slot before the service is started, and
     * the service writes it to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_BASE + ".action.SAVE",
                null, this, Radio130964_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio130964_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; 0 is the limit chosen when
     * track info is involved.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_MANAGER_BASE + ".action.LOAD",
                null, this, Radio130964_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Updates the controls from the service's broadcasts. Broadcasts are ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Make sure we are the activity that started playing.
            if (!isPlaylistActive()) return;
            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing counts as playing for the buttons; the blinker stops and the time
                    // resets to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (colonBlinker != null && timeCurrentView != null) {
                            colonBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                    }   break;

                    case Stopped: {
                        // The seek bar is looked up again here, because onStop clears the field.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (colonBlinker != null && timeCurrentView != null) {
                            colonBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // When playback stops, the title is blanked unless it already shows the
                        // no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }   break;

                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        if (colonBlinker != null && timeCurrentView != null) {
                            colonBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }   break;

                    // Paused shows the play button and makes the elapsed time blink until the next
                    // state change.
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        if (colonBlinker != null) colonBlinker.start();
                    }   break;

                    default:
                        break;
                }
                // Refresh the adapter so the rows show the current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position is shown at once; progressUpdater keeps counting between
                // broadcasts.
                if (seekBar != null) {
                    int timer = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timer);
                    setTimeText(TimeFormatter.format(timer));
                }
                else {
                    int timer = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(timer));
                }
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track. Non-empty text arriving while the service is
                // stopped is blanked, unless the title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                // Error text replaces the track title; a broadcast without a message changes
                // nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Makes the row current and then starts it through the service. The item is read from the
     * adapter, so nothing happens before refreshList has installed one, or without a connected
     * service.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
                startService(audioIntent);
                // Cleared so that refreshPlaybackUi writes the new track's title.
                trackTitleView = null;
                // If the connection was lost, the activity binds again and the connection callback
                // refreshes the UI; otherwise the UI refreshes now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still carries
     * the text.
     */
    private void setTrackTitle(final String newTrackTitle) {
        statusText = newTrackTitle;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(newTrackTitle);
    }

    private void setTimeText(final String elapsedTime) {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(elapsedTime);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid row exist,
     * that the item is not a live stream and, for ringtones only, that the device reports a phone.
     * Each failure shows its own toast; on success the item, folder and type go to
     * SetRingtoneService.
     */
    private void startSetRingtone(final int position, final int ringtoneType) {
        if (mediaStorageFound()) {
            // Make sure there is a playlist.
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony service counts as a phone, and only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhone() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(soundType));
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount does not.
     */
    private static boolean mediaStorageFound() {
        String storageStatus = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageStatus);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies playlists sent by the manager service: a loaded or expanded list replaces ours,
     * takes the saved repeat and shuffle modes and is synced to the service. A missing saved list
     * triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ((PLAYLIST_MANAGER_BASE + ".broadcast.PLAYLIST_LOADED").equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one; a service with no list also counts.
                boolean restoreState = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Use the activity's default playlist options.
                Playlist.RepeatMode loopMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                // Use the playlist from the list service.
                Playlist px = Radio130964_PlaylistManager.getSharedPlaylist();
                if (px != null) {
                    playlist = px;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = playbackOrder;
                    // The service is synced before refreshList, so the rows and any autoplay see
                    // the service's current track.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is saved back to the file right away.
                    savePlaylist();
                    if (restoreState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update the view
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (colonBlinker != null) colonBlinker.start();
                    }
                }
            }
            else if ((PLAYLIST_MANAGER_BASE + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // With no saved list returned, the playlist is built by expansion, which also
                // saves it.
                expandPlaylist();
            }
            else if ((PLAYLIST_MANAGER_BASE + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean restoreState = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Use the activity's default playlist options.
                Playlist.RepeatMode loopMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                // Use the playlist from the list service.
                Playlist px = Radio130964_PlaylistManager.getSharedPlaylist();
                if (px != null) {
                    playlist = px;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (restoreState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not the manager supplied a playlist.
                stopRefreshAnimation();
            }
            else if ((PLAYLIST_MANAGER_BASE + ".broadcast.PLAYLIST_SAVED").equals(action)) {
            }
            else if ((PLAYLIST_MANAGER_BASE + ".broadcast.ERROR").equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Only an ERROR_EXPANDING status stops the spinner; other statuses are
                    // ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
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
     * Runs on a background thread. It checks each playlist row's cache entry against the files on
     * disk and against the service's current track, and returns true when it changed any entry so
     * that onPostExecute redraws the rows. Nothing runs unless the cache service is bound.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio130964 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean result = false;
            // Read once: the main thread replaces playlist on a load and nulls audioService in
            // onDestroy.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                boolean wifiAvailable = NetworkState.isWifi();
                if (audioService != null) {
                    boolean trackingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, comparison with AudioItem.empty() means
                    // no row counts as the current track.
                    AudioItem currentItem = trackingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrentTrack;
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;

                        String itemUri = item.uri;
                        isCurrentTrack = item.isSameAs(currentItem);

                        // Check this item's status
                        boolean isCached = activity.audioCacheService.contains(itemUri);
                        if (isCached) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                            // An entry flagged as cached whose file is missing is marked uncached.
                            if (cacheItem.cached) {
                                boolean jc = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!jc) {
                                    // The cache file is gone.
                                    activity.audioCacheService.setCached(itemUri, false);
                                    result = true;
                                }
                            }
                            else {
                                // A DOWNLOADED entry that is not flagged is marked cached when its
                                // file exists, and reset to NONE when it does not.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean jc = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (jc) {
                                        // Exists and is downloaded
                                        activity.audioCacheService.setCached(itemUri, true);
                                    }
                                    else {
                                        // Downloaded item that doesn't exist
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads restart only on Wi-Fi and only for downloadable
                            // items that are not live streams.
                            if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // A row left in PLAYING or STREAMING that is no longer the
                                // service's current track is set to STOPPED.
                                if (!trackingPlaylist || !isCurrentTrack) {
                                    // No longer the current track.
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // For the current track
                        if (trackingPlaylist && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            }
                            else if (audioService.isPaused()) {
                                activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Sync without a running audio service.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String itemUri = item.uri;

                        // Check this item's status
                        boolean isCached = activity.audioCacheService.contains(itemUri);
                        if (isCached) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                            if (cacheItem.cached) {
                                boolean jc = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!jc) {
                                    activity.audioCacheService.setCached(itemUri, false);
                                    result = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean jc = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (jc) {
                                        // Exists and is downloaded
                                        activity.audioCacheService.setCached(itemUri, true);
                                    }
                                    else {
                                        // Downloaded item that doesn't exist
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // A cancelled task skips the redraw even when entries changed.
            boolean notify = (Boolean)result;
            if (!isCancelled() && notify) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
