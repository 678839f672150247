/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and track caching through a bound AudioCacheService. The playlist
 * is either built at once from resource arrays or obtained from Radio183385_PlaylistManager
 * through LOAD, EXPAND and SAVE intents, whose results return as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the three receivers, and
 * onStop unbinds and unregisters them. The activity and the audio service share one Playlist
 * object once they agree on it, and auto play waits until both the playlist and the service exist.
 * Context menu items carry the track position as item id and an action code as group id. Track
 * info is looked up behind progress dialog 3 and shown in dialog 2.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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

import com.mivorio.dev127586.app330167.AudioService.PlaybackState;
import com.mivorio.dev127586.app330167.CacheItem.CacheState;
import com.mivorio.dev127586.app330167.Playlist.AdvanceReason;
import com.mivorio.dev127586.app330167.Playlist.ExpandMode;
import com.mivorio.dev127586.app330167.Playlist.RepeatMode;
import com.mivorio.dev127586.app330167.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio183385 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sEnabled;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the parent
	 * screen.
	 */
	private static ParentChecker parentChecker;

	static {
		sEnabled = true;
		parentChecker = new ParentChecker();
	}

	/**
	 * Swatch colour from onToolbarSwatchReady, used as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state so the title survives
	 * recreation, and the Stopped handling compares it with the no_track string.
	 */
	private String statusText;

	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy, so every use checks it
	 * for null first.
	 */
	private AudioService audioService;

	/**
	 * Each receiver is non-null only while registered with localBroadcastManager, between onStart
	 * and onStop. The null checks in onStart keep it from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set by cacheServiceConnection. onStop uses it to decide whether the cache connection must be
	 * unbound.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Background pass that reconciles cache state with the playlist. refreshPlaylistView replaces
	 * it and onStop cancels it.
	 */
	private AudioCacheSyncTask cacheSyncTask;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Text shown by the track info dialog. showTrackInfo fills it, onCreate and
	 * onSaveInstanceState carry it across recreation, and onPrepareDialog renders each non-empty
	 * part.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being looked up. It is set before showDialog(3) and saved as a
	 * parcelable, so a lookup that was running during recreation starts again when the dialog is
	 * prepared.
	 */
	AudioItem pendingTrack;
	/**
	 * Running lookup task, kept so that cancelling the progress dialog or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Compared by isNewErrorUrl, and saved and restored under its own key.
	 */
	volatile String lastErrorUrl;

	/**
	 * True when the playlist comes from the manager service. It decides whether onCreate loads,
	 * onRestart reloads and onStop saves.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification. It is consumed once both a
	 * playlist and a bound service exist, starting track 0 when the service is idle.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager listLayoutManager;
	/**
	 * The menu item exists only after onCreateOptionsMenu. refreshSpinning remembers a spin
	 * request made before that, and needRefreshAction decides whether the item stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;

	/**
	 * True from showTrackInfo until the info dialog is dismissed. It is saved in the state so the
	 * dialog and its scroll offset come back after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. onServiceConnected may replace it with the service's own instance,
	 * after which both refer to one object.
	 */
	private Playlist playlist;

	private TrackInfoLoader playlistState;

	/**
	 * Views looked up lazily. onStop nulls trackTitleView and seekBar, and playTrack nulls
	 * trackTitleView, which makes the next updatePlaybackUi set the title from the service again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not yet read. onCreate fills it from AppInfo, and it is passed when the app name is
	 * looked up for share text.
	 */
	int accentColor;
	/**
	 * Permission flow in progress. The request code is 1, 2 or 3 for ringtone, notification or
	 * alarm, the track type holds the context-menu item id (a track position), and -1 in both
	 * means none is in progress.
	 */
	private int pendingPermissionRequestCode;
	private int pendingPermissionTrackType;
	private PlayerType streamingPlayerType;
	/**
	 * One reused Toast, so repeated status messages update one toast instead of creating a new one
	 * each time.
	 */
	private Toast statusToast;
	/**
	 * Replaced by applyThemeColor, which onCreate calls, before any view is tinted.
	 */
	private int themeColor;
	private int themeAccentColor;

	/**
	 * serviceBindPending is set before bindService returns a connection, so onStart does not bind
	 * twice while a bind is in flight. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound;
	private boolean serviceBindPending;

	/**
	 * Fixed switches that gate the ringtone, notification, alarm and share entries of the context
	 * menu, and the share action in the toolbar.
	 */
	private boolean showRingtoneOption;
	private boolean showNotificationOption;
	private boolean showAlarmOption;
	private boolean showShareOption;
	private boolean showShareAction;

	/**
	 * Toggled on each blink tick. It decides whether the next tick shows or hides the time text.
	 */
	private boolean timeBlinkVisible;
	/**
	 * Created in the constructor, so posted runnables run on the thread that built the activity.
	 * showTrackInfo and onPrepareDialog use it to move work onto that thread.
	 */
	private final Handler handler;
	private int lastRotation;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh launch; -1 means none. It takes priority
	 * over autoPlayPending.
	 */
	private int autoPlayTrackIndex;

	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;

	/**
	 * Runs while playback of this playlist is paused, making the elapsed time flash. Playing,
	 * Preparing, Stopped and onStop stop it.
	 */
	private BlinkTimer timeBlinker;
	/**
	 * Self-rescheduling tick that refreshes the elapsed time and seek bar once a second while the
	 * service is playing.
	 */
	private Runnable progressUpdater;

	/**
	 * Sets the initial values here, outside any lifecycle method, so the connections and runnables
	 * exist before onStart binds the services.
	 */
	public Radio183385() {
		this.accentColor = -1;
		this.pendingPermissionRequestCode = -1;
		this.pendingPermissionTrackType = -1;
		this.streamingPlayerType = PlayerType.STREAM;
		this.statusToast = null;
		this.themeColor = -536870913;
		this.themeAccentColor = -536870913;
		this.serviceBound = false;
		this.serviceBindPending = false;
		this.showRingtoneOption = false;
		this.showNotificationOption = false;
		this.showAlarmOption = false;
		this.showShareOption = true;
		this.showShareAction = true;
		this.timeBlinkVisible = false;
		this.lastRotation = -1;
		this.autoPlayTrackIndex = -1;

		// On connect, the playlist is reconciled with the service and any pending auto play is
		// started.
		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				Radio183385.this.audioService = (AudioService) binder.serviceRef.get();
				Radio183385.this.serviceBound = true;

				updatePlaybackUi();

				boolean playing = Radio183385.this.isPlayingThisPlaylist();
				// The service is already paused on this playlist, for example after the activity
				// was recreated, so the time starts blinking at once.
				if (Radio183385.this.audioService != null && playing && Radio183385.this.audioService.getState() == PlaybackState.Paused) {
					if (Radio183385.this.timeBlinker != null) {
						Radio183385.this.timeBlinker.start();
					}
				}

				// If the service has no playlist it takes the activity's. If it already holds an
				// equivalent one, the activity adopts that instance and points the adapter at it,
				// so the current index and state are shared and not duplicated.
				if (Radio183385.this.playlist != null && Radio183385.this.audioService != null) {
					Playlist audioServicePlaylist = Radio183385.this.audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
						Radio183385.this.audioService.setPlaylist(Radio183385.this.playlist);
						Radio183385.this.audioService.playerType = 3;
						Radio183385.this.audioService.setAutoPlay(false);
					} else if (Radio183385.this.playlist.isSameAs(audioServicePlaylist)) {
						Radio183385.this.playlist = audioServicePlaylist;
						Radio183385.this.audioService.playerType = 3;
						Radio183385.this.audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = Radio183385.this.recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(audioServicePlaylist);
						}
					}

					// Auto play may only start when the service is stopped, or paused on some
					// other playlist. Playing, or paused on this playlist, is left alone. For
					// example, paused on this same playlist gives mayAutoPlay false.
					boolean samePlaylist = Radio183385.this.playlist.isSameAs(Radio183385.this.audioService.getPlaylist());
					boolean mayAutoPlay = Radio183385.this.audioService.isStopped() || (Radio183385.this.audioService.isPaused() && !samePlaylist);
					// An explicit track index wins over the generic autoPlayPending. Both flags
					// are cleared whether or not playback started, so a later reconnect does not
					// start play again.
					if (Radio183385.this.autoPlayTrackIndex >= 0) {
						if (mayAutoPlay) {
							Radio183385.this.playTrack(Radio183385.this.autoPlayTrackIndex);
						}
						Radio183385.this.autoPlayTrackIndex = -1;
						Radio183385.this.autoPlayPending = false;

					} else if (Radio183385.this.autoPlayPending) {
						if (mayAutoPlay) {
							Radio183385.this.playTrack(0);
						}
						Radio183385.this.autoPlayPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				Radio183385.this.serviceBound = false;
			}
		};

		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				Radio183385.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
				Radio183385.this.cacheServiceBound = true;

				// The cache service is told which index and cache files to use right after
				// binding, before this activity asks it for anything.
				audioCacheService.setIndexFile("audio_cache.dat");
				audioCacheService.setCacheFile("Radio183385_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				Radio183385.this.cacheServiceBound = false;
				Radio183385.this.playlistState = null;
			}
		};

		this.handler = new Handler();

		// Shows the time on one tick and hides it on the next. The flag flips after each change,
		// so the text alternates as long as the timer runs.
		this.timeBlinker = new BlinkTimer(new Runnable() {
			public final void run() {
				if (Radio183385.this.timeCurrentView != null) {
					if (Radio183385.this.timeBlinkVisible) {
						Radio183385.this.timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						Radio183385.this.timeCurrentView.setVisibility(View.INVISIBLE);
					}
					Radio183385.this.timeBlinkVisible = !Radio183385.this.timeBlinkVisible;
				}
			}
		});

		// The seek bar, when present, hosts the posted callback; otherwise the time view does.
		// onStop removes the callback from both.
		this.progressUpdater = new Runnable() {
			public final void run() {
				if (Radio183385.this.audioService != null) {
					if (Radio183385.this.seekBar != null) {
						int position;
						position = Radio183385.this.audioService.getPosition();
						// A position of -1 means the service has none to report, so the text falls
						// back to 0:00.
						if (position != -1) {
							Radio183385.this.seekBar.setProgress(position);
							Radio183385.this.setTimeText(TimeFormatter.format(position));
						} else {
							Radio183385.this.seekBar.setProgress(position);
							Radio183385.this.setTimeText("0:00");
						}
						// It reposts itself only while playing, so the loop ends on its own once
						// playback pauses or stops. updatePlaybackUi restarts it.
						if (Radio183385.this.audioService.isPlaying()) {
							Radio183385.this.seekBar.postDelayed(Radio183385.this.progressUpdater, 1000);
						}
					} else {
						int position = Radio183385.this.audioService.getPosition();
						if (position != -1) {
							Radio183385.this.setTimeText(TimeFormatter.format(position));
						} else {
							Radio183385.this.setTimeText("0:00");
						}
						if (Radio183385.this.audioService.isPlaying()) {
							Radio183385.this.timeCurrentView.postDelayed(Radio183385.this.progressUpdater, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds share text for one item: the title followed by album, artist and year in parentheses,
	 * each only if non-empty. For example, title "Song", album "Live" and artist "Band" give "Song
	 * (Live, Band)". Remote items get a space and their uri appended. Without a title the uri
	 * alone is used. A non-empty result is wrapped in the listening_to string; an empty one stays
	 * empty, so callers fall back to the app name.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			boolean hasAlbum;
			boolean hasArtist;
			boolean hasYear;
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = title + " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else {
				String path = audioItem.uri;
				if (path != null && path.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		if (nowPlayingText.length() > 0) {
			nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		}
		return nowPlayingText;
	}

	/**
	 * Second step of setting a sound. The pending codes are stored first so that the rationale
	 * dialog and onRequestPermissionsResult can finish the job with the same track and type.
	 */
	private void requestSoundPermissionThenSet(int permissionRequestCode, int trackType) {
		pendingPermissionRequestCode = permissionRequestCode;
		pendingPermissionTrackType = trackType;

		// Without storage write permission, the system request returns through
		// onRequestPermissionsResult under the same code (1, 2 or 3).
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// When a rationale is due, the explanation dialog asks first. Only its OK button sends
			// the request, and cancel or dismiss clears the pending codes.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio183385.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio183385.this.pendingPermissionRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								Radio183385.this.pendingPermissionRequestCode = -1;
								Radio183385.this.pendingPermissionTrackType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio183385.this.pendingPermissionRequestCode = -1;
						Radio183385.this.pendingPermissionTrackType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			}
		} else {
			// Permission is already held, so the code maps straight to a RingtoneManager type. For
			// example, code 2 sets the notification sound.
			switch (permissionRequestCode) {
				case 1:
					setRingtoneFromTrack(trackType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(trackType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(trackType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The flow is finished, so the pending codes go back to -1.
			pendingPermissionRequestCode = -1;
			pendingPermissionTrackType = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file, accepting it no older than
	 * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio183385.PlaylistManager.action.LOAD", null, this, Radio183385_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio183385_playlist.json");
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Finishes a lookup. The task and pending track are cleared at once, and the dialog work is
	 * posted to the handler's thread because the dialogs must be changed there.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					String mainInfo;
					String shoutcastInfo;

					// Removing the progress dialog means the next lookup gets a freshly built one
					// from onCreateDialog.
					removeDialog(3);
					// StreamInfo.empty() counts as no info. That path gives just the item title
					// and an empty status block.
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// When the stream reports a song, the title becomes the track title, a
						// blank line, then the song. For example "Radio One", blank line, "Some
						// Song".
						trackInfoTitle = info.getSongTitle().length() > 0 ? trackItem.title + lineSeparator + lineSeparator + info.getSongTitle() : trackItem.title;

						// Status, listener counts, peak, maximum and bitrate, one per line, from
						// the stream status info.
						mainInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + 
								getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSeparator + 
								getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSeparator + 
								getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSeparator + 
								getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
					} else {
						trackInfoTitle = trackItem.title;
						mainInfo = "";
					}

					shoutcastInfo = mainInfo;
					// Artist, album and year are set empty, so onPrepareDialog hides those three
					// sections for a looked-up track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastInfo;
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// Dialog 2 is prepared from the fields set just above.
					showDialog(2);

					isNewErrorUrl(trackItem.uri);
				}
			});
		}
	}

	/**
	 * The mode goes to both the activity's playlist and the service's, which can be separate
	 * objects, and is stored under PLAYLIST_MODE, which getPlaylistMode reads first.
	 */
	private void setPlaylistMode(ShuffleMode mode, String statusMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist = null;
		if (this.audioService != null) {
			audioPlaylist = this.audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}

		// commit writes the preference synchronously, so a getPlaylistMode call right after
		// already sees the new mode.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			Editor spEditor = prefs.edit();
			if (spEditor != null) {
				spEditor.putString("PLAYLIST_MODE", mode.name());
				spEditor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showStatusToast(statusMessage);
		}
	}

	/**
	 * Same pattern as setPlaylistMode. REPEAT_MODE is read back when a playlist is loaded or
	 * expanded, with OFF as the default.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			Editor spEditor = prefs.edit();
			if (spEditor != null) {
				spEditor.putString("REPEAT_MODE", repeatMode.name());
				spEditor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showStatusToast(statusMessage);
		}
	}

	/**
	 * True only for a non-null path that differs from lastErrorUrl.
	 */
	private boolean isNewErrorUrl(String url) {

		return url != null && !url.equals(lastErrorUrl);
	}

	/**
	 * Nulls all six info texts, after which onPrepareDialog shows the no-title text and hides
	 * every other section.
	 */
	static void clearTrackInfo(Radio183385 radio) {
		radio.trackInfoTitle = radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = radio.trackInfoShoutcast = radio.trackInfoDescription = null;
	}

	// onPrepareDialog fills the track info dialog's views from the fields each time it is shown
	static void refreshTrackInfoViews(Radio183385 radio) {
	}

	// the lookup is over: nothing to cancel, and nothing to look up again after a rotation
	static void resetLoadingState(Radio183385 radio) {
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
	}

	/**
	 * The pause button shows only when the service is playing and its playlist is this one. If the
	 * service plays some other playlist, the play button stays visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playVisible = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The same click listener handles both buttons; callers tell them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * First step of setting a sound on systems that gate system settings. It opens the system
	 * screen for this package with request code 50, and onActivityResult checks again and goes on
	 * to the storage permission.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int trackType) {
		pendingPermissionRequestCode = permissionRequestCode;
		pendingPermissionTrackType = trackType;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						Radio183385.this.pendingPermissionRequestCode = -1;
						Radio183385.this.pendingPermissionTrackType = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				Radio183385.this.pendingPermissionRequestCode = -1;
				Radio183385.this.pendingPermissionTrackType = -1;
			}
		});
	}

	// Hands a freshly loaded playlist to the audio service, keeping its current track where it still matches.
	private void reconcilePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service still holds the activity's previous playlist, its index needs no
				// repair. If it holds a different list that is not equivalent to the new one
				// either, the service keeps its own list and nothing changes.
				if (!servicePlaylist.matches((Object) this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while it still points at the item the
					// service is playing. Otherwise the playing item is looked up in the new list,
					// first as an item and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index alone.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so the UI shows the state
				// of what is actually playing.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showStatusToast(String statusMessage) {
		if (statusMessage != null && statusMessage.length() > 0) {
			if (this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.statusToast != null) {
				this.statusToast.setText(statusMessage);
				this.statusToast.show();
			}
		}
	}

	private void applyThemeColor(int themeColor) {
		// -1 asks for the toolbar theme's text colour. If that theme resource cannot be found,
		// themeColor keeps its previous value.
		if (themeColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				this.themeColor = color;
			}
		} else {
			this.themeColor = themeColor;
		}
		// The accent defaults to the main colour and is replaced by the toolbar theme's accent
		// when that theme resource resolves.
		this.themeAccentColor = this.themeColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			int color = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.themeColor);
			this.themeAccentColor = color;
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.themeColor, Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.themeColor, Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.themeColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.themeColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.themeColor, Mode.SRC_IN);
		}
	}

	/**
	 * The item id is the track position and the group id is the action, both set in
	 * onCreateTrackContextMenu. Each handled group returns true even when its checks stop it from
	 * doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean success = false;
		int contextMenuId = item.getItemId();
		if (contextMenuId != -1) {
			int groupMenuId = item.getGroupId();
			switch (groupMenuId) {
				case 1:
				case 2:
				case 3:
					// The option flags are checked again, so a group whose option is off does
					// nothing even if such an item arrives.
					if (groupMenuId == 1 && !this.showRingtoneOption ||
							groupMenuId == 2 && !this.showNotificationOption ||
							groupMenuId == 3 && !this.showAlarmOption) {
						break;
					}
					// Two-stage permission. WRITE_SETTINGS is needed first on systems that gate
					// it; after that, storage permission and the sound are handled by
					// requestSoundPermissionThenSet.
					if (canWriteSettings()) {
						requestSoundPermissionThenSet(groupMenuId, contextMenuId);
					} else {
						requestWriteSettingsPermission(groupMenuId, contextMenuId);
					}
					break;
				case 4:
					if (showShareOption) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(contextMenuId);
							if (shareItem != null) {
								String nowPlayingText = buildNowPlayingText(shareItem);
								// Items without usable text fall back to "listening to" plus the
								// app name, so the share text is never empty.
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
				// Only records the item and opens progress dialog 3. onPrepareDialog starts the
				// lookup that fills the info dialog.
				case 6:
					if (this.playlist != null) {
						AudioItem infoItem = playlist.getItem(contextMenuId);
						if (infoItem != null) {
							pendingTrack = infoItem;
							showDialog(3);
						}
					}
					break;
				// Download then play: a PLAY intent for this track is wrapped in a PendingIntent
				// and handed to the cache service, which holds it for when the download completes.
				case 11:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(contextMenuId);
						if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(). Two with the same code and an equal intent
							// would otherwise be treated as one by the system.
							int requestCode = RequestCodes.next();
							Playlist audioPlaylist = playlist;
							String trackTitle = cacheItem.title;
							Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", contextMenuId);
							playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
							if (audioPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", audioPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio183385_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Radio183385_PlaylistManager.buildLoadIntent(this, "Radio183385_playlist.json");
							// The playlist LOAD intent travels with the play request, so the audio
							// service can reload this playlist if it no longer has it.
							playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent onDownloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (onDownloadIntent != null) {
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent with the AUTOPLAY extras starts the cache service.
								if (audioCacheService != null) {
									audioCacheService.download(cacheItem.uri, false, true, onDownloadIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", cacheItem.uri);
									cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", onDownloadIntent);
									startService(cacheIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio183385");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
							}
						}
					}
					break;
				// Queues the download without auto play, either through the bound service or with
				// a DOWNLOAD intent whose AUTOPLAY is false.
				case 12:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(contextMenuId);
						if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
							String uri = cacheItem.uri;
							Intent downloadIntent = null;
							if (audioCacheService == null) {
								downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", uri);
								downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
							} else {
								audioCacheService.queueDownload(uri);
							}
							if (downloadIntent != null) {
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the item is left as it is.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem cacheItem = playlist.getItem(contextMenuId);
						if (cacheItem != null) {
							audioCacheService.cancelDownload(cacheItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(contextMenuId);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio183385");
					break;
				// Pause and stop apply only when the service plays this playlist and the chosen
				// row is its current track, so other rows cannot pause what is playing.
				case 16:
					if (audioService != null && this.playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					if (audioService != null && this.playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				// Resets the cache priority of the track to 0. If that track is playing from this
				// playlist, playback stops first. The list is redrawn only when something changed.
				case 18:
					if (audioService != null && this.playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stop();
							if (audioCacheService != null) {
								audioCacheService.setPriority(playlist.getUri(contextMenuId), 0);
							}
							success = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPriority(playlist.getUri(contextMenuId), 0);
							success = true;
						}
						if (success) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy through the bound service, or with a DELETE intent when
				// the service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(contextMenuId);
						if (cacheItem != null) {
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", cacheItem.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.delete(cacheItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every recognised group reports the event as handled.
		return true;
	}

	/**
	 * Checks in order, each stopping with a toast: storage mounted, a playlist, a valid index, not
	 * a live stream, and for ringtones a phone radio. Only then does SetRingtoneService get the
	 * item, folder and type.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
						.show();
						return;
					}
					// Only the ringtone type needs a phone. Notification and alarm sounds are
					// allowed on devices with no phone radio.
					if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
						.show();
						return;
					}

					// The outcome comes back as a RINGTONE_SET or ERROR broadcast to
					// SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
					.show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
				.show();
				return;
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}),
					Toast.LENGTH_LONG)
			.show();
		}
	}

	/**
	 * The time view is looked up lazily, so this works after onStop has cleared other view
	 * references.
	 */
	private void setTimeText(String time) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(time);
		}
	}

	/**
	 * Makes trackId current in the activity's playlist, gives that playlist to the service and
	 * sends a play intent with the same index. Nothing happens without an adapter item or a
	 * service.
	 */
	private void playTrack(final int trackId) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackId);
		}
		// The item comes from the adapter, so an index the adapter does not know about does
		// nothing.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = ((PlaylistAdapter) adapter).getItem(trackId);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackId);
				startService(playIntent);
				// Clearing the cached view makes the next updatePlaybackUi take the title from the
				// service for the new track.
				trackTitleView = null;
				// If the service is not bound yet, the play intent is also used to bind.
				// onServiceConnected then refreshes the controls.
				if (!serviceBound) {
					serviceBindPending = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(String formattedTitle) {
		// Stored first so the last title can be saved and compared with no_track by the receiver.
		statusText = formattedTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(formattedTitle);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Every caller shown passes one of
	 * the three handled types, and any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist shell (name, modes, owner) and makes it the manager's current
	 * playlist. The EXPAND intent then names the resource arrays to fill it from and asks the
	 * service to save afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio183385.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio183385_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.name = "Radio183385/radio_playlist_49";
		playlistExpander.expandMode = ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();

		// Unlike the non-expandable path in onCreate, no tracks are added here; the manager
		// service fills them from the resource ids below.
		Playlist newPlaylist = playlistExpander.build();
		Radio183385_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183385_track_files);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183385_track_titles);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183385_track_descriptions);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183385_track_types);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio183385_playlist.json");
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshSpinner();
	}

	/**
	 * Shows the current playlist, restarts the cache sync pass and starts any pending auto play.
	 * The adapter is built once and then only has its playlist swapped.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio183385);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}
		// The saved first visible row is restored after the data is set, so the scroll lands on
		// real rows.
		restoreListScroll();

		// The previous sync pass is cancelled first, so at most one runs against this activity.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new AudioCacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
		// Same auto play rule as onServiceConnected. If the service is not bound yet the flags
		// stay set, and the connection callback handles them.
		if (this.playlist != null && this.audioService != null) {
			boolean samePlaylist;
			if (this.autoPlayTrackIndex >= 0) {
				Playlist audioPlaylist = this.audioService.getPlaylist();
				samePlaylist = this.playlist.isSameAs(audioPlaylist);
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					playTrack(this.autoPlayTrackIndex);
				}
				this.autoPlayTrackIndex = -1;
			} else if (this.autoPlayPending) {
				Playlist audioPlaylist = this.audioService.getPlaylist();
				samePlaylist = this.playlist.isSameAs(audioPlaylist);
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With no auto play requested there is nothing to clear.
				return;
			}

			// Cleared after either branch, so track 0 is not started again later.
			this.autoPlayPending = false;
		}
	}

	/**
	 * A preference file under a fixed name, separate from the per-activity preferences used for
	 * the list scroll.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored PLAYLIST_MODE wins, then the activity's playlist, then the service, then
	 * SEQUENTIAL. Enum.valueOf throws for a stored name that is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null && prefs.getString("PLAYLIST_MODE", null) != null) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", null));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.listLayoutManager != null) {
				this.listLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row for restoreListScroll. The playlist's player state and
	 * current index are saved alongside it.
	 */
	private void saveListState() {
		if (this.listLayoutManager != null) {
			int listIndex = this.listLayoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, so row 0 is stored.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", currentTrackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist is published as the manager's current playlist before the SAVE intent starts,
	 * so the service saves this object.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio183385.PlaylistManager.action.SAVE", null, this, Radio183385_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio183385_playlist.json");
		Radio183385_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio183385_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The gate for most UI updates. The service's playlist must be equivalent under isSameAs to
	 * this activity's; a different playlist, or none, means another screen owns playback.
	 */
	private boolean isPlayingThisPlaylist() {
		if (this.audioService != null && this.playlist != null && playlist.isSameAs(this.audioService.getPlaylist())) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Before API 23 there is no runtime WRITE_SETTINGS grant to check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no phone. A missing TelephonyManager is treated as having
	 * one.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	/**
	 * With the menu item present, its action view is expanded now. Otherwise the request is
	 * remembered and onCreateOptionsMenu starts it once the item exists.
	 */
	private void startRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Refreshes title, time and buttons, but only while the service plays this playlist.
	 */
	private void updatePlaybackUi() {
		if (this.audioService != null && isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				// The title is set only after the view reference was cleared, so text already set
				// from a broadcast is not replaced.
				if (this.trackTitleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				// The callback is removed before posting, so repeated calls keep a single progress
				// loop.
				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.removeCallbacks(this.progressUpdater);
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Code 50 is the return from the WRITE_SETTINGS screen opened by
	 * requestWriteSettingsPermission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Settings are now writable and a flow is pending, so it continues to the storage
				// permission step with the saved code and track.
				if (this.pendingPermissionRequestCode != -1 && this.pendingPermissionTrackType != -1) {
					requestSoundPermissionThenSet(this.pendingPermissionRequestCode, this.pendingPermissionTrackType);
				}
			} else {
				// The user did not grant the setting, so the pending flow is dropped.
				this.pendingPermissionRequestCode = -1;
				this.pendingPermissionTrackType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	/**
	 * Play, pause and stop go to the service as intents. Previous and next go to the service only
	 * when it plays this playlist, and otherwise just move this list's index.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			Intent clickIntent;
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(playlist);
					this.audioService.playerType = 3;
					clickIntent = new Intent(this.audioService.getPlayAction(), null, Radio183385.this, this.audioService.getClass());
					// Play resumes at the playlist's current index, or 0 when there is no
					// playlist.
					clickIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					clickIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
					startService(clickIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio183385");
					return;
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					clickIntent = new Intent(this.audioService.getPauseAction(), null, Radio183385.this, this.audioService.getClass());
					startService(clickIntent);
					return;
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					clickIntent = new Intent(this.audioService.getStopAction(), null, Radio183385.this, this.audioService.getClass());
					startService(clickIntent);
					return;
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					clickIntent = new Intent(this.audioService.getRewindAction(), null, Radio183385.this, this.audioService.getClass());
					startService(clickIntent);
				} else if (playlist != null) {
					// Nothing is playing from this list, so only the highlighted row moves; the
					// adapter redraw shows the new current item.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					clickIntent = new Intent(this.audioService.getSkipAction(), null, Radio183385.this, this.audioService.getClass());
					startService(clickIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, based on the stored mode and not on the
				// playlist field.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. A missing playlist or repeat
				// mode counts as OFF, so the first tap turns on repeat for one track.
				switch ((this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : RepeatMode.OFF) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores the saved state, decides on auto
	 * play, and gets a playlist either from the manager service or straight from resources.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio183385_activity_title);
		// The radio controls layout goes into the stub before the buttons are looked up, so the
		// findViewById calls below can find them.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		// The layout is assumed to contain R.id.recycler; the next line uses it without a null
		// check.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

		this.recyclerView.setHasFixedSize(true);
		this.listLayoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.listLayoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean getPendingTrack = false;
		// Restoring these keys lets a running track info lookup, an open info dialog, the title
		// and a pending refresh spinner survive recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			getPendingTrack = (pendingTrack != null ? true : false);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Auto play is read from the launch intent only on a fresh start, so recreation after
			// rotation does not start a track again.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A launch from a notification returns to what is already playing and does not start track
		// 0.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is already loading or expanding, its result will arrive by broadcast
		// and nothing new is started.
		if (!Radio183385_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio183385_track_types, R.array.Radio183385_track_files);
			if (this.playlistIsExpandable) {
				this.needRefreshAction = true;
				long maxAgeMillis;
				// An info dialog, shown or pending, gets a max age of 0. Otherwise cached data up
				// to one day old is accepted: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				if (showingTrackInfo || getPendingTrack) {
					maxAgeMillis = 0;
				} else {
					maxAgeMillis = 24 * 60 * 60 * 1000;
				}
				loadPlaylistService(maxAgeMillis);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once, without the manager service.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio183385/radio_playlist_49";
				playlistExpander = playlistExpander.addTracks(this, R.array.Radio183385_track_files, R.array.Radio183385_track_titles, R.array.Radio183385_track_descriptions, R.array.Radio183385_track_types);
				playlistExpander.expandMode = ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the flags are computed here. After recreation they come from the
			// saved state.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio183385_track_types, R.array.Radio183385_track_files);
			}
			// An expand already running keeps its spinner. A plain load shows none.
			if (Radio183385_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// The hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 means use the toolbar theme's colours. onToolbarSwatchReady may apply others later.
		applyThemeColor(-1);
	}

	/**
	 * Id 2 is the info dialog and id 3 the lookup progress dialog. Both are created once and
	 * reused until removeDialog discards them.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// OK and cancel both clear showingTrackInfo, so the dialog is not
							// restored after recreation.
							public final void onClick(DialogInterface dialog, int which) {
								Radio183385.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								Radio183385.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes the dialog, so the next
						// showDialog(3) builds a fresh one. This runs only while a task exists.
						if (Radio183385.this.trackInfoTask != null) {
							Radio183385.this.trackInfoTask.cancel(true);
							Radio183385.this.trackInfoTask = null;
							Radio183385.this.pendingTrack = null;
							Radio183385.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Share and refresh are adjusted here. A refresh spin requested before the menu existed is
	 * started now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
		// The refresh item is kept only for expandable playlists. Otherwise it is removed and the
		// reference dropped, so the spinner methods skip it.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * Cancels any lookup so its result cannot reach a destroyed activity, and drops the service
	 * reference.
	 */
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items left with success false, which includes the two shuffle items, are also passed to the
	 * superclass, and its result is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		Intent shareIntent = null;
		switch (item.getItemId()) {
			// List position is saved before the playlist is rebuilt, so the view can return to the
			// same row.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio183385");
				success = true;
				break;
			case R.id.share:
				String nowPlayingText = "";
				// Share text comes from the service's now-playing text, skipped when it equals the
				// no_track string. A remote item's uri is appended after a space.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String newTitle = this.audioService.getNowPlayingText();
					if (newTitle != null && newTitle.length() > 0 && !newTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, newTitle);
					}
					AudioItem nowPlaying = this.audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += nowPlaying.uri;
					}
				} else if (this.playlist != null && playlist.getCurrentIndex() != -1) {
					// With nothing playing, the text is built from this playlist's current item.
					AudioItem lastItem = this.playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(lastItem);
				}
				// An empty text falls back to "listening to" plus the app name.
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				this.startActivity(shareIntent);

				success = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Radio183385.this, this.audioService.getClass());
					startService(stopIntent);
				}
				success = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					success = true;
				}
				break;
			// Only shows a toast; the list is not scrolled.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				success = true;
				break;
		}
		if (!success) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * List position is saved each time the screen leaves the foreground.
	 */
	public void onPause() {
		super.onPause();
		saveListState();
		this.retainingInstance = false;
	}

	/**
	 * Runs each time a dialog is shown. Dialog 2 is filled from the trackInfo fields, and dialog 3
	 * starts the lookup for pendingTrack.
	 */
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView;

				// An empty title shows the track_has_no_title text in place of a blank.
				textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
							this.trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				// Each of the five sections (artist, album, year, status block, description)
				// toggles its heading, line and text together: visible with non-empty text, gone
				// otherwise.
				View separator = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				separator = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				separator = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				separator = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				separator = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// restore scroll position
						ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog's layout pass; before
						// layout the view cannot scroll to the saved offset.
						if (scrollView != null) {
							final ScrollView scrollViewFinal = scrollView;
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollViewFinal.scrollTo(0, Radio183385.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams ask for stream status; other items use an asset info task or a stream
			// info task.
			if (this.pendingTrack != null) {
				final AudioItem trackItem = pendingTrack;
				if (trackItem.type.isLiveStream()) {
					// A live stream whose uri equals lastErrorUrl skips the network lookup and
					// shows empty info at once.
					if (isNewErrorUrl(trackItem.uri)) {
						pendingTrack = trackItem;
						Radio183385DownloadListener callback = new Radio183385DownloadListener(this, trackItem);
						StreamStatusTask task;

						task = new StreamStatusTask(callback);
						trackInfoTask = task;
						task.execute(trackItem.uri);

					} else {
						showTrackInfo(trackItem, StreamInfo.empty());
					}
				} else {
					pendingTrack = trackItem;
					Radio183385InfoCallback callback = new Radio183385InfoCallback(this, trackItem);

					// Asset paths are resolved under the playlist folder when it is set, for
					// example folder "radio" and uri "a.mp3" give "radio/a.mp3".
					if (trackItem.isAsset()) {
						AssetInfoTask newTask = new AssetInfoTask(callback);
						trackInfoTask = newTask;
						AssetFileDescriptor fd = null;
						try {
							String fullPath = null;
							String path = trackItem.uri;
							String folderPath = playlist != null ? playlist.folder : null;
							if (folderPath != null && !"".equals(folderPath)) {
								fullPath = folderPath + "/" + path;
							} else {
								fullPath = path;
							}
							fd = getAssets().openFd(fullPath);
							newTask.execute(fd);
						} catch (IOException e) {
							// The asset could not be opened, so the lookup state is cleared and a
							// runnable is posted for this item.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Radio183385ShowInfoRunnable(this, trackItem));
							}
						}
					} else {
						// Items that are not assets are looked up by their uri.
						StreamInfoTask newTask = new StreamInfoTask(callback);
						trackInfoTask = newTask;
						newTask.execute(trackItem.uri);
					}
				}
			} else {
				// With no track to look up, the progress dialog is closed with a toast.
				if (this.handler != null) {
					this.handler.post(new Radio183385ErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Final step of the sound flow. Codes 1 to 3 map to ringtone, notification and alarm, and the
	 * sound is set only when the first result is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingPermissionTrackType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingPermissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingPermissionTrackType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending flow is cleared whatever the outcome, so a later result cannot reuse a stale
		// track.
		this.pendingPermissionTrackType = -1;
		this.pendingPermissionRequestCode = -1;
		return;
	}

	/**
	 * On return to a stopped screen, an expandable playlist is refreshed according to the
	 * manager's saved status.
	 */
	protected void onRestart() {
		super.onRestart();
		if (this.playlistIsExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Radio183385_PlaylistManager.readStatus(this);
			// EXPANDED runs a fresh expand. SAVED loads the file, accepting one day of age. Any
			// other status does nothing.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistService(24 * 60 * 60 * 1000);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change. onPause clears the
	 * mark.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A running lookup is saved as its item, so onPrepareDialog starts it again after
		// recreation.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastErrorUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is taken only while it is showing; otherwise the last stored
		// value is not written.
		if (showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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

		// The pending spin request is stored, so the new menu can start the spinner.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services once and registers the receivers, then refreshes the controls from
	 * whatever the service reports.
	 */
	public void onStart() {
		super.onStart();

		this.streamingPlayerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together and only when nothing is bound or binding; onStop
		// relies on this pairing.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, Radio183385.this, AudioService.class);
			intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, Radio183385.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if absent; onStop unregisters it and sets
		// it back to null.
		if (audioServiceReceiver == null) {
			IntentFilter stateChangedIntentFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
			stateChangedIntentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateChangedIntentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
			stateChangedIntentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
			stateChangedIntentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
			stateChangedIntentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateChangedIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneSetIntentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
			ringtoneSetIntentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
			ringtoneSetIntentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneSetIntentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev127586.app330167.Radio183385.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev127586.app330167.Radio183385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev127586.app330167.Radio183385.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev127586.app330167.Radio183385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev127586.app330167.Radio183385.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}

		updatePlaybackUi();
	}

	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (this.playlistIsExpandable && !Radio183385_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The flag is captured before it is reset. The cache connection was bound together with
		// the audio one, so a still-pending audio bind means the cache bind must be released too.
		boolean bindPending = this.serviceBindPending;
		if (this.serviceBound || this.serviceBindPending) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindPending = false;
		}
		// Unbinding here is balanced with the pair of bindService calls made in onStart.
		if (this.cacheServiceBound || bindPending) {
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The progress loop and the blink timer start again from onStart and the service connection.
		if (this.timeCurrentView != null) {
			this.timeCurrentView.removeCallbacks(this.progressUpdater);
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.progressUpdater);
		}
		if (this.timeBlinker != null) {
			this.timeBlinker.stop();
		}
		// Dropped view references are looked up again when next needed.
		this.trackTitleView = null;
		this.seekBar = null;
		// The spinner is collapsed; a later expand starts it again.
		stopRefreshSpinner();
	}

	/**
	 * Colours are derived from the toolbar image. -1 means no swatch, which leaves the controls
	 * background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		// A textColor of -1 makes applyThemeColor fall back to the toolbar theme.
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio183385");
	}

	/**
	 * Every item uses the track position as its id and the action code as its group, which
	 * onContextItemSelected decodes.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the row has an item. Ringtone needs a phone
				// radio as well as its flag.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.showRingtoneOption && isPhoneAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Cache actions are offered only for items that are not streams.
			if (audioItem != null && !audioItem.type.isStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download);
				menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates controls from AudioService broadcasts. Everything is ignored unless the service
	 * plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A broadcast about another playlist's playback would otherwise overwrite this
			// screen's controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
				intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
				// The state arrives as a PlaybackState constant name. Enum.valueOf throws for any
				// other string.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				switch (playbackState) {
					// Playing restarts the progress loop through updatePlaybackUi and stops any
					// blinking, leaving the time visible.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (Radio183385.this.timeBlinker != null && Radio183385.this.timeCurrentView != null) {
							Radio183385.this.timeBlinker.stop();
							Radio183385.this.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing shows the new title and the pause button, and resets progress to
					// 0:00 before the new position arrives.
					case Preparing:
						if (audioService != null) {
							Radio183385.this.setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (Radio183385.this.timeBlinker != null && Radio183385.this.timeCurrentView != null) {
							Radio183385.this.timeBlinker.stop();
							Radio183385.this.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (Radio183385.this.seekBar != null) {
							Radio183385.this.seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Paused shows the play button and blinks the time until playback resumes or
					// stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (Radio183385.this.timeBlinker != null) {
							Radio183385.this.timeBlinker.start();
						}
						break;
					// Stopped resets the seek bar and time, shows play and stops blinking.
					case Stopped:
						if (Radio183385.this.seekBar == null) {
							Radio183385.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (Radio183385.this.seekBar != null) {
							Radio183385.this.seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (Radio183385.this.timeBlinker != null && Radio183385.this.timeCurrentView != null) {
							Radio183385.this.timeBlinker.stop();
							Radio183385.this.timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no_track text.
						if (Radio183385.this.statusText != null && !Radio183385.this.statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list, so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing seek position counts as 0.
				if (seekBar != null) {
					int position;
					position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					Radio183385.this.seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position;
					position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
				String formattedText = nowPlayingText;
				// An empty now-playing text shows no_track.
				if (formattedText == null || formattedText.length() == 0) {
					formattedText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// While stopped, incoming text is blanked unless the title shows no_track. For
					// example, statusText "Song" plus new text "Other" gives an empty title.
					formattedText = "";
				}
				setTrackTitle(formattedText);
			} else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without one changes nothing.
				String errorText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Applies the manager service's results. Loaded and expanded playlists replace the activity's,
	 * a failed load starts an expand, and expand errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev127586.app330167.Radio183385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds one equivalent to the old one, so it should follow the new list.
				boolean samePlaylist = Radio183385.this.audioService != null
						&& (Radio183385.this.audioService.getPlaylist() == null
						|| Radio183385.this.audioService.getPlaylist().isSameAs(Radio183385.this.playlist));

				// Stored repeat and shuffle settings are applied to every newly loaded list.
				// Repeat defaults to OFF.
				Playlist.RepeatMode repeatMode = RepeatMode.valueOf(Radio183385.this.getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = Radio183385.this.getPlaylistMode();

				// The loaded playlist is read from the manager's static slot; the broadcast
				// carries no playlist.
				Playlist desiredPlaylist = Radio183385_PlaylistManager.getCurrentPlaylist();
				if (desiredPlaylist != null) {
					Playlist loadedPlaylist = desiredPlaylist;
					Radio183385.this.playlist = loadedPlaylist;
					Radio183385.this.playlist.repeatMode = repeatMode;
					Radio183385.this.playlist.shuffleMode = shuffleMode;
					// Reconciling comes before the view refresh, so the list shows the index of
					// what is playing.
					reconcilePlaylist(Radio183385.this.playlist);
					Radio183385.this.refreshPlaylistView();

					// The loaded list is saved back right away, with the stored modes applied.
					Radio183385.this.savePlaylist();
					// A service that followed the old list is pointed at the new instance.
					if (samePlaylist) {
						Radio183385.this.audioService.setPlaylist(Radio183385.this.playlist);
						Radio183385.this.audioService.playerType = 3;
					}

					Radio183385.this.updatePlaybackUi();
					// If the service is paused on this list, the time starts blinking, just as
					// after a reconnect.
					boolean playing = isPlayingThisPlaylist();
					if (Radio183385.this.audioService != null && playing && Radio183385.this.audioService.getState() == PlaybackState.Paused) {
						if (Radio183385.this.timeBlinker != null) {
							Radio183385.this.timeBlinker.start();
						}
					}
				}
				return;
			}
			// No usable saved playlist, so it is rebuilt from resources.
			if ("com.mivorio.dev127586.app330167.Radio183385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// Same handling as a load, minus the save: the EXPAND intent already asked the manager
			// to save afterwards.
			if ("com.mivorio.dev127586.app330167.Radio183385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = Radio183385.this.audioService != null
						&& (Radio183385.this.audioService.getPlaylist() == null
						|| Radio183385.this.audioService.getPlaylist().isSameAs(Radio183385.this.playlist));

				Playlist.RepeatMode repeatMode = RepeatMode.valueOf(Radio183385.this.getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = Radio183385.this.getPlaylistMode();

				Playlist desiredPlaylist = Radio183385_PlaylistManager.getCurrentPlaylist();
				if (desiredPlaylist != null) {
					Playlist loadedPlaylist = desiredPlaylist;
					Radio183385.this.playlist = loadedPlaylist;
					Radio183385.this.playlist.repeatMode = repeatMode;
					Radio183385.this.playlist.shuffleMode = shuffleMode;
					reconcilePlaylist(Radio183385.this.playlist);
					Radio183385.this.refreshPlaylistView();

					if (samePlaylist) {
						Radio183385.this.audioService.setPlaylist(Radio183385.this.playlist);
						Radio183385.this.audioService.playerType = 3;
					}
				}
				// The spinner stops even when no playlist is available.
				Radio183385.this.stopRefreshSpinner();
				return;
			}
			if ("com.mivorio.dev127586.app330167.Radio183385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev127586.app330167.Radio183385.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes the UI. Enum.valueOf throws for a status name that
				// is not a PlaylistStatus constant.
				String statusCode = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							Radio183385.this.stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that makes the cache index agree with files on disk and with the service's
	 * playback. onPostExecute redraws the list when any entry changed.
	 */
	final class AudioCacheSyncTask extends AsyncTask {
		Radio183385 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			AudioCacheService audioCache;
			CacheState state;
			boolean stateUpdated;
			int i;
			int itemCount;

			// Reports whether any cache entry changed, which decides the redraw.
			stateUpdated = false;
			// One copy of each field the main thread replaces or nulls.
			Playlist list = activity.playlist;
			AudioService service = activity.audioService;
			// Runs only when the cache service is bound and a playlist exists.
			if (list != null && activity.audioCacheService != null) {
				// Without mounted storage, every cached entry counts as missing. Without a
				// network, queued downloads are not restarted.
				boolean allowCaching = isExternalStorageMounted();
				boolean autoDownload = NetworkState.isOnline();

				// With a service, playback state is also written into the cache entries. Without
				// one, only file existence is checked.
				if (service != null) {
					boolean playingThisPlaylist = list.isSameAs(service.getPlaylist());
					AudioItem currentTrack;
					if (playingThisPlaylist) {
						currentTrack = service.getCurrentItem();
					} else {
						// When the service plays another list, an empty item stands in, so no row
						// here counts as current.
						currentTrack = AudioItem.empty();
					}

					itemCount = list.size();
					// Cancellation is checked before each item, so refreshPlaylistView or onStop
					// can end the pass early.
					for (i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = list.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String path = audioItem.uri;
						boolean currentItem = audioItem.isSameAs(currentTrack);

						// Only items already known to the cache are reconciled.
						if (activity.audioCacheService.contains(path)) {
							CacheItem item = activity.audioCacheService.getCacheItem(path);
							// A cached entry whose file is gone, or whose storage is unmounted, is
							// marked not cached.
							if (item.cached) {
								if (allowCaching &&
										activity.audioCacheService != null &&
										item.fileName != null &&
										item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(item.fileName)).exists()) {
									// cached file is still there
								} else {
									activity.audioCacheService.setCached(path, false);
									stateUpdated = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download whose file exists becomes cached; otherwise
								// its state resets to NONE.
								if (allowCaching &&
										activity.audioCacheService != null &&
										item.fileName != null &&
										item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(item.fileName)).exists()) {
									activity.audioCacheService.setCached(path, true);
								} else {
									activity.audioCacheService.setState(path, CacheState.NONE);
								}
								stateUpdated = true;
							}

							// The state is read from the entry fetched at the top of this
							// iteration.
							state = item.state;

							// When online, queued downloadable items that are not live streams are
							// queued again with the cache service.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!playingThisPlaylist || !currentItem)) {
								// PLAYING or STREAMING left on a row that is no longer the current
								// track of this playlist is reset to STOPPED.
								activity.audioCacheService.setState(path, CacheState.STOPPED);
								stateUpdated = true;
							}
						}

						// The current track's entry mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. Other states leave the entry alone
						// and do not count as a change.
						if (playingThisPlaylist && currentItem) {
							if (service.isPlaying()) {
								if (service.isStreaming()) {
									activity.audioCacheService.setState(path, CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(path, CacheState.PLAYING);
								}
							} else if (service.isPaused()) {
								activity.audioCacheService.setState(path, CacheState.PAUSED);
							} else {
								continue;
							}
							stateUpdated = true;
						}
					}
				} else {
					// Without a service, only file existence is reconciled: a missing cached file
					// clears the cached flag, and a finished download is marked cached or reset.
					itemCount = list.size();
					for (i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = list.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String path = audioItem.uri;

						if (activity.audioCacheService.contains(path)) {
							CacheItem item = activity.audioCacheService.getCacheItem(path);
							if (item.cached) {
								if (allowCaching &&
										activity.audioCacheService != null &&
										item.fileName != null &&
										item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(item.fileName)).exists()) {
									continue;
								} else {
									activity.audioCacheService.setCached(path, false);
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (allowCaching &&
										activity.audioCacheService != null &&
										item.fileName != null &&
										item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(item.fileName)).exists()) {
									activity.audioCacheService.setCached(path, true);
								} else {
									activity.audioCacheService.setState(path, CacheState.NONE);
								}
							} else {
								// Entries that are neither cached nor DOWNLOADED are skipped
								// without counting as a change.
								continue;
							}
							stateUpdated = true;
						}
					}
				}
			} else {
				if (list != null) {
					audioCache = activity.audioCacheService;
				}
			}
			// Returned boxed as a Boolean and unboxed in onPostExecute.
			return stateUpdated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean stateUpdated = (Boolean) result;
			// A cancelled pass leaves the list alone, since a newer pass or onStop replaced it.
			if (!isCancelled() && stateUpdated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
