/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls. It drives an
 * AudioService and an AudioCacheService, which are bound in onStart and unbound in onStop. The
 * playlist is either built at once from the Radio113707 resource arrays or, when those arrays need
 * expanding, requested from Radio113707_PlaylistManager through LOAD, EXPAND and SAVE intents
 * whose outcome comes back as local broadcasts to PlaylistManagerReceiver. Player state reaches
 * the screen through AudioServiceReceiver broadcasts and a one-second polling runnable, and is
 * shown only while the service holds a playlist that isSameAs this one. Each row's context menu
 * offers sharing, a track info dialog filled by a background fetch, sound assignment behind a
 * permission chain, and cache downloads, while CacheSyncTask reconciles cache states after every
 * list refresh.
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
import java.util.Map;

/**
 * Receives control-button clicks through onClick, row taps through onTrackClick and long presses
 * through onCreateTrackContextMenu; refreshList passes this instance three times to the
 * PlaylistAdapter constructor.
 */
public class Radio113707 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet set. onCreate replaces it with AppInfo.getAccentColor, and it is later
     * passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;

    private static boolean enabled = true;

    /**
     * Holds whatever setTitleText last wrote, even when the title view was missing. It is saved as
     * StatusText so recreation restores the title, and the Stopped and now-playing handlers
     * compare it with R.string.no_track to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Only one sync runs at a time: refreshList cancels the previous task before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Replaced when the playlist manager broadcasts a loaded or expanded list. onServiceConnected
     * swaps it for the service's own instance when both describe the same list, so index and state
     * changes made by the service show in the rows.
     */
    private Playlist playlist;

    /**
     * Null until playerConnection connects and again after onDestroy; most uses check it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop.
     * serviceBindRequested is set as soon as bindService is called, so onStart and playTrack do
     * not bind twice while a connection is still pending, and onStop unbinds in either state.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Inflated by onCreateDialog for TRACK_INFO_DIALOG and reused by onPrepareDialog and
     * onSaveInstanceState to reach the text views and the scroll position.
     */
    private View trackInfoView;
    /**
     * This flag and the field texts below are written to the saved instance state and read back in
     * onCreate, so an open track info dialog keeps its contents across recreation. The flag is set
     * when the dialog is shown and cleared by its OK button or by cancelling.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured only while the dialog
     * shows, restored by a posted scrollTo, and reset to 0 by showTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. It is saved as GettingTrackInfo, and onPrepareDialog
     * for PROGRESS_DIALOG reads it to decide which fetch to start.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it; resetTrackInfo and showTrackInfo clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream URL in onPrepareDialog, where an equal URL skips the status
     * fetch. It is saved under LastBad7Html and restored in onCreate; volatile makes a write on
     * one thread visible to reads on others.
     */
    volatile String lastBadUrl;
    private boolean configChanging;

    /**
     * -1 in both means no sound request is waiting. pendingRequestCode holds 1 for ringtone, 2 for
     * notification sound or 3 for alarm, and pendingTrackType holds the list position chosen in
     * the context menu. They outlast the write-settings screen and the permission prompt so
     * onActivityResult and onRequestPermissionsResult can finish the request, and every outcome
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;

    /**
     * True when Playlist.isExpandable reports that the resource tracks need the playlist manager;
     * it drives loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh start that was not opened from a notification. It asks the first connection
     * or list refresh to play track 0 if the player is idle.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a refresh spinner that was requested before the menu existed.
     */
    private boolean progressPending;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so repeated messages replace the shown text instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor with the toolbar theme's text color or a swatch color. It tints
     * the control icons and colors the title and time text.
     */
    private int textColor = -536870913;
    /**
     * Set by onToolbarSwatchReady and used as the control bar background.
     */
    private int toolbarColor;
    private int tintColor = -536870913;
    /**
     * These flags gate the context menu entries in onCreateTrackContextMenu and are checked again
     * in onContextItemSelected. With the values given here, share is added and the ringtone,
     * notification and alarm entries are not.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar; when false, it removes
     * the share item.
     */
    private boolean showShareAction = true;
    /**
     * Null until onCreateOptionsMenu finds R.id.refresh, and null when refresh is removed.
     * startRefreshProgress and stopRefreshProgress work through it.
     */
    private MenuItem refreshItem;

    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity; task callbacks post their dialog changes
     * through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, or -1 when there is none.
     * onServiceConnected plays it unconditionally, and refreshList plays it only when the player
     * is stopped or paused on another list; either one resets it to -1.
     */
    private int autoPlayTrack = -1;

    private TrackInfoLoader cacheLoadTask;

    /**
     * Dialog IDs for showDialog.
     */
    final static int TRACK_INFO_DIALOG = 2;
    final static int PROGRESS_DIALOG = 3;

    /**
     * Binding callback for AudioService, requested in onStart and again in playTrack when no
     * binding exists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service out of the binder's serviceRef; the checks below tolerate a null
            // result.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Restarts blinking at once when the connected service is already paused on this
            // playlist, so a screen reopened over a paused player shows the blinking time without
            // waiting for a state broadcast.
            if (null != audioService && isOwnPlaylistActive() && AudioService.PlaybackState.Paused == audioService.getState()) {
                if (null != blinker) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. A service with no playlist, or an empty one, receives
                // this playlist with auto play off. A service already on the same list keeps its
                // instance, which this screen and its adapter adopt so the rows show the service's
                // current index and state. A service on another non-empty list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack wins and goes to playTrack whatever the player state.
                // Otherwise a pending auto play starts track 0 only when the player is stopped, or
                // paused on a different playlist. Either way the pending values are cleared, so
                // later reconnects do not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Binding callback for AudioCacheService, requested in onStart alongside the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The index and cache file names are set on every connection.
            cacheService.setIndexFile("audio_cache.dat");
            cacheService.setCacheFile("Radio113707_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops cacheLoadTask along with the bound flag.
            cacheLoadTask = null;
        }
    };

    /**
     * Builds the text shared for a track. Missing parts are skipped together with their commas:
     * title "Song", artist "A" and year "1999" give "Song (A, 1999)", and only album "B" gives
     * "Song (B)". A shareable item gets a space and its URL appended. Without a title only the URL
     * is used, or "" if there is none. A non-empty result is wrapped in R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        String title = item == null ? "" : item.title;
        if (null != title && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = null != artist && artist.length() > 0;
            boolean hasAlbum = null != album && album.length() > 0;
            boolean hasYear = null != year && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
                description = title + " (";
                if (hasArtist) {
                    description += artist;
                    if (hasAlbum) {
                        description += ", " + album;
                    }
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            description += year;
                        }
                    }
                }
                description += ")";
            } else {
                description = title;
            }
            if (item.isRemote()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
        } else {
            description = item == null ? "" : item.uri;
            if (null == description || description.length() <= 0) {
                description = "";
            } else {
                description = item.uri;
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. The
     * result code is not consulted; the permission is queried again instead. If it is now held and
     * a sound request is pending, the flow moves on to the storage permission with the same
     * request code and list position; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if (-1 != pendingRequestCode && -1 != pendingTrackType) {
                    requestStorageAccess(pendingRequestCode, pendingTrackType);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        // The superclass runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Toggles the elapsed time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Runs on each blinker tick and alternates the time view between visible and invisible.
        // With no time view yet, a tick does nothing and blinkVisible keeps its value.
        @Override public void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Registered on LocalBroadcastManager in onStart for the state, position, now-playing text,
     * track and error actions, and unregistered in onStop, so it only runs while the activity is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every broadcast is ignored while the service is not on this screen's playlist, so
            // playback started from another screen does not overwrite these controls.
            if (!isOwnPlaylistActive()) return;

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // The state extra must hold an AudioService.PlaybackState name; Enum.valueOf
                // throws for a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing re-reads title and position through updatePlaybackUi, which also
                    // schedules the one-second progress updates, and shows the pause button.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // The blinker is stopped for Playing, Preparing and Stopped, with the time
                        // shown, and started for Paused.
                        if (null != blinker && null != currentTimeView) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing shows the new track title and zeroes the seek bar and the time, so
                    // the previous track's position does not linger while the next one loads.
                    case Preparing:
                        if (null != audioService) {
                            setTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (null != blinker && null != currentTimeView) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Paused shows the play button and starts the blinking time;
                    // onServiceConnected and the playlist receiver restart it the same way after a
                    // reconnect.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinker) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here; if the layout has
                        // no R.id.seekbar, it stays null.
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (null != blinker && null != currentTimeView) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop unless it already shows
                        // R.string.no_track, so a stopped player shows no stale track name.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so the adapter can reflect the playing
                // track; recyclerView is used here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra (default 0) sets the seek bar progress and the time text
                // formatted by TimeFormatter; without a seek bar only the text changes.
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes R.string.no_track. A non-empty text is replaced
                // by "" when the service is stopped and the title shows something other than
                // no_track, so a late now-playing text after a stop leaves the title blank.
                if (null == text || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTitleText(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Receives the playlist manager's results for the LOAD, EXPAND and SAVE intents sent by
     * loadPlaylist, reloadPlaylist and savePlaylist; it is registered in onStart and unregistered
     * in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it asks whether the service had no
                // playlist or was on the old one; only then is the new list pushed to the service
                // below.
                boolean shouldSyncServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The stored repeat and shuffle choices override whatever the loaded list carried.
                // A stored repeat name that is not a RepeatMode makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        preferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                // The manager leaves its result in a static holder rather than in the broadcast; a
                // null result leaves the screen unchanged.
                Playlist pl = Radio113707_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters. syncServicePlaylist first copies the service's current
                    // index and state onto the new list, refreshList then draws it and runs any
                    // pending auto play, and savePlaylist writes it back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (shouldSyncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts blinking when the service is paused on the newly adopted list, as
                    // onServiceConnected does.
                    if (null != audioService && isOwnPlaylistActive()
                            && AudioService.PlaybackState.Paused == audioService.getState()) {
                        if (null != blinker) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list that could not be loaded is rebuilt by expanding the resource arrays
                // again.
                reloadPlaylist();
            } else if ("com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // An expanded list is adopted like a loaded one but not saved here, because
                // reloadPlaylist asks the manager to save after expanding. The refresh spinner
                // stops whether or not a list came back.
                boolean shouldSyncServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        preferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist pl = Radio113707_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (shouldSyncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus value. Only ERROR_EXPANDING has an
                // effect, stopping the spinner started by reloadPlaylist; other statuses and a
                // missing extra are ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (null != statusName) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }

    }

    /**
     * Brings a freshly loaded list in line with the service and hands it over. If the service has
     * a playlist that neither matches the field nor isSameAs the new list, the method returns and
     * the service keeps its own list. Otherwise the service's current position is carried over
     * when possible, its player state is copied, and the service ends up holding the new list with
     * player type 3.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // this.playlist is the field, while the rest of the method uses the parameter;
                // both callers pass the field, so they name the same list.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // For example, service index 3 whose item equals the service's current item
                    // stays 3. If they differ, or the index is -1, the current item is searched in
                    // the new list with indexOf and then indexOfUri, and -1 from both is rejected
                    // by isValidIndex, leaving the list's own index.
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (null != serviceTrack) {
                            trackIndex = playlist.indexOf(serviceTrack);
                            if (-1 == trackIndex) {
                                trackIndex = playlist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist or the lists correspond.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Starts a fresh expansion of the resource tracks in Radio113707_PlaylistManager. A
     * placeholder list with the name, modes and owner class goes into the manager's static holder
     * before the EXPAND intent is sent. The four resource array IDs name the files, titles,
     * descriptions and types, and the manager is asked to save to the same JSON file that
     * loadPlaylist and savePlaylist use. The outcome returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void reloadPlaylist() {
        Intent cmdIntent = new Intent("com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113707_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio113707/radio_playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        // Repeat is OFF in the placeholder; the receiver replaces it with the stored REPEAT_MODE
        // when the expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist placeholder = expander.build();
        Radio113707_PlaylistManager.setCurrentPlaylist(placeholder);

        cmdIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113707_track_files);
        cmdIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113707_track_titles);
        cmdIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113707_track_descriptions);
        cmdIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113707_track_types);

        cmdIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio113707_playlist.json");
        cmdIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(cmdIntent);
        startRefreshProgress();
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a row that is no longer bound, are
     * ignored; others play through playTrack and log a Play event.
     */
    @Override public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio113707");
    }

    /**
     * statusText is updated even if the view cannot be found, so onSaveInstanceState still stores
     * the intended title. The view is looked up lazily because playTrack and onStop null it.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks the time view up lazily; without one the call has no effect.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Turns a RingtoneManager type into its label for toasts. Any type other than alarm,
     * notification or ringtone throws IllegalArgumentException, and the callers here pass only
     * those three.
     */
    private String soundTypeLabel(int RingtoneType) {
        int resourceId = 0;
        switch (RingtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + RingtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so the answer is true;
     * from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager counts
     * as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * trackIndex is the list position from the context menu and soundType is a RingtoneManager
     * type. The checks run in order: mounted external storage, a playlist, a valid item, not a
     * live stream, and phone service for ringtones only; each failure shows its own toast. On
     * success SetRingtoneService starts with the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (hasExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (null != trackItem) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only for a non-null value that differs from lastBadUrl.
     */
    private boolean isDifferentUrl(final String url) {
        return null != url && !url.equals(lastBadUrl);
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise the cache
     * service maps the name to a path and the file's existence decides; CacheSyncTask also calls
     * this from its background thread.
     */
    private boolean isCachedFileAvailable(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Resolution order is the PLAYLIST_MODE preference, then the current playlist's mode, then the
     * service's mode, then SEQUENTIAL. Once a playlist exists, its mode is returned as is, even if
     * null. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode playMode = null;
        SharedPreferences preferences = preferences();
        String savedMode = (null != preferences) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (null != savedMode) {
            playMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playMode == null) {
            if (null != playlist) {
                playMode = playlist.shuffleMode;
            } else if (null != audioService) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager to load the saved JSON list, sending ageLimit as the
     * MAX_AGE_MILLISECS extra; callers pass 86400000 or 0. The answer returns as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter triggers reloadPlaylist.
     */
    private void loadPlaylist(long ageLimit) {
        Intent cmdIntent = new Intent("com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.action.LOAD", null,
                this, Radio113707_PlaylistManager.class);
        cmdIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio113707_playlist.json");
        cmdIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(cmdIntent);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage is treated as absent.
     */
    private static boolean hasExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Second step of the sound flow, after write-settings access. Both arguments are recorded
     * first so the permission callbacks can finish the request. Without WRITE_EXTERNAL_STORAGE it
     * either shows a rationale dialog whose OK asks for the permission, or asks at once; the
     * answer comes back under the same request code. With the permission already held, it calls
     * setAsSound now, mapping 1 to ringtone, 2 to notification and 3 to alarm.
     */
    private void requestStorageAccess(int requestCode, final int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when OK
                                        // is pressed, so it is whatever was recorded last.
                                        ActivityCompat.requestPermissions(Radio113707.this, new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                        break;
                                    // The negative button and any other button drop the pending
                                    // request, as cancelling the dialog does.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio113707.this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackType = -1;
        }
    }

    /**
     * First step of the sound flow when writing system settings is not yet allowed. The dialog's
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes from there; cancel or back drops the pending request.
     */
    private void requestWriteSettings(int requestCode, final int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev127586.app330167"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });
    }

    /**
     * Handles the control bar and the shuffle and repeat indicators. Play, pause and stop go to
     * the service as start commands and do nothing before it is bound.
     */
    @Override public void onClick(View v) {
        if (null != v) {
            int id = v.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    // Play hands this playlist to the service first, so pressing play after
                    // another screen played takes the service over. It then sends the current
                    // index, or 0 without a playlist, with player type 3.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent cmdIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    cmdIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    cmdIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    startService(cmdIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio113707");
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service as rewind
                // and skip commands. Otherwise only the list's own current index moves and the
                // rows redraw, so the next play starts from there.
                if (isOwnPlaylistActive()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isOwnPlaylistActive()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL,
                // including null, switches to SEQUENTIAL.
                Playlist.ShuffleMode playMode = currentPlaylistMode();
                if (playMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // repeat mode counts as OFF, so the first press sets ONE_TRACK.
                Playlist.RepeatMode repeat = null != playlist && null != playlist.repeatMode
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, which may be a different object,
     * and stores it as PLAYLIST_MODE for currentPlaylistMode and later loads. commit writes
     * synchronously. A null or empty message shows no toast, which the options menu relies on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playMode, String toastMessage) {
        if (null != playlist) {
            playlist.shuffleMode = playMode;
        }
        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = playMode;
        }

        SharedPreferences preferences = preferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service receives the mode through setRepeatMode rather than a field write. The stored
     * REPEAT_MODE is what PlaylistManagerReceiver applies to loaded lists, and a null or empty
     * message stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(repeat);
        }
        if (null != playlist) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences preferences = preferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (null != toastMessage && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are dropped. The toast is created once with LENGTH_SHORT and reused,
     * so a second message replaces the first at once.
     */
    private void showToast(String message) {
        if (null == message || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (null != toast) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Refreshes the controls from the service when it is on this playlist, and does nothing
     * otherwise. The title is set only when titleView is null, as after playTrack or onStop, so a
     * title written by a broadcast is not overwritten on every call.
     */
    void updatePlaybackUi() {
        if (null == audioService || !isOwnPlaylistActive()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (titleView == null) {
                setTitleText(audioService.getTrackTitle());
            }
            int position = audioService.getPosition();
            // A position of -1 shows as 0:00.
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && null != currentTimeView) {
                // Removing before posting keeps a single chain of progress updates when this runs
                // repeatedly, for example from both the connection callback and a Playing
                // broadcast.
                currentTimeView.removeCallbacks(progressRunnable);
                currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        // This runs outside the hasTrack check, so the buttons also follow a player without a
        // track.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * True only with a service and a playlist whose isSameAs matches the service's playlist. It
     * gates the broadcast handler, the blinking and the previous and next buttons.
     */
    private boolean isOwnPlaylistActive() {
        return null != audioService
                && null != playlist
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * When playing on this playlist, the play button is hidden and the pause button shown; in
     * every other case it is the reverse. Buttons are looked up lazily, and a missing one is
     * skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = isPlaying && isOwnPlaylistActive();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service once a second while it plays, updating the seek bar and time text, and
     * stops rescheduling as soon as isPlaying is false; updatePlaybackUi starts it again. A
     * position of -1 sets progress -1 and shows 0:00. It re-posts on the seek bar when one exists
     * and on the time view otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        confirmDialog.show();
    }

    /**
     * Each entry carries its action in the group ID and the row position in the item ID, which
     * onContextItemSelected reads back. The header is the track title, or a generic title when the
     * item is null, and only valid positions get entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, offered only for a real item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and telephony; notification and alarm need
            // only their flags.
            if (ringtoneEnabled && hasPhoneService()) {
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
            // Download entries (groups 11, 12, 13, 18 and 19) appear only for items whose type is
            // not a stream.
            if (null != item && !item.type.isStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download);
                menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the row position set by onCreateTrackContextMenu. -1 and unknown groups
        // go to the superclass, and every handled group returns true.
        int position = item.getItemId();
        if (-1 == position) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound groups 1 to 3 use their group number as the request code, which
            // onRequestPermissionsResult maps back to a sound type. Without write-settings access
            // the flow starts at requestWriteSettings; otherwise it starts at
            // requestStorageAccess.
            case 1:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, position);
                    } else {
                        requestStorageAccess(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, position);
                    } else {
                        requestStorageAccess(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, position);
                    } else {
                        requestStorageAccess(3, position);
                    }
                }
                break;
            // Share sends plain text built by describeTrack through ACTION_SEND. An item with
            // neither title nor URL falls back to R.string.listening_to with the app name.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    String message = "";
                    if (null != playlist) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (null != trackItem) {
                            message = describeTrack(trackItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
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
            // Group 6 only records the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch.
            case 6:
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (null != trackItem) {
                        trackInfoItem = trackItem;
                        // onPrepareDialog starts the metadata fetch for
                        // trackInfoItem.
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            // Group 11 downloads a downloadable, non-live track and plays it when done. A play
            // intent for AudioService carries the position, player type 3, playlist ID, manager
            // prefix and title. It is wrapped in a PendingIntent and handed to the cache as its
            // autoplay action.
            case 11:
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (null != trackItem && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // intents that differ only in extras are not merged into one existing
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113707_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                        }
                        // The load intent for the same JSON file travels inside the play intent as
                        // a separate PendingIntent.
                        Intent loadIntent = Radio113707_PlaylistManager.createLoadIntent(this, "Radio113707_playlist.json");
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound, it is called directly; otherwise a
                            // DOWNLOAD start command with AUTOPLAY true and the same PendingIntent
                            // is sent.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio113707");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            // Group 12 queues the download without autoplay, either directly or, when the cache is
            // not bound, through a DOWNLOAD start command with AUTOPLAY false.
            case 12:
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (null != trackItem && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(trackItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                if (null != playlist && null != cacheService) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (null != trackItem) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track and log a Play event.
            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio113707");
                break;
            // Pause and stop (groups 16 and 17) act only when the service is on this playlist and
            // the position is playable, and they switch auto play off before sending the command.
            case 16:
                if (null != audioService && null != playlist) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent cmdIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(cmdIntent);
                    }
                }
                break;
            case 17:
                if (null != audioService && null != playlist) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent cmdIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(cmdIntent);
                    }
                }
                break;
            // Group 18 sets the track's cache priority to 0. On the playing list the player is
            // stopped first, and cacheChanged is set even without a cache service; on another list
            // the cache service is required. The rows redraw only when cacheChanged is set.
            case 18:
                if (null != audioService && null != playlist) {
                    boolean cacheChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (null != cacheService) {
                            cacheService.setPriority(playlist.getUri(position), 0);
                        }
                        cacheChanged = true;
                    } else if (null != cacheService) {
                        cacheService.setPriority(playlist.getUri(position), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, either directly or, when the cache is not bound,
            // through a DELETE start command.
            case 19:
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (null != trackItem) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.delete(trackItem.uri);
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
     * Supplies R.layout.audio_main; onCreate expects it to hold R.id.recycler, which it uses
     * without a null check.
     */
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override protected boolean isDetailActivity() { return false; }

    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override protected boolean isToolbarEnabled() { return true; }

    @Override protected boolean getHandleCustomWindowColor() { return false; }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113707_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the screen and picks the playlist source. Saved state restores the info dialog
     * fields, the title and the flags, while a fresh start reads the auto play request from the
     * intent. If the playlist manager is idle, expandable resources are loaded through it and
     * fixed ones are built here; if it is busy, its result is awaited, with the spinner shown
     * while it expands.
     */
    @Override public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113707_activity_title);

        // The stub is inflated before the button lookups below so they can find the views it adds.
        ViewStub musicControlStub = ((ViewStub) findViewById(R.id.music_controls));
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of overriding it.
            musicControlStub.setInflatedId(View.NO_ID);
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(View.GONE);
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

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 default is replaced.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }

        boolean hasTrackItem = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // LastBad7Html must match the key written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was under way, which below selects a load age of 0.
            hasTrackItem = null != trackInfoItem;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Read only on a fresh start, so recreation after rotation does not start the same
            // track again; launches from a notification skip the first-track auto play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, expandable tracks are loaded through it (age 0 if a track info
        // dialog was showing or being fetched, otherwise 86400000) and the refresh action is kept.
        // Fixed tracks become a list here and are drawn at once.
        if (!Radio113707_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Radio113707_track_types, R.array.Radio113707_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || hasTrackItem ? 0 : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio113707/radio_playlist_1";
                // addTracks returns the expander configured below; the four arrays give files,
                // titles, descriptions and types.
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio113707_track_files,
                        R.array.Radio113707_track_titles, R.array.Radio113707_track_descriptions,
                        R.array.Radio113707_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A busy manager means a load or expansion is already under way. A fresh start
            // recomputes the flags, while recreation keeps the saved ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Radio113707_track_types, R.array.Radio113707_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio113707_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into R.id.contentAdLayout, the same container onDelayedAdLoad reloads.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text color from the toolbar theme until a swatch
        // arrives.
        applyThemeColor(-1);

    }

    /**
     * swatchColor -1 means deriving the text color from the R.attr.toolbar_theme theme; when that
     * attribute resolves to 0, the previous textColor stays. Any other value is used directly.
     * tintColor becomes the theme's accent for that text color, or the text color itself without a
     * theme. The text color tints the play, pause and stop icons with SRC_IN, which keeps their
     * shapes but replaces their colors, and colors the title and time text.
     */
    private void applyThemeColor(int swatchColor) {
        if (-1 == swatchColor) {
            int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (0 != themeRef) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRef));
                textColor = swatchColor;
            }
        } else {
            textColor = swatchColor;
        }

        tintColor = textColor;
        int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (0 != themeRef) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRef), textColor);
        }


        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (null != imageView) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (null != imageView) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (null != imageView) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged. The text color is applied
     * in any case, and -1 there again means the theme lookup.
     */
    @Override protected void onToolbarSwatchReady(int toolbarColor, int textColor) {

        if (-1 != toolbarColor) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlView = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControlView) {
                musicControlView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);

    }

    /**
     * With the menu item present, its action view is expanded to show progress; otherwise
     * progressPending makes onCreateOptionsMenu start it once the menu exists.
     */
    private void startRefreshProgress() {
        if (null != refreshItem) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, so a stop before the menu exists also cancels a deferred
     * start.
     */
    private void stopRefreshProgress() {
        if (null != refreshItem) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Draws the current playlist, creating the adapter on first use and swapping its list
     * afterwards. It then restores the saved scroll position, restarts CacheSyncTask and runs any
     * pending auto play once a service is bound. Without a service, the auto play values wait for
     * onServiceConnected.
     */
    private void refreshList() {
        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio113707);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // The previous sync is cancelled before a new one starts, so only the latest list is
        // reconciled.
        if (null != cacheTask) cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
        if (null != playlist && null != audioService) {
            // For example, AutoPlayTrack 2 with the service stopped plays track 2. With the
            // service playing anything, or paused on this list, nothing starts, and autoPlayTrack
            // is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. Playback starts if the service is stopped, or if it
                // is paused on a different playlist. A service that is playing, or paused on this
                // same list, is not interrupted.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlaylistMatch) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlaylistMatch) {
                    playTrack(0);
                }
            } else {
                // With no auto play requested, the method returns before touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Marks the index current in the list even when nothing can play. If the adapter has an item
     * there and the service is bound, it hands the list to the service with auto play off and
     * sends a PLAY command for the index. titleView is nulled so updatePlaybackUi writes the new
     * title. When serviceBound is false, a binding is requested with the same intent and
     * onServiceConnected updates the controls.
     */
    private void playTrack(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            trackItem = adapter.getItem(index);
        }
        if (null != trackItem && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent cmdIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            cmdIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
            startService(cmdIntent);
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(cmdIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Share is pinned to the toolbar with its icon, or removed. Refresh is kept only when
     * refreshNeeded, and a spinner deferred by progressPending starts now. The superclass overload
     * receives the inflater and the menu.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        // Items that leave handled false, including the shuffle items, also reach the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Always answers with R.string.no_current_track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved first so refreshList restores it when the expanded
                // list arrives.
                saveScrollState();
                reloadPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio113707");
                handled = true;
            }
            break;
            case R.id.share:
                // With a track in the service, the message is listening_to with its title, unless
                // the title is empty or equals no_track, plus a space and the URI for remote
                // items. For example, an empty title and a remote URI give just the URI. Without a
                // service track, the playlist's current item goes through describeTrack, and an
                // empty result falls back to the app name.
                String message = "";
                if (null != audioService && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (null != trackItem && trackItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += trackItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shared file holding PLAYLIST_MODE and REPEAT_MODE; the scroll state uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index. Called from onPause and before a refresh, and
     * read by restoreScrollPosition.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", position);
                    if (null != playlist) {
                        // playerState.name() requires the playlist to carry a non-null
                        // playerState.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
        if (null != preferences) {
            // Defaults to row 0 when nothing was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The list reaches the manager through its static holder before SAVE writes it to the JSON
     * file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent cmdIntent = new Intent("com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.action.SAVE", null,
                this, Radio113707_PlaylistManager.class);
        cmdIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio113707_playlist.json");
        Radio113707_PlaylistManager.setCurrentPlaylist(playlist);
        startService(cmdIntent);
    }

    /**
     * Managed dialogs are created once per ID and kept until removeDialog; onPrepareDialog
     * refreshes them before each show. Both ways of dismissing the info dialog clear
     * showingTrackInfo, so it is not restored after recreation.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog, so the next showDialog
                // builds and prepares it afresh. With no task running, the cancel only dismisses
                // it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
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

    /**
     * Runs before every show, including the automatic reshow after recreation. For
     * TRACK_INFO_DIALOG it fills the view from the trackInfo fields; for PROGRESS_DIALOG it starts
     * the fetch for trackInfoItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Artist, album, year, stream status and description each show their heading, divider
            // and text only when their field is non-empty; otherwise all three are GONE. An empty
            // title shows R.string.track_has_no_title.
            if (showingTrackInfo && null != trackInfoView) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != textView) {
                    textView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(
                            R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps an earlier scrollTo to the old content height.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            final AudioItem item = trackInfoItem;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    // A live URL equal to lastBadUrl is not fetched again; an empty StreamInfo is
                    // shown instead.
                    if (isDifferentUrl(url)) {
                        trackInfoItem = item;
                        StreamStatusTask task = new StreamStatusTask(new Radio113707DownloadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {url});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    InfoCallback listener = new Radio113707InfoCallback(this, item);
                    // Assets are opened through the AssetManager with the playlist folder
                    // prepended when set: folder "radio" and URI "a.mp3" open "radio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String asset = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (null != folder && !"".equals(folder)) {
                                asset = folder + "/" + asset;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(asset)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        String text = item.title + "\n" + item.uri + "\n"
                                                + getString(R.string.could_not_get_track_info);
                                        String title = getString(R.string.could_not_access_asset_file);
                                        trackInfoTitle = title;
                                        trackInfoShoutcast = text;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-live items fetch their info by URI with StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Without an item nothing is fetched, and the progress dialog is removed right
                // after it appears.
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /** The fetch behind the progress dialog is over: a later cancel finds nothing to stop. */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The track info dialog shows its new fields from the top. */
    void refreshTrackViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends a fetch. The task references are cleared at once, and the dialog swap is posted to the
     * handler, which removes the progress dialog, fills the fields, resets the scroll and shows
     * the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields from a fetch result; StreamInfo.empty() is recognised by identity and
     * treated like null. With a song title, the title becomes track title, two line separators and
     * song: "Radio" and "Song" give "Radio\n\nSong" where the separator is "\n". The stream
     * section lists online or offline (by non-zero status), current and unique listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are always cleared, and the
     * description comes from the item.
     */
    private void applyStreamInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (null != info && info != StreamInfo.empty()) {
            String CR = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + CR + CR + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(CR)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(CR)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(CR)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(CR)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Codes 1 to 3 come from requestStorageAccess. They finish the sound request for the stored
     * position when the first result is granted, and an empty result array does nothing. Other
     * codes go to the superclass, and the pending values are cleared after every code.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * Only expandable playlists react when the activity returns from stopped. A stored EXPANDED
     * status triggers a new expansion, SAVED triggers a load with age 86400000, and any other
     * status leaves the list as it is.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio113707_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override public void onResume() { super.onResume(); }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the info dialog state, the title and the flags under the keys onCreate reads. The
     * scroll offset is captured only while the info dialog shows; otherwise no TrackInfoScrollY is
     * written and onCreate falls back to 0.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (null != scroller) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reloads the ad into the same container onCreate used.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the player and the cache service once per start, guarded by serviceBindRequested,
     * using START intents with player type 3. It then registers the three receivers, skipping any
     * that already exist, and refreshes the controls; onStop undoes each step.
     */
    @Override public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent cmdIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this,
                    AudioService.class);
            cmdIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(cmdIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }

        // The receivers use LocalBroadcastManager, so only broadcasts sent within this app's
        // process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio113707.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();

    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, and
     * stops the blinking, the progress polling and the spinner. titleView and seekBar are dropped
     * so the next start looks them up again.
     */
    @Override public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio113707_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a binding that was requested but has not connected yet, since
        // bindService was called in both cases.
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

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinking and the progress updates start again on the next start.
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (null != currentTimeView) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override public void onPause() {
        super.onPause();

        // Saves the scroll position every time the activity leaves the foreground.
        saveScrollState();
        configChanging = false;
    }

    @Override public void onDestroy() {
        // Cancels an unfinished info fetch and drops the service reference before the superclass
        // tears the activity down.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Reconciles the cache states of the playlist's tracks with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by refreshList before execute; the task reads the playlist, player and cache service
         * through it on its background thread.
         */
        Radio113707 activity;

        /**
         * Returns whether any cache entry changed. With a player bound, each cached track is
         * checked. A cached flag whose file is gone or whose storage is unmounted is cleared, and
         * a DOWNLOADED entry without the flag gets it if the file exists or drops to NONE
         * otherwise. QUEUED downloadable non-live tracks are queued again while online, and
         * PLAYING or STREAMING entries not on the current track become STOPPED. Without a player
         * only the first two checks run, and each loop stops early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = hasExternalStorageMounted();
                boolean networkAvailable = NetworkState.isOnline();
                if (audioService != null) {
                    boolean ownPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, currentItem comes from AudioItem.empty(),
                    // and isCurrent only matters together with ownPlaylist.
                    AudioItem currentItem = ownPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!ownPlaylist || !isCurrent)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this playlist takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // player state leaves the entry untouched and moves on to the next
                            // track.
                            if (ownPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
