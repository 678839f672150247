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
 * The activity passes itself as the click listener for the control buttons and as both
 * PlaylistAdapter listeners, so row taps reach onTrackClick and row long-presses reach
 * onCreateTrackContextMenu.
 */
public class Radio130958 extends MivorioActivity 
implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
PlaylistAdapter.ContextMenuListener {
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The preparing dialog starts
	 * the info lookup, and the info dialog shows what the lookup found.
	 */
	private static final int SHOW_TRACK_INFO = 2;
	private static final int TRACK_INFO_DLG_PREPARING = 3;
	/**
	 * Context-menu group id used both when the menu is built and when a choice is handled. It is
	 * kept apart from the groups 1 to 4 and 11 to 19 used for the other actions.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * Bundle keys. onSaveInstanceState writes them and onCreate reads them, so a key changed in
	 * one place must also change in the other.
	 */
	private static final String IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Request code for the system write-settings screen. onActivityResult picks it out, and it
	 * must not collide with the codes 1 to 3 that serve as runtime-permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Preference file that holds PLAYLIST_MODE and REPEAT_MODE. The list position and the current
     * track go to the activity's own getPreferences file instead.
     */
    private static final String AUDIO_PREFS_NAME =
    	"com.mivorio.dev127586.app330167.AudioActivity";
    private static boolean initialized = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	/**
	 * Info dialog contents. setTrackInfo fills them, onPrepareDialog reads them, and they are
	 * saved and restored through the bundle so the dialog can be refilled after a restart.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running. It is non-null from the moment the context menu picks an
	 * item until showTrackInfo, prepareTrackInfo, a cancel or an asset error clears it.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task. It is cancelled when the preparing dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewBadUrl compares against this value, and live streams whose URL equals it open the
	 * dialog without a status query. It is package-visible and volatile, so other classes and
	 * threads can write it.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track list comes from the playlist manager rather than straight from the
	 * resource arrays. onRestart and onStop act only when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from the notification. The first chance with a bound
	 * service and a playlist uses it to play track 0 and then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and also null when the menu drops
	 * that item. startRefreshSpinner falls back to startProgressPending while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner start that came before the menu existed. onCreateOptionsMenu acts on it,
	 * and it is saved across restarts.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps its refresh item. It is only turned on for manager-backed
	 * (expandable) playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
	 * it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader infoLoader;
	/**
	 * -1 means not yet resolved; onCreate replaces it with the app's accent color.
	 */
	int accentColor = -1;
	/**
	 * Pending ringtone request: the action code (1 ringtone, 2 notification, 3 alarm) and the
	 * track index, or -1 in both when nothing is pending. They are held while the user passes
	 * through the settings screen or a permission prompt.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestArg = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the bundle, and the receiver compares it with the no_track string.
	 */
	private String statusText;
	
	/**
	 * One toast is reused, so each new message replaces the text of the last one.
	 */
	private Toast toast = null;
	/**
	 * Starting values only; applyToolbarTheme, which onCreate calls, overwrites toolbarThemeColor
	 * and toolbarTextColor.
	 */
	private int toolbarThemeColor = -536870913;
	private int toolbarColor;
	private int toolbarTextColor = -536870913;
	
    /**
     * Lower-casing the prefix gives "radio_event".
     */
    private static String getEventName() {
    	return "Radio".toLowerCase() + "_event";
    }

    // The radio controls show a time display and a track title but no seek bar;
    // audio caching is not used.
    private static boolean hasSeekBar() {
    	return false;
    }

    private static boolean hasTimeDisplay() {
    	return true;
    }

    private static boolean hasTrackTitle() {
    	return true;
    }

    private static boolean isCacheEnabled() {
    	return false;
    }

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound only once the
     * connection arrives. onStart checks both so it never binds twice, and onStop unbinds on
     * either one, since a connection must be released even if it never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

	/**
	 * Runs on the main thread once the audio service is bound. It refreshes the controls,
	 * reconciles the two playlists and then carries out any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder carries a reference to the service; the null checks below allow for it
            // being empty.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            
            serviceBound = true;

            hasTimeDisplay();
            updatePlaybackUi();

    		// A service that is paused on this playlist shows as a blinking time label.
    		if (audioService != null && isPlayingCurrentPlaylist()
    				&& audioService.getState() == AudioService.PlaybackState.Paused) {
    			startBlinking();
    		}
    		
            if (playlist != null && audioService != null) {
            	Playlist audioPlaylist = audioService.getPlaylist();
            	
            	// If the service already holds a non-empty playlist that matches ours, its
            	// instance replaces ours, so index changes made by the service show in the adapter
            	// too. If the service holds a different list, it is left alone and this screen
            	// keeps its own.
            	if (audioPlaylist != null && audioPlaylist.size() != 0) {
            		if (playlist.isSameAs(audioPlaylist)) {
            			// Lists equal, so keep AudioService's copy
            			playlist = audioPlaylist;
            			audioService.playerType = 3;
            			audioService.setAutoPlay(isCacheEnabled());
            			isCacheEnabled();
            			PlaylistAdapter adapter = 
                				(PlaylistAdapter)recyclerView.getAdapter();
	                	if (adapter != null) {
	                		adapter.setPlaylist(audioPlaylist);
	                	}
            		}
            	} else {
            		// The service has no list or an empty one, so it takes this screen's playlist.
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 3;
            		audioService.setAutoPlay(isCacheEnabled());
            	}

            	isCacheEnabled();
            	
        		// Autoplay may only take over an idle player: one that is stopped, or paused on
        		// some other playlist. A service that is playing, or paused on this very list, is
        		// left as it is.
        		boolean canAutoPlay = audioService.isStopped() ||
        			audioService.isPaused() && !isPlayingCurrentPlaylist();
        		// The explicit AutoPlayTrack index from the launching intent comes before the
        		// generic autoplay of track 0. Both are cleared even when the player was busy, so
        		// a later reconnect does not play unexpectedly.
        		if (autoPlayTrack >= 0) {
        			if (canAutoPlay) {
        				playTrack(autoPlayTrack);
        			}
        			autoPlayTrack = -1;
        			autoPlayPending = false;
        		} else if (autoPlayPending) {
        			if (canAutoPlay) {
        				playTrack(0);
        			}
        			autoPlayPending = false;
        		}
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }};

    /**
     * Once bound, the cache service is told which index and cache files this screen uses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            
			cacheBound = true;
			
			audioCacheService.setIndexFile("audio_cache.dat");
			audioCacheService.setCacheFile("Radio130958_cache.dat");
			isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			infoLoader = null;
			isCacheEnabled();
        }};

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton stopButton;

    /**
     * True when the service's playlist counts as the same as ours, whatever the playback state;
     * paused or stopped on this list still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return audioService != null && playlist != null &&
    		playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each tick flips the time label between visible and invisible. labelVisible holds the state
     * for the next tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {			
		@Override
		public final void run() {
	        if (timeCurrentView != null) {
	        	timeCurrentView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
	        	labelVisible = !labelVisible;
	        }
		}});
	private boolean labelVisible = false;

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Besides stopping the timer, this forces the label back to visible, so a stop in mid-blink
	 * never leaves the time hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up lazily and may not exist in this layout; the time text is reset
	 * either way.
	 */
	private void resetProgress() {
        if (seekBar == null) {
        	seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
        	seekBar.setProgress(0);
        }

        setTimeText("0:00");
	}

	/**
	 * Playing counts only when the service is on this playlist, so when another list is playing
	 * the play button shows. Exactly one of the two buttons is visible after the call.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
        	if (playing) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
        	if (playing) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }

    /**
     * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)". With
     * only an artist it gives "Song (B)", and a share URL follows after a space. Without a title
     * the URL alone is used. A non-empty result goes through the listening_to format; an empty
     * one stays empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
    	String nowPlaying = "";
    	
    	if (audioItem != null) {
    		String title = audioItem.title;

    		if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					
					if (hasAlbum) {
						details += album;
						
						if (hasArtist) {
							details += ", " + artist;
						}
						
						if (hasYear) {
							details += ", " + year;
						}
					} else if (!hasArtist) {
						// To reach this branch there must be no album and no artist, and the
						// enclosing test guarantees that at least one of the three is present. So
						// the year is always set here, giving for example "Song (1999)".
						if (hasYear) {
							details += year;
						}
					} else {
						details += artist;
						
						if (hasYear) {
							details += ", " + year;
						}
					}
					
					title = details + ")";
				}
				
				if (audioItem.isRemote()) {
					nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					nowPlaying = title;
				}
			} else {
				String url = audioItem.uri;

				if (url != null && url.length() > 0)
					nowPlaying = audioItem.uri;
			}
    	}

		// An empty result is passed back unformatted, so callers can test its length and
		// substitute the app name.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart, which registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio130958_activity_title);

        // inflate the media controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        
        if (stub != null) {
        	// With NO_ID the inflated root keeps whatever id its own layout gives it instead of
        	// taking the stub's id. A null inflation hides the stub.
        	stub.setLayoutResource(R.layout.radio_controls);
        	stub.setInflatedId(View.NO_ID);
        	View inflated = stub.inflate();
        	if (inflated == null) stub.setVisibility(View.GONE);
        }
        
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null) {
        	stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
        	stopButton.setOnClickListener(this);
        }

        // Set up list view
        
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		
		// The list's size does not depend on its contents, so the RecyclerView can skip relayout
		// when items change.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// Restore state

		boolean restoringTrackInfo = false;

		// restoringTrackInfo becomes true if the info dialog was showing or a lookup was pending.
		// That makes loadPlaylist below ask for a maximum age of 0 instead of the normal value.
		if (savedInstanceState != null) {
		    restoringTrackInfo = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO);
		    showingTrackInfo = restoringTrackInfo;
		    lastBadUrl = savedInstanceState.getString(LAST_BAD7_HTML);
		    pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
		    if (pendingItem != null) restoringTrackInfo = true;
		    trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
		    trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
		    trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
		    trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
		    trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
		    trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
		    trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
		    statusText = savedInstanceState.getString(STATUS_TEXT);
		    // Puts the last title back on screen before the service reconnects.
		    if (statusText != null) setTrackTitle(statusText);
		    startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
		    playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Check for intent extras
		
		boolean fromNotification = false;
		Intent intent = getIntent();
		
		// An autoplay index is read only on a fresh launch that did not come from the
		// notification; otherwise it stays -1.
		if (intent != null) {
			fromNotification = intent.getBooleanExtra("fromNotification", false);
			if (savedInstanceState == null && !fromNotification) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
		}
		
		autoPlayPending =
			savedInstanceState == null && !fromNotification;
		
		// Check for existing playlist manager
		
		if (!Radio130958_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio130958_track_types, R.array.Radio130958_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 86400000 ms normally and 0 while track info is being
				// restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// The resource-built list carries the same name, modes and owner class as the one
				// startPlaylistExpand seeds, so isSameAs comparisons with the service's copy can
				// succeed.
				Playlist.PlaylistExpander playlistExpander =
					new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio130958/radio_playlist_27";
				
				Playlist.PlaylistExpander loadedExpander = playlistExpander
					.addTracks(this, R.array.Radio130958_track_files,
						R.array.Radio130958_track_titles,
						R.array.Radio130958_track_descriptions,
						R.array.Radio130958_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getPlaylistMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();
				
				refreshPlaylistView();
			}
		} else {
			// The manager is busy with an earlier request, so no new one is sent. A fresh launch
			// recomputes the flags, while a restored one keeps the bundle values. An expansion in
			// progress gets the spinner, which waits for the menu if needed.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio130958_track_types, R.array.Radio130958_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio130958_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		
		// Hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Record the current display rotation
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the color from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	private int displayRotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio130958_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

 	@Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
	
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
    @Override
    protected boolean isParentReachable() {
    	// Uses the shared static checker with the "material" key.
    	return parentHelper.isReachable(this, "material");
    }

	/**
	 * Track to play once the service is bound, taken from the launch intent; -1 means none.
	 */
	private int autoPlayTrack = -1;
    
    /**
     * The intent carries only the file name. The playlist itself is placed in
     * Radio130958_PlaylistManager's static last-playlist slot before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.action.SAVE",
        		null, this, Radio130958_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130958_playlist.json");
        Radio130958_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);		
	}
   
    /**
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * PlaylistManagerReceiver handles it and starts an expand on NOT_LOADED.
     */
    private void loadPlaylist(long expandAfterMillis) {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.action.LOAD",
        		null, this, Radio130958_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130958_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", expandAfterMillis);
        startService(intent);		
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll position, restarts the cache sync so row states match the new list, and runs any
     * pending autoplay if the service is already bound.
     */
    private void refreshPlaylistView() {
    	if (recyclerView == null) return;
    	
    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this, playlist, R.layout.audio_list_row_radio130958));
    	} else {
    		PlaylistAdapter adapter = 
    			(PlaylistAdapter)recyclerView.getAdapter();
	        if (adapter != null) {
	        	adapter.setPlaylist(playlist);
	        }
    	}

    	restoreListPosition();

    	// Only one sync runs at a time; an older one is cancelled before a new one starts.
    	if (cacheSyncTask != null) cacheSyncTask.cancel(true);
    	cacheSyncTask = new CacheSyncTask();
    	cacheSyncTask.activity = this;
    	cacheSyncTask.execute();
    	
        if (playlist != null && audioService != null) {
        	// With autoPlayTrack 2 and a stopped service, track 2 plays and both autoplay flags
        	// clear. With neither flag set, the method returns here.
        	if (autoPlayTrack >= 0) {
        		boolean playingCurrentPlaylist =
        			playlist.isSameAs(audioService.getPlaylist());
        		if (audioService.isStopped() ||
        			audioService.isPaused() && !playingCurrentPlaylist) {
        			playTrack(autoPlayTrack);
        		}
        		autoPlayTrack = -1;
        	} else if (autoPlayPending) {
        		boolean playingCurrentPlaylist =
        			playlist.isSameAs(audioService.getPlaylist());
        		if (audioService.isStopped() ||
        			audioService.isPaused() && !playingCurrentPlaylist) {
        			playTrack(0);
        		}
        	} else {
        		return;
        	}
    		autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Precedence: the stored PLAYLIST_MODE preference, then the current playlist's mode, then the
     * service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(storedMode);
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return playlistMode;
	}

	/**
	 * Scrolls to the saved first visible row, or to row 0 if none was saved.
	 */
	private void restoreListPosition() {
    	SharedPreferences sp =
    		getPreferences(MODE_PRIVATE);
    	
    	if (sp != null) {
    		int listIndex = sp.getInt("listIndex", 0);
	        if (layoutManager != null) {
	        	layoutManager.scrollToPosition(listIndex);
	        }
    	}
	}
    
    /**
     * Records the first fully visible row, using 0 when none is fully visible (for example an
     * empty list), together with the playlist's player state and current index. commit writes
     * synchronously, so the values are in place before the activity goes on pausing.
     */
    private void saveListPosition() {
    	if (layoutManager == null) return;

    	int listIndex =
    		layoutManager.findFirstCompletelyVisibleItemPosition();
    	
    	if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

    	SharedPreferences sp =
    		getPreferences(MODE_PRIVATE);
    	
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		
    		if (editor != null) {
    			editor.putInt("listIndex", listIndex);
    			
    	        if (playlist != null) {
    	        	editor.putString("playerState", playlist.playerState.name());
    	        	editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
    	        }

    			editor.commit();
    		}
    	}
	}
	
    /**
     * The manager's last-playlist slot is seeded with an empty list that carries only the name,
     * modes and owner. The intent then supplies the four resource array ids and the file to save
     * into after expanding. The result comes back as PLAYLIST_EXPANDED or as ERROR with
     * ERROR_EXPANDING, and both stop the spinner.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.action.EXPAND",
        		null, getApplicationContext(), Radio130958_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander =
        		new Playlist.PlaylistExpander(this);
        
        playlistExpander.name = "Radio130958/radio_playlist_27";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        Radio130958_PlaylistManager.setLastPlaylist(playlistExpander
        	.build());
        
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio130958_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio130958_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio130958_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio130958_track_types);
        
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130958_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		
		startRefreshSpinner();
    }

    /**
     * The index is set on the playlist even when nothing plays. Playback needs both an adapter
     * item at that index and a bound service. The service is given this playlist with autoplay off
     * and is started with the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter =
        	(PlaylistAdapter)recyclerView.getAdapter();
        
        AudioItem audioItem = (adapter != null) ?
                adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 3;
    		audioService.setAutoPlay(false);
    		
            Intent intent = new Intent(audioService.getPlayAction(),
            		null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
            
            startService(intent);
            
            // Update the UI
            
            trackTitleView = null;
            
            if (!serviceBound) {
            	serviceBinding = true;
            	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
            	updatePlaybackUi();
            }
        }
    }

    /**
     * Does nothing unless the service is on this playlist. A position of -1 is shown as "0:00".
     * While playing, the ticker is scheduled one second out to keep the time moving.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
	            if (trackTitleView == null) {
	            	setTrackTitle(audioService.getNowPlayingText());
	            }

	            int seekPosition = audioService.getPosition();
				String displayedValue = (seekPosition != -1) ? 
		        		TimeFormatter.format(seekPosition) :
		        		"0:00";
		        setTimeText(displayedValue);

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressTicker, 1000);
				}
			} else {
				setTimeText("0:00");
			}
        
			updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private static String toTimeString(int position) {
    	return TimeFormatter.format(position);
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
        	timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        
        if (timeCurrentView != null) {
        	timeCurrentView.setText(time);
        }
    }

	/**
	 * statusText is updated even when the view cannot be found, so the text survives into the
	 * saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
        if (trackTitleView == null) {
        	trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
        	trackTitleView.setText(title);
        }
    }

	/**
	 * Reposts itself every 1000 ms for as long as the service reports playing, and stops on its
	 * own otherwise. The seek-bar branch also moves the bar; the other branch updates only the
	 * time text. onStop removes any pending tick from both views.
	 */
	private Runnable progressTicker = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
		        if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
					    setTimeText(toTimeString(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
					    setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
		        } else {
		        	hasTimeDisplay();
					int seekPosition = audioService.getPosition();
					
					if (seekPosition != -1) {
					    setTimeText(toTimeString(seekPosition));
					} else {
					    setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressTicker, 1000);
					}
		        }
			}
		}}; 

	/**
	 * A color of -1 means the color comes from the toolbar theme attribute, if one exists; any
	 * other value is used as it is. The text color starts as that color and is replaced by
	 * ThemeUtils.getAccentColor when a toolbar theme exists. Icons are tinted with SRC_IN, so only
	 * their opaque shape takes the color.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0) {
				toolbarThemeColor =
					ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			toolbarThemeColor = color;
		}
		
		toolbarTextColor = toolbarThemeColor;
		
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarThemeColor);
		}
		
	    ImageView view = (ImageView)findViewById(R.id.play);
	    
	    if (view != null) {
	        view.setColorFilter(toolbarThemeColor,
	        		android.graphics.PorterDuff.Mode.SRC_IN);
	    }

	    view = (ImageView)findViewById(R.id.pause);
	    
	    if (view != null) {
	        view.setColorFilter(toolbarThemeColor,
	        		android.graphics.PorterDuff.Mode.SRC_IN);
	    }

	    TextView textView = (TextView)findViewById(R.id.track_title);
	    
	    if (textView != null) {
	        textView.setTextColor(toolbarTextColor);
	    }
	    
	    TextView timeView = (TextView)findViewById(R.id.time_current);
	    
	    if (timeView != null) {
	    	timeView.setTextColor(toolbarTextColor);
	    }

	    view = (ImageView)findViewById(R.id.stop);
	    
	    if (view != null) {
	        view.setColorFilter(toolbarThemeColor,
	        		android.graphics.PorterDuff.Mode.SRC_IN);
	    }
	}

    @Override
	public void onClick(View view) {
		if (view == null) return;

		int viewId = view.getId();
		
		// Play hands the service this playlist again and starts it on the current index, or on 0
		// when there is no playlist.
		if (viewId == R.id.play) {
			if (audioService == null) return;
			
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			
	        Intent intent = new Intent(audioService.getPlayAction(),
	        		null, this, audioService.getClass());
	        
	        intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX",
	         		playlist != null ? playlist.getCurrentIndex() : 0 );
	        intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
	        
	        startService(intent);
	        
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio130958");
    	} else if (viewId == R.id.pause) {
   			if (audioService == null) return;

	        startService(new Intent(audioService.getPauseAction(),
	        		null, this, audioService.getClass()));
    	} else if (viewId == R.id.stop) {
   			if (audioService == null) return;

	        startService(new Intent(audioService.getStopAction(),
	        		null, this, audioService.getClass()));
    	} else if (viewId == R.id.prev) {
			// When the service is on this list, the command goes to the service. Otherwise the
			// index moves locally and the list redraws to show the new current row.
			if (isPlayingCurrentPlaylist()) {
		        startService(new Intent(audioService.getRewindAction(),
		        		null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
                RecyclerView.Adapter adapter =
                    	recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
		        startService(new Intent(audioService.getSkipAction(),
		        		null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter =
                    	recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	} else if (viewId == R.id.indicator_shuffle) {
    		// Toggles against the effective mode from getPlaylistMode, which reads the stored
    		// preference first.
    		if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
    				getString(R.string.audio_shuffle_is_on));
    		} else {
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
    				getString(R.string.audio_shuffle_is_off));
    		}
    	} else if (viewId == R.id.indicator_repeat) {
        	Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
        		? playlist.repeatMode : Playlist.RepeatMode.OFF;

        	// Each press advances the cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to
        	// OFF.
        	switch (repeatMode) {
        	case OFF:
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
        			getString(R.string.repeating_current_song));
        		break;

        	case ONE_TRACK:
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
        			getString(R.string.repeating_all_songs));
        		break;
        		
        	case ALL_TRACKS:
        		setRepeatMode(Playlist.RepeatMode.OFF,
        			getString(R.string.repeat_is_off));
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		 
	    inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon when shareMenuShown is true and
		// removed otherwise.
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
		
		// The refresh item stays only for manager-backed lists. A spinner requested before the
		// menu existed starts now that the item can be found.
		if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (startProgressPending) startRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// Saving the position first lets refreshPlaylistView scroll back to the same row once
			// the expanded list arrives.
			saveListPosition();
			startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio130958");
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.share: {
			String nowPlaying = "";

			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();

				if (nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}

			// An empty result falls back to a listening_to message that names the app.
			String shareText = nowPlaying.length() == 0
				? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
				: nowPlaying;

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// handled stays false, so the item is also passed on to super.onOptionsItemSelected.
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
		        startService(new Intent(audioService.getStopAction(),
		        		null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
		// A primary color of -1 means no swatch color, so the controls background stays unchanged.
		// The title color is passed on, where -1 again means the theme's color.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			
			LinearLayout controlsLayout =
				(LinearLayout)findViewById(R.id.music_controls);
		
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		
	  	applyToolbarTheme(titleColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case SHOW_TRACK_INFO:
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
		    .setCancelable(true)
		    .setView(trackInfoView)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}})
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}});
		    
		    dialog = builder.create();
			break;
			
		case TRACK_INFO_DLG_PREPARING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the preparing dialog cancels the lookup and removes the dialog. The next
			// showDialog then builds a new one, and onPrepareDialog starts a new lookup.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						
						removeDialog(TRACK_INFO_DLG_PREPARING);
					}
				}});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	
	@Override
	public void onDestroy() {
		// The lookup is cancelled and the service reference dropped, so late callbacks find
		// nothing to act on.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

        super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

        // Saved on every pause, so the list comes back at the same row after a restart.
        saveListPosition();
        retainingInstance = false;
	}

	private LocalBroadcastManager broadcastManager;

    
    private AudioServiceReceiver audioReceiver;
	private View trackInfoView;
    
    /**
     * Ignores every broadcast while the service is on some other playlist. A STATE_CHANGED extra
     * that is null or not a PlaybackState name makes valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) return;

			if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateValue =
					intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
				intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(playerStateValue)) {
			    case Preparing:
			        // A track that is preparing already shows its title and the pause button,
			        // while the time is reset to zero.
			        if (audioService != null) {
			        	setTrackTitle(audioService.getNowPlayingText());
			        }
			        
			    	updatePlayPauseButtons(true);
			    	stopBlinking();

			        if (seekBar != null) {
			        	seekBar.setProgress(0);
			        }

			        setTimeText("0:00");
			        break;

			    case Stopped:
			    	resetProgress();
			        updatePlayPauseButtons(false);
			        stopBlinking();
			        
			        // On stop the title is blanked, except when it already shows the no_track
			        // text.
			        if (statusText != null && !statusText.equals(
			        	getString(R.string.no_track)))
			        {
			        	setTrackTitle("");
			        }
			        break;

			    case Playing:
			    	hasSeekBar();
			    	hasTimeDisplay();
			    	// updatePlaybackUi reschedules the progress ticker for the new playing state.
			    	updatePlaybackUi();
			    	updatePlayPauseButtons(true);
			    	stopBlinking();
			        break;
			        
			    case Paused:
			        updatePlayPauseButtons(false);
			        startBlinking();
			        break;

			    default:
					break;
			    }

	            // Every state change redraws the rows so the playing indicator follows the
	            // service.
	            RecyclerView.Adapter adapter =
	             	recyclerView.getAdapter();

	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
		        if (seekBar != null) {
					// A missing position extra counts as 0.
					int seekPosition =
						intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
				    setTimeText(toTimeString(seekPosition));
		        } else {
		        	hasTimeDisplay();
					int seekPosition =
						intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);

					setTimeText(toTimeString(seekPosition));
		        }
			} else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasTrackTitle();
				String nowPlaying =
					intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no_track placeholder. With the service stopped and a real
				// title showing, the title is cleared instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
				String errorMessage =
					intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					// A null message leaves the current title in place.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	"com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the new list, NOT_LOADED triggers
     * an expand, and ERROR stops the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if ("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Computed before the field is replaced, so the service's list is compared with
	        	// the list being replaced. A service with no list counts as playing this one.
	        	boolean playingCurrentPlaylist =
	        		audioService != null &&
	        		(audioService.getPlaylist() == null || 
	        		audioService.getPlaylist().isSameAs(playlist));
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	        	Playlist loadedPlaylist = Radio130958_PlaylistManager.getLastPlaylist();
	        	
	        	if (loadedPlaylist != null) {
	        		playlist = loadedPlaylist;
	        		// The loaded list takes the persisted repeat and shuffle modes rather than the
	        		// ones stored in the file.
	        		playlist.repeatMode = (repeatMode);
	        		playlist.shuffleMode = (shuffleMode);
	            	inlineSetPlaylist(playlist);
	            	refreshPlaylistView();
	            	
	            	// The list is saved again right after loading, so the file holds the modes
	            	// just applied.
	            	savePlaylist();

	    			if (playingCurrentPlaylist) {
	    	    		audioService.setPlaylist(playlist);
	    	    		audioService.playerType = 3;
	        		}

	    			hasSeekBar();
	    			hasTimeDisplay();
			        updatePlaybackUi();

	    			if (audioService != null && isPlayingCurrentPlaylist()
	    					&& audioService.getState() == AudioService.PlaybackState.Paused) {
	    				startBlinking();
	        		}

	    			isCacheEnabled();
			    }
			} else if ("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		startPlaylistExpand();
	    	} else if ("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	boolean playingCurrentPlaylist =
	        		audioService != null &&
	        		(audioService.getPlaylist() == null || 
	        		audioService.getPlaylist().isSameAs(playlist));
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	        	// Same flow as a load, with no save step, because the expand request already asked
	        	// the manager to save after expanding.
	        	Playlist loadedPlaylist = Radio130958_PlaylistManager.getLastPlaylist();
	        	
	        	if (loadedPlaylist != null) {
	        		playlist = loadedPlaylist;
	        		playlist.repeatMode = (repeatMode);
	        		playlist.shuffleMode = (shuffleMode);
	            	inlineSetPlaylist(playlist);
	            	refreshPlaylistView();

	    			if (playingCurrentPlaylist) {
	    	    		audioService.setPlaylist(playlist);
	    	    		audioService.playerType = 3;
	        		}

	    			isCacheEnabled();
	            }
	        	
	        	// The spinner stops even when no playlist came back.
	        	stopRefreshSpinner();
			} else if ("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    	} else if ("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	String statusString =
	        		intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
	        	
	        	if (statusString != null) {
	        		// An unknown status name makes valueOf throw, and statuses other than
	        		// ERROR_EXPANDING are ignored.
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusString);

	        		switch (status) {
	        		case ERROR_EXPANDING:
	    	    		stopRefreshSpinner();
	        			break;
	        			    			
	        		default:
	        			break;
	        		}
	        	}
	        }			
		}
    }

    // Brings a newly loaded playlist in line with the one the audio service is playing.
    private void inlineSetPlaylist(Playlist newPlaylist) {
    	// At both call sites the field playlist already refers to newPlaylist. If the service list
    	// does not match but is the same list, the current track is recovered as follows: keep the
    	// service index while its item equals the service's current item, otherwise look up that
    	// item in the new list, first by item and then by URI. For example, a current item found
    	// at index 6 moves the new list's index to 6.
    	if (audioService == null || newPlaylist == null) return;

    	Playlist servicePlaylist = audioService.getPlaylist();

    	if (servicePlaylist != null) {
    		Playlist.prepare();

    		if (!servicePlaylist.matches(playlist)) {
    			// A service playing a different list keeps it, and the new list is not handed
    			// over.
    			if (!servicePlaylist.isSameAs(newPlaylist)) return;

    			int trackIndex = servicePlaylist.getCurrentIndex();

    			if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
    					audioService.getCurrentItem())) {
    				AudioItem currentItem = audioService.getCurrentItem();

    				if (currentItem != null) {
    					trackIndex = newPlaylist.indexOf(currentItem);

    					if (trackIndex == -1) {
    						trackIndex = newPlaylist.indexOfUri(currentItem.uri);
    					}
    				} else {
    					trackIndex = -1;
    				}
    			}

    			// An index of -1 or one out of range leaves the new list's current index
    			// unchanged.
    			if (newPlaylist.isValidIndex(trackIndex)) {
    				newPlaylist.setCurrentIndex(trackIndex);
    			}
    		}

    		// The player state is copied so that the saved state matches what the service is
    		// doing.
    		newPlaylist.playerState = audioService.getState();
    	}

    	audioService.setPlaylist(newPlaylist);
    	audioService.playerType = 3;
    }

    /**
     * Applies the mode to this list and to the service's list (possibly the same object), then
     * stores it in PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = (shuffleMode);
		}
		
		Playlist audioServicePlaylist =
			audioService != null ? audioService.getPlaylist() : null;
		
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = (shuffleMode);
		}
		
		SharedPreferences prefs =
			getPrefs();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
		        editor.putString("PLAYLIST_MODE", shuffleMode.name());
		        editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
    }

	private void showToast(String toastMessage) {
		if (toastMessage != null &&
			toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu (menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case SHOW_TRACK_INFO:
			// Nothing is filled when the dialog is not meant to be visible or its view was never
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) break;
			
			// Title
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            
            if (titleText != null) {
    			// A missing title shows the track_has_no_title text.
    			titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
    					trackInfoTitle :
    					getString(R.string.track_has_no_title));
            }
            
            // Artist
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView bodyView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            
            // Each section follows the same rule: a non-empty value shows its heading, divider and
            // text, and an empty or null value hides all three.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
            	if (headingView != null) headingView.setVisibility(View.VISIBLE);
            	if (lineView != null) lineView.setVisibility(View.VISIBLE);
            	
            	if (bodyView != null) {
            		bodyView.setText(trackInfoArtist);
            		bodyView.setVisibility(View.VISIBLE);
            	}
            } else {
            	if (headingView != null) headingView.setVisibility(View.GONE);
            	if (lineView != null) lineView.setVisibility(View.GONE);
            	if (bodyView != null) bodyView.setVisibility(View.GONE);
            }

            // Album
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            bodyView = (TextView)trackInfoView.findViewById(R.id.album_text);
            
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
            	if (headingView != null) headingView.setVisibility(View.VISIBLE);
            	if (lineView != null) lineView.setVisibility(View.VISIBLE);
            	
            	if (bodyView != null) {
            		bodyView.setText(trackInfoAlbum);
            		bodyView.setVisibility(View.VISIBLE);
            	}
            } else {
            	if (headingView != null) headingView.setVisibility(View.GONE);
            	if (lineView != null) lineView.setVisibility(View.GONE);
            	if (bodyView != null) bodyView.setVisibility(View.GONE);
            }

            // Year
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            bodyView = (TextView)trackInfoView.findViewById(R.id.year_text);
            
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
            	if (headingView != null) headingView.setVisibility(View.VISIBLE);
            	if (lineView != null) lineView.setVisibility(View.VISIBLE);
            	
            	if (bodyView != null) {
            		bodyView.setText(trackInfoYear);
            		bodyView.setVisibility(View.VISIBLE);
            	}
            } else {
            	if (headingView != null) headingView.setVisibility(View.GONE);
            	if (lineView != null) lineView.setVisibility(View.GONE);
            	if (bodyView != null) bodyView.setVisibility(View.GONE);
            }

            // SHOUTcast
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            bodyView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
            	if (headingView != null) headingView.setVisibility(View.VISIBLE);
            	if (lineView != null) lineView.setVisibility(View.VISIBLE);
            	
            	if (bodyView != null) {
            		bodyView.setText(trackInfoShoutcast);
            		bodyView.setVisibility(View.VISIBLE);
            	}
            } else {
            	if (headingView != null) headingView.setVisibility(View.GONE);
            	if (lineView != null) lineView.setVisibility(View.GONE);
            	if (bodyView != null) bodyView.setVisibility(View.GONE);
            }

            // Description
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            bodyView = (TextView)trackInfoView.findViewById(R.id.description_text);
            
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
            	if (headingView != null) headingView.setVisibility(View.VISIBLE);
            	if (lineView != null) lineView.setVisibility(View.VISIBLE);
            	
            	if (bodyView != null) {
            		bodyView.setText(trackInfoDescription);
            		bodyView.setVisibility(View.VISIBLE);

            		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            		
            		if (scrollView != null) {
            		    // The scroll waits for a post, so it runs after the dialog is laid out,
            		    // when scrollTo can take effect; it restores the position saved before a
            		    // restart.
            		    scrollView.post(new Runnable() {

            		        @Override
            		        public final void run() {
            		        	scrollView.scrollTo(0, trackInfoScrollY);
            		        }
            		    });
            		}
            	}
            } else {
            	if (headingView != null) headingView.setVisibility(View.GONE);
            	if (lineView != null) lineView.setVisibility(View.GONE);
            	if (bodyView != null) bodyView.setVisibility(View.GONE);
            }
		    break;
		    
		case TRACK_INFO_DLG_PREPARING:
			// Runs each time the preparing dialog is shown, and starts the lookup for pendingItem.
			// Live streams are queried only when their URL differs from lastBadUrl; otherwise the
			// dialog opens with empty metadata.
			final AudioItem audioItem = pendingItem;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewBadUrl(audioItem.uri)) {
					    pendingItem = audioItem;

					    StreamStatusTask infoHtmlTask =  new StreamStatusTask(
					    	new Radio130958DownloadListener(this, audioItem));
					    
					    infoTask = infoHtmlTask;
					    infoHtmlTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
					
				} else {
					pendingItem = audioItem;

					InfoCallback infoListener = new Radio130958InfoCallback(this, audioItem);
					
					// Asset paths are prefixed with the playlist folder when it has one, so folder
					// "music" and uri "a.mp3" open "music/a.mp3".
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask =
							new AssetInfoTask(infoListener);
						
						infoTask = assetInfoTask;
						
						try {
						    String fileName = audioItem.uri;
						    String folder = playlist != null ? playlist.folder : null;
						    
						    if (folder != null &&
						    	!"".equals(folder)) {
						    	fileName =
						    		folder + "/" + fileName;
						    }

							AssetFileDescriptor afd = 
								getAssets().openFd(fileName);

							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

					        if (handler != null) {
				            	handler.post(new Radio130958ErrorRunnable(this));
					        }
						}
					} else {
						StreamInfoTask streamInfoTask =
							new StreamInfoTask(infoListener);
						
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
		        // With no item to look up, the preparing dialog is removed on a later main-thread
		        // pass, not from inside onPrepareDialog.
		        if (handler != null) {
	            	handler.post(new Runnable() {
	            		@Override
	            		public void run() {
	            			removeDialog(TRACK_INFO_DLG_PREPARING);
	            		}
	            	});
		        }
			}
		    break;
		}
	}

	/**
	 * Lookup callbacks may call this from another thread, so every UI step is posted to the
	 * main-thread handler. The order matters: remove the preparing dialog, fill the fields, reset
	 * the scroll, set the flag, then show the info dialog, whose onPrepareDialog reads all of
	 * these.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACK_INFO_DLG_PREPARING);
					setTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO);
					isNewBadUrl(audioItem.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
		String shoutcastText;

		// StreamInfo.empty() is recognised by identity and treated like null. For a real result,
		// the title becomes the item title, two line separators and the song title, for example
		// "Station", a blank line, then "Song". The status block reads online when status is
		// non-zero.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = streamInfo.getSongTitle().length() > 0
				? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
				: audioItem.title;
			shoutcastText = new StringBuilder()
				.append(getString(streamInfo.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(streamInfo.currentListeners),
					Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(streamInfo.bitrate))).toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always blank here, so onPrepareDialog hides those sections
		// for stations.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/** The info helpers (Radio130958InfoCallback, Radio130958ShowInfoRunnable) fill the track info fields from a blank state. */
	void clearTrackInfo() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
	}

	/** The lookup is over: the info dialog that follows starts scrolled to the top, as in showTrackInfo. */
	void prepareTrackInfo() {
		infoTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/** An info dialog built before is dropped, so the next one shows the new fields. */
	void refreshTrackInfoUi() {
		removeDialog(SHOW_TRACK_INFO);
	}

	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * A null URL gives false. A null lastBadUrl with a non-null URL gives true.
	 */
	private boolean isNewBadUrl(String url) {
	    return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Needs the bound cache service to map the name to a path, and then checks that the file
	 * exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The context menu puts the track index in the item id and the action in the group id, as
        // set up in onCreateTrackContextMenu.
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) return super.onContextItemSelected(item);
        
        switch (item.getGroupId()) {
        case CONTEXT_MENU_TRACK_INFO: {
        	AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
        	if (audioItem != null) {
	            pendingItem = audioItem;
	            showDialog(TRACK_INFO_DLG_PREPARING);
        	}
        	break;
        }
        	
        case 1: // ringtone
    		// The allowed flag is checked again here, not only when the menu is built. Without
    		// write-settings access, the user is sent to the settings screen first.
    		if (!ringtoneAllowed) break;

    		if (canWriteSettings()) {
    			setRingtoneWithPermission(1, trackIndex);
    		} else {
    			requestWriteSettingsPermission(1, trackIndex);
    		}
    		
    		break;
    		
        case 2: // notification sound
    		if (!notificationAllowed) break;

    		if (canWriteSettings()) {
    			setRingtoneWithPermission(2, trackIndex);
    		} else {
    			requestWriteSettingsPermission(2, trackIndex);
    		}
    		
    		break;
    		
        case 4: { // share
    		if (!shareAllowed) break;

    		Intent intent = null;
    		
    		if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                
                if (audioItem != null) {
                	String nowPlaying = buildNowPlayingText(audioItem);
                
	                if (nowPlaying.length() == 0) {
	                	nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
	                }
	                
		            intent = new Intent(Intent.ACTION_SEND);
		            intent.setType("text/plain");
		            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            	} else {
            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	}
    		} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}

            if (intent != null)
    			startActivity(intent);
    		break;
        }

        case 3: // alarm sound
    		if (!alarmAllowed) break;
    		
    		if (canWriteSettings()) {
    	        setRingtoneWithPermission(3, trackIndex);
    		} else {
    			requestWriteSettingsPermission(3, trackIndex);
    		}
    		
            break;

        case 11: { // download and play
            if (playlist == null) break;
            
            AudioItem audioItem =
                playlist.getItem(trackIndex);

            if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;

            // Two separate request codes keep the play PendingIntent and the nested load
            // PendingIntent distinct, because PendingIntents that differ only in their extras are
            // matched as the same one.
            int requestCode = RequestCodes.next();
            Playlist audioPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent1 =
                new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
            playIntent1.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
            playIntent1.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            if (audioPlaylist != null) {
                playIntent1.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", audioPlaylist.id);
            }
            playIntent1.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                Radio130958_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty()) {
                playIntent1.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
            }

            // The nested load intent lets the play request reload this playlist from its JSON file
            // if needed.
            Intent loadIntent =
                Radio130958_PlaylistManager.createLoadIntent(this, "Radio130958_playlist.json");
            playIntent1.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent playIntent =
                PendingIntent.getService(this, requestCode, playIntent1, 0);

            if (playIntent == null) {
                Toast.makeText(this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
                break;
            }

            // With the cache service bound, the download is started directly; otherwise the same
            // request goes out as a service intent.
            if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, playIntent);
            } else {
                Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", playIntent);
            	startService(intent);
            }
        	
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio130958");
            break;
        }

        case 14:
        case 15: // play
            playTrack(trackIndex);
            
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio130958");
    		break;

        case 16: // pause
	        // Pause and stop act only on the current track of this list, and only while the
	        // service is on it.
	        if (audioService == null) break;
			if (playlist == null || !playlist.isSameAs(audioService.getPlaylist())) break;
			if (!playlist.isCurrentIndex(trackIndex)) break;

			audioService.playerType = 3;
    		audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass()));
        	break;

        case 17: // stop
	        if (audioService == null) break;
			if (playlist == null || !playlist.isSameAs(audioService.getPlaylist())) break;
			if (!playlist.isCurrentIndex(trackIndex)) break;

			audioService.playerType = 3;
    		audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
        	break;

        case 13: { // stop streaming download
        	if (playlist == null || audioCacheService == null) break;
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem == null) break;

        	audioCacheService.cancelDownload(audioItem.uri);
        	break;
        }

        case 12: { // download
            if (playlist == null) break;

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null && audioItem.isDownloadable() &&
            	!audioItem.type.isLiveStream()) {
            	if (audioCacheService != null) {
            		audioCacheService.queueDownload(audioItem.uri);
            	} else {
	                Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
	                		null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
	                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
	                startService(intent);
            	}
            }
            break;
        }

        case 19: { // delete from cache
            if (playlist == null) break;

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
            	if (audioCacheService != null) {
            		audioCacheService.delete(audioItem.uri);
            	} else {
	                Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
	                		null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
	                startService(intent);
            	}
            }
            break;
        }

        case 18: { // reset the cached download
            if (audioService == null || playlist == null) break;

            boolean updated = false;

            // The current track is stopped before its cached progress is reset to 0. Any other
            // track only has its progress reset, which needs the cache service. The rows redraw
            // only when something changed.
            if (playlist.isSameAs(audioService.getPlaylist()) &&
	            playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
        		audioService.setAutoPlay(false);
        		audioService.stop();

        		if (audioCacheService != null) {
        			audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
        		}
        		updated = true;
            } else if (audioCacheService != null) {
            	audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
            	updated = true;
            }

        	if (updated) {
        		RecyclerView.Adapter adapter = 
                	recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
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
     * Stores the request before anything else, because a rationale dialog or a permission prompt
     * may come before the actual change. The action code doubles as the permission request code,
     * so onRequestPermissionsResult can map 1, 2 and 3 back to the ringtone types.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
		permissionRequestCode = requestCode;
		permissionRequestArg = index;
		
		if (ContextCompat.checkSelfPermission(
			this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio130958.this,
					                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                    permissionRequestCode);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRequestArg = -1;
								break;
							}
						}},
						new android.content.DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRequestArg = -1;
							}
						});
				return;
			} else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
			}
		} else {
			// Storage access is already granted, so the ringtone is set right away and the pending
			// request cleared.
			switch (requestCode) {
			case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

			case 2:
	            setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	            break;

			case 3:
	            setRingtone(index, RingtoneManager.TYPE_ALARM);
	            break;
			}
			
			permissionRequestCode = -1;
			permissionRequestArg = -1;
		}
	}

    @Override	
    public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
        // The track index comes from permissionRequestArg, because the permission callback carries
        // only the code. The pending request is cleared for every code, including the ones passed
        // on to super.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionRequestArg,
                	RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);            
            break;
        }
        
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }
	    
	/**
	 * Opens the system write-settings page for this package. The outcome is checked in
	 * onActivityResult, which then continues into the storage-permission step with the stored
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int index) {
		permissionRequestCode = requestCode;
		permissionRequestArg = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new android.content.DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsPageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsPageIntent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
						startActivityForResult(settingsPageIntent,
							REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionRequestArg = -1;
						break;
					}
				}},
				new android.content.DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestArg = -1;
					}
				});
	}
	
	/**
	 * The same click listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
		android.content.DialogInterface.OnClickListener onClickListener,
		android.content.DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
        	.setMessage(message)
        	.setPositiveButton(android.R.string.ok, onClickListener)
        	.setNegativeButton(android.R.string.cancel, onClickListener)
        	.setOnCancelListener(onCancelListener)
        	.create()
        	.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		switch (requestCode) {
 	    case REQUEST_WRITE_SETTINGS_PERMISSION:
 	    	// The settings screen's result code is not used. Access is checked again directly, and
 	    	// a refusal clears the pending request.
 	    	if (canWriteSettings()) {
	    		if (permissionRequestCode !=  -1 && permissionRequestArg != -1) {
	    			setRingtoneWithPermission(permissionRequestCode, permissionRequestArg);
	    		}
 	    	} else {
 	    		permissionRequestCode = -1;
 	    		permissionRequestArg = -1;
 	    	}
 	        break;
 		}
		
		super.onActivityResult(requestCode, resultCode, data);	    	
	}

	private boolean canWriteSettings() {
		// Below API 23 the write-settings permission is granted at install, so access counts as
		// given.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
 		    return Settings.System.canWrite(this);
 	    } else {
 	        return true;
 	    }
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for the ringtone type only, that the device has phone
	 * service. The first failure shows a toast and returns.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		
		if (playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
		}
		
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

        Intent intent = new Intent(this, SetRingtoneService.class);
        
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
	}

	private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);	    	
    }
    
    private boolean hasPhoneService() {
    	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
    	// as no phone.
    	return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
	
    /**
     * These flags gate the context-menu entries and are checked again when an entry is chosen, so
     * they stay consistent across both places.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
    
 	/**
 	 * Callers pass only the three RingtoneManager types; any other value throws.
 	 */
 	private String getRingtoneTypeName(int ringtoneType) {
 		int stringId;

 		switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
        	stringId = R.string.alarm_sound;
        	break;
        	
        case RingtoneManager.TYPE_NOTIFICATION:
        	stringId = R.string.notification_sound;
        	break;
        	
        case RingtoneManager.TYPE_RINGTONE:
        	stringId = R.string.ringtone;
        	break;
        	
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

 		return getString(stringId);
 	}

	/**
	 * Without the menu item the request is stored in startProgressPending, and onCreateOptionsMenu
	 * starts the spinner once the item exists.
	 */
	private void startRefreshSpinner() {
 		if (refreshMenuItem != null) {
 	 		MenuItemCompat.expandActionView(refreshMenuItem);
 	 		startProgressPending = false;
 		} else {
 			startProgressPending = true;
 		}
	}

 	private void stopRefreshSpinner() {
 		if (refreshMenuItem != null) {
 			MenuItemCompat.collapseActionView(refreshMenuItem);
 		}
 		
 		startProgressPending = false;
	}

 	@Override	
    protected void onRestart() {
        super.onRestart();

 		// Only manager-backed lists react. EXPANDED starts a fresh expand, SAVED reloads with the
 		// normal maximum age, and any other status does nothing.
 		if (playlistExpandable) {
			AdHelper.refresh();
		
			PlaylistStatus playlistStatus =
				Radio130958_PlaylistManager.readStatus(this);
			
	        if (playlistStatus == PlaylistStatus.EXPANDED) {
	        	startPlaylistExpand();
	        } else if (playlistStatus == PlaylistStatus.SAVED) {
	        	loadPlaylist(86400000L);
	        }
 		}
 	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
    public void onResume() {
        super.onResume();
    }
 	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

        // Written only while a lookup is running; on restore, getParcelable then returns null.
        if (pendingItem != null) {
            state.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        
        state.putString(LAST_BAD7_HTML, lastBadUrl);
	    state.putBoolean(IS_SHOWING_TRACK_INFO, showingTrackInfo);
	    
	    // The scroll position is read from the live dialog only while it is showing; otherwise the
	    // key is absent and restore falls back to 0.
	    if (showingTrackInfo && trackInfoView != null) {
	        View scrollView =
	            trackInfoView.findViewById(R.id.scrollview);
	        
	        if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
	        	state.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
	    	}
		}
	    
	    state.putString(TRACK_INFO_TITLE, trackInfoTitle);
	    state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
	    state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
	    state.putString(TRACK_INFO_YEAR, trackInfoYear);
	    state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
	    state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
	    state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
	    state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
	    state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
	    state.putString(STATUS_TEXT, statusText);
	}

	
	@Override	
	public void onStart() {
		super.onStart();

        // Read on every start.
        streamMode = PodcastPreferences.getPlayerType(this);
        
        // The cache service binding rides on the same guard as the audio binding. onStop relies on
        // this when it decides whether to unbind the cache connection.
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.START",
            		null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
            		AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
    	// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
    	// reach them. Each one is registered at most once between onStart and onStop.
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
	        IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev127586.app330167.Radio130958.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
        }
        
        // Does nothing until the audio service has connected; the connection callback repeats it.
        updatePlaybackUi();
    }
	
	@Override
	public void onStop() {
		super.onStop();

        // Saves only when the manager is not already saving or expanding, so two writes to the
        // JSON file do not overlap.
        if (playlistExpandable && !Radio130958_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
	
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Captured before the flags are reset below, because the cache connection was bound in the
        // same step as a pending audio binding and must be unbound in that case too.
        boolean binding = serviceBinding;
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || binding) {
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

        // The progress ticks and the blinking start again through onStart and the service
        // connection.
        if (timeCurrentView != null) {
        	timeCurrentView.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
        	seekBar.removeCallbacks(progressTicker);
        }
        stopBlinking();

        // Both are looked up again next time, and a null title view also makes updatePlaybackUi
        // reload the title.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) return;

		playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio130958");
	}

	/**
	 * Each entry's item id is the track index and its group id the action code that
	 * onContextItemSelected switches on. Ringtone also needs phone service, and the cache entries
	 * appear only for items that are not streams.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
        	AudioItem audioItem = playlist.getItem(index);
			
			if (audioItem != null) {
		        menu.setHeaderTitle(audioItem.title);
		        menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

	        if (ringtoneAllowed && hasPhoneService()) {
		        menu.add(1, index,
		        		0, R.string.audio_context_menu_ringtone);
	        }

	        if (notificationAllowed) {
		        menu.add(2, index,
		        	0, R.string.audio_context_menu_notification_sound);
	        }

	        if (alarmAllowed) {
		        menu.add(3, index,
		        		0, R.string.audio_context_menu_alarm_sound);
	        }
	        
	        if (shareAllowed) {
                menu.add(4, index,
                		0, R.string.audio_context_menu_share);
	        }

	        if (audioItem != null && !audioItem.type.isStream()) {
	        	menu.add(11, index, 0, R.string.audio_context_menu_download);
	        	menu.add(12, index, 0, R.string.audio_context_menu_queue_download);
	        	menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
	        	menu.add(18, index, 0, R.string.audio_context_menu_cache_priority);
	        	menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
	        }
        }
	}

    /**
     * Applies the mode to the service and to this list, and stores it in REPEAT_MODE, which
     * getRepeatMode reads when a list is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = (repeatMode);
		}
		
		SharedPreferences prefs =
			getPrefs();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
		        editor.putString("REPEAT_MODE", repeatMode.name());
		        editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Falls back to OFF when nothing is stored; a stored name that is not a RepeatMode
		// constant makes valueOf throw.
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

    private CacheSyncTask cacheSyncTask;

  	/**
  	 * Reads the activity's fields on a background thread and brings the cache records in line with
  	 * the files on disk and with playback. onPostExecute redraws the list when anything changed,
  	 * and cancel(true) stops both the loop and that final redraw.
  	 */
  	final class CacheSyncTask extends AsyncTask {
  		Radio130958 activity;

		@Override	
        protected final Boolean doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			AudioService currentService = activity.audioService;
	    	boolean updated = false;

	 		if (currentPlaylist != null &&
				activity.audioCacheService != null) {
		    	// With storage unmounted, every cached flag is cleared, because no file can be
		    	// found.
		    	boolean cacheableDirectory = isExternalStorageMounted();
		    	boolean stayInCache = NetworkState.isOnline();

		    	if (currentService != null) {
			    	boolean mediaPlayerIsPlaying =
						currentPlaylist.isSameAs(currentService.getPlaylist());
			    	AudioItem playingTrack =
			    		mediaPlayerIsPlaying ? currentService.getCurrentItem() : AudioItem.empty();
			    	int trackCount = currentPlaylist.size();
			    	
		    		for (int i = 0; i < trackCount && !isCancelled(); i++) {
		    			AudioItem audioItem = currentPlaylist.getItem(i);
		    			
						if (audioItem == null) continue;
		    			
		    			String url = audioItem.uri;
		    	    	boolean isPlayingTrack = audioItem.isSameAs(playingTrack);
		    				
		    			if (activity.audioCacheService.contains(url)) {
		    				CacheItem cacheItem =
		    					activity.audioCacheService.getCacheItem(url);
		    				
		    				// A record marked cached whose file is missing loses the flag. A
		    				// DOWNLOADED record that is not marked cached gains the flag when its
		    				// file exists and is otherwise reset to NONE.
		    				if (cacheItem.cached) {
		    					if (!(cacheableDirectory && activity.isCachedFilePresent(cacheItem.fileName))) {
		    						activity.audioCacheService.setCached(url, false);
		    						updated = true;
		    					}
		    				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
			                    if (cacheableDirectory && activity.isCachedFilePresent(cacheItem.fileName)) {
			                        activity.audioCacheService.setCached(url, true);
			                    } else {
			                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
			                    }
			                    
			                    updated = true;
		    				}
		    				
		    				CacheItem.CacheState state = cacheItem.state;
		    				
		    				// While online, QUEUED downloadable items that are not live streams
		    				// are queued again. PLAYING or STREAMING records for anything other
		    				// than the service's current track on this list become STOPPED.
		    				if (stayInCache && state == CacheItem.CacheState.QUEUED) {
		    					if (audioItem.isDownloadable() &&
		    						!audioItem.type.isLiveStream()) {
		    		                activity.audioCacheService.queueDownload(audioItem.uri);
		    					}
		    				} else if ((state == CacheItem.CacheState.PLAYING ||
		    					state == CacheItem.CacheState.STREAMING) &&
		    					(!mediaPlayerIsPlaying || !isPlayingTrack)) {
								activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
			                    updated = true;
		    				}
		    			}

			    		// The current track's state is taken from the service even when the cache
			    		// has no record of it. A service that is neither playing nor paused leaves
			    		// it untouched.
			    		if (mediaPlayerIsPlaying && isPlayingTrack) {
			    			CacheItem.CacheState playingState;

			    			if (currentService.isPlaying()) {
			    				playingState = currentService.isStreaming()
			    					? CacheItem.CacheState.STREAMING
			    					: CacheItem.CacheState.PLAYING;
			    			} else {
			    				if (!currentService.isPaused()) continue;

			    				playingState = CacheItem.CacheState.PAUSED;
			    			}

		    				activity.audioCacheService.setState(url, playingState);
	                        updated = true;
			    		}
		    		}
		    	} else {
			    	// Without a bound audio service only file presence is reconciled; playback
			    	// states are left as they are.
			    	int trackCount = currentPlaylist.size();

		    		for (int i = 0; i < trackCount && !isCancelled(); i++) {
		    			AudioItem audioItem = currentPlaylist.getItem(i);

						if (audioItem == null) continue;

		    			String url = audioItem.uri;

		    			if (activity.audioCacheService.contains(url)) {
		    				CacheItem cacheItem =
		    					activity.audioCacheService.getCacheItem(url);

		    				if (cacheItem.cached) {
		    					if (cacheableDirectory && activity.isCachedFilePresent(cacheItem.fileName)) {
		    						continue;
		    					}

		    					activity.audioCacheService.setCached(url, false);
		    				} else {
		    					if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
		    						continue;
		    					}

			                    if (cacheableDirectory && activity.isCachedFilePresent(cacheItem.fileName)) {
			                        activity.audioCacheService.setCached(url, true);
			                    } else {
			                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
			                    }
		    				}

		    				updated = true;
		    			}
		    		}
		    	}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
    		
	 		return updated;
		} 
		
		@Override
        protected final void onPostExecute(Object result) {
	 		
	 		// A cancelled sync does not redraw, so a newer sync's results cannot be overwritten by
	 		// stale ones.
	 		if (isCancelled()) return;
	 		
	 		boolean updated = (Boolean)result;
	 		
	 		if (updated && activity.recyclerView != null) {
	            RecyclerView.Adapter adapter =
	                activity.recyclerView.getAdapter();

	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
	 		}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
