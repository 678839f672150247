/*
 * Drives a streaming-radio screen. It builds or loads a playlist of tracks from resource arrays,
 * shows it in a RecyclerView through PlaylistAdapter, and hands playback to a bound AudioService
 * while an AudioCacheService handles downloads and cached copies. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes each of these steps and stops
 * position updates. Playlist loading and expansion run in Radio53460_PlaylistManager, whose LOADED
 * and EXPANDED broadcasts replace the local playlist, reapply the saved repeat and shuffle modes
 * and sync the list into the audio service. Auto-play flags set in onCreate are consumed by
 * whichever of updateList or the playback service connection first has both a playlist and a
 * service, and a CacheSyncTask reconciles cache records with files on disk after each list update.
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
import android.graphics.Color;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Simple streaming audio activity class. 
 */
@SuppressWarnings("deprecation")
public class Radio53460 extends MivorioActivity
						  implements View.OnClickListener,
									 PlaylistAdapter.TrackClickListener,
									 PlaylistAdapter.ContextMenuListener {
	// Constants
	private static final int AUDIO_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog. AUDIO_TRACK_INFO shows the gathered info, and
	 * AUDIO_GET_TRACK_INFO is the progress dialog whose onPrepareDialog starts the fetch, so the
	 * fetch restarts whenever that dialog is shown again.
	 */
	private static final int AUDIO_GET_TRACK_INFO = 3;

	/**
	 * Request codes for the storage permission prompt. requestRingtoneSet and
	 * onRequestPermissionsResult each map them to a RingtoneManager type, and the same codes
	 * double as context-menu group ids 1 to 3, so the three values must stay distinct.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it, so it
	 * must not collide with the storage codes 1 to 3.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	private static boolean loggingEnabled = true;
	
	// Instance variables
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it when the
	 * field is null, and onStop unregisters and nulls it, so a repeated onStart never registers a
	 * receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Local playlist shown by the adapter. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED
	 * broadcasts and by the service's own object when the connection finds the same playlist
	 * there, so code must not hold on to an older reference.
	 */
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * All-ones white serves as an unset marker; onCreate replaces it with AppInfo's accent color,
	 * and it is later passed to AppInfo.getAppName when building share text.
	 */
	int themeColor = 0xFFFFFFFF;

	/**
	 * Last text given to setTrackTitle. It is saved with the instance state so recreation can
	 * restore the title, and the Stopped handling reads it to tell whether something other than
	 * the no_track text is showing.
	 */
	private String statusText;
	/**
	 * True when the resource playlist has tracks needing expansion; it gates the refresh in
	 * onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when a refresh animation was asked for before the refresh item existed;
	 * onCreateOptionsMenu starts the animation once it finds the item, and stopRefreshAnimation
	 * clears it.
	 */
	private boolean progressWhenReady;

	/**
	 * True while the info dialog is open. It is saved and restored, and when set on recreation
	 * onCreate loads the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts the info dialog shows; onPrepareDialog hides a section, with its heading and divider,
	 * when its field is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared by isNewBadUrl: a live stream whose uri equals it is shown with empty stream info
	 * instead of being queried again. Being volatile, a write from any thread is seen by later
	 * reads on other threads.
	 */
	volatile String lastBadUrl;

	// Called by the track info callbacks (Radio53460TrackInfoCallback, Radio53460TrackInfoRunnable) as they show
	// the info: the fetch is over.
	void resetTrackInfoState() {
		// Clearing both fields also keeps onSaveInstanceState from saving the item, so a recreated
		// activity will not restart the fetch.
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// The new info shows from its top.
	void refreshTrackInfoViews() {
		// onPrepareDialog posts a scrollTo with this value after setting the description.
		trackInfoScrollY = 0;
	}

	// The info dialog, which showDialog fills, shows it.
	void prepareTrackInfoDialog() {
	}
	/**
	 * At most one sync runs at a time: updateList cancels the previous task before starting a new
	 * one, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	// Saved dialog fields
	int trackInfoScrollY;
	/**
	 * Inflated by onCreateDialog for AUDIO_TRACK_INFO and reused by onPrepareDialog and
	 * onSaveInstanceState; null until that dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Running fetch for the info dialog; cancelled by the progress dialog's cancel listener and in
	 * onDestroy, and cleared by showTrackInfo when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is wanted. It is set before showDialog(AUDIO_GET_TRACK_INFO), read in
	 * onPrepareDialog, and saved as a Parcelable so a recreated activity sees a fetch in progress.
	 */
	AudioItem trackInfoItem;

	private boolean retainedForConfigChange;
	/**
	 * Null until the menu is created or when the refresh item was removed; startRefreshAnimation
	 * and stopRefreshAnimation check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Toolbar text and accent colors; applyToolbarTheme recomputes both and tints the play, pause
	 * and stop buttons and the title and time texts with textColor.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * serviceBound is set by the connection callback and serviceBindRequested when bindService is
	 * called. onStart binds only when both are false, and onStop unbinds when either is true, so a
	 * bind still waiting for its callback is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Switches for the track context menu: each adds its entry in onCreateTrackContextMenu and is
	 * checked again in onContextItemSelected before acting. shareMenuEnabled controls the share
	 * item in the options menu instead.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Connection to AudioCacheService. The binder's serviceRef gives the service object;
	 * cacheServiceBound tracks the connection for onStop, and download, queue, cancel and delete
	 * requests use the object directly when it is set.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when connection to audio cache service is established.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			ServiceBinder serviceBinder = (ServiceBinder) binder; 
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;
	    	// The index and cache file names are set on every connect.
	    	audioCacheService.setIndexFile("audio_cache.dat");
	    	audioCacheService.setCacheFile("Radio53460_cache.dat");
		}

		// Called when connection to audio cache service is lost.
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Toggles the time text's visibility on each tick to mark a paused track. Paused broadcasts
	 * start it; Preparing, Playing, Stopped and onStop stop it and set the view visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first tick hides the time text and the next shows it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the thread that constructs the activity, the main thread, so runnables posted
	 * from showTrackInfo and onPrepareDialog run there.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * autoPlayTrack is the index from the AutoPlayTrack extra, -1 for none, and autoPlayPending
	 * asks for the first track. Both are set only on a fresh start and cleared once updateList or
	 * the service connection acts on them.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	
	// Playback control
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode and pendingTrackIndex remember which ringtone request and track wait on a
	 * permission answer, -1 meaning none. They are set before each prompt and reset after it is
	 * answered or declined.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * Reused by showToast so a new message replaces the one showing rather than queueing behind
	 * it.
	 */
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	// Toolbar theme support
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		
		// Set playback controls background color
		if (toolbarColor != Color.WHITE) {
			// Pure white is ignored and leaves the controls' background as it was; the text color
			// is applied in every case.
			this.toolbarColor = toolbarColor;
			LinearLayout controlsLayout =  (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		// Set text color
		applyToolbarTheme(textColor);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/* Lifecycle methods */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call superclass onCreate
		super.onCreate(savedInstanceState);

		// Get broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Radio53460_activity_title);

		// Inflate the widget panel
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The music_controls stub is filled with the radio controls layout.
		int layoutId = R.layout.radio_controls;
		if (stub != null) {
			stub.setLayoutResource(layoutId);
			// With NO_ID the inflated layout keeps the id from its own XML rather than taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons exist only after the stub is inflated; the activity itself handles their
		// clicks in onClick.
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

		// Set up recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Replaces the white marker with the app's accent color on the first create.
		if (themeColor == 0xFFFFFFFF) {
			themeColor = AppInfo.getAccentColor(this);
		}

		// Retrieve values from saved instance state
		boolean loadingTrackInfo = false;
		// Restores the fields onSaveInstanceState wrote, under the same keys, so a key changed in
		// one place must change in both. A saved trackInfoItem means a fetch was running, which
		// sets loadingTrackInfo and with it a maximum age of 0 for the playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				loadingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title text is put straight back on the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for auto-play and notification flag
		boolean autoPlayNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
            // Only a fresh start reads AutoPlayTrack, so a recreated activity does not start a
            // track again; -1 means no track requested.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			autoPlayNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of the first track is wanted only on a fresh start that did not come from the
		// notification.
		autoPlayPending = (savedInstanceState == null) && !autoPlayNotification;

		// Check for existing playlist loader first
		if (!Radio53460_PlaylistManager.isBusyLoading(this)) {
			// Not loading, just get local playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio53460_track_types, R.array.Radio53460_track_files);
			// An expandable playlist comes from the manager service, which is sent the file name
			// and a maximum age; the answer arrives through PlaylistManagerReceiver.
			if (playlistExpandable) {
		    	// Playlist contains streaming tracks so needs to be expanded
		    	refreshNeeded = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMillis = 24 * 60 * 60 * 1000; // 1 day
		    	
		    	if (showingTrackInfo || loadingTrackInfo) {
		    		// Just refresh if showing track info
		    		maxAgeMillis = 0;
		    	}
		    	
			    // Start service to load saved playlist, or expand if doesn't exist
		    	loadPlaylist(maxAgeMillis);
			} else {
				// Playlist does not contain streaming tracks so no need to expand
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // A plain playlist is built here from the four resource arrays, with the saved
                // shuffle mode, repeat off and this class as owner, then shown at once. The name
                // is the same one refreshPlaylist gives its template.
                playlistExpander.name = "Radio53460/radio_playlist_6";
                playlistExpander = playlistExpander.addTracks(this, R.array.Radio53460_track_files, R.array.Radio53460_track_titles,
                        R.array.Radio53460_track_descriptions, R.array.Radio53460_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
				
				// Update UI
				updateList();
			}
		} else {
			// Loading or expanding playlist
			if (savedInstanceState == null) {
		    	// While the manager is busy, the expandable check runs only on a fresh start,
		    	// since recreation restored these flags from the saved state.
		    	refreshNeeded = Playlist.isExpandable(this, R.array.Radio53460_track_types, R.array.Radio53460_track_files);
		    	playlistExpandable = refreshNeeded;
			}
			// On a new instance refreshMenuItem is still null, so this only sets progressWhenReady
			// and onCreateOptionsMenu starts the animation later.
			if (Radio53460_PlaylistManager.isExpanding(this)) {
				// Expanding playlist so start refresh animation
				startRefreshAnimation();
			}
		}

		// Use music audio stream for volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad if we have one
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get display rotation
		WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to read the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		// Call superclass method
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Call superclass onRestoreInstanceState
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		// Call superclass onStart
		super.onStart();

		// Get preferences
		playerMode = PodcastPreferences.getPlayerType(this);

		// Start and bind audio service
		if (!serviceBound && !serviceBindRequested) {
			// Set before binding so another onStart before the connection arrives does not bind a
			// second time.
			serviceBindRequested = true;
			
			// Start service to handle background playback
			Intent serviceIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
			// Player type 3 is the same value the playback code assigns to audioService.playerType
			// throughout.
			serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates each service if needed; the cache service is bound in the
			// same step, so onStop decides its unbind from the same request flag.
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receive broadcast messages from audio service
		if (audioServiceReceiver == null) {
			// Local broadcasts from the audio service; AudioServiceReceiver ignores them unless
			// this playlist is the one the service holds.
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

		// Receive broadcast messages from set ringtone service
		if (setRingtoneReceiver == null) {
			// Result broadcasts from SetRingtoneService.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Receive broadcast messages from playlist manager service
		if (playlistManagerReceiver == null) {
			// Broadcasts from the playlist manager answering load, save and expand requests.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.Radio53460.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.Radio53460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.Radio53460.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.Radio53460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.Radio53460.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// Update combined player/track info view
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		// Call superclass onResume
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		// Call superclass onPause
		super.onPause();
			
		// Scroll position and player state are saved on every pause, so restoreListState can
		// return to the same row after recreation or a new playlist.
		saveListState();

		// Set retained flag
		retainedForConfigChange = false;
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set retained flag
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		// Call superclass onRestart
		super.onRestart();

		// Refresh playlist
		if (playlistExpandable) {
			// Clear ad timer
			AdHelper.refresh();

			// Check playlist manager state
			PlaylistStatus playlistStatus = Radio53460_PlaylistManager.getStatus(this);
			// On return from the background an expandable playlist is refreshed: EXPANDED
			// re-expands and SAVED reloads a file at most a day old, while any other status leaves
			// the list alone.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Playlist expanded, so reload it
				refreshPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Playlist saved
				long maxAgeMillis = 24 * 60 * 60 * 1000; // 1 day
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	public void onStop() {
		// Call superclass onStop
		super.onStop();

		// Save playlist
		if (playlistExpandable && !Radio53460_PlaylistManager.isBusySaving(this)) {
			// Saving is skipped while the manager is still busy with an earlier save.
			savePlaylist();
		}
		
		// Stop cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Ensure service is no longer bound, even while a bind is still pending
		boolean bindRequested = serviceBindRequested;
		// The copy of serviceBindRequested taken just above keeps its value after this block
		// clears it, because the cache service was bound in the same onStart step.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound || bindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
			
		// Stop receiving broadcast intents
		if (audioServiceReceiver != null) {
			// Receivers are nulled after unregistering so the next onStart registers fresh ones.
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
		
		// Stop position updates; onStart and the service connection start them again
		if (currentTimeView != null) {
			// positionUpdater may be queued on either view, depending on whether the seek bar
			// existed when it last ran, so it is removed from both.
			currentTimeView.removeCallbacks(positionUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(positionUpdater);
		}

		// Clear references
		trackTitleView = null;
		// After these are cleared, setTrackTitle and the Stopped broadcast look the views up again
		// on demand.
		seekBar = null;
		
		// Stop blink timer
		if (blinker != null) {
			// The time text is forced visible so a stop in the middle of a blink does not leave it
			// hidden.
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// Stop refresh progress animation if running
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancel track info task
		if (trackInfoTask != null) {
			// A running info fetch is cancelled, and its item and the service reference are
			// dropped with it.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		// Clear item pending track info
		trackInfoItem = null;
		
		// Clear interface fields
		audioService = null;

		// Call superclass method
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Call superclass method to save UI state
		super.onSaveInstanceState(outState);
		
		// Save values to outState parameter
		if (trackInfoItem != null) {
    		// Saved only while a fetch is pending; onCreate treats its presence as a fetch in
    		// progress.
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
    	outState.putString("LastBad7Html", lastBadUrl);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise nothing is
		// written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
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
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the write-settings screen. If the permission is now granted, the saved
		// ringtone request continues through requestRingtoneSet, which may still ask for the
		// storage permission; otherwise the pending request is dropped.
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Settings permission granted, so continue pending request
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtoneSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio53460_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private void saveListState() {
		// Save scroll position
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
			// with an empty list, and 0 is stored instead.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == -1) {
				itemIndex = 0;
			}

			// Save index and top position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					// Save first visible item index
					editor.putInt("listIndex", itemIndex);
						
					// Save playlist state
					if (playlist != null) {
						// playerState and currentTrack are stored with the scroll index;
						// restoreListState reads back only listIndex.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Commit changes
					editor.commit();
				}
			}
		}
	}

	private void restoreListState() {
		// Restore scroll position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Defaults to row 0 when nothing was saved; called from updateList after each adapter
			// change.
			int itemIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemIndex);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate refresh menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// Set up share menu item to match app appearance
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove share menu item
			menu.removeItem(R.id.share);
		}
		
		// Show or remove refresh action
		if (refreshNeeded) {
			// The refresh item is kept only when a refresh is needed, and a refresh requested
			// before the menu existed starts animating now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// With the item nulled, startRefreshAnimation only records progressWhenReady.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	private void startRefreshAnimation() {
		// Expanding the refresh item's action view serves as the progress indicator.
		if (refreshMenuItem != null) {
			// Start refresh progress indicator
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Collapses the indicator if present and always clears any deferred request, so a menu
		// created later does not start it.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		Playlist.ShuffleMode newMode;
		
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved first so updateList, run when the EXPANDED broadcast
			// arrives, restores it.
			saveListState();
			refreshPlaylist();
			
			// Record analytics
			buildEventName();
			getActivityTitleForAnalytics();
        	Analytics.logEvent("Radio", "Refresh", "Radio53460");
			returnValue = true;
			break;
		case R.id.share:
			// Share text prefers the service's now-playing text, skipping the no_track
			// placeholder, followed by the uri of a remote item. Without a service track it uses
			// the local current item through buildNowPlayingText.
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
    				shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				String nowPlayingText = buildNowPlayingText(audioItem);
				if (nowPlayingText.length() > 0) {
					shareText = nowPlayingText;
				}
			}
			// With no track text at all, the app name is shared instead.
			if (shareText.length() == 0) {
				// No known track - set share text to tell friends how much you're enjoying the app
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			returnValue = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			returnValue = true;
			break;
		case R.id.shuffle_mode_on:
			// The shuffle cases leave returnValue false, so the base class's handler is also
			// called for these items.
			newMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(newMode, null);
			break;
		case R.id.shuffle_mode_off:
			newMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(newMode, null);
			break;
		case R.id.repeat_mode_all:
			// Repeat items are handled only when a playlist exists; otherwise they fall through to
			// the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				returnValue = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				returnValue = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				returnValue = true;
			}
			break;
		case R.id.stop:
			// Stop is sent as a service intent built from the service's own stop action and class.
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			returnValue = true;
			break;
		default:
			break;
		}
		
		if (!returnValue) {
			returnValue = super.onOptionsItemSelected(item);
		}		
		return returnValue;
	}

	@Override
	public void onBackPressed() {
        // Call superclass method to close page
        super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the whole local playlist to the service and starts it at the playlist's
			// current index, or at 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// If the playlist has no current track this passes -1, the index
					// getCurrentIndex reports for none.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
	    			start.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
	    			start.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
					startService(start);

					// Record analytics
			    	buildEventName();
			    	getActivityTitleForAnalytics();
			    	Analytics.logEvent("Radio", "Play", "Radio53460");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, prev and next go through service
				// intents; otherwise they only move the local current index and redraw the rows.
				if (isPlayingThisPlaylist()) {
					Intent prev = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(prev);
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
				if (isPlayingThisPlaylist()) {
					Intent next = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(next);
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
				Playlist.ShuffleMode newMode;
				// Toggle: SEQUENTIAL switches to SHUFFLE, and any other mode switches to
				// SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_on));
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
				// mode counts as OFF, so the first tap then gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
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
				}
			}
		}
	}
	
	private SharedPreferences getAudioPreferences() {
		// Holds PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity preferences that
		// hold list state.
		return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The saved preference wins, then the local playlist's mode, then the service's, then
		// SEQUENTIAL. valueOf throws on a saved name that is not a ShuffleMode constant.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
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
	
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
		// Update playlist
		if (playlist != null) {
			// The mode is written to the local playlist, to the service's playlist and to
			// preferences, so getPlaylistMode returns it on the next start.
			playlist.shuffleMode = mode;
		}
		Playlist playerPlaylist = null;
		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		}
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = mode;
		}
		
		// Update preferences
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show toast if specified
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		// Update audio service mode
		if (audioService != null) {
			// The service takes the mode through its setter and the local playlist directly. The
			// name is saved under REPEAT_MODE, which PlaylistManagerReceiver reapplies to each
			// newly loaded or expanded playlist.
			audioService.setRepeatMode(repeatMode);
		}

		// Update playlist repeat mode
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save setting
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Show toast if specified
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button id; dismissing
		// with back goes to cancelListener instead.
		new AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * With -1 the text color comes from the toolbar theme attribute and stays as it was if there
	 * is no such theme. Because -1 is 0xFFFFFFFF, an opaque white passed in, as
	 * onToolbarSwatchReady may do, takes the same path.
	 */
	private void applyToolbarTheme(int newTextColor) {
		// Set text color
		if (newTextColor == -1) {
			// Get default text color from theme
			int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0) {
				newTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
				textColor = newTextColor;
			}
		} else {
			textColor = newTextColor;
		}
		// accentColor starts as textColor and is replaced by the theme's accent when a toolbar
		// theme exists.
		accentColor = textColor;
		
		// Get accent color from theme
		int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0) {
			int newAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarStyleId), textColor);
			accentColor = newAccentColor;
		}
		
		// Set new text color on toolbar widgets
		ImageView imageView;
		// The same text color tints the play, pause and stop icons and the title and time texts,
		// so they match the toolbar.
		imageView = (ImageView) findViewById(R.id.play);
    	if (imageView != null) {
    		imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    	}
		imageView = (ImageView) findViewById(R.id.pause);
    	if (imageView != null) {
    		imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    	}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
    	if (textView != null) {
			textView.setTextColor(textColor);
    	}
		textView = (TextView) findViewById(R.id.time_current);
    	if (textView != null) {
			textView.setTextColor(textColor);
    	}
		imageView = (ImageView) findViewById(R.id.stop);
    	if (imageView != null) {
    		imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    	}
	}

	/* Playlist adapter callbacks */

	@Override
	public void onTrackClick(int adapterPosition) {
		// RecyclerView.NO_POSITION is -1, so any negative position is dropped before playTrack.
		if (adapterPosition < 0) {
			// adapterPosition is RecyclerView.NO_POSITION
			return; 
		}
		playTrack(adapterPosition);

    	buildEventName();
    	getActivityTitleForAnalytics();
    	Analytics.logEvent("Radio", "Play", "Radio53460");
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
		// Menu item ids carry the adapter position, and group ids pick the action that
		// onContextItemSelected switches on: 6 track info, 1 to 3 the sound types, 4 share, and 11
		// to 13, 18 and 19 cache actions.
		if (playlist != null && playlist.isValidIndex(adapterPosition)) {
			AudioItem item = playlist.getItem(adapterPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a telephony radio.
			if (ringtoneEnabled && isTelephonyAvailable()) {
				menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
			}
			// Cache entries are offered only for items whose type is not a stream.
			if (item != null && !item.type.isStream()) {
				menu.add(11, adapterPosition, 0, R.string.audio_context_menu_download);
				menu.add(12, adapterPosition, 0, R.string.audio_context_menu_queue_download);
				menu.add(13, adapterPosition, 0, R.string.audio_context_menu_cancel_download);
				menu.add(18, adapterPosition, 0, R.string.audio_context_menu_cache_priority);
				menu.add(19, adapterPosition, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle the selected item
		int groupId = item.getGroupId();
		int index = item.getItemId();
		// INVALID_POSITION is -1, meaning no row, so the base class handles it.
		if (index == ListView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}

		// Check for and handle track info request
		switch (groupId) {
		// Track info is handled before the main switch: the item is stored and the progress
		// dialog's onPrepareDialog starts the fetch.
		case 6:
			// Show track info dialog
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
    			if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(AUDIO_GET_TRACK_INFO);
    			}
			}
			return true;
		}
		
		// Item applies to clicked row, switch on group id
		switch (groupId) {
		case 1:
			// Each sound type goes straight to requestRingtoneSet when the app may write system
			// settings, or first through the settings prompt, which resumes through
			// onActivityResult.
			if (!ringtoneEnabled) {
				// Ignore ringtone add as not enabled
				break;
			}
			if (canWriteSettings()) {
				requestRingtoneSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
			} else {
				requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
			}
			break;
		case 2:
			if (!notificationSoundEnabled) {
				// Ignore notification sound add as not enabled
				break;
			}
			if (canWriteSettings()) {
				requestRingtoneSet(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
			} else {
				requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
			}
			break;
		case 3:
			if (!alarmSoundEnabled) {
				// Ignore alarm sound add as not enabled
				break;
			}
			if (canWriteSettings()) {
				requestRingtoneSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
			} else {
				requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
			}
			break;
		case 4:
			if (!shareEnabled) {
				// Ignore share as not enabled
				break;
			}
			// The shared text describes the chosen row rather than the track now playing.
			Intent shareIntent = null;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// Build share intent
					String nowPlayingText = buildNowPlayingText(audioItem);
					String shareText = nowPlayingText;
					if (nowPlayingText.length() == 0) {
						// No known track - set share text to tell friends how much you're enjoying the app
						shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
					}
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			break;
		case 11:
			if (playlist == null) {
				// No playlist, ignore request
				break;
			}
			AudioItem audioItem = playlist.getItem(index);
			// Only downloadable items that are not live streams are cached.
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
				// Selected row is not cacheable, ignore request
				break;
			}

			// Submit request to play media through local proxy cache
	    	int requestCode = RequestCodes.next();
	    	
	    	// Create intent to play offline when download complete
			Playlist pendingPlaylist = playlist;
			String title = audioItem.title;
			// The play intent names the track index, playlist id and manager prefix, plus a title
			// when there is one, and carries a PendingIntent that loads the saved playlist file.
			Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
			playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
			if (pendingPlaylist != null) {
				playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", pendingPlaylist.id);
			}
			playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio53460_PlaylistManager.getPrefix());
			if (title != null && !title.isEmpty()) {
				playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
			}
    		Intent loadIntent = Radio53460_PlaylistManager.createLoadIntent(this, "Radio53460_playlist.json");
    		playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
		    	PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
			// Extras do not make PendingIntents distinct, so each gets its own request code from
			// RequestCodes.next() instead of reusing an earlier one.
			PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
			
			// Check for error creating pending intent
			if (playPendingIntent == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				break;
			}
			
			// With the cache service bound the download is requested directly; otherwise a
			// DOWNLOAD intent with AUTOPLAY true starts the service and carries the same pending
			// play intent.
			if (audioCacheService != null) {
				// Request download and cache
				audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
				downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
				downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", playPendingIntent);
				startService(downloadIntent);
			}

			// Record analytics
	    	buildEventName();
	    	getActivityTitleForAnalytics();
	    	Analytics.logEvent("Radio", "Play", "Radio53460");
			break;
		case 12:
			if (playlist == null) {
				// No playlist, ignore request
				break;
			}
			audioItem = playlist.getItem(index);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
				// Selected row is not cacheable, ignore request
				break;
			}

			// Submit request to download offline copy of media
			if (audioCacheService == null) {
				// Queueing is the same download without autoplay or a play intent.
				Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
	    		downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
				startService(downloadIntent);
			} else {
				audioCacheService.queueDownload(audioItem.uri);
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the request is ignored.
			if (playlist != null && audioCacheService != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			// Start playing selected item
			playTrack(index);
	    	buildEventName();
	    	getActivityTitleForAnalytics();
	    	Analytics.logEvent("Radio", "Play", "Radio53460");
			break;
		case 16:
			// Pause the current track
			if (audioService != null && playlist != null) {
				// Pause and stop act only when the service's playlist is this one and the chosen
				// row is its current track.
				boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
				if (isCurrentTrack) {
					isCurrentTrack = playlist.isCurrentIndex(index);
				}
				if (isCurrentTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}				
			}
			break;
		case 17:
			// Stop the current track
			if (audioService != null && playlist != null) {
				boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
				if (isCurrentTrack) {
					isCurrentTrack = playlist.isCurrentIndex(index);
				}
				if (isCurrentTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}				
			}
			break;
		// Sets cache priority 0 on the row's uri. If it is the current track of the playing
		// playlist, playback is stopped first and the rows are redrawn; for any other row they are
		// redrawn only when the cache service was bound.
		case 18:
			// Clear cached copy of the track
			boolean listNeedsRefresh = false;
			if (audioService != null && playlist != null) {
				boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
				if (isCurrentTrack) {
					isCurrentTrack = playlist.isCurrentIndex(index);
				}
				if (isCurrentTrack) {
					listNeedsRefresh = true;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stop();
					if (audioCacheService != null) {
						audioCacheService.setPriority(playlist.getUri(index), 0);
					}
				} else {
					// Path is not for current track, clear from cache
					if (audioCacheService != null) {
						audioCacheService.setPriority(playlist.getUri(index), 0);
						listNeedsRefresh = true;
					}
				}				
			}
			if (listNeedsRefresh) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
		    		adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			// Deletes the cached copy directly through the bound service, or through a DELETE
			// intent when it is not bound.
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {				
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item2.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.delete(item2.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		// Return true to indicate item handled
		return true;
	}

    /**
     * Updates the controls from the audio service's local broadcasts; every broadcast is ignored
     * unless the service's playlist is this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver		{
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
	            return;
            }
            
            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(broadcastAction)) {
            	// Get playback state and set text and play/pause button image accordingly
            	String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
            	intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
            	
            	// valueOf throws when the STATE extra is missing or not a PlaybackState name.
            	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            	switch (state) {
            	
            	// Preparing shows the new title and the pause button early, and resets the seek
            	// bar and time to 0:00.
            	case Preparing:
                	if (audioService != null) {
                		setTrackTitle(audioService.getNowPlayingText());
                	}
					updatePlaybackButtons(true);
					
					// Stop blink timer
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					// Reset seek bar
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
            		break;

                // Playing refreshes the title and time and restarts the position poll through
                // updatePlaybackUi.
                case Playing:
                	updatePlaybackUi();
					updatePlaybackButtons(true);
		    		
					// Stop blink timer
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
            		break;

            	// Paused shows the play button and starts blinking the time.
            	case Paused:
					updatePlaybackButtons(false);

					// Start blink timer
					if (blinker != null) {
						blinker.start();
					}
            		break;

            	// Stopped resets seek bar and time, and clears the title only when it shows
            	// something other than the no_track text.
            	case Stopped:
					if (seekBar == null) {
						// Seek bar may not be defined if activity was destroyed
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
            		updatePlaybackButtons(false);
					
					// Stop blink timer
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					// Reset message text
            		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
            		}
            		break;

            	default:
            		break;
            	}
            	
            	// Force list item to refresh view with play/pause image
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Each state change redraws the rows so the play and pause images follow it.
				if (adapter != null) {
		    		adapter.notifyDataSetChanged();
				}
            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
	    		// Position goes to the seek bar if present and always to the time text, formatted
	    		// by TimeFormatter.
	    		if (seekBar != null) {
	                int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
	    			seekBar.setProgress(position);

		    		// Update time text
	    			setTimeText(TimeFormatter.format(position));
	    		} else {
	                int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
		    		// Update time text
	    			setTimeText(TimeFormatter.format(position));
	    		}
            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
	    		String nowPlayingText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
	    		// Empty text becomes the no_track string. While stopped, a non-empty text is
	    		// blanked when the title already shows something other than no_track.
	    		if (nowPlayingText == null || nowPlayingText.length() == 0) {
	    			nowPlayingText = getString(R.string.no_track);
	    		} else {
	            	if (audioService != null) {
	            		AudioService.PlaybackState state = audioService.getState();
	            		if (state == AudioService.PlaybackState.Stopped) {
	    	        		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	    	        			nowPlayingText = "";
	    	        		}
	            		}
	            	}
	    		}
				setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
            	// Nothing to do
            } else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(broadcastAction)) {
            	// Error messages replace the title; a missing message leaves it as it was.
            	String message = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
            	if (message != null) {
        			setTrackTitle(message);
            	}
            }
        }
    }

	/**
	 * Registered in onStart for the ringtone service's result broadcasts; neither branch changes
	 * the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
            	// Nothing to do
            } else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(broadcastAction)) {
            	// Nothing to do
            }
        }
    }

	/**
	 * LOADED and EXPANDED install the manager's current playlist, NOT_LOADED starts an expansion,
	 * and an ERROR carrying ERROR_EXPANDING stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
    		// playing starts true and is cleared when no service is bound or the service holds a
    		// different playlist; it then decides whether the new list is handed to the service
    		// again.
    		boolean playing = true;

            if ("com.mivorio.dev127586.app330167.Radio53460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
        		// Playlist loaded
        		if (audioService == null) {
        			// Not playing
        			playing = false;
        		} else if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
        			// Playing other playlist
        			playing = false;
        		}
            	
            	// A loaded playlist starts with the saved repeat mode and takes the shuffle mode
            	// from getPlaylistMode, not from the saved file.
            	Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            	Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
            	
            	// Get new playlist from service and carry over state
            	Playlist newPlaylist = Radio53460_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		// The new list replaces the local one and takes the saved repeat mode and the
            		// current shuffle mode, so user choices survive a reload; syncServicePlaylist
            		// then keeps the service's place in it.
            		playlist = newPlaylist;
            		playlist.repeatMode = oldRepeatMode;
            		playlist.shuffleMode = oldShuffleMode;

                	// Set service playlist
            		syncServicePlaylist(playlist);
				
					// Update UI
					updateList();
	              	// LOADED writes the list back right after showing it, while EXPANDED relies on
	              	// the SAVE_AFTER_EXPANDING request that refreshPlaylist sends.
	              	savePlaylist();
				
					// With playing false the service keeps whatever playlist it already had.
					if (playing) {
						// Resume playback
						if (audioService != null) {
					    	audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
				
					updatePlaybackUi();
				
					// Start blinker if paused
	            	if (audioService != null && isPlayingThisPlaylist()) {
	        			// A paused track of this playlist resumes blinking with the new list.
	        			if (audioService.getState() == AudioService.PlaybackState.Paused) {
	        				if (blinker != null) {
	        					blinker.start();
	        				}
	        			}
	            	}
            	}
            } else if ("com.mivorio.dev127586.app330167.Radio53460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
        		// Playlist not loaded, expand default playlist
        		refreshPlaylist();
            } else if ("com.mivorio.dev127586.app330167.Radio53460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
        		// Playlist expanded
        		if (audioService == null) {
        			// Not playing
        			playing = false;
        		} else if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
        			// Playing other playlist
        			playing = false;
        		}
            	
            	// Carry over playlist state from old list object
            	Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            	Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
            	
            	// Same hand-over as LOADED, without the save; a null playlist leaves the old list
            	// in place.
            	Playlist newPlaylist = Radio53460_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;
            		playlist.repeatMode = oldRepeatMode;
            		playlist.shuffleMode = oldShuffleMode;
                	
                	// Set service playlist
            		syncServicePlaylist(playlist);
            	
	            	// Update UI
					updateList();
				
					if (playing) {
						// Resume playback
						if (audioService != null) {
					    	audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
            	}
				
				// Stops the indicator whether or not a playlist was returned.
				stopRefreshAnimation();
            } else if ("com.mivorio.dev127586.app330167.Radio53460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
            	// Nothing to do
            } else if ("com.mivorio.dev127586.app330167.Radio53460.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
                String status = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
            	if (status != null) {
    	        	// valueOf throws on a status name not in PlaylistStatus; only ERROR_EXPANDING
    	        	// changes anything.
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Points the service at newPlaylist while keeping its place. A service list that is a
	 * different playlist makes the method return with nothing changed; a missing service list is
	 * replaced without any state copy.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The current index is worked out only when the service list's contents differ
				// from the local list's.
				if (!servicePlaylist.matches(playlist)) {
					// Make sure service playlist is the same list
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Found matching service playlist, check current index
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's own index is kept unless it is -1 or its item is not the one
					// the service is playing; then the playing item is looked up in the new list.
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem playingAudioItem = audioService.getCurrentItem();
						if (playingAudioItem != null) {
							// Find playing track in new list
							currentTrack = newPlaylist.indexOf(playingAudioItem);
							// A miss by item falls back to the uri. For example, if the service
							// plays item X and X sits at index 2 of the expanded list, 2 becomes
							// current.
							if (currentTrack == -1) {
								// Try finding by path
								currentTrack = newPlaylist.indexOfUri(playingAudioItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// A -1 or out-of-range result leaves the new list's current index as built.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// Copy playback state from service
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Sets the chosen sound once storage write permission is held. Otherwise it asks for it, first
	 * through an explanation dialog when Android suggests one, and the answer arrives in
	 * onRequestPermissionsResult under the same request code.
	 */
	private void requestRingtoneSet(int requestCode, int trackIndex) {
	    // Save request code
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Set ringtone requested
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		    	!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							switch (id) {
							case DialogInterface.BUTTON_POSITIVE:							
							    // The pending code is passed as the request code, so
							    // onRequestPermissionsResult's switch picks the sound type.
							    ActivityCompat.requestPermissions(Radio53460.this,
							    		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
							    		pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					},
			    	new DialogInterface.OnCancelListener() {
				    	public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
				    	}
			    	}
				);
			} else {
		        // No explanation needed, we can request the permission.
			    ActivityCompat.requestPermissions(this,
			            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
			    		pendingRequestCode);
			}			
		} else {
			// Permission already granted
			int type;
			// Each request code maps to one RingtoneManager type; any other code sets nothing and
			// only clears the pending fields.
			switch(requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				type = RingtoneManager.TYPE_RINGTONE;
				setRingtoneFromTrack(trackIndex, type);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				type = RingtoneManager.TYPE_NOTIFICATION;
				setRingtoneFromTrack(trackIndex, type);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				type = RingtoneManager.TYPE_ALARM;
				setRingtoneFromTrack(trackIndex, type);
				break;
			}
			// The request is done here, so the pending fields are cleared and a later
			// onActivityResult will not repeat it.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}    	
	}

	/**
	 * Opens the system screen for this package's write-settings permission after a confirmation;
	 * the result returns to onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
	    // Save request code
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Ask the user to allow this app to modify system settings
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
						// Declining clears the pending fields, so onActivityResult has nothing to
						// resume.
						startActivityForResult(settingsIntent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			},
	    	new DialogInterface.OnCancelListener() {
		    	public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
		    	}
	    	}
		);
	}

	private boolean canWriteSettings() {
		// Before Android M (API 23) there is no user-granted write-settings permission, so it
		// counts as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted() {
		// True only for MEDIA_MOUNTED; a read-only mount does not count.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and that a ringtone has telephony; each failure shows a toast and stops.
	 * The work itself goes to SetRingtoneService with the item, playlist folder and type.
	 */
	private void setRingtoneFromTrack(int currentTrack, int type) {
		// Check external storage is mounted
		if (!isExternalStorageMounted()) {
        	Toast.makeText(this, getString(
        			R.string.unable_to_set_no_external_storage,
        			getRingtoneTypeLabel(type)),
        			Toast.LENGTH_LONG).show();
			return;
		}
		
		// Get selected item
		AudioItem audioItem = null;
		if (playlist != null) {
			// An invalid index leaves audioItem null and ends in the could-not-get-item toast.
			if (playlist.isValidIndex(currentTrack)) {
				audioItem = playlist.getItem(currentTrack);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
	
		if (audioItem != null) {
			if (audioItem.type.isLiveStream()) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
						Toast.LENGTH_LONG).show();
				return;
			}

			// Ringtones cannot be set without telephony
			if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    			return;
			}

			// Start background service to set the ringtone
			Intent serviceIntent = new Intent(this, SetRingtoneService.class);
			serviceIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", audioItem); 
			serviceIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			serviceIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type); 
			startService(serviceIntent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other type throws
	 * IllegalArgumentException, including from the toasts in setRingtoneFromTrack.
	 */
	private String getRingtoneTypeLabel(int type) {
		int stringId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw(new IllegalArgumentException("Invalid type: " + type));
		}
		return getString(stringId);
	}

	/**
	 * Called when the user responds to a system permission request such as to write to external storage.
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	// Uses the pendingTrackIndex saved by requestRingtoneSet; a denied or empty result sets
    	// nothing.
    	int type;
        switch (requestCode) {
        case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	type = RingtoneManager.TYPE_RINGTONE;
    			setRingtoneFromTrack(pendingTrackIndex, type);
            }
            break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	type = RingtoneManager.TYPE_NOTIFICATION;
    			setRingtoneFromTrack(pendingTrackIndex, type);
            }
            break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	type = RingtoneManager.TYPE_ALARM;
    			setRingtoneFromTrack(pendingTrackIndex, type);
            }
            break;
        default:
            // Other requests
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
		// Pending fields are reset for every request code, including ones passed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }
    
    /**
     * Check whether telephony is available.
     * 
     * @return true if telephony is available, otherwise false
     */
    private boolean isTelephonyAvailable() {
    	// Defaults to true when no TelephonyManager is returned; otherwise PHONE_TYPE_NONE marks a
    	// device without a phone radio.
    	boolean telephonyAvailable = true;
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	if (telephonyManager != null) {
	    	int phoneType = telephonyManager.getPhoneType();
	    	telephonyAvailable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    	}
    	return telephonyAvailable;
    }

	// Track info methods
	private boolean isNewBadUrl(String url) {
		// Null never counts as new; any other uri counts as new unless it equals lastBadUrl, and
		// always while lastBadUrl is null.
		if (url == null) {
			return false;
		}
		return !url.equals(lastBadUrl);
	}

	/**
	 * Builds "title (artist, album, year)", leaving out the empty parts. For example, title
	 * "Song", artist "A" and year "1999" give "Song (A, 1999)". A shareable uri is appended after
	 * a space. With no title, the uri alone is used. A non-empty result is passed through
	 * R.string.listening_to; an empty one stays empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append details in brackets after the title
				if (hasArtist || hasAlbum || hasYear) {
					// With no artist, album "B" and no year, the result is "Song (B)".
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else {
						details += year;
					}
					title = details + ")";
				}

				// Only remote items get their uri appended, so a local asset is shared by title
				// alone.
				if (audioItem.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					text = title;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				text = audioItem.uri;
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}
    
	/**
	 * Sends the file name and maximum age to the manager service; the receiver installs the list
	 * on PLAYLIST_LOADED and expands on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent plIntent = new Intent("com.mivorio.dev127586.app330167.Radio53460.PlaylistManager.action.LOAD", null, this, Radio53460_PlaylistManager.class);
		plIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio53460_playlist.json");
		plIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(plIntent);
	}

	/**
	 * The list travels through the manager's static current playlist rather than the intent.
	 */
	private void savePlaylist() {
		Intent plIntent = new Intent("com.mivorio.dev127586.app330167.Radio53460.PlaylistManager.action.SAVE", null, this, Radio53460_PlaylistManager.class);
		plIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio53460_playlist.json");
		// It must be set before startService so the manager sees this list when it handles SAVE.
		Radio53460_PlaylistManager.setCurrentPlaylist(playlist);
		startService(plIntent);
	}

	/**
	 * Hands the manager a template through setCurrentPlaylist plus the four resource array ids,
	 * and asks it to expand and then save to the same file loadPlaylist reads; the EXPANDED
	 * broadcast installs the result.
	 */
	private void refreshPlaylist() {
		Intent plIntent = new Intent("com.mivorio.dev127586.app330167.Radio53460.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53460_PlaylistManager.class);
		// Pass the playlist template to the PlaylistManager service
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio53460/radio_playlist_6";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio53460_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		plIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53460_track_files);
		plIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53460_track_titles);
		plIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53460_track_descriptions);
		plIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53460_track_types);
		plIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio53460_playlist.json");
		// Saving after expanding is why the EXPANDED branch of the receiver does not save again.
		plIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(plIntent);
		
		// Start refresh progress indicator
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist, starts a fresh cache sync, then consumes auto-play if a service
	 * is bound; without a recycler view it does nothing.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}

		// Create adapter or update its playlist
		if (recyclerView.getAdapter() == null) {
			// The activity serves as context, track click listener and context menu listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53460));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll position is restored after each adapter change, so a reload returns to the
		// saved row.
		restoreListState();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// The task reads the activity's fields, so it is given this activity before execute.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();

		// Handle pending auto-play
		if (playlist != null && audioService != null) {
			// A requested track plays if the service is stopped, or paused on another playlist; &&
			// binds tighter than ||, so a stopped service always allows it. The request is cleared
			// either way.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				// Same rule for the first track, so a paused track of this playlist is not
				// replaced by track 0.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Clears the fetch state at once and posts the dialog work to uiHandler, so views change on
	 * the main thread whichever thread delivered the result.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			Runnable getTrackInfoStarted = new Runnable() {
				public void run() {
					removeDialog(AUDIO_GET_TRACK_INFO);
					String shoutcast = null;
					String title;
					// Stream info other than StreamInfo.empty() puts the current song under the
					// station title and builds the server block: online or offline status, current
					// and unique listeners, peak, maximum and bitrate.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String newline = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							title = audioItem.title + newline + newline + streamInfo.getSongTitle();
						} else {
							title = audioItem.title;
						}
						
						shoutcast = getString(streamInfo.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline
							) + newline + getString(
								R.string.metadata_current_listeners,
								streamInfo.currentListeners, streamInfo.uniqueListeners
							) + newline + getString(
								R.string.metadata_peak_listeners,
								streamInfo.peakListeners
							) + newline + getString(
								R.string.metadata_max_listeners,
								streamInfo.maxListeners
							) + newline + getString(
								R.string.metadata_bitrate,
								streamInfo.bitrate
							);
					} else {
						title = audioItem.title;
						shoutcast = "";
					}
			        
			        trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so the dialog shows only title, server
					// info and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
			        trackInfoScrollY = 0;

					// Show dialog
			        showingTrackInfo = true;
					// The progress dialog is removed first, so only the info dialog remains.
					showDialog(AUDIO_TRACK_INFO);
					
					isNewBadUrl(audioItem.uri);
				}
			};
			uiHandler.post(getTrackInfoStarted);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    switch (id) {
	    // The info view is inflated for each created dialog and kept in trackInfoView for
	    // onPrepareDialog and scroll saving; OK or cancel only clear showingTrackInfo.
	    case AUDIO_TRACK_INFO:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	LayoutInflater layoutInflater = LayoutInflater.from(this);
			// Inflating with a null parent suits a view handed to a dialog builder.
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			dialog = builder.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
	    	break;
	    case AUDIO_GET_TRACK_INFO:
			// Indeterminate progress while the fetch runs.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling stops a running fetch and removes the dialog, so the next request creates
			// a fresh one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
				    	trackInfoTask.cancel(true);
				    	trackInfoTask = null;
				    	trackInfoItem = null;
				    	removeDialog(AUDIO_GET_TRACK_INFO);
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
	    case AUDIO_TRACK_INFO:
	    	// Runs on every showDialog. Each section is shown with its heading and divider only
	    	// when its text is non-empty, and all three are hidden otherwise.
	    	if (!showingTrackInfo || trackInfoView == null) {
		    	break;
	    	}
	    	
			TextView textView;
			String string;
			View view1;
			View view2;

			// Set title
			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
    		if (textView != null) {
	    		string = trackInfoTitle;
				if (string != null && string.length() > 0) {
					// Set dialog title
					textView.setText(string);
				} else {
					// Track has no title
					textView.setText(R.string.track_has_no_title);
				}
    		}

			// Set artist
			view1 = trackInfoView.findViewById(R.id.artist_heading);
			view2 = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			string = trackInfoArtist;
			if (string != null && string.length() > 0) {
				// Set artist title
				if (view1 != null) {
					view1.setVisibility(View.VISIBLE);
				}
				if (view2 != null) {
					view2.setVisibility(View.VISIBLE);
				}
	    		if (textView != null) {
					// Set artist name
					textView.setText(string);
					textView.setVisibility(View.VISIBLE);
	    		}
			} else {
				// Track has no artist
				if (view1 != null) {
					view1.setVisibility(View.GONE);
				}
				if (view2 != null) {
					view2.setVisibility(View.GONE);
				}
	    		if (textView != null) {
					// Hide artist name
					textView.setVisibility(View.GONE);
	    		}
			}

			// Set album
			view1 = trackInfoView.findViewById(R.id.album_heading);
			view2 = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			string = trackInfoAlbum;
			if (string != null && string.length() > 0) {
				// Set album title
				if (view1 != null) {
					view1.setVisibility(View.VISIBLE);
				}
				if (view2 != null) {
					view2.setVisibility(View.VISIBLE);
				}
	    		if (textView != null) {
					// Set album name
					textView.setText(string);
					textView.setVisibility(View.VISIBLE);
	    		}
			} else {
				// Track has no album
				if (view1 != null) {
					view1.setVisibility(View.GONE);
				}
				if (view2 != null) {
					view2.setVisibility(View.GONE);
				}
	    		if (textView != null) {
					// Hide album name
					textView.setVisibility(View.GONE);
	    		}
			}

			// Set year
			view1 = trackInfoView.findViewById(R.id.year_heading);
			view2 = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			string = trackInfoYear;
			if (string != null && string.length() > 0) {
				// Set year title
				if (view1 != null) {
					view1.setVisibility(View.VISIBLE);
				}
				if (view2 != null) {
					view2.setVisibility(View.VISIBLE);
				}
	    		if (textView != null) {
					// Set year name
					textView.setText(string);
					textView.setVisibility(View.VISIBLE);
	    		}
			} else {
				// Track has no year
				if (view1 != null) {
					view1.setVisibility(View.GONE);
				}
				if (view2 != null) {
					view2.setVisibility(View.GONE);
				}
	    		if (textView != null) {
					// Hide year name
	    			textView.setVisibility(View.GONE);
	    		}
			}

			// Set shoutcast info
			view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
			view2 = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			string = trackInfoShoutcast;
			if (string != null && string.length() > 0) {
				// Show streaming server info
				if (view1 != null) {
					view1.setVisibility(View.VISIBLE);
				}
				if (view2 != null) {
					view2.setVisibility(View.VISIBLE);
				}
	    		if (textView != null) {
					// Set streaming server info
					textView.setText(string);
					textView.setVisibility(View.VISIBLE);
	    		}
			} else {
				// Track has no streaming server info
				if (view1 != null) {
					view1.setVisibility(View.GONE);
				}
				if (view2 != null) {
					view2.setVisibility(View.GONE);
				}
	    		if (textView != null) {
					// Hide streaming server info
	    			textView.setVisibility(View.GONE);
	    		}
			}

			// Set description
			view1 = trackInfoView.findViewById(R.id.description_heading);
			view2 = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			string = trackInfoDescription;
			if (string != null && string.length() > 0) {
				// Show description title
				if (view1 != null) {
					view1.setVisibility(View.VISIBLE);
				}
				if (view2 != null) {
					view2.setVisibility(View.VISIBLE);
				}
	    		if (textView != null) {
					// Set description
					textView.setText(string);
					textView.setVisibility(View.VISIBLE);
					
					// Restore scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after layout has measured the new text; it
					// is restored only when a description exists.
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
	    		}
			} else {
				// Track has no description
				if (view1 != null) {
					view1.setVisibility(View.GONE);
				}
				if (view2 != null) {
					view2.setVisibility(View.GONE);
				}
	    		if (textView != null) {
					// Hide description
	    			textView.setVisibility(View.GONE);
	    		}
			}
	    	break;
	    case AUDIO_GET_TRACK_INFO:
	    	// The fetch starts here each time the progress dialog is shown: live streams query
	    	// server status unless their uri is lastBadUrl, assets read tags through an asset file
	    	// descriptor, and other items use StreamInfoTask.
	    	final AudioItem item = trackInfoItem;
	    	if (item != null) {
	    		if (item.type.isLiveStream()) {
					// Check icy server info
    				if (!isNewBadUrl(item.uri)) {
    					// URL has already failed, so show basic info only
    					showTrackInfo(item, StreamInfo.empty());
    					break;
    				}
    				    				
		    		// The item is kept so onSaveInstanceState can save it while the query runs.
		    		trackInfoItem = item;
    				StreamStatusTask.DownloadListener processResult = new Radio53460DownloadListener(this, item);

	    			// The listener gets this activity and the item, so results come back through
	    			// showTrackInfo.
	    			StreamStatusTask task = new StreamStatusTask(processResult);
	    			trackInfoTask = task;
	    			task.execute(new String[] {item.uri});
				} else {
					// Get MP3 tag info
		    		trackInfoItem = item;
	    			InfoCallback processResult = new Radio53460TrackInfoCallback(this, item);
	    			// Assets are opened from the APK's assets rather than by uri.
	    			if (item.isAsset()) {
	    				// Track is asset so load track info from asset
	    				AssetInfoTask task = new AssetInfoTask(processResult);
	    				trackInfoTask = task;
		    			try {
		    				String assetPath = item.uri;
		    				String assetFolder = playlist != null ? playlist.folder : null;
		    				// A non-empty playlist folder prefixes the asset path: folder "a" and
		    				// uri "b.mp3" give "a/b.mp3".
		    				if (assetFolder != null && !"".equals(assetFolder)) {
		    					assetPath = assetFolder + "/" + assetPath;
		    				}
		    				AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
		    				task.execute(new AssetFileDescriptor[] {assetFd});
		    			} catch (IOException e) {
		    				e.printStackTrace();
		    				
		    				// Nullify task and item to allow GC
		    				trackInfoTask = null;
			    			trackInfoItem = null;

			    			if (uiHandler != null) {
			    				// Show basic info on the UI thread
				    			Runnable errorMessage = new Runnable() {
									public void run() {
										showTrackInfo(item, null);
									}    					
								};
								uiHandler.post(errorMessage);
			    			}
		    			}
	    			} else {
		    			StreamInfoTask task = new StreamInfoTask(processResult);
		    			trackInfoTask = task;
		    			task.execute(new String[] {item.uri});
					}
				}
    		} else {
    			// No item pending, close progress dialog
				if (uiHandler != null) {
					// With no item, as after a cancel, the progress dialog is removed on a later
					// pass of the main loop.
					Runnable allCancelled = new Runnable() {
						public void run() {
							removeDialog(AUDIO_GET_TRACK_INFO);
						}
					};
					uiHandler.post(allCancelled);
				}
    		}
	    	break;
	    default:
	    	break;
	    }
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Called when connection to audio service is established.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			ServiceBinder serviceBinder = (ServiceBinder) binder; 
			// The checks below allow for audioService being null here.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			// Update playback UI
			updatePlaybackUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
	        		if (audioService.getState() == AudioService.PlaybackState.Paused) {
						// Start blinker if paused
						if (blinker != null) {
							blinker.start();
						}
	        		}
				}
			}
			
	    	if (playlist != null) {
	    		if (audioService != null) {
	            	Playlist servicePlaylist = audioService.getPlaylist();
	            	// An empty or missing service playlist is filled with the local one, without
	            	// autoplay; the same playlist makes the service's object the local one, so
	            	// both share state.
	            	if (servicePlaylist == null || servicePlaylist.size() == 0) {
	            		// No service playlist, set service playlist to local playlist to restore state
	            		audioService.setPlaylist(playlist);
	            		audioService.playerType = 3;
	            		audioService.setAutoPlay(false);
	            	} else if (playlist.isSameAs(servicePlaylist)) {
            			// Service playlist is same as local playlist, so use it and update adapter
	            		playlist = servicePlaylist;
	            		audioService.playerType = 3;
	            		audioService.setAutoPlay(false);
	            		
		                PlaylistAdapter listViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (listViewAdapter != null) {
							listViewAdapter.setPlaylist(servicePlaylist);
						}
	            	}
	            	
	            	// The same auto-play flags are consumed here and in updateList. Whichever runs
	            	// with both playlist and service available plays the track, and the flags stop
	            	// the other from playing it again.
	            	// Never interrupt playback, nor resume a pause on this same playlist
	            	boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
	            	boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
	            	// AutoPlayTrack 3 from the intent plays track 3, and without one
	            	// autoPlayPending plays track 0; both flags are cleared even when mayPlay is
	            	// false.
	            	if (autoPlayTrack >= 0) {
	            		// Play specific track
	            		if (mayPlay) {
	            			playTrack(autoPlayTrack);
	            		}
	            		autoPlayTrack = -1;
	            		autoPlayPending = false;
	            	} else if (autoPlayPending) {
	            		// Play first track
	            		if (mayPlay) {
	            			playTrack(0);
	            		}
	            		autoPlayPending = false;
	            	}
	    		}
	    	}
		}

		// Called when connection to audio service is lost.
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its old reference.
			serviceBound = false;
		}
	};

	/**
	 * Sets the local current index, then plays only if the adapter has an item there and a service
	 * is bound.
	 */
	private void playTrack(int index) {
		// Set playlist current track if playlist defined
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		// Get playlist adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		// Play selected item
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		// The service gets the local playlist first so the index in the intent refers to this
		// list.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Discard old text view reference to ensure it is updated from service
			trackTitleView = null;
			
			// If not yet bound, the same play intent is reused to bind; otherwise the UI is
			// refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				int flags = Context.BIND_AUTO_CREATE;
				bindService(playIntent, playbackConnection, flags);
			} else {
				// Update playback UI
				updatePlaybackUi();
			}
		}
	}

	/**
	 * True only with a bound service and a local playlist that isSameAs the service's playlist; it
	 * gates the receivers, controls and UI refresh.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean match;
		if (audioService == null) {
			// Not playing
			match = false;
		} else if (playlist == null) {
			// No local playlist
			match = false;
		} else if (playlist.isSameAs(audioService.getPlaylist())) {
			// Playing playlist
			match = true;
		} else {
			// Playing other playlist
			match = false;
		}
		return match;
	}

	/**
	 * The title view is cached after the first lookup; onStop and playTrack null it, which also
	 * makes updatePlaybackUi reload the title from the service.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Does nothing unless this playlist is playing. With a track it sets the title when the view
	 * was cleared, the time from getPosition with -1 shown as 0:00, and a position poll every 1000
	 * ms while playing.
	 */
	private void updatePlaybackUi() {
		// Check if audio service saved state is this playlist and current track is valid
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int position = audioService.getPosition();
				String positionString;
				if (position != -1) {
					positionString = TimeFormatter.format(position);
				} else {
					positionString = "0:00";
				}
				setTimeText(positionString);
				
		        // Continued updating track position periodically until playback stops or destroyed
				if (audioService.isPlaying()) {
					View indicatorView = currentTimeView;
					if (indicatorView != null) {
						// Removing first keeps a single pending poll when this runs repeatedly.
						indicatorView.removeCallbacks(positionUpdater);
						indicatorView.postDelayed(positionUpdater, 1000);
					}
				}		
			} else {
				setTimeText("0:00");
			}

			updatePlaybackButtons(audioService.isPlaying());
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
	
	/**
	 * Shows pause instead of play only when playing and this playlist is the service's, so exactly
	 * one of the two is visible.
	 */
	private void updatePlaybackButtons(boolean playing) {
		// Swap buttons
		playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
    	}
        if (playButton != null) {
        	if (playing) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
        if (pauseButton != null) {
        	if (playing) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}

    // Periodically updates the position indicator
	private Runnable positionUpdater = new Runnable() {
		// Reschedules itself every 1000 ms while the service reports playing, on the seek bar when
		// present and on the time view otherwise; a -1 position shows 0:00.
		@Override
		public void run() {
			// Make sure service is available
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					// Update slider and text
					seekBar.setProgress(position);
		    		setTimeText(TimeFormatter.format(position));
				} else {
					// A progress of -1 is clamped by the progress bar to its minimum.
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

		        // Continued updating track position periodically until playback stops or destroyed
				if (audioService.isPlaying()) {
					// Polling ends on its own once playback stops; updatePlaybackUi restarts it.
					seekBar.postDelayed(positionUpdater, 1000);
				}		
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
		    		// Update time text
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

		        // Continued updating track position periodically until playback stops or destroyed
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(positionUpdater, 1000);
				}		
			}
		}
	};
	
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	/**
	 * Runs in the background to reconcile the cache service's records for each playlist item with
	 * files on disk and with what the player is doing; onPostExecute redraws the rows if any
	 * record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by updateList before execute; the task reads the activity's fields directly.
		 */
		Radio53460 activity;

        @Override
		protected final Object doInBackground(Object[] params) {
        	boolean trackStateChanged = false;
        	// One copy of each field the main thread replaces or nulls
        	Playlist playlist = activity.playlist;
        	AudioService audioService = activity.audioService;
        	
        	// Needs a playlist and a bound cache service; otherwise it returns false and nothing
        	// is redrawn.
        	if (playlist != null && activity.audioCacheService != null) {
        		boolean wifiOk = NetworkState.isWifi();
				boolean playerTrackMatches = false;
				AudioItem currentTrack = null;
            	if (audioService != null) {
            		playerTrackMatches = playlist.isSameAs(audioService.getPlaylist());
            		if (playerTrackMatches) {
            			currentTrack = audioService.getCurrentItem();
            		} else {
            			// AudioItem.empty() as the current track makes playerFileMatches false for
            			// every row when the service plays another playlist.
            			currentTrack = AudioItem.empty();
            		}
	        		int count = playlist.size();
	        		int i = 0;
	        		// isCancelled is checked before each item, so updateList or onStop stop the
	        		// loop between items.
	        		while (i < count && !isCancelled()) {
	        			AudioItem audioItem = playlist.getItem(i);
	        			if (audioItem != null) {
	        				String path = audioItem.uri;
	        				boolean playerFileMatches = audioItem.isSameAs(currentTrack);
	        				if (activity.audioCacheService.contains(path)) {
		    					CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
		    					// External entries only get their valid flag changed, never their
		    					// state. A file counts as OK when it exists on disk.
		    					if (cacheItem.cached) {
			        				// A cached entry whose file name is empty or whose file is
			        				// missing loses its cached flag.
			        				boolean cacheFileOk = (activity.audioCacheService != null
			        						&& cacheItem.fileName != null
			        						&& cacheItem.fileName.length() > 0
			        						&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
			        				if (!cacheFileOk) {
			        					// Cache file not OK, clear flag
					        			activity.audioCacheService.setCached(path, false);
					        			trackStateChanged = true;
			        				}
		    					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	    			        		// Check whether cache file exists
	        						boolean cacheFileOk = (activity.audioCacheService != null
	        								&& cacheItem.fileName != null
	        								&& cacheItem.fileName.length() > 0
	        								&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
	        						// A DOWNLOADED entry whose file is missing goes back to NONE;
	        						// one whose file exists is marked cached.
	        						if (!cacheFileOk) {
	        							// Cache file is bad, set cache state of NONE to download again
					        			activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
					        			trackStateChanged = true;
	        						} else {
				        				// Mark cache file as valid
					        			activity.audioCacheService.setCached(path, true);
					        			trackStateChanged = true;
	        						}						        				
		    					}
			    				
			    				// Check for orphaned queued item
			    				CacheItem.CacheState cacheState = cacheItem.state;
			    				// Queued entries are queued again only on wifi and only for
			    				// cacheable items.
			    				if (wifiOk && cacheState == CacheItem.CacheState.QUEUED) {
			                		if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
			                			// Track is cacheable, restart download
			    						activity.audioCacheService.queueDownload(audioItem.uri);
			                		}
			    				} else if (cacheState == CacheItem.CacheState.PLAYING
			    						|| cacheState == CacheItem.CacheState.STREAMING) {
			    					// A PLAYING or STREAMING entry for a track the player is not
			    					// on becomes STOPPED.
			    					if (!playerTrackMatches || !playerFileMatches) {
			    						// Player is no longer playing this file so set state to STOPPED
						        		activity.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
							        	trackStateChanged = true;
			    					}
		    					}
	        				}
	        				// The track the player is on takes STREAMING, PLAYING or PAUSED from
	        				// the service; these writes come after the checks above, so they win
	        				// for that row.
	        				if (playerTrackMatches && playerFileMatches) {
	        					boolean playerTrackPlaying = audioService.isPlaying();
	        					if (playerTrackPlaying) {
		        					boolean playerTrackStreaming = audioService.isStreaming();
		        					if (playerTrackStreaming) {
		        						// Player is streaming this file so set state to STREAMING
			        					activity.audioCacheService.setState(path, CacheItem.CacheState.STREAMING);
				        				trackStateChanged = true;
		        					} else {
			        					// Player is playing this file from cache so set state to PLAYING
			        					activity.audioCacheService.setState(path, CacheItem.CacheState.PLAYING);
				        				trackStateChanged = true;
		        					}
	        					} else if (audioService.isPaused()) {
		        					// Player is paused on this file so set state to PAUSED
		        					activity.audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
			        				trackStateChanged = true;
	        					}
	        				}
	        			}
	        			i++;
	        		}
				} else {
	        		// Without a bound audio service only the file checks run, and no player states
	        		// are touched.
	        		int count = playlist.size();
	        		int i = 0;
	        		while (i < count && !isCancelled()) {
	        			AudioItem audioItem = playlist.getItem(i);
	        			if (audioItem != null) {
	        				String path = audioItem.uri;
	        				if (activity.audioCacheService.contains(path)) {
		    					CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
		    					if (cacheItem.cached) {
			        				boolean cacheFileOk = (activity.audioCacheService != null
			        						&& cacheItem.fileName != null
			        						&& cacheItem.fileName.length() > 0
			        						&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
			        				if (!cacheFileOk) {
			        					// Cache file not OK, clear flag
					        			activity.audioCacheService.setCached(path, false);
				        				trackStateChanged = true;			        					
			        				}
		    					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	    			        		// Check whether cache file exists
	        						boolean cacheFileOk = (activity.audioCacheService != null
	        								&& cacheItem.fileName != null
	        								&& cacheItem.fileName.length() > 0
	        								&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
	        						if (!cacheFileOk) {
	        							// Cache file is bad, set cache state of NONE to download again
					        			activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
		        						trackStateChanged = true;
	        						} else {
				        				// Mark cache file as valid
					        			activity.audioCacheService.setCached(path, true);
		        						trackStateChanged = true;
	        						}						        				
		    					}
	        				}
	        			}
	        			i++;
	        		}
	        	}
        	}
			// The boolean is boxed into the Object result that onPostExecute unboxes.
			return trackStateChanged;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result0) {
			// Rows are redrawn only if the task was not cancelled and a record changed.
			boolean trackStateChanged = (Boolean) result0;
            if (!isCancelled() && trackStateChanged && activity.recyclerView != null) {
                // Force adapter to reload row views
            	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
		    		adapter.notifyDataSetChanged();
				}
            }
        }
    }

}
