/*
 * Shows a playlist of audio tracks and streams in a RecyclerView, with play, pause, stop, previous
 * and next controls, per-track context menus and a track info dialog. The playlist is either built
 * at once from resource arrays or, when it can be expanded, loaded, expanded and saved by the
 * Radio53464_PlaylistManager service, whose results come back as local broadcasts. onStart binds
 * to AudioService and AudioCacheService and registers the broadcast receivers, and onStop undoes
 * all of it, so every service field may be null at any moment and each use is guarded. Playback
 * commands go to the service as intents, and the controls follow the service's state broadcasts
 * only while the service holds this screen's playlist. Shuffle and repeat modes persist in shared
 * preferences, and the list position and track-info fields survive in preferences and instance
 * state.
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
import android.text.format.DateUtils;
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
 * PlaylistAdapter is built in refreshList with this activity as its track-click and context-menu
 * listener, and onCreate sets this as the click listener of the control buttons, so all user input
 * arrives through the callbacks of this one class.
 */
public class Radio53464 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    // Constants
    private static final String PLAYLIST_FILE = "Radio53464_playlist.json";

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids are passed to showDialog and removeDialog. onCreateDialog builds each dialog once,
     * and onPrepareDialog fills the info dialog or, for the progress id, starts the background
     * fetch whose result later opens the info dialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Inner classes
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * LocalBroadcastManager delivers these broadcasts on the main thread, so the handler
         * touches views and fields directly; it is registered in onStart and unregistered in
         * onStop, so nothing arrives while the activity is stopped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback started from another playlist never moves these controls, the seek bar or
            // the title.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant,
                // so the sender must always put a constant's exact name in this extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button and hides play; a preparing track
                        // counts as playing for the buttons so the user can pause it at once.
                        updatePlayButtons(true);
                        // The blink timer may have left the time view invisible mid-blink, so
                        // stopping it also forces the view visible; the same pair of steps is
                        // repeated for the Playing and Stopped states.
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlayerUi reads the position from the service and restarts the
                        // one-second progress updates, which stopped rescheduling themselves while
                        // the track was not playing.
                        updatePlayerUi();
                        updatePlayButtons(true);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // While paused, the blink timer runs the runnable built with blinkHandler,
                        // which flips the time view between visible and invisible on each tick.
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls the cached seek bar, so it is looked up again here before
                        // being reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clear the status text unless it already says there is no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows draw the state of their track, so any state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent, which moves the seek bar to its
                // start and shows 0:00; with no seek bar only the time text changes.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no-track string instead of a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // A stopped player keeps its text blank.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // An error broadcast puts its message in the title; without a message the title
                // keeps its current text.
                String message = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
            String action = intent.getAction();
            if (!"com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent by startLoadService,
     * refreshPlaylist and savePlaylist; LOADED and EXPANDED install the new playlist, NOT_LOADED
     * starts an expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the comparison is against the
                // old playlist: true when the service is bound and holds no playlist, or one
                // isSameAs the old one.
                boolean playlistChanged = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The repeat mode comes from the same preference key that setRepeatMode writes,
                // OFF when nothing is stored; valueOf throws on a stored name that is not a
                // RepeatMode constant.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // The manager keeps the playlist it produced in a static slot; a null there leaves
                // the current playlist, the list and the service untouched.
                Playlist newPlaylist = Radio53464_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist may hand the playlist to the service and move its
                    // current index; when playlistChanged is true the playlist is handed over
                    // again below anyway.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded playlist is written back through the manager's SAVE action,
                    // which also stores it in the manager's static slot.
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    // A playlist that arrives while the service is paused on it resumes the
                    // blinking time display, as onServiceConnected does.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the playlist is rebuilt and expanded from the
                // resource arrays, and the refresh progress is shown until an EXPANDED or ERROR
                // broadcast.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Installs the expanded playlist like the LOADED branch but without saving, since
                // refreshPlaylist asked the manager to save after expanding; the refresh progress
                // is hidden even when no playlist came back.
                boolean playlistChanged = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio53464_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on a status that names no PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect, ending the refresh progress that refreshPlaylist
                // started.
                String status = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The receivers are non-null exactly while registered: onStart creates and registers each one
     * only when its field is null, and onStop unregisters and nulls it, so a receiver is never
     * registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private static boolean defaultEnabled = true;

    /**
     * -1 means not set; onCreate replaces it with the app's accent color, which is passed to
     * AppInfo.getAppName when a share text falls back to the app name.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * Hold a sound request while the permission dialog, the permission prompt or the system
     * settings screen is open: the type is one of the REQUEST_ codes below and the code is the
     * playlist position; -1 in either means no request is waiting.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;
    /**
     * Each code both selects the sound kind and serves as the request code of requestPermissions,
     * so onRequestPermissionsResult can switch on it to know which sound to set.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;
    /**
     * Request code of the system write-settings screen; onActivityResult checks it to resume the
     * waiting sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Data
    private Playlist playlist;

    // Track info
    String trackInfoTitle;
    /**
     * The info dialog shows these strings; they are filled before showDialog, read in
     * onPrepareDialog and kept in instance state so the dialog can be filled again after
     * recreation. Empty or null strings hide their section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, restored in onPrepareDialog only when a description is
     * shown; onSaveInstanceState reads it from the live scroll view and new info resets it to 0.
     */
    int trackInfoScrollY;

    // Services
    private View trackInfoView;
    private TrackInfoLoader loader;
    /**
     * True while the info dialog is shown; its OK button and cancel clear it. onCreate uses it to
     * load the playlist with a maximum age of 0 after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set by the service connections and null until bound; audioService is only cleared in
     * onDestroy, so after onStop it can still point at a service this activity no longer binds.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created with the activity, so posted runnables run on the main thread; dialog changes are
     * posted through it so they run after the current dialog callback has returned.
     */
    private final Handler handler = new Handler();

    // Track info
    AudioItem pendingTrack;
    /**
     * The track whose info is being fetched and the task fetching it. pendingTrack goes into
     * instance state so the fetch restarts after recreation, and cancelling the progress dialog
     * cancels the task.
     */
    TrackInfoTask pendingTask;
    /**
     * A uri equal to this value skips the stream status fetch and opens the info dialog with empty
     * stream info; it survives recreation through instance state.
     */
    volatile String lastBadUrl;

    // Called by the track info helpers (Radio53464InfoCallback, Radio53464ShowInfoRunnable) as they show the info: the fetch is over.
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrack = null;
    }

    // The new info shows from its top.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // The info dialog, which showDialog fills, shows it.
    void prepareTrackInfoDialog() {
    }

    // Toolbar
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Gates both the share entry of each track's context menu and its handling in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;

    // State
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not started from a notification; the first of refreshList and
     * onServiceConnected to see both a playlist and a bound service consumes it and may play track
     * 0.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item; true when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
     * then shows it, and the flag survives recreation through instance state.
     */
    private boolean refreshInProgress;

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is read only
     * when there is no saved state, so recreation never replays it.
     */
    private int autoPlayTrack = -1;
    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private Toast toast = null;

    // UI
    private String statusText;
    /**
     * Assumed non-null after onCreate; several handlers call getAdapter on it without a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Views are found lazily by the setters that use them; onStop clears trackTitleView and
     * seekBar so they are looked up again, and a null trackTitleView also tells updatePlayerUi to
     * reload the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Null before the options menu exists or when the refresh item was removed;
     * showRefreshProgress then only records a flag.
     */
    private MenuItem refreshMenuItem;
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * The requested flags are set when bindService is called and the bound flags when the
     * connection arrives; onStop unbinds when either is set, since a bind can be pending before
     * its connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * At most one sync runs: refreshList cancels the previous task before starting a new one and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, the share item stays in the toolbar as an always-shown action; when false it is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Blink phase: each tick shows the time view if this is true, hides it otherwise, then flips
     * it, so the view toggles once per tick.
     */
    private boolean timeBlinkOn = false;
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((timeBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });


    /**
     * Refreshes the seek bar and time from the service and reposts itself one second later only
     * while the service is playing, so a pause or stop ends the chain. A position of -1 means none
     * and shows 0:00; updatePlayerUi removes pending copies before posting so only one chain runs.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }

            }
        }
    };

    /**
     * An example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". A remote item
     * then adds a space and its uri. With no title the uri alone is used. A non-empty result is
     * formatted with R.string.listening_to; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the parts present go in the brackets, in artist, album, year order: title
                // "Song" with album "B" and year "1999" gives "Song (B, 1999)", and with only year
                // "1999" gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title += ")";
                }
                // Remote items also share their address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else {
                // A null item, or one with neither title nor uri, leaves the text empty; the share
                // callers then fall back to the app name.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog swap to the handler so it runs on
     * the main thread after the caller returns. For a stream the artist, album and year rows are
     * blanked, so the dialog shows the title, the listener block and the description.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // The shared empty StreamInfo is compared by identity and means no data, as
                    // passed for a uri matching lastBadUrl.
                    if (info != null && info != StreamInfo.empty()) {
                        // Example: item title "Radio One" and song title "Tune" give "Radio One",
                        // two platform line separators, then "Tune"; an empty song title leaves
                        // just the item title.
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status picks the online string and zero the offline one,
                        // followed by current and unique listeners, peak, maximum and bitrate,
                        // each on its own line.
                        trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The dialog is built once in onCreateDialog; onPrepareDialog runs on every
                    // showDialog and copies these fields into its views.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The type and position are stored first so a later dialog, permission prompt or settings
     * screen can resume the request. With storage permission granted the sound is set now;
     * otherwise a rationale dialog or a direct permission request follows, and the answer arrives
     * in onRequestPermissionsResult.
     */
    private void startSetSoundRequest(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case REQUEST_STORAGE_PERMISSION_ALARM:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_RINGTONE:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            // A request handled at once leaves nothing waiting.
            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored type, which equals the type
                                    // passed in, so onRequestPermissionsResult knows which sound
                                    // to set.
                                    ActivityCompat.requestPermissions(Radio53464.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                default:
                                    // Cancel or any non-positive button drops the request, since
                                    // no permission result will come to clear it.
                                    pendingPermissionType = -1;
                                    pendingPermissionCode = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionCode = -1;
                        }
                    }
            );
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * Asks the manager to load the playlist file with a maximum age in milliseconds; onCreate
     * passes 0 when the info dialog was open and a day otherwise, and onRestart passes a day.
     * PlaylistManagerReceiver handles LOADED and NOT_LOADED, the latter falling back to
     * refreshPlaylist.
     */
    private void startLoadService(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager.action.LOAD", null, this, Radio53464_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean hasNewUrl(String url) {
        // Example: with lastBadUrl null any non-null url is new, since equals(null) is false; a
        // null url is never new.
        return (url != null && !url.equals(lastBadUrl));
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // file at the path the service maps the name to must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * show true means playing: pause visible and play gone. It is forced false unless the service
     * holds this playlist, so another playlist's playback leaves the play button showing.
     */
    private void updatePlayButtons(boolean show) {
        show = show && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; onActivityResult resumes the request if the permission was given. canWriteSettings
     * is always true below API 23, so this path runs only on API 23 and later.
     */
    private void requestWriteSettings(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionCode = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                }
        );
    }

    /**
     * The mode goes to the local playlist and to the service's playlist, which can be a different
     * object, so both shuffle the same way. commit writes synchronously, so getPlaylistMode reads
     * the new value at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        // Save the playlist mode in the current playlist.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
        }
        // Save it in the audio preferences.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local playlist through its field;
     * the stored value is what PlaylistManagerReceiver applies to each playlist it installs.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing, which lets callers pass null for silent mode
        // changes.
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
     * onCreate calls this with -1 and onToolbarSwatchReady with the swatch's text color. When the
     * toolbar theme resolves to 0 and color is -1, textColor keeps its earlier value. The text
     * color tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyToolbarTheme(int color) {
        // -1 means: take the text color from the toolbar theme.
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                textColor = color;
            }
        }
        else {
            textColor = color;
        }
        // tintColor starts as the text color and becomes the theme's accent when a toolbar theme
        // is found.
        tintColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * stream, and for ringtones a phone on the device. Each failure shows a long toast; only when
     * all pass does SetRingtoneService get the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setItemAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid position leaves item null, which shows the could-not-get-item toast
                // below.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Don't set a stream as a ringtone, notification sound, or alarm sound.
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    }
                    // Don't set a ringtone if there is no phone on this device.
                    else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    // Set it.
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The current index is set first so the playlist handed to the service already points at the
     * track. The item is read from the adapter, so with no adapter nothing is played. Nulling
     * trackTitleView makes updatePlayerUi reload the title from the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // The play action and class come from the bound service, and the TRACK_INDEX extra
                // names the track.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                // With the connection lost the same intent rebinds and onServiceConnected updates
                // the UI; while bound the UI is updated here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText keeps the last title so the broadcast handlers can compare it with the
        // no-track string and onSaveInstanceState can keep it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getRingtoneTypeName(int type) {
        int titleRes;
        // Only the alarm, notification and ringtone types are accepted; any other value throws
        // IllegalArgumentException, so callers pass only these three.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                titleRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                titleRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(titleRes);
    }

    // ParentChecker
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // UI
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must hold the views onCreate looks up: the music_controls stub,
        // the recycler, the ad layout and the track and time views.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String getAnalyticsEvent() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53464_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds an empty playlist shell with the current shuffle mode and repeat OFF and puts it in
     * the manager's static slot before starting EXPAND, so the manager can fill it from the
     * resource arrays named in the extras. The result is saved after expanding, and the refresh
     * progress shows until an EXPANDED or expansion-error broadcast, or onStop.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53464_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio53464/radio_playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio53464_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53464_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53464_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53464_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53464_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Builds the adapter on first use and later only swaps its playlist, restores the saved scroll
     * position and restarts the cache sync. Then it consumes an auto-play request: an explicit
     * track wins over track 0, and either plays only when the service is stopped, or paused on
     * another playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio53464));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlistsMatch)) {
                        playTrack(autoPlayTrack);
                    }
                    // The explicit track is dropped even when it was not played, so it never fires
                    // twice.
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending) {
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlistsMatch)) {
                        playTrack(0);
                    }
                }
                else {
                    // Without any auto-play request there is nothing to clear.
                    return;
                }
                // Both markers are cleared only when a playlist and a bound service were present;
                // otherwise onServiceConnected consumes them later.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; list position and player state go to the activity's own
     * preferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: the stored PLAYLIST_MODE, then the local playlist's mode, then the bound service's,
     * then SEQUENTIAL. Example: nothing stored, no playlist and a bound service gives the
     * service's mode. valueOf throws on a stored name that is no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null){
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        // Scroll to the previous list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing listIndex scrolls to the top.
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, as with no rows or a row taller than the list, is saved as 0. The
            // playlist's player state name and current index are written in the same commit.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // Despite its name, this checks only that the service holds this playlist, not that audio
        // is playing; a paused or stopped service still returns true.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 writing system settings needs no runtime grant, so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        // A device without a TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE does
        // not.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; storage mounted read-only returns false.
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    private void showRefreshProgress() {
        // Without the menu item yet, remember to show the progress once it exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // The item now shows the progress, so nothing stays queued.
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag stops onCreateOptionsMenu from showing progress again later.
        refreshInProgress = false;
    }

    private void updatePlayerUi() {
        // Does nothing unless the service is bound and holds this playlist. The title is reloaded
        // only when trackTitleView is null, that is after playTrack or onStop cleared it. A
        // position of -1 shows 0:00, and the progress runnable is restarted only while playing.
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int resumePosition = audioService.getPosition();
                    if (resumePosition != -1) {
                        setTimeText(TimeFormatter.format(resumePosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressRunnable);
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        // The playlist goes into the manager's static slot before SAVE starts, so the manager
        // saves the current object.
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager.action.SAVE", null, this, Radio53464_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio53464_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track where it still belongs.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null playlist or an unbound service changes nothing.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Callers assign newPlaylist to the playlist field just before this call, so this
                // compares the service's playlist with the new one.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        // A different playlist playing in the service is left in place and not
                        // replaced.
                        return;
                    }
                    // The service's index is kept when its item is still the service's current
                    // item; otherwise the current item is searched in the new playlist, first as
                    // an item and then by uri. Example: the current track moved from index 3 to 5
                    // gives 5, and one no longer present gives -1, which leaves the new playlist's
                    // index unchanged.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so rows and saveListState
                // report it.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist gets the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Events
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each menu entry was added with the track position as item id and the action as group id,
        // as in onCreateTrackContextMenu, so the group picks the action and the id the track; -1
        // and unknown groups go to the superclass.
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // The write-settings check comes before the storage permission check,
                        // since both are needed to set a system sound.
                        if (canWriteSettings()) {
                            startSetSoundRequest(REQUEST_STORAGE_PERMISSION_RINGTONE, index);
                        }
                        else {
                            requestWriteSettings(REQUEST_STORAGE_PERMISSION_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            startSetSoundRequest(REQUEST_STORAGE_PERMISSION_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettings(REQUEST_STORAGE_PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            startSetSoundRequest(REQUEST_STORAGE_PERMISSION_ALARM, index);
                        }
                        else {
                            requestWriteSettings(REQUEST_STORAGE_PERMISSION_ALARM, index);
                        }
                    }
                    break;
                case 4: {
                    if (shareEnabled) {
                        // The share text comes from buildNowPlayingText; an empty text, as for a
                        // track with neither title nor uri, shares the app name with the
                        // listening-to string instead.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // The track is stored and the progress dialog shown; onPrepareDialog
                            // then starts the info fetch for pendingTrack.
                            pendingTrack = track;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                }
                break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Downloads a non-stream track and plays it once the download completes;
                        // the cache service receives a PendingIntent that starts the play action
                        // with the track index, player type 3, the playlist id, the manager prefix
                        // and the title.
                        if (track != null && track.isDownloadable() && !track.type.isStream()) {
                            // Play when the download completes.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio53464_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", trackTitle);
                            }
                            // The play intent also carries a PendingIntent for a playlist reload,
                            // so the playlist can be loaded from its file when the download
                            // finishes.
                            Intent loadIntent = Radio53464_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the download directly; otherwise the
                                // same request goes as a DOWNLOAD intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio53464");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Only downloadable non-stream tracks are queued, through the bound
                        // service when present, otherwise through a DOWNLOAD intent without
                        // autoplay.
                        if (track != null && track.isDownloadable() && !track.type.isStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.queueDownload(track.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 16:
                    // Pause and stop act only on the service's current track of this playlist; any
                    // other row does nothing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // When the row is the playing track, playback stops before its cache
                        // priority is set to 0; for other rows the priority is set only with a
                        // bound cache service. The list is redrawn only if something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Deleting goes through the bound cache service when present,
                            // otherwise through a DELETE intent with the track's uri.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.delete(track.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio53464");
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
        // Order matters: the controls stub is inflated before the buttons are looked up, state is
        // restored before the playlist is loaded since the load age depends on it, and the theme
        // is applied last so the inflated controls get their colors.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio53464_activity_title);
        // Inflate the music controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View control = viewStub.inflate();
            if (control == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Set up controls
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Get the list ready.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The rows are assumed not to change the RecyclerView's own size, so it can skip relayout
        // on content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }
        // Restore from state
        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as showing info, so the playlist load after recreation
            // uses a maximum age of 0.
            if (pendingTrack != null) {
                restoredShowingTrackInfo = true;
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
                // The restored title is put back into the view at once.
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean hasStarted = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Example: a fresh launch with AutoPlayTrack 2 plays track 2 once the playlist and
            // service are ready; a recreation always gets -1.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            hasStarted = startIntent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch not from a notification may auto-play track 0.
        autoPlayPending = savedInstanceState == null && !hasStarted;
        // Handle loading/expanding/refreshing playlist.
        if (!Radio53464_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53464_track_types, R.array.Radio53464_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 with the info dialog open or being fetched, and otherwise
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                startLoadService(showingTrackInfo || restoredShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio53464/radio_playlist_7";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio53464_track_files, R.array.Radio53464_track_titles,
                        R.array.Radio53464_track_descriptions, R.array.Radio53464_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                // A playlist built here needs no manager round trip, so the list is filled at
                // once.
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio53464_track_types, R.array.Radio53464_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio53464_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Set the volume control stream type for Android
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        // AdHelper loads an ad into the content ad layout; onDelayedAdLoad repeats the call.
        AdHelper.loadAd(this, adView);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is stored when a default display is found.
            displayRotation = display.getRotation();
        }
        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework builds each dialog once per id and reuses it until removeDialog; the
        // progress dialog is removed after every fetch so each showing starts fresh.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setCancelable(true);
                alertBuilder.setView(trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                        // recording a dialog that is gone.
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs cancels the task and clears the pending
                        // track, so a late result has no pending fetch to finish; with no task
                        // nothing happens.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;
            default:
                dialog = null;
                break;
        }
        if (dialog != null) {
            return dialog;
        }
        // Ids not built here go to the superclass.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is kept as an always-shown action with the share icon, or removed.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist is expandable, and progress queued
        // before the menu existed is shown now; otherwise the item is removed and its field nulled
        // so progress calls only set the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adView);
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its result does not open a dialog on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives.
                saveListState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio53464");
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String text = "";
                // With a track in the service, the share text is the listening-to string with its
                // now-playing text, unless that text is the no-track string, plus the uri of a
                // remote item. Example: text "Song" and a remote item give the listening-to string
                // with "Song", a space and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false so the superclass also sees the shuffle and repeat items.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are passed on to the superclass unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll position, player state and current track for the next
        // restoreListPosition.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs on every showDialog. Each section's heading, divider line and text are
                // shown together when its string is non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    { TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the no-title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    } }
                    // Artist
                    { View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } }
                    // Album
                    { View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } }
                    // Year
                    { View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } }
                    // Shoutcast
                    { View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } }
                    // Description
                    { View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text; it happens only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Streams fetch their status unless the uri equals lastBadUrl, in which case the
                // dialog opens with empty stream info. Other tracks read their tags from the asset
                // file or from the uri.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    // hasNewUrl decides between fetching and using empty stream info.
                    if (item.type.isStream()) {
                        if (hasNewUrl(item.uri)) {
                            pendingTrack = item;
                            // Radio53464DownloadListener receives the activity and the item;
                            // showTrackInfo is the method here that turns a StreamInfo into the
                            // dialog.
                            StreamStatusTask.DownloadListener listener = new Radio53464DownloadListener(this, item);
                            StreamStatusTask statusTask = new StreamStatusTask(listener);
                            pendingTask = statusTask;
                            statusTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrack = item;
                        // Clears the pending fetch, removes the progress dialog and fills the
                        // fields from the tags, blank when result is null, then shows the info
                        // dialog.
                        final InfoCallback trackListener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                pendingTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                trackInfoTitle = item.title;
                                trackInfoArtist = result != null ? result.artist : "";
                                trackInfoAlbum = result != null ? result.album : "";
                                trackInfoYear = result != null ? result.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                            pendingTask = assetTask;
                            try {
                                String path = item.uri;
                                // Example: folder "radio" and uri "a.mp3" open the asset
                                // "radio/a.mp3"; a null or empty folder uses the uri as is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            }
                            catch (IOException exception) {
                                exception.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Other tracks read their tags from the uri.
                            StreamInfoTask infoTask = new StreamInfoTask(trackListener);
                            pendingTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // Without a pending track, as after recreation with nothing to fetch, the
                    // progress dialog is removed on the next pass of the main loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code picks the sound kind; only the first grant result is checked, and a
        // denial does nothing.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The waiting request is cleared in every case, including codes passed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // After the settings screen, a granted permission resumes the stored request, which
            // may then ask for storage permission; otherwise the request is dropped.
            case REQUEST_WRITE_SETTINGS:
                // If they granted permission
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionCode != -1) {
                        startSetSoundRequest(pendingPermissionType, pendingPermissionCode);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionCode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed here: an EXPANDED status expands again and a
        // SAVED status reloads the file with a day's maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio53464_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startLoadService(DateUtils.DAY_IN_MILLIS);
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
        // Set when the activity is about to be recreated and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view only while the info dialog shows; otherwise
        // the last stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            // Both services are bound once per start; bindRequested blocks a second bind before
            // the connection arrives, and onStop clears the flags.
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
                cacheBindRequested = true;
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Without a bound service this does nothing; onServiceConnected updates the UI again once
        // connected.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio53464_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when only a bind was requested covers a connection that has not arrived yet;
        // the flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinking and the progress updates start again on the next start.
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        // The cached views are dropped so they are looked up again after the next start.
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background as it is; the text color is applied
        // either way.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index is 0 without a playlist, otherwise the playlist's current
                    // index.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio53464");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service holds this playlist, previous and next go to the service as
                // rewind and skip actions; otherwise only the local playlist's current index moves
                // and the list is redrawn.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getPlaylistMode reports, and shows a toast for the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                // mode counts as OFF, so the first tap sets ONE_TRACK.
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
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // ContextMenuListener interface
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group id the action that
        // onContextItemSelected dispatches on. An invalid position adds no entries; the ringtone
        // entry also needs a phone, and the download entries only appear for non-stream items.
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && !item.type.isStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download);
                menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    // TrackClickListener interface
    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored; RecyclerView.NO_POSITION is -1.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio53464");
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set before execute; the task reads the activity's playlist and services.
         */
        Radio53464 activity;

        @Override
        protected Boolean doInBackground(Void... unused) {
            boolean hasChanges = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                boolean hasStorage = isExternalStorageMounted();
                boolean wifiForCache = NetworkState.isOnline();
                if (audioService != null) {
                    // Only when the service holds this playlist is its current item matched
                    // against the rows; otherwise the empty item is used.
                    boolean syncPosition = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = (syncPosition) ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean queueDownloadAtPosition = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                if (cacheItem.cached) {
                                    // The downloaded flag stays only while hasStorage is true and
                                    // the cached file exists.
                                    if (!(hasStorage && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(id, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(id, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(id, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Items left QUEUED are queued again when online, if they are
                                // downloadable and not streams.
                                if (wifiForCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else {
                                    // A PLAYING or STREAMING state left on an item that is not the
                                    // service's current one becomes STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!syncPosition || !queueDownloadAtPosition) {
                                            activity.audioCacheService.setState(id, CacheItem.CacheState.STOPPED);
                                            hasChanges = true;
                                        }
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (syncPosition && queueDownloadAtPosition) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setState(id, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(id, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanges = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.audioCacheService.setState(id, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the cached flags are checked against the files.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            if (activity.audioCacheService.contains(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                if (cacheItem.cached) {
                                    if (!(hasStorage && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(id, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(id, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(id, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return hasChanges;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean hasChanges) {
            // The list is redrawn only when the task was not cancelled and some state changed.
            if (!isCancelled() && hasChanges) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder holds a reference to the service, which is read here and may be null.
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this playlist without starting
                // playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Unlike refreshList, this path plays the requested track whatever the service
                // state, while track 0 is played only when the service is stopped, or paused on
                // another playlist. Both auto-play markers are then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // The index and cache file names are set right after connecting, before this screen
            // asks the cache service for anything.
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setCacheFile("Radio53464_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loader is dropped along with the connection.
            loader = null;
        }
    };
}
