/*
 * Shows a fixed list of radio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with downloads tracked by a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or, when expandable, loaded or expanded by the
 * Radio130521_PlaylistManager service, which hands the result back through a static holder and a
 * local broadcast; PlaylistManagerReceiver applies that result, reconciles it with the service's
 * playlist and saves it. AudioServiceReceiver turns service broadcasts into updates of the title,
 * time, seek bar and play/pause buttons, while CacheSyncTask matches cache entries against files
 * on disk after each adapter refresh. Services are bound and receivers registered in onStart, then
 * released in onStop. Autoplay happens once, in whichever of onServiceConnected and refreshAdapter
 * first finds both a playlist and the service. The per-track context menu leads to a track info
 * dialog, download actions and a permission chain for setting ringtones.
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
 * Listens for clicks on its own play, pause and stop buttons and also serves as the adapter's
 * track-click and context-menu listener; refreshAdapter passes this instance for both adapter
 * roles.
 */
public class Radio130521 extends MivorioActivity

	implements

		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener

{

	/**
	 * Name given to every playlist this activity builds, both in onCreate's direct build and in
	 * expandPlaylist.
	 */
	private static final String PLAYLIST_KEY = "Radio130521/radio_playlist_21";
	/**
	 * File the playlist manager loads from, saves to and writes after expanding; the same name
	 * goes into the reload intent attached to download-and-play.
	 */
	private static final String PLAYLIST_FILE = "Radio130521_playlist.json";
	/**
	 * SharedPreferences file that holds PLAYLIST_MODE and REPEAT_MODE as enum names. The scroll
	 * position lives elsewhere, in the activity-private preferences from getPreferences.
	 */
	private static final String PREFS = "com.mivorio.dev127586.app330167.AudioActivity";

	/**
	 * Context menu group ids. Each menu item carries the track position as its item id, so
	 * onContextItemSelected switches on the group and reads the track index from the item id.
	 */
	private static final int INFO_MENU = 6;
	private static final int BUFFER_MENU_DOWNLOAD_PLAY = 11;
	private static final int BUFFER_MENU_ADD_BUFFER = 12;
	private static final int BUFFER_MENU_CANCEL_BUFFER = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_BUFFERED = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int BUFFER_MENU_RESET = 18;
	private static final int BUFFER_MENU_DELETE_BUFFER = 19;

	public static final String SCREEN_NAME = "Radio";

	/**
	 * Ids of the managed dialogs, used with showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; KEY_GETTING_TRACK_INFO
	 * holds the item whose info lookup was still pending, KEY_LAST_BAD_HTML holds lastBadUrl.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Unlike the keys above, these two are extras of the launching intent, read only in onCreate.
	 */
	private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String KEY_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Group ids of the sound and share menu items. The first three also serve as permission
	 * request codes and as pendingPermissionType values, so onRequestPermissionsResult can tell
	 * which sound type to set.
	 */
	private static final int RINGTONE_MENU = 1;
	private static final int NOTIFICATION_MENU = 2;
	private static final int ALARM_MENU = 3;
	private static final int SHARE_MENU = 4;

	/**
	 * Request code for the system write-settings screen; onActivityResult continues the ringtone
	 * chain when it sees this code.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	private static boolean firstRun = true;
	/**
	 * One checker shared by all instances; isParentReachable asks it about the "material" parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Builds the screen name in lower case with an "_event" suffix, for example "radio_event".
	 */
	private static String getEventName() {
		return (Radio130521.SCREEN_NAME.toLowerCase() + "_event");
	}

	/**
	 * Reference to service for updating the UI.
	 */
	private AudioService audioService;
	/**
	 * Stays null until cacheConnection binds. Callers that need the cache before then start
	 * AudioCacheService with an explicit intent instead.
	 */
	private AudioCacheService cacheService;

	private TrackInfoLoader trackInfoLoader;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState refreshes it from the
	 * view, showTrackInfo resets it to 0 for each new track, and onPrepareDialog applies it after
	 * layout.
	 */
	int trackInfoScrollY;

	/**
	 * Contents of the track info dialog. showTrackInfo fills them (clearing album, artist and
	 * year), onCreate restores them from the bundle, and onPrepareDialog hides each section whose
	 * string is null or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * A non-null trackInfoItem means an info lookup is pending. It is saved to the bundle so
	 * onCreate can reload with a zero max age and the progress dialog can start the lookup again;
	 * trackInfoTask is the running lookup, cancelled from the progress dialog or onDestroy.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isChangedUrl compares live stream uris against this value; a live item whose uri equals it
	 * gets empty info instead of a network lookup. It survives recreation through the bundle.
	 */
	volatile String lastBadUrl;

	/**
	 * playlistExpandable means the playlist goes through the playlist manager, so onStop saves it
	 * and onRestart reloads or re-expands it. autoPlayFirst is true only on a fresh launch that
	 * did not come from the notification.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;

	/**
	 * Whether the instance is being retained across a configuration change.
	 */
	private boolean retainingInstance;

	/**
	 * The {@link android.support.v7.widget.RecyclerView} that displays the tracks.
	 */
	protected RecyclerView recyclerView;

	/**
	 * The {@link android.support.v7.widget.LinearLayoutManager} that lays out the tracks.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem's collapsible action view doubles as the progress indicator and is null before
	 * the menu exists or when refresh was removed. startProgressWhenReady remembers a request made
	 * before then; needRefreshAction decides whether the refresh item stays in the menu.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * The activity's copy of the playlist. onServiceConnected may swap it for the service's
	 * instance of the same list, so both then share one object and one playback status.
	 */
	private Playlist playlist;

	/**
	 * True while the track info dialog is open. It is cleared by the OK button or by cancelling,
	 * and when restored as true it makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallback passes it
	 * to AppInfo.getAppName.
	 */
	int accentColor = -1;

	/**
	 * Remember which sound action and which track are waiting for a permission dialog or the
	 * settings screen. -1 means nothing is waiting, and every outcome path resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is created lazily and reused; showToast only changes its text before showing
	 * it again.
	 */
	private Toast toast = null;

	/**
	 * Starting values that applyThemeColors replaces from the toolbar theme or from the toolbar
	 * swatch.
	 */
	private int toolbarColor = -536870913;
	private int toolbarTint = -536870913;

	/**
	 * View references looked up lazily and null-checked before use. seekBar is only looked up by
	 * the Stopped broadcast, and onStop clears seekBar and trackTitleView so they are fetched
	 * again.
	 */
	private SeekBar seekBar;
	private TextView timeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * serviceBinding is set as soon as bindService is called, before the connection arrives.
	 * onStart checks both flags to avoid binding twice, and onStop unbinds when either is set.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Only sharing is enabled by default. Each flag gates both adding its context menu item and
	 * acting on it in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * swatchColor is the controls background taken from onToolbarSwatchReady. statusText mirrors
	 * the last title text so it can be saved in the bundle and compared with the no_track string.
	 */
	private int swatchColor;
	private String statusText;
	/**
	 * While paused, each tick of blinkTimer shows or hides the time view in turn, flipping
	 * blinkVisible. Every stop call in this class is followed by forcing the view visible, so it
	 * never stays hidden.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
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
	 * Created on the main thread during construction, so posted runnables run there; showTrackInfo
	 * and the info lookup use it for dialog changes.
	 */
	private final Handler handler = new Handler();

	/**
	 * rotation is read from the default display in onCreate. autoPlayTrack is the track index from
	 * the launching intent, with -1 meaning none.
	 */
	private int rotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * At most one sync runs at a time: refreshAdapter cancels the previous task before starting a
	 * new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// updateFromService runs before the playlist reconciliation below, so at this point it
			// compares against whatever list the service already had.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateFromService();
			// Update UI for the bound audio service.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			// Reconciliation: if the service has no tracks, it gets this activity's list; if it
			// holds the same list, the activity adopts the service's instance, which may carry
			// newer status. If it holds a different non-empty list, the service is left alone.
			// playerType 3 is the value this activity sets whenever it hands the service a
			// playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Set the playlist for the service.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

				} else if (playlist.isSameAs(servicePlaylist)) {
					// Use the playlist for the service. It may contain an updated playback status.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// Refresh the activity's list.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Autoplay happens once per launch. Both flags are reset so a later rebind does
				// not restart playback. An explicit track index takes precedence over the first
				// track. As in refreshAdapter, it starts only when the service is stopped, or paused
				// on another list.
				boolean canAutoPlay = audioService.isStopped()
						|| audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// Example: the service is paused on this same list, so canAutoPlay is false and
				// nothing starts, yet both flags are still cleared.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayFirst = false;
				}

			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Both cache file names are set on every bind, before this activity uses the service.
			cacheService.setIndexFile("audio_cache.dat");
			cacheService.setCacheFile("Radio130521_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Shows the service position every second for as long as the service reports playing; once
	 * playback stops it is no longer reposted. A position of -1 is shown as "0:00".
	 * updateFromService posts it, and onStop removes it from both views.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position == -1) {
						seekBar.setProgress(position);
						setTimeText("0:00");
					} else {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position == -1) {
						setTimeText("0:00");
					} else {
						setTimeText(TimeFormatter.format(position));
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Background pass that brings cache entries in line with the files on disk and with the
	 * service's playback state for this playlist. doInBackground returns whether any entry
	 * changed, and onPostExecute then redraws the list on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Object> {

		Radio130521 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The playlist reference is read once, so a list swapped in during the run is only
			// seen by the next task, which refreshAdapter starts.
			Playlist currentPlaylist = activity.playlist;
			boolean updatedCacheValue = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Both flags are read once per run, so a storage or network change during the loop
				// only shows up on the next run.
				boolean cellDownloadsAllowed = isStorageMounted();
				// cellDownloadsAllowed holds whether external storage is mounted; when it is
				// false, every cached or downloaded entry is treated as having no file.
				boolean networkAvailable = NetworkState.isOnline();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					// When the service is playing another list, AudioItem.empty() is compared
					// against each item in place of the service's current item.
					AudioItem actualCurrent = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int length = currentPlaylist.size();
					updatedCacheValue = false;
					for (int index = 0; index < length && !isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(actualCurrent);
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// Example: an entry marked cached whose file was deleted is
								// unmarked. A DOWNLOADED entry that is not yet marked becomes
								// cached if its file exists, and otherwise falls back to NONE.
								if (cacheItem.cached) {
									// Unpin items whose cached file is no longer available.
									if (!(cellDownloadsAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setCached(url, false);
										updatedCacheValue = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cellDownloadsAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setCached(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									updatedCacheValue = true;
								}

								// Update the status of the cache if it was playing but isn't any more.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are queued again when the network is up, but
								// only for downloadable items that are not live streams; this
								// branch does not mark the run as changed. PLAYING or STREAMING
								// entries that are no longer current drop to STOPPED.
								if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									updatedCacheValue = true;
								}
							}

							// Update the status of the cache if it is playing.
							if (samePlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!audioService.isPaused()) {
										// Skips the update flag below, so a stopped current item
										// does not count as a change.
										continue;
									}
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
								}
								updatedCacheValue = true;
							}
						}
					}
				} else {
					int length = currentPlaylist.size();
					updatedCacheValue = false;
					for (int index = 0; index < length && !isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (cellDownloadsAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setCached(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cellDownloadsAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setCached(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								updatedCacheValue = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The boolean is autoboxed into the Object result that onPostExecute casts back to
			// Boolean.
			return updatedCacheValue;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updatedCacheValue = (Boolean) result;
			// A cancelled run never redraws, since onCancelled is empty and this check fails; the
			// adapter is redrawn only when something changed.
			if (!isCancelled() && updatedCacheValue && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Example: title "Song", album "A", year "2001" give "Song (A, 2001)". With includeUri the uri
	 * is added after a space. Without a title only the uri is used. A non-empty value goes through
	 * the listening_to format; an empty one stays empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;

				boolean showAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean showArtist = trackArtist != null && trackArtist.length() > 0;
				boolean showYear = trackYear != null && trackYear.length() > 0;

				// The parentheses appear only when at least one of album, artist or year is
				// non-empty, and the parts keep that order. Example: no album, artist "B", year
				// "1999" give "Song (B, 1999)".
				if (showAlbum || showArtist || showYear) {
					trackTitle += " (";
				}
				if (showAlbum) {
					trackTitle += trackAlbum;
					if (showArtist) {
						trackTitle += ", " + trackArtist;
					}
					if (showYear) {
						trackTitle += ", " + trackYear;
					}
				} else if (showArtist) {
					trackTitle += trackArtist;
					if (showYear) {
						trackTitle += ", " + trackYear;
					}
				} else if (showYear) {
					trackTitle += trackYear;
				}
				if (showAlbum || showArtist || showYear) {
					trackTitle += ")";
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += item.uri;
				}
				nowPlayingText = trackTitle;
			} else {
				String nowPlayingUri = item.uri;
				if (nowPlayingUri != null && nowPlayingUri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		// An empty result lets both share paths fall back to a "listening to" text built from the
		// app name.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Stores the pending action before asking, because the answer comes back later in
	 * onRequestPermissionsResult with type as the request code. If the permission is already
	 * granted, the ringtone is set at once; types other than the three sound menus only clear the
	 * pending state.
	 */
	private void requestStoragePermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog gives this one listener to both buttons, so the button
						// is told apart by which.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio130521.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			return;
		}
		// Permission has already been granted.
		switch (type) {
		case RINGTONE_MENU:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION_MENU:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM_MENU:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILE with maxAgePeriod as the maximum age
	 * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgePeriod) {
		Intent intent;
		intent = new Intent("com.mivorio.dev127586.app330167.Radio130521.PlaylistManager.action.LOAD", null, this,
				Radio130521_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePeriod);
		startService(intent);
	}

	/**
	 * Entry point for the lookup helpers. The pending fields are cleared right away, so a save
	 * from then on no longer restarts the lookup. The dialog work is posted to the main thread,
	 * where the progress dialog is removed and the info dialog is filled and shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// Example: a song title "X" gives the item title, two line separators, then
					// "X". The stream block lists status, current and unique listeners, peak,
					// maximum and bitrate, one per line.
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
					}
					trackAlbum = "";
					trackArtist = "";
					trackYear = "";
					trackShoutcast = shoutcast;
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isChangedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Updates both the activity's playlist and the service's playlist, then stores the enum name
	 * under PLAYLIST_MODE, where getPlaylistMode looks first. The options menu passes a null
	 * message, so those changes show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Repeat mode reaches the service through its setRepeatMode method, not by editing the
	 * service's playlist as setShuffleMode does. The stored REPEAT_MODE is applied to every
	 * playlist the manager loads or expands.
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
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OK and Cancel share one click listener, and Back or a tap outside goes to the cancel
	 * listener, so callers clear their pending state in both.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButton,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveButton).setNegativeButton(android.R.string.cancel, positiveButton).setOnCancelListener(onCancelListener).create()
				.show();
	}

	/**
	 * Forgets the lookup that has finished, as showTrackInfo does, so onSaveInstanceState does not
	 * save it.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** The track info view shows from its top. */
	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}

	/** The track info dialog is built afresh for the track. */
	void prepareTrackDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Play shows whenever the service is not playing this activity's list. Example: the service
	 * plays another list with playing true, so play stays visible and pause stays hidden.
	 */
	private void updateButtons(boolean playing) {

		boolean showPlay = !playing || !isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * False for a null uri or one equal to lastBadUrl; while lastBadUrl is null, every non-null
	 * uri counts as changed.
	 */
	private boolean isChangedUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Returns false while the cache service is unbound; otherwise the file name is turned into a
	 * path by the service and checked on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Called with the freshly loaded list, which has already been stored in playlist. If the
	 * service holds some other unrelated list, it is left untouched. Otherwise the service's
	 * current position is carried into the new list along with its playback state, and the new
	 * list is handed to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Keep the playlist consistent with the audio service.
		if (audioService != null && newPlaylist != null) {
			Playlist nowPlaying = audioService.getPlaylist();
			if (nowPlaying != null) {
				Playlist.prepare();
				if (!nowPlaying.matches(playlist)) {
					if (!nowPlaying.isSameAs(newPlaylist)) {
						return;
					}
					// Figure out the current index in the new set.
					int currentIndex = nowPlaying.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(nowPlaying.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem nowItem = audioService.getCurrentItem();
						if (nowItem != null) {
							currentIndex = newPlaylist.indexOf(nowItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(nowItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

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
	 * A customColor of -1 takes the text color of the toolbar theme; any other value is used
	 * directly. The tint starts as that color and is replaced by the theme's accent color when the
	 * theme resolves. The color is applied with SRC_IN to the play, pause and stop icons and as
	 * text color to the title and time.
	 */
	private void applyThemeColors(int customColor) {

		if (customColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			toolbarColor = customColor;
		}

		toolbarTint = toolbarColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(toolbarColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(toolbarColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
	 * for the ringtone type a phone-capable device. Each failure shows a long toast. On success,
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
							.show();
				} else if (!canWriteSettingsOnWifi() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null)
			timeView.setText(text);
	}

	/**
	 * The index is set on the activity's playlist first, so the list handed to the service already
	 * points at the track. The item comes from the adapter, so nothing plays before refreshAdapter
	 * has run. Clearing trackTitleView makes the next updateFromService read the title again.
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
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// A first play may come before the service is bound; binding then lets
			// onServiceConnected update the UI, otherwise it updates right away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateFromService();
			}
		}
	}

	/**
	 * statusText is stored too, so the title survives recreation and the Stopped handler can
	 * compare it with no_track.
	 */
	private void setTrackTitle(String formattedTitle) {
		statusText = formattedTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(formattedTitle);
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resultId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resultId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resultId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resultId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resultId);
	}

	/**
	 * The expander here gets no tracks, unlike onCreate's direct build; the manager fills the list
	 * from the four resource arrays given as extras and saves it afterwards. The repeat mode of
	 * OFF is later replaced by the stored REPEAT_MODE when PLAYLIST_EXPANDED arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130521.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio130521_PlaylistManager.class);

		// Set the playlist to expand before calling the service.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = PLAYLIST_KEY;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Playlist playlist = expander.build();

		Radio130521_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio130521_track_files);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio130521_track_titles);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio130521_track_descriptions);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio130521_track_types);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops
		// it.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist in on later ones. It then
	 * restores the scroll position and starts a new cache sync. Autoplay follows the same rules as
	 * onServiceConnected: the service must be stopped, or paused on another list.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio130521));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();

		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// The variable named playing holds isStopped(), matching canAutoPlay in
				// onServiceConnected.
				boolean playing = audioService.isStopped();
				boolean paused = audioService.isPaused();
				if (playing || paused && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean playing = audioService.isStopped();
				boolean paused = audioService.isPaused();
				if (playing || paused && !samePlaylist) {
					playTrack(0);
				}
			} else {
				// Without a pending autoplay the method returns here; both flags are cleared only
				// on the paths above and only when playlist and service both exist.
				return;
			}
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Lookup order: the stored PLAYLIST_MODE, then the activity's playlist, then the service, then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {

		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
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
	 * Reads from the activity-private preferences, not PREFS; with nothing saved, it scrolls to
	 * position 0.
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
	 * When no row is fully visible the position is -1 and is stored as 0. The player state and
	 * current index are stored alongside it. Called from onPause and before a manual refresh.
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
	 * True only when the service reference exists and holds the same list as this activity. Button
	 * updates, time updates and every service broadcast depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no runtime grant exists for system settings, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean canWriteSettingsOnWifi() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr == null || mTelephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Keeps the pending action, then offers the system write-settings screen for this package. The
	 * result arrives in onActivityResult, which goes on to requestStoragePermission with the saved
	 * values.
	 */
	private void requestWriteSettings(final int type, final int trackIndex) {

		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
					startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
					break;
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});

	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount returns false.
	 */
	private static boolean isStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * When the menu item does not exist yet, the flag stays set and onCreateOptionsMenu starts the
	 * animation later; the flag is also saved across recreation.
	 */
	private void startRefreshAnimation() {
		startProgressWhenReady = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this activity's list. The title is set only while
	 * trackTitleView is null, which is the case after playTrack or onStop cleared it. The progress
	 * ticker is started when the service is playing.
	 */
	private void updateFromService() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int position = audioService.getPosition();
				setTimeText(position == -1 ? "0:00" : TimeFormatter.format(position));
				boolean playing = audioService.isPlaying();
				if (playing && timeView != null) {
					timeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updateButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the playlist through the manager's static holder before starting the SAVE action,
	 * since only the file name goes in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130521.PlaylistManager.action.SAVE", null, this,
				Radio130521_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Radio130521_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackClick(int index) {
		// A negative index, for example from a row with no adapter position, is ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent(SCREEN_NAME, "Play", "Radio130521");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio130521_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return Radio130521.SCREEN_NAME;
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write-settings screen: if the grant now exists and an action is pending, the
	 * chain goes on to the storage permission; otherwise the pending action is dropped. super runs
	 * for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_MANAGE_WRITE_SETTINGS:
			boolean granted = canWriteSettings();
			if (granted) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's list to the service and starts the current index, or 0 when there
	 * is no playlist. Prev and next go to the service only when it plays this list; otherwise they
	 * move the local selection and redraw. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back
	 * to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int selectedIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", selectedIndex);
					intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(SCREEN_NAME, "Play", "Radio130521");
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
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads getPlaylistMode, so the stored preference decides the current
				// state before the playlist does.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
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

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// An invalid position gets no menu at all. Every added item carries the position as its
		// item id for onContextItemSelected.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone-capable device, the same test setRingtone applies.
		if (ringtoneMenuEnabled && canWriteSettingsOnWifi()) {
			menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
		}
		// Download entries appear only for items whose type is not a stream.
		if (item != null && !item.type.isStream()) {
			menu.add(BUFFER_MENU_DOWNLOAD_PLAY, position, 0, R.string.audio_context_menu_download);
			menu.add(BUFFER_MENU_ADD_BUFFER, position, 0, R.string.audio_context_menu_queue_download);
			menu.add(BUFFER_MENU_CANCEL_BUFFER, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(BUFFER_MENU_RESET, position, 0, R.string.audio_context_menu_cache_priority);
			menu.add(BUFFER_MENU_DELETE_BUFFER, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	/**
	 * An item id of -1 goes straight to super. Every group handled here returns true, even when
	 * its conditions fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item;
		final int index = menuItem.getItemId();
		if (index == -1)
			return super.onContextItemSelected(menuItem);
		switch (menuItem.getGroupId()) {
		case INFO_MENU:
			if (playlist != null) {
				item = playlist.getItem(index);
				if (item != null) {
					// Only the item is stored here; onPrepareDialog for the progress dialog starts
					// the lookup.
					trackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case BUFFER_MENU_DOWNLOAD_PLAY:
			if (playlist != null) {
				item = playlist.getItem(index);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// The play intent is wrapped in a PendingIntent that the cache fires after the
					// download completes. It carries the index, playlist id, manager prefix,
					// optional title and a second PendingIntent that reloads the playlist file.
					// The two PendingIntents use separate request codes from RequestCodes.next.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
							Radio130521_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
					}
					Intent loadIntent = Radio130521_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
					playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						if (cacheService != null) {
							cacheService.download(item.uri, false, true, autoplayIntent);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent(SCREEN_NAME, "Play", "Radio130521");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case BUFFER_MENU_ADD_BUFFER:
			if (playlist != null) {
				item = playlist.getItem(index);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Queues without autoplay; an unbound cache receives a DOWNLOAD intent with
					// AUTOPLAY false.
					if (cacheService == null) {
						Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item.uri);
						cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
						startService(cacheIntent);
					} else {
						cacheService.queueDownload(item.uri);
					}
				}
			}
			break;
		case BUFFER_MENU_CANCEL_BUFFER:
			// Cancelling needs the bound cache service; there is no intent fallback here.
			if (playlist != null && cacheService != null) {
				item = playlist.getItem(index);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		case MENU_PLAY:
		case MENU_PLAY_BUFFERED:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent(SCREEN_NAME, "Play", "Radio130521");
			break;
		case MENU_PAUSE:
			// Pause and stop act only when the service holds this list and the index is playable.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isPlayable(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case MENU_STOP:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isPlayable(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case BUFFER_MENU_RESET:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// When this track belongs to the list the service holds, playback is stopped
				// before its cache priority is reset to 0. Otherwise only the priority is reset,
				// which needs a bound cache. The list is redrawn only when something was done.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stop();
					if (cacheService != null)
						cacheService.setPriority(playlist.getUri(index), 0);
					changed = true;
				} else if (cacheService != null) {
					cacheService.setPriority(playlist.getUri(index), 0);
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
		case BUFFER_MENU_DELETE_BUFFER:
			if (playlist != null) {
				item = playlist.getItem(index);
				if (item != null) {
					if (cacheService != null) {
						cacheService.delete(item.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		// Sound actions run as a chain: the write-settings grant first, then the storage
		// permission, then setRingtone.
		case RINGTONE_MENU:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(RINGTONE_MENU, index);
				} else {
					requestWriteSettings(RINGTONE_MENU, index);
				}
			}
			break;
		case NOTIFICATION_MENU:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(NOTIFICATION_MENU, index);
				} else {
					requestWriteSettings(NOTIFICATION_MENU, index);
				}
			}
			break;
		case ALARM_MENU:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(ALARM_MENU, index);
				} else {
					requestWriteSettings(ALARM_MENU, index);
				}
			}
			break;
		case SHARE_MENU:
			if (shareMenuEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem nowItem = playlist.getItem(index);
					if (nowItem != null) {
						String text = buildNowPlayingText(nowItem);
						// An item without a title or uri gives empty text, so the app name is
						// shared instead.
						if (text.length() == 0) {
							String appName = AppInfo.getAppName(this, accentColor);
							text = getString(R.string.listening_to, appName);
						}
						sendIntent = new Intent(android.content.Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Order matters: the controls are inflated before the buttons are looked up, and the recycler
	 * is set up before any refreshAdapter call. The saved state is restored before the playlist
	 * source is chosen, because a pending info lookup changes the load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio130521_activity_title);

		// Replace the stub with our inflated view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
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

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// Set when the saved state held a pending info lookup; like showingTrackInfo, it forces a
		// max age of 0.
		boolean showingDictionaryInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

			lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				showingDictionaryInfo = true;
			}

			trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// menu item
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			fromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
			// Only a fresh launch that did not come from the notification reads the track to
			// autoplay.
			if (savedInstanceState == null && !fromNotification)
				autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
		}

		autoPlayFirst = savedInstanceState == null && !fromNotification;
		// When the manager is idle: an expandable playlist is loaded from file with a max age of
		// 86400000 ms (24 hours), or 0 when an info dialog or lookup is being restored. A
		// non-expandable one is built from the resource arrays at once. When the manager is busy,
		// its broadcast will deliver the list, and only a running expansion starts the animation.
		if (!Radio130521_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio130521_track_types, R.array.Radio130521_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000L;
				if (showingTrackInfo || showingDictionaryInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = PLAYLIST_KEY;
				expander = expander.addTracks(this, R.array.Radio130521_track_files, R.array.Radio130521_track_titles,
						R.array.Radio130521_track_descriptions, R.array.Radio130521_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				this.playlist = expander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio130521_track_types, R.array.Radio130521_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio130521_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyThemeColors(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling only acts while a task is set; removeDialog discards the managed dialog
			// so a later showDialog creates it anew.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						Radio130521.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is set to always show as an action with its icon; when sharing is off, it
		// is removed from the menu.
		if (shareActionEnabled) {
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
		// refreshItem is taken from the freshly inflated menu, so an animation requested earlier
		// can start now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// onSaveInstanceState has already run by now, so clearing the pending item does not affect
		// the saved state.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
		} else if (id == R.id.refresh) {
			saveScroll();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent(SCREEN_NAME, "Refresh", "Radio130521");
			consumed = true;
		} else if (id == R.id.share) {
			String nowPlayingText = "";
			// The service's track is used whenever it has one, even from another list; a title
			// equal to no_track is skipped, and a remote item's uri is appended. Without a service
			// track, the current playlist item is used, and the app name is the last fallback.
			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getTrackTitle();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, trackName);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				String appName = AppInfo.getAppName(this, accentColor);
				nowPlayingText = getString(R.string.listening_to, appName);
			}
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(sendIntent);
			consumed = true;
		} else if (id == R.id.shuffle_mode_on) {
			// The shuffle items leave consumed false, so super's result is returned for them.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_all) {
			// The repeat items count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			consumed = true;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position each time the activity leaves the foreground; retainingInstance
	 * goes back to false.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScroll();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless the dialog is meant to show and its view has been inflated
			// by onCreateDialog.
			if (!showingTrackInfo) {
				return;
			}
			if (trackInfoView == null) {
				return;
			}
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				// An empty title falls back to the track_has_no_title string; every other section
				// is hidden as a whole, heading, line and text together, when its string is null
				// or empty.
				titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
			}

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (artistHeadingView != null)
					artistHeadingView.setVisibility(View.VISIBLE);
				if (artistLineView != null)
					artistLineView.setVisibility(View.VISIBLE);
				if (artistTextView != null) {
					artistTextView.setText(trackArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null)
					artistHeadingView.setVisibility(View.GONE);
				if (artistLineView != null)
					artistLineView.setVisibility(View.GONE);
				if (artistTextView != null)
					artistTextView.setVisibility(View.GONE);
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (albumHeadingView != null)
					albumHeadingView.setVisibility(View.VISIBLE);
				if (albumLineView != null)
					albumLineView.setVisibility(View.VISIBLE);
				if (albumTextView != null) {
					albumTextView.setText(trackAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null)
					albumHeadingView.setVisibility(View.GONE);
				if (albumLineView != null)
					albumLineView.setVisibility(View.GONE);
				if (albumTextView != null)
					albumTextView.setVisibility(View.GONE);
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (yearHeadingView != null)
					yearHeadingView.setVisibility(View.VISIBLE);
				if (yearLineView != null)
					yearLineView.setVisibility(View.VISIBLE);
				if (yearTextView != null) {
					yearTextView.setText(trackYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null)
					yearHeadingView.setVisibility(View.GONE);
				if (yearLineView != null)
					yearLineView.setVisibility(View.GONE);
				if (yearTextView != null)
					yearTextView.setVisibility(View.GONE);
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (shoutcastHeadingView != null)
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				if (shoutcastLineView != null)
					shoutcastLineView.setVisibility(View.VISIBLE);
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null)
					shoutcastHeadingView.setVisibility(View.GONE);
				if (shoutcastLineView != null)
					shoutcastLineView.setVisibility(View.GONE);
				if (shoutcastTextView != null)
					shoutcastTextView.setVisibility(View.GONE);
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (descriptionHeadingView != null)
					descriptionHeadingView.setVisibility(View.VISIBLE);
				if (descriptionLineView != null)
					descriptionLineView.setVisibility(View.VISIBLE);
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text has been laid out; it
						// is restored only when a description is shown.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null)
					descriptionHeadingView.setVisibility(View.GONE);
				if (descriptionLineView != null)
					descriptionLineView.setVisibility(View.GONE);
				if (descriptionTextView != null)
					descriptionTextView.setVisibility(View.GONE);
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Lookup order: a live item uses StreamStatusTask unless its uri matches lastBadUrl, in
			// which case empty info is shown. An asset uses AssetInfoTask. Anything else uses
			// StreamInfoTask. Every path dismisses this progress dialog and shows the track info.
			final AudioItem item = trackInfoItem;
			// With no pending item, the progress dialog is only dismissed, through a posted
			// runnable.
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isChangedUrl(item.uri)) {
						trackInfoItem = item;
						// The helper also keeps the URL of a stream that failed, so it isn't asked again.
						StreamStatusTask.DownloadListener listener = new Radio130521DownloadListener(this, item);
						StreamStatusTask task = new StreamStatusTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					// The tags of a file or asset go to the dialog through the helper.
					InfoCallback listener = new Radio130521InfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String from = item.uri;
							// Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
							// or empty folder opens the uri alone.
							String folder = playlist != null ? playlist.folder : null;
							AssetFileDescriptor descriptor = getAssets().openFd(
									folder == null || "".equals(folder) ? from : folder + "/" + from);
							task.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							Radio130521.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu type stored by requestStoragePermission. A grant sets the sound
	 * for the stored track. The pending values are cleared after every outcome, including denial
	 * and the super branch.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_MENU: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATION_MENU: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARM_MENU: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed: an EXPANDED status expands again, SAVED
		// reloads with a 24-hour max age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio130521_PlaylistManager.getStatus(this);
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
		// Marks that the instance is being kept across a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is written only when present, so onCreate reads null otherwise.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadUrl);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);

		// menu item
		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);

	}

	@Override
	public void onStart() {
		super.onStart();

		// Read again on every start, since the preference may have changed elsewhere.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together under one guard, so the cache service is never bound on
		// its own here.
		boolean bound = serviceBound || serviceBinding;
		if (!bound) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field so the next start registers it again.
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
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev127586.app330167.Radio130521.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130521.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130521.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Runs before the connection arrives on a first start; it does nothing while the service
		// reference is null or holds another list.
		updateFromService();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when no save or expansion is already running in the manager.
		if (playlistExpandable) {
			if (!Radio130521_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The binding flag is kept before the reset below, because a pending audio bind means the
		// cache bind was issued alongside it and must also be undone.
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
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The progress and blink callbacks start again through onStart and the service connection.
		if (timeView != null) {
			timeView.removeCallbacks(progressRunnable);
			timeView.setVisibility(View.VISIBLE);
		}
		if (seekBar != null)
			seekBar.removeCallbacks(progressRunnable);
		if (blinkTimer != null)
			blinkTimer.stop();
		// Clearing the title view makes the next updateFromService set the title again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
		// A background of -1 leaves the controls' color as it is; the text color always goes to
		// applyThemeColors, where -1 means the theme color.
		if (toolbarBackgroundColor != -1) {
			swatchColor = toolbarBackgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(swatchColor);
		}
		applyThemeColors(toolbarTextColor);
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
			String intentName = intent.getAction();
			if (!"com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(intentName)) {
				"com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(intentName);
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Every service broadcast is ignored unless the service holds this activity's list. For
	 * STATE_CHANGED, a missing or unknown state name makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			if (!isPlayingPlaylist())
				return;
			if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(intentName)) {
				String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
				intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Preparing shows the pause button, stops the blink and resets the time to "0:00"
				// before any position arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updateButtons(true);
					if (blinkTimer != null && timeView != null) {
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Playing:
					updateFromService();
					updateButtons(true);
					if (blinkTimer != null && timeView != null) {
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updateButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updateButtons(false);
					if (blinkTimer != null && timeView != null) {
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					// The title is cleared on stop unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// The list is redrawn after every state change so row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(intentName)) {
				// Update the seekbar position.
				int seekPosition;
				if (seekBar != null) {
					// A broadcast without a position is shown as 0.
					seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
				// Example: text "Song" arrives while the service is stopped and the title shows
				// something other than no_track, so the title is cleared. Empty or missing text
				// shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(intentName)) {
			} else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(intentName)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded list replaces the activity's
	 * list, gets the stored repeat and shuffle modes, is reconciled with the service and shown. A
	 * missing file leads to an expansion, and an expansion error stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();

			if ("com.mivorio.dev127586.app330167.Radio130521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName)) {

				// Computed before playlist is replaced, so it compares the service with the
				// previous list. Example: the service held the old version of this list, so it
				// receives the new one below.
				boolean updateAudioService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) ? true : false;

				// REPEAT_MODE defaults to OFF when nothing is stored.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist managerPlaylist = Radio130521_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					// The loaded list is saved again with the stored modes applied.
					savePlaylist();

					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateFromService();

					// After a reload into a paused service, the time view blinks again, as in
					// onServiceConnected.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev127586.app330167.Radio130521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentName)) {
				expandPlaylist();
			} else if ("com.mivorio.dev127586.app330167.Radio130521.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentName)) {

				boolean updateAudioService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) ? true : false;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist managerPlaylist = Radio130521_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev127586.app330167.Radio130521.PlaylistManager.broadcast.ERROR".equals(intentName)) {
				String statusName = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					// Only ERROR_EXPANDING stops the animation; other error statuses leave it
					// running.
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

}
