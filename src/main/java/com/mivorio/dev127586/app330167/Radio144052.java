/*
 * Shows a fixed list of radio tracks and controls their playback through a bound audio service,
 * with a bound cache service tracking downloads. In onCreate the playlist is either built at once
 * from resource arrays or requested from the playlist manager service, whose load, expand and
 * error broadcasts reach PlaylistManagerReceiver. That receiver installs the playlist, reconciles
 * it with the service's playlist through mergePlaylist and rebuilds the adapter. onStart binds
 * both services and registers three local receivers, and onStop undoes all of this and saves the
 * playlist. State, position and title broadcasts from the service drive the buttons, time text and
 * a pause blink. Context and options menu actions send intents for playback, downloads, sharing,
 * ringtones (behind permission prompts) and track info dialogs.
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
 * The activity is its own button click listener and its own track click and context-menu listener:
 * setupAdapter passes this three times to the PlaylistAdapter, so row clicks come back to
 * onTrackClick and row menus to onCreateTrackContextMenu and onContextItemSelected.
 */
public class Radio144052 extends MivorioActivity
	implements
    View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.ContextMenuListener {
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio144052_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Put in EXTRA_PLAYER_TYPE on the start and play intents, and assigned to
     * audioService.playerType each time this activity hands the service a playlist.
     */
    private static final int PLAYER_TYPE = 3;
    /**
     * Maximum age of a saved playlist for startLoad: 24 h × 60 min × 60 s × 1000 ms = 86,400,000
     * ms. startLoad(0) is used when track info was showing, and that asks for a new playlist.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * The one file name used for load, save and expand requests and for the load intent nested in
     * a download-and-play request, so all of them refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio144052_playlist.json";
    /**
     * Extra keys shared with AudioService, AudioCacheService and the playlist manager; the
     * services read the same strings, so a change here must be matched there.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev127586.app330167.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev127586.app330167.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev127586.app330167.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev127586.app330167.extra.AUTOPLAY";
    private static final String EXTRA_MANAGER_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD";

	/**
	 * Background color of the controls bar, set from the toolbar swatch in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTitleText, kept even while the title view is missing; saved in the
	 * instance state and compared with the "no track" string to decide when stale messages are
	 * cleared.
	 */
	private String statusText;
	private AudioService audioService;

	/**
	 * Receiver for messages from AudioService.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * True between the cache connection's onServiceConnected and onServiceDisconnected or onStop;
	 * onStop also unbinds when only the bind request was made.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one reconciliation task runs: setupAdapter cancels the previous one before starting
	 * a new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View infoView;
	/**
	 * Vertical scroll of the info dialog's scroll view. onSaveInstanceState takes it from the live
	 * view, onPrepareDialog restores it, and a newly fetched track resets it to 0.
	 */
	int infoScrollY;
    /**
     * Text for the sections of the info dialog, set by fillTrackInfo or by the InfoCallback and
     * carried across recreation through the bundle; an empty or null value hides its section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null, re-showing the "getting info" dialog
     * (as happens after recreation) starts the fetch again in onPrepareDialog.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info task. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewBadUrl to skip a repeated stream status request; saved and restored
     * with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * Whether the track arrays must be expanded by the playlist manager. It chooses between the
     * asynchronous load and the synchronous build in onCreate, and gates the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;

	/**
	 * Whether to start playing track 0 once the playlist and the service are ready.
	 */
	private boolean autoStart;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retaining;

	protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item whose action view shows progress; null before the menu exists and when
     * needRefresh removed the item.
     */
    private MenuItem refreshItem;
	/**
	 * Set when showRefresh runs before the menu exists; onCreateOptionsMenu replays showRefresh
	 * once refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is true when the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * True while the info dialog is meant to be visible. It is cleared by the dialog's OK and
	 * cancel, saved in the bundle, and forces a fresh playlist load after recreation.
	 */
	boolean showingInfo;

	/**
	 * Current playlist.
	 */
	private Playlist playlist;

	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate fills it from AppInfo.getAccentColor; it is then passed to
	 * AppInfo.getAppName for the default share text.
	 */
	int appInfoId = -1;
	/**
	 * Context-menu group ID (SET_RINGTONE, SET_NOTIFICATION_SOUND or SET_ALARM_SOUND) and track
	 * index waiting for a permission answer; -1 means nothing is pending, and both are reset
	 * together.
	 */
	private int pendingRequest = -1;
	private int pendingTrack = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Initial value; applyColors, called at the end of onCreate, replaces both colors from the
	 * toolbar theme.
	 */
	private int textColor = -536870913;
	private int swatchColor = -536870913;

	/**
	 * Ensures that bind requests don't stack up unnecessarily.
	 */
	private boolean serviceBound = false;
	/**
	 * True once bindService has been called, before the connection arrives. onStop unbinds when
	 * either this or serviceBound is set, so a bind still in flight is also released.
	 */
	private boolean serviceRequested = false;

	/**
	 * These flags gate both the context-menu entries and their handlers in onContextItemSelected,
	 * so an entry is never acted on unless it could have been shown.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
    private boolean showShareMenu = true;
	/**
	 * Visibility to apply at the next blink tick; each tick applies it and flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from background callbacks
	 * (such as showTrackInfo) touch views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track to play once the playlist is ready, or -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * AudioService binding.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// audioService may still be null here if the binder's reference gives nothing, so
			// every later step checks it before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			isProgressEnabled();
			// Brings the title, time and buttons up to date at once, and restarts the paused blink
			// when the service is paused on this playlist.
			refreshPlayback();
            if (audioService != null && isPlayingThis()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
			// Keep the service's playlist and ours in step: adopt the service's one when it
			// matches ours, or hand ours to the service when it has none.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's own instance means the activity and the service share
					// one Playlist object, so index and mode changes made by either are seen by
					// the other.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();
				// The service counts as idle when it is stopped, or when it is paused on another
				// playlist. For example, paused on a different station list the requested track
				// starts; paused on this one nothing is started, so the user's paused position is
				// kept.
				boolean idle = audioService.isStopped() || (audioService.isPaused()
					&& !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit track from the intent takes priority over autoStart. Both are
				// cleared here, so a later reconnect does not start playback again; setupAdapter
				// clears them the same way when it is the one that finds playlist and service both
				// ready.
				if (autoPlayTrack >= 0) {
					if (idle)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStart = false;
					return;
				}
				if (autoStart) {
					if (idle)
						playTrack(0);
					autoStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * AudioCacheService binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Both file names are set again on every connection, before anything else asks the
			// cache service about items.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setIndexFile("audio_cache.dat");
			cacheService.setCacheFile("Radio144052_cache.dat");
			isCachingEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// trackInfoLoader is dropped with the cache connection.
			cacheBound = false;
            trackInfoLoader = null;
            isCachingEnabled();
		}
	};

	/**
	 * Toggles the time text on and off while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick alternates the time text between visible and invisible; stopBlinking
			// forces it back to visible so a stopped blink never leaves it hidden.
			if (timeView != null) {
				if (blinkOn)
					timeView.setVisibility(View.VISIBLE);
				else
					timeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops the polling when the service is gone, for example after onDestroy has cleared
			// it.
			if (audioService == null)
				return;

			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has none, and the text shows "0:00";
				// otherwise the milliseconds go through TimeFormatter.
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				}
				else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				// The runnable reposts itself only while playing, so pausing or stopping ends the
				// one-second loop; refreshPlayback and the Playing broadcast start it again.
				if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
			}
			else {
				// With no seek bar, only the time text is updated, and the next tick is posted on
				// the time view instead of the seek bar.
				isProgressEnabled();
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(formatTime(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeView.postDelayed(progressRunnable, 1000L);
            }
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts reach only receivers in this process; every receiver registered in
		// onStart goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio144052_activity_title);

	    // The controls layout is inflated into the stub first, because the play, pause and stop
	    // buttons looked up below live inside it.
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the ID from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not yet known and gets this activity as its listener,
        // which routes its clicks to onClick.
        if (playButton == null)
	        playButton = (ImageButton) findViewById(R.id.play);
	    if (playButton != null)
	    	playButton.setOnClickListener(this);

	    if (pauseButton == null)
	        pauseButton = (ImageButton) findViewById(R.id.pause);
	    if (pauseButton != null)
	    	pauseButton.setOnClickListener(this);

	    if (stopButton == null)
	        stopButton = (ImageButton) findViewById(R.id.stop);
	    if (stopButton != null)
	    	stopButton.setOnClickListener(this);

        // A fixed-size RecyclerView with a vertical LinearLayoutManager; saveState and
        // restoreScroll use the layout manager to keep the list position.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

		if (appInfoId == -1)
			appInfoId = AppInfo.getAccentColor(this);

		// True when the info dialog was showing or a fetch was pending before recreation; in that
		// case the playlist is reloaded with a max age of 0 instead of 24 hours.
		boolean wasGettingTrackInfo = false;
		if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            wasGettingTrackInfo = showingInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingInfoItem != null)
                wasGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTitleText(statusText);
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// A recreated activity has already played the requested track.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Track 0 starts by itself only on a fresh launch that did not come from the notification;
		// a recreation or a tap on the notification leaves the service as it is.
		autoStart = (savedInstanceState == null) && !fromNotification;

		// When the manager is already loading or expanding, no new request is made; its broadcast
		// will reach the receiver registered in onStart and install the playlist then.
		if (!Radio144052_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio144052_track_types,
				R.array.Radio144052_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load the saved playlist, but force a fresh one when track info is being shown.
                startLoad(!showingInfo && !wasGettingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
            else {
                // Not expanding. Build the playlist and adapter synchronously.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio144052/radio_playlist_41";

                expander = expander.addTracks(this,
                    R.array.Radio144052_track_files,
                    R.array.Radio144052_track_titles,
                    R.array.Radio144052_track_descriptions,
                    R.array.Radio144052_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                setupAdapter();
            }
		}
		else {
			// After a recreation, needRefresh and playlistExpandable were already restored from
			// the bundle, so they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio144052_track_types,
					R.array.Radio144052_track_files);
			}
			// The refresh spinner is shown again while the manager is still saving or expanding;
			// if the menu does not exist yet, showRefresh only marks it as pending.
			if (Radio144052_PlaylistManager.isSavingOrExpanding(this)) {
				showRefresh();
			}
		}

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is taken from the default display when the window manager gives one.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	lastRotation = display.getRotation();

        // -1 makes applyColors take the text color from the toolbar theme instead of a given
        // color.
        applyColors(-1);
	}

    /**
     * Bundle keys for the state written by onSaveInstanceState and read back in onCreate;
     * AUTO_PLAY_TRACK is an intent extra read only on a fresh start.
     */
    private final static String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String LAST_BAD7_HTML = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String STATUS_TEXT = "StatusText";

	/**
	 * Returning false leaves the window color to the superclass's default handling.
	 */
	@Override
    protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls stub, the recycler and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is running; on restore a null value leaves
        // the progress dialog with nothing to fetch, and onPrepareDialog then removes it.
        if (pendingInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
        outState.putString(LAST_BAD7_HTML, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate reads the default of 0.
        if (showingInfo && infoView != null) {
            View scrollview = infoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                infoScrollY = scrollview.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public void onStart() {
		super.onStart();

		// Read on every start, so a change made in settings while the screen was hidden takes
		// effect when it returns.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// The guard keeps repeated onStart calls from stacking binds. Both services are bound in
		// the same block, which is why onStop ties the cache unbind to the same request flag.
		if (!serviceBound && !serviceRequested) {
			serviceRequested = true;
			// Binding with BIND_AUTO_CREATE creates AudioService if it isn't already running.
			Intent audioIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this,
				AudioService.class);
			audioIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
			// BIND_AUTO_CREATE ties the services' lifetime to these bindings, until they are
			// started on their own by the intents sent from onClick and playTrack.
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so every start and stop pair registers each receiver once.
		if (audioReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev127586.app330167.Radio144052.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio144052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio144052.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio144052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio144052.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Does nothing until audioService is connected; onServiceConnected calls it again.
		refreshPlayback();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list scroll position and the playlist's player state and current track to
		// preferences each time the screen loses focus.
		saveState();
		// Cleared after every pause; onRetainCustomNonConfigurationInstance sets it again only
		// during a configuration change.
		retaining = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Only save the playlist if the playlist manager isn't expanding it.
		if (playlistExpandable && !Radio144052_PlaylistManager.isExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The request flag is copied before it is cleared below, because the cache unbind that
		// follows depends on the same request.
		boolean bindWasRequested = serviceRequested;
		if (serviceBound || serviceRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
            serviceRequested = false;
		}
		if (cacheBound || bindWasRequested) {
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

		// The progress polling and the blink stop here; onStart and the service connection start
		// them again.
		if (timeView != null)
			timeView.removeCallbacks(progressRunnable);
		stopBlinking();

		// With titleView null, the next refreshPlayback writes the service's track title again
		// instead of keeping text that may be stale.
		titleView = null;
		seekBar = null;
		// Also clears progressPending, so a later menu creation does not bring back the spinner.
		hideRefresh();
	}

	@Override
	public void onDestroy() {
        // The info fetch is cancelled and its item dropped, so no result later tries to show a
        // dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
		// Cleared so that any callback still running after destruction finds no service and
		// returns early.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Overridden with an empty body, so the superclass's handling of the leave hint does not run
	 * for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad again into the same layout as onCreate once the delayed ad load is
		// signalled.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// AUDIO CACHE HELPERS -----------------------------------------------------------------

	/**
	 * Brings the cache state of the playlist's items in line with the downloaded files and
	 * with what the audio service is playing.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute. doInBackground reads the activity's services off the UI
		 * thread without a null check on it.
		 */
		Radio144052 activity;
		/**
		 * Playlist taken on the UI thread before execute.
		 */
		Playlist playlist;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The audio service is read once at the start, so the whole pass uses one snapshot;
			// with no service, only the downloaded-file check in the else branch runs.
			AudioService audioService = activity.audioService;
			boolean itemStateChanged = false;
			if (playlist != null && activity.cacheService != null) {
				// Storage and network are checked once per pass, not once per item, so every item
				// in a pass sees the same answer.
				boolean hasStorage = isStorageMounted();
				boolean hasNetwork = NetworkState.isOnline();

				if (audioService != null) {
					boolean currentPlaylistIsOurs =
						playlist.isSameAs(audioService.getPlaylist());
					AudioItem playingItem;
					// When the service plays another playlist, the empty item is the comparison
					// target, and the playing-item updates at the end of the loop are skipped
					// because currentPlaylistIsOurs is false.
					if (currentPlaylistIsOurs) {
						playingItem = audioService.getCurrentItem();
					}
					else {
						playingItem = AudioItem.empty();
					}
					int count = playlist.size();
					// The cancel check in the loop condition lets setupAdapter or onStop end a
					// long pass between items.
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isPlayingItem = item.isSameAs(playingItem);

						// Only items the cache service already knows are reconciled; the others
						// are only checked against the service's current item below.
						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A pinned entry stays cached only while storage is mounted and its
							// file exists. Otherwise it is unmarked.
							if (cacheItem.cached) {
								if (!(hasStorage && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setCached(uri, false);
									itemStateChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (hasStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setCached(uri, true);
								}
								else {
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								itemStateChanged = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads are sent to the download queue again only with a
							// network, and never for live streams or items that are not
							// downloadable.
							if (hasNetwork && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) &&
								(!currentPlaylistIsOurs || !isPlayingItem)) {
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								itemStateChanged = true;
							}
						}
						// The service's current item gets its live state: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (currentPlaylistIsOurs && isPlayingItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
							}
							else {
								// A current item that is neither playing nor paused keeps its
								// state, and the continue skips setting itemStateChanged.
								if (!audioService.isPaused()) {
									continue;
								}
								activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
							}
							itemStateChanged = true;
						}
					}
				}
				else {
					// With no audio service, only the downloaded-file check runs: cached entries
					// whose file is gone are unmarked, and DOWNLOADED ones are promoted or reset.
					int count = playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String uri = item.uri;

						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (hasStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setCached(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (hasStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setCached(uri, true);
								}
								else {
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							itemStateChanged = true;
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The Boolean tells onPostExecute whether any row's cache state changed.
			return itemStateChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Runs on the main thread after the pass and redraws the list only when the pass
			// finished uncancelled and changed something.
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private boolean isCachedFileAvailable(String path) {
		// False for a missing cache service or an empty name; otherwise the name goes through the
		// cache service's getFilePath and the file's existence is checked.
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getFilePath(path)).exists();
	}

	// TRACK INFO --------------------------------------------------

	void showTrackInfo(final AudioItem item,
        final StreamInfo info) {
        // The task and pending item are cleared at once so no second fetch starts, while the
        // dialog work is posted to the handler, so it also runs on the main thread when called
        // from a background callback.
        trackInfoTask = null;
        pendingInfoItem = null;
        // The progress dialog is removed before the info dialog is shown, and infoScrollY is reset
        // so a new track opens at the top.
        if (handler != null)
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    showingInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
    }

    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // Stream fields are used only when real info came back. A reference to StreamInfo.empty()
        // or null falls back to the item's own title with no stream section.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // With a song title, the station title and the song are joined by two line breaks,
            // e.g. title "Jazz" and song "Blue" give "Jazz", an empty line, then "Blue".
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            // Five lines: online or offline status, then current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each formatted from a string resource.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied so those sections stay hidden for a stream; the
        // description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * IDs of the two managed dialogs created in onCreateDialog and refilled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
                // The inflated view is kept in infoView, because onPrepareDialog fills its
                // sections and onSaveInstanceState reads its scroll position.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingInfo, so a later recreation does not
                            // bring the dialog back.
                            showingInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingInfo = false;
                        }
                    })
                    .create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // a new one instead of reusing this instance.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
                // Called each time the dialog is shown, including when it is shown again after
                // recreation, so every section is refreshed from the saved track info fields.
                if (showingInfo && infoView != null) {
                    TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    // A section's heading, divider line and text are shown together when its text
                    // is non-empty and hidden together otherwise; the album, year, stream and
                    // description sections below follow the same pattern.
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted because the new text is not laid out yet, and
                            // scrolling right away would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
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
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// The fetch starts here rather than where the dialog is requested, so re-showing
				// the managed dialog after recreation starts it again from pendingInfoItem.
				if (pendingInfoItem != null) {
					final AudioItem item = pendingInfoItem;
                    // Live streams ask for stream status; a URL equal to lastBadUrl goes straight
                    // to the dialog with StreamInfo.empty(), which shows only the title and
                    // description.
                    if (item.type.isLiveStream()) {
                        // Skip the stream info request for a URL that already gave an unusable answer.
                        if (isNewBadUrl(item.uri)) {
                            pendingInfoItem = item;
                            // A failed answer marks this URL (Radio144052DownloadListener), so the next info
                            // request for it is skipped.
                            StreamStatusTask task = new StreamStatusTask(new Radio144052DownloadListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
					pendingInfoItem = item;
					// The callback fills the fields directly: the title from the item, artist,
					// album and year from the result (null when there is no result), and no stream
					// text, then shows the info dialog.
					InfoCallback callback = new InfoCallback() {
					    @Override public void onTrackInfo(TrackInfo info) {
					        trackInfoTask = null;
					        pendingInfoItem = null;
					        removeDialog(DIALOG_GETTING_TRACK_INFO);
					        trackInfoTitle = item.title;
					        trackInfoArtist = info != null ? info.artist : null;
					        trackInfoAlbum = info != null ? info.album : null;
					        trackInfoYear = info != null ? info.year : null;
					        trackInfoShoutcast = "";
					        trackInfoDescription = item.description;
					        infoScrollY = 0;
					        showingInfo = true;
					        showDialog(DIALOG_TRACK_INFO);
					    }
					};
					// Assets are opened from the playlist's folder when it is set, e.g. folder
					// "radio" and uri "a.mp3" open "radio/a.mp3"; otherwise the uri is used as the
					// asset name as it is.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillTrackInfo(item, null);
                                        infoScrollY = 0;
                                        showingInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
							return;
						}
					}
					// All other items are fetched by their uri with a StreamInfoTask that reports
					// to the same callback.
					StreamInfoTask infoTask = new StreamInfoTask(callback);
					trackInfoTask = infoTask;
					infoTask.execute(new String[] { item.uri });
					return;
				}
                // With no pending item, as after a fetch that finished before recreation, the
                // re-shown progress dialog is removed on the next message loop.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
				break;
		}
	}

    private boolean isNewBadUrl(String url) {
        // A null URL is never new, so a missing uri never starts a status request.
        return url != null && !url.equals(lastBadUrl);
    }

    @Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				// Play hands this playlist to the service and starts it at the playlist's current
				// index, or at index 0 when there is no playlist.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
						Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
						intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
						intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
						startService(intent);
						eventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio144052");
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
					}
					break;
				case R.id.prev:
					// Previous and next go to the service while it plays this playlist; otherwise
					// they only move the playlist's cursor and redraw the list, so the next Play
					// starts from there.
					if (isPlayingThis()) {
						startService(new Intent(audioService.getRewindAction(), null, this,
							audioService.getClass()));
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingThis()) {
						startService(new Intent(audioService.getSkipAction(), null, this,
							audioService.getClass()));
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved or current
				// mode from getShuffleMode.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				case R.id.indicator_repeat: {
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF;
					// without a playlist the cycle starts from OFF.
					Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (rm) {
						case OFF:
							setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				}
			}
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each entry uses the track index as its item ID, which onContextItemSelected reads back;
		// an invalid index gives no entries at all.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
                menu.add(ITEM_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony hardware, because a device without it cannot
			// have a ringtone set.
			if (ringtoneEnabled && hasPhone())
                menu.add(SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
                menu.add(SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
                menu.add(SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
                menu.add(SEND_AUDIO_TO, index, 0, R.string.audio_context_menu_share);
			// Stream items get no download entries; the download handlers also reject live streams
			// and items that are not downloadable.
			if (item != null && !item.type.isStream()) {
                menu.add(DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download);
                menu.add(DOWNLOAD, index, 0, R.string.audio_context_menu_queue_download);
                menu.add(CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(RESTART, index, 0, R.string.audio_context_menu_cache_priority);
                menu.add(DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	// Context menu group IDs; the item ID is the track index.
    private static final int ITEM_INFO_GROUP = 6;
	/**
	 * The three sound group IDs are also used as permission request codes, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION_SOUND = 2;
	private static final int SET_ALARM_SOUND = 3;
    private static final int SEND_AUDIO_TO = 4;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int PLAY_STREAM = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESTART = 18;
    private static final int DELETE_DOWNLOAD = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        // An item ID of -1 means no track index, and the item goes to the superclass.
        if (menuItemIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case ITEM_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            // Only records the item and shows the progress dialog; onPrepareDialog
                            // then starts the actual fetch.
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case SET_RINGTONE:
                    // Writing system settings is requested first, and the storage permission
                    // second; onActivityResult continues the chain after the settings screen
                    // returns.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStorageAndSet(SET_RINGTONE, menuItemIndex);
                        else
                            requestWriteSettings(SET_RINGTONE, menuItemIndex);
                    }
                    break;
                case SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStorageAndSet(SET_NOTIFICATION_SOUND, menuItemIndex);
                        else
                            requestWriteSettings(SET_NOTIFICATION_SOUND, menuItemIndex);
                    }
                    break;
                case SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStorageAndSet(SET_ALARM_SOUND, menuItemIndex);
                        else
                            requestWriteSettings(SET_ALARM_SOUND, menuItemIndex);
                    }
                    break;
                case SEND_AUDIO_TO:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                // The share text comes from describe; with nothing to describe it
                                // falls back to "listening to" and the app name.
                                String text = describe(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                case DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own RequestCodes.next() value. With
                            // flags 0, a PendingIntent equal in intent and request code to an
                            // existing one is reused with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, menuItemIndex);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio144052_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                            // The nested load intent and the manager's action prefix are passed
                            // with the play intent, so the playlist named by PLAYLIST_FILENAME can
                            // be loaded before playback starts after the download.
                            Intent loadIntent = Radio144052_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Once the download completes, the cache service can start this play
                            // intent; the download is requested with autoplay either through the
                            // bound service or, when it is not bound, through a start intent.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio144052");
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // When the cache service is not bound, the download is requested by
                            // intent without autoplay; when bound, the uri is queued directly.
                            if (cacheService == null) {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                            else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback as
                    // there is for download and delete.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case PLAY:
                case PLAY_STREAM:
                    playTrack(menuItemIndex);
                    eventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio144052");
                    break;
                case PAUSE:
                    // Pause and stop act only when the service is on this playlist and the index
                    // is playable; setAutoPlay(false) is applied before the action.
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case STOP:
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // When the service is on this track's playlist, playback is stopped and
                        // the track's cache priority is set to 0; otherwise only the priority
                        // changes, and only with a bound cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (cacheService != null)
                                cacheService.setPriority(playlist.getUri(menuItemIndex), 0);
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(menuItemIndex), 0);
                            changed = true;
                        }
                        // The list is redrawn only when something was actually changed above.
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            // Delete goes through a start intent when the cache service is not
                            // bound, and through the bound service when it is.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                            else
                                cacheService.delete(audioItem.uri);
                        }
                    }
                    break;
                // Unknown groups go to the superclass; every handled group returns true, even when
                // its checks did nothing.
                default: return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
	}

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as a click on a row without a position, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio144052");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is shown, the share item is always in the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // refreshItem is kept only when refreshing is possible; a showRefresh that arrived before
        // the menu existed is replayed here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefresh();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload finishes the menu with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean customized = false;
		switch (item.getItemId()) {
			// There is no scroll-to-track behavior; the item only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				customized = true;
				break;
			case R.id.refresh:
				// The list position is saved before the manager expands the playlist again.
				saveState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio144052");
				customized = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
					customized = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeat(Playlist.RepeatMode.OFF, null);
					customized = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
					customized = true;
				}
				break;
			case R.id.share: {
				String text = "";
				// While the service has a track, its title is used unless it is the "no track"
				// text, and a remote item's uri is added after a space.
				if (audioService != null && audioService.hasTrack()) {
				    String title = audioService.getTrackTitle();
				    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				        text = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
					    if (text.length() > 0)
					        text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's current item is described, if there is
                    // one.
                    text = describe(playlist.getCurrentItem());
                }
				// Sharing always sends something: with no text, it says "listening to" and the app
				// name.
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				customized = true;
				break;
			}
			// The shuffle cases leave customized false, so super.onOptionsItemSelected also runs
			// for them.
			case R.id.shuffle_mode_off:
				setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
				customized = true;
				break;
		}
		return (customized || super.onOptionsItemSelected(item));
	}

	/**
	 * Builds "Title (Artist, Album, Year)", leaving out empty parts, e.g. "Song (A, 1999)". A
	 * stream's URL is appended. With no title the URL alone is used. The result is wrapped in the
	 * "listening to" text; with nothing to tell it is "".
	 */
	private String describe(AudioItem audioItem) {
	    // Example: title "T", no artist, album "B", year "2001" gives "T (B, 2001)"; with only a
	    // year, "T (2001)".
	    String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum)
                            details += ", " + album;
                        if (haveYear)
                            details += ", " + year;
                    }
                    else if (haveAlbum) {
                        details += album;
                        if (haveYear)
                            details += ", " + year;
                    }
                    else if (haveYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // A remote item gets its uri after a space, e.g. "T (B, 2001)" followed by the
                // stream's uri.
                if (audioItem.isRemote())
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                else
                    text = title;
            }
            else {
                // With no title, a non-empty uri is used alone; with neither, the text stays
                // empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    text = audioItem.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void requestStorageAndSet(int actionId, int index) {
	    // The action and track are stored first, so the permission result or the rationale buttons
	    // can finish or cancel the request.
	    this.pendingRequest = actionId;
	    this.pendingTrack = index;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored action ID is the request code, which
                                // onRequestPermissionsResult maps back to the sound type.
                                ActivityCompat.requestPermissions(Radio144052.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pendingRequest = -1;
                            pendingTrack = -1;
                        }
                    }
                );
            } else {
                // Without a rationale, permission is requested directly, with the action ID as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    actionId);
            }
        } else
            {
            // With storage permission already granted, the sound is set right away and the pending
            // values are cleared.
            switch (actionId) {
                case SET_ALARM_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                case SET_NOTIFICATION_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // The request code is the action ID from requestStorageAndSet, and the track comes from
        // pendingTrack; an empty result array means the request was cancelled.
        switch (requestCode) {
            case SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending values are cleared after every answer, granted or not, so a stale request
        // cannot run later.
        pendingRequest = -1;
        pendingTrack = -1;
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the storage step is resumed only when the
        // permission is now held and a request is still pending.
        if (requestCode == REQUEST_SYSTEM_SETTING_PERMISSIONS) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrack != -1)
                    requestStorageAndSet(pendingRequest, pendingTrack);
            }
            else {
                // A refusal drops the pending request.
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }

	    super.onActivityResult(requestCode, resultCode, data);
	}

	private void setAsRingtone(int index, int type) {
		// Checks in order: mounted storage, a playlist, a valid index, not a live stream, and a
		// phone for ringtones; each failure shows its own toast.
		if (isStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService receives the item, the playlist folder and the
					// RingtoneManager type; its result comes back to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int type) {
		int resourceId;
		switch (type) {
			// Only the three RingtoneManager types used by this screen have a name; any other type
			// throws IllegalArgumentException.
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resourceId);
	}

	private void setShuffle(Playlist.ShuffleMode mode, String message) {
		// Both the local playlist and the service's playlist get the mode, since they may be
		// separate objects.
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, which getShuffleMode reads back, so the choice
				// survives restarts; commit writes it synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setRepeat(Playlist.RepeatMode mode, String message) {
		// The service and the local playlist are both updated, and REPEAT_MODE is saved for
		// defaultRepeatMode.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so fast repeated toggles replace its text instead of queueing
			// several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Private preferences shared by setShuffle, setRepeat, getShuffleMode and
		// defaultRepeatMode.
		return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Receives state, position, text and error broadcasts from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service is on another playlist, so another screen's
			// playback does not change these controls.
			if (!isPlayingThis())
			    return;
			if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						// Preparing shows the new title, the pause button and a zero time, and
						// stops any blink left from a pause.
						if (audioService != null)
							setTitleText(audioService.getTrackTitle());
						updateControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlinking();
						// Clear any message other than "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// When stopped, a leftover message such as an error is cleared, but
							// "no track" stays.
							setTitleText("");
						}
						break;
					// Playing restarts the one-second progress loop through refreshPlayback and
					// shows the pause button.
					case Playing:
						isSeekingEnabled();
						isProgressEnabled();
						refreshPlayback();
                        updateControls(true);
						stopBlinking();
						break;
					// Paused shows the play button and blinks the time text until playback resumes
					// or stops.
					case Paused:
						updateControls(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the list, so row state indicators follow the service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position comes from the broadcast extra, 0 when absent, and updates the
					// seek bar when there is one and the time text in both cases.
					int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				}
				else {
					isProgressEnabled();
					int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(position));
				}
			}
			else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text becomes "no track"; while the service is stopped, a new
				// text is blanked unless the current status is "no track".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track))) {
					// Clear any message other than "no track".
					text = "";
				}
				setTitleText(text);
			}
			else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text, and stays there until the next state
				// or text broadcast.
				String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTitleText(errorMessage);
			}
		}
	}

	/**
	 * Receives broadcasts from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	/**
	 * Receives broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev127586.app330167.Radio144052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Computed before playlist is replaced, because afterwards the comparison would be
	            // against the new playlist. A service with no playlist counts as ours.
	            boolean currentPlaylistIsOurs =
	                audioService != null &&
	                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The saved repeat and shuffle modes are applied to the loaded playlist, so the
				// user's choices override what was stored with it.
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio144052_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Merging runs before the adapter is rebuilt, so the list shows the current
					// index taken over from the service.
					mergePlaylist(playlist);
					setupAdapter();
					// The loaded playlist, now carrying the merged state, is saved back through
					// the manager.
					savePlaylist();
					if (currentPlaylistIsOurs) {
						audioService.setPlaylist(playlist);
	                    audioService.playerType = PLAYER_TYPE;
					}
					isSeekingEnabled();
					isProgressEnabled();
					refreshPlayback();
                    if (audioService != null && isPlayingThis()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
				}
			}
			else if ("com.mivorio.dev127586.app330167.Radio144052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from its resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev127586.app330167.Radio144052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // Same as the load case, except no save here: the expand request already asked the
	            // manager to save after expanding. The spinner is hidden in every case.
	            boolean currentPlaylistIsOurs =
	                audioService != null &&
	                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio144052_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					setupAdapter();
					if (currentPlaylistIsOurs) {
						audioService.setPlaylist(playlist);
	                    audioService.playerType = PLAYER_TYPE;
					}
					isCachingEnabled();
				}
				hideRefresh();
			}
			else if ("com.mivorio.dev127586.app330167.Radio144052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev127586.app330167.Radio144052.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
					intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// hides the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the audio service, keeping the track
	 * the service is currently on.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		// Callers have already assigned the new playlist to the playlist field, so the match test
		// below compares the service's playlist with that new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service plays a different playlist, it keeps it and nothing is handed
				// over; when it is the same playlist in another form, the service's position is
				// carried over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's index is trusted only when it still points at the item the
					// service is playing; otherwise the new playlist is searched by item, then by
					// uri. E.g. a track moving from index 4 to 6 is found at 6.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							index = -1;
						}
					}
					// An index that was not found (-1) leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes over the service's playback state, which saveState later
				// writes to preferences.
				newPlaylist.playerState = audioService.getState();
			}
			// Without a service playlist, the new one is handed over as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	private void applyColors(int color) {
		// -1 asks for the toolbar theme's text color. If the theme gives none, textColor keeps its
		// previous value.
		if (color == -1) {
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				textColor = color;
			}
		}
		else {
			textColor = color;
		}

		// The accent swatch starts as the text color and is replaced by the theme's accent when
		// the theme exists.
		swatchColor = textColor;
		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			swatchColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), textColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, and the title and time texts take the
		// same color.
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(textColor);

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(textColor);

		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null)
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here: EXPANDED expands again and SAVED loads
        // with the 24 h max age. Any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio144052_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startLoad(PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    private static String eventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

	@Override
	protected void onToolbarSwatchReady(int mainColor, int textColor) {
		// -1 means no swatch color, and the controls bar keeps its background; the text color is
		// applied in either case.
		if (mainColor != -1) {
	    	toolbarColor = mainColor;
	    	LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
	    	if (layout != null)
	    		layout.setBackgroundColor(toolbarColor);
	    }
		applyColors(textColor);
	}

	private boolean isPlayingThis() {
	    // True only when both exist and the service's playlist is the same as this screen's.
	    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as having a phone, and only PHONE_TYPE_NONE
        // counts as no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        // Order: the saved preference, then the local playlist, then the service, then SEQUENTIAL.
        // An unknown saved name makes valueOf throw.
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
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

    private Playlist.RepeatMode defaultRepeatMode() {
        // Falls back to OFF when nothing is saved; an unknown saved name makes valueOf throw.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private static boolean isSeekingEnabled() {
        // Fixed switches for this screen: seeking off, progress and now-playing text on, caching
        // off.
        return false;
    }

    private static boolean isProgressEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static String formatTime(int position) {
        // Same formatter as refreshPlayback, which calls TimeFormatter directly.
        return TimeFormatter.format(position);
    }

    private void restoreScroll() {
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            // Reads the position written by saveState, 0 by default, and scrolls the list back to
            // it.
            int listIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, and NO_POSITION (for example an empty list)
            // becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current track are saved only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //---------------------------------------------------------------------------------
    //-                               Refresh Action
    //---------------------------------------------------------------------------------
    private void showRefresh() {
        boolean pending;
        // Without the menu item, the spinner is only marked as pending; onCreateOptionsMenu shows
        // it once the item exists.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
            pending = true;
        progressPending = pending;
    }

    private void hideRefresh() {
        // The spinner collapses if the item exists, and the pending mark is always cleared.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    private void startBlinking() {
        // Start and stop go through one BlinkTimer; stopping needs the time view, so it can be
        // made visible again.
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking() {
        // The text is forced visible after stopping, since the last tick may have hidden it.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again when it was cleared in onStop.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void startLoad(long maxAgeMillis) {
        // Asks the manager to load PLAYLIST_FILENAME when it is younger than maxAgeMillis; its
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144052.PlaylistManager.action.LOAD", null,
            this, Radio144052_PlaylistManager.class);
        intent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144052.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio144052_PlaylistManager.class);
        // An empty playlist shell with this screen's name and modes is published to the manager
        // before the request, and the manager fills it from the resource arrays passed below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio144052/radio_playlist_41";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio144052_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio144052_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio144052_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio144052_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio144052_track_types);
        intent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is shown until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        showRefresh();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144052.PlaylistManager.action.SAVE", null,
            this, Radio144052_PlaylistManager.class);
        intent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        // The playlist is published to the manager before the SAVE request, so the manager saves
        // this instance.
        Radio144052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrack(int index) {
        // The index is set even when the service is not ready, so a later Play starts from it.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The item is taken from the adapter; with no adapter or no item, nothing is played.
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            titleView = null;
            // If the binding was lost, it is requested again with the same play intent;
            // onServiceConnected then refreshes the controls, so the refresh here is skipped.
            if (!serviceBound) {
                serviceRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // titleView was nulled above, so this refresh writes the new track's title.
            refreshPlayback();
        }
    }

    void refreshPlayback() {
        if (audioService != null && isPlayingThis()) {
            if (audioService.hasTrack()) {
                // The title is written only when titleView is null, which onStop and playTrack
                // arrange, so a status or error message is not overwritten on every refresh.
                if (titleView == null)
                    setTitleText(audioService.getTrackTitle());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Pending ticks are removed before posting, so repeated refreshes never run
                    // two progress loops at once.
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
                setTimeText("0:00");

            // Done even without a track, so the buttons always follow the service's playing state.
            updateControls(audioService.isPlaying());
        }
    }

    private void updateControls(boolean playing) {
        // The pause button shows only while the service plays this playlist; in every other case
        // the play button is shown.
        boolean show = playing && isPlayingThis();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up lazily, because the controls come from the inflated stub.
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    private void setTitleText(String text) {
        // statusText is updated even when no title view exists, so it is still saved and restored.
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setupAdapter() {
        if (recycler == null)
            return;

        // The adapter is created once and given each new playlist afterwards, which keeps the row
        // layout and listeners.
        if (recycler.getAdapter() == null)
            recycler.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio144052));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The saved scroll is restored after the list changes, so a reload keeps the user's
        // position.
        restoreScroll();

        // Any running reconciliation is cancelled and a new one runs on the new playlist.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.playlist = playlist;
        cacheSyncTask.execute();
        // The same start logic as onServiceConnected, for when the playlist arrives after the
        // service; whichever runs first with both ready clears the flags, so playback starts once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylistIsOurs =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsOurs))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Without autoStart, returning here leaves the flag untouched.
                if (!autoStart)
                    return;
                boolean currentPlaylistIsOurs =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsOurs))
                    playTrack(0);
            }
            // Reached after either branch, and only when playlist and service both exist.
            autoStart = false;
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 the permission is granted at install time, so this is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettings(int actionId, int index) {
        pendingRequest = actionId;
        pendingTrack = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for this app's own package; the result
                            // returns to onActivityResult under
                            // REQUEST_SYSTEM_SETTING_PERMISSIONS.
                            intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                            startActivityForResult(intent, REQUEST_SYSTEM_SETTING_PERMISSIONS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequest = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingRequest = -1;
                    pendingTrack = -1;
                }
            }
        );
    }

    private void showPermissionRationale(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which; dismissing the dialog
        // goes to cancelListener, which clears the pending request.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code for the write-settings screen, kept apart from the sound group IDs 1 to 3 that
     * serve as permission request codes.
     */
    private static final int REQUEST_SYSTEM_SETTING_PERMISSIONS = 50;
}
