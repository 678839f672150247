/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls that
 * drive a bound AudioService by sending it action intents. The playlist is either built straight
 * from resource arrays or loaded, expanded and saved through Radio144055_PlaylistManager, and
 * results come back as local broadcasts. A bound AudioCacheService handles downloads, and
 * CacheSyncTask reconciles its entries with the files on disk and the player state. The playlist,
 * audioService and audioCacheService fields are shared by the receivers, the service connections
 * and the click handlers. onStart binds both services and registers the receivers, and onStop
 * undoes each of these, so the two must stay paired.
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

public class Radio144055 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds the track rows; updatePlaylistView attaches the PlaylistAdapter, and the receivers and
     * handlers call notifyDataSetChanged on it so row indicators follow playback and cache state.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily by resetProgress and cleared in onStop; while it is null, position updates
     * only change the time text.
     */
    private SeekBar seekBar;

    /**
     * Found lazily by setCurrentTime; the blink timer hides and shows this view, and
     * progressRunnable may post itself on it.
     */
    private TextView currentTimeView;
    /**
     * Cached by setTrackTitle and cleared in playTrack and onStop; syncPlayerState only rewrites
     * the title while this is null, so clearing it forces a title refresh on the next sync.
     */
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last toolbar background colour from onToolbarSwatchReady; -1 from the swatch leaves it
     * unchanged.
     */
    private int toolbarColor;
    /**
     * At most one cache reconciliation runs at a time: updatePlaylistView cancels the previous
     * task before starting a new one, and onStop cancels it.
     */
    private Radio144055.CacheSyncTask cacheTask;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares the same checker when isParentReachable is
     * asked.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAccentColor; it is later passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int themeId = -1;

    /**
     * Last text given to setTrackTitle; it is saved in instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * The list on screen; it is replaced when the manager broadcasts a loaded or expanded
     * playlist, and by the service's own instance when the service connects holding the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Decides whether the refresh menu item is kept; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it once the menu is built.
     */
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    /**
     * Null until the options menu is created, or when refresh was removed from it; the spinner
     * helpers test it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * True only for a fresh launch that did not come from the notification; cleared once the
     * playlist and the service are both available.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
     * once and reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * Together with pendingTrackIndex this carries a ringtone request across the permission dialog
     * or the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast is reused, so a second message replaces the text of the first instead of queueing
     * behind it.
     */
    private Toast toast = null;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int themeColor = -536870913;
    private int themeAccent = -536870913;

    /**
     * serviceBound is set on connection; serviceBindRequested is set as soon as a bind is issued,
     * so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Same pair for the cache service connection; onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Taken from the binder in playerConnection; null until connected and again after onDestroy,
     * so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Created on the thread that builds the activity; task callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, -1 if no display was returned.
     */
    private int displayRotation = -1;

    private boolean timeBlinkState = false;
    /**
     * Each tick flips timeBlinkState and shows or hides the time text, which makes the paused time
     * blink; nothing happens until currentTimeView has been looked up.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Builds the share text. A non-empty title gets a parenthesised, comma-separated list of
     * whichever of artist, album and year are non-empty. For example, title "Song" with artist "X"
     * and album "Y" gives "Song (X, Y)"; with only album "Y" it gives "Song (Y)". Remote tracks
     * get a space and the uri appended. An empty title falls back to the uri, and when both are
     * empty "" is returned.
     */
    private String buildNowPlayingText(AudioItem track) {
        String result = "";
        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                if (track.isRemote()) {
                    title += (title.length() > 0 ? " " : "") + track.uri;
                }
                result = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    result = track.uri;
                }
            }
        }
        // An empty result stays "" so that callers can substitute the app-name fallback; anything
        // else is wrapped in the listening_to string, e.g. a track with no title and uri "u" gives
        // listening_to("u").
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Contents of the track-info dialog; they are written by showTrackInfo, saved and restored
     * across recreation, and read back by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    // dialog showing the track info
    private static final int TRACK_INFO_DIALOG = 2;
    // progress dialog shown while the track info is fetched
    private static final int TRACK_INFO_DIALOG_PROGRESS = 3;

    // the track for which an async fetch info request has been made
    // it is cleared when the request is done or cancelled
    AudioItem pendingTrackItem;

    private TrackInfoLoader infoLoader;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Saved under the "LastBad7Html" key; a live stream whose uri equals it skips the status
     * fetch. volatile makes a write on one thread visible to readers on others.
     */
    volatile String lastBadUrl;

    // is the track info visible?
    boolean showingTrackInfo;

    /**
     * Handles playlist-manager broadcasts: a loaded or expanded list replaces the shown one and is
     * pushed to the service, a missing list triggers a fresh expansion, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list shown until now; it is also true when the service holds no
                // playlist.
                final boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode comes from the shared preferences, defaulting to OFF; valueOf throws
                // IllegalArgumentException if the stored name is not a RepeatMode constant.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager leaves its result in a static slot rather than in the intent.
                final Playlist loaded = Radio144055_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the new list to the service while carrying over the current track;
                    // the samePlaylist branch below then sets it on the service again.
                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    // After a load the list is written back through the manager's SAVE action.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerState();

                    // Restores the blinking time display when the service is paused on this
                    // playlist.
                    if (audioService != null && isPlaybackOfPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is expanded again from the
                // resource arrays.
                reloadPlaylist();
            } else {
                // Same hand-over as for a loaded list, but nothing is saved here, because
                // reloadPlaylist asks the manager to save after expanding.
                if ("com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    final boolean samePlaylist = audioService != null &&
                            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                    final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                    final Playlist loaded = Radio144055_PlaylistManager.getCurrentPlaylist();
                    if (loaded != null) {
                        playlist = loaded;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        updatePlaylistView();

                        if (samePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                    // The spinner is hidden even when the manager's slot is empty.
                    hideRefreshSpinner();
                } else {
                    // Only the ERROR action reaches this block; PLAYLIST_SAVED and any other
                    // action have no effect.
                    if (!"com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                            && "com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.ERROR".equals(action)) {
                        final String statusName =
                                intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                        if (statusName != null) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // PlaylistStatus constant; only ERROR_EXPANDING changes the screen.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                            switch (status) {
                                case ERROR_EXPANDING:
                                    hideRefreshSpinner();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the audio service's broadcasts, but only while the service is playing this
     * activity's playlist; with no service bound, or a different list, every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaybackOfPlaylist()) {
                return;
            }

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                // The player type extra is read and its value is discarded.
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);

                // The state name must be a PlaybackState constant; a missing extra makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: show its title and the pause button, stop blinking,
                    // and reset the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is blanked unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Resynchronises the time and restarts the once-a-second progress updates.
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Every state change refreshes all rows so that their play indicators match the
                // new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The position extra is in the seek bar's units and is formatted by TimeFormatter
                // for the time text.
                if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        final int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else {
                    if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes no_track. Non-empty text is blanked while the service
                        // is stopped and the title is not already no_track, so a stopped player
                        // does not show a stale title.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else {
                            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                        setTrackTitle(nowPlayingText);
                    } else {
                        // Only ERROR acts, showing its message as the title; TRACK_CHANGED and
                        // others do nothing here.
                        if (!"com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)
                                && "com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                            String message = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                            if (message != null) {
                                setTrackTitle(message);
                            }
                        }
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Shows exactly one of play and pause. The playing flag is ANDed with isPlaybackOfPlaylist, so
     * playback of some other playlist still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlaybackOfPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored; otherwise the track is played and a Play analytics event
        // is logged.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio144055");
        }
    }

    /**
     * The group id of each entry encodes the action and the item id carries the track index;
     * onContextItemSelected switches on the group and reads the index from the item id.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Nothing is added for an invalid index or a missing playlist, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, which hasTelephony also reports when no
            // TelephonyManager is available.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download entries (groups 11, 12, 13, 18, 19) appear only for known tracks whose type
            // is not a stream.
            if (track != null && !track.type.isStream()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download);
                menu.add(12, index, 0, R.string.audio_context_menu_queue_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, index, 0, R.string.audio_context_menu_cache_priority);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // An explicit intent: the action comes from the service, and the component is
                    // the service's own class.
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio144055");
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
                if (isPlaybackOfPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackOfPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode
                // resolves.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or repeat mode
                // counts as OFF.
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor, then starts the service on the track only if the adapter returns
     * a track and the service is bound. Without a bind it binds with the same intent; with one it
     * resyncs the controls at once.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The track is taken from the adapter rather than the playlist, so a null adapter skips
        // playback.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem track = adapter != null ? adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);

            startService(intent);
            // Forces syncPlayerState to rewrite the title for the new track.
            titleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the saved instance state still
     * carries the text.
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
     * True for a non-null value that differs from lastBadUrl; null never counts as new.
     */
    private boolean isNewBadUrl(final String url) {
        // Used with a live stream's uri to decide whether a status fetch is made.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Maps the ringtone type codes 1, 2 and 4 to their display names and throws for any other
     * value. Menu request code 3 becomes type 4 before it gets here.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event"; callers discard the value.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio144055_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A background colour of -1 leaves the controls bar as it is; the foreground colour is always
     * passed on to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int fgColor) {

        if (bgColor != -1) {
            toolbarColor = bgColor;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(fgColor);
    }


    /**
     * With -1, the text colour is read from the toolbar theme when that resolves, otherwise the
     * previous themeColor is kept. The accent defaults to themeColor and is recomputed from the
     * theme when the theme resolves. The result tints the play, pause and stop buttons and the
     * title and time text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            themeColor = color;
        }
        themeAccent = themeColor;

        int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            themeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's colour with themeColor while keeping its alpha shape.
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
     * Builds the controls and the list, restores saved state, works out whether to auto-play, and
     * then either asks the manager to load the playlist or builds it directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio144055_activity_title);

        {
            // The controls layout is swapped into the stub; with an inflated id of NO_ID the
            // inflated view keeps the id from its own layout.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                int layoutId = R.layout.radio_controls;

                stub.setLayoutResource(layoutId);
                stub.setInflatedId(View.NO_ID);
                if (stub.inflate() == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // The buttons are wired to this activity's onClick, which dispatches on view id.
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
        // The list is laid out by a vertical LinearLayoutManager, which saveListState and
        // restoreListScroll also use.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getAccentColor(this);
        }

        boolean showingInfo = false;
        // Restores the track-info dialog fields, the title text and the refresh flags written by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch was still pending, so the playlist load below uses a maximum age of 0.
            if (pendingTrackItem != null) {
                showingInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean resuming = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh creation, so recreating the activity does
            // not restart the requested track; a launch from the notification suppresses auto-play
            // on start.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            resuming = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !resuming;

        // While the manager is idle, an expandable playlist is loaded from its JSON file; any
        // other playlist is built straight from the resource arrays.
        if (!Radio144055_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio144055_track_types, R.array.Radio144055_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // a max age of 0 while track info is shown or pending, one day otherwise
                long maxAge = showingTrackInfo || showingInfo ? 0 : 24 * 60 * 60 * 1000;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                loadPlaylist(maxAge);
            } else {
                // The directly built list takes its shuffle mode from the preferences, starts with
                // repeat OFF, and records this class as its owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio144055/radio_playlist_42";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio144055_track_files,
                        R.array.Radio144055_track_titles, R.array.Radio144055_track_descriptions,
                        R.array.Radio144055_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updatePlaylistView();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the list; a fresh start
            // only recomputes the flags that would otherwise have come from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio144055_track_types, R.array.Radio144055_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio144055_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll and the player state to the activity's private preferences.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When coming back, an expandable list is expanded again if the manager last reported
     * EXPANDED, or reloaded with a one-day maximum age if it reported SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio144055_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind flags prevent a second bind while one is pending or active; onStop clears them
        // so the next start binds again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the binder arrives in
            // playerConnection.onServiceConnected, which finishes the setup.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, keeping registrations paired.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Does nothing until the service has connected and is playing this playlist.
        syncPlayerState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // These codes match the context-menu groups; code 3 (alarm) becomes ringtone type 4, as in
        // setRingtoneWithPermission.
        final int ringtoneOrder = 1;
        final int notificationSoundOrder = 2;
        final int alarmSoundOrder = 3;

        switch (requestCode) {
            case ringtoneOrder:
                // The permission is treated as granted only when the first result says so; an
                // empty result means the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 1);
                }
                break;
            case notificationSoundOrder:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 2);
                }
                break;
            case alarmSoundOrder:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one requestWriteSettingsPermission uses when it opens the system
        // write-settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Continues with the storage-permission step for the remembered menu action
                    // and track.
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is parcelled so that onCreate can see a fetch was in progress and load
        // without a maximum age.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when it came from the manager and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Radio144055_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again. With serviceBindRequested
        // left true, onStart would skip the bind. A bind still pending is unbound too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        // The blink timer starts again when the service connects on the next start.
        if (blinkHandler != null) {
            blinkHandler.stop();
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

        // Views are looked up again after the next start, and the spinner is collapsed so it is
        // not left running.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // A fetch still running would otherwise call back into this destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();

    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The share item is pinned to the toolbar when shareVisible holds, otherwise removed;
        // refresh is kept only when needRefresh holds.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the refresh item is
            // available.
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument variant comes from MivorioActivity.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        boolean handled = false;

        // handled decides whether the superclass also sees the item; the shuffle cases leave it
        // false, so those items reach the superclass too.
        switch (id) {
            case R.id.refresh:
                // Saves the scroll position before the list is rebuilt by the expansion.
                saveListState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio144055");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat changes need a playlist; without one the item goes to the superclass.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";

                // Without a playing service the text comes from the playlist's current item; with
                // one, the service's now-playing text is used and a remote track's uri is
                // appended. For example, title "X" and remote uri "U" give listening_to("X") + "
                // U".
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.uri;
                    }
                }
                // Nothing to share falls back to listening_to with the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);

                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // An item id of -1 carries no track index, so it goes straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups match those added in onCreateTrackContextMenu, plus 14 to 17; the item id is the
        // track index.
        final int groupId = item.getGroupId();
        boolean success = true;

        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm each check system-settings write access first
                // and then the storage permission; without access the user is sent to the settings
                // screen.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    final Intent shareIntent;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String message = buildNowPlayingText(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            shareIntent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        shareIntent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // The fetch starts when showDialog prepares the progress dialog, which reads
            // pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(TRACK_INFO_DIALOG_PROGRESS);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(itemId);
                    // Only downloadable, non-live items are downloaded.
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next, so
                        // the system keeps them apart instead of reusing an earlier one with the
                        // same code.
                        int autoPlayCode = RequestCodes.next();
                        final Playlist mediaPlaylist = playlist;
                        final String itemTitle = item1.title;
                        // The play intent sent after the download carries the track index, player
                        // type, playlist id, the manager's action prefix, the title if it is
                        // non-empty, and a pending load intent for the playlist file.
                        final Intent autoPlayIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", itemId);
                        autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);

                        if (mediaPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", mediaPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio144055_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Radio144055_PlaylistManager.buildLoadIntent(this, "Radio144055_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingAutoPlayIntent =
                                PendingIntent.getService(this, autoPlayCode, autoPlayIntent, 0);
                        if (pendingAutoPlayIntent != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent carries the same uri and auto-play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true, pendingAutoPlayIntent);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio144055");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Queues without auto-play, through the bound service when there is one.
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(item1.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio144055");
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds.
                if (audioService != null &&
                        playlist != null) {
                    final boolean isPlaylistItem =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId);
                    if (isPlaylistItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null &&
                        playlist != null) {
                    final boolean isPlaylistItem =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId);
                    if (isPlaylistItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null &&
                        playlist != null) {
                    boolean removedCurrentTrack = false;
                    boolean isPlaylistItem =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId);
                    // For the service's current track, playback is stopped before the cache
                    // priority is set to 0; for other tracks the priority is set only when the
                    // cache is bound. The rows redraw in either case that acted.
                    if (isPlaylistItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stop();

                        if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(itemId), 0);
                        }

                        removedCurrentTrack = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(itemId), 0);
                            removedCurrentTrack = true;
                        }
                    }

                    if (removedCurrentTrack) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        // Deletes through the bound cache when present, otherwise through a DELETE
                        // intent to the service.
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item1.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(item1.uri);
                        }
                    }
                }
                break;
            default:
                success = false;
                break;
        }

        // Unknown groups fall through to the superclass.
        if (!success) {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills the info dialog from the trackInfo fields; each optional section (artist,
            // album, year, stream status, description) is shown with its heading and rule only
            // when its text is non-empty.
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A missing or empty title shows the track_has_no_title string.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll runs after the dialog has laid out its
                                // text.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch that matches the item's type; showTrackInfo or the error path later
            // removes this dialog.
            case TRACK_INFO_DIALOG_PROGRESS: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // A live stream whose uri equals lastBadUrl skips the fetch and shows empty
                    // info; otherwise StreamStatusTask fetches it.
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.uri)) {
                            pendingTrackItem = item;
                            // Radio144055RadioDownloadListener keeps a URL that failed in lastBadUrl.
                            StreamStatusTask task = new StreamStatusTask(new Radio144055RadioDownloadListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // Radio144055RadioInfoCallback shows the tags that the task reads.
                        final InfoCallback loadListener = new Radio144055RadioInfoCallback(this, item);

                        // Asset paths are prefixed with the playlist folder when it is set: folder
                        // "radio" and uri "a.mp3" open "radio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(loadListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetUri = item.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetUri = folder + "/" + assetUri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetUri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                                            android.app.AlertDialog alert =
                                                    new android.app.AlertDialog.Builder(Radio144055.this).create();
                                            alert.setTitle(getString(R.string.error_getting_track_info_title));
                                            alert.setMessage(getString(R.string.error_getting_track_info, item.title));
                                            alert.show();
                                        }
                                    });
                                }
                            }

                        } else {
                            // Any other non-asset, non-live item has its tags read from the uri.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(loadListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing pending, for example after recreation, the progress dialog is
                    // simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // find its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the scroll offset.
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
            }
            case TRACK_INFO_DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling removes the dialog only when a fetch exists to cancel;
                        // removeDialog makes the next showDialog build a fresh dialog through
                        // onCreateDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Called by the info listeners when a fetch ends; the task state is cleared at once, and the
     * dialog work is posted to the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_DIALOG_PROGRESS);

                    boolean hasMetadata = info != null;
                    if (hasMetadata) {
                        // Compared by identity: only the exact StreamInfo.empty() instance counts
                        // as having no metadata.
                        hasMetadata = info != StreamInfo.empty();
                    }
                    if (hasMetadata) {
                        final String saveName = info.getSongTitle();
                        String shoutcast;
                        final String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the track title, a blank
                        // line, then the song, e.g. "Station" + two line separators + "Song".
                        if (saveName.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Status lines: online when status is non-zero, otherwise offline, then
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcast = sb.toString();

                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These fields are cleared, so their sections stay hidden; the description
                    // comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // onPrepareDialog fills the dialog from the fields set above
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * When the menu has not been created yet, progressWhenReady is set so that onCreateOptionsMenu
     * starts the spinner later.
     */
    private void showRefreshSpinner() {
        boolean waitingToStart = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            waitingToStart = true;
        }

        progressWhenReady = waitingToStart;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Applies the mode to both the shown list and the service's list and stores it under
     * PLAYLIST_MODE, which getPlaylistMode and the playlist receiver read back. A null or empty
     * message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service gets the mode through its setter, the local list by direct assignment;
            // the stored REPEAT_MODE is reapplied on every load.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Remembers the request, then checks storage permission. With a rationale needed, a dialog
     * comes first; otherwise permission is requested with the same code, and
     * onRequestPermissionsResult finishes the job. When already granted, the sound is set at once.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio144055.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setRingtoneFromItem(trackIndex, 1);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, 2);
                break;
            case 3:
                // Menu code 3 maps to ringtone type 4, the value getRingtoneTypeName expects for
                // alarms.
                setRingtoneFromItem(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created lazily with empty text and reused by every later call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Both the repeat and shuffle modes live in this file, which is separate from the
        // per-activity preferences used for the list scroll.
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult resumes the pending request. Cancel and dismiss clear it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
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
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) write access is assumed; from then on Settings.System.canWrite
        // decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener resultHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {

        // The positive and negative buttons share one handler, which tells them apart by the which
        // argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, resultHandler)
                .setNegativeButton(android.R.string.cancel, resultHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Requires mounted storage, a playlist, a valid index and a non-live track; a phone ringtone
     * (type 1) also needs telephony. The item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(final int selectedItem, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(selectedItem)) {
                    track = playlist.getItem(selectedItem);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        // No TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports false.
        final TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        final String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Puts an empty placeholder list in the manager's slot, then asks it to expand the resource
     * arrays and save the result to the JSON file; the PLAYLIST_EXPANDED broadcast delivers it.
     */
    private void reloadPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio144055_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio144055/radio_playlist_42";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio144055_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio144055_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio144055_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio144055_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio144055_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio144055_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Brings the title, time and buttons in line with the service, but only while it plays this
     * playlist. While playing, progressRunnable is rescheduled one second later; removing it first
     * keeps a single update pending.
     */
    void syncPlayerState() {
        if (audioService != null && isPlaybackOfPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 means none is known and is shown as 0:00.
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        final int delay = 1000;
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, delay);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on first use or hands the new list to the existing one, restores the
     * scroll, and restarts cache reconciliation. It then runs any pending auto-play once both the
     * playlist and the service are ready.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio144055);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();

        // if there is a requested track and the player is ready then play it
        if (playlist != null && audioService != null) {
            // Auto-play runs when the service is stopped, or paused on a different playlist; e.g.
            // autoPlayTrack 2 with the service stopped plays track 2, then resets the index to -1
            // either way.
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // autoplay the first track after the playlist is loaded
                if (autoPlayOnStart) {
                    final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
            }
            // Cleared even when nothing was played, so auto-play on start is tried only once.
            autoPlayOnStart = false;
        }
    }

    /**
     * Order of precedence: the stored preference, then the shown playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * The playlist goes through the manager's static slot, and the intent names the file only.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.action.SAVE",
                null, this, Radio144055_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio144055_playlist.json");
        Radio144055_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds and is passed to the manager's LOAD action; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.action.LOAD",
                null, this, Radio144055_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio144055_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True only when the service is bound and holds the same playlist as the one shown.
     */
    private boolean isPlaybackOfPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On connection the service is taken from the binder's reference, the controls are synced, and
     * a paused player restarts the blink. If the service's list is empty it gets ours, and if it
     * holds the same list its instance is adopted. Pending auto-play then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlayerState();

            if (audioService != null && isPlaybackOfPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    boolean samePlaylist = playlist.isSameAs(serviceList);
                    if (samePlaylist) {
                        // Adopting the service's instance makes the cursor and player state seen
                        // here the same as in the service.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Computed after the possible adoption; a service paused on another playlist also
                // allows auto-play.
                final boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cache service is configured with its index and cache file names as soon as it
            // connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setCacheFile("Radio144055_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Only the bound flag and infoLoader are cleared; audioCacheService keeps its last
            // reference.
            infoLoader = null;
        }
    };

    // hands a loaded playlist to the audio service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list differs from the one shown, the new list is handed over
                // only if it is the same playlist as the service's; otherwise the method returns
                // and the service keeps its list.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // If the service's cursor does not point at the item being played, the item is
                    // looked up in the new list, first as an object and then by uri. Example: the
                    // playing item sits at index 4 in the new list, so the cursor becomes 4.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's cursor alone.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list before the hand-over.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    private void stopTimeBlink() {
        // Stopping always leaves the time visible, even if the timer had just hidden it.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache, a non-empty name and an existing file at the path the
        // cache service gives.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the first visible row stored by saveListState, 0 if none.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The player state name and the current index are saved next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Updates the seek bar and time from the service and reposts itself every 1000 ms while the
     * service plays, on the seek bar when it exists and on the time view otherwise. A position of
     * -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        final int delay = 1000;
                        seekBar.postDelayed(progressRunnable, delay);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        final int delay = 1000;
                        currentTimeView.postDelayed(progressRunnable, delay);
                    }
                }
            }
        }
    };

    /**
     * Runs off the main thread and checks each playlist item's cache entry against the files on
     * storage and the player's state, setting dirty for every change; onPostExecute redraws the
     * rows when something changed. The activity's fields are read directly from the background
     * thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio144055 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            AudioService player = activity.audioService;
            boolean dirty = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and Wi-Fi state are read once per run, not once per track.
                boolean hasStorage = isExternalStorageMounted();
                boolean hasWifi = NetworkState.isWifi();
                CacheItem cacheItem;
                if (player != null) {
                    final boolean samePlaylist = playlist.isSameAs(player.getPlaylist());
                    final AudioItem currentTrack = samePlaylist ?
                            player.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop checks isCancelled, so a replaced or stopped task ends early.
                    for (int track = 0; track < trackCount && !isCancelled(); ++track) {
                        final AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.contains(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry stays cached only with storage mounted and the
                                // file present; otherwise the cached flag is dropped.
                                if (cacheItem.cached) {
                                    boolean success = hasStorage && activity.cachedFileExists(cacheItem.fileName);
                                    if (!success) {
                                        activity.audioCacheService.setCached(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean success = hasStorage && activity.cachedFileExists(cacheItem.fileName);
                                    if (success) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                // The state read earlier is used, so the flag changes above do not
                                // affect the checks below.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are resent to the queue only on Wi-Fi and only when
                                // downloadable and not live.
                                if (hasWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !isCurrentTrack)) {
                                    // only the current track of the playing playlist can still be playing
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The service's current track takes STREAMING or PLAYING while playing
                            // and PAUSED while paused; any other state leaves its entry unchanged.
                            if (samePlaylist) {
                                if (isCurrentTrack) {
                                    boolean changed = false;
                                    if (player.isPlaying()) {
                                        if (player.isStreaming()) {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else {
                                        if (player.isPaused()) {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                            changed = true;
                                        }
                                    }

                                    if (changed) {
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flag is reconciled with the files;
                    // playback states are left alone.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean success;

                                // A cached entry whose file is still there needs nothing;
                                // otherwise its flag is cleared.
                                if (cacheItem.cached) {
                                    success = hasStorage && activity.cachedFileExists(cacheItem.fileName);
                                    if (success) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    // Entries that are neither cached nor DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    success = hasStorage && activity.cachedFileExists(cacheItem.fileName);
                                    if (success) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return dirty;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean dirty = (Boolean) result;
            // Rows redraw only when the run was not cancelled, changed something, and the list
            // view still exists.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
