/*
 * Runs a radio playlist screen. It builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and drives a bound AudioService by sending it play, pause, stop, skip and rewind
 * intents. onStart binds the audio and cache services and registers local broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters, so service and playlist broadcasts reach the
 * screen only between those two calls. Loading and expanding the playlist are handed to
 * Radio130963_PlaylistManager through intents; its PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * broadcasts replace the playlist field and redraw the list. A per-track context menu opens track
 * info dialogs, sets ringtones after permission checks, shares, and manages cached downloads,
 * while CacheSyncTask reconciles cache entries after each list refresh.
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

public class Radio130963 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * One checker is shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new ParentChecker();

	/**
	 * Set from the toolbar swatch's primary colour and painted behind the music_controls layout.
	 */
	private int controlsColor;
	/**
	 * The last text passed to setTitleText. It is saved in instance state and compared with the
	 * no_track string to decide whether a stop or a stopped-state text change blanks the title.
	 */
	private String statusText;
	/**
	 * Taken from the binder's serviceRef in onServiceConnected. It stays null until then and is
	 * set back to null in onDestroy; most callers test it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * May be null while unbound; the download, queue and delete actions then fall back to sending
	 * intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task is kept here: refreshPlaylistView cancels the previous one before
	 * starting another, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated when dialog 2 is created, filled by onPrepareDialog and read by onSaveInstanceState
	 * to capture the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog; restored after layout in onPrepareDialog and reset to 0
	 * whenever new info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up. Non-null means a lookup is under way; it is saved as
	 * "GettingTrackInfo" and, when restored, makes onCreate treat a lookup as pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * A stream URL held here is not queried again for status (see isNewBadUrl). Declared volatile,
	 * so a write on any thread is visible to the main thread.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track arrays must be expanded by the playlist manager. Such playlists go
	 * through load, expand and save intents; others are built in place in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification, and cleared once
	 * auto-play has been considered by the service connection or refreshPlaylistView.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built, and also when the refresh item was removed;
	 * startRefreshProgress then defers through startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
	 * can start it. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be visible; both its OK button and its cancel
	 * listener clear it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader pendingDialog;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Filled once in onCreate from AppInfo.getAccentColor and later passed to AppInfo.getAppName
	 * when share text falls back to the app name.
	 */
	int appLabelId = -1;
	/**
	 * Together with pendingTrackIndex this keeps a ringtone request alive across permission
	 * dialogs and the system settings screen. -1 means nothing is pending; every path that ends a
	 * request resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a second message replaces the text of the first instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Starting colour until applyToolbarTheme, called at the end of onCreate, replaces it.
	 */
	private int themeColor = -536870913;
	private int toolbarColor = -536870913;
	/**
	 * serviceBound and serviceStarting together keep onStart from binding twice; onStop unbinds
	 * when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinker tick, so the time text alternates between shown and hidden while
	 * paused.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; dialog
	 * work from lookups goes through it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none was requested.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callbacks for AudioService. On connect the activity refreshes the controls and then
	 * reconciles its playlist with the service's.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder is expected to be a ServiceBinder whose serviceRef yields the
			// AudioService; another binder type would throw ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// Paused on this playlist: the time view starts blinking right away, since no
			// STATE_CHANGED broadcast arrives for a state that already holds.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Both sides must exist before the lists can be reconciled; without a playlist,
			// auto-play is left for refreshPlaylistView.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already plays an equivalent list, so the activity adopts the
					// service's instance. Both then hold the same object, so index and mode
					// changes made by either are seen by the other, and the adapter is pointed at
					// it too.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit AutoPlayTrack from the launch intent takes precedence over the
				// default play of track 0. Both flags are cleared so auto-play happens at most
				// once per launch. As in refreshPlaylistView, it starts only when the service is
				// stopped, or paused on a different playlist.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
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
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * For example, title "Song", album "Hits", year "1999" and duration "3:10" give "Song (Hits,
	 * 1999, 3:10)". A title with no details gives just "Song". With no title, the uri alone is
	 * used. A non-empty result is wrapped in the listening_to string; with neither it is empty, so
	 * that callers fall back to the app name.
	 */
	private String buildNowPlayingText(AudioItem trackItem)
	{
		String text = "";
		if (trackItem != null) {
			String title = trackItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = trackItem.album;
				String year = trackItem.year;
				// The item's artist field supplies the value shown in the duration position.
				String duration = trackItem.artist;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				boolean hasDuration = (duration != null) && (duration.length() > 0);

				// Details are joined with ", " inside one pair of brackets; for example album
				// "Hits" and duration "3:10" with no year give "Song (Hits, 3:10)".
				if (hasAlbum || hasYear || hasDuration)
				{
					text = title + " (";

					if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
						if (hasDuration) {
							text += ", " + duration;
						}
					} else if (hasYear) {
						text += year;
						if (hasDuration) {
							text += ", " + duration;
						}
					} else if (hasDuration) {
						text += duration;
					}

					text += ")";
				} else {
					text = title;
				}

				// For a remote item the uri is appended after a space, so a titled remote track
				// reads as its bracketed title followed by its uri.
				if (trackItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += trackItem.uri;
				}
			} else {
				String url = trackItem.uri;
				if ((url != null) && (url.length() > 0)) {
					text = trackItem.uri;
				}
			}
		}

		// The wrapping happens here, so callers test the returned length to detect the empty case.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Binding callbacks for the cache service; the index and cache file names are set as soon as
	 * it connects, before the activity asks it for anything.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setIndexFile("audio_cache.dat");
			cacheService.setCacheFile("Radio130963_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// A pending info loader is dropped once the cache service goes away.
			pendingDialog = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible; started when playback pauses
	 * and stopped, with the view made visible again, on play, stop, prepare and onStop.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms for as long as the service reports playing, so the chain ends
	 * by itself after a pause or stop. A position of -1 means no position and shows "0:00". It
	 * posts on the seek bar when there is one, otherwise on the time view, and onStop removes it
	 * from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						String timeText = TimeFormatter.format(trackPosition);
						Radio130963.this.setTimeText(timeText);
					} else {
						seekBar.setProgress(trackPosition);
						Radio130963.this.setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						String timeText = TimeFormatter.format(trackPosition);
						Radio130963.this.setTimeText(timeText);
					} else {
						Radio130963.this.setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
	 * granted. requestCode 1, 2 or 3 picks the type and is reused as the permission request code,
	 * so onRequestPermissionsResult can finish the job with the stored track index.
	 */
	private void startSetRingtone(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			// The system suggests explaining the request, so a dialog comes first; only its OK
			// button goes on to ask for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The answer arrives in onRequestPermissionsResult with this same
								// code.
								ActivityCompat.requestPermissions(Radio130963.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Radio130963.this.permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Any other button abandons the request and clears the pending
								// state.
								Radio130963.this.permissionRequestCode = -1;
								Radio130963.this.pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Radio130963.this.permissionRequestCode = -1;
							Radio130963.this.pendingTrackIndex = -1;
						}
					});
			} else {
				// No explanation needed: ask directly and finish in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Already granted: codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and
			// TYPE_ALARM; any other code sets nothing but still clears the pending state.
			switch (requestCode) {
			case 1:
				Radio130963.this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				Radio130963.this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				Radio130963.this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// We have finished processing this request
			Radio130963.this.permissionRequestCode = -1;
			Radio130963.this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Radio130963_PlaylistManager to load the saved playlist file, passing the given maximum
	 * age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130963.PlaylistManager.action.LOAD", null, Radio130963.this, Radio130963_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130963_playlist.json");
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Ends a lookup and shows its result. The lookup state is cleared at once, while the dialog
	 * work is posted to the main-thread handler, so this can be called from a lookup callback.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			final AudioItem fitem = item;
			final StreamInfo finfo = info;

			handler.post(new Runnable() {
				@Override
				public void run() {
					// The "getting track info" progress dialog is removed before the info dialog
					// opens.
					removeDialog(3);

					String shoutcast = "";
					// Stream statistics are shown only for a real StreamInfo; null or
					// StreamInfo.empty() leaves just the item title and no listener section.
					if ((finfo != null) && (finfo != StreamInfo.empty())) {
						String newline = System.getProperty("line.separator");
						if (finfo.getSongTitle().length() > 0) {
							// The current song follows the station title after a blank line; for
							// example station "Jazz" and song "Blue" give "Jazz", an empty line,
							// then "Blue".
							trackInfoTitle = fitem.title + newline + newline + finfo.getSongTitle();
						} else {
							trackInfoTitle = fitem.title;
						}

						// A nonzero status counts as online; the listener, peak, max and bitrate
						// lines follow, each on its own line.
						shoutcast = getString(finfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;

						shoutcast += getString(R.string.metadata_current_listeners, finfo.currentListeners, finfo.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, finfo.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, finfo.maxListeners) + newline +
							getString(R.string.metadata_bitrate, finfo.bitrate);
					} else {
						trackInfoTitle = fitem.title;
					}

					trackInfoShoutcast = shoutcast;
					// Stream info has no artist, album or year, so they are cleared and
					// onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = fitem.description;
					// A new result always opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(fitem.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, which can be a
	 * different object, then stores its name under PLAYLIST_MODE so getPlaylistMode returns it
	 * later. commit writes synchronously. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage)
	{
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}

		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = playlistMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat: the service is told through setRepeatMode, the
	 * local playlist is updated, and the name is stored under REPEAT_MODE, which the playlist
	 * receiver reads when a list is loaded or expanded.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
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

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons get the same click listener, which tells them apart by the `which` argument;
	 * dismissing with back or outside the dialog calls onCancel instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onOk)
			.setNegativeButton(android.R.string.cancel, onOk)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * The pause button shows only when playing is requested and the service holds this playlist;
	 * otherwise the play button shows. Both buttons are looked up lazily and skipped if the layout
	 * lacks them.
	 */
	private void updateControls(boolean playing) {
		playing = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False with no cache service or an empty name; otherwise checks the file at the path the
	 * cache service gives for that name.
	 */
	private boolean cachedFileExists(String filename) {
		return (cacheService != null) && (filename != null) && (filename.length() > 0)
			&& new File(cacheService.getFilePath(filename)).exists();
	}

	/** The info helpers fill the track info fields from a blank state. */
	void clearTrackInfo() {
		// Null fields hide the artist, album, year, shoutcast and description rows in
		// onPrepareDialog, and a null title shows the track_has_no_title string.
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
	}

	/** The lookup is over: the info dialog that follows starts scrolled to the top, as in showTrackInfo. */
	void prepareTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/** An info dialog built before is dropped, so the next one shows the new fields. */
	void refreshTrackInfoUi() {
		removeDialog(2);
	}

	/**
	 * With no bad URL recorded, any non-null url counts as new; a null url never does.
	 */
	private boolean isNewBadUrl(String url) {
		return (url != null) && !url.equals(lastBadUrl);
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's current track. If
	 * the service's list neither matches the playlist field nor is the same as the new list,
	 * nothing is changed and the service keeps its own list.
	 */
	private void mergeInPlaylistData(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches((Object) playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}

					// Keep the track the service is on selected in the new playlist
					int trackIndex = serviceList.getCurrentIndex();
					// The service's index is trusted only when it is set and still points at the
					// item the service is playing; otherwise that item is found in the new list,
					// first as an item and then by uri. For example, a track at index 4 in the old
					// list and at index 6 in the new one ends with index 6.
					if ((trackIndex == -1) || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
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

					// An index not found (-1) or out of range leaves the new list's own current
					// index alone.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state so rows show the right
				// playing or paused mark.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onTrackClick(int trackIndex) {
		// A negative index, such as an unbound row position, is ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio130963");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio130963_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On API 23 and later a ringtone needs the WRITE_SETTINGS grant, which only the system
	 * settings screen can give. The request is stored, and OK opens that screen for this package
	 * with request code 50; onActivityResult resumes from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Radio130963.this.permissionRequestCode = -1;
							Radio130963.this.pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio130963.this.permissionRequestCode = -1;
						Radio130963.this.pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One preference file, opened with mode 0 (MODE_PRIVATE), holds the PLAYLIST_MODE and
	 * REPEAT_MODE choices.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", 0);
	}

	/**
	 * Null or empty messages are dropped; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both values must still be set; a request that was already cancelled is not
				// resumed.
				if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
					// Start ringtone resuming after permission has been granted
					startSetRingtone(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				// We failed to get the WRITE system settings permission
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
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
		if (v != null) {
			int viewId = v.getId();

			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or at 0 without a playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio130963");
				}

			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this list, prev and next go to the service; otherwise
				// only the local selection moves and the list is redrawn.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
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
			} else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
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
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, persisting the choice and showing a
				// toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// cycle starts from OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}

			}
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem selectedItem = playlist.getItem(trackIndex);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			// Track info (group 6) is offered only when the row has an item.
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs both the feature flag and a phone radio.
		boolean enableSetRingtone = ringtoneEnabled && hasTelephony();
		if (enableSetRingtone) {
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}

		// Download management entries appear only for non-stream items, since streams have no file
		// to cache.
		if (selectedItem != null && !selectedItem.type.isStream()) {
			menu.add(11, trackIndex, 0, R.string.audio_context_menu_download);
			menu.add(12, trackIndex, 0, R.string.audio_context_menu_queue_download);
			menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
			menu.add(18, trackIndex, 0, R.string.audio_context_menu_cache_priority);
			menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id != -1) {
			Intent intent = null;
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				// Groups 1 to 3 share one path: with WRITE_SETTINGS allowed it goes straight to
				// the storage-permission step, otherwise it asks for the settings grant first.
				// Each is ignored when its feature flag is off.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						startSetRingtone(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						startSetRingtone(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						startSetRingtone(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem trackInfo = playlist.getItem(id);

						if (trackInfo != null) {
							String shareText = buildNowPlayingText(trackInfo);
							if (shareText.length() == 0) {
								// An item that yields no text falls back to "listening to" plus
								// the app name.
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(id);
					if (trackInfo != null) {
						// Storing the item and showing dialog 3 starts the lookup, since
						// onPrepareDialog for that dialog launches the task.
						trackInfoItem = trackInfo;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(id);
					// Download-and-play applies only to remote, non-stream items.
					if ((trackInfo != null) && trackInfo.isRemote() && !trackInfo.type.isStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = trackInfo.title;
						// The play intent carries everything the service needs to start this track
						// after the download: index, player type 3, playlist id, the manager's
						// action prefix, the title when present, and a pending LOAD intent so the
						// service can reload the playlist.
						Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio130963_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
						}
						Intent loadIntent = Radio130963_PlaylistManager.createLoadIntent(this, "Radio130963_playlist.json");
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// Each PendingIntent gets a code from RequestCodes.next(); with flags 0,
						// an existing PendingIntent with an equal intent and code would be reused
						// with its old extras.
						PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlay != null) {
							// With the cache service bound the download is asked for directly;
							// otherwise a DOWNLOAD intent with the autoplay flag and intent starts
							// the service.
							if (cacheService != null) {
								cacheService.download(trackInfo.uri, false, true, autoPlay);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", trackInfo.uri);
								downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", autoPlay);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio130963");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(id);
					if ((trackInfo != null) && trackInfo.isRemote()) {
						if (!trackInfo.type.isStream()) {
							// Queues a later download; the fallback intent sets AUTOPLAY to false,
							// so nothing plays when it finishes.
							if (cacheService != null) {
								cacheService.queueDownload(trackInfo.uri);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", trackInfo.uri);
								downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem trackInfo = playlist.getItem(id);
					if (trackInfo != null) {
						cacheService.cancelDownload(trackInfo.uri);
					}
				}
				break;
			case 16:
				if ((audioService != null) && (playlist != null)) {
					// Pause (16) and stop (17) act only on the track the service is currently on
					// within this same playlist.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean refresh = false;
					// Resetting cache progress to 0 on the track being played stops playback
					// first; any other track is reset directly. The list is redrawn only when a
					// reset happened.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stop();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						refresh = true;
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(id);
					if (trackInfo != null) {
						// Deleting the cached copy falls back to a DELETE intent when the cache
						// service is not bound.
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", trackInfo.uri);
							startService(deleteIntent);
						} else {
							cacheService.delete(trackInfo.uri);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio130963");
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio130963_activity_title);

		// The control bar is inflated from radio_controls into the stub; NO_ID lets the inflated
		// layout keep its own root id.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);
			View inflated = controlStub.inflate();
			if (inflated == null) {
				controlStub.setVisibility(View.GONE);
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

		// The list view is required; a layout without R.id.recycler throws NullPointerException
		// here.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppInfo.getAccentColor(this);
		}

		boolean trackInfoLoading = false;

		// Restores the info dialog fields, status text and refresh flags that onSaveInstanceState
		// stored under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved lookup item means a lookup was under way when the activity was destroyed.
			trackInfoLoading = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();

		boolean fromNotification = false;
		if (startIntent != null) {
			// A recreated activity has already handled the launch's track.
			if (savedInstanceState == null) {
				autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is wanted only on a fresh launch that did not come from a notification.
		autoPlayPending = (savedInstanceState == null) && (!fromNotification);

		// When the manager is not already loading, an expandable list is loaded from its file and
		// a plain one is built here from the resource arrays. The maximum age stays 0 while the
		// info dialog is up or a lookup was pending, and is 86400000 ms otherwise.
		if (!Radio130963_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio130963_track_types, R.array.Radio130963_track_files);
			if (playlistExpandable) {
				long maxAge = 0;
				needRefreshAction = true;

				if (!showingTrackInfo && !trackInfoLoading) {
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the titles, files,
				// descriptions and types arrays, with the saved shuffle mode and repeat OFF, and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio130963" + "/" + "radio_playlist_31";
				Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Radio130963_track_files, R.array.Radio130963_track_titles, R.array.Radio130963_track_descriptions, R.array.Radio130963_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getPlaylistMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.ownerClassName = getClass().getName();

				playlist = loadedExpander.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already under way, as after recreation: flags are only rebuilt on a fresh
			// start, and the refresh progress is shown if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio130963_track_types, R.array.Radio130963_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio130963_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 means no swatch yet, so colours come from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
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
		case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
			// the dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag keeps a dismissed dialog from being refilled or
						// restored after recreation.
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
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	static private String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing enabled the share item is forced into the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed, and a progress request made before the menu
		// existed is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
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

		// Ads
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its result does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Builds share text. While the service has a track, its now-playing text is used unless empty
	 * or the no_track string, and a remote item's uri is appended after a space. Otherwise the
	 * playlist's current item is formatted by buildNowPlayingText. Empty text falls back to
	 * "listening to" plus the app name.
	 */
	String buildShareText()
	{
		String shareText = null;
		String currentTrackTitle;

		if ((audioService != null) && audioService.hasTrack()) {
			currentTrackTitle = audioService.getNowPlayingText();
			if ((currentTrackTitle != null) && (currentTrackTitle.length() > 0) && !currentTrackTitle.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, currentTrackTitle);
			} else {
				shareText = "";
			}

			AudioItem playingItem = audioService.getCurrentItem();

			if ((playingItem != null) && playingItem.isRemote()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}

				shareText += playingItem.uri;
			}
		} else {
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem trackInfo = playlist.getCurrentItem();
				shareText = buildNowPlayingText(trackInfo);
			} else {
				shareText = "";
			}
		}

		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
		}

		return shareText;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		Intent shareIntent = null;
		switch (item.getItemId()) {
		// Repeat choices need a playlist; without one they fall through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				done = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				done = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				done = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			done = true;
			break;

		case R.id.shuffle_mode_off:
			// The shuffle items leave done false, so the superclass also sees them.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			done = false;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			done = false;
			break;

		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			done = true;
			break;
		}

		case R.id.share:
			String shareText = buildShareText();

			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			done = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expansion so refreshPlaylistView can restore it
			// after the new list arrives.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio130963");
			done = true;
			break;

		default:
			break;
		}

		return done || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position and player state are saved each time the screen leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each optional section (artist, album, year, shoutcast, description) shows its
			// heading, divider and text only when its field is non-empty, and all three are hidden
			// otherwise.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textField = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textField != null) {
						textField.setText(trackInfoArtist);
						textField.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textField != null) {
						textField.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textField = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textField != null) {
						textField.setText(trackInfoAlbum);
						textField.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textField != null) {
						textField.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textField = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textField != null) {
						textField.setText(trackInfoYear);
						textField.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textField != null) {
						textField.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textField != null) {
						textField.setText(trackInfoShoutcast);
						textField.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textField != null) {
						textField.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textField = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textField != null) {
						textField.setText(trackInfoDescription);
						textField.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textField != null) {
						textField.setVisibility(View.GONE);
					}
				}

			}
			break;
		case 3:
			final AudioItem fitem = trackInfoItem;
			if (fitem != null) {
				// Streams get a status query unless their URL is the recorded bad one; others get
				// file metadata.
				if (fitem.type.isStream()) {
					// A stream URL equal to lastBadUrl is not queried again. The dialog opens with
					// StreamInfo.empty(), which shows no listener statistics.
					if (isNewBadUrl(fitem.uri)) {
						trackInfoItem = fitem;
						StreamStatusTask task = new StreamStatusTask(new Radio130963DownloadListener(this, fitem));
						trackInfoTask = task;
						task.execute(new String[]{fitem.uri});
					} else {
						showTrackInfo(fitem, StreamInfo.empty());
					}
				} else {
					trackInfoItem = fitem;

					final InfoCallback onAudioInfoReceived = new Radio130963InfoCallback(this, fitem);

					// Asset paths are relative to the playlist folder; for example folder "music"
					// and uri "a.mp3" open "music/a.mp3".
					if (fitem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(onAudioInfoReceived);
						trackInfoTask = assetTask;
						try {
							String assetsFilepath = fitem.uri;
							String prefix = (playlist != null) ? playlist.folder : null;
							if ((prefix != null) && !"".equals(prefix)) {
								assetsFilepath = prefix + "/" + assetsFilepath;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetsFilepath)});
						} catch (IOException e) {
							// When the asset cannot be opened, the dialog still opens with just
							// the item's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(fitem, null);
									}
								});
							}
						}
					} else {
						StreamInfoTask infoTask = new StreamInfoTask(onAudioInfoReceived);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{fitem.uri});
					}
				}
			} else {
				// No item to look up: the progress dialog is removed in a posted call, after
				// onPrepareDialog returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}

			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are resynced on restart: an expanded status triggers a new
		// expansion and a saved one a load with max age 86400000 ms.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio130963_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
		// Marks that the activity is being recreated with retained state; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is captured only while the info dialog is up; otherwise the last
		// stored value is written.
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private void setRingtone(int positionInList, int ringtoneType)
	{
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem selectedItem = playlist.isValidIndex(positionInList) ? playlist.getItem(positionInList) : null;
			if (selectedItem != null) {
				if (selectedItem.type.isStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony()) {
					if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is reread each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);
		// Both services are bound in the same guarded block, so a second onStart before the
		// connection arrives does not bind again.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent startIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if onStop has not already left it in place; onStop
		// unregisters and nulls all three.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio130963.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio130963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio130963.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio130963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio130963.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date if the service is already connected; otherwise the
		// connection callback does it.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved when the screen stops, unless a save is already running.
		if (playlistExpandable && !Radio130963_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceStarting is read before it is cleared below, so the cache connection, bound in
		// the same onStart block, is also unbound when only the bind request was made.
		boolean bindRequested = serviceStarting;
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheServiceBound || bindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The time updates and the blinking stop with the screen; onStart and the service
		// connection start them again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Cleared views are looked up again on the next start, and the refresh progress is
		// collapsed.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchAccentColor) {
		// -1 means the swatch has no primary colour, and the controls background is left as is.
		if (swatchPrimaryColor != -1) {
			controlsColor = swatchPrimaryColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsColor);
			}
		}

		applyToolbarTheme(swatchAccentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * With -1 the colour is the text colour of the toolbar theme, when one is set; any other value
	 * is used directly. The colour tints the play, pause and stop icons and colours the title and
	 * time texts.
	 */
	private void applyToolbarTheme(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			this.themeColor = accentColor;
		}

		this.toolbarColor = this.themeColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.themeColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.themeColor);
		}

		TextView currentTimeField = (TextView) findViewById(R.id.time_current);
		if (currentTimeField != null) {
			currentTimeField.setTextColor(this.themeColor);
		}

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// A stored name wins; Enum.valueOf throws IllegalArgumentException for a name that is not
		// a ShuffleMode. Without one the mode comes from the playlist, then from the service, then
		// defaults to SEQUENTIAL.
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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

	private String getTypeName(int ringtoneType)
	{
		int stringId = 0;

		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no WRITE_SETTINGS check, so the answer is true.
		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	private boolean hasTelephony() {
		// When the telephony service is unavailable the device is assumed to have a phone radio;
		// otherwise PHONE_TYPE_NONE means it has none.
		boolean hasTelephony = true;

		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephony != null) {
			hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	/**
	 * Runs off the main thread and reads its data through owner, which must be set before execute,
	 * as refreshPlaylistView does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio130963 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			// Reconciles cache entries with the files on disk and the service state. It returns
			// true when any entry changed, so onPostExecute knows the list must be redrawn.
			// Read once: the main thread replaces playlist on a load and nulls audioService in
			// onDestroy.
			Playlist ownerPlaylist = owner.playlist;
			AudioService ownerService = owner.audioService;
			boolean changed = false;

			if ((ownerPlaylist != null) && (owner.cacheService != null)) {
				boolean storageReady = isExternalStorageMounted();
				boolean onWifi = NetworkState.isWifi();

				if (ownerService != null) {
					boolean playlistActive = ownerPlaylist.isSameAs(ownerService.getPlaylist());
					// When another list is playing, the empty item stands in, so no track counts
					// as current.
					AudioItem currentItem = playlistActive ? ownerService.getCurrentItem() : AudioItem.empty();

					int numTracks = ownerPlaylist.size();
					changed = false;
					for (int trackIndex = 0; (trackIndex < numTracks) && !isCancelled(); trackIndex++) {
						AudioItem trackItem = ownerPlaylist.getItem(trackIndex);
						if (trackItem != null) {
							String trackFromUri = trackItem.uri;
							boolean currentTrack = trackItem.isSameAs(currentItem);

							if (owner.cacheService.contains(trackFromUri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(trackFromUri);
								if (cacheItem.cached) {
									// A saved entry stays saved only while storage is mounted
									// and its file still exists. Otherwise it is
									// unmarked so the list stops showing it as available.
									if (!(storageReady && owner.cachedFileExists(cacheItem.fileName))) {
										owner.cacheService.setCached(trackFromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && owner.cachedFileExists(cacheItem.fileName)) {
										owner.cacheService.setCached(trackFromUri, true);
									} else {
										owner.cacheService.setState(trackFromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// On Wi-Fi, entries still QUEUED are handed to the download queue
								// again, but only remote non-stream tracks.
								if (onWifi && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (trackItem.isRemote() && !trackItem.type.isStream()) {
										owner.cacheService.queueDownload(trackItem.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& (!playlistActive || !currentTrack)) {
									owner.cacheService.setState(trackFromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state is copied from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; stopped leaves it alone.
							if (playlistActive && currentTrack) {
								if (ownerService.isPlaying()) {
									if (ownerService.isStreaming()) {
										owner.cacheService.setState(trackFromUri, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setState(trackFromUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (ownerService.isPaused()) {
									owner.cacheService.setState(trackFromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the saved-file checks run, with no playback
					// marks.
					int numTracks = ownerPlaylist.size();
					changed = false;
					for (int trackIndex = 0; (trackIndex < numTracks) && !isCancelled(); trackIndex++) {
						AudioItem trackItem = ownerPlaylist.getItem(trackIndex);
						if (trackItem != null) {
							String trackFromUri = trackItem.uri;

							if (owner.cacheService.contains(trackFromUri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(trackFromUri);
								if (cacheItem.cached) {
									if (storageReady && owner.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									owner.cacheService.setCached(trackFromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										// Nothing more to do
										continue;
									}

									if (storageReady && owner.cachedFileExists(cacheItem.fileName)) {
										owner.cacheService.setCached(trackFromUri, true);
									} else {
										owner.cacheService.setState(trackFromUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when the task ran to completion and changed at least one
			// entry.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the playlist manager's results. LOADED and EXPANDED replace the playlist
			// field and reapply the saved repeat and shuffle modes, NOT_LOADED starts an expansion
			// from resources, and ERROR_EXPANDING stops the refresh progress.
			String action = intent.getAction();
			if ("com.mivorio.dev127586.app330167.Radio130963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because it compares the
				// service's list with the old playlist; an empty service also counts.
				boolean serviceInUse = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// REPEAT_MODE defaults to OFF; an unknown stored name makes valueOf throw.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio130963_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeInPlaylistData(playlist);
					refreshPlaylistView();
					// A loaded list is written back at once so the file reflects the merged state.
					savePlaylist();

					if (serviceInUse) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev127586.app330167.Radio130963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev127586.app330167.Radio130963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceInUse = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio130963_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeInPlaylistData(playlist);
					refreshPlaylistView();

					if (serviceInUse) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The progress stops whether or not a list came back.
				stopRefreshProgress();
			} else if ("com.mivorio.dev127586.app330167.Radio130963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.mivorio.dev127586.app330167.Radio130963.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					// valueOf throws for a status name that PlaylistStatus does not define.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorString);
					switch (errorStatus) {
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

	/**
	 * Stores the first fully visible row, with 0 when none is fully visible, plus the playlist's
	 * state name and current index, in this activity's private preferences. restoreScrollPosition
	 * reads the row back.
	 */
	void saveListState()
	{
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds this playlist, whether or not audio is playing.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null) &&
			(playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Points the list at the current playlist, creating the adapter on first use, restores the
	 * saved scroll row, and restarts CacheSyncTask. Auto-play runs here only when both the
	 * playlist and the service exist; otherwise the flags wait for onServiceConnected.
	 */
	protected void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio130963);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.owner = this;
		cacheTask.execute();

		if (playlist != null && audioService != null) {
			// Like the connection callback, playback starts only when the service is stopped or
			// paused on another list, and the requested track index is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				// Nothing was pending, so the flag needs no reset.
				return;
			} else {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private void restoreScrollPosition()
	{
		// With no saved row the list scrolls to row 0.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist is passed through the manager's static slot before the SAVE intent starts,
		// since the intent carries only the file name.
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130963.PlaylistManager.action.SAVE", null, Radio130963.this, Radio130963_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130963_playlist.json");
		Radio130963_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores all service broadcasts while the service holds another playlist. STATE_CHANGED
		 * updates the controls, seek bar, time text and blinking and then redraws the rows; the
		 * other actions update the title or time texts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistPlaying = isPlaylistPlaying();
			if (playlistPlaying == false) return;

			if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
				intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
				case Playing:
					updatePlaybackUi();
					updateControls(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updateControls(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					Radio130963.this.setTimeText("0:00");
					updateControls(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop the title is blanked unless it already shows the no_track string.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						Radio130963.this.setTitleText("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						Radio130963.this.setTitleText(audioService.getNowPlayingText());
					}
					updateControls(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					Radio130963.this.setTimeText("0:00");
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					String timeText = TimeFormatter.format(seekPos);
					Radio130963.this.setTimeText(timeText);
				} else {
					int seekPos = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(seekPos);
					Radio130963.this.setTimeText(timeText);
				}
			} else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no_track string; a non-empty one is blanked while the
				// service is stopped and the title does not already read no_track.
				String titleText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
				if ((titleText == null) || (titleText.length() == 0)) {
					titleText = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								titleText = "";
							}
						}
					}
				}

				Radio130963.this.setTitleText(titleText);
			} else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
				if (errorText != null) {
					Radio130963.this.setTitleText(errorText);
				}
			}
		}
	}

	/**
	 * Brings the controls, time and title in line with the service, but only while it holds this
	 * playlist.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// The title is written only after the view reference was reset, as playTrack and
				// onStop do, so broadcast titles are not overwritten on each call.
				if (trackTitleView == null) {
					Radio130963.this.setTitleText(audioService.getNowPlayingText());
				}

				int trackPosition = audioService.getPosition();
				String timeText = trackPosition != -1 ? TimeFormatter.format(trackPosition) : "0:00";
				Radio130963.this.setTimeText(timeText);

				// Starts the once-per-second progress updates. A chain already running is
				// replaced, not doubled.
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				Radio130963.this.setTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	private void setTitleText(String text)
	{
		// The text is recorded even when the title view is missing, so it can be saved and
		// compared later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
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

	private void playTrack(int trackIndex) {
		// The playlist index is set first, then the item is read through the adapter; with no
		// adapter or no item at that index nothing is sent to the service.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackInfo = null;
		if (adapter != null) {
			trackInfo = adapter.getItem(trackIndex);
		}

		if (trackInfo != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
				startService(startIntent);
				// Resetting the view reference makes updatePlaybackUi rewrite the title for the
				// new track.
				trackTitleView = null;
				// When not bound, the service is bound again with the same intent and the
				// connection callback refreshes the UI; when bound, it is refreshed at once.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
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

	protected void startRefreshProgress() {
		// Without the menu item yet, the request is remembered and onCreateOptionsMenu starts it.
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	protected void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	protected void expandPlaylist() {
		// Seeds the manager's static slot with an empty playlist carrying the name, modes and
		// owner class, then asks it to expand from the four resource arrays and save afterwards.
		// The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress shows
		// meanwhile.
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130963.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio130963_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio130963" + "/" + "radio_playlist_31";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio130963_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio130963_track_files);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio130963_track_titles);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio130963_track_descriptions);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio130963_track_types);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130963_playlist.json");
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshProgress();
	}
}
