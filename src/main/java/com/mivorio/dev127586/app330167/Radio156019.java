/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with an AudioCacheService bound alongside it for downloads. onStart binds both services and
 * registers three local broadcast receivers. onStop saves an expandable playlist, unbinds the
 * services and unregisters the receivers, so bindings and receivers exist only between those two
 * calls. The playlist is either built from resource arrays in onCreate or loaded and expanded by
 * Radio156019_PlaylistManager, whose broadcasts swap it in and merge it with the service's list.
 * Clicks become startService intents, service broadcasts drive the title, time text and buttons,
 * and CacheStatusTask reconciles cache states in the background.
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
 * Implements the adapter's row click and context-menu callbacks and the click listener for the
 * playback buttons, so list rows and controls all report back to this activity.
 */
public class Radio156019 extends MivorioActivity implements PlaylistAdapter.TrackClickListener, View.OnClickListener,
	PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; this first one holds
	 * lastBadUrl. A value saved under one key text is only found again under the same text.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Request codes for the storage permission. Each one also picks the RingtoneManager type in
	 * requestRingtoneSet and onRequestPermissionsResult, and is parked in pendingPermissionRequest
	 * while a dialog or the write-settings screen is open.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids passed to showDialog; for each id, onCreateDialog builds the dialog and onPrepareDialog
	 * fills it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onCreateTrackContextMenu adds each entry with its action as the
	 * group and the track index as the item id. onContextItemSelected switches on the group and
	 * reads the index back from the item id, so each action needs its own value.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_DEFAULT = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET_TRACK = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	private int toolbarSwatch;
	private String statusText;
	/**
	 * Set in playbackConnection when the service connects and set to null only in onDestroy, so it
	 * can still hold a service reference after onStop unbinds.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * The Binding flags are set as soon as bindService is called, so onStop unbinds even if the
	 * connection never arrived; the Bound flags follow the connection callbacks.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only one CacheStatusTask is kept: refreshPlaylistView cancels the previous one before
	 * starting a new one, and onStop cancels it.
	 */
	private CacheStatusTask cacheTask;
	private View trackInfoView;
	/**
	 * Track info dialog contents. showTrackInfo and the state restore in onCreate fill them,
	 * onPrepareDialog renders them, and onSaveInstanceState stores them so an open dialog survives
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info the progress dialog is fetching. It is set before showDialog, saved in the
	 * bundle while non-null, and cleared when the result is shown or the fetch is cancelled.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Url for which isNewTrackInfo returns false, so a live stream recorded here is shown without
	 * a new status fetch. It is volatile, so a write from another thread is visible here.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	/**
	 * autoPlayOnStart and autoPlayTrack request one automatic play. Whichever of
	 * playbackConnection or refreshPlaylistView first sees both a playlist and the service uses
	 * them and resets them, whether or not it actually plays.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True when showRefreshItem ran before the options menu existed; onCreateOptionsMenu then
	 * expands the refresh item. It is also saved in the bundle.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Holds -1 until onCreate fills it from AppInfo.getAccentColor; it is then passed to
	 * AppInfo.getAppName when building share text.
	 */
	int iconResId = -1;
	/**
	 * Pending ringtone request code and track index, -1 when nothing is pending. They carry a
	 * request across permission dialogs and the write-settings screen, and each handler that ends
	 * the request resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting values, replaced by applyToolbarTheme, which onCreate and onToolbarSwatchReady
	 * call.
	 */
	private int toolbarColor = -536870913;
	private int toolbarTextColor = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread while the activity is constructed, so runnables posted here run
	 * on the UI thread even when a background callback posts them.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it syncs the UI, reconciles our playlist with the
	 * service's list and performs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef. A null result leaves audioService
			// null, and the null checks below then skip the reconciliation.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			showsTimeText();
			syncPlaybackUi();

			// If we're currently paused, start the blinker.
			if ((audioService != null) && isPlayingThisPlaylist()
				&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			// If the service already holds a non-empty list that isSameAs ours, we adopt the
			// service's instance so its current index and state stay intact. If it holds nothing,
			// it gets ours. A different non-empty list in the service is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0)) {
					if (playlist.isSameAs(serviceList)) {
						// Update our playlist without disturbing what the
						// service is doing.
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();

						PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else {
					// The service has no playlist yet, so hand it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();

				// If we need to, auto-play our playlist: only when the service is stopped, or paused
				// on another playlist.
				boolean mayPlay = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit AutoPlayTrack index from the launch intent takes precedence over
				// plain auto-play of track 0. Both flags are cleared even when mayPlay is false,
				// so the request is used at most once; for example, with AutoPlayTrack 2 and the
				// service stopped, track 2 starts.
				if (autoPlayTrack >= 0) {
					if (mayPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					if (mayPlay)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared here; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Tells the cache service which index file and cache file this screen uses, as soon as
			// it connects.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setIndexFile("audio_cache.dat");
			cacheService.setCacheFile("Radio156019_cache.dat");
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			trackInfoLoader = null;
			isCachingEnabled();
		}
	};

	// Makes the time text blink while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick applies blinkVisible and then flips it, so successive ticks alternate
				// the time text between visible and invisible.
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar or time text once, then reschedules itself every 1000 ms only while
	 * the service reports playing. The chain therefore ends by itself on pause or stop, and
	 * syncPlaybackUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null)
				return;

			// If we're using a seekbar, update its position and the time text.
			if (seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none, and it is shown as 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
				return;
			}

			// If we're not using a seekbar, just update the time text.
			showsTimeText();
			int pos = audioService.getPosition();
			if (pos != -1)
				setTimeText(TimeFormatter.format(pos));
			else
				setTimeText("0:00");

			if (audioService.isPlaying()) {
				currentTimeView.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/**
	 * Builds share text of the form "title (artist, album, year)" from whichever parts are
	 * non-empty, appends the uri for remote items and wraps the result in the listening_to string.
	 * Example: title Song, artist A, empty album and year 1999 give Song (A, 1999). With no title,
	 * the bare uri is used without details or the remote suffix. With neither, the result is an
	 * empty string so callers can fall back.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			nowPlaying = item.title;
			if ((nowPlaying == null) || (nowPlaying.length() <= 0)) {
				nowPlaying = item.uri;
				if ((nowPlaying == null) || (nowPlaying.length() <= 0))
					nowPlaying = "";
				else
					nowPlaying = item.uri;
			}
			else {
				String comma1 = item.artist;
				String comma2 = item.album;
				String comma3 = item.year;
				boolean paran =
					(comma1 != null) && (comma1.length() > 0);
				boolean comma2Exists =
					(comma2 != null) && (comma2.length() > 0);
				boolean comma3Exists =
					(comma3 != null) && (comma3.length() > 0);
				// The parenthesis opens only when at least one detail exists, and a later part
				// gets a leading comma only if something came before it.
				if (paran || comma2Exists || comma3Exists) {
					String parenStr;
					nowPlaying += " (";
					if (paran) {
						parenStr = comma1;
						nowPlaying += parenStr;

						if (comma2Exists) {
							nowPlaying += ", ";
							nowPlaying += comma2;
						}

						if (comma3Exists) {
							nowPlaying += ", ";
							nowPlaying += comma3;
						}
					}
					else {
						if (comma2Exists) {
							parenStr = comma2;
							nowPlaying += parenStr;

							if (comma3Exists) {
								nowPlaying += ", ";
								nowPlaying += comma3;
							}
						}
						else {
							// If it exists, it's the only one we can add.
							if (comma3Exists) {
								nowPlaying += comma3;
							}
						}
					}
					nowPlaying += ")";
				}

				if (item.isRemote()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
		}

		return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Sets a sound once WRITE_EXTERNAL_STORAGE is granted; menuId is the context menu item id,
	 * which is the track index. Without the permission it asks for it, through a confirm dialog
	 * first when a rationale is due. onRequestPermissionsResult then finishes the job with the
	 * stored pending values.
	 */
	private void requestRingtoneSet(int requestCode, int menuId) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = menuId;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg =
					getString(R.string.file_save_permission_request);
				// OK requests the permission with the stored request code. Cancel reaches the same
				// listener with a different button and, like a back-cancel, forgets the request.
				showConfirmDialog(msg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat
									.requestPermissions(
										Radio156019.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;
							default:
								// Forget it.
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Forget it.
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				requestCode);
			return;
		}

		// Set the ringtone.
		switch (requestCode) {
		// The request code picks the RingtoneManager type passed on to setRingtoneOfType.
		case SET_RINGTONE_PERMISSION_REQUEST:
			setRingtoneOfType(menuId, RingtoneManager.TYPE_RINGTONE);
			break;
		case SET_NOTIFICATION_PERMISSION_REQUEST:
			setRingtoneOfType(menuId, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case SET_ALARM_PERMISSION_REQUEST:
			setRingtoneOfType(menuId, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		// Forget it.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Asks Radio156019_PlaylistManager to load the saved playlist JSON if it is no older than
	 * maxAgeMsecs. PlaylistManagerReceiver listens for the manager's PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED broadcasts and expands the playlist on the latter.
	 */
	private void loadPlaylist(long maxAgeMsecs) {
		Intent intent =
			new Intent("com.mivorio.dev127586.app330167.Radio156019.PlaylistManager.action.LOAD",
				null, this, Radio156019_PlaylistManager.class);

		intent
			.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
				"Radio156019_playlist.json");
		intent
			.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMsecs);
		startService(intent);
	}

	/**
	 * Receives the result of a track info fetch. It clears the in-flight task and the pending
	 * track, then on the UI thread closes the progress dialog, fills the track info fields and
	 * opens the info dialog, whose onPrepareDialog writes the fields into its views.
	 */
	void showTrackInfo(final AudioItem track, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String desc;
					// StreamInfo.empty() is compared by identity and means no status was fetched,
					// which leaves only the track's own title and description.
					if ((info != null) && (info != StreamInfo.empty())) {
						String nl = System.getProperty("line.separator");

						// When the stream reports a song title, the dialog title becomes the track
						// title, a blank line, then the song title.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + nl + nl +
								info.getSongTitle();
						}
						else
							trackInfoTitle = track.title;

						// The status block lists the online state, current and unique listeners,
						// peak listeners, maximum listeners and bitrate, one per line.
						String online =
							getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						desc = online + nl +
							getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners,
								info.peakListeners) + nl +
							getString(R.string.metadata_max_listeners,
								info.maxListeners) + nl +
							getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					else {
						trackInfoTitle = track.title;
						desc = "";
					}

					// Artist, album and year stay empty on this path, so onPrepareDialog hides
					// those sections.
					trackInfoShoutcast = desc;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackInfo(track.uri);
				}
			});
		}
	}

	void clearTrackInfoStrings() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
	}

	// onPrepareDialog writes the track info dialog's text from the fields
	void createTrackInfoString() {
	}

	/**
	 * Drops the references to the running task and the pending track; the task itself is not
	 * cancelled here.
	 */
	void stopTrackInfoLookup() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	/**
	 * Applies the shuffle mode to our playlist and to whatever list the service holds, then
	 * persists it under PLAYLIST_MODE, which getPlaylistMode reads first. A null or empty message
	 * shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleMsg) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (shuffleMsg != null) {
			if (shuffleMsg.length() > 0)
				showToast(shuffleMsg);
		}
	}

	/**
	 * Works like setShuffleMode, except the service is told through setRepeatMode and the value is
	 * stored under REPEAT_MODE. PlaylistManagerReceiver reapplies that stored value to each newly
	 * loaded list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String availableString) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (availableString != null) {
			if (availableString.length() > 0)
				showToast(availableString);
		}
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by its which argument; a
	 * back-cancel goes to cancelListener instead.
	 */
	private void showConfirmDialog(String msg,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows exactly one of play and pause. A playing state counts only when the service is on this
	 * playlist, so playback of another list shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Ignore states that don't apply to us.
		if (!(playing && isPlayingThisPlaylist()))
			playing = false;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean showsPrevNextButtons() {
		return false;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * path the cache service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for a null url or for the url last recorded in lastBadUrl; any other url counts as
	 * new.
	 */
	private boolean isNewTrackInfo(String url) {
		if (url == null)
			return false;

		if ((lastBadUrl != null) && url.equals(lastBadUrl))
			return false;
		else
			return true;
	}

	/**
	 * Called only when canWriteSettings is false, which happens from Android M on. After
	 * confirmation it opens the system write-settings screen for this package, and
	 * onActivityResult resumes the stored request if the permission was granted.
	 */
	private void requestWriteSettings(int requestCode, int menuId) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = menuId;

		String msg =
			getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
							new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
						startActivityForResult(intent,
							REQUEST_WRITE_SETTINGS);
						break;
					default:
						// Forget it.
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Forget it.
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			});
	}

	// Hands a newly loaded playlist to the service, keeping the service's
	// current track if the new list still contains it.
	private void mergeServicePlaylist(Playlist newList) {
		// When the service's list neither matches our current playlist nor is the same list as
		// newList, the early return below leaves the service untouched and never hands it newList.
		if ((audioService != null) && (newList != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches((Object) playlist)) {
					if (!serviceList.isSameAs(newList)) {
						return;
					}
					// The current position is carried over. The service list's index is reused
					// when it still points at the service's current item; otherwise that item is
					// looked up in newList, first as an item and then by uri. Example: index 3
					// holding the current item makes newList current at 3, while a stale index
					// with the item at 6 in newList gives 6.
					int index = serviceList.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index),
						audioService.getCurrentItem())) {
						AudioItem oldCurrItem = audioService.getCurrentItem();
						if (oldCurrItem != null) {
							index = newList.indexOf(oldCurrItem);
							if (index == -1) {
								index = newList.indexOfUri(oldCurrItem.uri);
							}
						}
						else
							index = -1;
					}

					// An index of -1, or one outside newList, leaves newList's current index as it
					// was.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The player state is copied even when the index step is skipped, so the new list
				// carries the service's playing or paused state.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast instance and changes its text, instead of creating a new toast for each
	 * message.
	 */
	private void showToast(String availableString) {
		if (availableString != null) {
			if (availableString.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null) {
					toast.setText(availableString);
					toast.show();
				}
			}
		}
	}

	private static boolean showsTimeText() {
		return true;
	}

	/**
	 * A textcolor of -1 means the colour is taken from the theme named by the toolbar_theme
	 * attribute; any other value is used directly. The play, pause and stop icons and the title
	 * and time text are then tinted with toolbarColor, while toolbarTextColor gets an accent
	 * colour from the same theme.
	 */
	private void applyToolbarTheme(int textcolor) {
		if (textcolor == -1) {
			int toolbarThemeId =
				ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				toolbarColor =
					ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
			toolbarColor = textcolor;
		toolbarTextColor = toolbarColor;
		int toolbarPopupThemeId =
			ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarPopupThemeId != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(
				ThemeUtils.getThemedContext(this, toolbarPopupThemeId), toolbarColor);
		}

		ImageView imageView =
			(ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		TextView textView =
			(TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(toolbarColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and for ringtones that the device has
	 * telephony. The first failed check shows its own error toast. SetRingtoneService then does
	 * the work, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
	 */
	private void setRingtoneOfType(int index, int type) {
		if (!isExternalStorageMounted()) {
			String typeName = getRingtoneTypeName(type);
			String message =
				getString(
					R.string.unable_to_set_no_external_storage,
					typeName);
			Toast.makeText(this, message,
				Toast.LENGTH_LONG)
				.show();
			return;
		}

		AudioItem selectedItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				selectedItem = playlist.getItem(index);
			}
			else {
				selectedItem = null;
			}
		}
		else {
			Toast.makeText(
				this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG)
				.show();
			return;
		}

		if (selectedItem != null) {
			if (selectedItem.type.isLiveStream()) {
				String typeName = getRingtoneTypeName(type);
				String message =
					getString(R.string.unable_to_set_live_stream,
						typeName);
				Toast.makeText(this, message, Toast.LENGTH_LONG)
					.show();
				return;
			}
			if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
				String message =
					getString(R.string.unable_to_set_ringtone_on_wifi);
				Toast.makeText(this, message, Toast.LENGTH_LONG)
					.show();
				return;
			}

			Intent intent =
				new Intent(Radio156019.this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM",
				selectedItem);
			intent
				.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
			intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else {
			Toast.makeText(
				this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG)
				.show();
		}
	}

	private void setTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Makes index current in our playlist, hands the list to the service with auto-play off, and
	 * starts the play action with TRACK_INDEX. The item comes from the adapter, so an index the
	 * adapter does not have plays nothing.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter =
			(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent =
				new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView makes syncPlaybackUi re-read the now-playing text from the
			// service, because it sets the title only when titleView is null.
			titleView = null;
			// If the service is not bound yet, it is bound with the same play intent, and
			// playbackConnection runs syncPlaybackUi once connected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackUi();
		}
	}

	/**
	 * The text is kept in statusText, which is saved in the bundle and compared against the
	 * no_track string when playback stops.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Returns a constant false, so each setAutoPlay(isCachingEnabled()) call passes false.
	 */
	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * Reads the stored repeat mode, OFF when none is stored; Enum.valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode.
	 */
	private Playlist.RepeatMode getPlaylistRepeatMode() {
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Maps a RingtoneManager type to its display name. The default label comes first in the switch
	 * but only catches types other than the three cases, and throws IllegalArgumentException for
	 * them.
	 */
	private String getRingtoneTypeName(int rtType) {
		int typeNameId = 0;
		switch (rtType) {
		default:
			throw new IllegalArgumentException("Invalid type: " +
				String.valueOf(rtType));
		case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound;
			break;
		}
		return getString(typeNameId);
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers a playlist built from an expander with no tracks added (this folder, AUTOMATIC
	 * expansion, saved shuffle, repeat OFF) as the manager's current playlist. It then starts the
	 * EXPAND action with the track resource arrays and asks the manager to save afterwards. The
	 * refresh item stays expanded until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast collapses
	 * it, and the receiver reapplies the stored repeat mode over the OFF set here.
	 */
	private void expandPlaylist() {
		Intent intent =
			new Intent("com.mivorio.dev127586.app330167.Radio156019.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio156019_PlaylistManager.class);

		Playlist.PlaylistExpander pe =
			new Playlist.PlaylistExpander(this);
		pe.folder = "Radio156019/radio_playlist_47";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();
		Radio156019_PlaylistManager.setCurrentPlaylist(pe.build());

		intent
			.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio156019_track_files);
		intent
			.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio156019_track_titles);
		intent
			.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio156019_track_descriptions);
		intent
			.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio156019_track_types);
		intent
			.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
				"Radio156019_playlist.json");
		intent
			.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);
		showRefreshItem();
	}

	/**
	 * Binds our playlist to the list, reusing the adapter when there is one, and restores the
	 * saved scroll position. It then restarts CacheStatusTask and uses up a pending auto-play
	 * under the same rules as playbackConnection.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView
				.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio156019));
		}
		else {
			PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		// Cancelling first keeps a single reconciliation running. activity must be set before
		// execute, because doInBackground reads its fields.
		if (cacheTask != null) cacheTask.cancel(true);
		cacheTask = new CacheStatusTask();
		cacheTask.activity = this;
		cacheTask.execute();

		// Do this now so we're not disrupting rebuild of the UI.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean sameList =
					playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				boolean sameList =
					playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			else
				return;
			autoPlayOnStart = false;
		}
	}

	/**
	 * Shared preference file for the shuffle and repeat modes; the scroll position uses the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs =
			getSharedPreferences(
				"com.mivorio.dev127586.app330167.AudioActivity",
				Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Precedence: the stored PLAYLIST_MODE, then our playlist's mode, then the service's mode, and
	 * SEQUENTIAL when none of these is available.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		// A stored name that is not a ShuffleMode makes valueOf throw IllegalArgumentException.
		if (savedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (shuffleMode != null) {
		}
		else if (playlist != null) {
			shuffleMode = playlist.shuffleMode;
		}
		else if (audioService != null) {
			shuffleMode = audioService.getShuffleMode();
		}
		else
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstPos =
				prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstPos);
			}
		}
	}

	/**
	 * Stores the first fully visible row under listIndex, with 0 when the layout manager reports
	 * -1 because no row is fully visible. The playlist's player state and current index are stored
	 * alongside it.
	 */
	private void saveScrollPosition() {
		if (layoutManager == null)
			return;

		int firstPos =
			layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPos == -1)
			firstPos = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor =
				prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstPos);

				if (playlist != null) {
					editor.putString("playerState",
						playlist.playerState.name());
					editor.putInt("currentTrack",
						playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * The blinker may have left the time text invisible, so the text is made visible after
	 * stopping.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checked by the broadcast receiver and the button handlers. It is true only when both the
	 * service and our playlist exist and the service's list isSameAs ours.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null)
			return false;

		if (playlist == null)
			return false;

		return playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M there is no runtime write-settings permission, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(this);
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private boolean hasTelephony() {
		// Only set the ringtone on devices that can have calls.
		TelephonyManager manager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as telephony being present; only PHONE_TYPE_NONE
		// returns false.
		if (manager == null)
			return true;

		switch (manager.getPhoneType()) {
		default:
			return true;
		case TelephonyManager.PHONE_TYPE_NONE:
			return false;
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
			.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
			pending = true;
		progressWhenReady = pending;
	}

	private void hideRefreshItem() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Brings the title, time text, progress updates and buttons in line with the service, but only
	 * when the service is playing this playlist.
	 */
	private void syncPlaybackUi() {
		if ((audioService == null) || !isPlayingThisPlaylist())
			return;

		if (audioService.hasTrack()) {
			// The title is read from the service only when titleView has been reset, as playTrack
			// and onStop do; otherwise NOW_PLAYING_TEXT_CHANGED broadcasts keep it current.
			if (titleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			int pos = audioService.getPosition();
			if (pos != -1)
				setTimeText(TimeFormatter.format(pos));
			else
				setTimeText("0:00");

			// Removing the callback before posting keeps at most one progressRunnable chain on the
			// time view.
			if (audioService.isPlaying() && (currentTimeView != null)) {
				currentTimeView.removeCallbacks(progressRunnable);
				currentTimeView.postDelayed(progressRunnable, 1000L);
			}
		}
		else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Saves by handing the playlist to the manager's current playlist and sending the SAVE action
	 * with the same JSON file name that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent =
			new Intent("com.mivorio.dev127586.app330167.Radio156019.PlaylistManager.action.SAVE",
				null, this, Radio156019_PlaylistManager.class);

		intent
			.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
				"Radio156019_playlist.json");

		Radio156019_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indices from the adapter are ignored.
		if (index < 0)
			return;

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio156019");
	}

	/**
	 * Each entry is added with its action as the group and the track index as the item id. Sound
	 * entries appear only when their allowed flag is set, and the ringtone entry also needs
	 * telephony. Download entries appear only for items whose type is not a stream.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
			if ((item != null) && !item.type.isStream()) {
				menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download);
				menu.add(CONTEXT_MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_queue_download);
				menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
				menu.add(CONTEXT_MENU_RESET_TRACK, index, 0, R.string.audio_context_menu_cache_priority);
				menu.add(CONTEXT_MENU_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio156019_activity_title);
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: without the grant, the pending request is
		// dropped. With it, requestRingtoneSet resumes, and that may still ask for the storage
		// permission.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			boolean writeSettings = canWriteSettings();
			if (!writeSettings) {
				// Change state for new request.
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
			else
				if ((pendingPermissionRequest != -1) &&
					(pendingPermissionType != -1)) {
				requestRingtoneSet(pendingPermissionRequest,
					pendingPermissionType);
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent =
					new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int index;
				// The current index of our playlist is played, or 0 when there is no playlist.
				if (playlist != null)
					index = playlist.getCurrentIndex();
				else
					index = 0;
				playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
				playIntent
					.putExtra(
						"com.mivorio.dev127586.app330167.extra.PLAYER_TYPE",
						3);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio156019");
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent pauseIntent =
					new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent =
					new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.prev:
			// When the service is on this list, prev and next go to the service, and
			// isPlayingThisPlaylist ensures audioService is non-null. Otherwise only our
			// playlist's cursor moves, and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent =
					new Intent(audioService.getRewindAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else
					Toast
						.makeText(this,
							getString(R.string.error_no_playlist),
							Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				Intent nextIntent =
					new Intent(audioService.getSkipAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else
					Toast
						.makeText(this,
							getString(R.string.error_no_playlist),
							Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Toggles between SEQUENTIAL and SHUFFLE, based on the effective mode from
			// getPlaylistMode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
				? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist or
			// mode as OFF.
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
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 is not a track index, so such items go to the superclass.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Track info only records the track and shows the progress dialog; onPrepareDialog for
		// that dialog starts the fetch.
		if (groupId == CONTEXT_MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					pendingTrack = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		// Sound entries need write-settings access first and the storage permission second; the
		// request code and the track index travel through the pending fields.
		case CONTEXT_MENU_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings())
					requestRingtoneSet(SET_RINGTONE_PERMISSION_REQUEST, itemId);
				else
					requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST, itemId);
			}
			break;
		case CONTEXT_MENU_NOTIFICATION_SOUND:
			if (notificationAllowed) {
				if (canWriteSettings())
					requestRingtoneSet(SET_NOTIFICATION_PERMISSION_REQUEST, itemId);
				else
					requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST, itemId);
			}
			break;
		case CONTEXT_MENU_ALARM_SOUND:
			if (alarmAllowed) {
				if (canWriteSettings())
					requestRingtoneSet(SET_ALARM_PERMISSION_REQUEST, itemId);
				else
					requestWriteSettings(SET_ALARM_PERMISSION_REQUEST, itemId);
			}
			break;
		case CONTEXT_MENU_SHARE:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						// The share text is built from the selected track and falls back to the
						// app name when empty.
						String title = buildNowPlayingText(track);
						if (title.length() == 0) {
							title = getString(R.string.listening_to,
								AppInfo.getAppName(this, iconResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, title);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
					// Builds a PendingIntent that plays this track from this playlist, plus one
					// that reloads the playlist JSON, and passes them to the cache service as the
					// auto-play intent. Each gets its own RequestCodes.next() code, so
					// PendingIntents for different tracks do not match and replace each other.
					int requestCode = RequestCodes.next();
					Playlist list = playlist;
					String title = track.title;
					Intent playIntent =
						new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX",
						itemId);
					playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE",
						3);
					if (list != null) {
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID",
							list.id);
					}
					playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
						Radio156019_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE",
							title);
					}
					Intent loadIntent = Radio156019_PlaylistManager.buildLoadIntent(this,
						"Radio156019_playlist.json");
					playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent,
						0);
					if (service != null) {
						// With the cache service bound, the download is requested directly;
						// otherwise a DOWNLOAD intent carries the same uri and auto-play
						// PendingIntent.
						if (cacheService != null) {
							cacheService.download(track.uri, false, true, service);
						}
						else {
							Intent downloadIntent =
								new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
								track.uri);
							downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY",
								true);
							downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT",
								service);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio156019");
						// This break leaves the switch after a successful request and skips the
						// error toast below.
						break;
					}
					Toast.makeText(this,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Queues a download without auto-play, through the bound cache service, or through a
		// DOWNLOAD intent when it is not bound.
		case CONTEXT_MENU_DOWNLOAD:
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
					if (cacheService == null) {
						Intent downloadIntent =
							new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
							track.uri);
						downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY",
							false);
						startService(downloadIntent);
					}
					else
						cacheService.queueDownload(track.uri);
				}
			}
			break;
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			// Cancelling needs a bound cache service; without one, nothing happens.
			if ((playlist != null) && (cacheService != null)) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					cacheService.cancelDownload(track.uri);
				}
			}
			break;
		case CONTEXT_MENU_PLAY:
		case CONTEXT_MENU_PLAY_DEFAULT:
			playTrack(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio156019");
			break;
		case CONTEXT_MENU_PAUSE:
			// Pause acts, like stop below, only when this track is the current one in the list the
			// service is playing.
			if ((audioService != null) && (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass()));
			}
			break;
		case CONTEXT_MENU_STOP:
			if ((audioService != null) && (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this,
					audioService.getClass()));
			}
			break;
		case CONTEXT_MENU_RESET_TRACK:
			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;
				// Resetting the track the service is playing from this list stops it first. Any
				// other track only has its cache priority set to 0, which needs the cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stop();
					if (cacheService != null) {
						cacheService.setPriority(playlist.getUri(itemId), 0);
					}
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setPriority(playlist.getUri(itemId), 0);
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
		case CONTEXT_MENU_DELETE_DOWNLOAD:
			// Deletes the cached download, by a direct call when the cache service is bound or by
			// a DELETE intent otherwise.
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					if (cacheService == null) {
						Intent deleteIntent =
							new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
							track.uri);
						startService(deleteIntent);
					}
					else
						cacheService.delete(track.uri);
				}
			}
			break;
		// Unknown groups go to the superclass; each handled group returns true below.
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the controls and the list, restores saved dialog and menu state, and decides on
	 * auto-play. It then either builds the playlist at once or waits for the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio156019_activity_title);

		// Inflates the radio control bar into the stub, and hides the stub if nothing was
		// inflated.
		ViewStub playbackControls =
			(ViewStub) findViewById(R.id.music_controls);
		if (playbackControls != null) {
			playbackControls.setLayoutResource(R.layout.radio_controls);
			playbackControls.setInflatedId(-1);
			View child = playbackControls.inflate();
			if (child == null)
				playbackControls.setVisibility(View.GONE);
		}

		// Set up the playback buttons.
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

		// Set up the recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list uses a linear layout manager, kept in layoutManager so the scroll position can
		// be saved and restored.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (iconResId == -1)
			iconResId = AppInfo.getAccentColor(this);

		boolean trackInfoPending;
		// A saved track info fetch (pendingTrack) counts like an open info dialog, and either one
		// makes the playlist load below pass a max age of 0.
		if (savedInstanceState != null) {
			trackInfoPending =
				savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadUrl =
				savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrack != null)
				trackInfoPending = true;

			trackInfoTitle =
				savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum =
				savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist =
				savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast =
				savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
				savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY =
				savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText =
				savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady =
				savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction =
				savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable =
				savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
			trackInfoPending = false;

		Intent activityIntent = getIntent();
		boolean fromNotification;
		if (activityIntent != null) {
			// AutoPlayTrack is honoured only on a fresh creation, so a recreation after rotation
			// does not replay it.
			autoPlayTrack = (savedInstanceState == null)
				? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification =
				activityIntent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;

		// Plain auto-play of track 0 also needs a fresh creation that was not opened from the
		// notification.
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

		// If the manager is idle we start the work ourselves; otherwise the result arrives through
		// its broadcasts to PlaylistManagerReceiver.
		if (!Radio156019_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio156019_track_types,
				R.array.Radio156019_track_files);
			// If the playlist is expandable, we have to load the data file.
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 86400000 ms (24 hours) normally, and 0 when a track info dialog
				// was open or being fetched.
				loadPlaylist(
					(!showingTrackInfo && !trackInfoPending) ? 86400000L
						: 0L);
			}
			else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once.
				Playlist.PlaylistExpander pe =
					new Playlist.PlaylistExpander(this);
				pe.folder = "Radio156019/radio_playlist_47";
				Playlist.PlaylistExpander tracks =
					pe.addTracks(this, R.array.Radio156019_track_files,
						R.array.Radio156019_track_titles,
						R.array.Radio156019_track_descriptions,
						R.array.Radio156019_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is busy, expandability is recomputed only on a fresh start; after
			// a recreation the restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio156019_track_types,
					R.array.Radio156019_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio156019_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display =
			((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Passing -1 makes applyToolbarTheme take its colours from the theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		default:
			result = super.onCreateDialog(id);
			break;
		// trackInfoView is kept so that onPrepareDialog can fill it and onSaveInstanceState can
		// read its scroll offset. Closing the dialog with OK or by cancelling clears
		// showingTrackInfo.
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView =
				inflater.inflate(R.layout.audio_track_info, null);
			result =
				new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,
								int arg1) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
						}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pdDialog = new ProgressDialog(this);
			result = pdDialog;
			pdDialog.setMessage(getString(R.string.getting_track_info));
			pdDialog.setIndeterminate(true);
			pdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels a running fetch, forgets the track
					// and removes the dialog; with no task, only the default cancel happens.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shareEnabled is true, the share item is kept as an always-shown action with its
		// icon; when false, it is removed.
		if (shareEnabled) {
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

		// The refresh item exists only when needRefreshAction is set; a showRefreshItem request
		// made before the menu existed is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Any running info fetch is cancelled, and the service reference is dropped before
		// destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast
				.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, because the expanded list goes through
			// refreshPlaylistView, which calls restoreScrollPosition.
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio156019");
			handled = true;
			break;
		// Repeat items are handled only when a playlist exists; otherwise the superclass sees
		// them.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.share:
			String title = "";
			// Share text prefers the service's now-playing text unless it equals the no_track
			// string, and appends the uri for remote items. Without a service track, it uses our
			// playlist's current item, and finally the app name.
			if ((audioService != null) && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if ((trackName != null) && (trackName.length() > 0)) {
					if (!trackName.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to,
							trackName);
				}

				AudioItem current = audioService.getCurrentItem();
				if (current != null) {
					if (current.isRemote()) {
						if (title.length() > 0)
							title += " ";
						title += current.uri;
					}
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				title = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (title.length() == 0) {
				title = getString(R.string.listening_to,
					AppInfo.getAppName(this, iconResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);

			handled = true;
			break;
		// Shuffle items report unhandled, so the superclass also receives them after the mode is
		// set.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
					audioService.getClass()));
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
	public void onPause() {
		super.onPause();
		// Saving here lets the list position survive leaving the screen.
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Runs each time a dialog is shown: the info dialog copies the stored fields into its views,
	 * and the progress dialog starts the fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView txtNum;
		switch (id) {
		default:
			break;
		case DIALOG_TRACK_INFO:
			// Each section below follows the same rule: heading, divider and text are shown for a
			// non-empty value, and all three are hidden otherwise.
			if (showingTrackInfo && (trackInfoView != null)) {
				txtNum =
					(TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (txtNum != null) {
					String text;
					if ((trackInfoTitle == null) ||
						(trackInfoTitle.length() <= 0))
						text =
							getString(R.string.track_has_no_title);
					else
						text = trackInfoTitle;
					txtNum.setText(text);
				}

				View lbl =
					trackInfoView
						.findViewById(R.id.artist_heading);
				View lin =
					trackInfoView.findViewById(R.id.artist_line);
				txtNum =
					(TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) &&
					(trackInfoArtist.length() > 0)) {
					if (lbl != null) {
						lbl.setVisibility(View.VISIBLE);
					}
					if (lin != null) {
						lin.setVisibility(View.VISIBLE);
					}
					if (txtNum != null) {
						txtNum.setText(trackInfoArtist);
						txtNum.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (lbl != null) {
						lbl.setVisibility(View.GONE);
					}
					if (lin != null) {
						lin.setVisibility(View.GONE);
					}
					if (txtNum != null) {
						txtNum.setVisibility(View.GONE);
					}
				}

				lbl =
					trackInfoView
						.findViewById(R.id.album_heading);
				lin =
					trackInfoView.findViewById(R.id.album_line);
				txtNum =
					(TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) &&
					(trackInfoAlbum.length() > 0)) {
					if (lbl != null) {
						lbl.setVisibility(View.VISIBLE);
					}
					if (lin != null) {
						lin.setVisibility(View.VISIBLE);
					}
					if (txtNum != null) {
						txtNum.setText(trackInfoAlbum);
						txtNum.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (lbl != null) {
						lbl.setVisibility(View.GONE);
					}
					if (lin != null) {
						lin.setVisibility(View.GONE);
					}
					if (txtNum != null) {
						txtNum.setVisibility(View.GONE);
					}
				}

				lbl =
					trackInfoView.findViewById(R.id.year_heading);
				lin =
					trackInfoView.findViewById(R.id.year_line);
				txtNum =
					(TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (lbl != null) {
						lbl.setVisibility(View.VISIBLE);
					}
					if (lin != null) {
						lin.setVisibility(View.VISIBLE);
					}
					if (txtNum != null) {
						txtNum.setText(trackInfoYear);
						txtNum.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (lbl != null) {
						lbl.setVisibility(View.GONE);
					}
					if (lin != null) {
						lin.setVisibility(View.GONE);
					}
					if (txtNum != null) {
						txtNum.setVisibility(View.GONE);
					}
				}

				lbl =
					trackInfoView
						.findViewById(R.id.shoutcast_heading);
				lin =
					trackInfoView.findViewById(R.id.shoutcast_line);
				txtNum =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) &&
					(trackInfoShoutcast.length() > 0)) {
					if (lbl != null) {
						lbl.setVisibility(View.VISIBLE);
					}
					if (lin != null) {
						lin.setVisibility(View.VISIBLE);
					}
					if (txtNum != null) {
						txtNum.setText(trackInfoShoutcast);
						txtNum.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (lbl != null) {
						lbl.setVisibility(View.GONE);
					}
					if (lin != null) {
						lin.setVisibility(View.GONE);
					}
					if (txtNum != null) {
						txtNum.setVisibility(View.GONE);
					}
				}

				lbl =
					trackInfoView
						.findViewById(R.id.description_heading);
				lin =
					trackInfoView.findViewById(R.id.description_line);
				txtNum =
					(TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) &&
					(trackInfoDescription.length() > 0)) {
					if (lbl != null) {
						lbl.setVisibility(View.VISIBLE);
					}
					if (lin != null) {
						lin.setVisibility(View.VISIBLE);
					}
					if (txtNum != null) {
						txtNum.setText(trackInfoDescription);
						txtNum.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll restore until the dialog's views have been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
										trackInfoScrollY);
								}
							});

						}
					}
				}
				else {
					if (lbl != null) {
						lbl.setVisibility(View.GONE);
					}
					if (lin != null) {
						lin.setVisibility(View.GONE);
					}
					if (txtNum != null) {
						txtNum.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem track = pendingTrack;
			if (track != null) {
				// Live streams get a status lookup through StreamStatusTask; other items get an
				// asset or stream metadata lookup. Each task is kept in trackInfoTask so that
				// cancelling the progress dialog can cancel it.
				if (track.type.isLiveStream()) {
					boolean newTrack =
						isNewTrackInfo(track.uri);
					// A live stream url recorded in lastBadUrl is not fetched again; the dialog
					// opens with the title only.
					if (newTrack) {
						pendingTrack = track;

						Radio156019DownloadListener infoListener = new Radio156019DownloadListener(this, track);
						StreamStatusTask shoutcastInfoTask =
							new StreamStatusTask(infoListener);

						trackInfoTask = shoutcastInfoTask;
						shoutcastInfoTask
							.execute(new String[] { track.uri });
					}
					else {
						showTrackInfo(track, StreamInfo.empty());
					}
				}
				else {
					pendingTrack = track;

					Radio156019InfoCallback infoListener = new Radio156019InfoCallback(this, track);
					// Asset tracks are opened from the playlist's asset folder when one is set.
					// Example: folder Radio156019/radio_playlist_47 and uri a.mp3 open
					// Radio156019/radio_playlist_47/a.mp3.
					if (track.isAsset()) {
						AssetInfoTask assetInfoTask =
							new AssetInfoTask(infoListener);
						trackInfoTask = assetInfoTask;
						try {
							String name = track.uri;
							String folder =
								(playlist != null) ? playlist.folder : null;
							boolean folderExists =
								folder != null && !"".equals(folder);
							if (folderExists)
								name = folder + "/" + name;

							assetInfoTask.execute(new AssetFileDescriptor[] {
								getAssets().openFd(name)
							});
						}
						catch (IOException e) {
							// If the asset cannot be opened, the fetch is abandoned and
							// Radio156019ShowInfoRunnable is posted for the track instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null)
								handler.post(new Radio156019ShowInfoRunnable(this, track));
						}
					}
					else {
						StreamInfoTask streamInfoTask =
							new StreamInfoTask(infoListener);

						trackInfoTask = streamInfoTask;
						streamInfoTask
							.execute(new String[] { track.uri });
					}
				}
			}
			else {
				// Without a pending track there is nothing to fetch, so the dialog removes itself
				// once preparation is done, with a toast.
				if (handler != null)
					handler.post(new Radio156019ErrorRunnable(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		// The stored pendingPermissionType is the track index to set. A denied or empty result
		// sets nothing, and the pending fields are cleared in either case.
		switch (requestCode) {
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
			break;
		case SET_RINGTONE_PERMISSION_REQUEST:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneOfType(pendingPermissionType,
					RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_NOTIFICATION_PERMISSION_REQUEST:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneOfType(pendingPermissionType,
					RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_ALARM_PERMISSION_REQUEST:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneOfType(pendingPermissionType,
					RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		// Change state for the new request.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the screen returns to an expandable playlist, a manager status of EXPANDED triggers
		// expansion again, and SAVED reloads the file if it is less than 24 hours old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio156019_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
		outState.putString(LAST_BAD_7_HTML, lastBadUrl);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The info dialog's scroll offset is read from its view only while the dialog is showing;
		// otherwise no offset is stored, and onCreate restores it as 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// The bind block runs only when the service is neither bound nor binding, so repeated
		// starts do not bind twice. The cache service is bound in the same block, so its binding
		// follows the playback service's flags.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent =
				new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this,
					AudioService.class);
			intent
				.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE",
					3);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			cacheBinding = true;
		}

		// Receivers are registered only if absent, and onStop unregisters them and sets them to
		// null, so each start registers a fresh set.
		if (audioReceiver == null) {
			IntentFilter intentFilter;
			intentFilter =
				new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
			intentFilter
				.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver,
					intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter;
			intentFilter =
				new IntentFilter(
					"com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
					intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter;
			intentFilter =
				new IntentFilter(
					"com.mivorio.dev127586.app330167.Radio156019.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
				.addAction("com.mivorio.dev127586.app330167.Radio156019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
				.addAction("com.mivorio.dev127586.app330167.Radio156019.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
				.addAction("com.mivorio.dev127586.app330167.Radio156019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.Radio156019.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
					intentFilter);
			}
		}

		// syncPlaybackUi uses whatever service reference is already held; after a fresh bind, the
		// connection callback syncs again.
		syncPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the current playlist if it isn't already saved.
		if (playlistExpandable) {
			// An expandable playlist is saved on stop, unless the manager is already saving or
			// expanding.
			if (!Radio156019_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both services are unbound when bound or still binding, matching the flags set in
		// onStart.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		// The blinker starts again when the service connects on the next start.
		if (blinkTimer != null)
			blinkTimer.stop();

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

		// With titleView and seekBar set to null, the views are looked up again when next needed,
		// and the next sync re-reads the title from the service.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textcolor) {
		// A swatch of -1 keeps the control bar background as it is; the text colour is applied in
		// either case, and -1 there means theme-derived.
		if (swatch != -1) {
			toolbarSwatch = swatch;

			LinearLayout controlsLayout =
				(LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatch);
			}
		}

		applyToolbarTheme(textcolor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev127586.app330167.Radio156019.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// Be smart about possibly disruptive changes.
				boolean playing = true;
				// playing is computed against the old playlist before it is replaced. It is false
				// when there is no service or the service holds a different list, and true when
				// the service holds none or the same one.
				if ((audioService == null) || ((audioService.getPlaylist() != null)
					&& !audioService.getPlaylist().isSameAs(playlist)))
					playing = false;

				// Keep the repeat mode we had.
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				// Repeat and shuffle come from preferences and are reapplied to the loaded list,
				// overriding whatever modes the loaded list carried.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist p = Radio156019_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);
					refreshPlaylistView();
					// The list is saved again right after loading; the expanded branch below skips
					// this, because the expand request already asks for a save.
					savePlaylist();

					// If the service was on our list, it is given the new instance.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					showsPrevNextButtons();
					showsTimeText();
					syncPlaybackUi();

					// If we're currently paused, start the blinker.
					if ((audioService != null) && isPlayingThisPlaylist()
						&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
					isCachingEnabled();
				}
			}
			else if ("com.mivorio.dev127586.app330167.Radio156019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				// Playlist data has not been saved, expand it.
				expandPlaylist();
			}
			else if ("com.mivorio.dev127586.app330167.Radio156019.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				// Be smart about possibly disruptive changes.
				boolean playing = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null)
					&& !audioService.getPlaylist().isSameAs(playlist)))
					playing = false;

				// Keep the repeat mode we had.
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist p = Radio156019_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);
					refreshPlaylistView();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}

				hideRefreshItem();
			}
			else if ("com.mivorio.dev127586.app330167.Radio156019.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			}
			else if ("com.mivorio.dev127586.app330167.Radio156019.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
				String errorStatus =
					intent
						.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");

				if (errorStatus != null) {
					// PlaylistStatus.valueOf throws for an unknown status name. Only
					// ERROR_EXPANDING needs handling, to collapse the refresh item.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
					default:
						break;
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}

	}

	/**
	 * Updates the controls from AudioService broadcasts, and ignores each broadcast while the
	 * service is playing another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore intents that don't apply to us.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
				// The player state has changed
				String stateName =
					intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
				intent.getIntExtra(
					"com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {

				default:
					break;

				// Preparing shows pause and resets the time, Stopped resets progress and blanks a
				// real title, Playing resyncs from the service, and Paused starts the blinker. The
				// rows are redrawn after each state change.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					// The title is blanked only when it holds a real track name rather than the
					// no_track text.
					if ((statusText != null)
						&& !statusText
							.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					showsPrevNextButtons();
					showsTimeText();
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}

				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
				// The player position has changed
				if (seekBar != null) {
					// The position extra defaults to 0 when it is missing.
					int pos = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION",
						0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else {
					showsTimeText();
					int pos = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION",
						0);

					// If we're not using a seekbar, just update time text.
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				// The "Now Playing" text has changed.
				String nowPlaying =
					intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track string. A non-empty text is blanked while the
				// service is stopped and statusText is anything other than null or no_track, so a
				// stopped screen keeps its blank title.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if ((audioService != null)
						&& (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null)
						&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
				// An error has occured.
				String errorMessage =
					intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	// Brings the cache state of each playlist item in line with the files on
	// disk and the current playback state.
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Set by refreshPlaylistView before execute; doInBackground reads this activity's
		 * playlist, audioService and cacheService from a background thread.
		 */
		Radio156019 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			AudioService player = activity.audioService;
			boolean changed = false;
			// Nothing is done without both a playlist and a bound cache service, and the result is
			// then false.
			if ((list != null) && (activity.cacheService != null)) {
				boolean storageReady = isExternalStorageMounted();
				boolean downloadAllowed = NetworkState.isOnline();
				if (player != null) {
					boolean sameList = list.isSameAs(player.getPlaylist());
					// current is AudioItem.empty() when the service plays another list, so
					// isCurrent is compared against an empty item.
					AudioItem current = sameList ? player.getCurrentItem() : AudioItem.empty();
					int count = list.size();
					changed = false;
					// The loop checks isCancelled on each pass, so a cancel from
					// refreshPlaylistView or onStop ends it early.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem track = list.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(current);
							if (activity.cacheService.contains(uri)) {
								CacheItem cached = activity.cacheService.getCacheItem(uri);
								// File checks: a cached entry whose file is gone, or whose storage
								// is unmounted, is marked not cached. A DOWNLOADED entry not
								// marked cached becomes cached if its file exists, and NONE
								// otherwise.
								if (cached.cached) {
									if (!(storageReady && activity.isCachedFileAvailable(cached.fileName))) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.isCachedFileAvailable(cached.fileName)) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cached.state;
								// QUEUED entries are queued again while online, and PLAYING or
								// STREAMING entries that are not the service's current item are
								// marked STOPPED.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.queueDownload(track.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (!sameList || !isCurrent)) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// match the player; a stopped player leaves that track's state alone.
							if (sameList && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!player.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setState(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the service only the file checks run, and entries whose state
					// already matches the files on disk are skipped by continue.
					int count = list.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem track = list.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem cached = activity.cacheService.getCacheItem(uri);
								if (cached.cached) {
									if (storageReady && activity.isCachedFileAvailable(cached.fileName)) {
										continue;
									}
									activity.cacheService.setCached(uri, false);
								}
								else {
									if (cached.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFileAvailable(cached.fileName)) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// changed reports whether any cache entry was altered.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Runs on the UI thread and redraws the rows only when something changed and the task
			// was not cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
