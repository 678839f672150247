/*
 * Shows a radio playlist in a RecyclerView, with play, pause, stop, previous and next controls
 * that drive AudioService and per-track cache state kept in step with AudioCacheService. onStart
 * binds both services and registers three local broadcast receivers, and onStop undoes all of it,
 * so audioService and audioCacheService are null until their connections arrive. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded or expanded by
 * Radio84362_PlaylistManager, whose broadcasts replace the playlist and pass it to the service.
 * Commands reach the service as intents, while state, position, title and errors come back as
 * broadcasts handled by AudioServiceReceiver. Context menu groups select per-track actions: sound
 * settings after permission checks, sharing, a track info dialog, and cache downloads.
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

public class Radio84362 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean debugEnabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable is its only
	 * user here.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Each of these flags gates both the context menu entry and its handler in
	 * onContextItemSelected, so an action is neither offered nor acted on while its flag is false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing and saved in
	 * instance state; the receiver compares it with the no_track string to decide whether a stop
	 * should blank the title.
	 */
	private String statusText;
	/**
	 * -1 means not read yet; onCreate fills it from AppInfo, and it is passed on when the app name
	 * is looked up for share text.
	 */
	int accentColor = -1;
	/**
	 * Set only by onToolbarSwatchReady when the swatch is not -1, and used as the background of
	 * the music controls.
	 */
	private int toolbarSwatch;
	/**
	 * Non-null only while the cache service is bound; callers that find it null fall back to
	 * starting AudioCacheService with an intent, except cancel, which then does nothing.
	 */
	private AudioCacheService audioCacheService;
	private TrackInfoLoader cacheListener;
	// Permissions
	private int pendingRequestType = -1;
	/**
	 * Together with pendingRequestType this remembers which sound action (1 ringtone, 2
	 * notification, 3 alarm) and which playlist index wait on a permission answer; -1 in either
	 * field means nothing is pending, and each outcome path resets both.
	 */
	private int pendingRequestValue = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private TextView titleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Source of the last stream lookup that failed; differsFromLastUrl compares against it and it
	 * survives recreation through instance state. Being volatile, a write from any thread is seen
	 * by the next read on another.
	 */
	volatile String lastBadUrl;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	// Player state
	private int themeColor = -536870913;
	private int themeAccentColor = -536870913;
	/**
	 * serviceBound becomes true in the connection callback; serviceStarting is true from the
	 * bindService call until onStop. Together they keep onStart from binding twice and tell onStop
	 * whether an unbind is owed.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioService audioService;
	/**
	 * Player connection: on connect it picks up the service, refreshes the display, reconciles
	 * playlists, and performs the one-time auto-play of a launch.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference whose get() may return null, which is why the checks
			// below all test audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Called before the playlist is reconciled so the title and elapsed time show straight
			// after binding.
			updateNowPlaying();
			// Resumes the pause blink here because a Paused broadcast sent before this activity
			// registered its receiver would have been missed.
			if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// When the service holds an equivalent playlist, the activity adopts the service's
			// instance so both share one current index and state; when the service has none, it
			// receives this one. A different non-empty service playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The adapter gets the service's instance too, so rows reflect the index
						// the service moves.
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
				// An explicit track from the launching intent wins over plain auto-play. Both
				// flags are cleared so the start happens only once per launch, and the return
				// skips the auto-play branch. As in refreshList, a track starts only when
				// the service is stopped, or paused on another playlist.
				boolean idle = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
					return;
				}
				if (autoPlayOnLoad) {
					if (idle) {
						playTrack(0);
					}
					autoPlayOnLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	/**
	 * Cache connection: once bound, the service is told which index and cache files to use before
	 * anything here calls it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setIndexFile("audio_cache.dat");
			audioCacheService.setCacheFile("Radio84362_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};
	private final Handler mainHandler = new Handler();
	/**
	 * Mirrors AudioService broadcasts into the controls. Every action is dropped while the service
	 * plays some other playlist, so playback started elsewhere does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingOurPlaylist()) return;

			if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
				// Enum.valueOf throws for a missing or unknown state name, so the service must
				// send one of the PlaybackState names.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				// A new track is starting: show its title, show pause instead of play, end any
				// blink and reset the time to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updateControls(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					// onStop nulls seekBar, so it is looked up again here.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updateControls(false);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is blanked unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// updateNowPlaying also restarts the one-second progress updates.
				case Playing:
					updateNowPlaying();
					updateControls(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updateControls(false);
					// The elapsed time blinks while paused
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws all rows so the row of the current track shows its
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position defaults to 0 when the extra is missing; the text is updated even
					// without a seek bar.
					int pos = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// This local shadows the field. Empty text becomes no_track; otherwise, while the
				// service is stopped and the title is not already no_track, the text becomes "" so
				// a stopped player shows no stale title.
				String statusText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& Radio84362.this.statusText != null
						&& !Radio84362.this.statusText.equals(getString(R.string.no_track))) {
					statusText = "";
				}
				setTrackTitle(statusText);
			}
			else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title unchanged.
				String errorText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set on a fresh launch not opened from a notification; the first of refreshList and the
	 * player connection to see both playlist and service plays track 0 when idle and then clears
	 * it.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	private int rotation = -1; // might be ROTATION_0 = 0 so -1 means undetermined
	/**
	 * Whether the playlist comes from Radio84362_PlaylistManager rather than straight from
	 * resources; saved in instance state and checked by onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it takes
	 * precedence over autoPlayOnLoad and is cleared after one attempt.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True while the track info dialog is open; its two close listeners reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. It is saved in instance state, and a restored value
	 * makes onCreate treat the dialog as showing.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, cancelled by the progress dialog's cancel listener and by
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Whether the options menu keeps its refresh item; only expandable playlists set it.
	 */
	private boolean refreshNeeded;
	/**
	 * Remembers a request to show the refresh progress made before the menu item existed;
	 * onCreateOptionsMenu honours it.
	 */
	private boolean refreshShowing;
	private MenuItem refreshMenuItem;
	/**
	 * The visibility the next blink tick applies; starting false makes the first tick hide the
	 * time.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Each tick shows or hides the elapsed time and then flips the flag, so it alternates for as
	 * long as the timer runs.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Reads the service position, shows it, and reposts itself after 1000 ms while the service is
	 * playing; once playback stops the chain ends by itself. A position of -1 means none and shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posted on the seek bar when there is one, otherwise on the time view;
						// onStop and updateNowPlaying remove callbacks only from the time view.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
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
	private LocalBroadcastManager broadcastManager;
	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;

		playTrack(position);
		sendEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio84362");
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		if (playlist == null) return;
		if (!playlist.isValidIndex(position)) return;
		item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the position resolves to an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony; notification and alarm sounds do not.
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
		// Download entries apply only to items that are not streams.
		if (item != null && !item.type.isStream()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download);
			menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
	        return getString(R.string.Radio84362_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
	        return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
	        return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
	        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
	        return false;
	}

	@Override
	protected boolean isParentReachable()
	{
	        return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
	        return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. Once
		// writing is allowed, the pending action continues into the storage permission check;
		// otherwise it is dropped. super always sees the result.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestValue != -1) {
					checkRingtonePermission(pendingRequestType, pendingRequestValue);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		Intent intent;

		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					// The playlist is handed over before the play intent so the index refers to
					// this playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
					startService(intent);
					sendEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio84362");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingOurPlaylist()) {
					intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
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
				break;
			case R.id.next:
				if (isPlayingOurPlaylist()) {
					intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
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
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
				// on.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
				// playlist it starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem aitem;
		int index;
		Intent intent;

		index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			// Sound settings need the system write-settings grant first and then storage access,
			// which checkRingtonePermission requests; both paths carry the type and index through
			// pendingRequestType and pendingRequestValue.
			case 1:
				if (!ringtoneEnabled) break;
				if (canWriteSettings()) {
					checkRingtonePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
				break;
			case 2:
				if (!notificationEnabled) break;
				if (canWriteSettings()) {
					checkRingtonePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
				break;
			case 3:
				if (!alarmEnabled) break;
				if (canWriteSettings()) {
					checkRingtonePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
				break;
			case 4:
				if (!shareEnabled) break;
				intent = null;
				if (playlist != null) {
					aitem = playlist.getItem(index);
					if (aitem != null) {
						// describeItem gives "" when the item has neither title nor source, and
						// then the share text names the app instead.
						String trackDesc = describeItem(aitem);
						if (trackDesc.length() == 0) {
							trackDesc = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
					}  else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			case 6:
				if (playlist != null) {
					aitem = playlist.getItem(index);
					if (aitem != null) {
						// The item is stored first because onPrepareDialog starts the lookup from
						// pendingItem when dialog 3 opens.
						pendingItem = aitem;
						showDialog(3);
					}
				}
				break;
			// Download and play: a PendingIntent for the PLAY action carries the index, player
			// type, playlist id, manager prefix, title and a PendingIntent for reloading the saved
			// playlist, and goes to the cache service together with the download request.
			case 11:
				if (playlist != null) {
					aitem = playlist.getItem(index);
					if (aitem != null && aitem.isDownloadable() && !aitem.type.isStream()) {
						// Each PendingIntent takes its own code from RequestCodes.next(); with
						// flags 0, getService returns an existing matching PendingIntent instead
						// of building a new one.
						int requestCode = RequestCodes.next();
						Playlist internalPlaylistRef = playlist;
						String itemTitle = aitem.title;
						intent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
						if (internalPlaylistRef != null) {
							intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", internalPlaylistRef.id);
						}
						intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
								Radio84362_PlaylistManager.getPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							intent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Radio84362_PlaylistManager.createLoadIntent(this, "Radio84362_playlist.json");
						intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent startIntent = PendingIntent.getService(this,
								requestCode, intent, 0);
						if (startIntent != null) {
							// Unbound cache service: the same request is sent as a DOWNLOAD intent
							// with AUTOPLAY true and the PendingIntent attached.
							if (audioCacheService == null) {
								intent = new Intent(
										"com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
										aitem.uri);
								intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", startIntent);
								startService(intent);
							} else {
								audioCacheService.download(aitem.uri, false, true, startIntent);
							}
							sendEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio84362");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					aitem = playlist.getItem(index);
					if (aitem != null && aitem.isDownloadable() && !aitem.type.isStream()) {
						// Queue only: same as the branch above but with AUTOPLAY false and no
						// PendingIntent.
						if (audioCacheService == null) {
							intent = new Intent(
									"com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
									aitem.uri);
							intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.queueDownload(aitem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					aitem = playlist.getItem(index);
					if (aitem != null) {
						audioCacheService.cancelDownload(aitem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				sendEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio84362");
				break;
			// Pause and stop act only when the service plays this playlist and the index is
			// playable.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isPlayable(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isPlayable(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			// Sets cache priority 0 for the track. If the service is playing this playlist it is
			// stopped first; rows redraw only when a priority was actually set.
			case 18:
				boolean updateNeeded;

				updateNeeded = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isPlayable(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stop();
						if (audioCacheService != null) {
							audioCacheService.setPriority(playlist.getUri(index), 0);
						}
						updateNeeded = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setPriority(playlist.getUri(index), 0);
							updateNeeded = true;
						}
					}
					if (updateNeeded) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, either directly or through a DELETE intent when the cache
			// service is unbound.
			case 19:
				if (playlist != null) {
					aitem = playlist.getItem(index);
					if (aitem != null) {
						if (audioCacheService == null) {
							intent = new Intent(
									"com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
									aitem.uri);
							startService(intent);
						} else {
							audioCacheService.delete(aitem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio84362_activity_title);

		// The stub turns into the radio controls layout; with NO_ID the inflated view keeps the id
		// from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons may be absent from the layout; updateControls looks them up again.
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
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean wasShowingTrackInfo = false;
		// A restored pendingItem means a lookup was running, so the saved playlist is then
		// reloaded with max age 0 just as when the dialog was open.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// A recreated activity has already played the requested track.
			int extraTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			autoPlayTrack = extraTrackIndex;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play happens only on a fresh launch that did not come from a notification.
		autoPlayOnLoad = savedInstanceState == null && !fromNotification;

		// While the manager is busy the activity waits for its broadcast; on a fresh start it
		// still computes whether refresh applies, and an expansion in progress shows the refresh
		// progress.
		if (Radio84362_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				refreshNeeded = Playlist.isExpandable(this, R.array.Radio84362_track_types, R.array.Radio84362_track_files);
				playlistExpandable = refreshNeeded;
			}
			if (Radio84362_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// Not busy: an expandable playlist is loaded from the saved file if it is at most
			// 86400000 ms (one day) old, or with age 0 when the track info dialog is or was open;
			// otherwise the playlist is built at once from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio84362_track_types, R.array.Radio84362_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
			} else {
				// Name and modes match those expandPlaylist uses; shuffle comes from
				// getPlaylistMode and repeat starts OFF.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio84362/radio_playlist_13";
				builder = builder.addTracks(this, R.array.Radio84362_track_files,
						R.array.Radio84362_track_titles,
						R.array.Radio84362_track_descriptions,
						R.array.Radio84362_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// refreshList also performs the launch auto-play if the player service is already
				// bound.
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The current display rotation is recorded in the rotation field.
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = manager.getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}

		// -1 takes the text colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling drops the lookup and its item; removeDialog discards the cached
					// dialog so the next showDialog(3) builds a new one.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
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

		if (!refreshNeeded) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshShowing) {
				showRefreshAction();
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		// Scroll position and player state are saved first; expandPlaylist then shows the refresh
		// progress until the manager reports back.
		case R.id.refresh:
			savePlayerState();
			expandPlaylist();
			sendEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio84362");
			break;
		case R.id.share:
			// Share text uses the service's current title (skipped when it is the no_track text)
			// followed by the source of a remote item; without a service track it falls back to
			// the playlist's current item through describeItem, and then to the app name.
			String trackDesc;

			trackDesc = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					trackDesc = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}
					trackDesc += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackDesc = describeItem(playlist.getCurrentItem());
			}
			if (trackDesc.length() == 0) {
				trackDesc = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
			startActivity(shareIntent);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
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
		savePlayerState();
		retainedInstance = false;
	}

	/**
	 * Contents of the track info dialog. They are saved and restored with the instance state; a
	 * null or empty field hides that section's heading, line and text.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title;

					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the scroll position saved with the instance state
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the view's pending layout has run;
							// scrolling earlier would be clamped to a view that has no height yet.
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// A local copy, because the field is cleared by the lookup callbacks and by
			// cancellation.
			final AudioItem pending = pendingItem;
			if (pending != null) {
				if (pending.type.isStream()) {
					// A stream whose source equals lastBadUrl skips the network fetch and shows
					// the item with empty stream info.
					if (differsFromLastUrl(pending.uri)) {
						pendingItem = pending;
						// The helper also keeps the URL of a stream that failed, so it isn't asked again.
						StreamStatusTask streamTask = new StreamStatusTask(new Radio84362DownloadListener(this, pending));
						pendingTask = streamTask;
						streamTask.execute(new String[]{pending.uri});
					} else {
						showTrackInfo(pending, StreamInfo.empty());
					}
				} else {
					pendingItem = pending;
					// The tags of a file or asset go to the dialog through the helper.
					InfoCallback listener = new Radio84362InfoCallback(this, pending);
					if (pending.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						pendingTask = assetTask;
						try {
							// An asset is opened under the playlist folder when there is one:
							// folder "radio" and uri "a.mp3" give "radio/a.mp3"; an empty or null
							// folder uses "a.mp3" alone.
							String fileName = pending.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								// Posted so the removal runs after showDialog has finished with
								// this dialog rather than inside its preparation.
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						StreamInfoTask uriTask = new StreamInfoTask(listener);
						pendingTask = uriTask;
						uriTask.execute(new String[]{pending.uri});
					}
				}
			} else {
				// Nothing to look up, e.g. after the activity was recreated
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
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

	/**
	 * Clears the pending lookup at once and does the dialog work on the main thread. With stream
	 * info other than null or the empty instance, the title becomes the item title, two line
	 * breaks and the song title (when there is one), and trackInfoShoutcast lists status,
	 * listeners, peak, maximum and bitrate; artist, album and year are blanked and the dialog
	 * opens at its top.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					String title;

					removeDialog(3);
					if (info != null && info != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							title = item.title + newLine + newLine + info.getSongTitle();
						} else {
							title = item.title;
						}
						// Any nonzero status counts as online.
						String status = getString(info.status != 0 ?
								R.string.metadata_status_online :
									R.string.metadata_status_offline);
						trackInfoShoutcast =
								status + newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoTitle = title;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastUrl(item.uri);
				}
			});
		}
	}

	/** Forgets the lookup that has finished, as showTrackInfo does. */
	void removeTrackInfoHandler() {
		pendingTask = null;
		pendingItem = null;
	}

	/** The track info view shows from its top. */
	void setTrackInfo() {
		trackInfoScrollY = 0;
	}

	/** The track info dialog is built afresh for the track. */
	void stopProgress() {
		removeDialog(2);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestValue = -1;
	}

	@Override
	protected void onRestart() {
		PlaylistStatus status;

		super.onRestart();
		if (!playlistExpandable) return;
		AdHelper.refresh();
		status = Radio84362_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(86400000L);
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshShowing);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		IntentFilter filter;

		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			// The player service is bound with player type 3, the value every call here uses.
			Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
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
			filter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Does nothing until the player service is bound; the connection callback repeats it.
		updateNowPlaying();
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
	 * apply the saved modes, reconcile it with the service and redraw; NOT_LOADED starts an
	 * expansion; an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Replaces the activity's playlist with the manager's result. Repeat is the saved mode (OFF
		 * when none is saved) and shuffle follows getPlaylistMode.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			boolean updateService = false;

			if ("com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service is decided before the playlist is replaced: it is updated only when
				// it has no playlist or holds one equivalent to the old one. updateService can be
				// true only while audioService is non-null.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					updateService = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				Playlist workingPlaylist = Radio84362_PlaylistManager.getCurrentPlaylist();
				if (workingPlaylist != null) {
					playlist = workingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(Radio84362.this, playlist);
					refreshList();
					// The loaded playlist is saved again.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					updateService = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				// Like LOADED but without saving here, since the expand request asks the manager
				// to save after expanding.
				Playlist workingPlaylist = Radio84362_PlaylistManager.getCurrentPlaylist();
				if (workingPlaylist != null) {
					playlist = workingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(Radio84362.this, playlist);
					refreshList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf throws for an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio84362_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Captured before the flags are reset: onStart binds the cache service whenever it binds
		// the player, so a started player bind means a cache unbind is owed even if the cache
		// connection never arrived.
		boolean bindWasStarted = serviceStarting;
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound || bindWasStarted) {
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

		// The progress updates and the blink stop here; onStart and the service connection start
		// them again.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		blinker.stop();
		// Nulling these makes the next setTrackTitle and Stopped broadcast look them up again;
		// updateNowPlaying sets the title only while titleView is null, so this also makes it
		// refresh the title.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch; the text colour is applied either way.
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
	        LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
	        if (layout != null) {
	        	layout.setBackgroundColor(toolbarSwatch);
	        }
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The activity layout, which contains the stub, list and ad container that onCreate looks
		// up.
		setContentView(R.layout.audio_main);
	}

	private void checkRingtonePermission(int type, int index) {
		String permission;
	
		// Recorded first so the asynchronous answers can continue the action.
		pendingRequestType = type;
		pendingRequestValue = index;
	
		permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Without storage access the request code is the type, so onRequestPermissionsResult can
		// map it back; when a rationale should be shown, the user confirms before the request.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestType = -1;
									pendingRequestValue = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the recorded type, which equals the type passed in
									// unless another request replaced it meanwhile.
									ActivityCompat.requestPermissions(Radio84362.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
									break;
								default:
									pendingRequestType = -1;
									pendingRequestValue = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestValue = -1;
							}
						}
				);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		// Storage already granted: the type becomes the matching RingtoneManager constant and the
		// pending fields are cleared.
		switch (type) {
		case 1:
			setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestType = -1;
		pendingRequestValue = -1;
	}

	private void setRingtone(int index, int type) {
		// Checked in order: storage mounted, playlist present, index valid, item not a stream, and
		// telephony present for a ringtone; each failure shows a toast. On success
		// SetRingtoneService gets the item, the playlist folder and the type.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String timeText) {
		// Looked up lazily because the view belongs to the inflated stub.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Marks the index current, then plays only when the adapter has an item there and the service
	 * is bound. The playlist goes to the service before the play intent, and titleView is nulled
	 * so the next updateNowPlaying resets the title.
	 */
	private void playTrack(int playIndex) {
		AudioItem item;
		Intent intent;
	
		if (playlist != null) {
			playlist.setCurrentIndex(playIndex);
		}
		item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(playIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", playIndex);
			startService(intent);
			titleView = null;
			// The service may not be connected yet; binding again lets the connection callback
			// update the display.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the text survives into instance
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * One reused toast, so a new message replaces the one showing instead of queueing after it.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) return;
	
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Pause shows only while playing this playlist; in every other case play shows instead.
	 */
	private void updateControls(boolean playing) {
		boolean ourPlaylist = playing && isPlayingOurPlaylist();
	
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (ourPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (ourPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null url unlike lastBadUrl: with lastBadUrl "a", "b" gives true, "a"
	 * gives false, and null always gives false.
	 */
	private boolean differsFromLastUrl(String url) {
		if (url != null && !url.equals(lastBadUrl)) {
			return true;
		}
		return false;
	}

	/**
	 * Opens the system write-settings screen for this package under code 50; onActivityResult
	 * continues from there. Cancel and back both clear the pending action.
	 */
	private void requestWriteSettingsPermission(int type, int value) {
		pendingRequestType = type;
		pendingRequestValue = value;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingRequestValue = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestType = -1;
						pendingRequestValue = -1;
					}					
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingRequestValue = -1;
				}
			}
		);
	}

	/**
	 * Stores the first completely visible row (0 when none) for restoreScroll, plus the playlist's
	 * player state and current index, in the activity's own preferences; nothing is stored without
	 * a layout manager.
	 */
	private void savePlayerState() {
		int firstVisible;

		if (layoutManager != null) {
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences.Editor editor;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Hands the new playlist to the service while keeping its track. When the service's playlist
	 * does not match activity.playlist (which the receivers already set to newPlaylist) but is
	 * equivalent to it, the service's current index is kept if its item is still the service's
	 * current item, otherwise the item is searched in the new list by identity and then by source;
	 * a non-equivalent service playlist is left untouched.
	 */
	private static void applyPlaylist(Radio84362 activity, Playlist newPlaylist) {
		Playlist servicePlaylist;

		if (activity.audioService == null) return;
		if (newPlaylist == null) return;
		servicePlaylist = activity.audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			if (!servicePlaylist.matches((Object) activity.playlist)) {
				if (servicePlaylist.isSameAs(newPlaylist)) {
					AudioItem currentItem;
					int trackIndex;
	
					// Find the service's current item in the new playlist
					trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex != -1) {
						currentItem = servicePlaylist.getItem(trackIndex);
						if (!AudioItem.areSame(currentItem, activity.audioService.getCurrentItem())) {
							trackIndex = -1;
						}
					}
					if (trackIndex == -1) {
						currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				} else {
					return;
				}
			}
			// The new playlist takes the service's playback state.
			newPlaylist.playerState = activity.audioService.getState();
		}
		activity.audioService.setPlaylist(newPlaylist);
		activity.audioService.playerType = 3;
	}

	private void applyToolbarColor(int textColor) {
		// -1 takes the text colour from the toolbar theme, and a missing theme keeps the previous
		// colour; the accent derives from the theme with the text colour as fallback. The colour
		// then tints the three buttons and both texts.
		if (textColor == -1) {
			int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (id != 0) {
	            themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
			}
		} else {
			themeColor = textColor;
		}
		themeAccentColor = themeColor;
		int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (id != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), themeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * For example, title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)". A remote
	 * item appends its source after a space. Without a title only the source is used, and the text
	 * is wrapped in listening_to; with nothing to tell it is "".
	 */
	private String describeItem(AudioItem item) {
		String trackDesc = "";
	
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				trackDesc = trackTitle;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the parts that exist are joined with ", ": no artist, album "Live" and year
				// "1999" give "Intro (Live, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					trackDesc += " (";
					if (hasArtist) {
						trackDesc += artist;
						if (hasAlbum) {
							trackDesc += ", " + album;
						}
						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else if (hasAlbum) {
						trackDesc += album;
						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else if (hasYear) {
						trackDesc += year;
					}
					trackDesc += ")";
				}
				if (item.isRemote()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}
					trackDesc += item.uri;
				}
			} else {
				// Without a title the source alone is used, so an item with neither gives "".
				String sourceName = item.uri;
				if (sourceName != null && sourceName.length() > 0) {
					trackDesc = item.uri;
				}
			}
		}
		return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";
	}

	private boolean hasTelephony() {
		TelephonyManager tm;
	
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Reports telephony when no TelephonyManager exists, and otherwise when the phone type is
		// anything but PHONE_TYPE_NONE.
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	private static boolean isExternalStorageMounted() {
		String state;
	
		state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	private SharedPreferences getPrefs() {
		// Holds PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences, which holds scroll
		// and player state.
		return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Creates or updates the adapter, restores the scroll position, and restarts the cache sync
	 * (cancelling the previous one). It then performs the launch auto-play if the service is
	 * bound; an unbound service leaves that to the connection callback.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio84362));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// We are explicitly playing one song
				boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
					playTrack(autoPlayTrack);	
				}
				autoPlayOnLoad = false;
				autoPlayTrack = -1;
			} else if (autoPlayOnLoad) {
				// Playing a song automatically
				boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
					playTrack(0);	
				}
				autoPlayOnLoad = false;
			}
		}
	}

	/**
	 * Seeds the manager with a playlist of the same name and modes, built without adding tracks,
	 * then asks it to expand from the resource arrays and save to the JSON file. The refresh
	 * progress shows until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio84362_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio84362/radio_playlist_13";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio84362_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84362_track_files);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84362_track_titles);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84362_track_descriptions);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84362_track_types);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio84362_playlist.json");
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void restoreScroll() {
		// Scrolls to the row saved by savePlayerState, or to the top when none is saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int top = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(top);
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode;

		// Unset, so it comes from the saved mode, then the playlist, then the service, then SEQUENTIAL
		mode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws when the saved name is not a ShuffleMode.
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

	/**
	 * Updates the activity's playlist and the service's playlist and persists the mode; the toast
	 * appears only for a non-empty message, and the menu handlers pass null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode; the persisted name is what
	 * PlaylistManagerReceiver applies to playlists it loads.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private boolean isPlayingOurPlaylist() {
		// False while unbound or without a playlist.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// The write-settings grant exists only from Android M on; earlier versions always allow
		// it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true; // not needed before Marshmallow
	}

	/**
	 * @param text Text to show in message. 
	 * @param listener Listener for positive/negative button.
	 */
	private void showConfirmDialog(
		String text,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// outside touch reaches the cancel listener instead.
		new AlertDialog.Builder(this)
	    		.setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
	}

	private String ringtoneTypeName(int type) {
		String value;
		int msg;
	
		// Only the three RingtoneManager types have names; any other value throws.
		switch (type) {
		case RingtoneManager.TYPE_ALARM: msg = R.string.alarm_sound; break;
		case RingtoneManager.TYPE_NOTIFICATION: msg = R.string.notification_sound; break;
		case RingtoneManager.TYPE_RINGTONE: msg = R.string.ringtone; break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		value = getString(msg);
		return value;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private static String sendEvent() {
		// Lowercasing the literal gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private CacheSyncTask cacheTask;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Runs in the background over the playlist, matching each cache entry with storage and
	 * playback, and returns whether anything changed; onPostExecute then redraws the rows. The
	 * activity field must be set before execute, as refreshList does.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio84362 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			// One copy of each field the main thread replaces or nulls, read once here.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean newState = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageOk = isExternalStorageMounted();
				boolean downloadsOk = NetworkState.isOnline();
				if (audioService != null) {
					boolean ourList = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list a placeholder is compared instead, so no
					// row counts as current.
					AudioItem item = ourList ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					// Checks cancellation on every item, so the cancel from refreshList or onStop
					// ends the walk early.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) continue;
						String rawItem = audioItem.uri;
						boolean itemMatches = (audioItem.isSameAs(item));
						if (activity.audioCacheService.contains(rawItem)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(rawItem);
							// A pinned entry is unpinned when storage is not mounted or its file is
							// missing.
							if (cacheItem.cached) {
								if (!storageOk || activity.audioCacheService == null ||
										cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
										!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									activity.audioCacheService.setCached(rawItem, false);
									newState = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download becomes pinned if storage is mounted and its
								// file exists. Otherwise it goes back to NONE.
								if (!storageOk || activity.audioCacheService == null ||
										cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
										!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									activity.audioCacheService.setState(rawItem, CacheItem.CacheState.NONE);
								} else {
									activity.audioCacheService.setCached(rawItem, true);
								}
								newState = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries are queued again only while online and only for
							// downloadable non-stream items; a playing or streaming entry that is
							// not the current track becomes STOPPED.
							if (downloadsOk && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
									activity.audioCacheService.queueDownload(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									!(ourList && itemMatches)) { // if not current song
								activity.audioCacheService.setState(rawItem, CacheItem.CacheState.STOPPED);
								newState = true;
							}
						}
						// The current track takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, unchanged otherwise.
						if (ourList && itemMatches) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									activity.audioCacheService.setState(rawItem, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(rawItem, CacheItem.CacheState.PLAYING);
								}
								newState = true;
							} else if (audioService.isPaused()) {
								activity.audioCacheService.setState(rawItem, CacheItem.CacheState.PAUSED);
								newState = true;
							}
						}
					}
				}
				else {
					// Without the player service only storage is reconciled; continue skips
					// entries that need no change, so newState reflects real changes only.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) continue;
						String item = audioItem.uri;
						if (activity.audioCacheService.contains(item)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(item);
							if (cacheItem.cached) {
								if (!storageOk || activity.audioCacheService == null ||
										cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
										!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									activity.audioCacheService.setCached(item, false);
								} else {
									continue;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (!storageOk || activity.audioCacheService == null ||
										cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
										!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									activity.audioCacheService.setState(item, CacheItem.CacheState.NONE);
								} else {
									activity.audioCacheService.setCached(item, true);
								}
							} else {
								continue;
							}
							newState = true;
						}
					}
				}
			}
			return Boolean.valueOf(newState);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			if (isCancelled()) return;
			// True when any entry changed, which triggers a full redraw.
			boolean update = ((Boolean)result).booleanValue();
			if (update && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Asks the manager to load the saved JSON if it is no older than maxAgeMillis; the answer
	 * comes back as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.action.LOAD", null, this,
				Radio84362_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio84362_playlist.json");
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio84362.PlaylistManager.action.SAVE", null, this,
				Radio84362_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio84362_playlist.json");
		// Published before the SAVE intent is sent.
		Radio84362_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even when the menu item does not exist yet, so onCreateOptionsMenu will not show
		// the progress.
		refreshShowing = false;
	}
	private void showRefreshAction() {
		boolean pending;
	
		// Remember to show it once the menu item exists
		if (refreshMenuItem != null) {
			// With no menu item yet, refreshShowing stays true and onCreateOptionsMenu expands it
			// later.
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshShowing = pending;
	}

	private void updateNowPlaying()
	{
		// Updates only while the service plays this playlist. The title is set only when titleView
		// is null, the time shows the service position or 0:00, and while playing, any queued
		// progressUpdater is removed before a new one is posted so at most one chain runs.
		if (audioService == null) return;
	
		if (isPlayingOurPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}
}
