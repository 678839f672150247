/*
 * Shows a radio playlist in a RecyclerView and keeps its controls in step with a separately
 * running AudioService and AudioCacheService. onCreate either builds the playlist straight from
 * array resources or asks Radio113702_PlaylistManager to load or expand it. The manager's local
 * broadcasts later install the result, hand it to the bound AudioService and refresh the list.
 * onStart binds both services and registers three LocalBroadcastManager receivers, and onStop
 * saves the playlist where applicable, unbinds and unregisters them. Playback state flows back
 * through AudioServiceReceiver into the title, time, seek bar, play/pause buttons and a blinking
 * time view. Context menu actions drive downloads, ringtone setting behind permission prompts, and
 * a track info dialog fed by background tasks.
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

public class Radio113702 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean logEnabled = true;

    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in
     * onCreate. FROM_NOTIFICATION is the exception: it names a boolean extra of the launching
     * intent that suppresses auto-play.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Sound type codes passed to setItemAsSound and on to SetRingtoneService as the ringtone type
     * extra. getSoundTypeName accepts only these three values. They differ from the menu group
     * codes for the alarm case (group 3, sound 4), so a group must be mapped to a sound type
     * before it reaches setItemAsSound.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 4;

    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * it or starts its work every time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    // Context menu item groups; the ringtone, notification and alarm groups double as permission request codes.
    private static final int RINGTONE_MENU_ITEMS_GROUP =		1;
    private static final int NOTIFICATION_MENU_ITEMS_GROUP =	2;
    private static final int ALARM_MENU_ITEMS_GROUP =			3;
    private static final int SHARE_MENU_ITEMS_GROUP =			4;
    /**
     * Every context menu entry is added with the track position as its item id, so
     * onContextItemSelected reads the group to choose the action and the id to choose the track.
     */
    private static final int TRACK_INFO_ITEMS_GROUP =			6;
    private static final int CACHE_MENU_ITEMS_GROUP =			11; // Download and play
    private static final int DOWNLOAD_MENU_ITEMS_GROUP =		12; // Download only
    private static final int REMOVE_MENU_ITEMS_GROUP =			13; // Cancel queued
    private static final int PLAY_MENU_ITEMS_GROUP = 			14;
    private static final int PLAY_SUBMENU_ITEMS_GROUP = 		15;
    private static final int PAUSE_MENU_ITEMS_GROUP = 			16;
    private static final int STOP_MENU_ITEMS_GROUP =			17;
    private static final int CAN_EVICT_MENU_ITEMS_GROUP =		18; // Lower priority to allow items to be evicted from cache
    private static final int DELETE_MENU_ITEMS_GROUP =			19; // Remove from cache

    /**
     * Static and shared by all instances; isParentReachable asks it whether the parent screen can
     * be navigated to.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Defaults used until applyToolbarColor replaces them with colors from the toolbar theme or
     * the palette swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarAccent = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate replaces it with the app's accent color, which is later
     * passed to AppInfo.getAppName when building share text.
     */
    int themeColor = -1;

    /**
     * Last text handed to setTrackTitle, kept even when no title view exists yet. It is saved in
     * the Bundle and compared with the no_track string to decide whether a stopped player blanks
     * the title.
     */
    private String statusText;
    /**
     * Whether the options menu keeps its refresh item. It is set in onCreate when the playlist
     * comes from the playlist manager, and restored from the Bundle.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist is produced by Radio113702_PlaylistManager (load or expand) rather
     * than built directly. It gates onRestart reloading and onStop saving.
     */
    private boolean playlistExpandable;

    /**
     * The playlist shown in the list. It may be swapped for the service's own instance when both
     * are the same playlist, so list and service then share one object and its current index.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	private TrackInfoLoader pendingDownload;

    /**
     * Carry the chosen menu group and the track index across permission dialogs, the settings
     * screen and permission results; -1 in either means nothing is pending. Despite its name,
     * pendingRingtoneType holds a track index, not a sound type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Track info dialog state. fillTrackInfo writes the text fields, onPrepareDialog shows them,
	 * and onSaveInstanceState/onCreate carry them across recreation together with the dialog's
	 * scroll offset.
	 */
	boolean trackInfoShowing;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * The ...BindRequested flags are set as soon as bindService is called, before a connection
     * arrives. This keeps onStart from binding twice and makes onStop unbind even when the
     * connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    /**
     * Current phase of the blinking time display, flipped on every blinker tick.
     */
    private boolean blinkOn = false;
    private TextView timeView;
    private SeekBar seekBar;
    private MenuItem refreshItem;
    private boolean configChanging;
    /**
     * Created on the main thread, so Runnables posted from background task callbacks run UI work
     * on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh create; -1
     * means none. It is consumed by either refreshPlaylistView or onServiceConnected, whichever
     * first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True for a fresh launch that did not come from a notification. It asks for playback from
     * track 0 once the playlist and service are both available.
     */
    private boolean autoPlayPending;
	/**
	 * pendingTrack is the track whose info is being fetched, and pendingTask is the fetch. Both
	 * are cleared when the fetch finishes, is cancelled, or the activity is destroyed.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingTask;
	/**
	 * A stream url compared by isNewBadUrl; a stream track whose url equals it gets empty stream
	 * info instead of a fetch. Declared volatile because it can be read and written off the main
	 * thread.
	 */
	volatile String lastBadUrl;

	/**
	 * Gate for most UI updates: true only when both objects exist and the service's playlist is
	 * the same playlist as ours, so broadcasts about another screen's playlist are ignored.
	 */
	private boolean isPlayingOurPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

    /**
     * Runs on each connection to AudioService. It refreshes the controls, resumes the blinker for
     * a paused player, reconciles the service playlist with ours, and then performs any auto-play
     * that refreshPlaylistView could not start because the service was missing.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through a reference held in ServiceBinder, so audioService
            // may still be null here; every later use below checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so it only updates the UI when the service
            // was already playing our playlist.
            refreshPlaybackState();

            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // If service already has a playlist matching ours, reuse that one.
			if (playlist != null && audioService != null) {
				Playlist srvPlaylist = audioService.getPlaylist();
				// A service with no tracks simply takes our playlist without starting playback.
				if (srvPlaylist == null || srvPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
                    audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(srvPlaylist)) {
					playlist = srvPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(srvPlaylist);
					}
				}

                // Auto-play only runs when both the playlist and the service exist. An explicit
                // track index wins and is always consumed. Otherwise track 0 starts only if the
                // service is stopped, or paused on a different playlist, so a paused session of
                // this playlist is left paused. autoPlayPending is cleared either way.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start automatically from first track
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);
					autoPlayPending = false;
				}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // null checks on it do not detect a lost connection.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. The index and cache file names are set right after
     * connecting, before this screen issues any download, delete or priority call through
     * cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setIndexFile("audio_cache.dat");
            cacheService.setCacheFile("Radio113702_cache.dat");
		}

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingDownload = null;
        }
    };

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to Radio113702_PlaylistManager results: a loaded or expanded playlist
            // replaces ours, a failed load triggers an expansion from resources, and an expansion
            // error stops the refresh spinner.
            String action = intent.getAction();

			if ("com.mivorio.dev127586.app330167.Radio113702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist. It is true when the service has no playlist at all or holds this
                // same playlist.
                boolean playing = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

				// Repeat mode is the saved one on every load.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded playlist is taken from a static slot in the manager, not from the
                // broadcast. A null slot leaves the current playlist untouched.
                Playlist loaded = Radio113702_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The order matters: the service is synced first so the new playlist carries
					// over the service's current track and player state, then the list is
					// refreshed with it, then it is written back to the playlist file.
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
                    savePlaylistFile();

                    if (playing) {
                        // Force the service back to using the updated version of playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackState();

                    // After reloading, a paused player of this playlist gets its blinking time
                    // display back.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.mivorio.dev127586.app330167.Radio113702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so it is rebuilt from the array resources;
                // that later produces a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.mivorio.dev127586.app330167.Radio113702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that the file is not saved here, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // spinner is hidden in every case.
                boolean playing = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio113702_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
                    if (playing) {
                        // Force the service back to using the updated version of playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if (!"com.mivorio.dev127586.app330167.Radio113702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev127586.app330167.Radio113702.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; PLAYLIST_SAVED falls through with no
                // effect. The status string is turned back into a PlaylistStatus by name, and only
                // ERROR_EXPANDING has an effect: it stops the refresh spinner.
                String status = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns AudioService broadcasts into UI updates: state changes drive buttons, blinker
            // and progress; position changes drive the seek bar and time; text changes drive the
            // title; errors replace the title.
            String action = intent.getAction();

			// Ignore broadcasts about playlists other than ours.
            if (!isPlayingOurPlaylist()) return;

			// The state arrives as an enum name in a string extra and is converted back with
			// valueOf.
			if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);

                switch (state) {
                    // A track is starting: the pause button shows, the blinker stops, and progress
                    // restarts from 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updateControlButtons(true);
                        stopBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop, the title is blanked unless it already shows the no_track text. For
                    // example, a title "Song" becomes "", while "no track" text stays.
                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinker();

                        // Show default track title or other status
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // refreshPlaybackState restarts the once-a-second progress updater, which
                    // keeps running only while the service reports playing.
                    case Playing:
                        refreshPlaybackState();
                        updateControlButtons(true);
                        stopBlinker();
                        break;
                    case Paused:
                        updateControlButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. With a stopped player, any
                // other text is blanked unless the title already shows no_track, matching the
                // Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // If player's not playing, display default value
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
			} else if (!"com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; TRACK_CHANGED is registered but has no
                // handling in this receiver. A missing message leaves the title as it is.
                String error = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Progress poller: each run reads the service position, shows it, and re-posts itself after
     * 1000 ms only while the service is playing. Once playback stops, the chain ends by itself. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1)
                        setTimeText(TimeFormatter.format(newPosition));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick of the BlinkTimer toggles the time view between visible and invisible, producing
     * the paused-state blink; nothing happens until the time view has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinker() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            // Forced visible at the stop, whatever phase the last blink left it in.
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar reference is dropped in onStop, so it is looked up again here before resetting.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

	@Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio113702");
    }

	/**
	 * Starts playback of one row: the playlist's current index is set, the service is given this
	 * playlist, and a play command with the track index is sent through startService.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// The item comes from the adapter; without an adapter or an item at that position, nothing
		// is sent to the service.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
			startService(i);

			// Dropping the title view makes refreshPlaybackState and setTrackTitle look it up
			// again, and refreshPlaybackState only rewrites the title when this reference is null,
			// so the new track's text is shown.
			titleView = null;
			// If the playback connection is not up, a bind is started and the UI refresh is left
			// to onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
                bindService(i, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackState();
		}
	}

    /**
     * Syncs title, time and buttons with the service, but only while it plays our playlist. The
     * title is rewritten only when the title view reference was dropped (after playTrack or
     * onStop), so a newer text set by broadcasts is not overwritten.
     */
    void refreshPlaybackState() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Removing before posting keeps a single updater chain; without it, repeated
                    // calls would start parallel chains that update the time several times per
                    // second.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays our playlist, so another screen's playback leaves the play button showing
     * here.
     */
    private void updateControlButtons(boolean playing) {
        boolean showPause = playing && isPlayingOurPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a track's context menu, with the track position as every item's id. Track info is
     * offered only for a real item. Ringtone also needs telephony, and the five cache entries
     * appear only for items that are not streams.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
            menu.setHeaderTitle(item.title);

			menu.add(TRACK_INFO_ITEMS_GROUP, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (allowRingtone && hasTelephony()) {
            menu.add(RINGTONE_MENU_ITEMS_GROUP, position, 0, R.string.audio_context_menu_ringtone);
		}

        if (allowNotificationSound) {
            menu.add(NOTIFICATION_MENU_ITEMS_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }

		if (allowAlarmSound) {
            menu.add(ALARM_MENU_ITEMS_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }

		if (allowShare) {
			menu.add(SHARE_MENU_ITEMS_GROUP, position, 0, R.string.audio_context_menu_share);
        }

		if (item != null && !item.type.isStream()) {
			menu.add(CACHE_MENU_ITEMS_GROUP, position, 0, R.string.audio_context_menu_download);
			menu.add(DOWNLOAD_MENU_ITEMS_GROUP, position, 0, R.string.audio_context_menu_queue_download);
			menu.add(REMOVE_MENU_ITEMS_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(CAN_EVICT_MENU_ITEMS_GROUP, position, 0, R.string.audio_context_menu_cache_priority);
			menu.add(DELETE_MENU_ITEMS_GROUP, position, 0, R.string.audio_context_menu_delete_download);
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 marks an item not built by onCreateTrackContextMenu, which is handed to the
        // superclass untouched.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int selection = item.getGroupId();
        // Track info only records the track and shows the progress dialog; the fetch itself starts
        // in onPrepareDialog for GET_TRACK_INFO_DIALOG.
        if (selection == TRACK_INFO_ITEMS_GROUP) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null) {
                    pendingTrack = track;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        switch (selection) {
            // The three sound cases share one flow: without WRITE_SETTINGS access, the settings
            // screen is requested first, then storage permission is checked. The group number
            // doubles as the permission request code that onRequestPermissionsResult maps back to
            // a sound type.
            case RINGTONE_MENU_ITEMS_GROUP:
                if (allowRingtone) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(RINGTONE_MENU_ITEMS_GROUP, id);
                    else
                        requestWriteSettingsPermission(RINGTONE_MENU_ITEMS_GROUP, id);
                }
                break;

            case NOTIFICATION_MENU_ITEMS_GROUP:
                if (allowNotificationSound) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(NOTIFICATION_MENU_ITEMS_GROUP, id);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_MENU_ITEMS_GROUP, id);
                }
                break;

            case ALARM_MENU_ITEMS_GROUP:
                if (allowAlarmSound) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(ALARM_MENU_ITEMS_GROUP, id);
                    else
                        requestWriteSettingsPermission(ALARM_MENU_ITEMS_GROUP, id);
                }
                break;

            case SHARE_MENU_ITEMS_GROUP:
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            // describeNowPlaying returns "" for an item without title and url, in
                            // which case a generic listening_to message with the app name is
                            // shared instead.
                            String message = describeNowPlaying(item1);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Download and play: the cache service is given a PendingIntent that later starts
            // AudioService with this track index, playlist id, manager prefix and optional title.
            // A second PendingIntent lets the saved playlist file be loaded again. Nothing is sent
            // for streams or non-downloadable items.
            case CACHE_MENU_ITEMS_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // Android treats PendingIntents with equal intents and request codes as
                        // the same one, so fresh codes keep one track's play request from
                        // replacing another's.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113702_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio113702_PlaylistManager.createLoadIntent(this, "Radio113702_playlist.json");
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent start = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (start != null) {
                            // With a live cache connection, the download is requested directly;
                            // otherwise the same request, with autoplay set and the start intent,
                            // is sent to AudioCacheService as a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, start);
                            } else {
                                Intent io = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                io.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", track.uri);
                                io.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                io.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", start);
                                startService(io);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio113702");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queue only: the same download request without autoplay, sent directly or as an
            // intent depending on whether the cache service is bound.
            case DOWNLOAD_MENU_ITEMS_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(track.uri);
                        } else {
                            Intent io = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            io.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", track.uri);
                            io.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(io);
                        }
                    }
                }
                break;

            // Cancelling a queued download needs a bound cache service; without one, nothing
            // happens.
            case REMOVE_MENU_ITEMS_GROUP:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case PLAY_MENU_ITEMS_GROUP:
            case PLAY_SUBMENU_ITEMS_GROUP:
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio113702");
                break;

            // Pause and stop act only when the service plays our playlist and the chosen track is
            // playable. The command goes to whatever the service is playing, not specifically to
            // the chosen row.
            case PAUSE_MENU_ITEMS_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case STOP_MENU_ITEMS_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Setting priority 0 lets the cache evict the file. If our playlist is playing and the
            // track is playable, the player is stopped first. In all paths, the list is redrawn
            // only when something changed.
            case CAN_EVICT_MENU_ITEMS_GROUP:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Removes the cached file directly when bound, otherwise through a DELETE intent to
            // AudioCacheService.
            case DELETE_MENU_ITEMS_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.delete(track.uri);
                        } else {
                            Intent io = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            io.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", track.uri);
                            startService(io);
                        }
                    }
                }
                break;

            // Groups not handled here, including the play and pause groups from other menus, fall
            // through to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the options menu. Share is forced into the action bar or removed, and the refresh
     * item is kept only when refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		} else {
			menu.removeItem(R.id.share);
		}

		// showRefreshAction may run before the menu exists and then only sets startProgress; this
		// is where that deferred request expands the refresh item's spinner.
		if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshAction();
            }
        } else {
			refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

		boolean result = false;

        // Shuffle items leave result false, so the superclass still sees them through the final
        // expression.
        if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
        } else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
        } else if (id == R.id.repeat_mode_off) {
        	// Repeat items count as handled only when a playlist exists; otherwise they fall
        	// through to the superclass.
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		result = true;
        	}
        } else if (id == R.id.repeat_mode_single) {
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		result = true;
        	}
        } else if (id == R.id.repeat_mode_all) {
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		result = true;
        	}
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            result = true;
		} else if (id == R.id.refresh) {
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio113702");
			result = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
        } else if (id == R.id.share) {
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String track = audioService.getNowPlayingText();
				if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, track);

				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (message.length() > 0)
						message += " ";
					message += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Fall back to selection in list
				message = describeNowPlaying(playlist.getCurrentItem());
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			result = true;
		}

        return result || super.onOptionsItemSelected(item);
    }

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, and appends the url for web
	 * sources. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". With
	 * no title only the url is used. A non-empty result is wrapped in the listening_to string; an
	 * empty one is returned as is.
	 */
	private String describeNowPlaying(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}

				message = title;
			} else if (item.uri != null && item.uri.length() > 0) {
				message = item.uri;
			}
		}

		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	/**
	 * Applies a shuffle mode to our playlist and to the service's playlist, then stores its name
	 * under PLAYLIST_MODE, where getPlaylistMode reads it first. The toast appears only for a
	 * non-empty message, so menu paths that pass null stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist srvlist = null;
		if (audioService != null) {
			srvlist = audioService.getPlaylist();
		}

		if (srvlist != null)
			srvlist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Before Android M, apps could write system settings without a runtime grant, so this is true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. The pending fields are
	 * recorded first because the dialog, the permission request and onRequestPermissionsResult
	 * continue from them. When permission is already granted, the group is mapped to a sound type
	 * and the pending fields are cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// When Android advises a rationale, the explanation dialog is shown first. OK requests
			// the permission with the stored request code, while Cancel, a dismiss or any other
			// button clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio113702.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
				return;
			}
			// The request code is the menu group, so onRequestPermissionsResult can tell ringtone,
			// notification and alarm apart.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Group to sound type mapping: group 1 gives RINGTONE (1), group 2 gives
		// NOTIFICATION_SOUND (2), and group 3 gives ALARM_SOUND (4).
		switch (requestCode) {
			case RINGTONE_MENU_ITEMS_GROUP:
				setItemAsSound(trackIndex, RINGTONE);
				break;
			case NOTIFICATION_MENU_ITEMS_GROUP:
				setItemAsSound(trackIndex, NOTIFICATION_SOUND);
				break;
			case ALARM_MENU_ITEMS_GROUP:
				setItemAsSound(trackIndex, ALARM_SOUND);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * First step of setting a sound when WRITE_SETTINGS access is missing. It explains the need
	 * and, on OK, opens the system screen for this package. onActivityResult resumes from the
	 * stored pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// Take note that we're asking for permission
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
						// The request code here is the one onActivityResult checks before resuming
						// the pending sound request.
						startActivityForResult(intent, 0x32);
						break;
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener dialogCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, dialogCancel);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; a
	 * back press or outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
	 * is not a live stream, and a ringtone needs telephony. The first failed check shows its
	 * toast. On success, SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setItemAsSound(int trackIndex, int soundType) {
		if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.type.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && soundType == RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent i = new Intent(this, SetRingtoneService.class);
							// This extra is Parcelable
							i.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
							// This extra is String
							i.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(i);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three sound codes 1, 2 and 4 have names; any other value, such as the alarm menu
	 * group 3, throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
			case ALARM_SOUND:
				resId = R.string.alarm_sound;
				break;
			case RINGTONE:
				resId = R.string.ringtone;
				break;
			case NOTIFICATION_SOUND:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only a device reporting
	 * PHONE_TYPE_NONE is treated as unable to ring.
	 */
	private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted and a request is pending,
        // the flow continues into the storage permission step. Otherwise the pending request is
        // dropped. The superclass is called in every case.
        if (requestCode == 0x32) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
			case RINGTONE_MENU_ITEMS_GROUP:
				// An empty grant array, which Android delivers when the request is interrupted, is
				// treated like a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRingtoneType, RINGTONE);
				}
				break;
			case NOTIFICATION_MENU_ITEMS_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRingtoneType, NOTIFICATION_SOUND);
				}
				break;
			case ALARM_MENU_ITEMS_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRingtoneType, ALARM_SOUND);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }

		// Reset the pending ringtone
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
    }

    /**
     * Records the text before touching the view, so statusText is current for saving and for the
     * no_track comparisons even while no title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

		if (titleView != null)
			titleView.setText(title);
	}

    /**
     * Looks the time view up lazily, because onCreate and onStop leave it to be found on first
     * use.
     */
    private void setTimeText(String time) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setText(time);
        }
	}

	/**
	 * Asks Radio113702_PlaylistManager to rebuild the playlist from the track array resources. A
	 * playlist shell with name, modes and owner class is placed in the manager's static slot
	 * before the EXPAND request starts, and the manager is told to save after expanding. The
	 * result arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio113702.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio113702_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio113702/radio_playlist_18";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		// Repeat mode OFF here does not stick: both receiver branches overwrite it with the saved
		// REPEAT_MODE when the playlist comes back.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio113702_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113702_track_files);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113702_track_titles);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113702_track_descriptions);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113702_track_types);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio113702_playlist.json");
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Requests the spinner now; if the menu does not exist yet, it is shown when the menu is
		// created.
		showRefreshAction();
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself is placed in the manager's
	 * static slot just before the request starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio113702.PlaylistManager.action.SAVE", null,
				this, Radio113702_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio113702_playlist.json");
		Radio113702_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than the given age in
	 * milliseconds; onCreate passes 0 while track info is involved. The outcome comes back as one
	 * of the playlist manager broadcasts.
	 */
	private void loadPlaylist(long age) {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio113702.PlaylistManager.action.LOAD", null,
				this, Radio113702_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio113702_playlist.json");
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

		startService(intent);
	}

	/**
	 * When the refresh item exists, its action view is expanded now. Otherwise startProgress
	 * remembers the request for onCreateOptionsMenu. For example, onCreate's expansion runs before
	 * the menu is built, so the spinner appears once the menu is created.
	 */
	private void showRefreshAction() {
        startProgress = refreshItem == null;
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Deferred spinner request. It is also saved in the Bundle so a recreated activity shows the
     * spinner again once its menu exists.
     */
    private boolean startProgress;

    /**
     * Resolution order: the saved PLAYLIST_MODE name, then our playlist's mode, then the service's
     * mode, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A fixed, named preferences file, so repeat and shuffle choices live in one place. The list
     * position, by contrast, goes to this activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row; when no row is fully visible, 0 is saved so a
            // restore starts at the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state and current track index are stored alongside the row, but
                    // only when a playlist exists.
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
     * Applies a repeat mode to the service and our playlist and stores it under REPEAT_MODE, which
     * the playlist receiver reapplies on every load or expansion.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
			playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
        }

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Hands the given playlist to the service, carrying over the service's current track and state.
	private void syncWithServicePlaylist(Playlist updated) {
		// Only when both the service and the new playlist exist. If the service has no playlist,
		// the new one is handed over directly, with no index or state carried across.
		if (audioService != null && updated != null) {
			Playlist srvPlaylist = audioService.getPlaylist();
			if (srvPlaylist != null) {
				Playlist.prepare();

				// When the service's playlist differs from the current one but is the same
				// playlist as the update, the update's current index is set from the service. If
				// the service's playlist is neither, the method returns and the service keeps its
				// playlist.
				if (!srvPlaylist.matches((Object) playlist)) {
					if (!srvPlaylist.isSameAs(updated))
						return;

					// The service's index is trusted only if it points at the item the service is
					// actually playing. Otherwise the playing item is searched in the update,
					// first by item and then by url. For example, index -1 with item X found at
					// position 2 gives 2. No current item gives -1, which is then ignored as an
					// invalid index.
					int index = srvPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(srvPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Find the current item, else by url
							index = updated.indexOf(currentItem);
							if (index == -1) {
								index = updated.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (updated.isValidIndex(index))
						updated.setCurrentIndex(index);
				}

				// The player state is copied in both cases, so the list shows playing, paused or
				// stopped correctly for the new instance.
				updated.playerState = audioService.getState();
			}

			audioService.setPlaylist(updated);
			audioService.playerType = 3;
		}
	}

    /**
     * On return to this screen, an expandable playlist is refreshed according to the manager's
     * last status. EXPANDED triggers a new expansion from resources, and SAVED reloads the file if
     * it is under a day old.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio113702_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
    }

	/**
	 * One Toast is reused, so quick successive messages, like repeated shuffle or repeat toggles,
	 * replace each other's text instead of queuing up.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio113702.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    @Override
    protected void onToolbarSwatchReady(int vibrant, int accent) {
        // -1 means no vibrant swatch, and the control bar keeps its background. The accent always
        // goes to applyToolbarColor, where -1 falls back to the toolbar theme's text color.
        if (vibrant != -1) {
            toolbarColor = vibrant;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(accent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113702_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the screen: controls are inflated into the ViewStub, the buttons and list are wired,
     * state is restored from the Bundle, auto-play intent is read, and the playlist is set up.
     * Setup happens only when the manager is not already loading or expanding; otherwise that
     * work's broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio113702_activity_title);

		ViewStub stub;
		// The control bar comes from a ViewStub. Passing NO_ID keeps the inflated layout's own id,
		// and a failed inflation hides the stub.
		stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout is expected to contain this RecyclerView; the calls below and the receivers
		// use it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getAccentColor(this);
		}

		// True when the info dialog was showing or an info fetch was in progress at save time. It
		// makes the saved playlist reload regardless of age, so track positions match the restored
		// track.
		boolean trackInfoPending;

		Bundle bundle = savedInstanceState;
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean(SHOWING_TRACK_INFO);
			trackInfoShowing = trackInfoPending;
			lastBadUrl = bundle.getString(LAST_BAD7_HTML);

			// A saved pending track means a fetch was interrupted by recreation; onPrepareDialog
			// starts it again when the dialog is restored.
			pendingTrack = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrack != null)
				trackInfoPending = true;

			trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
			trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = bundle.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			startProgress = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = bundle.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
			// Auto-play requests come only from the launching intent and only on a fresh create,
			// so a rotation does not restart playback.
			autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

		autoPlayPending = (bundle == null && !fromNotification);

        // If the manager is idle, an expandable playlist is loaded from its file. Otherwise the
        // playlist is built immediately from the track arrays, shown, and auto-played if
        // requested.
        if (!Radio113702_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
								R.array.Radio113702_track_types,
								R.array.Radio113702_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// Reload the saved playlist right away while track info is involved, else if older than a day.
				loadPlaylist(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.name = "Radio113702/radio_playlist_18";

				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Radio113702_track_files,
						R.array.Radio113702_track_titles,
						R.array.Radio113702_track_descriptions,
						R.array.Radio113702_track_types);

				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();

				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, a fresh create still works out whether the playlist is
			// expandable; a recreated one already restored these flags. An expansion in progress
			// shows the spinner again.
			if (bundle == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio113702_track_types,
						R.array.Radio113702_track_files);
			}
			if (Radio113702_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation at creation is remembered in lastRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		applyToolbarColor(-1);
	}

    /**
     * With -1, the text color comes from the toolbar theme when one is set; otherwise the previous
     * textColor stays. Any other value is used directly. That color then tints the play, pause and
     * stop icons, the title and the time text.
     */
    private void applyToolbarColor(int globalColor) {
        if (globalColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                globalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                textColor = globalColor;
            }
        } else {
            textColor = globalColor;
        }

        toolbarAccent = textColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), textColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(textColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(textColor);
        image = (ImageView)findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Cancels any running track info fetch and drops the pending track before the activity goes
     * away, then drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        sourceType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together once per start. onStop clears all four flags, so each
		// start binds afresh.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent i = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(i, playbackConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheBindRequested = true;
		}

        // Receivers are created and registered only if none exists. onStop unregisters and nulls
        // them, so each visible period has exactly one of each.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio113702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio113702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio113702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio113702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio113702.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses the service reference kept from earlier connections, if any, to bring the controls
        // up to date before the new connection arrives.
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

		// An expandable playlist is saved when the screen leaves view, unless the manager is
		// already saving or expanding, which would otherwise overlap.
		if (playlistExpandable && !Radio113702_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also happens when a bind was only requested, and the flags reset so onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

		// The blinking and the progress updates start again on the next start.
		stopBlinker();
		if (timeView != null)
			timeView.removeCallbacks(progressUpdater);

		// The view references are dropped so the next start looks them up again and
		// refreshPlaybackState rewrites the title.
		titleView = null;
		seekBar = null;

        // Also clears the deferred spinner request.
        hideRefreshAction();
	}

    /**
     * Handles the control bar. Play, pause and stop go to the service. Previous and next go to the
     * service only while it plays our playlist, and otherwise just move the list's selection. The
     * shuffle and repeat indicators cycle modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
					audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or at 0 without a playlist, and
                    // hands the whole playlist to the service first.
                    i.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    startService(i);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio113702");
				}
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
				if (isPlayingOurPlaylist()) {
					Intent i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
            } else if (id == R.id.next) {
				if (isPlayingOurPlaylist()) {
					Intent i = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(i);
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
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, not
				// just the playlist's field.
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
            	// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist,
            	// it starts from OFF.
            	final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. Auto-play here needs a
     * service that is stopped, or paused on another playlist. A requested track is consumed whether
     * or not it played.
     */
    private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

        if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio113702));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		// Only one CacheSyncTask walks the playlist at a time; the previous one is cancelled
		// before the new one starts.
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();

		// Without both a playlist and a service, auto-play is left pending for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With neither a track index nor a pending auto-play, nothing else needs doing.
				if (!autoPlayPending)
					return;

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Return parent list of classes, extracted from array resources.
     *
     * @return parent list of classes
     */
    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Asks the shared ParentChecker whether the parent screen can be reached, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved each time the screen pauses, so restoreListPosition can return to
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * configChanging is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending track is stored only when a fetch is running; onCreate treats its presence
        // as an interrupted fetch.
        if (pendingTrack != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        bundle.putString(LAST_BAD7_HTML, lastBadUrl);
        bundle.putBoolean(SHOWING_TRACK_INFO, trackInfoShowing);
        // The scroll offset is taken from the live dialog only while it is showing. Otherwise the
        // last stored value is saved.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgress);
        bundle.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATUS_TEXT, statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Fills dialogs just before they are shown. The info dialog reveals each section only when its
	 * text is non-empty. The progress dialog starts the matching background fetch every time it is
	 * shown, including after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG:
				if (trackInfoShowing && trackInfoView != null) {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						// A missing or empty title shows the track_has_no_title text instead.
						title.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
							this.trackInfoTitle :
							getString(R.string.track_has_no_title));
					}

/// ARTIST
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

/// ALBUM
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

/// YEAR
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

/// SHOUTCAST
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

/// DESCRIPTION
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the newly set description has
							// been laid out; scrolling earlier would be clamped to the old content
							// height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
													@Override
													public void run() {
														scrollView.scrollTo(0, trackInfoScrollY);
													}
												}
								);
							}
						}
					}
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case GET_TRACK_INFO_DIALOG:
				// Captured locally so the task callbacks and the error path keep the track even if
				// the field is cleared meanwhile.
				final AudioItem pendingTrack = this.pendingTrack;
				// Without a track there is nothing to fetch, so an error Runnable is posted
				// instead.
				if (pendingTrack == null) {
                    if (handler != null) handler.post(new Radio113702ErrorRunnable(this));
				}
				else if (pendingTrack.type.isStream()) {
					// A stream is fetched only when its url differs from lastBadUrl. Otherwise
					// empty stream info is shown at once.
					if (isNewBadUrl(pendingTrack.uri)) {
                        // Streams are fetched with StreamStatusTask, and the result comes back
                        // through Radio113702DownloadListener.
                        this.pendingTrack = pendingTrack;
                        Radio113702DownloadListener listener = new Radio113702DownloadListener(this, pendingTrack);
                        StreamStatusTask task = new StreamStatusTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{pendingTrack.uri});
					}
					else
						showTrackInfo(pendingTrack, StreamInfo.empty());
                }
				else {
					this.pendingTrack = pendingTrack;
                    Radio113702InfoCallback listener = new Radio113702InfoCallback(this, pendingTrack);
					// Assets are read from a file descriptor opened here on the main thread; other
					// files use StreamInfoTask with the track url.
					if (pendingTrack.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
                            // A playlist folder prefixes the asset name. For example, folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3"; an empty folder leaves
                            // the name as is.
                            String fileName = pendingTrack.uri;
                            String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								fileName = folder + "/" + fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException ex) {
							ex.printStackTrace();

							// If the asset cannot be opened, the fetch is abandoned and a Runnable
							// is posted to show the info for this track.
							pendingTask = null;
							this.pendingTrack = null;
							if (handler != null) handler.post(new Radio113702ShowInfoRunnable(this, pendingTrack));
						}
                    } else {
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{pendingTrack.uri});
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Creates each dialog the first time it is shown. The progress dialog's cancel stops the
	 * fetch. The info dialog inflates the layout kept in trackInfoView, which onPrepareDialog and
	 * onSaveInstanceState read.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next request creates a
                // fresh one. If no task is running, the cancel does nothing more.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progDialog;
                break;

            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel mark the dialog as closed, so it is not
                                // restored after recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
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

    /**
     * Background reconciliation of the cache with the playlist. It clears the kept flag for
     * entries whose files are gone, and turns finished downloads into kept entries or NONE. It
     * also mirrors the player's state onto the current item. The result says whether anything
     * changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio113702 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Activity fields are read once at the start of the background run; the loops check
            // isCancelled between items so a cancelled run stops early.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean connected = NetworkState.isOnline();
                if (audioService != null) {
					boolean playingOurPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					// The current item comes from the service only when it plays this playlist.
					AudioItem currentItem = playingOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int size = currentPlaylist.size();
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// Only urls the cache already knows are reconciled; other tracks are
							// skipped here.
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if (cacheItem.cached) {
									// Un-keep items whose file is no longer available
									if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setCached(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download becomes kept when its file is present.
									// Otherwise it falls back to NONE.
									if (activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setCached(url, true);
									else
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);

									changed = true;
								}

								// The state read before any update decides the next step. When
								// online, a queued item is queued again if downloadable and not a
								// stream. A PLAYING or STREAMING entry that is not the service's
								// current item of this playlist is marked STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingOurPlaylist || !isCurrentItem)) {
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mirror the player's state onto the current item
							if (playingOurPlaylist && isCurrentItem) {
								// The current item's cache state follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused. A stopped player
								// leaves the entry as it is.
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
								}
								else {
									if (!audioService.isPaused())
										continue;
									state = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setState(url, state);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the file checks run: a kept entry with a missing
					// file loses its kept flag, and a DOWNLOADED entry becomes kept or NONE
					// depending on its file.
					int size = currentPlaylist.size();
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.cacheService.setCached(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setCached(url, true);
									else
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

        @Override
        protected void onPostExecute(final Boolean result) {
            // The list is redrawn only for a run that was not cancelled and changed something, and
            // only if the list still exists.
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

	/**
	 * A null or empty file name counts as unavailable. Otherwise, existence is checked at the path
	 * the cache service resolves for it, which needs a bound cache service.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * True only for a non-null url that differs from lastBadUrl.
	 */
	private boolean isNewBadUrl(String url) {
		return ( url != null && !url.equals(lastBadUrl) );
	}

	/** The fetch behind the progress dialog is over: a later cancel finds nothing to stop. */
	static void hideTrackInfoProgress(Radio113702 radio) {
		radio.pendingTask = null;
		radio.pendingTrack = null;
	}

	/** The track info dialog shows its new fields from the top. */
	static void updateTrackInfoViews(Radio113702 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Brings the playback controls up to date.
	 */
	static void prepareTrackInfoDialog(Radio113702 radio) {
		radio.refreshPlaybackState();
	}

	/**
	 * Ends the fetch state at once, then posts the UI work. On the handler, the progress dialog is
	 * removed, the fields are filled, the scroll is reset to the top, and the info dialog is
	 * shown.
	 */
	void showTrackInfo(final AudioItem pendingTrack, final StreamInfo info) {
		pendingTask = null;
		this.pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_TRACK_INFO_DIALOG);
							fillTrackInfo(pendingTrack, info);
							Radio113702.this.trackInfoScrollY = 0;
							Radio113702.this.trackInfoShowing = true;
                        	showDialog(TRACK_INFO_DIALOG);
                            isNewBadUrl(pendingTrack.uri);
						}});
		}
	}

	/**
	 * Fills the dialog fields for one track. Artist, album and year are always set empty, so
	 * onPrepareDialog hides those sections, and the description comes from the track.
	 */
	private void fillTrackInfo(AudioItem track, StreamInfo info) {
		String shoutcast;
		// Non-empty stream info adds the song title after a blank line. For example, track "Radio"
		// with song "Tune" gives "Radio", two line separators, then "Tune". A status block is also
		// built: online or offline, current and unique listeners, peak and max listeners, and
		// bitrate, one per line.
		if (info != null && info != StreamInfo.empty()) {
			String property = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					track.title + property + property + info.getSongTitle() :
					track.title;
			shoutcast = getString(info.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + property +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + property +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + property +
					getString(R.string.metadata_max_listeners, info.maxListeners) + property +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = track.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Builds the lowercase analytics event name "radio_event".
	 */
	private static String getEventName() {
		String book = "Radio".toLowerCase() + "_event";
		return book;
	}

}
