/*
 * Runs a radio playlist screen. Tracks are listed in a RecyclerView, playback goes through a bound
 * AudioService, and per-track download state goes through a bound AudioCacheService. Loading,
 * expanding and saving the playlist are handed to Radio68465_PlaylistManager through startService
 * intents. Its results come back as local broadcasts, and PlaylistManagerReceiver turns them into
 * a new playlist field, an adapter refresh and a sync with the audio service. AudioServiceReceiver
 * turns playback state, position and now-playing broadcasts into updates of the time text, title
 * and play or pause buttons. Services are bound and receivers registered in onStart and released
 * in onStop, so these updates flow only between those two calls.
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

import com.mivorio.dev127586.app330167.Playlist.ExpandMode;
import com.mivorio.dev127586.app330167.Playlist.PlaylistExpander;
import com.mivorio.dev127586.app330167.Playlist.RepeatMode;
import com.mivorio.dev127586.app330167.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click target for the control buttons and as the row-click and row-context-menu
 * listener for PlaylistAdapter, so every user action on the list or the control bar lands in this
 * activity.
 */
public class Radio68465 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean sEnabled = true;

	/**
	 * Applies the audio service's local broadcasts to the control bar. Every action is dropped
	 * unless the service currently holds this activity's playlist, so events about another list
	 * never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioService.PlaybackState state;
			String action = intent.getAction();

			// isPlayingPlaylist is also false while the service is unbound, so broadcasts arriving
			// before onServiceConnected are ignored rather than applied to a half-built UI.
			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for a name the enum lacks and
				// NullPointerException when the STATE extra is absent, so the sender must always
				// include a valid state name.
				state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
				// A new track is being prepared. The title is read back from the service, pause is
				// shown, any paused-time blinking stops with the time left visible, and position
				// and time text reset to 0 and 0:00.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updateControls(true);

					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");

					break;

				// refreshPlaybackUi restarts the once-a-second position poll, and sets the title
				// only when the title view has not been looked up yet.
				case Playing:
					refreshPlaybackUi();
					updateControls(true);

					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					break;

				// On pause, play is shown again and blinkTimer starts flashing the elapsed time.
				// It keeps flashing until a later Preparing, Playing or Stopped state or onStop
				// stops it.
				case Paused:
					updateControls(false);

					if (blinkTimer != null)
						blinkTimer.start();

					break;

				// The seek bar is searched for again here because onStop sets the field to null.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");

					updateControls(false);

					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					// The title is cleared after a stop unless it already reads no_track, which is
					// kept so the list still tells the user nothing is playing.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

					break;
				}

				// Every row is rebound after any state change, so the adapter can redraw whichever
				// row holds the current track.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {

				// The SEEK_POSITION extra defaults to 0 when absent. TimeFormatter turns it into
				// the time text in both branches; only the seek bar update depends on a seek bar
				// having been found.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(
							"com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent
						.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");

				// A missing or empty text shows no_track. While the service is stopped a non-empty
				// text is replaced by an empty title, unless the title currently reads no_track or
				// is null; in that case the new text is shown as sent.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}

				setTrackTitle(nowPlaying);

			} else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without the message leaves the
				// title unchanged.
				String message = intent
						.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * Applies the playlist manager's results. A loaded or expanded list replaces the playlist
	 * field and is pushed to the adapter and service, a failed load starts an expansion, and an
	 * expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist field, before it is replaced below. It is true
				// when the service has no list yet or holds a list that isSameAs the old one, and
				// it stays false while the service is unbound.
				boolean isPlaying = false;
				if (audioService != null)
					isPlaying = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist);

				// The stored repeat and shuffle choices override whatever modes were saved with
				// the loaded list, so the user's last setting always wins.
				RepeatMode repeatMode = getRepeatModeDefault();
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist plist = Radio68465_PlaylistManager.getCurrentPlaylist();
				if (plist != null) {
					Radio68465.this.playlist = plist;

					Radio68465.this.playlist.repeatMode = repeatMode;
					Radio68465.this.playlist.shuffleMode = shuffleMode;

					// syncPlaylist gives the new list to the service and carries the service's
					// current track over to it. It does nothing while the service is unbound.
					syncPlaylist(Radio68465.this.playlist);

					refreshAdapter();
					// The freshly loaded list is immediately handed back to the manager for
					// saving, which also makes it the manager's current playlist.
					savePlaylistState();

					// audioService cannot be null here, because isPlaying can only become true
					// after the null check above.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// If the service is paused on this list, the elapsed time goes back to
					// blinking, since the Paused broadcast may have arrived before this list was
					// in place.
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no list was loaded, an expansion is started
				// instead; expandPlaylist also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, except that nothing is saved here, because the
				// expand request already asks the manager to save, and the spinner is stopped even
				// when the manager has no current playlist.
				boolean isPlaying = false;
				if (audioService != null)
					isPlaying = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist);

				RepeatMode repeatMode = getRepeatModeDefault();
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist plist = Radio68465_PlaylistManager.getCurrentPlaylist();
				if (plist != null) {
					Radio68465.this.playlist = plist;
					Radio68465.this.playlist.repeatMode = repeatMode;
					Radio68465.this.playlist.shuffleMode = shuffleMode;

					syncPlaylist(Radio68465.this.playlist);

					refreshAdapter();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			} else if ("com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A broadcast without a status is ignored, and only ERROR_EXPANDING is acted on.
				// PlaylistStatus.valueOf throws for a name the enum does not define.
				String statusString = intent
						.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
				if (statusString == null)
					return;

				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					stopRefreshProgress();

					break;
				}
			}
		}
	}

	/**
	 * True when the track resources must be expanded by the playlist manager. It selects the
	 * manager path or the in-place build in onCreate, and gates the save in onStop and the reload
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set and cleared by audioConnection. Together with bindRequested it tells onStop whether
	 * unbindService must be called.
	 */
	private boolean audioBound = false;
	private boolean cacheBound;
	/**
	 * True only for a fresh launch not opened from a notification. The first track then plays once
	 * both the service and the playlist are ready, and the flag is cleared after that single
	 * attempt.
	 */
	private boolean autoPlayFirst;
	private boolean retaining;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Looked up in onCreate and used without null checks in the receivers and click handlers, so
	 * those must only run after onCreate.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the options menu exists; onCreateOptionsMenu starts
	 * the spinner once refreshItem has been found.
	 */
	private boolean startProgressWhenReady;
	/** True if there's a refresh MenuItem. */
	private boolean needRefresh;

	/**
	 * Local broadcasts only: the receivers registered through this manager see intents sent within
	 * this process, not system-wide broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioCacheService cacheService;

	private TrackInfoLoader trackInfoLoader;

	private Playlist playlist;
	/**
	 * At most one cache pass is kept. refreshAdapter cancels the previous task before starting
	 * another, and onStop cancels and drops it.
	 */
	private Radio68465.CacheSyncTask cacheSyncTask;

	/**
	 * True while the track info dialog, id 2, is open. It is saved across recreation and cleared
	 * by that dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Mirrors the text last written to the title view, so it can be saved in the bundle and
	 * compared with no_track even when the view is missing.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, read in onSaveInstanceState and reapplied when dialog 2 is
	 * prepared. A new lookup resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * Values shown by dialog 2. onPrepareDialog hides the heading, divider and text of every field
	 * that is null or empty, and shows a no-title message for an empty title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. A non-null value makes dialog 3 start a lookup in
	 * onPrepareDialog, and it is stored as a parcelable so the lookup can restart after
	 * recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, kept so that cancelling dialog 3 and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URI for which no status lookup is made; dialog 3 shows empty stream info for it. It
	 * is saved and restored under the LastBad7Html key.
	 */
	volatile String lastBadUrl;

	private SeekBar seekBar;

	/**
	 * Control-bar views are looked up lazily by the helpers below, because the bar is only
	 * inflated from a ViewStub during onCreate.
	 */
	private TextView timeCurrentView;
	/**
	 * Set to null in onStop and playTrack. refreshPlaybackUi writes the now-playing title only
	 * while this is null, so clearing it lets the next refresh show the new track's title.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not yet known; onCreate fills it with the accent color, which is later passed when
	 * asking for the app name.
	 */
	int appColor = -1;

	/**
	 * A sound-setting request waiting on a permission answer. pendingType is 1 for ringtone, 2 for
	 * notification and 3 for alarm, and doubles as the permission request code; pendingIndex is
	 * the row. Both return to -1 once the request is handled or declined.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Tint for the control icons and texts; applyColors replaces it with the toolbar theme's text
	 * color or the swatch color.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentTint = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Set when bindService is called and cleared on unbind, so onStop also unbinds a binding that
	 * has not connected yet and onStart does not bind twice.
	 */
	private boolean bindRequested = false;

	/**
	 * Decide which context-menu entries exist and which of them are acted on. As initialized here
	 * only sharing is enabled, and none of these flags is changed in this class.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	private boolean timeBlinkOn = false;

	// Blinks the elapsed time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time view between visible and invisible. Every place that stops
			// the timer also sets the view visible, so a stop never leaves the time hidden.
			if (timeCurrentView != null) {
				if (timeBlinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Row index from the launch intent's AutoPlayTrack extra, or -1 for none. It is reset to -1
	 * after its single use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Polls the service once a second while it plays. Each run reposts itself only when isPlaying,
	 * so the loop ends on pause or stop and refreshPlaybackUi starts it again.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;

			if (seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the service has no position, and the time then reads 0:00 instead of a
				// formatted value.
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000);
				return;
			}

			// Without a seek bar the time text is still updated, and the next tick is posted on
			// timeCurrentView instead of the seek bar.
			int position = audioService.getPosition();
			if (position != -1)
				setTimeText(TimeFormatter.format(position));
			else
				setTimeText("0:00");

			if (audioService.isPlaying())
				timeCurrentView.postDelayed(positionUpdater, 1000);
		}
	};

	/**
	 * This builds text such as "Song (Album, Artist, 128k)". Missing parts are skipped, and web
	 * URLs get " " plus the uri appended. With no title, the uri is used alone. A non-empty text
	 * goes inside listening_to; an empty one stays empty.
	 */
	private String describeItem(AudioItem item) {
		String displayString = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				// The third slot of the parentheses is filled from item.year.
				String shoutcast = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveShoutcast = shoutcast != null
						&& shoutcast.length() > 0;

				// Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999).
				// With a title but none of the three parts, the title is used unchanged, with no
				// parentheses.
				if (haveAlbum || haveArtist || haveShoutcast) {
					// "title (album, artist, details)"

					String info = title + " (";

					if (haveAlbum) {
						info += album;
						if (haveArtist) {
							info += ", " + artist;
						}
						if (haveShoutcast) {
							info += ", " + shoutcast;
						}
					} else if (haveArtist) {
						info += artist;
						if (haveShoutcast) {
							info += ", " + shoutcast;
						}
					} else if (haveShoutcast) {
						info += shoutcast;
					}

					info += ")";
					title = info;
				}

				// Remote items get their uri appended after a space, so title Song with uri u
				// becomes Song u, or Song (Band) u when there are details.
				if (item.isRemote()) {
					// Append the item's URI
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				displayString = title;

			} else {
				// No title
				String uri = item.uri;
				// Without a title the uri alone is used. With neither title nor uri the text stays
				// empty, and listening_to is not applied to it.
				if (uri != null && uri.length() > 0)
					displayString = item.uri;
			}
		}

		return displayString.length() > 0 ? getString(R.string.listening_to, displayString)
				: displayString;
	}

	/**
	 * Stores the request, then sets the sound at once when WRITE_EXTERNAL_STORAGE is already
	 * granted, or asks for it, first showing an explanation dialog when the system says a
	 * rationale is due. The sound type is passed as the request code, which
	 * onRequestPermissionsResult maps back to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int index) {
		this.pendingType = ringtoneType;
		this.pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int buttonId) {
								switch (buttonId) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio68465.this,
													new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								// Cancel, and any button other than OK, drops the stored request,
								// so a later permission result does not act on it.
								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
								ringtoneType);
			}
		} else {
			// Already has permission
			switch (ringtoneType) {
			// With permission already held, pendingIndex, just set from index, selects the row,
			// and the type maps to the matching RingtoneManager constant.
			case 1:
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON copy, passing a maximum age of 0 or
	 * one day. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.action.LOAD", null, this,
				Radio68465_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio68465_playlist.json");
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Negative row indexes are ignored; any other index plays that row and logs a Play event.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index < 0)
			return;

		playTrack(index);

		eventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio68465");
	}

	/**
	 * Builds a row's context menu. Each entry's group id is the action code and its item id is the
	 * row position, which onContextItemSelected decodes. Group 6 is track info, 1 to 4 are
	 * ringtone, notification, alarm and share, and 11, 12, 13, 18 and 19 are the cache actions,
	 * added only for non-stream items.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed) {
			// The ringtone entry also requires telephony; hasPhone returns true when no
			// TelephonyManager is available.
			if (hasPhone()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationAllowed)
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);

		if (alarmAllowed)
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);

		if (shareAllowed)
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);

		if (item != null && !item.type.isStream()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download);
			menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio68465_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// @see MivorioActivity
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// @see MivorioActivity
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
	 * Request 50 returns from the system write-settings screen opened by requestWriteSettings.
	 * Only canWriteSettings is checked, not the result code. If writing is now allowed, the stored
	 * request continues into the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					// Set ringtone
					setRingtoneWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play, pause and stop only work once the service is bound, while
	 * prev and next fall back to moving the local selection.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();

		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or at 0 with no playlist, then logs a Play event.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio68465");
			}

		}

		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}

		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}

		else if (id == R.id.prev) {
			// While the service plays this list the rewind action goes to the service; otherwise
			// only the local selection moves back and the rows are redrawn.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(
						audioService.getRewindAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(
						audioService.getSkipAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode or, when none is
			// stored, the playlist's or service's mode.
			ShuffleMode shuffleMode = getPlaylistMode();

			if (shuffleMode == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		}

		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or repeat
			// mode counts as OFF.
			RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : RepeatMode.OFF;

			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * The item id is the row index and the group id the action set in onCreateTrackContextMenu.
	 * Every handled group returns true; unknown groups and an item id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index != -1) {
			switch (menuItem.getGroupId()) {
			// The item is kept in pendingItem, and showing dialog 3 starts the lookup from
			// onPrepareDialog.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						pendingItem = item;
						showDialog(3);
					}
				}

				break;

			case 14:
			case 15:
				playTrack(index);

				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio68465");

				break;

			// Setting a system sound first needs the write-settings permission. Without it
			// requestWriteSettings stores the request and opens the system screen, and
			// onActivityResult resumes from there. Groups 3 and 1 follow the same steps.
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(2, index);
					else
						requestWriteSettings(2, index);
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(3, index);
					else
						requestWriteSettings(3, index);
				}
				break;

			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(1, index);
					else
						requestWriteSettings(1, index);
				}
				break;

			// Shares describeItem's text as plain text, or listening_to with the app name when
			// that text is empty; no playlist or no item shows a toast and shares nothing.
			case 4:
				if (shareAllowed) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String msg = describeItem(item);
							if (msg.length() == 0)
								msg = getString(R.string.listening_to,
										AppInfo.getAppName(this, appColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}

				break;

			// Queues a downloadable, non-stream item through the bound cache service, or through a
			// DOWNLOAD intent with AUTOPLAY false while unbound.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isStream()) {
						if (cacheService != null)
							cacheService.queueDownload(item.uri);
						else {
							Intent intent = new Intent(
									"com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
									item.uri);
							intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}

				break;

			// Cancelling a download only works while the cache service is bound.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null)
						cacheService.cancelDownload(item.uri);
				}

				break;

			// Download and play. A PLAY intent for this row, carrying the playlist id, manager
			// prefix, title and a reload PendingIntent for the saved playlist, is wrapped in a
			// PendingIntent and given to the cache service with the download, as the
			// AUTOPLAY_INTENT extra when unbound.
			case 11: {
				// Each PendingIntent gets its own request code from RequestCodes.next(), so a
				// later download does not reuse an earlier PendingIntent with its old extras.
				int requestCodeBase = RequestCodes.next();

				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isStream()) {
						Playlist currentPlaylist = playlist;

						String title = item.title;

						Intent intent;
						intent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
							intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID",
									currentPlaylist.id);

						intent.putExtra(
								"com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
								Radio68465_PlaylistManager.getPreferencesName());

						if (title != null && !title.isEmpty())
							intent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);

						Intent loadIntent = Radio68465_PlaylistManager.createLoadIntent(this,
								"Radio68465_playlist.json");

						intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes
										.next(), loadIntent, 0));

						PendingIntent broadcast = PendingIntent.getService(
								this, requestCodeBase, intent, 0);

						if (broadcast != null) {
							if (cacheService != null) {
								cacheService.download(item.uri,
										false, true,
										broadcast);
							} else {
								Intent cacheIntent = new Intent(
										"com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.mivorio.dev127586.app330167.extra.FROM_URI",
										item.uri);
								cacheIntent.putExtra(
										"com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
								cacheIntent
										.putExtra(
												"com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT",
												broadcast);
								startService(cacheIntent);
							}

							eventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio68465");
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			// Pause, and the stop in group 17, act only when the row is the service's current
			// track of this same list; autoplay is turned off first.
			case 16:
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}

				break;

			case 17:
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}

				break;

			// Stops the row if the service is playing it from this list, then sets its cache
			// priority to 0; rows are redrawn only when something changed. With no bound cache
			// service, a playing row is still stopped.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.stop();

						if (cacheService != null) {
							String uri = playlist.getUri(index);
							cacheService.setPriority(uri, 0);
						}

						changed = true;
					} else if (cacheService != null) {
						String uri = playlist.getUri(index);
						cacheService.setPriority(uri, 0);

						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;

			// Deletes the cached copy through the bound service, or with a DELETE intent while
			// unbound.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (cacheService != null) {
							cacheService.delete(item.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
									item.uri);
							startService(intent);
						}
					}
				}

				break;

			default:
				return super.onContextItemSelected(menuItem);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Inflates the control bar, wires the buttons and list, restores dialog and title state, then
	 * asks the manager to load or expand the playlist or builds it in place. Playback starts
	 * later, from refreshAdapter or the service connection, whichever runs once both the playlist
	 * and the service are present.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio68465_activity_title);

		// Audio controls

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id declared in the radio_controls layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		recycler = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the list skip re-measuring itself when adapter contents change.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		if (appColor == -1)
			appColor = AppInfo.getAccentColor(this);

		boolean savedShowingTrackInfo = false;

		// Restores what onSaveInstanceState wrote. A saved pendingItem means a lookup was running,
		// which also keeps the one-day reload below from being used.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				savedShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			fromNotification = intent.getBooleanExtra("fromNotification", false);
			// AutoPlayTrack is honored only on a fresh start not opened from a notification, so
			// recreation or a return from the notification does not replay a track.
			if (savedInstanceState == null && !fromNotification)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// When the manager is already loading or expanding, its broadcast will deliver the list,
		// so here only the refresh flag and the spinner are restored.
		if (!Radio68465_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio68465_track_types,
					R.array.Radio68465_track_files);

			if (playlistExpandable) {
				long maxAgeMillisecs = 0;

				// While the info dialog is open or its lookup was running, the maximum age stays 0
				// instead of one day.
				if (!showingTrackInfo) {
					if (!savedShowingTrackInfo) {
						// Reload if older than one day (86,400,000 msecs)
						maxAgeMillisecs = 24 * 60 * 60 * 1000;
					}
				}

				// Expandable lists get a refresh menu item, which onCreateOptionsMenu keeps only
				// while this flag is set.
				needRefresh = true;

				loadPlaylist(maxAgeMillisecs);
			} else {
				// A list that needs no expansion is built synchronously from the four resource
				// arrays and shown at once, with no manager round trip.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.name = "Radio68465/radio_playlist_10";

				expander = expander.addTracks(this,
						R.array.Radio68465_track_files,
						R.array.Radio68465_track_titles,
						R.array.Radio68465_track_descriptions,
						R.array.Radio68465_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio68465_track_types,
						R.array.Radio68465_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio68465_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		
		// -1 means no swatch color yet, so applyColors falls back to the toolbar theme's text
		// color.
		applyColors(-1);
	}

	/**
	 * Dialog 2 shows the trackInfo fields, which onPrepareDialog fills in each time it opens;
	 * dialog 3 is the indeterminate progress shown while a lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(
					this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog cancels the lookup and removes dialog
							// 3, so the next showDialog(3) builds it anew.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
			dialog = progressDialog;

			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Share is pinned to the toolbar or removed. Refresh exists only while needRefresh is set, and
	 * a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info lookup and drops the service reference; the services were already unbound
	 * in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Repeat items count as handled only when a playlist exists, and the shuffle items leave
	 * handled false, so they also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean handled = false;

		switch (id) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;

		// Saves the scroll row, then re-expands the playlist; the new list comes back as
		// PLAYLIST_EXPANDED.
		case R.id.refresh:
			saveListIndex();

			expandPlaylist();

			eventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio68465");

			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;

		// Prefers the service's now-playing text, followed by the uri of a remote current item.
		// Without a track it describes the playlist's current item, and an empty result falls back
		// to listening_to with the app name.
		case R.id.share:
			String msg = "";

			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, trackTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();

				if (audioItem != null && audioItem.isRemote()) {
					if (msg.length() > 0)
						msg += " ";
					msg += audioItem.uri;
				}
			} else if (playlist != null) {
				int trackNum = playlist.getCurrentIndex();
				if (trackNum != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					msg = describeItem(audioItem);
				}
			}

			if (msg.length() == 0)
				msg = getString(R.string.listening_to,
						AppInfo.getAppName(this, appColor));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);

			startActivity(intent);

			handled = true;
			break;

		
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the first fully visible row, the playlist's player state and its current index in
	 * this activity's own preferences.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListIndex();

		retaining = false;
	}

	/**
	 * True for a non-null uri different from lastBadUrl; a null uri never counts as different.
	 */
	private boolean differsFromLastBad(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Dialog 2 fills each field and hides the heading, divider and text of empty ones. Dialog 3
	 * starts the right lookup for pendingItem, or closes itself when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (titleView != null) {
					String title;
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						title = getString(R.string.track_has_no_title);
					else
						title = trackInfoTitle;
					titleView.setText(title);
				}

				{ // Artist
					View heading = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				{ // album
					View heading = trackInfoView
							.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				{ // Year
					View heading = trackInfoView
							.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				{ // Shoutcast
					View heading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				{ // Description
					View heading = trackInfoView
							.findViewById(R.id.description_heading);
					View line = trackInfoView
							.findViewById(R.id.description_line);
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);

					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after the new description
								// has been laid out, restoring the saved offset.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView
												.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}

			break;

		case 3:
			if (pendingItem != null) {
				final AudioItem item = pendingItem;

				// Stream info is fetched unless this uri matches lastBadUrl; in that case the
				// dialog opens with empty info. Assets are read from the APK; other files use
				// StreamInfoTask for metadata.
				if (item.type.isStream()) {
					if (differsFromLastBad(item.uri)) {
						pendingItem = item;

						// The helper also keeps the URL of a stream that failed, so it isn't asked again.
						StreamStatusTask.DownloadListener listener = new Radio68465DownloadListener(this, item);

						StreamStatusTask task = new StreamStatusTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showStreamInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;

					// The tags of a file or asset go to the dialog through the helper.
					InfoCallback listener = new Radio68465InfoCallback(this, item);

					// Files packed as assets are opened from the APK; any other non-stream item is
					// looked up by uri with StreamInfoTask.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							String uriString = item.uri;
							String path = playlist != null ? playlist.folder : null;

							// Asset paths are relative to the playlist folder: folder radio with
							// uri a.mp3 opens radio/a.mp3, and an empty or missing folder leaves
							// the uri unchanged.
							if (path != null && !"".equals(path))
								uriString = path + "/" + uriString;

							AssetFileDescriptor fd = getAssets().openFd(uriString);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;

							// The swap from dialog 3 to dialog 2 is posted, so it runs after
							// onPrepareDialog has returned.
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no item to look up, dialog 3 is removed right after it appears.
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
			}
			break;

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound types sent by setRingtoneWithPermission. A denial or an empty
	 * result does nothing, and the stored request is reset after every code, including ones passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted
				setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * On return from the background, an expanded list is expanded again and a saved one is
	 * reloaded if older than one day; any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio68465_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long oneDayMsecs = 24 * 60 * 60 * 1000;
				loadPlaylist(oneDayMsecs);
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
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while it shows; otherwise the
	 * last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds both services once per start, guarded by bindRequested, and registers three local
	 * receivers. The null checks keep a receiver that is still registered from being registered
	 * twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent launchIntent = new Intent(
					"com.mivorio.dev127586.app330167.audio.action.START", null, this,
					AudioService.class);
			launchIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE",
					3);
			// The audio service is bound with a START intent and the cache service right after it,
			// so onStop unbinds the cache connection whenever the audio binding was requested.
			bindService(launchIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Updates the controls now in case the service is already connected; otherwise
		// onServiceConnected does it.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable list unless the manager is busy, cancels the cache
	 * pass, unbinds, unregisters the receivers and stops the timers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio68465_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Read before bindRequested is cleared, because the cache binding was made in the same
		// onStart call as the audio binding.
		boolean wasRequested = bindRequested;
		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		if (cacheBound || wasRequested) {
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

		// The position updates and the blinking start again through onStart and the service
		// connection.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(positionUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (seekBar != null)
			seekBar.removeCallbacks(positionUpdater);
		if (blinkTimer != null)
			blinkTimer.stop();

		// Dropping these references makes the next setTrackTitle and Stopped broadcast look the
		// views up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int primaryTextColor) {
		// -1 means no swatch color, and the control bar keeps its current background.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyColors(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * textColor comes from the toolbar theme when primaryTextColor is -1 and from the swatch
	 * otherwise. accentTint starts equal to it and is replaced by the theme's accent when a
	 * toolbar theme is set. The icons are tinted with SRC_IN, so only their shapes take the color.
	 */
	private void applyColors(int primaryTextColor) {
		if (primaryTextColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
						toolbarTheme));
		} else {
			textColor = primaryTextColor;
		}

		accentTint = textColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			accentTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this,
					toolbarTheme), textColor);

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and, for ringtones, that the device has telephony. Each failure shows a
	 * toast naming the sound type. SetRingtoneService receives the item, folder and type and does
	 * the rest.
	 */
	private void setRingtone(int index, int ringtone) {
		if (!isStorageMounted()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							typeName(ringtone)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist != null) {
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isStream()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
							typeName(ringtone)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhone()) {
			if (ringtone == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtone);
		startService(intent);
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Writes the mode to the local list, the service's list and PLAYLIST_MODE, which
	 * getPlaylistMode reads first. commit writes synchronously.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist plist = null;
		if (audioService != null)
			plist = audioService.getPlaylist();
		if (plist != null)
			plist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the mode on the service and the local list and stores it under REPEAT_MODE, which
	 * getRepeatModeDefault applies to lists arriving from the manager.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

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
	 * Stores the request and, on OK, opens the system write-settings screen for this package with
	 * request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettings(int ringtone, int index) {
		this.pendingType = ringtone;
		this.pendingIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * The same listener serves OK and Cancel, which it tells apart by buttonId.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * statusText is updated even when the view cannot be found, so the title still reaches
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Looks the time view up on first use; the text is dropped while the view is missing.
	 */
	private void setTimeText(String value) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
			timeCurrentView.setText(value);
	}

	/**
	 * Selects the row, and when the adapter has an item at that index and the service is bound,
	 * starts it with a PLAY intent for that index. While the service is unbound only the selection
	 * changes.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index)
				: null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the title view lets refreshPlaybackUi write the new track's title.
				trackTitleView = null;

				// After a disconnect the same PLAY intent is used to bind again; while still bound
				// the controls are refreshed at once.
				if (!audioBound) {
					bindRequested = true;
					bindService(intent, audioConnection,
							Context.BIND_AUTO_CREATE);
				} else
					refreshPlaybackUi();
			}
		}
	}

	/**
	 * On connect it stores the service, refreshes the controls and blink state, then reconciles
	 * playlists. A service with an empty list receives this one, and a service already holding the
	 * same list replaces the local copy, so both share one current index.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder carries a reference to the service object itself, so the calls below go
			// straight to it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			audioBound = true;

			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serializedPlaylist = audioService.getPlaylist();
				
				if (serializedPlaylist == null
						|| serializedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(serializedPlaylist)) {
						playlist = serializedPlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter;

						adapter = (PlaylistAdapter) recycler.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(serializedPlaylist);
					}
				}

				// An explicit track from the launching intent takes precedence over playing the
				// first track. Both flags are cleared once used, so rebinding does not replay. As
				// in refreshAdapter, either plays only when the service is stopped, or paused on
				// another list.
				boolean mayPlay = audioService.isStopped() || audioService.isPaused()
						&& !playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (mayPlay)
						playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (mayPlay)
						playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * Points the cache service at the shared index file and this screen's cache file as soon as it
	 * connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			cacheService.setIndexFile("audio_cache.dat");
			cacheService.setCacheFile("Radio68465_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;

			trackInfoLoader = null;
		}
	};

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on storage
	 * and with what the service is playing. The list is redrawn only when some record changed and
	 * the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio68465 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Read once, so the main thread replacing or dropping them cannot affect this pass.
			Playlist plist = activity.playlist;
			// Taken once here, like the playlist, so the main thread swapping or dropping the
			// service cannot affect this pass.
			AudioService audioService = activity.audioService;

			// Without a playlist or a cache service there is nothing to reconcile, and the pass
			// reports no change.
			if (plist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}

				return changed;
			}

			// Here isOnline means external storage is mounted, and isConnected is the network
			// state used to resume queued downloads.
			boolean isOnline = isStorageMounted();
			boolean isConnected = NetworkState.isOnline();

			if (audioService != null) {
				boolean isPlaying = plist
						.isSameAs(audioService.getPlaylist());
				// When the service plays another list, rows are compared with AudioItem.empty()
				// instead of the service's item.
				AudioItem item = isPlaying ? audioService.getCurrentItem()
						: AudioItem.empty();

				final int count = plist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled())
						break;

					AudioItem audioItem = plist.getItem(i);
					if (audioItem == null)
						continue;

					String uri = audioItem.uri;
					boolean isNowPlaying = audioItem.isSameAs(item);

					if (activity.cacheService.contains(uri)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
						if (cacheItem.cached) {
							// A downloaded flag is kept only while the storage is mounted and the
							// cached file exists. A DOWNLOADED state without the flag gets the flag
							// in that case, and falls back to NONE otherwise.
							if (!(isOnline && activity
									.cachedFileExists(cacheItem.fileName))) {
								activity.cacheService.setCached(uri,
										false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (isOnline
									&& activity.cachedFileExists(cacheItem.fileName)) {
								activity.cacheService.setCached(uri,
										true);
							} else {
								activity.cacheService
										.setState(uri,
												CacheItem.CacheState.NONE);
							}

							changed = true;
						}

						CacheItem.CacheState state = cacheItem.state;
						// Queued downloadable, non-stream items are requeued while the network is
						// up. A PLAYING or STREAMING record whose row is not the service's current
						// track becomes STOPPED.
						if (isConnected && state == CacheItem.CacheState.QUEUED) {
							if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
								activity.cacheService.queueDownload(audioItem.uri);
							}
						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!isPlaying || !isNowPlaying)) {
							// Item is no longer the one being played
							activity.cacheService
									.setState(uri,
											CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}

					// The current row's record follows the service: STREAMING or PLAYING while it
					// plays, PAUSED while paused. In any other service state the record is left as
					// is and not counted as a change.
					if (isPlaying && isNowPlaying) {
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								activity.cacheService
										.setState(uri,
												CacheItem.CacheState.STREAMING);
							} else {
								activity.cacheService
										.setState(uri,
												CacheItem.CacheState.PLAYING);
							}
						} else if (audioService.isPaused()) {
							activity.cacheService
									.setState(uri,
											CacheItem.CacheState.PAUSED);
						} else {
							continue;
						}

						changed = true;
					}
				}
			} else {
				// Without a bound audio service only the file-presence check runs, and play states
				// are left untouched.
				final int count = plist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled())
						break;

					AudioItem item = plist.getItem(i);
					if (item == null)
						continue;

					String uri = item.uri;

					if (activity.cacheService.contains(uri)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
						if (cacheItem.cached) {
							if (!(isOnline && activity
									.cachedFileExists(cacheItem.fileName))) {
								activity.cacheService.setCached(uri,
										false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (isOnline
									&& activity.cachedFileExists(cacheItem.fileName)) {
								activity.cacheService.setCached(uri,
										true);
							} else {
								activity.cacheService
										.setState(uri,
												CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}

			return changed;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	
	/**
	 * Makes a playlist with this list's name, modes and owner but no added tracks the manager's
	 * current list, then asks the manager to expand the four resource arrays and save the result.
	 * PLAYLIST_EXPANDED or an ERROR broadcast stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio68465_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		expander.name = "Radio68465/radio_playlist_10";

		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio68465_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68465_track_files);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68465_track_titles);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68465_track_descriptions);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68465_track_types);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio68465_playlist.json");
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the new list, restores the scroll
	 * row and starts a fresh cache pass. Once the service is bound it tries the pending autoplay,
	 * where autoPlayTrack takes precedence over autoPlayFirst, and then clears both flags.
	 */
	private void refreshAdapter() {
		if (recycler == null)
			return;

		if (recycler.getAdapter() == null)
			recycler.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio68465));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListIndex();

		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlaying)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			} else {
				// Without a requested track and without autoPlayFirst there is nothing left to do.
				if (!autoPlayFirst)
					return;

				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlaying)
					playTrack(0);
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Shared preferences under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE; the
	 * list position goes to the activity's own preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Uses the stored preference first, then the playlist's mode, then the service's, else
	 * SEQUENTIAL. ShuffleMode.valueOf throws for a stored name the enum lacks.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null)
			shuffleMode = ShuffleMode.valueOf(storedMode);

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * OFF when nothing is stored; an unknown stored name makes valueOf throw.
	 */
	private RepeatMode getRepeatModeDefault() {
		return RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Scrolls to the row saved by saveListIndex, or to 0 when nothing was saved.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * NO_POSITION, meaning no row is fully visible, is stored as 0. The playlist's player state
	 * and current index are saved next to it.
	 */
	private void saveListIndex() {
		if (layoutManager == null)
			return;

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the service's
	// current track selected when it still plays the same list.
	private void syncPlaylist(Playlist newPlaylist) {
		// Nothing is changed while the service is unbound or when there is no new list.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();

			// When the service holds a list other than the current field, the new list goes to the
			// service only if isSameAs says it is that same list; otherwise the method returns and
			// the service keeps its own.
			if (!servicePlaylist.matches((Object) playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				int index = servicePlaylist.getCurrentIndex();
				// The service's index is trusted only when its item there equals the service's
				// current item. Otherwise that item is looked up in the new list, first as an item
				// and then by uri. Example: the service at index 4 with a different item, and its
				// current item found at 2 in the new list, selects 2.
				if (index == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						index = newPlaylist.indexOf(item);
						if (index == -1)
							index = newPlaylist.indexOfUri(item.uri);
					} else {
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			// The new list records the service's playback state before being handed over.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * True only while the service is bound and holds a list that isSameAs this activity's
	 * playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before the menu exists, the request is kept in startProgressWhenReady and started by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also cancels a request still waiting for the menu.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);

		startProgressWhenReady = false;
	}

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Below Android M no runtime check exists, so writing system settings is always allowed there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so the ringtone entry is still offered.
	 */
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the three RingtoneManager types map to a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String typeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * False for a null or empty name or an unbound cache service; otherwise checks for the file at
	 * the path the service gives.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/** Forgets the lookup that has finished, as showStreamInfo does. */
	void stopTrackInfoLookup() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** The track info view shows from its top. */
	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/** The track info dialog is built afresh for the track. */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Clears the lookup at once, then on the UI thread replaces the progress dialog with the info
	 * dialog showing the stream's details, scrolled to the top.
	 */
	void showStreamInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					setStreamInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Non-empty info puts the song title under the item title after a blank line and fills the
	 * shoutcast field with status, listener counts, peak, maximum and bitrate, one per line. Empty
	 * info keeps only the item title. Artist, album and year are always blanked, and the
	 * description comes from the item.
	 */
	private void setStreamInfo(AudioItem item, StreamInfo info) {
		String message;

		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			else
				trackInfoTitle = item.title;

			String status;
			// Any nonzero status counts as online.
			if (info.status != 0)
				status = getString(R.string.metadata_status_online);
			else
				status = getString(R.string.metadata_status_offline);
			message = status + newline;

			String currentListeners = getString(
					R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners),
					Integer.valueOf(info.uniqueListeners));
			message += currentListeners + newline;

			String peakListeners = getString(
					R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners));
			message += peakListeners + newline;

			String maxListeners = getString(
					R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners));
			message += maxListeners + newline;

			String bitrate = getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate));
			message += bitrate;
		} else {
			trackInfoTitle = item.title;
			message = "";
		}

		trackInfoShoutcast = message;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Playlist

	private void savePlaylistState() {
		// The manager reads the list from its static current playlist, so that must be set before
		// the SAVE intent is started.
		Intent intent = new Intent(
				"com.mivorio.dev127586.app330167.Radio68465.PlaylistManager.action.SAVE", null, this,
				Radio68465_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio68465_playlist.json");
		Radio68465_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Acts only while the service plays this list. It sets the title if the view is not yet known
	 * and the time, starts the position poll while playing, and shows play or pause to match.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				String time = position != -1 ? TimeFormatter.format(position)
						: "0:00";
				setTimeText(time);

				boolean isPlaying = audioService.isPlaying();
				if (isPlaying && timeCurrentView != null)
					timeCurrentView.postDelayed(positionUpdater, 1000);
			} else {
				setTimeText("0:00");
			}

			boolean isPlaying = audioService.isPlaying();
			updateControls(isPlaying);
		}
	}

	/**
	 * Pause shows only when the argument is true and the service plays this list; in every other
	 * case play shows and pause is hidden.
	 */
	private void updateControls(boolean rememberKeyboard) {
		boolean playing = rememberKeyboard;
		boolean isPlaying = isPlayingPlaylist();

		playing = playing && isPlaying;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE
					: View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE
					: View.GONE);
	}
}
