/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps each track's download and cache record. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio65082_PlaylistManager,
 * which answers with local broadcasts that PlaylistManagerReceiver turns into a new shown list.
 * The shown playlist, audioService and the autoplay request are shared state: whichever of
 * updateList and the service connection runs second plays the requested track and clears the
 * request. onStart binds both services and registers the receivers, and onStop undoes each step.
 * Ringtone, notification and alarm requests pass through a settings-permission step and then a
 * storage-permission step, carried by two pending fields.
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
 * Implements the click listener for the control buttons, and the adapter's track-click and
 * context-menu callbacks; updateList passes this activity to PlaylistAdapter three times so the
 * adapter can reach all three roles.
 */
public class Radio65082 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1 and is filled once in onCreate from AppInfo.getAccentColor; the share paths
     * later pass it to AppInfo.getAppName to build the fallback text when a track yields no
     * description.
     */
    int appInfoKey = -1;

	/**
	 * The one file name given to the playlist manager for loading, saving and expanding, and to
	 * createLoadIntent for the download-and-play path, so all of these read and write the same
	 * saved list.
	 */
	private final static String SAVED_PLAYLIST_FILENAME = "Radio65082_playlist.json";

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio65082_activity_title);
	}

	/**
	 * A single static checker serves every instance of this activity; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean defaultEnabled = true;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one sync task is live: updateList cancels the previous one before starting a fresh
	 * task, and onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Saved and restored under the key "LastBad7Html"; isNewUrl compares a stream's uri with it to
	 * skip a second status fetch. Being volatile, a write from any thread is seen by the main
	 * thread's next check.
	 */
	volatile String lastBadUrl;

	/**
	 * Decided in onCreate by Playlist.isExpandable and kept across recreation; when true, onStop
	 * saves the list and onRestart reloads or expands it, and when false neither happens.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from the notification; cleared as soon as
	 * updateList or onServiceConnected has acted on it, so the first track is autoplayed at most
	 * once.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance while a configuration change is underway and
	 * reset on every onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request for the refresh spinner made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found, and stopRefreshProgress clears
	 * it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set for expandable
	 * playlists and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and shown again after recreation; the Stopped handling compares it with the no_track
	 * string.
	 */
	private String statusText;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * These fields back the track info dialog (id 2) and its scroll position, and all are written
	 * to the saved state so the dialog can be rebuilt with the same text after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	/**
	 * The running lookup for dialog 3, kept so it can be cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The ringtone type (1, 2 or 3) and track index waiting on a permission answer; -1 in either
	 * means nothing is pending, and every exit of the permission flows sets both back to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Replaced in onStart by the value from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Replaced by applyToolbarColor when a toolbar theme is found or a swatch supplies a text
	 * color; otherwise the initial value stays in use.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
	 * called and false again in onStop, so onStart never binds twice while a bind is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioService audioService;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so lookup callbacks that post through it run
	 * their dialog and toast work on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int lastRotation = -1;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means no request, and the
	 * first of updateList or onServiceConnected to see it with a bound service consumes it.
	 */
	private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding; on connect it shows the now-playing state, reconciles the
     * service's playlist with the shown one and carries out any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is taken from the binder's serviceRef; the null checks below allow for
			// the reference yielding no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();

			// When the service is already paused on the shown list, the elapsed time starts
			// blinking as the Paused broadcast would have made it.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// If we were bound to the service after playlist was loaded, we may
			// have to re-set the audio service's playlist.
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					// No previous playlist on the service
					audioService.setPlaylist(playlist);
					// The same value 3 is given as the player type wherever this activity hands a
					// playlist to the service or sends PLAYER_TYPE.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(oldPlaylist)) {
					// We are playing a related playlist to the one we are displaying,
					// so adopt the service's playlist so as not to lose state information.
					playlist = oldPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// The adapter is switched to the service's playlist object so the rows show
					// the service's current index and states.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(oldPlaylist);
					}
				}

				// This covers the service binding after the playlist arrived, and updateList
				// covers the reverse order. As in updateList, it plays only when the service is
				// stopped, or paused on another list.
				boolean mayPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// A specific track request wins over autoplaying the first track, and each request
				// is cleared whether or not it played. For example, with the service playing
				// another list (neither stopped nor paused), mayPlay is false, nothing starts and
				// the request is dropped.
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (mayPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}

		}

		// Only the bound flag changes here; onStart consults it to decide whether to bind again.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

    /**
     * Receives the AudioCacheService binding and names its index and cache files before anything
     * else here uses the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// audio_cache.dat is the index file, while Radio65082_cache.dat is this activity's
			// cache file.
			audioCacheService.setIndexFile("audio_cache.dat");
        	audioCacheService.setCacheFile("Radio65082_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Also forgets trackInfoLoader along with the cache binding.
			trackInfoLoader = null;
		}
	};

	/**
	 * Reconciles, on a background thread, the cache service's record for each playlist item with
	 * the files on storage and, when the audio service is bound, with its playback state; it
	 * returns whether any record changed so onPostExecute can redraw the list. The radio field
	 * must be set before execute.
	 */
	private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio65082 radio;

		@Override
		protected Boolean doInBackground(Void... voids) {
			// Read once, so the main thread replacing or dropping them cannot affect this pass.
			Playlist playlist = radio.playlist;
			AudioService audioService = radio.audioService;
			if (playlist == null || radio.audioCacheService == null) {
				return false;
			}

			// This flag is whether external storage is mounted; when false, no file is checked, so
			// every cached record is marked uncached and every DOWNLOADED record is reset to NONE.
			// For example, with storage removed, an item with cached true ends with setCached(uri,
			// false) and cacheChanged true.
			boolean streamingAllowed = isExternalStorageMounted();
			// Only when online are QUEUED items handed back to the download queue.
			boolean downloadingAllowed = NetworkState.isOnline();
			boolean cacheChanged = false;

			// Find out the current track (on our list) on the audio service, if it's playing that list.
			boolean playingSameList = false;
			AudioItem currentlyPlaying = null;
			if (audioService != null) {
				playingSameList = playlist.isSameAs(audioService.getPlaylist());
				// When the service plays another list, currentlyPlaying is AudioItem.empty(), so no
				// item on this list is treated as the current one.
				currentlyPlaying = playingSameList ? audioService.getCurrentItem() : AudioItem.empty();
			}

			// With the audio service bound, the loop also corrects play states; without it, the
			// else branch only checks files.
			if (audioService != null) {
				int length = playlist.size();
				// The length is read once and isCancelled is checked before each item, so a cancel
				// from updateList or onStop ends the pass early.
				for (int i = 0; i < length && !isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String uri = item.uri;
					// Against AudioItem.empty() this is false for every item, so when the service
					// plays another list no item here counts as current.
					boolean isCurrentlyPlaying = item.isSameAs(currentlyPlaying);

					// Check if there is a cache item for this item
					if (radio.audioCacheService.contains(uri)) {
						CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
						boolean streamIsCached = false;

						// A streamed record is marked uncached when the storage is not mounted, when
						// it has no file name, or when its file is gone.
						if (cacheItem.cached) {
							// Check if the location really exists
							if (streamingAllowed && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								String path = radio.audioCacheService.getFilePath(cacheItem.fileName);
								File file = new File(path);
								streamIsCached = file.exists();
							}
							if (!streamIsCached) {
								// Stream location no longer exists
								radio.audioCacheService.setCached(uri, false);
								cacheChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// Check if the file really exists
							if (streamingAllowed && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								String path = radio.audioCacheService.getFilePath(cacheItem.fileName);
								File file = new File(path);
								streamIsCached = file.exists();
							}
							// A DOWNLOADED record that is not flagged cached is re-flagged when
							// its file is found and reset to NONE when it is not; either outcome
							// counts as a change.
							if (streamIsCached) {
								// File still exists->tell service
								radio.audioCacheService.setCached(uri, true);
							} else {
								// File no longer exists
								radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							cacheChanged = true;
						}

						// See if state changed on the item
						CacheItem.CacheState state = cacheItem.state;
						// The state tested here is the one on cacheItem as fetched above. A QUEUED
						// item is requeued only if it is downloadable and not a live stream.
						if (downloadingAllowed && state == CacheItem.CacheState.QUEUED) {
							// Item is queued and downloading is allowed
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								radio.audioCacheService.queueDownload(item.uri);
							}
						} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
							// Item is marked as playing or streaming, but if the service isn't playing
							// this list or this item, mark it as stopped
							if (!playingSameList || !isCurrentlyPlaying) {
								radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}
					}

					// If we're playing this item, make sure the state is set right
					if (playingSameList && isCurrentlyPlaying) {
						// Runs even for items with no cache record: the current item of the
						// service's list is set to STREAMING or PLAYING while playing and PAUSED
						// while paused; in any other service state nothing is set.
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								cacheChanged = true;
							} else {
								radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								cacheChanged = true;
							}
						} else if (audioService.isPaused()) {
							radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							cacheChanged = true;
						}
					}
				}
			} else {
				// Without a bound audio service, only the file checks run; play states are left as
				// they are.
				int length = playlist.size();
				for (int i = 0; i < length && !isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					if (radio.audioCacheService.contains(uri)) {
						CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
						boolean fileIsCached = false;

						if (cacheItem.cached) {
							// Check if the location really exists
							if (streamingAllowed && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								String path = radio.audioCacheService.getFilePath(cacheItem.fileName);
								File file = new File(path);
								fileIsCached = file.exists();
							}
							if (!fileIsCached) {
								// Stream location no longer exists
								radio.audioCacheService.setCached(uri, false);
								cacheChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// Check if the file really exists
							if (streamingAllowed && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								String path = radio.audioCacheService.getFilePath(cacheItem.fileName);
								File file = new File(path);
								fileIsCached = file.exists();
							}
							if (fileIsCached) {
								// File still exists->tell service
								radio.audioCacheService.setCached(uri, true);
							} else {
								// File no longer exists
								radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							cacheChanged = true;
						}
					}
				}
			}
			// True when at least one setCached or setState call ran during the pass.
			return cacheChanged;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled or unchanged pass leaves the list alone; otherwise every row is redrawn
			// with notifyDataSetChanged.
			if (!isCancelled() && result) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * A cancelled task's result is discarded without any UI update.
		 */
		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Each tick flips the elapsed-time view between visible and invisible; it is started when
	 * playback pauses on the shown list and stopped, with the view forced VISIBLE, when it
	 * prepares, plays or stops.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
			if (timeCurrentView != null) {
				int visibility;
				// The flag is applied and then flipped, so ticks alternate: a first tick with
				// blinkVisible false hides the view and sets the flag to true, and the next tick
				// shows it.
				if (blinkVisible) {
					visibility = android.view.View.VISIBLE;
				} else {
					visibility = android.view.View.INVISIBLE;
				}
				timeCurrentView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
        }
    });

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Builds "title (artist, album, year)" with only the parts present. For example, title "Song",
     * artist "A", year "1999" gives "Song (A, 1999)". Without a title, only the uri is used. A web
     * url is appended after a space. A non-empty result is formatted into listening_to; an empty
     * one stays empty.
     */
    private String describeNowPlaying(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				// No basic info for this track
				if (item.uri != null && item.uri.length() > 0) {
					result = item.uri;
				}
			} else {
				result = title;
				// Add artist, album and year if present
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						// With no artist, album leads: title "Song", album "B" and year "1999"
						// give "Song (B, 1999)".
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			}
		}
		return result.length() > 0 ? getString(R.string.listening_to, result) : result;
	}

    @Override
	protected void setContentView() {
		// Uses the audio_main layout, which must contain the recycler and the music_controls stub
		// that onCreate expects.
		super.setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class sets up the window and content first, so every findViewById below sees
		// the inflated layout.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio65082_activity_title);

		// The controls stub is inflated before the buttons are looked up, since play, pause and
		// stop live in radio_controls; if inflation yields no view the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are found once and cached; each is null-checked because the controls layout may
		// leave one out.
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

		// Initialize more controls
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must supply R.id.recycler, as it is used at once without a null check; fixed
		// size lets the RecyclerView skip re-measuring when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The key is fetched only while it still holds its -1 start value.
		if (appInfoKey == -1) {
			appInfoKey = AppInfo.getAccentColor(this);
		}

		if (savedInstanceState != null) {
			// These keys mirror onSaveInstanceState, so a recreated activity gets back its track
			// info dialog, refresh flags and status text.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored status text straight back into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Process incoming intent if there is one
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// A launch from the notification never triggers autoplay.
			fromNotification = intent.getBooleanExtra("fromNotification", false);
			if (savedInstanceState == null && !fromNotification) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
		}

		// Example: after a rotation savedInstanceState is non-null, so autoPlayFirst is false and
		// the first track is not replayed.
		autoPlayFirst = (savedInstanceState == null && !fromNotification);

		// Initialize the playlist
		if (!Radio65082_PlaylistManager.isLoading(this)) {
			// It's not currently loading
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio65082_track_types, R.array.Radio65082_track_files);
			// For an expandable list, the load asks for a saved copy at most 86,400,000 ms (24
			// hours) old, but passes 0 while a track info lookup or dialog is active.
			if (playlistExpandable) {
				needRefreshAction = true;
				// The network is avoided while the track info dialog is showing or a track info
				// item is still set.
				boolean useNetwork = (!showingTrackInfo && trackInfoItem == null);
				loadPlaylist(useNetwork ? 24 * 60 * 60 * 1000 : 0);
			} else {
				// A non-expandable list is built at once from the resource arrays, with the saved
				// shuffle mode and repeat off, and shown without waiting for the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio65082/radio_playlist_9";
				Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio65082_track_files,
						R.array.Radio65082_track_titles, R.array.Radio65082_track_descriptions,
						R.array.Radio65082_track_types);
				filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();

				// Shows the list and, if the service is already bound, acts on any autoplay
				// request.
				updateList();
			}
		} else {
			// It is currently loading
			if (savedInstanceState == null) {
				// Only on a fresh start is expandability worked out here; after recreation the
				// saved flags are kept, and the list arrives through PlaylistManagerReceiver once
				// onStart registers it.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio65082_track_types, R.array.Radio65082_track_files);
			}

			// startRefreshProgress defers the spinner when the options menu does not exist yet.
			if (Radio65082_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys in this activity adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Make sure the content ad view is properly loaded and its visibility is managed
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);

		// Reads the current display rotation for lastRotation.
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Initialize colors
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows a track's details and dialog 3 is the wait indicator while those details
		// are fetched.
		switch (id) {
			case 2: // The track info dialog
				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear showingTrackInfo, so a closed dialog is
								// not restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: // The progress dialog for getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling interrupts the lookup, forgets it, and removes dialog 3 so
						// the next showDialog(3) builds it afresh.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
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
		TextView textView;
		switch (id) {
			case 2: // The track info dialog
				// The fields are filled only while the dialog is meant to be showing.
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each of the five sections shows its heading, rule line and text together
					// when its value is non-empty and hides all three otherwise; for example
					// trackInfoYear "" makes the year heading, line and text GONE.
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

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, once the
								// ScrollView knows its content height; showTrackInfo sets the
								// offset to 0 for a new track, while recreation brings back the
								// saved one.
								scrollView.post(new Runnable() {
									@Override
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
				break;
			case 3: // The progress dialog for downloading track info
				// onPrepareDialog runs each time dialog 3 is shown, so every display starts a new
				// lookup; the item is copied to a final local for the posted runnables below.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Live streams get a status fetch, while other tracks have their tags read
					// from the asset or the url.
					if (item.type.isLiveStream()) {
						// A live stream whose uri equals lastBadUrl is not fetched again. It is
						// shown with StreamInfo.empty(), so its shoutcast section stays hidden.
						if (isNewUrl(item.uri)) {
							// Get the live stream's track info
							trackInfoItem = item;
							// The helper also keeps the URL of a stream that failed, so it isn't asked again.
							StreamStatusTask.DownloadListener listener = new Radio65082DownloadListener(this, item);
							StreamStatusTask streamTask = new StreamStatusTask(listener);
							// The task is stored before it starts so cancelling dialog 3 or
							// destroying the activity can stop it.
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						// Read the track's metadata
						trackInfoItem = item;
						// The tags of a file or asset go to the dialog through the helper.
						InfoCallback listener = new Radio65082InfoCallback(this, item);
						// Assets are opened through the AssetManager, and a file descriptor goes
						// to the task.
						if (item.isAsset()) {
							// Track info from asset
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String url = item.uri;
								String urlDir = playlist != null ? playlist.folder : null;
								String qualifiedName;
								// The playlist folder is prefixed when present: folder "radio" and
								// uri "a.mp3" open "radio/a.mp3", while a null or empty folder
								// opens "a.mp3".
								if (urlDir == null || "".equals(urlDir)) {
									qualifiedName = url;
								} else {
									qualifiedName = urlDir + "/" + url;
								}
								AssetFileDescriptor assetDescriptor = getAssets().openFd(qualifiedName);
								assetTask.execute(assetDescriptor);
							} catch (IOException e) {
								// If the asset cannot be opened, the lookup is dropped and the
								// dialog removal and a toast with the uri are posted, so they run
								// after onPrepareDialog returns.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(3);
											showToast(item.uri);
										}
									});
								}
							}
						} else {
							// Track info from URL
							StreamInfoTask urlTask = new StreamInfoTask(listener);
							trackInfoTask = urlTask;
							urlTask.execute(item.uri);
						}
					}
				} else {
					// With no item to look up, the progress dialog is removed and a
					// no_current_track toast shown, both posted to run after this callback.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
								Toast.makeText(Radio65082.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onDestroy() {
		// Stops any running lookup and drops the references to the item and the service before the
		// base class tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
        audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The base state is saved first; the track info item is written only when a lookup is in
		// progress.
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// no offset is written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(final int barColor, final int textColor) {
		// A bar color of -1 leaves the controls background as it is; the text color is applied
		// either way, and -1 there makes applyToolbarColor read it from the toolbar theme.
		if (barColor != -1) {
			toolbarColor = barColor;
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	private void applyToolbarColor(int textColor) {
		// With -1, the text color comes from the toolbar theme if one resolves, and otherwise the
		// previous value is kept.
		if (textColor == -1) {
			// Find the toolbar theme and, from that, the toolbar text color
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

		// Let's find the accent color
		accentColor = this.textColor;
		// The accent color falls back to the text color when no toolbar theme is set.
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}

		// Time to update the default icon colors
		ImageView imageView;

		// The play, pause and stop icons are tinted with the text color, and the title and time
		// text are colored with it.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onPause() {
        // Every pause stores the list's scroll position and playback state in preferences.
        super.onPause();

        saveListState();
        configChanging = false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service's playlist is the same as the shown one; most service-driven
        // UI updates, and the receiver for service broadcasts, are gated on it.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

	private String typeLabel(int ringtoneType) {
		int labelResourceId;
		// Only the three RingtoneManager types have labels and any other value throws; every call
		// of setRingtone in this class passes one of the three.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				labelResourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelResourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				labelResourceId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelResourceId);
	}
	
	private void setRingtone(int trackIndex, int ringtoneType) {
    	// Checks run in order (mounted storage, a playlist, a valid index, not a live stream,
    	// telephony for ringtones), and each failure shows a toast and returns.
    	if (!isExternalStorageMounted()) {
    		// Can't save because SD card is not mounted
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
        }
        // A missing playlist and a bad index give different error toasts.
        if (playlist != null) {
        	AudioItem item = null;
        	if (playlist.isValidIndex(trackIndex)) {
	        	item = playlist.getItem(trackIndex);
        	}
        	if (item != null) {
				// A live stream cannot be saved as a sound, and a ringtone needs a phone radio.
				if (item.type.isLiveStream()) {
					// Can't set streaming media as ringtone
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// Can't set ringtone on wifi-only device
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				// The item, its folder and the type go to SetRingtoneService; its answer returns
				// as a broadcast to SetRingtoneReceiver.
				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
				serviceIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				serviceIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(serviceIntent);
			} else {
        		Toast.makeText(Radio65082.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        	}
        } else {
    		Toast.makeText(Radio65082.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE yields
		// false.
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		// Used both as the storage check for ringtones and as the gate for the cache file checks.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onClick(View view) {
        if (view != null) {
			int viewId = view.getId();

        	// Play hands the shown list to the service and asks it to play the list's current
        	// index; without a bound service the tap does nothing.
        	if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
        			audioService.playerType = 3;
					// With no playlist the index sent is 0.
					int currentTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
					startService(intent);
					Analytics.logEvent("Radio", "Play", "Radio65082");
				}
			} else if (viewId == R.id.pause) {
        		// Pause the currently playing track
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
        		// Stop the currently playing track
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
        		// Previous and next go through the service only when it plays the shown list;
        		// otherwise the shown list's own selection moves and all rows are redrawn.
        		if (isPlayingCurrentPlaylist()) {
        			startService(new Intent(audioService.getRewindAction(),
							null, this, audioService.getClass()));
        		} else if (playlist != null) {
        			playlist.previous();
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
        		} else {
    	        	Toast.makeText(Radio65082.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
			} else if (viewId == R.id.next) {
        		if (isPlayingCurrentPlaylist()) {
        			startService(new Intent(audioService.getSkipAction(),
							null, this, audioService.getClass()));
        		} else if (playlist != null) {
        			playlist.next(Playlist.AdvanceReason.MANUAL);
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
        		} else {
    	        	Toast.makeText(Radio65082.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
				// mode counts as OFF, so the first tap gives ONE_TRACK.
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

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the row position, which
		// onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with telephony, matching the check in
			// setRingtone.
			if (ringtoneEnabled && hasTelephony()) {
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
			// Download, queue, cancel, priority and delete entries are offered only for items that
			// are not streams.
			if (item != null && !item.type.isStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download);
				menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// A negative position means no track, so nothing plays and nothing is logged.
		if (position < 0) {
			// No track at this position
			return;
		}
		playTrack(position);
		Analytics.logEvent("Radio", "Play", "Radio65082");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// An item id of -1 carries no row position, so it goes to the base class.
		if (itemId != -1) {
			final int groupId = item.getGroupId();
			Intent intent = null;
			switch (groupId) {
			case 1:
				// Groups 1 to 3 are the pending ringtone types; without the write-settings
				// permission the system settings screen is opened first, and onActivityResult
				// continues the flow.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						// The item id is the row position given in onCreateTrackContextMenu.
						AudioItem musicItem = playlist.getItem(itemId);
						if (musicItem != null) {
							String body = describeNowPlaying(musicItem);
							// A track that yields no description is shared as listening to this
							// app, by name.
							if (body.length() == 0) {
								// Empty string means your own app
								body = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoKey));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, body);
						} else {
							Toast.makeText(Radio65082.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio65082.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						// Let's start the selected share intent
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Track info
				if (playlist != null) {
					// The item is stored before showDialog(3) because onPrepareDialog reads
					// trackInfoItem to start the lookup.
					AudioItem musicItem = playlist.getItem(itemId);
					if (musicItem != null) {
						trackInfoItem = musicItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem musicItem = playlist.getItem(itemId);
					if (musicItem != null && musicItem.isDownloadable() && !musicItem.type.isLiveStream()) {
						// Two codes from RequestCodes.next keep the play and load PendingIntents
						// from replacing each other.
						int requestId = RequestCodes.next();
						Playlist currentList = playlist;
						String title = musicItem.title;
						Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
						// The play intent carries the playlist id, the manager's action prefix,
						// and the title when present.
						if (currentList != null) {
							playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentList.id);
						}
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
								Radio65082_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
						}
						// The wrapped load intent lets whoever fires the play intent reload the
						// saved playlist file.
						Intent loadIntent = Radio65082_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// The play request is wrapped so the cache service can start playback once
						// the download completes.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes as a DOWNLOAD intent with AUTOPLAY true and the wrapped play
							// intent.
							if (audioCacheService != null) {
								audioCacheService.download(musicItem.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
										musicItem.uri);
								intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(intent);
							}
							Analytics.logEvent("Radio", "Play", "Radio65082");
						} else {
							Toast.makeText(Radio65082.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download only
				if (playlist != null) {
					AudioItem musicItem = playlist.getItem(itemId);
					if (musicItem != null && musicItem.isDownloadable() && !musicItem.type.isLiveStream()) {
						// Queuing only: the bound service queues directly; otherwise a DOWNLOAD
						// intent goes with AUTOPLAY false.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(musicItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
									musicItem.uri);
							intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Remove from cache
				if (playlist != null && audioCacheService != null) {
					// Cancelling needs a bound cache service, as no intent is sent otherwise.
					AudioItem musicItem = playlist.getItem(itemId);
					if (musicItem != null) {
						audioCacheService.cancelDownload(musicItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Play from cache
				playTrack(itemId);
				Analytics.logEvent("Radio", "Play", "Radio65082");
				break;
			case 16:
				// Pause the currently playing track
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId)) {
					// Pause and stop act only when the row is the current item of the list the
					// service is playing.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop the currently playing track
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Stop download/dequeue
				if (audioService != null && playlist != null) {
					// The current row is stopped first and then given priority 0; another row only
					// has its priority set, and the list is redrawn when either ran.
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stop();
						if (audioCacheService != null) {
							audioCacheService.setPriority(
									playlist.getUri(itemId),
									0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPriority(
								playlist.getUri(itemId),
								0);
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
			case 19:
				// Delete from cache
				if (playlist != null) {
					AudioItem musicItem = playlist.getItem(itemId);
					if (musicItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(musicItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
									musicItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups go to the base class; known ones report handled even when nothing
				// could be done.
				return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The share item is kept and pinned with an icon when shareMenuShown, otherwise removed.
    	MenuInflater menuInflater = getMenuInflater();
    	menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

    	// The refresh item is kept only when needRefreshAction; a spinner requested before the
    	// menu existed is started now.
    	if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
    	} else {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
    	}

    	return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt by expansion.
				saveListState();
				expandPlaylist();
				handled = true;

				Analytics.logEvent("Radio", "Refresh", "Radio65082");
				break;
			case R.id.share:
				String bodyText = "";

				// With a track on the service, the text is its now-playing text, unless that is
				// the no_track string, plus the uri of a remote item; otherwise the shown list's
				// current item is described.
				if (audioService != null && audioService.hasTrack()) {
					// There is a current playlist track that is playing/paused
					String statusText = audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0 &&
							!statusText.equals(getString(R.string.no_track))) {
						bodyText = getString(R.string.listening_to, statusText);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
						if (bodyText.length() > 0) {
							bodyText += " ";
						}
						bodyText += nowPlayingItem.uri;
					}
				} else {
					// getCurrentIndex of -1 means no selection, so bodyText stays empty and the
					// app-name fallback below applies.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem selectedItem = playlist.getCurrentItem();
						bodyText = describeNowPlaying(selectedItem);
					}
				}

				// Empty text falls back to listening to this app, by name.
				if (bodyText.length() == 0) {
					// Empty string means your own app
					String appName = AppInfo.getAppName(this, appInfoKey);
					bodyText = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, bodyText);
				startActivity(intent);
				handled = true;
				break;
            case R.id.shuffle_mode_off:
				// The shuffle and repeat menu items set the mode without a toast; the shuffle ones
				// leave handled false, so the item also reaches the base class.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
            case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
            case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
            case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
            case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
            case R.id.goto_current_track:
				// This item only shows the no_current_track toast.
				Toast.makeText(Radio65082.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
        	case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
        		}
				handled = true;
        		break;
        }

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
    }

    ///////////////////////////////////////////////////////////////
    // Broadcast Receivers
    ///////////////////////////////////////////////////////////////
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both results from SetRingtoneService are recognised, and neither changes the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to update
			}
		}
    }
    
	/**
	 * Turns the playlist manager's results into a new shown list, restarts the spinner handling
	 * and hands the new list to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        	if ("com.mivorio.dev127586.app330167.Radio65082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old shown list before it is replaced; it is also true when
                // the service has no playlist.
                boolean audioIsOnList = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
				// The saved repeat and shuffle choices are applied to the loaded list.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Radio65082_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's playing item is located in the new list before updateList
					// draws it, so the right row shows as current.
					syncServicePlaylist(playlist);
                    updateList();

					// A loaded list is written back to the saved file through the manager.
					savePlaylistToFile();
					if (audioIsOnList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
				}
			} else if ("com.mivorio.dev127586.app330167.Radio65082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev127586.app330167.Radio65082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioIsOnList = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Radio65082_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					// An expanded list gets the same steps as a loaded one except the save, which
					// the expand request already asks the manager to do.
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
                    updateList();
					if (audioIsOnList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops after expansion even if the manager returned no list.
				stopRefreshProgress();
			} else if ("com.mivorio.dev127586.app330167.Radio65082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore
			} else if ("com.mivorio.dev127586.app330167.Radio65082.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; other statuses are ignored.
                String saveStatus = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (saveStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(saveStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
	 * Reflects the service's state, position, now-playing text and errors in the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays a different list.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						// Preparing shows the service's text, swaps in the pause button, stops
						// blinking and resets the seek bar and time to 0:00.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (timeCurrentView != null) {
							if (blinkTimer != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						if (timeCurrentView != null) {
							if (blinkTimer != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						// Paused shows the play button and starts the time blinking.
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						// Stopped finds the seek bar if needed, resets it and the time, and blanks
						// the title unless it already shows no_track: statusText "Song" becomes
						// "", while no_track stays.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (timeCurrentView != null) {
							if (blinkTimer != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// The list is redrawn after every state change so row states follow the
						// service.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// In case we need to show the newly playing track etc.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position counts as 0 and is shown through TimeFormatter.
				int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped and the title is not
				// no_track, new text is blanked, so the stopped title stays empty.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

    ///////////////////////////////////////////////////////////////
    // Helper methods
    ///////////////////////////////////////////////////////////////

	private void updatePlayButtons(boolean showPauseButton) {
		// The pause button shows only when asked for and the service plays the shown list;
		// otherwise play shows. The stop button is not touched.
		boolean displayStopControl = (showPauseButton && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (displayStopControl) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (displayStopControl) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void loadPlaylist(long maxAge) {
		// The manager answers a LOAD with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved
		// copy within maxAge milliseconds is found.
		Intent serviceIntent = new Intent("com.mivorio.dev127586.app330167.Radio65082.PlaylistManager.action.LOAD",
				null, this, Radio65082_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		serviceIntent.putExtra(
				"com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clears the lookup at once, then posts the UI work to the main thread: dialog 3 is
		// removed, the fields filled, scrolling reset and dialog 2 shown.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/** Forgets the lookup that has finished, as showTrackInfo does. */
	void resetTrackInfo() {
		// Lets a finished lookup be forgotten without showing the dialog.
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** The track info view shows from its top. */
	void refreshTrackInfoView() {
		// Resets the track info scroll offset to the top.
		trackInfoScrollY = 0;
	}

	/** The track info dialog is built afresh for the track. */
	void prepareTrackDialog() {
		// Removes dialog 2 so its next showDialog builds a new one.
		removeDialog(2);
	}

	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		// Real stream info adds the song title and a five-line status block; null or
		// StreamInfo.empty() leaves only the item title and an empty status, which hides that
		// section.
		if (info != null && info != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			// Title "Station" with song "Tune" gives "Station", two line separators, then "Tune";
			// an empty song title gives "Station" alone.
			trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + newLine + newLine + info.getSongTitle()) : item.title;
			// The status line picks online for a non-zero status and offline for zero, followed by
			// listener, peak, maximum and bitrate lines.
			shoutcastText =
					getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always emptied for these tracks, so their sections are
		// hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void syncServicePlaylist(Playlist newList) {
		// Moves the service's playing position and state into newList and then hands newList to
		// the service; it returns early, leaving the service untouched, when the service plays a
		// list unrelated to both lists.
		if (audioService != null && newList != null) {
			Playlist previousList = audioService.getPlaylist();
			if (previousList != null) {
				Playlist.prepare();
				// A previous list that matches the shown list skips the index lookup, and only the
				// playback state is copied.
				if (!previousList.matches(playlist)) {
					if (!previousList.isSameAs(newList)) {
						// The service is playing a list unrelated to the one we've just loaded
						return;
					}
					// The service's own index is kept when its item is the playing one; otherwise
					// the playing item is looked up in newList, first as an item and then by uri.
					int index = previousList.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(previousList.getItem(index), audioService.getCurrentItem())) {
						// Try to look up the currently playing item in the newly loaded list
						AudioItem currentPlayingItem = audioService.getCurrentItem();
						if (currentPlayingItem != null) {
							// For example, a new list holding the playing uri at index 4 as a
							// different object gives indexOf -1, and indexOfUri then gives 4.
							index = newList.indexOf(currentPlayingItem);
							if (index == -1) {
								// Look up the track by its URL instead
								index = newList.indexOfUri(currentPlayingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newList's own current index.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}

				// Sync with the service by copying its current playback state
				newList.playerState = audioService.getState();
			}

			// Also runs when the service had no playlist, so it then adopts newList.
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Priority: the saved "PLAYLIST_MODE" preference, then the shown list's mode, then the
		// service's, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPrefs = getPrefs();
		String modeName = sharedPrefs != null ? sharedPrefs.getString("PLAYLIST_MODE", null) : null;
		// The stored name must be a ShuffleMode constant, as valueOf parses it.
		if (modeName != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				// The current playlist can give us the shuffle mode
				shuffleMode = playlist.shuffleMode;
			} else {
				// Ask the audio service for the shuffle mode
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage) {
		// We must save the option in various locations...
		if (playlist != null) {
			// Every copy of the mode is updated so the shown list, the playing list and the next
			// launch agree.
			playlist.shuffleMode = shuffleMode; // ...on the displayed playlist...
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			// ...on the audio service's playlist if there is one...
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// commit writes synchronously, so getShuffleMode sees the new mode at once.
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedEditor = sharedPrefs.edit();
			if (sharedEditor != null) {
				// ...and preferences for the next time.
				String modeName = shuffleMode.name();
				sharedEditor.putString("PLAYLIST_MODE", modeName);
				sharedEditor.commit();
			}
		}

		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
		// We must save the option in various locations...
		if (audioService != null) {
			// ...on the audio service...
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			// ...on the displayed playlist...
			playlist.repeatMode = repeatMode;
		}

		// The repeat mode is saved under "REPEAT_MODE", which PlaylistManagerReceiver reads when a
		// list arrives.
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedEditor = sharedPrefs.edit();
			if (sharedEditor != null) {
				// ...and preferences for the next time.
				String modeName = repeatMode.name();
				sharedEditor.putString("REPEAT_MODE", modeName);
				sharedEditor.commit();
			}
		}

		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}

	private void restoreListPosition() {
		// Reads the scroll index from this activity's own preferences, not the shared getPrefs
		// file; 0 when unsaved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION, as when no row is fully visible, is stored as 0.
			int curVal = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (curVal == RecyclerView.NO_POSITION) {
				curVal = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", curVal);

					if (playlist != null) {
						// The playback state name and current index are saved alongside the scroll
						// index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even without a title view, so the text can still be saved.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused so quick messages replace each other instead of queueing; null
            // or empty text is ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	private void setTimeText(String text) {
		// The time view is found on first use and cached until onStop's cleanup.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	// Start playing the track
	private void playTrack(int pos) {
        // The index is set first so the list the service receives has the track selected.
        if (playlist != null) {
			playlist.setCurrentIndex(pos);
        }

		// The item comes from the adapter; without an adapter or a bound service nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(pos);
		}

		// Select the new track and start playing it
		if (audioItem != null && audioService != null) {
			// The service gets the shown list, the player type and autoplay off before the play
			// action is started.
			audioService.setPlaylist(playlist);
    		audioService.playerType = 3;
    		audioService.setAutoPlay(false);
    		Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
    		serviceIntent.putExtra(
    				"com.mivorio.dev127586.app330167.extra.TRACK_INDEX", pos);
			startService(serviceIntent);

			// Clearing the cached title view makes updateNowPlaying set the title again.
			trackTitleView = null;
			// If the service is not bound yet, the play intent is reused to bind; otherwise the
			// controls are updated at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				// Player is already running so let's set it up with controls
				updateNowPlaying();
			}
		}
    }

	private SharedPreferences getPrefs() {
		// Holds the shuffle and repeat choices, apart from the per-activity preferences used for
		// list position.
		return getSharedPreferences(
                "com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
	}

	private void expandPlaylist() {
		// Goes to the manager through the application context.
		Intent serviceIntent = new Intent("com.mivorio.dev127586.app330167.Radio65082.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Radio65082_PlaylistManager.class);

		// The manager's current playlist is replaced with an empty skeleton carrying the name,
		// modes and owner before the resource ids are sent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio65082/radio_playlist_9";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio65082_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra(
				"com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio65082_track_files);
		serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio65082_track_titles);
		serviceIntent.putExtra(
				"com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio65082_track_descriptions);
		serviceIntent.putExtra(
				"com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio65082_track_types);
		serviceIntent.putExtra(
				"com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		// Asks the manager to save the expanded list to the same file that loadPlaylist reads.
		serviceIntent.putExtra(
				"com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		startRefreshProgress();
	}

	void showPermissionDialog(String rationale, final DialogInterface.OnClickListener onClickListener,
							  final DialogInterface.OnCancelListener onCancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button value.
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void requestWriteSettingsPermission(final int type, final int index) {
		// The request is stored first so onActivityResult can carry it on after the settings
		// screen.
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button opens the settings screen; negative falls
                        // through to default and clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is opened for this app's package.
								intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
								startActivityForResult(intent, WRITE_SETTINGS_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Don't request the permission because the user rejected it.
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
				new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog drops the pending request as a refusal would.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
	}

	boolean canWriteSettings() {
		// The write-settings permission exists only from Android M onward; earlier versions always
		// allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Request code for the write-settings screen, checked only in onActivityResult.
	 */
	protected static final int WRITE_SETTINGS_CODE = 50;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored; the permission is checked directly with canWriteSettings.
		switch (requestCode) {
			case WRITE_SETTINGS_CODE:
				// If writing is now allowed, the pending request continues to the
				// storage-permission step.
				if (canWriteSettings()) {
					// Permission granted
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						// This step sets the pending values again and may wait for a second
						// permission answer.
						setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					// Permission not granted
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		// The base class still receives every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request codes 1 to 3 are the ringtone types, as setRingtoneWithPermission uses the
		// type as the request code.
		switch (requestCode) {
			case 1:
				// Only a first result of PERMISSION_GRANTED sets the sound, using the pending
				// track index.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after any result, including codes handled by the base
		// class.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	void setRingtoneWithPermission(final int type, final int index) {
		// Stored first because the rationale dialog's listener reads pendingRingtoneType as its
		// request code.
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		// Without storage permission, a rationale dialog or a direct request follows; with it, the
		// sound is set now.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// once the user accepts it.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code is read from pendingRingtoneType at click
                                    // time.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
										ActivityCompat.requestPermissions(
												Radio65082.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Don't request the permission because the user rejected it.
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
						new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
				// No explanation needed, we can request the permission.
				// The request code is the ringtone type.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
        } else {
            // Permission has already been granted
            switch (type) {
                // Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; for
                // example type 2 and index 5 call setRingtone(5, TYPE_NOTIFICATION).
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

			// Nothing is pending once the sound has been requested.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
        }
	}

	private void startRefreshProgress() {
		// With the menu item present the spinner shows now; otherwise the flag defers it to
		// onCreateOptionsMenu.
		boolean startAfter = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startAfter = true;
		}
		startProgressWhenReady = startAfter;
	}

	private void stopRefreshProgress() {
		// Collapses the spinner if shown and cancels any deferred start.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private boolean isNewUrl(String url) {
		// A null url is never new, so it is not fetched and gets empty stream info.
		return url != null && !url.equals(lastBadUrl);
	}

	private void updateNowPlaying() {
		// Only when the service plays the shown list; with a track the time comes from its
		// position, and -1 shows as 0:00.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is set only when no title view is cached, which playTrack and onStop
				// bring about by clearing it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// The service's position is turned into elapsed text for the time view.
				int position = audioService.getPosition();
				String elapsedText =
						(position != -1) ? TimeFormatter.format(position) : "0:00";
				setTimeText(elapsedText);

				// Delay to get the time display going, if necessary
				if (audioService.isPlaying() && timeCurrentView != null) {
					// While playing, progressUpdater is scheduled in 1000 ms to keep the time
					// moving.
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				String elapsedText = "0:00";
				setTimeText(elapsedText);
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	private Runnable progressUpdater = new Runnable() {
		// Refreshes the time, and the seek bar when present, then reposts itself on the same view
		// after 1000 ms while the service plays; onStop removes it from both views.
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// A paused or stopped service ends the chain of reposts.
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
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void savePlaylistToFile() {
		// The SAVE request carries only the file name, so the list to save is handed over first.
		Intent serviceIntent = new Intent("com.mivorio.dev127586.app330167.Radio65082.PlaylistManager.action.SAVE",
				null, this, Radio65082_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		// The manager saves whatever is its current playlist, so this must run before
		// startService.
		Radio65082_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void updateList() {
		// onCreate may run before the recycler exists.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later lists replace its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio65082));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll position saved in preferences is restored after each new list.
		restoreListPosition();

		// A fresh sync pass replaces any running one so records match the new list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();

		// There may be a request to play an item from the playlist
		if (playlist != null && audioService != null) {
			// Consumes the request only when the service is bound; otherwise it stays for
			// onServiceConnected to act on.
			if (autoPlayTrack >= 0) {
				boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());

				// Play if the service is stopped, or paused on another list
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingSameList)) {
					playTrack(autoPlayTrack);
				}

				// Cleared even if nothing played, so the request is acted on once.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());

				// Play if the service is stopped, or paused on another list
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingSameList)) {
					playTrack(0);
				}
			} else {
				// Without any request there is nothing to clear.
				return;
			}

			// Reached after either request, so a track request also cancels first-track autoplay.
			autoPlayFirst = false;
		}
	}

	@Override
	protected void onRestart() {
		// Runs when the activity returns from being stopped, before onStart.
		super.onRestart();

		// Only expandable lists are refreshed here; a non-expandable list is kept as built in
		// onCreate.
		if (playlistExpandable) {
			AdHelper.refresh();

			// See if playlist file needs to be expanded or loaded
			PlaylistStatus status = Radio65082_PlaylistManager.readStatus(this);
			// EXPANDED rebuilds from resources, SAVED reloads a copy at most 24 hours old, and
			// other statuses do nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onStart() {
		// The player type is read again on each start.
		super.onStart();

		// Remember which player we last used
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together once per start; serviceBinding stops a second bind
		// while the first is pending.
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent(
                        "com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
				// The START intent carries player type 3, the value used on every other path here.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				// The cache service is bound in the same step, and onStop unbinds it on the same
				// flag.
				bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
						AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			}
		}

        // Each receiver is registered once per start through the local manager, so it only hears
        // broadcasts sent within this app.
        if (audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
        	filter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
        	filter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
        	// CATEGORY_DEFAULT is part of each filter, so only broadcasts that match it reach
        	// these receivers.
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null) {
        		broadcastManager.registerReceiver(audioServiceReceiver, filter);
        	}
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev127586.app330167.Radio65082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio65082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio65082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio65082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio65082.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls in case the service is still bound from before.
        updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio65082_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		// The sync pass is cancelled so it cannot redraw a stopped screen.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The bind flag is captured before reset, so the cache connection bound together with the
		// player is released even if its callback has not arrived.
		boolean binding = serviceBinding;
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unbinds the cache connection when it is bound or a bind was pending.
		if (cacheBound || binding) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

        // Receivers are removed and nulled so onStart registers fresh ones.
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

        // The progress updates and the blinking start again through onStart and the service
        // connection.
        if (timeCurrentView != null) {
        	// Progress reposts and blinking are halted, and the time view is left visible.
        	timeCurrentView.removeCallbacks(progressUpdater);
        	timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null) {
        	seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
        	blinkTimer.stop();
        }

        // The cached title view and seek bar are dropped, and later code looks them up again.
        trackTitleView = null;
        seekBar = null;

		// The spinner is collapsed, and any deferred start is cancelled.
		stopRefreshProgress();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is underway; onPause clears it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
    public void onDelayedAdLoad() {
		// After the base class's delayed load, the content ad view is loaded again.
		super.onDelayedAdLoad();

		// Make sure the content ad view is properly loaded and its visibility is managed
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad helper manages the content ad layout's visibility.
		AdHelper.loadAd(this, contentAdLayout);
    }
}
