/*
 * Runs a radio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloads.
 * Playlists come either straight from resource arrays or through the Radio113699_PlaylistManager
 * service, which hands them back through a static slot and announces the result by local broadcast
 * to PlaylistManagerReceiver. The shared field playlist is handed to the service whenever this
 * screen starts or changes playback, so both can point at the same object and share its current
 * index. onCreate sets up views and asks for a playlist, onStart binds both services and registers
 * the receivers, and onStop saves, unbinds and unregisters. Context-menu group ids pick an
 * operation and item ids carry the track position; CacheSyncTask reconciles cache states in the
 * background.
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
 * Acts as its own click listener for the play, pause, stop, prev, next, shuffle and repeat
 * controls, and as the adapter's listener for row taps and row context menus.
 */
public class Radio113699 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.ContextMenuListener
{

    private final static String logTag = "Radio";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is passed to loadPlaylist as the maximum age on a
     * normal start and from onRestart; onCreate passes 0 instead when the track info dialog was
     * open or being fetched.
     */
    private final static long PLAYLIST_CHECK_AGE_MILLIS = 24 * 60 * 60 * 1000;		// 24 hours

    /**
     * The key for the first fully visible row, kept in the activity's own preferences and read
     * back by restoreListPosition.
     */
    private final static String LIST_INDEX_PREF = "listIndex";
    /**
     * saveListPosition writes the playlist's current index and player state under this key and the
     * next one, next to the list index.
     */
    private final static String CURRENT_TRACK_PREF = "currentTrack";
    private final static String PLAYER_STATE_PREF = "playerState";

    /**
     * The same file name goes into the load, save, expand and download-and-play requests, so all
     * of them deal with one stored playlist.
     */
    private final static String PLAYLIST_FILENAME = "Radio113699_playlist.json";
    /**
     * Given as the name of every expander this screen builds, whether the playlist is expanded by
     * the manager or built directly in onCreate.
     */
    private final static String PLAYLIST_ID = "Radio113699/radio_playlist_17";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private final static int ACTIONS_REQUEST_CODE = 50;

    private static boolean debugMode = true;
    /**
     * Used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound is set by the cache connection callback, while cacheBindRequested is set by
     * onStart as soon as bindService is called; onStop unbinds if either is true.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState while
     * the dialog shows, restored in onCreate, reset to 0 on each new fetch, and applied in
     * onPrepareDialog.
     */
    int		trackInfoScrollY;

    /**
     * These six strings are the content of info dialog 2. fetchTrackInfo or the InfoCallback fills
     * them, onPrepareDialog reads them, and they survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu request until a
     * result arrives, and it is saved as a Parcelable so a fetch in flight is restarted after
     * recreation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The stream URL that last failed a status request. isNewTrackUrl skips it so the dialog opens
     * at once with no stream stats. It is volatile so a write from the task's error callback is
     * seen by whichever thread next reads it.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays need the manager to expand them. It decides whether onStop
     * saves the playlist file and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch not started from a notification. Whichever runs first with both
     * a playlist and a bound service, the player connection or refreshPlaylistView, may start
     * track 0 and then clears it.
     */
    private boolean startPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView		recyclerView;
    protected LinearLayoutManager		layoutManager;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item; showRefreshAction and
     * hideRefreshAction act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call that came before the menu existed, so onCreateOptionsMenu
     * can replay it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 should be shown. It is cleared by the dialog's OK button or cancel,
     * and it is saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader infoDialogTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet set. onCreate fills it once, and it is passed to AppInfo.getAppName for the
     * fallback share text.
     */
    int themeIndex = -1;

    /**
     * The permission flow's pending operation (1 ringtone, 2 notification, 3 alarm) and the track
     * it applies to. -1 in both means nothing is pending; every path that finishes or abandons the
     * flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Replaced from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Start values that applyThemeColors replaces once the theme or toolbar swatch is known.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * onStart binds only when both flags are false, so a bind already requested by playTrack is
     * not doubled. onStop unbinds when either is true and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingRequested = false;

    /**
     * These flags gate both the context-menu entries and their handlers for ringtone, notification
     * sound, alarm sound and share; a disabled operation is neither offered nor carried out.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick; it is the visibility that tick applies to the time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on its thread. It is used to move task
     * results back to the thread that shows dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded in onCreate from the default display.
     */
    private int	displayRotation = -1;
    /**
     * A track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state. -1 means none; once used it goes back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it takes the service, syncs playlists with it and may start playback. On
     * disconnect it only clears serviceBound, so audioService keeps its old reference.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

	   @Override
	   public final void onServiceConnected(ComponentName name, IBinder service) {

		   // The service comes through serviceRef.get(), and the null checks below cover a null
		   // result.
		   ServiceBinder binder = (ServiceBinder) service;

		   audioService = (AudioService) binder.serviceRef.get();
		   serviceBound = true;

		   // Has an effect only when the service is already on this screen's playlist.
		   updateNowPlayingUi();

		   // A service that was paused on this playlist before binding sends no Paused broadcast,
		   // so the blinking time display is started here.
		   if(audioService != null && isCurrentPlaylistPlaying()
				   && audioService.getState() == AudioService.PlaybackState.Paused) {
			   startBlinking();
		   }

		   if(playlist != null && audioService != null) {

			   Playlist servicePlaylist = audioService.getPlaylist();
			   if(servicePlaylist != null && servicePlaylist.size() != 0) {

				   // When both describe the same playlist, this screen adopts the service's object
				   // so the current index moves for both, and the adapter is pointed at it.
				   if(playlist.isSameAs(servicePlaylist)) {
					   // use the service's copy so both share the current index
					   playlist = servicePlaylist;

					   // The same player type value 3 is set wherever this screen gives the
					   // service a playlist or sends a PLAYER_TYPE extra.
					   audioService.playerType = 3;
					   audioService.setAutoPlay(false);

					   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					   if(adapter != null)
						   adapter.setPlaylist(servicePlaylist);
				   }
			   }
			   else {

				   // The service has no playlist or an empty one, so it takes this screen's
				   // playlist.
				   audioService.setPlaylist(playlist);
				   audioService.playerType = 3;
				   audioService.setAutoPlay(false);
			   }

			   // An auto-play index outranks startPlayPending: it plays that track, clears both,
			   // and returns before the pending branch.
			   if(autoPlayTrack >= 0) {

				   playTrack(autoPlayTrack);

				   // We've used these auto-play values, reset them
				   autoPlayTrack = -1;
				   startPlayPending = false;
				   return;
			   }

			   if(startPlayPending) {

				   // Example: service stopped, play track 0; paused on another playlist, play
				   // track 0; paused on this playlist or already playing, leave it. The flag is
				   // cleared either way.
				   if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					   playTrack(0);
				   startPlayPending = false;
			   }
		   }
	   }

	   @Override
	   public final void onServiceDisconnected(ComponentName name) {
		   serviceBound = false;
	   }
	};

	/**
	 * Each connect sets the cache service's index and cache file names before the service is used
	 * for downloads or sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		   @Override
		   public final void onServiceConnected(ComponentName name, IBinder service) {

			   ServiceBinder binder = (ServiceBinder) service;

			   audioCacheService = (AudioCacheService) binder.serviceRef.get();
			   cacheBound = true;

			   audioCacheService.setIndexFile("audio_cache.dat");
			   audioCacheService.setCacheFile("Radio113699_cache.dat");
		   }

		   @Override
		   public final void onServiceDisconnected(ComponentName name) {
			   cacheBound = false;
			   // Only this and the flag are cleared; audioCacheService keeps its reference.
			   infoDialogTask = null;
		   }
		};

    /**
     * Each tick shows or hides the time view by blinkVisible and flips it, so the time flashes
     * while paused. Ticks do nothing until the view has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {

			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Repeats itself every 1000 ms only while the service reports playing, so a pause or stop ends
     * the chain. It updates the seek bar when one is known, and otherwise only the time text.
     */
    private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if(audioService != null) {

				if(seekBar != null) {

					int position = audioService.getPosition();
					// -1 means no position, shown as 0:00.
					if(position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// Posting on the seek bar or on the time view is what keeps the chain alive;
					// removeCallbacks on the time view in onStop and updateNowPlayingUi is what
					// ends it.
					if(audioService.isPlaying())
						seekBar.postDelayed(Radio113699.this.progressUpdater, 1000L);
					return;
				}

				int position = audioService.getPosition();
				if(position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				if(audioService.isPlaying())
					currentTimeView.postDelayed(Radio113699.this.progressUpdater, 1000L);
			}
		}
	};

    private static String getEventName() {
    	// Example: logTag "Radio" gives "radio_event".
    	return logTag.toLowerCase() + "_event";
    }

    /**
     * textColor -1 means take the text color from the toolbar_theme attribute; if the theme has
     * none, the stored color stays. The accent color starts as the text color and is replaced by
     * the themed accent when a theme exists. The text color then tints the play, pause and stop
     * icons and colors the title and time text.
     */
    private void applyThemeColors(int textColor) {

    	if(textColor == -1) {

    		int paletteType = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    		if(paletteType != 0) {
    			textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, paletteType));
    			this.textColor = textColor;
    		}
    	}
    	else
    		this.textColor = textColor;

    	// Without a toolbar theme the accent simply equals the text color.
    	this.accentColor = this.textColor;

		int paletteType = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(paletteType != 0)
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, paletteType), this.textColor);

		ImageView button = (ImageView) findViewById(R.id.play);
		if(button != null)
			button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.pause);
		if(button != null)
			button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(this.textColor);
		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(this.textColor);

		button = (ImageView) findViewById(R.id.stop);
		if(button != null)
			button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    	// A toolbar color of -1 leaves the controls' background as it was. The text color goes on
    	// unchanged, so -1 there also means derive it from the theme.
    	if (toolbarColor != -1) {
    		this.toolbarColor = toolbarColor;
    		LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
    		if(musicControls != null)
    			musicControls.setBackgroundColor(this.toolbarColor);
    	}
		this.applyThemeColors(textColor);
    }

    /**
     * Example: title "Song", album "Album", no artist, year "1999" gives "Song (Album, 1999)".
     * With no title, the URL alone is used. When the item has a URL, it is added after a space.
     * Non-empty text is wrapped in the listening_to string; empty text is returned as is.
     */
    private String buildNowPlayingText(AudioItem item) {
    	String trackText = "";

        if(item != null) {

        	String title = item.title;
        	if(title != null && title.length() > 0) {

        		String album = item.album;
        		String artist = item.artist;
        		String year = item.year;

        		boolean haveAlbum = (album != null && album.length() > 0);
        		boolean haveArtist = (artist != null && artist.length() > 0);
        		boolean haveYear = (year != null && year.length() > 0);
        		// With no album, artist and year are joined: "Song", artist "Band", year "1999"
        		// gives "Song (Band, 1999)". With only a year: "Song (1999)".
        		if (haveAlbum || haveArtist || haveYear) {
        			trackText = title + " (";
        			if (haveAlbum) {
        				trackText += album;
        				if (haveArtist) {
        					trackText += ", " + artist;
        				}
        				if (haveYear)
        					trackText += ", " + year;
        			} else if (haveArtist) {
        				trackText += artist;
        				if (haveYear)
        					trackText += ", " + year;
        			} else if (haveYear)
        				trackText += year;
        			trackText += ")";
        		} else
        			trackText = title;

        		if(item.isRemote()) {

        			if(trackText.length() > 0)
        				trackText += " ";
        			trackText += item.uri;
        		}
        	}
        	else {
        		String url = item.uri;
        		if(url != null && url.length() > 0)
        			trackText = item.uri;
        	}
        }

		// An empty result lets callers fall back to a text built from the app name.
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * The playlist goes to the manager through its static slot, which must be filled before the
     * SAVE service request starts.
     */
    private void savePlaylistFile() {

    	final Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.action.SAVE", null,
    	        this, Radio113699_PlaylistManager.class);

    	intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    	Radio113699_PlaylistManager.setCurrentPlaylist(this.playlist);
    	startService(intent);
    }

	/**
	 * Registered and unregistered together with the other receivers in onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// results are not handled here
			if("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Loaded and expanded lists both get the saved repeat mode and the current shuffle mode. Only
	 * a loaded list is saved here, because the expand request already asks the manager to save
	 * after expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * The "playing" checks are made before this.playlist is replaced, so they compare the
		 * service with the list being replaced. They are true when the service has no playlist or
		 * holds the same one.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if("com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// A stored value that is not a RepeatMode name makes valueOf throw. With nothing
				// stored the mode is OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list comes back through the manager's static slot, not through the
				// broadcast intent.
				Playlist loaded = Radio113699_PlaylistManager.getCurrentPlaylist();
				if(loaded != null) {
					Radio113699.this.playlist = loaded;

					Radio113699.this.playlist.repeatMode = repeatMode;
					Radio113699.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Radio113699.this.playlist);

					refreshPlaylistView();

					// Saves the loaded list with the repeat and shuffle modes applied above.
					savePlaylistFile();

					if (playing) {
						Radio113699.this.audioService.setPlaylist(Radio113699.this.playlist);
						Radio113699.this.audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// As in the player connection, a paused service gets no fresh Paused
					// broadcast, so the blink is started here.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if("com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No stored playlist could be used, so it is rebuilt from the resource arrays; a
				// PLAYLIST_EXPANDED broadcast follows.
				expandPlaylist();

			}
			else if("com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expanded = Radio113699_PlaylistManager.getCurrentPlaylist();
				if(expanded != null) {

					Radio113699.this.playlist = expanded;

					Radio113699.this.playlist.repeatMode = repeatMode;
					Radio113699.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Radio113699.this.playlist);

					refreshPlaylistView();

					if (playing) {
						Radio113699.this.audioService.setPlaylist(Radio113699.this.playlist);
						Radio113699.this.audioService.playerType = 3;
					}
				}

				// The refresh spinner is collapsed even when no expanded list was returned.
				hideRefreshAction();

			}
			else if("com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.broadcast.ERROR".equals(action)) {

				String status = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
				if(status != null) {
					// A status string that is not a PlaylistStatus name makes valueOf throw. Only
					// ERROR_EXPANDING has an effect, collapsing the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch(playlistStatus) {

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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this screen's playlist, so
			// another playlist's playback never changes these controls.
			if (!isCurrentPlaylistPlaying())
				return;

			if("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
				intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);

				switch(AudioService.PlaybackState.valueOf(state)) {

				// Preparing shows the service's title, switches to the pause button, ends any
				// blink and resets the progress to zero.
				case Preparing:
					if(audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayButtons(true);

					stopBlinking();

					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					resetProgress();

					updatePlayButtons(false);

					stopBlinking();

					// A stop clears the title unless it already shows the no_track text.
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

					break;

				case Playing:
					updateNowPlayingUi();
					updatePlayButtons(true);

					stopBlinking();

					break;

				case Paused:
					updatePlayButtons(false);

					startBlinking();

					break;

				default:
					break;
				}

				// Every state change redraws all rows, so per-row state icons follow the player.
				RecyclerView.Adapter adapter = Radio113699.this.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {

				if(seekBar != null) {

					// The position comes from the SEEK_POSITION extra, 0 when absent.
					int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {

					int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// An empty or missing text shows no_track. A real text is replaced by "" when the
				// service is stopped and the title is not no_track, so a stopped player does not
				// keep a stale title.
				String trackName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
				if(trackName == null || trackName.length() == 0)
					trackName = getString(R.string.no_track);
				else if(audioService != null
				&& audioService.getState() == AudioService.PlaybackState.Stopped
				&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				  trackName = "";

				setTrackTitle(trackName);
			}
			else if(!"com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * The request code is both the operation (1 ringtone, 2 notification, 3 alarm) and the
	 * permission request code. Without WRITE_EXTERNAL_STORAGE it either explains first or asks at
	 * once, and the answer resumes in onRequestPermissionsResult. With the permission granted it
	 * acts now and clears the pending state.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {

		this.pendingRequestCode = requestCode;
		this.pendingTrackPosition = trackIndex;

	    if (ContextCompat.checkSelfPermission(this,
	            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

		    	// The OK and Cancel buttons share one listener. Only the positive button requests
		    	// the permission; Cancel, like a back-press cancel, clears the pending request.
		    	showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

		    		  @Override
		    		  public final void onClick(DialogInterface dialog, int which) {

		    			  if (which == DialogInterface.BUTTON_POSITIVE) {
		   	    				// Uses the saved pendingRequestCode, so onRequestPermissionsResult
		   	    				// receives the operation code 1, 2 or 3.
		   	    				ActivityCompat.requestPermissions(Radio113699.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestCode);
		   	    				return;
		    			  }

		    			  Radio113699.this.pendingRequestCode = -1;
		    			  Radio113699.this.pendingTrackPosition = -1;
		    	      }
		    	    },
		    	    new DialogInterface.OnCancelListener() {
					  @Override
					  public final void onCancel(DialogInterface dialog) {
		    			  Radio113699.this.pendingRequestCode = -1;
		    			  Radio113699.this.pendingTrackPosition = -1;
	    	      }
		    	    });
		    	return;
	        }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
	    }

    	// Codes other than 1 to 3 do nothing but still clear the pending state.
    	switch(requestCode) {
    	case 1:
    		setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
	    	break;
    	case 2:
    		setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    	break;
		case 3:
    		setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
	    	break;
		default:
			break;
    	}

    	this.pendingRequestCode = -1;
    	this.pendingTrackPosition = -1;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for the ringtone type only, telephony available. The first failure shows a toast
	 * and stops. Otherwise the item, the playlist folder and the type go to SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if(isExternalStorageMounted() == false) {
			// getRingtoneTypeLabel throws for any type but the three RingtoneManager constants,
			// and every caller passes one of those.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		Playlist activePlaylist = this.playlist;
		if (activePlaylist != null) {

			// An out-of-range index becomes null, reported below as "could not get selected item".
			AudioItem selectedItem = activePlaylist.isValidIndex(trackIndex) ? activePlaylist.getItem(trackIndex) : null;
			if(selectedItem != null) {

				if (selectedItem.type.isStream()) {

					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", selectedItem);
				setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);

				setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

				startService(setRingtoneIntent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the pending request, then asks to open the system write-settings screen for this
	 * package. The return lands in onActivityResult under ACTIONS_REQUEST_CODE, which rechecks the
	 * permission and resumes through setRingtoneWithPermission. Declining or cancelling clears the
	 * pending state.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackPosition = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {

				if (which == DialogInterface.BUTTON_POSITIVE) {

					Intent ringtonePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					ringtonePermissionIntent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
					startActivityForResult(ringtonePermissionIntent, ACTIONS_REQUEST_CODE);
					return;
				}

				Radio113699.this.pendingRequestCode = -1;
				Radio113699.this.pendingTrackPosition = -1;
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Radio113699.this.pendingRequestCode = -1;
				Radio113699.this.pendingTrackPosition = -1;
			}
		});
	}

	/**
	 * The one click listener serves both buttons, so it must test which button was pressed.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener radioListener, DialogInterface.OnCancelListener onCancelListener) {

		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, radioListener)
		.setNegativeButton(android.R.string.cancel, radioListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

	private String getRingtoneTypeLabel(int ringtoneType) {

		String typeLabel = null;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel =  getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel =  getString(R.string.alarm_sound);
				break;
			// Any other type throws IllegalArgumentException rather than returning a null label.
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeLabel;
	}

	private static boolean isExternalStorageMounted() {

		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

    private void showToast(String format) {

 	   // Null or empty text shows nothing. The single Toast is reused, so a new message replaces
 	   // the shown one instead of stacking another.
 	   if(format != null && format.length() > 0) {
 		   if(toast == null)
 			   toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
 		   if(toast != null) {
 			   toast.setText(format);
 			   toast.show();
 		   }
 	   }
    }

    private boolean isNewTrackUrl(String url) {
 	   // False for null and for the URL that last failed, which makes onPrepareDialog skip the
 	   // status request and show the dialog without stream stats.
 	   return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Clears the fetch state at once, then on the handler's thread closes progress dialog 3,
     * builds the title and stream statistics, stores them in the trackInfo fields and opens dialog
     * 2. A null info or StreamInfo.empty() both give the item's title with no stats section.
     */
    private void fetchTrackInfo(final AudioItem item, final StreamInfo info) {

    	trackInfoTask = null;
    	trackInfoItem = null;

    	if(handler != null) {

    		handler.post(new Runnable() {
    			@Override
    			public final void run() {

                    removeDialog(3);

    				String metaTitle = null;
    				String metaShoutcast = null;

    				boolean haveStreamInfo = (info != null && info != StreamInfo.empty());

    				if(haveStreamInfo) {

    					String separator = System.getProperty("line.separator");
    					boolean haveDescription = info.getSongTitle().length() > 0;

    					// Example: title "Station" and song title "Tune" give "Station", two line
    					// separators, then "Tune". An empty song title leaves just "Station".
    					metaTitle = haveDescription ? item.title + separator + separator + info.getSongTitle(): item.title;

    					StringBuilder builder = new StringBuilder();

    					// A non-zero status is shown as online, zero as offline, followed by
    					// listener counts and bitrate, one per line.
    					builder
    						.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
    						.append(separator)
    						.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
    						.append(separator)
    						.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
    						.append(separator)
    						.append(getString(R.string.metadata_max_listeners, info.maxListeners))
    						.append(separator)
    						.append(getString(R.string.metadata_bitrate, info.bitrate));

    					metaShoutcast = builder.toString();
    				}
    				else {

    					metaTitle = item.title;
    					metaShoutcast = "";
    				}

    				trackInfoTitle = metaTitle;
    				trackInfoShoutcast = metaShoutcast;
    				// A stream has no artist, album or year, so those sections are hidden by
    				// onPrepareDialog.
    				trackInfoArtist = "";
    				trackInfoAlbum = "";
    				trackInfoYear = "";
    				trackInfoDescription = item.description;
    				trackInfoScrollY = 0;

    				showingTrackInfo = true;
    				showDialog(2);

    				isNewTrackUrl(item.uri);
    			}
    		});
    	}
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, which may be the same object,
     * then stores it under PLAYLIST_MODE, the key getShuffleMode reads first. A null or empty
     * message means no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

 	   if(playlist != null)
 		   playlist.shuffleMode = mode;

 	   Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

 	   if(servicePlaylist != null)
 		   servicePlaylist.shuffleMode = mode;

 	   SharedPreferences prefs = getAudioPrefs();
 	   if(prefs != null) {
 	 	   SharedPreferences.Editor editor = prefs.edit();
 	 	   if(editor != null) {
     		   editor.putString("PLAYLIST_MODE", mode.name());

     		   // commit writes at once, so a getShuffleMode call right after sees the new value.
     		   editor.commit();
 	 	   }
 	   }

 	   if(message != null && message.length() > 0)
 		   showToast(message);
    }

    /**
     * The service gets the mode through its own setter, and it is stored under REPEAT_MODE, the
     * key read when a loaded or expanded playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

 	   if(audioService != null)
 		   audioService.setRepeatMode(mode);

		if(playlist != null)
			playlist.repeatMode = mode;

 	   SharedPreferences prefs = getAudioPrefs();
 	   if(prefs != null) {
 	 	   SharedPreferences.Editor editor = prefs.edit();
 	 	   if(editor != null) {
     		   editor.putString("REPEAT_MODE", mode.name());

     		   editor.commit();
 	 	   }
 	   }

 	   if(message != null && message.length() > 0)
 		  showToast(message);
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {

    	if (this.refreshMenuItem != null) {
    		MenuItemCompat.expandActionView(this.refreshMenuItem);
    		this.startProgressWhenReady = false;
    	}
    	else
			this.startProgressWhenReady = true;
    }

    private void hideRefreshAction() {

     	if(this.refreshMenuItem != null)
     		MenuItemCompat.collapseActionView(this.refreshMenuItem);

    	// Clearing the flag stops a later menu creation from expanding the spinner again.
    	this.startProgressWhenReady = false;
    }

    /**
     * The view reference is looked up lazily. playTrack and onStop null it, so the next call finds
     * the current view again.
     */
    private void setTrackTitle(String trackText) {

   	 statusText = trackText;

   	 if(this.trackTitleView == null)
	   	 this.trackTitleView = (TextView) findViewById(R.id.track_title);
   	 if(this.trackTitleView != null)
   		 this.trackTitleView.setText(trackText);
    }

    private void setTimeText(String timeText) {

	   	 if(this.currentTimeView == null)
	   		 this.currentTimeView = (TextView) findViewById(R.id.time_current);
	   	 if(this.currentTimeView != null)
	   		 this.currentTimeView.setText(timeText);
    }

    /**
     * The order is the stored PLAYLIST_MODE, then this screen's playlist, then the service, then
     * SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {

    	Playlist.ShuffleMode shuffleMode = null;

    	SharedPreferences prefs = getAudioPrefs();
    	String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    	if(savedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);

    	if(shuffleMode == null) {
    		if(playlist != null) {
    			// copy from current playlist
    			shuffleMode = playlist.shuffleMode;
    		}
    		else if(audioService != null) {
    			// copy from service player
    			shuffleMode = audioService.getShuffleMode();
    		}
    		else
    			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    	}

    	return shuffleMode;
    }

    private void updatePlayButtons(boolean playing) {

    	// The pause button shows only when playing and the service holds this playlist. Example:
    	// the service playing another playlist leaves the play button visible here.
    	boolean disable = playing && isCurrentPlaylistPlaying() ;

    	if(this.playButton == null)
	    	this.playButton = (ImageButton) findViewById(R.id.play);
   		if(this.playButton != null)
   			if(disable)
   				this.playButton.setVisibility(View.GONE);
   			else
   				this.playButton.setVisibility(View.VISIBLE);
   		if(this.pauseButton == null)
	    	this.pauseButton = (ImageButton) findViewById(R.id.pause);
   		if(this.pauseButton != null) {
   			if(disable)
   				this.pauseButton.setVisibility(View.VISIBLE);
   			else
   				this.pauseButton.setVisibility(View.GONE);
   		}
    }

    private boolean isCurrentPlaylistPlaying() {

    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlinking() {

    	// Only acts when the time view has been found; it forces the view visible so a blink does
    	// not leave it hidden.
    	if(blinker != null && currentTimeView != null) {
    		blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    private void startBlinking() {

    	if(blinker != null)
    		blinker.start();
    }

    private void resetProgress() {

    	if(seekBar == null)
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if(seekBar != null)
    		seekBar.setProgress(0);

    	setTimeText("0:00");
    }

    private boolean cachedFileExists(String path) {

    	// The cache name is mapped to a path by the cache service. False when the service is
    	// unbound or the name is null or empty.
    	return audioCacheService != null && path != null && path.length() > 0
    			&& new File(audioCacheService.getFilePath(path)).exists();
    }

    // Brings the service's playlist in line with a newly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist) {

    	if(audioService != null && newPlaylist != null) {

    		Playlist servicePlaylist = audioService.getPlaylist();
    		if(servicePlaylist != null) {
    			Playlist.prepare();

    			// Runs when the service's playlist no longer matches the new one. A playlist of
    			// another identity stays in the service: the return skips the hand-over at the end
    			// of this method.
    			if (!servicePlaylist.matches(this.playlist)) {

    				if (!servicePlaylist.isSameAs(newPlaylist))
    					return;

    				// The service's index is kept unless it is -1 or no longer points at the item
    				// the service is playing. Then the playing item is searched in the new list,
    				// first by equality and then by URI. Example: service index 4 but the playing
    				// item is now at 6 gives 6. An item not found, or an invalid index, leaves the
    				// new list's index unchanged.
    				int position = servicePlaylist.getCurrentIndex();

    				if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {

    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						position = newPlaylist.indexOf(currentItem);
    						if (position == -1) {
    							position = newPlaylist.indexOfUri(currentItem.uri);
    						}
    					} else
    						position = -1;
    				}
    				if (newPlaylist.isValidIndex(position))
    					newPlaylist.setCurrentIndex(position);
    			}

    			// make sure playlist state matches
    			newPlaylist.playerState = audioService.getState();
    		}
    		// The service gets the new list, whether or not it already had a playlist.
    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = 3;
    	}
    }

	@Override
	public final void onTrackClick(int trackPosition) {

		// Negative positions, such as a row with no valid adapter position, are ignored.
		if(trackPosition < 0)
			return;

		playTrack(trackPosition);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio113699");
	}

	/**
	 * Each entry's group id picks the operation and its item id is the track position;
	 * onContextItemSelected decodes both. Download, queue, cancel, priority and delete are offered
	 * only for items that are not streams.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackPosition) {

		if(this.playlist != null && this.playlist.isValidIndex(trackPosition)) {

			AudioItem item = this.playlist.getItem(trackPosition);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs telephony, since a ringtone is refused without a
			// phone.
			if(this.ringtoneEnabled && isPhoneAvailable())
				menu.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone);
			if(this.notificationSoundEnabled)
				menu.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
			if(this.alarmSoundEnabled)
				menu.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
			if(this.shareEnabled)
				menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
			if(item != null && !item.type.isStream()) {
				menu.add(11, trackPosition, 0, R.string.audio_context_menu_download);
				menu.add(12, trackPosition, 0, R.string.audio_context_menu_queue_download);
				menu.add(13, trackPosition, 0, R.string.audio_context_menu_cancel_download);
				menu.add(18, trackPosition, 0, R.string.audio_context_menu_cache_priority);
				menu.add(19, trackPosition, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is on, the share item is always shown in the bar with the share icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {

			MenuItem shareAction = menu.findItem(R.id.share);
			if(shareAction != null) {

				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {

			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed starts now.
		if (this.needRefreshAction) {

			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.startProgressWhenReady)
				showRefreshAction();
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

		case R.id.goto_current_track:

				// Always shows the no_current_track toast, whatever is playing.
				Toast.makeText(Radio113699.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

		case R.id.refresh:
			// The scroll position is saved first so restoreListPosition can return to it after the
			// rebuilt list arrives.
			saveListPosition();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio113699");
			handled = true;
			break;

		// The repeat items count as handled only when a playlist exists; otherwise the superclass
		// gets the item.
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
			{
				String trackText = "";

				// Share text comes from the service when it has a track: "listening to" plus its
				// title unless that is no_track, plus the URI for remote items. Without a service
				// track it is built from the playlist's current item, and an empty result falls
				// back to the app name.
				if(audioService != null && audioService.hasTrack()) {

					String trackTitle = audioService.getTrackTitle();
					if(trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)))
						trackText = getString(R.string.listening_to, trackTitle);

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(trackText.length() > 0)
							trackText += " ";

						trackText += currentItem.uri;
					}
				}
				else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {

					trackText = buildNowPlayingText(this.playlist.getCurrentItem());
				}

				if(trackText.length() == 0)
					trackText = getString(R.string.listening_to, AppInfo.getAppName(this, Radio113699.this.themeIndex));

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(sendIntent);

				handled = true;
				break;
			}

		// The shuffle items leave handled false, so super.onOptionsItemSelected also runs for
		// them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
	    		            this, audioService.getClass());

					startService(stopIntent);
				}
				handled = true;
				break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(this.trackInfoItem != null)
    		outState.putParcelable("GettingTrackInfo", this.trackInfoItem);

		// The key is read back under the same name in onCreate.
		outState.putString("LastBad7Html", this.lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored offset stays.
		if(this.showingTrackInfo && this.trackInfoView != null) {

			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {

				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		// The spinner flag and the expandable flags are saved so a recreated screen shows the same
		// refresh state without asking the manager again.
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Radio113699_activity_title);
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
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {

			switch(v.getId()) {
			case R.id.play:
				if(audioService != null) {

					// Pressing play hands this playlist to the service first, then starts from the
					// playlist's current index, or 0 without a playlist.
					audioService.setPlaylist(this.playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null,
				            this, audioService.getClass());

					playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
			    	playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio113699");
				}
				break;

			case R.id.pause:
				if(audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
			            this, audioService.getClass());

					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if(audioService != null) {

					Intent stopIntent = new Intent(audioService.getStopAction(), null,
				            this, audioService.getClass());

					startService(stopIntent);
				}
				break;

			case R.id.prev:
				// When the service holds this playlist, prev and next go to the service as rewind
				// and skip. Otherwise only the local current index moves and rows are redrawn;
				// nothing starts playing.
				if (isCurrentPlaylistPlaying()) {

					Intent prevIntent = new Intent(audioService.getRewindAction(), null,
				            this, audioService.getClass());

					startService(prevIntent);
				}
				else if(this.playlist != null) {

					this.playlist.previous();

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isCurrentPlaylistPlaying()) {

					Intent nextIntent = new Intent(audioService.getSkipAction(), null,
				            this, audioService.getClass());

					startService(nextIntent);
				}
				else if(this.playlist != null) {

					this.playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, so a stored mode
				// wins over the playlist's own field.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;

			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; without a playlist it starts from
				// OFF, so the first press gives ONE_TRACK.
				switch(this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {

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

		// The item id is the track position set in onCreateTrackContextMenu; -1 is passed to the
		// superclass.
		int trackPosition = item.getItemId();

		if(trackPosition == -1)
			return super.onContextItemSelected(item);

		int operation = item.getGroupId();

		Intent intent;

		switch(operation) {

		// Group 6 stores the item and shows progress dialog 3; onPrepareDialog starts the info
		// fetch for it.
		case 6:
			if(this.playlist != null) {
				AudioItem trackItem = this.playlist.getItem(trackPosition);
				if(trackItem != null) {

					this.trackInfoItem = trackItem;
					showDialog(3);
				}
			}
			break;

		case 1:
			if(this.ringtoneEnabled) {
				// Write-settings access is secured first. Only then does setRingtoneWithPermission
				// check storage permission, so up to two prompts may come before the sound is set.
				if(canWriteSettings())
					setRingtoneWithPermission(1, trackPosition);
				else
					requestWriteSettingsPermission(1, trackPosition);
			}
			break;

		case 2:
			if(this.notificationSoundEnabled) {
				if(canWriteSettings())
					setRingtoneWithPermission(2, trackPosition);
				else
					requestWriteSettingsPermission(2, trackPosition);
			}
			break;

		case 3:
			if(this.alarmSoundEnabled) {
				if(canWriteSettings())
					setRingtoneWithPermission(3, trackPosition);
				else
					requestWriteSettingsPermission(3, trackPosition);
			}
			break;

		case 4:
			if(this.shareEnabled) {

				intent = null;
				if(this.playlist != null) {
					AudioItem shareItem = this.playlist.getItem(trackPosition);
					if(shareItem != null) {

						String trackText = buildNowPlayingText(shareItem);
						if(trackText.length() == 0)
							trackText = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if(intent != null)
					startActivity(intent);
			}
			break;

		// Download and play: it builds a PLAY intent for this track and playlist, wraps it in a
		// PendingIntent, and gives it to the cache service with the download. If the cache service
		// is unbound, it goes in a DOWNLOAD request's AUTOPLAY_INTENT extra. The PLAY intent also
		// carries a PendingIntent for loading the stored playlist.
		case 11:
			if(this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(trackPosition);
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {

					// Each PendingIntent gets its own request code from RequestCodes.next(), so
					// the play and load PendingIntents stay distinct.
					int requestCode = RequestCodes.next();

					Playlist currentPlaylist = this.playlist;
					String itemTitle = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null,
				            this, AudioService.class);

					playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackPosition);
		        	playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
		        	if(currentPlaylist != null)
		        		playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentPlaylist.id);

		        	playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio113699_PlaylistManager.getActionPrefix());

					if(itemTitle != null && !itemTitle.isEmpty())
						playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", itemTitle);

				    Intent loadIntent = Radio113699_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);

				    playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
				    		PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

				    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				    if(pendingIntent != null) {

						if(this.audioCacheService != null)
							this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						else {

							intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio113699");
				    }
				    else
				    	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case 12:
			if(this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(trackPosition);
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {

					// Queue without playing: the bound service is called directly, otherwise a
					// DOWNLOAD request with AUTOPLAY false is started.
					if(this.audioCacheService == null) {

						intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);

						startService(intent);
					}
					else
						this.audioCacheService.queueDownload(audioItem.uri);
				}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; without it nothing happens.
			if(this.playlist != null && this.audioCacheService != null) {
				AudioItem audioItem = this.playlist.getItem(trackPosition);
				if(audioItem != null)
					this.audioCacheService.cancelDownload(audioItem.uri);
			}
			break;

		case 14:
		case 15:
			playTrack(trackPosition);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio113699");
			break;

		// Pause and stop are sent only when the service holds this playlist and the track is
		// playable.
		case 16:
			if(this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(trackPosition)) {

				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);

				startService(new Intent(this.audioService.getPauseAction(), null,
			            this, this.audioService.getClass()));
			}
			break;

		case 17:
			if(this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(trackPosition)) {

				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);

				startService(new Intent(this.audioService.getStopAction(), null,
			            this, this.audioService.getClass()));
			}
			break;

		// Sets the track's cache priority to 0. If this playlist is playing and the track is
		// playable, playback stops first; rows are redrawn only when something changed.
		case 18:
			if(this.audioService != null && this.playlist != null) {

				boolean changed = false;

				if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(trackPosition)) {

					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);

					this.audioService.stop();

					if(this.audioCacheService != null)
						this.audioCacheService.setPriority(this.playlist.getUri(trackPosition), 0);
					changed = true;
				}
				else if(this.audioCacheService != null) {
					this.audioCacheService.setPriority(this.playlist.getUri(trackPosition), 0);
					changed = true;
				}

				if(changed) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		// Deletes the cached file through the bound service, or through a DELETE service request
		// when unbound.
		case 19:
			if(this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(trackPosition);
				if(audioItem != null) {

					if(this.audioCacheService == null) {

						intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);

						startService(intent);
					}
					else
						this.audioCacheService.delete(audioItem.uri);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private SharedPreferences getAudioPrefs() {

		// A preferences file separate from getPreferences; it holds REPEAT_MODE and PLAYLIST_MODE.
		return this.getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The current index is set before the service gets the playlist, so a shared object already
	 * points at the track. Nothing is played unless the adapter yields an item at that position
	 * and the service exists.
	 */
	private void playTrack(int trackPosition)
	{
		if(this.playlist != null)
			this.playlist.setCurrentIndex(trackPosition);

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackPosition) : null;

		if(item != null && this.audioService != null) {

			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);

			Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
		            this, this.audioService.getClass());

			playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackPosition);

			startService(playIntent);

	        // Dropping the cached view makes the next setTrackTitle find it again and lets
	        // updateNowPlayingUi set the title.
	        this.trackTitleView = null;

	        // When not bound yet, it binds with the play intent and returns; the connection
	        // callback then updates the UI.
	        if(!serviceBound) {

	        	serviceBindingRequested = true;
	            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
	            return;
	        }

	        updateNowPlayingUi();
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is set only when the view
	 * reference was dropped. The progress chain is restarted by removing any pending run first, so
	 * only one chain ticks.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if(audioService.hasTrack()) {

				if (trackTitleView == null)
					setTrackTitle(audioService.getTrackTitle());

				int position = audioService.getPosition();

				String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(timeText);

				if(audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {

				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reports back by broadcast: PLAYLIST_LOADED with the list in its static slot, or
	 * PLAYLIST_NOT_LOADED, which makes this screen expand.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent playlistIntent = new Intent("com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.action.LOAD", null,
		        this, Radio113699_PlaylistManager.class);

		playlistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * Expand playlist from arrays in the resources.
	 */
	private void expandPlaylist()
	{
		Intent playlistIntent = new Intent("com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.action.EXPAND", null,
		        getApplicationContext(), Radio113699_PlaylistManager.class);

		// The expander's result is placed in the manager's static slot before the service starts,
		// and the manager expands the resource arrays named below. Repeat is OFF here, but the
		// receiver applies the saved repeat mode when the list comes back.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = PLAYLIST_ID;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;

		expander.ownerClassName = getClass().getName();

		Radio113699_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113699_track_files);
		playlistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113699_track_titles);
		playlistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113699_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113699_track_types);
		playlistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves after expanding, which is why the receiver does not save an expanded
		// list.
		playlistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and later only swaps the playlist, then scrolls to the
	 * saved row and restarts the cache sync. It then repeats the player connection's start logic,
	 * since the playlist may arrive after the service binds.
	 */
	private void refreshPlaylistView()
	{
		final RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio113699));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(this.playlist);
		}

		restoreListPosition();

		// A running sync is cancelled so only one task reconciles the current list.
		if(this.cacheSyncTask != null) this.cacheSyncTask.cancel(true);
		this.cacheSyncTask = new CacheSyncTask();
		this.cacheSyncTask.radio = this;
		this.cacheSyncTask.execute();

		if (this.playlist != null && this.audioService != null) {

			if(this.autoPlayTrack >= 0) {

				boolean playlistMatch = this.playlist.isSameAs(this.audioService.getPlaylist());

				// Example: with auto-play index 3, a stopped service, or one paused on another
				// playlist, plays track 3; otherwise it is left alone. The index is cleared either
				// way.
				if(this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatch))
					playTrack(this.autoPlayTrack);

				// We've used these auto-play values, reset them
				this.autoPlayTrack = -1;
			}
			else {

				if(!this.startPlayPending)
					return;

				boolean playlistMatch = this.playlist.isSameAs(this.audioService.getPlaylist());

				if(this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatch))
					playTrack(0);
			}

			// Reached after either branch, so an auto-play also clears startPlayPending, as in the
			// connection callback.
			this.startPlayPending = false;
		}
	}

	private void restoreListPosition() {

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
			if(this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition() {

		if(this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1, when no row is fully visible, is stored as 0.
			if(firstVisible == -1)
				firstVisible = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt(LIST_INDEX_PREF, firstVisible);
					if(this.playlist != null) {
						editor.putString(PLAYER_STATE_PREF, this.playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_PREF, this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {

		// Before Android M the write-settings check does not apply, so it is treated as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneAvailable() {
	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// No TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == ACTIONS_REQUEST_CODE) {

			if(canWriteSettings()) {
				// Resumes only when both pending values are set; setRingtoneWithPermission may
				// then still ask for storage permission.
				if(this.pendingRequestCode != -1 && this.pendingTrackPosition != -1)
				   setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackPosition);
			}
			else {
			  this.pendingRequestCode = -1;
			  this.pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

        // The request code is the operation. The first result must be GRANTED to set the sound; a
        // denial does nothing.
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                	setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                	setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                	setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        		break;
        }

	    // Cleared after every result, including codes handled by the superclass.
	    this.pendingRequestCode = -1;
	    this.pendingTrackPosition = -1;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio113699_activity_title);

		// The controls layout is inflated into the stub before any lookups, so the play, pause and
		// stop buttons can be found and wired.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if(this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if(this.playButton != null)
			this.playButton.setOnClickListener(this);
		if(this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if(this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		if(this.stopButton == null)
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		if(this.stopButton != null)
			this.stopButton.setOnClickListener(this);

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if(this.themeIndex == -1)
			this.themeIndex = AppInfo.getAccentColor(this);

		// True when the info dialog was showing or a fetch was in flight at save time; in that
		// case the playlist load passes a max age of 0.
		boolean gettingTrackInfo;
		if(savedInstanceState != null) {

			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.trackInfoItem != null)
				gettingTrackInfo = true;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown before any service data arrives.
			if(this.statusText != null)
				setTrackTitle(this.statusText);

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;

		Intent intent = getIntent();
		boolean fromNotification;
		if(intent != null) {
			// The auto-play extra is honoured only on a fresh creation, so recreation does not
			// replay it.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;

		this.startPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is already loading or expanding, no second request is made; a fresh
		// start recomputes the flags and shows the spinner if it is expanding.
		if(!Radio113699_PlaylistManager.isLoadingOrExpanding(this)) {

			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio113699_track_types, R.array.Radio113699_track_files);
			// An expandable playlist is loaded through the manager, and the result comes back by
			// broadcast. Otherwise the list is built here from the resource arrays and shown at
			// once.
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? PLAYLIST_CHECK_AGE_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = PLAYLIST_ID;
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio113699_track_files,
						R.array.Radio113699_track_titles, R.array.Radio113699_track_descriptions,
						R.array.Radio113699_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				this.playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			if(savedInstanceState == null)
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio113699_track_types, R.array.Radio113699_track_files);

			if(Radio113699_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ContentAds.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			this.displayRotation = display.getRotation();

		// -1 derives the text color from the toolbar theme until a swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the info dialog, built around an inflated view kept in trackInfoView; dialog 3
	 * is the indeterminate progress dialog. The managed-dialog mechanism caches both, and
	 * onPrepareDialog fills or starts them on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch(id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;

		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes dialog 3, so the
				// next request builds it fresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ContentAds.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// The scroll position is saved on every pause, so it is kept even when the screen is not
		// stopped.
		super.onPause();
		saveListPosition();
		this.retainingConfig = false;
	}

	private void showSection(String text, View heading, View line, TextView textView) {
	}

	/**
	 * For dialog 2 each section is shown only when its text is non-empty, and the scroll offset is
	 * restored after layout. For dialog 3 the fetch is chosen by item type: streams use a status
	 * request, assets read the file's metadata, and other items a URL info task. Each ends by
	 * showing dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if(id == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {

				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: getString(R.string.track_has_no_title));

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio113699.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3) {

			final AudioItem item = this.trackInfoItem;
			if(item != null) {

				if(item.type.isStream()) {

					// A stream URL that failed before skips the network and opens the dialog at
					// once with no stats.
					if(isNewTrackUrl(item.uri)) {

						this.trackInfoItem = item;
						StreamStatusTask streamTask = new StreamStatusTask(new StreamStatusTask.DownloadListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								fetchTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Only the failed URL is recorded here.
								lastBadUrl = url;
							}
						});
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}

					fetchTrackInfo(item, StreamInfo.empty());
					return;
				}

				this.trackInfoItem = item;
				// Moves the result to the handler's thread, closes the progress dialog, fills
				// title, album, artist, year and description, and opens dialog 2. A null info
				// hides the album, artist and year sections.
				InfoCallback listener = new InfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {

						trackInfoTask = null;
						trackInfoItem = null;

						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {

									removeDialog(3);

									trackInfoTitle = item.title;
									trackInfoAlbum = info != null ? info.album : null;
									trackInfoArtist = info != null ? info.artist : null;
									trackInfoYear = info != null ? info.year : null;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				if(item.isAsset()) {

					AssetInfoTask assetTask = new AssetInfoTask(listener);
					this.trackInfoTask = assetTask;
					try {
						String url = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; a null or
						// empty folder uses "a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch(IOException e) {
						// A missing asset still opens the dialog: fetchTrackInfo with null shows
						// only the title and description.
						e.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;
						if(this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									fetchTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}

				StreamInfoTask urlTask = new StreamInfoTask(listener);
				this.trackInfoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}

			// Without an item there is nothing to fetch, so the progress dialog is closed.
			if(this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed. An EXPANDED status expands again, a SAVED one
		// reloads with the 24-hour max age, and any other status does nothing.
		if(this.playlistExpandable) {

			ContentAds.reset();

			PlaylistStatus status = Radio113699_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_CHECK_AGE_MILLIS);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together, guarded by the player flags, so a bind started by
		// playTrack is not repeated.
		if(!this.serviceBound && !this.serviceBindingRequested) {

			this.serviceBindingRequested = true;

			Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
					AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
			this.cacheBindRequested = true;
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so registrations never double.
		if(this.audioServiceReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}

		if(this.setRingtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null)
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
		}

		if(this.playlistManagerReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null)
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
		}

		// Brings the controls up to date in case playback changed while the screen was stopped.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves unless the manager is already saving or expanding, which would write the same
		// file.
		if(this.playlistExpandable && !Radio113699_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinds when bound or when a bind was only requested, so a pending bind is also
		// released.
		if(this.serviceBound || this.serviceBindingRequested) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindingRequested = false;
		}
		if(this.cacheBound || this.cacheBindRequested) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindRequested = false;
		}

		if(this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if(this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if(this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The blinking and the progress updates start again on the next start.
		stopBlinking();
		if(this.currentTimeView != null)
			this.currentTimeView.removeCallbacks(this.progressUpdater);

		// Dropping these references makes the title and seek bar be looked up again after the next
		// start.
		this.trackTitleView = null;
		this.seekBar = null;

		// The spinner is collapsed; a running expansion shows it again through onCreate or the
		// receiver.
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * radio must be set before execute, since the background work reads that screen's playlist and
	 * services. onPostExecute redraws rows only when something changed and the task was not
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio113699 radio;

		@Override
		protected final void onPostExecute(Object result) {

			Boolean changed = (Boolean) result;
			if(!isCancelled() && changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean changed = false;
			Playlist playlist = radio.playlist;
			AudioService audioService = radio.audioService;

			// Needs both a playlist and a bound cache service.
			if(playlist != null && radio.audioCacheService != null)
			{
				boolean storage = isExternalStorageMounted();
				boolean online = NetworkState.isOnline();

				if(audioService != null) {

					boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service is not on this playlist, AudioItem.empty() is the
					// comparison item for the isCurrent checks below.
					AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); ++i) {

						AudioItem item = playlist.getItem(i);
						if(item != null) {

							String url = item.uri;

							boolean isCurrent = item.isSameAs(currentItem);

							if(radio.audioCacheService.contains(url)) {

								CacheItem info = radio.audioCacheService.getCacheItem(url);
								// A cached entry whose file is gone, or storage not mounted, is
								// marked not cached.
								if(info.cached) {
									// check if it actually exists
									if(!(storage && radio.cachedFileExists(info.fileName))) {
										radio.audioCacheService.setCached(url, false);
										changed = true;
									}
								}
								else if(info.state == CacheItem.CacheState.DOWNLOADED) {

									// A downloaded, unpinned item is pinned when storage is mounted
									// and its file exists. Otherwise it goes back to NONE.
									if(storage && radio.cachedFileExists(info.fileName))
										radio.audioCacheService.setCached(url, true);
									else
										radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);

									changed = true;
								}

								CacheItem.CacheState state = info.state;

								// Online, a QUEUED downloadable non-stream is queued again. A
								// PLAYING or STREAMING entry that is no longer the current item of
								// this playlist becomes STOPPED.
								if(online && state == CacheItem.CacheState.QUEUED) {
									// start download if necessary
									if(item.isDownloadable() && !item.type.isStream())
										radio.audioCacheService.queueDownload(item.uri);
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !isCurrent)) {
									radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// when paused; a stopped current item is skipped by continue.
							if(playingPlaylist && isCurrent) {

								if (audioService.isPlaying()) {

									if (audioService.isStreaming())
										radio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									else
										radio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
								}
								else {
									if (!audioService.isPaused())
										continue;

									radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								}

								changed = true;
							}
						}
					}
				}
				else {

					// Without the player service only the file checks run: cached entries with
					// missing files are uncached, and DOWNLOADED entries are cached or reset to
					// NONE.
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); ++i) {

						AudioItem item = playlist.getItem(i);
						if(item != null) {

							String url = item.uri;
							if(radio.audioCacheService.contains(url)) {

								CacheItem info = radio.audioCacheService.getCacheItem(url);
								if(info.cached) {
									// check if it actually exists
									if(storage && radio.cachedFileExists(info.fileName))
										continue;

									radio.audioCacheService.setCached(url, false);
								}
								else {
									if(info.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if(storage && radio.cachedFileExists(info.fileName))
										radio.audioCacheService.setCached(url, true);
									else
										radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}
			else if(radio.playlist != null) {

				AudioCacheService service = radio.audioCacheService;
			}

			// Boxed to a Boolean for onPostExecute; true when any entry changed.
			return changed;
		}
	}
}
