/*
 * Shows a playlist of audio items in a RecyclerView and drives playback through a bound
 * AudioService, with AudioCacheService bound alongside for downloads. onCreate builds a fixed
 * playlist from resource arrays or asks Radio183384_PlaylistManager to load or expand one, and the
 * manager answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers; onStop saves the playlist, unbinds and unregisters them.
 * Automatic playback starts from whichever of onServiceConnected and refreshPlaylistView finds
 * both a playlist and a connected service. Context menu items set sounds through a two-step
 * permission flow, share a track, show its info or manage its download.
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
 * The activity is its own click listener for the player buttons and its own track and context menu
 * listener for PlaylistAdapter. The adapter is created in refreshPlaylistView with this instance
 * passed three times, so row taps arrive in onTrackClick and long presses in
 * onCreateTrackContextMenu.
 */
public class Radio183384 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Holds -1 until onCreate fills it from AppInfo.getAccentColor, and onCreate does so only
     * while it is still -1. Both share paths pass it to AppInfo.getAppName when building the
     * fallback "listening to" text.
     */
    int appNameRes = -1;

    /**
     * Used only for local broadcasts: onStart registers the three receivers with it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null, so a
     * start after a stop registers a fresh one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this activity shares the same checker; isParentReachable is its
     * only user here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; saveScrollPosition reads the first fully visible row from it and
     * restoreScrollPosition scrolls it back.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, not when the
     * connection drops or in onStop. Nearly every use checks it for null, because the binder's
     * reference can yield null and the service may not be bound yet.
     */
    private AudioService audioService;
    /**
     * The list this activity shows. It is replaced when the manager broadcasts a loaded or
     * expanded list, and onServiceConnected swaps in the service's own instance when both describe
     * the same list, so index and player state changes are then seen by both.
     */
    private Playlist playlist;
    /**
     * At most one sync runs at a time: refreshPlaylistView cancels the previous task before
     * starting a new one, and onStop cancels the running task and clears this field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * onCreateTrackContextMenu adds the ringtone entry only when this is true and the device has
     * phone hardware, and onContextItemSelected checks the flag again before acting on the entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Guards the per-track share entry in the context menu; shareMenuEnabled below controls the
     * toolbar share action instead.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True while the track info dialog (id 2) should be shown. It is saved and restored across
     * recreation, cleared by the dialog's OK button or cancel, and set by showTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * Written and read on different threads, and compared with stream uris in
     * differsFromLastBadUrl.
     */
    volatile String lastBadUrl;
    /**
     * True only on a fresh start that did not come from a notification. The first of
     * onServiceConnected and refreshPlaylistView to find a playlist and a service may start track
     * 0 and always clears it, so the initial play is tried once.
     */
    private boolean initialLoadPending;
    /**
     * Null before the options menu exists or when the refresh action was removed;
     * startRefreshAnimation and stopRefreshAnimation skip the view change in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu starts the
     * animation when this is set, and it is saved so a rotation during expansion keeps the
     * spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the menu. It becomes true for expandable
     * playlists and is saved in the instance state, since after a rotation the expandable check is
     * skipped while the manager is busy.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    // Items associated with controller
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up after the control layout is inflated; updatePlayPauseButtons shows either play or
     * pause, never both, while stop stays as laid out.
     */
    private ImageButton stopButton;

    /**
     * serviceConnected is true only between onServiceConnected and onServiceDisconnected.
     * serviceBindRequested records that bindService was called, so onStop unbinds when either is
     * true and onStart does not bind twice.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * Syncs this activity with the player once bound: it refreshes the controls, restarts the
     * pause blink, merges playlists and may start automatic playback. The same connection object
     * is used by onStart and playTrack, so onStop needs one unbind.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // A null reference here is allowed for: every later step checks audioService before
            // use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;

            // Update displays based on current player state
            updatePlaybackUi();
            // A paused player on this playlist restarts the blinking time display that onStop
            // stopped.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Without a playlist there is nothing to merge; the automatic start then waits for
            // refreshPlaylistView, which repeats the same checks once the list arrives.
            if (playlist == null)
                return;

            if (audioService != null)
            {
                Playlist aPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one with auto-play off,
                // so the service holds the list without starting it.
                if (aPlaylist == null || aPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When both lists are the same, the activity adopts the service's instance and
                    // points the adapter at it, so the current index shown in the rows follows the
                    // player.
                    if (playlist.isSameAs(aPlaylist))
                    {
                        playlist = aPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(aPlaylist);
                    }
                }

                // mayStart is true when the player is stopped, or paused on some other playlist. A
                // paused track from this same playlist is left paused rather than restarted; for
                // example a paused service whose list isSameAs this one gives false.
                boolean samePlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylistPlaying);
                // An explicit AutoPlayTrack from the launching intent wins over the initial track
                // 0. Both flags are cleared whether or not playback started, so a later reconnect
                // does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    if (mayStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialLoadPending = false;
                }
                else if (initialLoadPending)
                {
                    if (mayStart)
                        playTrack(0);
                    initialLoadPending = false;
                }
            }
        }

        // Only the connected flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceConnected = false;
        }
    };

    private TextView timeCurrentView;
    private boolean timeBlinkOn = false;
    /**
     * Each tick flips the time display between visible and invisible. The timer is started when
     * the player pauses and stopped on playing, stopped, preparing and onStop, and each stop point
     * except the paused case also forces the view back to VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public final void run()
            {
                // The view may not have been looked up yet, since setCurrentTimeText finds it
                // lazily; until then the tick does nothing and the phase does not change.
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(timeBlinkOn? View.VISIBLE : View.INVISIBLE);
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity;
     * showTrackInfo and the info fallbacks post to it because their callers may run elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * The last text given to setTrackTitle. It is saved in onSaveInstanceState and shown again in
     * onCreate, before any service is attached.
     */
    private String statusText;
    private TextView trackTitleView;

    /**
     * Refreshes the elapsed time once a second while the player is playing. It re-posts itself on
     * the seek bar when there is one and on the time view otherwise, and stops re-posting as soon
     * as isPlaying is false, so one chain ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the player has none, which is shown as "0:00";
                        // any other value is formatted by TimeFormatter.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000);
                    }
                    else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

    /**
     * Once bound, the cache service is pointed at its index and cache files before any other use;
     * a dropped connection clears the bound flag and the cached track info loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
                audioCacheBound = true;
                // These file names are set on every connect, so they must be fixed before
                // CacheSyncTask or the download menu entries call into the service.
                audioCacheService.setIndexFile("audio_cache.dat");
                audioCacheService.setCacheFile("Radio183384_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                audioCacheBound = false;
                audioInfo = null;
            }
        };
    /**
     * audioCacheBound and cacheBindRequested mirror the player flags: onStop unbinds
     * cacheConnection when either is set and clears both.
     */
    private boolean audioCacheBound;
    private boolean cacheBindRequested;
    private int displayRotation = -1;

    // Shown audio track info dialog
    View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live scroll
     * view, onPrepareDialog scrolls back to it, and showTrackInfo and prepareTrackInfoDialog reset
     * it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. A null or empty artist, album, year,
     * trackInfoShoutcast or description hides that row with its heading and divider; an empty
     * title is replaced by the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Audio track info dialog
    AudioItem pendingItem;
    /**
     * The fetch in flight. It is cancelled in onDestroy and when the progress dialog is cancelled,
     * and cleared by showTrackInfo and hideLoadingState.
     */
    TrackInfoTask infoTask;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader audioInfo;
    /**
     * True when the track resources describe a list the manager must expand; only then does the
     * activity use the refresh action, reload in onRestart and save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Looked up lazily in the Stopped broadcast case and set back to null in onStop; while it is
     * null, progress goes only to the time text.
     */
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * Text and icon color for the controls; applyThemeColors replaces it with the toolbar theme's
     * text color or the swatch color.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeTintColor = 0xDFFFFFFF;
    /**
     * Hold a sound request across the permission dialogs and the system write-settings screen.
     * pendingType is 1, 2 or 3 for ringtone, notification or alarm; -1 in either field means
     * nothing is pending, and every exit path resets both.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Track to start on launch, read from the intent extra only on a fresh start, so a rotation
     * does not start it again; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item. For example, title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)". A shareable uri is appended after a space. With no title, only the
     * uri is used. A non-empty result is wrapped in the listening_to format string; an empty one
     * is returned as is.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Stays empty when the item is null or has neither title nor uri, and callers then fall
        // back to the app name text.
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if (title != null && title.length() > 0)
            {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // present. For example title "Song" with album "B" and no artist or year gives
                // "Song (B)", and a title alone stays "Song".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String artistTrackText = title + " (";
                    if (hasArtist)
                    {
                        artistTrackText += artist;
                        if (hasAlbum)
                            artistTrackText += ", " + album;
                        if (hasYear)
                            artistTrackText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        artistTrackText += album;
                        if (hasYear)
                            artistTrackText += ", " + year;
                    }
                    else if (hasYear)
                        artistTrackText += year;
                    artistTrackText += ")";
                    title = artistTrackText;
                }

                // The uri is appended only for remote items, so a local file's path never ends up
                // in the shared text.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                nowPlayingText = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The candidate parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The request codes 1, 2 and 3 are the sound types that setAsSoundWithPermission passes as
     * request codes, so each maps straight to one RingtoneManager type for the remembered
     * pendingTrack. For example a grant for code 2 calls setRingtone(pendingTrack,
     * TYPE_NOTIFICATION).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset after every result, granted or not, including codes handled by the superclass, so
        // a stale request cannot be replayed later.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * A background color of -1 means the swatch gave none and the control bar keeps its color; the
     * text color is always passed on, and -1 there makes applyThemeColors use the toolbar theme
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get a broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio183384_activity_title);

        //Inflate music control layout
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            // The stub is replaced by the radio_controls layout, and with NO_ID the inflated root
            // keeps the id from its own layout rather than being given one by the stub.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        // The buttons live in the layout inflated just above, so they can only be found after
        // inflation; each is registered only if found.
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
        // Fixed size lets RecyclerView skip a layout pass when only row contents change, which
        // happens on every notifyDataSetChanged from the broadcasts and the cache sync.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAccentColor(this);
        }

        // A restored pending info fetch counts as showing track info, so the playlist load below
        // asks for a fresh copy with a zero age limit.
        boolean savedShowingTrackInfo = false;

        // Restore state from saved data
        if (savedInstanceState != null)
        {
            // Restore displays state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState, or the values
            // come back as null, false or 0.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pending item lets the progress dialog's onPrepareDialog start the fetch
            // again after recreation.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                savedShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown immediately, since no service may be attached yet to supply
            // it.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is read only on a fresh start; after recreation it is forced to -1 so
            // the track is not started again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // Launching from the notification turns off the initial play. For example a fresh start
        // with no extras gives autoPlayTrack -1 and initialLoadPending true, so track 0 is tried
        // once a service and playlist exist.
        initialLoadPending = savedInstanceState == null && !autoPlay;

        // Initialize playlist
        if (!Radio183384_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio183384_track_types, R.array.Radio183384_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Try to load saved playlist
                loadPlaylist(showingTrackInfo || savedShowingTrackInfo ? 0 : 86400000L);
            }
            else {
                // A fixed list is built right away from the files, titles, descriptions and types
                // arrays, with automatic expand mode, the saved shuffle mode and repeat off, and
                // is shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio183384/radio_playlist_48";
                expander = expander.addTracks(this, R.array.Radio183384_track_files, R.array.Radio183384_track_titles, R.array.Radio183384_track_descriptions, R.array.Radio183384_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // Playlist is already being loaded; on a fresh start work out the refresh action,
        // after an orientation change the saved state already holds it
        else {
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio183384_track_types, R.array.Radio183384_track_files);
                // A fixed list needs no refresh action, so the flag simply follows the expandable
                // check.
                needRefreshAction = playlistExpandable;
            }

            // If playlist is being expanded, make sure spinner is up
            if (Radio183384_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set audio player volume control based on media type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Insert ad if needed
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call when the base
        // class asks for it later.
        AdHelper.loadAd(this, adLayout);

        // Get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once per creation; a null display leaves it at -1.
        if (display != null)
            displayRotation = display.getRotation();

        // Uses the toolbar theme's text color until onToolbarSwatchReady supplies swatch colors.
        applyThemeColors(-1);
    }

    /**
     * First step for a sound request when the app may not write system settings. The positive
     * button opens the system screen for this package with request code 50, which onActivityResult
     * handles; the negative button or a cancel drops the pending request.
     */
    private void showWriteSettingsDialog(int type, int track)
    {
        pendingType = type;
        pendingTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Try for settings write permission
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package in this uri is written out, so it must match the application
                        // id or the settings screen opens for another app.
                        intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * The same listener is given to both buttons, so it tells them apart by the which argument; a
     * back press or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, the flow continues to the storage permission step; otherwise the pending request
     * is dropped. The superclass always sees the result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1)
                        setAsSoundWithPermission(pendingType, pendingTrack);
                }
                else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Second step of a sound request: makes sure storage may be written, then sets the sound. The
     * type doubles as the permission request code, so onRequestPermissionsResult can tell which
     * sound was asked for; for example type 3 is requested with code 3 and later becomes
     * TYPE_ALARM.
     */
    private void setAsSoundWithPermission(int type, int track)
    {
        pendingType = type;
        pendingTrack = track;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

        // Check if we have sufficient storage permission
        if (ContextCompat.checkSelfPermission(this, permission)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Request is needed, see if we should explain to user first
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // When the system says an explanation is due, the app's own dialog comes first;
                // its positive button makes the request with the pending type as code, and any
                // other outcome drops the request.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio183384.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface .OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                // No explanation needed, just request permission
                ActivityCompat.requestPermissions(this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else {
            // Permission is already granted, so the 1, 2 or 3 type maps straight to a
            // RingtoneManager type; any other value sets nothing, and the pending fields are
            // cleared either way.
            switch (type) {
                case 1: {
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, the device has phone hardware. Each failed
     * check shows a long toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int track, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs phone hardware; notification and alarm sounds
                    // pass this check on any device.
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Throws for any type other than the three RingtoneManager constants; setRingtone receives
     * only those three from the callers in this class.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelId);
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or missing storage
        // counts as unmounted.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Sets the mode on the activity's list and on the service's list, which may be the same
     * object, and stores the enum name under PLAYLIST_MODE for getShuffleMode. Menu calls pass
     * null and stay silent; the shuffle button passes a message that is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The stored name is read back with ShuffleMode.valueOf, which throws for any
                // string that is not a constant name, so only name() may be written here.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the mode through its setter rather than the field, and the stored
     * REPEAT_MODE is what PlaylistManagerReceiver applies to every loaded or expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use and only its
     * text changes afterwards.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reconciles the cache service's records with the files on storage and, when a player exists,
     * with what it is playing, off the main thread. It reads owner's fields directly, so owner
     * must be set before execute. It returns whether any record changed, and onPostExecute redraws
     * the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio183384 owner;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean modified = false;
            Playlist playlist = owner.playlist;
            AudioService player = owner.audioService;
            // Without a playlist or a bound cache service there is nothing to check, and the task
            // reports no change.
            if (playlist != null && owner.audioCacheService != null)
            {
               // Storage and network state are read once per run, not per item.
               boolean storageMounted = isExternalStorageMounted();
               boolean allowDownloads = NetworkState.isOnline();

               // With a player the states are also aligned with playback; without one only the
               // file checks below run.
               if (player != null)
               {
                   // If playing the current playlist, check streaming status
                   boolean playingCurrentPlaylist = playlist.isSameAs(player.getPlaylist());
                   // When the player is on another list, the comparison below is against an empty
                   // item.
                   AudioItem playingItem = playingCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();

                   int size = playlist.size();
                   // The loop checks for cancellation before each item, so a cancelled run stops
                   // early; AsyncTask then calls onCancelled instead of onPostExecute and no
                   // redraw follows.
                   for (int i = 0; i < size && !isCancelled(); i++) {
                       AudioItem item = playlist.getItem(i);
                       if (item != null)
                       {
                           String encodedUri = item.uri;
                           boolean playingItem_ = item.isSameAs(playingItem);
                           if (owner.audioCacheService.contains(encodedUri)) {
                               CacheItem cacheItem = owner.audioCacheService.getCacheItem(encodedUri);
                               if (cacheItem.cached) {
                                   // Kept items must still have their cached file
                                   if (!storageMounted || (owner.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                       !new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                       // A cached record whose storage is unmounted, whose file
                                       // name is missing or empty, or whose file no longer exists
                                       // loses its cached flag.
                                       owner.audioCacheService.setCached(encodedUri, false);
                                       modified = true;
                                   }
                               } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                   // If file is missing but item is still flagged as downloaded, update state
                                   if (!storageMounted || (owner.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                       !new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                       owner.audioCacheService.setState(encodedUri, CacheItem.CacheState.NONE);
                                   }
                                   else {
                                       owner.audioCacheService.setCached(encodedUri, true);
                                   }
                                   modified = true;
                               }

                               // Continue downloading queued items
                               CacheItem.CacheState cacheState = cacheItem.state;
                               // Queued downloads are queued again only when online, and only for
                               // downloadable items that are not live streams; offline they stay
                               // queued for a later run.
                               if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                   // Make sure item is downloadable file
                                   if (item.isDownloadable() && !item.type.isLiveStream())
                                   {
                                       owner.audioCacheService.queueDownload(item.uri);
                                   }
                               }
                               else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                   if (!playingCurrentPlaylist || !playingItem_) {
                                       owner.audioCacheService.setState(encodedUri, CacheItem.CacheState.STOPPED);
                                       modified = true;
                                   }
                               }
                           }

                           // If currently playing current playlist, make sure cache state is correct
                           if (playingCurrentPlaylist && playingItem_) {
                               // A player that is neither playing nor paused leaves the current
                               // item's state as it was.
                               if (player.isPlaying()) {
                                   if (player.isStreaming()) {
                                       owner.audioCacheService.setState(encodedUri, CacheItem.CacheState.STREAMING);
                                   }
                                   else {
                                       owner.audioCacheService.setState(encodedUri, CacheItem.CacheState.PLAYING);
                                   }
                                   modified = true;
                               }
                               else if (player.isPaused()) {
                                   owner.audioCacheService.setState(encodedUri, CacheItem.CacheState.PAUSED);
                                   modified = true;
                               }
                           }
                       }
                   }
               }
               else {
                   // Without a player only the file checks run, with the same outcomes as above.
                   int size = playlist.size();
                   for (int i = 0; i < size && !isCancelled(); i++) {
                       AudioItem item = playlist.getItem(i);
                       if (item != null)
                       {
                           String encodedUri = item.uri;
                           if (owner.audioCacheService.contains(encodedUri)) {
                               CacheItem cacheItem = owner.audioCacheService.getCacheItem(encodedUri);
                               if (cacheItem.cached) {
                                   // When the file is present nothing changes; only a missing file
                                   // or unmounted storage clears the cached flag.
                                   if (storageMounted && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                       new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                   }
                                   else {
                                       owner.audioCacheService.setCached(encodedUri, false);
                                       modified = true;
                                   }
                               }
                               else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                   if (storageMounted && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                       new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                       owner.audioCacheService.setCached(encodedUri, true);
                                   }
                                   else {
                                       owner.audioCacheService.setState(encodedUri, CacheItem.CacheState.NONE);
                                   }
                                   modified = true;
                               }
                           }
                       }
                   }
               }
            }
            else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }

            return modified;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws all rows only when some record changed.
         */
        @Override
        protected final void onPostExecute(Boolean modified)
        {
            if (!isCancelled() && modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * done records whether an item was handled here. The repeat items act only with a playlist,
     * and the shuffle items leave done false, so the superclass also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean done = false;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); done = true; }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); done = true; }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); done = true; }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                done = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName(); getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio183384");
                done = true;
                break;

            // Stop goes to the service as an intent with its stop action rather than a direct
            // call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;

            // The text comes from the service's now-playing text when it has a track, unless that
            // text is the no_track placeholder; without a track it comes from the playlist's
            // current item; and when both give nothing it names the app.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTextPart = audioService.getNowPlayingText();
                    if (nowPlayingTextPart != null && nowPlayingTextPart.length() > 0 &&
                        !nowPlayingTextPart.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTextPart);
                    }
                    // A remote item's uri is appended even when no text was found. For example
                    // text "Song" and uri "u" give the listening_to text followed by " u", while
                    // an empty text gives just "u", which is then not wrapped.
                    AudioItem item_ = audioService.getCurrentItem();
                    if (item_ != null && item_.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += item_.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item_ = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(item_);
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                done = true;
                break;
            }
        }

        return done || super.onOptionsItemSelected(item);
    }

    /**
     * This named preferences file holds PLAYLIST_MODE and REPEAT_MODE. The scroll position and
     * player state go to getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager service to load Radio183384_playlist.json if it is no older than
     * maxAgeMillis. The result arrives as a broadcast; PLAYLIST_NOT_LOADED makes
     * PlaylistManagerReceiver expand the list instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio183384.PlaylistManager.action.LOAD", null,
            Radio183384.this, Radio183384_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio183384_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list travels through the manager's static setter, not the intent; the SAVE intent
     * carries only the file name. The setter must run before startService.
     */
    private void savePlaylist()
    {
        // Save playlist
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio183384.PlaylistManager.action.SAVE", null,
            Radio183384.this, Radio183384_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio183384_playlist.json");
        Radio183384_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty template list with the folder, modes and owner class and hands it to the
     * manager, then sends the resource array ids so the manager can fill it. SAVE_AFTER_EXPANDING
     * asks for the result to be saved, and the spinner runs until the EXPANDED or ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist()
    {
        // The application context is used for this intent, unlike loadPlaylist and savePlaylist,
        // which use the activity.
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio183384.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio183384_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio183384/radio_playlist_48";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Repeat starts OFF here; the PLAYLIST_EXPANDED receiver gives the list the saved mode.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio183384_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183384_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183384_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183384_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183384_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio183384_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start spinning animation
        startRefreshAnimation();
    }

    /**
     * Shows pause while playing and play otherwise, but playing counts only when the service is on
     * this playlist. For example a service playing another list gives false here, so play is
     * shown.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the service is on this playlist. The title is set only when
     * trackTitleView is null, which happens after playTrack clears it or onStop releases it, so
     * the receiver's later updates are not overwritten here.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps a single one-second chain, so repeated calls do not
                    // stack several updaters on the view.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setCurrentTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Cancels any info fetch so its result cannot reach a destroyed activity; the service
     * connection itself is released in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Creates the adapter on the first call and hands it the new list afterwards, restores the
     * saved scroll position, restarts the cache sync, and then runs the same automatic play checks
     * as onServiceConnected. Without a playlist or service it returns after the sync, leaving the
     * play to the connection callback.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio183384));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Any earlier sync is cancelled so its result for the old list cannot mark the new list's
        // rows.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
        if (playlist == null || audioService == null)
            return;

        // Start playback if needed
        if (autoPlayTrack >= 0)
        {
            boolean samePlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylistPlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            initialLoadPending = false;
        }
        else if (initialLoadPending)
        {
            boolean samePlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylistPlaying)) {
                playTrack(0);
            }
            initialLoadPending = false;
        }
    }

    /**
     * Selects the track, hands the whole list to the service and sends its play action with the
     * track index. If the service is not connected yet, the same intent is used to bind, and
     * onServiceConnected then refreshes the controls.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // recyclerView is set in onCreate, so this needs the activity to have been created; the
        // item is taken from the adapter, which holds the same list.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
                startService(intent);

                // Clear prior title (if any)
                trackTitleView = null;
                if (!serviceConnected) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // Update playback display
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it only records the
     * request, and onCreateOptionsMenu calls this again once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * The share action is forced onto the toolbar with its icon, or removed when sharing is off.
     * The refresh action is kept only when needRefreshAction is set, and a spinner requested
     * earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater, the menu and true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Before Android M apps could write settings without this grant, so the check is true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device counts as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as capable.
     */
    private boolean isPhoneCapable()
    {
        boolean phoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneCapable = false;
        }
        return phoneCapable;
    }

    /**
     * Builds the two managed dialogs. Dialog 2 inflates the info layout once and keeps it in
     * trackInfoView, and onPrepareDialog fills it each time it is shown. Dialog 3 is a spinner
     * whose cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        AlertDialog.Builder dialogBuilder;
        switch (id) {
            case 2 /* track info */:
                trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
                dialogBuilder = new AlertDialog.Builder(this).
                    setCancelable(true).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;

            case 3 /* getting track info */:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog1)
                        {
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                // Removing dialog 3 makes the next showDialog(3) create it anew,
                                // so onPrepareDialog runs with a fresh pendingItem.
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
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2 /* show track info */:
                // The views are filled only while showingTrackInfo is set and the dialog view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // Get text view containing track title
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null)
                    {
                        // Display saved title (or default)
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        view.setText(title);
                    }

                    // Check if artist info supplied, both header and value hidden if none
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    // Check if album info supplied, both header and value hidden if none
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    // Check if year info supplied, both header and value hidden if none
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    // Check if shoutcast info supplied, both header and value hidden if none
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    // Check if description supplied, both header and value hidden if none
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) { // scroll needs delay to work right
                                scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            // Restores the offset saved in onSaveInstanceState;
                                            // this scroll is posted only when the description row
                                            // is shown.
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                }
                break;

            case 3 /* getting audio file track info */:
                // Without a pending item there is nothing to fetch, and a failure toast is posted
                // instead.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are probed by uri. A uri equal to lastBadUrl skips the network
                    // fetch and shows an empty StreamInfo at once, so a stream that already failed
                    // is not fetched again on every request.
                    if (item.type.isLiveStream()) {
                        // For example a live stream whose uri equals lastBadUrl goes straight to
                        // showTrackInfo with StreamInfo.empty(), giving only the item's title and
                        // no listener details.
                        if (differsFromLastBadUrl(item.uri)) {
                            // pendingItem stays set while the task runs, so a rotation during the
                            // fetch can restart it.
                            pendingItem = item;
                            final StreamStatusTask task = new StreamStatusTask(new Radio183384StreamListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // Asset items are opened through the AssetManager, with the playlist
                        // folder prefixed. For example folder "Radio183384/radio_playlist_48" and
                        // uri "a.mp3" open "Radio183384/radio_playlist_48/a.mp3".
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(new Radio183384InfoListener(this, item));
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    uri = playlist.folder + "/" + uri;
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                task.execute(fd);
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // fallback is posted to the main thread instead of leaving the
                                // spinner up.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Radio183384TrackInfoFallback(this, item));
                            }
                        }
                        else {
                            // Other non-live items are read from their uri with StreamInfoTask.
                            final StreamInfoTask task = new StreamInfoTask(new Radio183384InfoListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Radio183384ToastFailure(this));
                    }
                }
                break;

        }
    }

    /**
     * A null url gives false, so it is treated like the last bad url; any other url differs unless
     * it equals lastBadUrl exactly.
     */
    private boolean differsFromLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    // the fetch is over: nothing to cancel, and nothing to fetch again after a rotation
    void hideLoadingState()
    {
        infoTask = null;
        pendingItem = null;
    }

    // the track info dialog opens at its top
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the track info dialog's views from the fields when it is shown
    void updateTrackInfoViews()
    {
    }

    /**
     * Clears the fetch state on the caller's thread, then on the main thread closes the progress
     * dialog, builds the dialog texts and shows dialog 2. A song title from the stream is added
     * below the item title after two line separators, so "Station" with song "Tune" shows as two
     * paragraphs.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);

                        String title;
                        String shoutcastInfo = "";
                        // StreamInfo.empty() is compared by identity, so only that instance counts
                        // as no data and gets the plain title.
                        if (info != null && info != StreamInfo.empty())
                        {
                            String separator = System.getProperty("line.separator");
                            if (info.getSongTitle().length() > 0)
                                title = item.title + separator + separator + info.getSongTitle();
                            else
                                title = item.title;

                            // Any non-zero status reads as online; the listener counts and bitrate
                            // follow on separate lines.
                            shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            shoutcastInfo += separator;
                            shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                            shoutcastInfo += separator;
                            shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
                            shoutcastInfo += separator;
                            shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
                            shoutcastInfo += separator;
                            shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        else {
                            title = item.title;
                        }

                        trackInfoTitle = title;
                        trackInfoShoutcast = shoutcastInfo;
                        // Artist, album and year are cleared, so onPrepareDialog hides their rows
                        // for this kind of result.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        differsFromLastBadUrl(item.uri);
                    }
                });
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Insert ad if needed
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so refreshPlaylistView can restore it after the
     * list is rebuilt.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Everything that updates the controls is gated on this check, so a player busy with another
     * list leaves this screen's controls alone.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // Return true if current player is playing with same source as current playlist
        boolean banner = audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
        return banner;
    }

    /**
     * Reads the index saved by saveScrollPosition from this activity's own preferences; with none
     * saved it scrolls to the top.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index. commit writes synchronously, so the values are
     * stored before the activity goes on.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            // Save scroll position into preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);

                    // Also save playlist control state in case service isn't around
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return (("Radio").toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio183384_activity_title);
    }

    /**
     * Only expandable lists are checked. A list left expanded is expanded again, a saved one is
     * loaded with the one-day age limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Check if playlist needs updating (as long as not using fixed set of tracks)
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio183384_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again each start, so a change made on another screen applies
        // when the user returns.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Bind to audio service if needed
        if (!serviceConnected) {
            // Binding happens once per start/stop cycle; onStop clears serviceBindRequested so the
            // next onStart binds again.
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The player is bound with the START action and player type 3; BIND_AUTO_CREATE
                // creates the service if it is not running, and the cache service is bound in the
                // same step.
                Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START",
                    null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
                cacheBindRequested = true;
            }
        }

        // Set up audio receiver if needed
        if (audioReceiver == null) {
            // Registered only while the activity is started, so broadcasts sent while it is
            // stopped are not delivered here; updatePlaybackUi at the end of onStart redraws the
            // controls instead.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Set up ringtone receiver if needed
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Set up playlist manager receiver if needed
        if (playlistReceiver == null) {
            // Listens for every manager outcome, including PLAYLIST_SAVED, which the receiver
            // ignores.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.Radio183384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio183384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio183384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio183384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio183384.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Update displays with current audio state
        updatePlaybackUi();
    }

    /**
     * A save is skipped while the manager is already saving. A connection is unbound whether it
     * completed or is still pending.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save current playlist if needed
        if (playlistExpandable &&
            !Radio183384_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The sync is cancelled because the cache connection is released just below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release player connection
        if (serviceConnected || serviceBindRequested) {
            // The connection is released, or the bind still pending.
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        if (audioCacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            cacheBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release display items
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (blinkTimer != null)
            blinkTimer.stop();
        // The title view and seek bar are released and looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner; an expansion still running is noticed again through isExpanding
        // in onCreate or through the status in onRestart.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {

    }
 
    /**
     * retainingConfig is set here during a configuration change and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save dialog state
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing, and stored both in the
        // field and in the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                outState.putInt("TrackInfoScrollY", trackInfoScrollY = scrollView.getScrollY());
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh indicator state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Remember if playlist is fixed
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save playlist title bar status (since it is displayed before service is attached)
        outState.putString("StatusText", statusText);
    }

    /**
     * Applies the manager's results. A loaded or expanded list takes the stored repeat and shuffle
     * modes and goes to the service and the rows; a missing saved list is expanded; an ERROR with
     * status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio183384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old one: true when the service has no list or plays the list being
                // replaced.
                boolean urgentUpdate = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Keep a local repeat and shuffle mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio183384_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved back at once, unlike an expanded one, which the
                    // manager saves after expanding.
                    savePlaylist();

                    // The service gets the new list even if applyPlaylistToService left it alone,
                    // when it had no list or was playing the replaced one.
                    if (urgentUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev127586.app330167.Radio183384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is built afresh and the EXPANDED broadcast
                // follows.
                expandPlaylist();
            }
            else if ("com.mivorio.dev127586.app330167.Radio183384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean urgentUpdate = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio183384_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();

                    if (urgentUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not the expanded list was available.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev127586.app330167.Radio183384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev127586.app330167.Radio183384.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name, since valueOf
                    // throws for any other string.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue)
                    {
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
     * Registered in onStart for the ringtone service's success and error actions; neither changes
     * any state of this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from player broadcasts, and ignores all of them while the service is
     * not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing restarts the progress chain through updatePlaybackUi and stops the
                    // blink with the time visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // Stopped resets the progress to 0 and the time to "0:00", and blanks the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stop blinking time display
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Preparing already shows pause, so the user can pause while the stream
                    // buffers, and resets the progress display.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        // Stop blinking time display
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Update displays
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without the extra moves the display to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playbackText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the player is
                // stopped blanks the title instead, unless it already shows no_track; for example
                // a late title "Tune" after a stop with title "X" gives "".
                if (playbackText == null || playbackText.length() == 0) {
                    // No track selected
                    playbackText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            playbackText = "";
                }
                setTrackTitle(playbackText);
            }
            else if (!"com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; its message replaces the title, and a
                // missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The view is found lazily because it belongs to the inflated controls; blinkTimer and
     * progressUpdater use the same field.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * A textColor of -1 means use the toolbar theme's text color when that theme attribute
     * resolves, else keep the current color. The play, pause and stop icons and both texts are
     * then tinted with that color.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        }
        else
            themeColor = textColor;

        // Apply defaults in case desired toolbar theme is not available
        themeTintColor = themeColor;

        // Get tint color that works with toolbar background
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeRefId = ThemeUtils.getThemedContext(this, themeResId);
            themeTintColor = ThemeUtils.getAccentColor(themeRefId, themeColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView statusText = findViewById(R.id.track_title);
        if (statusText != null)
            statusText.setTextColor(themeColor);
        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(themeColor);

        ImageView stopIcon = findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();

            // Play hands the list to the service and starts its current index, or index 0 without
            // a playlist, then logs a play event.
            if (id == R.id.play) {
                // Start audio player service
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Start service
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName(); getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio183384");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this list; otherwise they
                // only move the list's own current index and redraw, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the list's field, so it agrees with
                // what getShuffleMode gives a new list.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then one track, then all tracks, then OFF again; a missing
                // list or mode counts as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Hands newPlaylist to the service while keeping the track it is on selected. If the service's
     * list differs from the one this activity holds and is not the same list as newPlaylist, the
     * service is left alone. Otherwise the current item is found by object and then by uri; for
     * example a track at index 4 of the old list that is now at 2 selects index 2.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.prepare();
                if (!curPlaylist.matches((Object) playlist)) {
                    if (!curPlaylist.isSameAs(newPlaylist))
                        return;

                    // Keep the service's current track selected in the new playlist
                    int index = curPlaylist.getCurrentIndex();
                    // The service's own index is kept only when it still points at the item the
                    // service is on; otherwise the index is looked up in the new list, and -1
                    // leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(curPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the player's state, so its rows show the playing or paused
                // marker before the next broadcast.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Prefers the stored mode, then the playlist's mode, then the service's, and finally
     * SEQUENTIAL. For example with nothing stored and no playlist, a bound service's mode is used.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName(); getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio183384");
    }

    /**
     * The group id of each entry names the action and the item id carries the track index, which
     * onContextItemSelected reads back. The download entries are added only for items that are not
     * streams.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && isPhoneCapable())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        if (item != null && !item.type.isStream()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download);
            menu.add(12, index, 0, R.string.audio_context_menu_queue_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, index, 0, R.string.audio_context_menu_cache_priority);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        // Entries without a track index belong to the superclass.
        if (id == -1)
            return super.onContextItemSelected(item);

        boolean trackPlayed = false;
        switch (item.getGroupId()) {
            // Each sound type first checks the write-settings grant; without it the system
            // settings dialog comes first, and the storage permission step follows in both cases.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(1, id);
                    else
                        showWriteSettingsDialog(1, id);
                }
                break;

            case 2: // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(2, id);
                    else
                        showWriteSettingsDialog(2, id);
                }
                break;

            case 3: // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(3, id);
                    else
                        showWriteSettingsDialog(3, id);
                }
                break;

            // Shares the chosen row's item, not the playing one, falling back to the app name text
            // when the item gives no text.
            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // The info fetch itself starts in onPrepareDialog for dialog 3, which reads
            // pendingItem.
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads the item and plays it when cached. The play intent carries the track
            // index, playlist id, manager prefix, title and a pending load intent, and each
            // PendingIntent gets its own code from RequestCodes.next, since PendingIntents that
            // differ only in extras would otherwise be treated as the same one.
            case 11: { // Download and play when cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio183384_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                        Intent loadIntent = Radio183384_PlaylistManager.createLoadIntent(this, "Radio183384_playlist.json");
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // intent starts it with the same auto-play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            trackPlayed = true;
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case 12: { // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is started through an intent
                        // with auto-play off; with one it is queued.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                            audioCacheService.queueDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 13: { // Cancel download
                // Cancelling needs the bound service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both start the track and count as a play for analytics.
            case 14:
            case 15:
                playTrack(id);
                trackPlayed = true;
                break;

            case 16: // Pause current track
                // Pause and stop act only when the service is on this list and the chosen row is
                // its current track.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop current track
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // Reset playback position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track of the playing playlist, the player is reset as well.
                    // Otherwise only the stored cache priority is zeroed, and only if the cache
                    // service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (audioCacheService != null)
                            audioCacheService.setPriority(playlist.getUri(id), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        // Only the stored priority is reset.
                        audioCacheService.setPriority(playlist.getUri(id), 0);
                        changed = true;
                    }

                    // The list is redrawn only when a priority was actually reset.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: { // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Deletion goes through an intent when the cache service is not bound,
                        // otherwise through the bound service.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                            audioCacheService.delete(audioItem.uri);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Only the play paths set trackPlayed, so a play event is logged once per context action.
        if (trackPlayed) {
            getAnalyticsEventName(); getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio183384");
        }
        return true;
    }

}
