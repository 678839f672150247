/*
 * Shows a list of radio streams and tracks with play, pause and stop controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. onCreate either
 * builds the playlist at once from resource arrays or asks Radio53456_PlaylistManager to load or
 * expand it; that result returns as a local broadcast that PlaylistManagerReceiver installs
 * through setupList. onStart binds both services and registers three receivers, and onStop undoes
 * each of these. Track details use two dialogs: id 3 shows progress while a task fetches them,
 * then showTrackInfo fills the fields and shows id 2.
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
import android.support.annotation.Nullable;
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
 * Handles its own control buttons and, through PlaylistAdapter, row clicks and row context menus;
 * both adapter callbacks pass a playlist index.
 */
public class Radio53456 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Gates the Analytics.logEvent calls made on play, refresh and download-and-play.
	 */
	private static boolean enabled = true;
	private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

	/**
	 * One file name is passed to the playlist manager for LOAD, SAVE and EXPAND, so all three work
	 * on the same stored playlist.
	 */
	private static final String PLAYLIST_NAME = "Radio53456_playlist.json";
	/**
	 * Set on the cache service in cacheConnection once it connects, next to a separate index file
	 * name.
	 */
	private static final String CACHE_NAME = "Radio53456_cache.dat";
	/**
	 * Preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the list scroll position goes to
	 * getPreferences instead, which is a different per-activity file.
	 */
	private static final String MY_PREFS_NAME = "com.mivorio.dev127586.app330167.AudioActivity";
	/**
	 * When true, updateNowPlaying, the POSITION_CHANGED handler and progressRunnable keep the time
	 * label current even when no seek bar is found, and applyTheme also tints the stop icon.
	 */
	private static final boolean SHOW_AUDIO_POSITION = true;
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; GETTING_TRACK_INFO holds the item
	 * whose info fetch was under way, LAST_BAD7_HTML holds lastBadUrl.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * -1 means not read yet; onCreate fills it from AppInfo.getAccentColor, and the share paths
	 * pass it to AppInfo.getAppName.
	 */
	int appColor = -1;
	private int toolbarColor;
	/**
	 * pendingType and pendingIndex carry a sound request across the permission dialogs and
	 * screens: type 1 is ringtone, 2 notification, 3 alarm, matching the context menu group ids
	 * and the permission request codes. -1 in both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the play, pause and stop icons and colour of the title and time text; applyTheme
	 * replaces this default.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Last text put in the title label, even when the view was not found. It is saved in the
	 * bundle, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track
	 * string.
	 */
	private String statusText;
	/**
	 * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
	 * runs. onStart binds only when both are false, and onStop unbinds when either is true, then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set in cacheConnection; onStop also unbinds the cache when only serviceBinding was set,
	 * because both binds are made together.
	 */
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * These flags decide which sound and share entries onCreateTrackContextMenu adds, and
	 * onContextItemSelected checks them again. With these values only share is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;
	/**
	 * True when the resource arrays need expanding through the playlist manager. In that case
	 * onStop saves the list, and onRestart reloads or expands it again.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and also when refreshNeeded was false. startProgress
	 * and stopProgress expand or collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when startProgress runs before refreshItem exists; onCreateOptionsMenu then starts the
	 * spinner, and the flag is saved across recreation.
	 */
	private boolean progressActive;
	private boolean refreshNeeded;
	private boolean blinkVisible = false;
	private Radio53456.CacheSyncTask cacheSyncTask;
	/**
	 * True only on a fresh launch that did not come from the notification. setupList or
	 * onServiceConnected, whichever first has both a playlist and the service, plays track 0 and
	 * clears it.
	 */
	private boolean startPlayback;
	private boolean retainingInstance;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView timeView;
	/**
	 * Local playlist shown by the adapter. onServiceConnected can replace it with the service's
	 * own instance, and PlaylistManagerReceiver with the loaded or expanded one.
	 */
	private Playlist playlist;
	private View trackInfoView;
	/**
	 * True while the info dialog (id 2) is up. onCreate restores it, and a restored true makes the
	 * stored playlist load with a max age of 0.
	 */
	boolean showingTrackInfo;
	private TrackInfoLoader trackInfoLoader;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog. onSaveInstanceState reads it from the live view, and
	 * onPrepareDialog applies it after the text is set.
	 */
	int trackInfoScrollY;
	/** The item being loaded */
	AudioItem trackInfoItem;
	/** Current track info task */
	TrackInfoTask trackInfoTask;
	/**
	 * Read by isNewUrl: a live stream whose uri equals this value skips the status fetch and shows
	 * empty stream info. Being volatile, a write on any thread is seen by the next read.
	 */
	volatile String lastBadUrl;

	// Called by the track info callbacks (Radio53456InfoCallback, Radio53456ShowInfoRunnable) as they show the info: the fetch is over.
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// The new info shows from its top.
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// The panel is the info dialog, which showDialog fills.
	void showTrackInfoPanel() {
	}
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh launch, or -1. It takes precedence over
	 * startPlayback and is reset to -1 after its first use.
	 */
	private int autoPlayTrack = -1;
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Created while the activity is constructed on the main thread, so the posted dialog changes
	 * run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Example: title "Song", album "A", artist "B" and year "1999" give "Song (A, B, 1999)". With
	 * only the artist and year it gives "Song (B, 1999)". A remote item has its uri added after a
	 * space. A missing title falls back to the uri alone. A non-empty result is wrapped in the
	 * listening_to string; an empty one stays empty, so callers fall back to the app name.
	 */
	private String describeItem(@Nullable AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				boolean hasDescription = item.isRemote();
				if (hasDescription) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				result = title;
			} else {
				String fileOrUri = item.uri;
				if (fileOrUri != null && fileOrUri.length() > 0) {
					result = item.uri;
				}
			}
		}
		if (result.length() > 0) {
			result = getString(R.string.listening_to, result);
		}
		return result;
	}

	/**
	 * Calls setSound at once when storage write is granted. Otherwise it asks for that permission,
	 * through a rationale dialog first when the platform says one is due, and the answer returns
	 * in onRequestPermissionsResult. The pending pair is cleared on every path that ends the
	 * request.
	 */
	private void checkSoundPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// The sound type is used as the request code, so
										// onRequestPermissionsResult maps codes 1, 2 and 3 back to
										// ringtone, notification and alarm.
										ActivityCompat.requestPermissions(Radio53456.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Maps the menu type to its RingtoneManager constant; an unknown type does nothing and
			// just clears the pending pair.
			switch (type) {
				case 1:
					setSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 * maxAge goes in the MAX_AGE_MILLISECS extra: onCreate and onRestart pass 24*60*60*1000 =
	 * 86,400,000 for a day, and onCreate passes 0 after a restore with track info showing.
	 */
	private void loadPlaylist(long maxAge) {
		Intent listIntent = new Intent("com.mivorio.dev127586.app330167.Radio53456.PlaylistManager.action.LOAD",
				null, this, Radio53456_PlaylistManager.class);
		listIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		listIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(listIntent);
	}

	/**
	 * Ends the fetch, then on the handler swaps the progress dialog (3) for the info dialog (2).
	 * Album, artist and year are cleared, so only the title, stream status and description can
	 * show from here.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo
			streamInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
					// StreamInfo.empty() is compared by reference, so only that shared instance
					// counts as no info. A status object adds two line separators and the song
					// title to the title, and builds five lines: online or offline, current and
					// unique listeners, peak, maximum and bitrate.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String nl = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = trackInfoTitle + nl + nl + streamInfo.getSongTitle();
						}
						// Any non-zero status is shown as online and 0 as offline.
						trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast += nl + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
						trackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						trackInfoShoutcast += nl + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						trackInfoShoutcast += nl + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null uri and for the uri held in lastBadUrl. onPrepareDialog uses it to choose
	 * between a status fetch and showing empty info.
	 */
	private boolean isNewUrl(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * False while the cache service is unbound or the name is empty; otherwise it checks the
	 * service's path for that name on disk. CacheSyncTask calls it from its background thread.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio53456_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Saves the info fields, the in-flight item and the menu and status flags that onCreate reads
	 * back. The scroll offset is written only while the dialog and its view exist; otherwise
	 * onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD7_HTML, lastBadUrl);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		// These literal keys must match the getBoolean and getString calls in onCreate.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Inflates the radio controls, wires the buttons and list, restores saved state, then picks
	 * the playlist path. If the manager is idle, an expandable list is loaded from storage and a
	 * fixed list is built now from the resource arrays. If the manager is busy, only the spinner
	 * starts, and only while it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio53456_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id that the inflated layout root declares instead of replacing it.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up once and cached; updateControls repeats the lookup if one is
		// still null.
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

		// For the content list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appColor == -1) {
			appColor = AppInfo.getAccentColor(this);
		}

		boolean shownTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			// Set when the info dialog was up or its fetch was running before recreation; either
			// case loads the stored playlist with a max age of 0.
			shownTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString(LAST_BAD7_HTML);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				shownTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The extra is read only on a fresh launch, so a recreated activity does not replay
			// the requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		startPlayback = (savedInstanceState == null && !fromNotification);

		if (!Radio53456_PlaylistManager.isLoadingOrExpanding(this)) {
			// The type and file arrays decide whether the manager must expand the list; both the
			// flag and refreshNeeded drive the refresh menu item.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio53456_track_types, R.array.Radio53456_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Load the saved playlist from device storage
				loadPlaylist(showingTrackInfo || shownTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// A fixed list is built and shown at once. Shuffle comes from the saved
				// preference, repeat starts OFF, and the name and modes match what expandPlaylist
				// uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio53456/radio_playlist_4";
				expander = expander
						.addTracks(Radio53456.this, R.array.Radio53456_track_files, R.array.Radio53456_track_titles,
								R.array.Radio53456_track_descriptions, R.array.Radio53456_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = Radio53456.this.getClass().getName();
				playlist = expander.build();
				setupList();
			}
		} else {
			// Playlist expanding
			if (savedInstanceState == null) {
				// Only on a fresh launch, because a restored bundle already supplied refreshNeeded
				// and playlistExpandable.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio53456_track_types, R.array.Radio53456_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio53456_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch colour yet, so icons take the toolbar theme's text colour;
		// onToolbarSwatchReady calls it again later.
		applyTheme(-1);

	}

	/**
	 * With shareEnabled, share is shown as a permanent toolbar action. Refresh stays only when
	 * refreshNeeded; if an expand started before the menu existed, progressActive starts the
	 * spinner now that refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Handled items return true here. The shuffle entries return false after applying the mode, so
	 * they also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// No lookup is done; this entry always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode sm1 = Playlist.ShuffleMode.SHUFFLE;
				setShuffle(sm1, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode sm2 = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffle(sm2, null);
				result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode rm = Playlist.RepeatMode.ONE_TRACK;
					setRepeat(rm, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS;
					setRepeat(rm, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
					setRepeat(rm, null);
					result = true;
				} else {
					result = false;
				}
				break;
			// Saves the scroll position before expanding, so setupList can scroll back to it when
			// the expanded list arrives.
			case R.id.refresh:
				saveScroll();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				if (enabled) Analytics.logEvent("Radio", "Refresh", "Radio53456" );
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			// Prefers the service's now-playing text when it has a track, skipping the no_track
			// placeholder, and adds the uri for remote items. Without a track it describes the
			// playlist's current item. If both give nothing, the text becomes listening_to with
			// the app name.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item2.uri;
					}
				} else {
					if (playlist != null) {
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							text = describeItem(audioItem);
						}
					}
				}
				if (text.length() == 0) {
					String appName = AppInfo.getAppName(this, appColor);
					text = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				result = true;
				break;
			}
			default:
				result = false;
		}

		if (result) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * -1 means no swatch: the controls background stays as it was, and textColor is still passed
	 * on, where -1 again falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound types from checkSoundPermission, and a denial or an empty result
	 * does nothing. The pending pair is cleared for every code, including codes handed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Binds the audio and cache services together, unless a binding is already live or in
	 * progress. Each receiver is registered only when its field is null, and onStop unregisters it
	 * and clears the field, so every start registers each receiver once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Context context = this;
		playerType = PodcastPreferences.getPlayerType(context);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, context, AudioService.class);
			intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
			// PLAYER_TYPE 3 is the value this screen sends with every play request.
			// BIND_AUTO_CREATE creates the service if it is not running.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, context,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register listeners for audio service, ringtone and playlist manager broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.mivorio.dev127586.app330167.Radio53456.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev127586.app330167.Radio53456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev127586.app330167.Radio53456.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev127586.app330167.Radio53456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev127586.app330167.Radio53456.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

			// On a first start audioService is still null, so this does nothing;
			// onServiceConnected calls it again once the service is bound.
			updateNowPlaying();

	}

	/**
	 * The intent carries only the file name, so the playlist is handed to the manager through
	 * setCurrentPlaylist before the SAVE action starts.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.mivorio.dev127586.app330167.Radio53456.PlaylistManager.action.SAVE",
				null, this, Radio53456_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		Radio53456_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is not saved while the manager is still saving or expanding.
		if (playlistExpandable && !Radio53456_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Read before the flags are cleared: a bind that has not connected yet left cacheBound
		// false, but the cache connection must still be unbound.
		boolean wasBinding = serviceBinding;
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || wasBinding) {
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
		// The progress runnable and the blink timer start again from onStart and the service
		// connection.
		if (timeView != null) {
			timeView.removeCallbacks(progressRunnable);
			// Shown again because the blink may have left the time label hidden.
			timeView.setVisibility(View.VISIBLE);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// Clearing titleView makes the next updateNowPlaying write the service's now-playing text
		// into the title after it looks the view up again.
		titleView = null;
		seekBar = null;
		stopProgress();
	}

	/**
	 * Cancels a running info fetch, so no callback acts on this instance after it is destroyed.
	 */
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
		// Stores the first fully visible row so restoreScroll can return to it.
		saveScroll();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 50 is the request code of the write-settings screen opened by requestWriteSettings. If
	 * permission was granted, the pending sound request runs again through checkSoundPermission,
	 * which next checks storage; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					checkSoundPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the manager's stored status: EXPANDED starts a new expand, and SAVED reloads the file
	 * with a max age of one day. Other states leave the current list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio53456_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	/**
	 * Play, pause and stop go to the bound service as intents and do nothing while it is unbound.
	 * Prev and next move the service when it plays this list; otherwise they move only the local
	 * cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the index sent is 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					if (enabled) Analytics.logEvent("Radio", "Play", "Radio53456");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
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
				if (isPlayingThisPlaylist() && audioService != null) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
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
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved
				// preference.
				Playlist.ShuffleMode sm = getShuffleMode();
				if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
					sm = Playlist.ShuffleMode.SHUFFLE;
					setShuffle(sm, getString(R.string.audio_shuffle_is_on));
				} else {
					sm = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffle(sm, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist or no
				// mode it counts as OFF, so the next mode is ONE_TRACK.
				Playlist.RepeatMode rm = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (rm) {
					case OFF:
						rm = Playlist.RepeatMode.ONE_TRACK;
						setRepeat(rm, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						rm = Playlist.RepeatMode.ALL_TRACKS;
						setRepeat(rm, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						rm = Playlist.RepeatMode.OFF;
						setRepeat(rm, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and for a ringtone that the device has phone hardware. It then starts
	 * SetRingtoneService with the item, folder and type, and each failed check shows a toast.
	 */
	private void setSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Compares the local list with the service's list through isSameAs; false while either one is
	 * missing.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Does nothing unless the service plays this playlist. While playing it removes pending
	 * progress posts before posting again, so at most one one-second refresh loop runs; a position
	 * of -1 shows 0:00.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					String title = audioService.getNowPlayingText();
					setTitleText(title);
				}
				if (SHOW_AUDIO_POSITION) {
					int pos = audioService.getPosition();
					String timeString = pos != -1 ? TimeFormatter.format(pos) : "0:00";
					setTimeText(timeString);
					if (audioService.isPlaying() && timeView != null) {
						timeView.removeCallbacks(progressRunnable);
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				if (SHOW_AUDIO_POSITION) {
					String timeString = "0:00";
					setTimeText(timeString);
				}
			}

			boolean playing = audioService.isPlaying();
			updateControls(playing);

		}
	}

	/**
	 * Looks the view up once and caches it; onStop drops cached views so the next call finds them
	 * again.
	 */
	private void setTimeText(@Nullable String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so the saved state still holds
	 * the latest text.
	 */
	private void setTitleText(@Nullable String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The play and pause buttons swap visibility. They count as playing only when the service
	 * plays this playlist, so another list's playback shows the play button here.
	 */
	private void updateControls(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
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

	/**
	 * -1 takes the toolbar theme's text colour; if that theme is missing, iconColor keeps its
	 * earlier value. tintColor is then derived from the theme's accent, with iconColor as the
	 * fallback.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			iconColor = color;
		}
		tintColor = iconColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(iconColor);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(iconColor);
		}
		// The stop icon is tinted only when the position display is on.
		if (SHOW_AUDIO_POSITION) {
			ImageView stop = (ImageView) findViewById(R.id.stop);
			if (stop != null) {
				stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * If the menu does not exist yet, only progressActive is set, and onCreateOptionsMenu starts
	 * the spinner later.
	 */
	private void startProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	private void stopProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActive = false;
	}

	private static boolean isExternalStorageMounted() {
		// Find state of external storage
		String state = Environment.getExternalStorageState();

		// True if external storage is currently mounted
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false, which
	 * blocks ringtones and hides that menu entry.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 there is no write-settings permission to check, so this returns true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult handles. Declining or cancelling the dialog drops the pending request.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
								startActivityForResult(intent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * No tracks are added to this expander; the track arrays go to the service by resource id, and
	 * the template goes through setCurrentPlaylist. SAVE_AFTER_EXPANDING asks for the result to be
	 * written to PLAYLIST_NAME. The expanded list returns as PLAYLIST_EXPANDED, which stops the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev127586.app330167.Radio53456.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53456_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio53456/radio_playlist_4";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist builtPlaylist = expander.build();
		Radio53456_PlaylistManager.setCurrentPlaylist(builtPlaylist);
		expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53456_track_files);
		expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53456_track_titles);
		expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53456_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53456_track_types);
		expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startProgress();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then restores the
	 * scroll position and restarts the cache check. With the service bound, it may start playback
	 * for autoPlayTrack or startPlayback.
	 */
	private void setupList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter myAdapter =
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio53456);
			recyclerView.setAdapter(myAdapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();

		// Cancels an earlier check so that only the newest task updates the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the playlist and services through this reference on its background
		// thread, so the reference is set before execute.
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();

		if (playlist != null && audioService != null) {
			boolean matched;
			if (autoPlayTrack >= 0) {
				matched = playlist.isSameAs(audioService.getPlaylist());
				// Starts only if the service is stopped, or paused on another list; a paused
				// matching list is left for the user to resume.
				if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPlayback) {
				matched = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
					playTrack(0);
				}
			} else {
				// Nothing was requested, and startPlayback is already false on this path.
				return;
			}
			startPlayback = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to both the local and the service playlist, and commit writes PLAYLIST_MODE
	 * synchronously, so getShuffleMode reads the new value straight away.
	 */
	private void setShuffle(final Playlist.ShuffleMode sm, String message) {
		if (playlist != null) {
			playlist.shuffleMode = sm;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = sm;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", sm.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The saved preference wins, then the local playlist, then the service, then SEQUENTIAL. A
	 * stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode sm = null;
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (storedMode != null) {
			sm = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (sm == null) {
			if (playlist != null) {
				sm = playlist.shuffleMode;
			} else if (audioService != null) {
				sm = audioService.getShuffleMode();
			} else {
				sm = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return sm;
	}

	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int lastIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
	}

	/**
	 * If no row is fully visible, NO_POSITION is stored as 0, so restoreScroll returns to the top.
	 */
	private void saveScroll() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
	 * Moves the cursor, then plays only when the adapter returns an item for the index and the
	 * service is set. If the connection dropped, it binds again with the play intent; otherwise it
	 * refreshes the controls now.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		int trackIndex = index;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes updateNowPlaying put the new track's text into
			// the title.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * the dialog calls onCancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/**
	 * Accepts only the three RingtoneManager types that setSound receives; any other value throws.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return typeName;
	}

	/**
	 * One Toast is kept and its text replaced, so quick shuffle or repeat taps update one message
	 * instead of queueing several.
	 */
	private void showToast(@Nullable String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio53456.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onTrackClick(int trackIndex) {
		// Negative indexes are ignored.
		if (trackIndex < 0) { return; }
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
		if (enabled) { Analytics.logEvent("Radio", "Play", "Radio53456"); }
	}

	/**
	 * The group id selects the action and the item id holds the row index; onContextItemSelected
	 * reads both. Download entries appear only for items whose type is not a stream, and the track
	 * info entry only when the row has an item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && isPhoneDevice()) {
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
		if (audioItem != null && !audioItem.type.isStream()) {
			menu.add(11, index, 0, R.string.audio_context_menu_download);
			menu.add(12, index, 0, R.string.audio_context_menu_queue_download);
			menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			menu.add(18, index, 0, R.string.audio_context_menu_cache_priority);
			menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
		}
	}

	/**
	 * Persisted as REPEAT_MODE; PlaylistManagerReceiver applies the saved value to each loaded or
	 * expanded list.
	 */
	private void setRepeat(final Playlist.RepeatMode rm, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(rm);
		}
		if (playlist != null) {
			playlist.repeatMode = rm;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", rm.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Hands a new list to the service while keeping its place. If the service holds a list that is
	 * not the old local one, that list must match newPlaylist, or this returns and the service
	 * keeps its list. The cursor is copied when the service still points at its current item;
	 * otherwise the item is looked up in newPlaylist by item, then by uri.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied over, so the new list reports the same
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * An item id of -1 is not a row index, so the superclass handles it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts the
			// fetch.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Each sound entry runs the write-settings check first, then the storage permission
			// check inside checkSoundPermission.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkSoundPermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkSoundPermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkSoundPermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
			case 11:
				// Download the track and play it when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate request codes from RequestCodes.next keep the play and load
						// PendingIntents distinct, so one does not replace the other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio53456_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
						}
						Intent loadIntent = Radio53456_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service downloads directly; otherwise a DOWNLOAD
							// intent carries the same autoplay PendingIntent to the service.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							if (enabled) Analytics.logEvent("Radio", "Play", "Radio53456");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Queues the download, through the bound service when there is one or else as a
				// DOWNLOAD intent with AUTOPLAY false.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it this does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				if (enabled) Analytics.logEvent("Radio", "Play", "Radio53456");
				break;
			case 16:
				// Pauses only when the chosen row is the current track of the list the service is
				// playing; the stop branch below has the same check.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// On the current playing row, playback stops before the priority is set to 0.
				// Other rows only get the priority change, which needs the cache service, and the
				// rows are redrawn when anything changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stop();
						if (audioCacheService != null) {
							audioCacheService.setPriority(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPriority(playlist.getUri(index), 0);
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
				// Deletes through the bound cache service, or through a DELETE intent when it is
				// not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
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

	/**
	 * For id 2, each of the five sections shows its heading, rule and text only when its field is
	 * not empty. For id 3, it starts the fetch suited to the stored item: a stream status fetch,
	 * an asset read or a stream info fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = getString(R.string.track_has_no_title);
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					}
					titleText.setText(title);
				}
				View v1 = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v1 != null) { v1.setVisibility(View.VISIBLE); }
					if (v2 != null) { v2.setVisibility(View.VISIBLE); }
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) { v1.setVisibility(View.GONE); }
					if (v2 != null) { v2.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}
				View v3 = trackInfoView.findViewById(R.id.album_heading);
				View v4 = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v3 != null) { v3.setVisibility(View.VISIBLE); }
					if (v4 != null) { v4.setVisibility(View.VISIBLE); }
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (v3 != null) { v3.setVisibility(View.GONE); }
					if (v4 != null) { v4.setVisibility(View.GONE); }
					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}
				View v5 = trackInfoView.findViewById(R.id.year_heading);
				View v6 = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v5 != null) { v5.setVisibility(View.VISIBLE); }
					if (v6 != null) { v6.setVisibility(View.VISIBLE); }
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (v5 != null) { v5.setVisibility(View.GONE); }
					if (v6 != null) { v6.setVisibility(View.GONE); }
					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}
				View v7 = trackInfoView.findViewById(R.id.shoutcast_heading);
				View v8 = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v7 != null) { v7.setVisibility(View.VISIBLE); }
					if (v8 != null) { v8.setVisibility(View.VISIBLE); }
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (v7 != null) { v7.setVisibility(View.GONE); }
					if (v8 != null) { v8.setVisibility(View.GONE); }
					if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
				}
				View v9 = trackInfoView.findViewById(R.id.description_heading);
				View v10 = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v9 != null) { v9.setVisibility(View.VISIBLE); }
					if (v10 != null) { v10.setVisibility(View.VISIBLE); }
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the saved offset is applied after the new text has been
							// laid out.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (v9 != null) { v9.setVisibility(View.GONE); }
					if (v10 != null) { v10.setVisibility(View.GONE); }
					if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			String item_uri = null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					final String html = item.uri;
					// A new live stream uri starts a status fetch. The uri in lastBadUrl goes
					// straight to showTrackInfo with empty stream info.
					if (isNewUrl(html)) {
						trackInfoItem = item;
						StreamStatusTask.DownloadListener listener = new Radio53456DownloadListener(this, item);
						StreamStatusTask task = new StreamStatusTask(listener);
						item_uri = html;
						trackInfoTask = task;
						task.execute(new String[]{item_uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					InfoCallback listener = new Radio53456InfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							// Assets live under the playlist folder when one is set: folder
							// "radio" and uri "a.mp3" open "radio/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								fileName = playlist.folder + "/" + fileName;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						item_uri = item.uri;
						trackInfoTask = task;
						task.execute(new String[]{item_uri});
					}
				}
			} else {
				// With no item there is nothing to fetch, so the progress dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
						removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The view is kept so onPrepareDialog can fill it each time the dialog is shown,
				// and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next request builds a
				// new one.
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
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED install the new list with the saved repeat and shuffle modes, sync it
	 * with the service and show it; LOADED also writes it back to the file and refreshes the
	 * controls. NOT_LOADED starts an expand, and EXPANDED stops the spinner that the expand
	 * started.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// Handle actions from the PlaylistManager
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev127586.app330167.Radio53456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local list is replaced, so it compares the service with the
				// old list; a service with no list also counts.
				boolean serviceIsPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode rm = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist loadedPlaylist = Radio53456_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Repeat is the mode saved under REPEAT_MODE (OFF when none is saved), whatever
					// mode the playlist file was saved with.
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncPlaylist(playlist);
					setupList();
					savePlaylistFile();
					if (serviceIsPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// A paused playback of this list restarts the blinking time label.
					updateNowPlaying();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev127586.app330167.Radio53456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev127586.app330167.Radio53456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceIsPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode rm = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist expandedPlaylist = Radio53456_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncPlaylist(playlist);
					setupList();
					if (serviceIsPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopProgress();
			} else if (!"com.mivorio.dev127586.app330167.Radio53456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev127586.app330167.Radio53456.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts reach this branch; the STATUS extra names a
				// PlaylistStatus, and only ERROR_EXPANDING acts, by stopping the spinner.
				String stateString = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
				if (stateString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateString);
					switch (status) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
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
	 * Drops every broadcast unless the service is playing this playlist, so another list's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		// Handle actions from the AudioService
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
				intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Playing: {
						updateNowPlaying();
						updateControls(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Resets the seek bar and time to 0:00 and shows the play button. It blanks
					// the title unless the title already shows the no_track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						String timeString = "0:00";
						setTimeText(timeString);
						updateControls(false);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
						}
						break;
					}
					// Paused keeps the time label but blinks it; Playing and Preparing stop the
					// blink and make it visible again.
					case Paused:
						updateControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Preparing: {
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTitleText(title);
						}
						updateControls(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						String timeString = "0:00";
						setTimeText(timeString);
						break;
					}
					default:
						break;
				}
				// Rows are redrawn after every state change so each row's indicator follows
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setTimeText(timeString);
				} else if (SHOW_AUDIO_POSITION) {
					int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					String timeString = TimeFormatter.format(position);
					setTimeText(timeString);
				}
			} else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
				}
				setTitleText(nowPlaying);
			} else if (!"com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches here, and its message replaces the title when present.
				String message = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}

	}

	/**
	 * In the background, brings the cache index in line with the files on disk and with the
	 * service's playback. It returns whether anything changed, and onPostExecute then redraws the
	 * list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio53456 radio;

		@Override
		protected void onCancelled() { }

		@Override
		protected void onPostExecute(Object result) {
			Boolean refresh = (Boolean) result;
			if (!isCancelled() && refresh) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean refresh = false;
			// One copy of each field the main thread replaces or nulls.
			Playlist list = radio.playlist;
			AudioService service = radio.audioService;
			if (list != null && radio.audioCacheService != null) {
				boolean cacheAvailable = isExternalStorageMounted();
				boolean connected = NetworkState.isOnline();
				if (service != null) {
					boolean playingThisPlaylist = list.isSameAs(service.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? service.getCurrentItem() : AudioItem.empty();
					int count = list.size();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							// When this list is not playing, the comparison is against
							// AudioItem.empty(), so no row counts as current.
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (radio.audioCacheService.contains(fileName)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(fileName);
								// A cached flag whose file is gone, or storage that is not
								// mounted, clears the flag. A DOWNLOADED entry not yet marked
								// cached is marked if its file exists, and reset to NONE
								// otherwise.
								if (cacheItem.cached) {
									if (!(cacheAvailable && radio.cacheFileExists(cacheItem.fileName))) {
										radio.audioCacheService.setCached(fileName, false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAvailable && radio.cacheFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setCached(fileName, true);
									} else {
										radio.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// QUEUED entries are queued again when online, but only for
								// downloadable items that are not live streams.
								if (connected && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem)) {
									// PLAYING or STREAMING on a row that is not the current track
									// of this list is left over, so it becomes STOPPED.
									radio.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}
							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playingThisPlaylist && isCurrentItem) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										radio.audioCacheService.setState(fileName, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setState(fileName, CacheItem.CacheState.PLAYING);
									}
									refresh = true;
								} else if (service.isPaused()) {
									radio.audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file and flag checks run; playback states are
					// left as they are.
					int count = list.size();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							if (radio.audioCacheService.contains(fileName)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(fileName);
								if (cacheItem.cached) {
									if (cacheAvailable && radio.cacheFileExists(cacheItem.fileName)) {
										// Flag and file agree, so this row does not count as a
										// change.
										continue;
									}
									radio.audioCacheService.setCached(fileName, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAvailable && radio.cacheFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setCached(fileName, true);
									} else {
										radio.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
									}
								}
								refresh = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(refresh);
		}
	}

	/**
	 * Adopts the bound service. An empty service list receives ours, a matching list replaces ours
	 * so both share one instance, and a different list is left playing. Then it handles
	 * autoPlayTrack or startPlayback once, as setupList does.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist savedPlaylist = audioService.getPlaylist();
				if (savedPlaylist == null || savedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(savedPlaylist)) {
					// The service's instance is used from now on, so its cursor and state changes
					// show in the list.
					playlist = savedPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(savedPlaylist);
					}
				}
				boolean matched = playlist.isSameAs(audioService.getPlaylist());
				// Playback may start only if the service is stopped, or paused on another list.
				boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !matched);
				if (autoPlayTrack >= 0) {
					if (mayStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlayback = false;
				} else if (startPlayback) {
					if (mayStart) {
						playTrack(0);
					}
					startPlayback = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService and serviceBinding are left as they are, so onStop still unbinds and
			// playTrack binds again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Both file names must be set before the cache is queried; CacheSyncTask does nothing
			// until this field is non-null.
			audioCacheService.setIndexFile("audio_cache.dat");
			audioCacheService.setCacheFile(CACHE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Each tick flips the time label between visible and invisible. Callers that stop the timer
	 * make the label visible again, since it may have stopped while hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the position and posts itself again after 1000 ms only while playing, on the seek
	 * bar when there is one, else on the time view. onStop removes it from both, and a position of
	 * -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						String timeString = TimeFormatter.format(pos);
						setTimeText(timeString);
					} else {
						seekBar.setProgress(pos);
						String timeString = "0:00";
						setTimeText(timeString);
					}
					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else if (SHOW_AUDIO_POSITION) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						String timeString = TimeFormatter.format(pos);
						setTimeText(timeString);
					} else {
						String timeString = "0:00";
						setTimeText(timeString);
					}
					boolean playing = audioService.isPlaying();
					if (playing) {
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
}
