/*
 * Shows a radio playlist in a RecyclerView and plays it through a bound AudioService, with an
 * AudioCacheService for downloads and cache state. onStart binds both services and registers local
 * broadcast receivers, and onStop saves an expandable playlist, cancels the cache task, unbinds
 * and unregisters, so the service fields are usable only between those calls and after the
 * connection callbacks arrive. The playlist is either built directly from resource arrays in
 * onCreate or obtained from Radio130957_PlaylistManager, whose load and expand broadcasts replace
 * the shown playlist, hand it to the service and redraw the list. Play controls, the per-track
 * context menu and the options menu send actions to the services, while the receivers,
 * progressUpdater and blinkTask keep the title, time, seek bar and buttons in step with the
 * service state.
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
 * Acts as the click listener for the control views (play, pause, stop, prev, next, shuffle and
 * repeat indicators) and as the adapter's track click and context menu listener, so all row and
 * button input arrives in onClick, onTrackClick, onCreateTrackContextMenu and
 * onContextItemSelected.
 */
public class Radio130957 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * saveListState reads the first fully visible row from this manager and restoreListIndex
     * scrolls it back, so the list position survives pauses and reloads.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up in onCreate and used without null checks by the receivers, playTrack and onClick,
     * so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;

    /**
     * The shown playlist; null until onCreate builds it or a playlist broadcast delivers it. It is
     * replaced by the manager's playlist on load or expand and by the service's own copy in
     * onServiceConnected when both are the same list, and CacheSyncTask reads it from a background
     * thread.
     */
    private Playlist playlist;
    /**
     * Whether the refresh action is kept in the options menu; set for expandable playlists and
     * saved in the instance state so a recreated activity shows the same menu.
     */
    private boolean needRefresh;
    /**
     * The last text passed to setTrackTitle, saved under "StatusText" and restored in onCreate;
     * the receiver compares it with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;

    // Remote audio service
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager: onStart registers only when it is
     * null and onStop unregisters it and sets it back to null, so a second onStart cannot register
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true in onServiceConnected, bindRequested as soon as bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true, so a
     * bind still waiting for its connection is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * cacheBound is set when the cache connection arrives; onStop unbinds the cache service when
     * it is set or when a bind was requested in this start.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * At most one sync runs at a time: refreshPlaylistView cancels the previous task before
     * starting a new one and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private TrackInfoLoader cacheRequest;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate and used by onStart and onStop for all three receivers; local
     * broadcasts are delivered only inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Passed as the FILENAME extra to every load, save and expand request and to createLoadIntent,
     * so all of them work on the same stored playlist file.
     */
    private static final String PLAYLIST_FILENAME_KEY = "Radio130957_playlist.json";

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Progress indicator in case we're expanding the playlist
    private boolean progressWhenReady;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item; while it is null,
     * startRefreshProgress records the request in progressWhenReady and the menu code starts the
     * progress once the item exists.
     */
    private MenuItem refreshItem;
    /**
     * True when the track resources need expanding through the playlist manager; it decides
     * between building the playlist in onCreate and loading it, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;

    // Save/restore status
    private boolean retainingInstance;

    // Autoplay
    private boolean autoPlayPending;
    /**
     * Track to start once the service and playlist are both ready; -1 means none. Read from the
     * launch intent only on a fresh start not from a notification, and reset to -1 after the first
     * attempt.
     */
    private int autoPlayTrack = -1;

    // Context menu
    private boolean ringtoneAllowed = false;
    /**
     * These flags decide both whether onCreateTrackContextMenu adds an item and whether
     * onContextItemSelected acts on it, so the two places stay consistent.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    /**
     * Used as context menu group ids. Each menu item's id is the track position, so
     * onContextItemSelected switches on the group to choose the action and uses the item id as the
     * playlist index.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int CACHE_STREAM = 11;
    private static final int DOWNLOAD = 12;
    private static final int REMOVE_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int PLAY_CONTEXT_MENU = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int CANCEL_REQUEST = 18;
    private static final int DELETE_FILE = 19;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing the progress dialog runs onPrepareDialog, which starts the info fetch; the fetch's
     * callback later calls showTrackInfo, which removes the progress dialog and shows the info
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Track position kept while the write-settings screen or the storage permission request is
     * open; -1 when nothing is pending. Every end of the flow, granted, denied or cancelled,
     * resets it together with permissionRequestCode.
     */
    private int pendingTrackIndex = -1;

    // Permission requests
    private int permissionRequestCode = -1;
    /**
     * Serve as the permission request codes and as the switch values in setSoundWithPermission and
     * onRequestPermissionsResult, each mapping to one RingtoneManager sound type.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult continues the pending
     * sound request only for this code.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // Theme
    int themeColor = -1;
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Background colour from the toolbar swatch, applied to the music controls layout.
     */
    private int swatchColor;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These views are found lazily on first use; onStop clears trackTitleView and seekBar so the
     * next lookup finds the current views again.
     */
    private TextView trackTitleView;
    private TextView timeView;
    private SeekBar seekBar;
    /**
     * One Toast is created on first use and reused by showToast, its text replaced before each
     * show.
     */
    private Toast toast = null;

    /**
     * Flipped by blinkTask on every tick to alternate the time view between visible and invisible
     * while paused.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and onPrepareDialog
     * post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Saved and restored under "LastBad7Html"; isNewBadUrl compares uris with it, and a stream
     * whose uri equals it skips the status fetch.
     */
    volatile String lastBadUrl;
    /**
     * True from showTrackInfo until the info dialog is dismissed; saved, and when restored as true
     * onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The texts shown in the info dialog, saved and restored so a recreated dialog shows the same
     * content; empty ones hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied after the description is
     * laid out.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched, null otherwise. It is saved as "GettingTrackInfo";
     * when it comes back after recreation, onCreate treats a fetch as under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when it finishes.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Builds "title (artist, album, year)", skipping empty parts. For example, title "Song",
     * artist "Band" and year "1999" give "Song (Band, 1999)"; with no parts it is just "Song". A
     * web url is appended after a space. Without a title the uri is used, and a null item gives an
     * empty text. A non-empty result is wrapped in the listening_to string; an empty one stays
     * empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Separators are placed only between parts present, so album and year alone give
                // "Song (Album, 1999)" and year alone gives "Song (1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = title + " (";
                    if (haveArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (haveAlbum)
                            nowPlaying = nowPlaying + ", " + album;
                        if (haveYear)
                            nowPlaying = nowPlaying + ", " + year;
                    }
                    else if (haveAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (haveYear)
                            nowPlaying = nowPlaying + ", " + year;
                    }
                    else if (haveYear)
                        nowPlaying = nowPlaying + year;
                    nowPlaying = nowPlaying + ")";
                }
                else
                    nowPlaying = title;
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying = nowPlaying + " ";
                    nowPlaying = nowPlaying + item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Ignores every broadcast unless the service holds this activity's playlist, so updates about
     * another playlist never touch this screen; the rest of the method switches on the action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant; valueOf throws for
                // an unknown name and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A stop resets the seek bar and time to 0:00, shows the play button, and
                    // stops the blink, making the time visible again in case the blink had left it
                    // hidden.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it is not already the no_track text, so
                        // that message stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updateNowPlayingUi refreshes the title and time and restarts
                        // progressUpdater, which needs the service to report playing.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused keeps the position on screen and makes the time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }
                    case Preparing: {
                        // While preparing, the title comes straight from the service and the pause
                        // button shows, so the user can stop a slow stream before it starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // Rows draw their state from the playlist, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is formatted by TimeFormatter and set on the seek bar when it
                    // exists; without a seek bar only the time text changes.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message; when the service is stopped, a text
                // other than that message is blanked, matching the Stopped branch.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a missing message leaves the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist on a background thread and reconciles each tracked cache entry with the
     * files on storage and with the service's playback, then redraws the list in onPostExecute
     * when anything changed. Being static, it reaches the activity only through the activity
     * field, which must be set before execute.
     */
    final static class CacheSyncTask extends AsyncTask {

        /**
         * Set by refreshPlaylistView before execute; doInBackground reads its fields off the main
         * thread.
         */
        Radio130957 activity;
        @Override
        protected Object doInBackground(final Object... params) {
            boolean cacheChanged = false;
            // Read once, so the main thread replacing its playlist cannot affect this run.
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {

                // permissionGranted holds whether external storage is mounted and
                // statePermissionGranted whether NetworkState reports online; unmounted storage
                // unpins every entry, and queued downloads are resumed only while online.
                boolean permissionGranted =  isExternalStorageMounted();
                boolean statePermissionGranted =  NetworkState.isOnline();
                // Read once, so the main thread dropping its reference cannot affect this run.
                final AudioService audioService = activity.audioService;

                if (audioService != null) {
                    // Check for update needed for the currently playing track
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current item, so no row matches it and none is treated as playing.
                    AudioItem currentItem = isPlayingThis ? audioService.getCurrentItem() : AudioItem.empty();

                    for (int trackIndex = 0, numTracks = playlist.size(); trackIndex < numTracks; trackIndex++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only entries the cache service tracks are reconciled; untracked
                            // items are left as they are apart from the current-item update below.
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A pinned entry is unpinned when storage is unmounted or its file
                                // is missing, e.g. a file deleted outside the app.
                                if (cacheItem.cached) {
                                    // Pinned track
                                    if (!(permissionGranted) || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Unpin it
                                        activity.cacheService.setCached(key, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // Temporarily downloaded track
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // A finished download that is not pinned is reset to NONE when
                                    // its file is unusable and pinned otherwise; both outcomes
                                    // count as a change.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (!(permissionGranted) || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                        } else {
                                            // Mark it cached if we can
                                            activity.cacheService.setCached(key, true);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are queued again only while online and only for
                                // downloadable non-stream items; a PLAYING or STREAMING entry that
                                // is not the service's current item of this playlist is marked
                                // STOPPED.
                                if (statePermissionGranted && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThis || !isCurrentItem) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // it unchanged.
                            if (isPlayingThis && isCurrentItem) {
                                // Update the current item's state
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    cacheChanged = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a bound audio service only the pinning checks run; queued and
                    // playing states are left for a later run.
                    for (int i = 0, numTracks = playlist.size(); i < numTracks; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    // Pinned track
                                    if (!(permissionGranted) || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(key, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // Temporarily downloaded track
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (!(permissionGranted) || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                        } else {
                                            // Mark it cached if we can
                                            activity.cacheService.setCached(key, true);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Always a Boolean, so the cast and unboxing in onPostExecute never fail.
            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            Boolean cacheChanged = (Boolean) result;
            // A cancelled run never redraws, so a run replaced by a newer one cannot draw stale
            // states.
            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise checks that
     * the file at the service's path for that name exists. Called from CacheSyncTask's background
     * thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the request code and track first, because the rationale dialog and
     * onRequestPermissionsResult read them later. With the storage permission granted it sets the
     * sound at once and clears both; otherwise it asks, showing the confirm dialog first when the
     * platform says a rationale is due.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The dialog uses the stored permissionRequestCode, so the
                                        // request carries the same sound type this call was made
                                        // with.
                                        ActivityCompat.requestPermissions(Radio130957.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        // Negative button and cancel both drop the pending
                                        // request, so a stale track index is never used later.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already granted, just do it
            switch (requestCode) {
                // Each code maps to one sound type, e.g. REQUEST_PERMISSION_NOTIFICATION with
                // position 3 sets track 3 as notification sound; any other code does nothing
                // before the fields are cleared.
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist, passing the maximum age
     * through; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate
     * and onRestart pass 86,400,000 ms, i.e. 1000 × 60 × 60 × 24 for one day, and onCreate passes
     * 0 while track info is involved.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent("com.mivorio.dev127586.app330167.Radio130957.PlaylistManager.action.LOAD", null,
                this, Radio130957_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_KEY);
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(serviceIntent);
    }

    // -----------------------------------------------------------------------------------------
    // Track info
    // -----------------------------------------------------------------------------------------

    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        // Called when a fetch finishes. Clearing the task and pending item first means a later
        // cancel or save no longer sees a running fetch, and the dialog work is posted so it runs
        // on the main thread.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast;
                    // Stream status is shown only for a real result; StreamInfo.empty() is
                    // compared by reference and yields a title-only dialog.
                    if (result != null && result != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A current song title goes below the item title after a blank line.
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines: online or offline from status, current and unique listeners,
                        // peak, maximum and bitrate.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this kind of item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Show the dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadUrl(item.uri);
                }
            });
    }

    /**
     * Sets the shuffle mode on both the shown playlist and the service's playlist, then stores it
     * under PLAYLIST_MODE, where getPlaylistMode and the playlist receiver read it. A null or
     * empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
                audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }

    }

    /**
     * Applies the repeat mode to the service and the shown playlist and stores it under
     * REPEAT_MODE, which the playlist receiver applies to every loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The same listener serves both buttons, so callers must switch on the button id; a back press
     * reaches only the cancel listener.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist. For example, while the service plays another playlist this screen shows
     * play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one; a null uri gives false, so no
     * fetch starts for it.
     */
    private boolean isNewBadUrl(final String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Keeps the code and track like setSoundWithPermission, then on OK opens the system screen for
     * this package's write-settings access; onActivityResult continues the request when the user
     * comes back.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;

                    }
                });
    }

    // Brings the service's current track into a playlist that replaces the shown one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist matches the shown one, only the state is copied. Otherwise a
        // service playlist that isSameAs the new one gets its current track carried over, found by
        // index, then by item, then by uri; e.g. the service at index 4 whose track moved to 5 in
        // the new list gives index 5. Any other service playlist is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is trusted only when the item there is the service's current item;
                    // otherwise it is looked up in the new list, and -1 leaves the new list's
                    // index as it is.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets saveListState store the service's actual player state
                // with the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // -----------------------------------------------------------------------------------------
    // Now playing UI
    // -----------------------------------------------------------------------------------------

    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means no toolbar colour was given, and the text colour then comes from the toolbar theme;
     * any other value is used as is. The text colour is applied to the play, pause and stop icons
     * and to the title and time texts. Called with -1 from onCreate and with the swatch foreground
     * from onToolbarSwatchReady.
     */
    private void applyToolbarTheme(int toolbarPrimaryColor) {

        if (toolbarPrimaryColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            textColor = toolbarPrimaryColor;
        }
        tintColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // tintColor falls back to the text colour when the toolbar theme has no resource.
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }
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

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE, as on a device without
        // a phone radio, gives false and hides the ringtone option.
        TelephonyManager tM = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tM == null || tM.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container that onCreate uses.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // -----------------------------------------------------------------------------------------
    // Context menu
    // -----------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track position set by onCreateTrackContextMenu; -1 marks items that
        // are not per-track, which go to the base class.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case RINGTONE:
                // Ringtone, notification and alarm first need write-settings access, then the
                // storage permission; without the first, the settings screen opens and
                // onActivityResult continues.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_PERMISSION_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, itemId);
                }
                break;
            case NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
                }
                break;
            case ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_PERMISSION_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, itemId);
                }
                break;
            case TRACK_INFO: {
                // Storing the item before showDialog matters: onPrepareDialog reads pendingItem to
                // decide what to fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            case SHARE: {
                if (shareAllowed) {
                    // Either an ACTION_SEND intent is built or errorStringId names the failure; a
                    // missing item or playlist shows a long toast instead of sharing.
                    Intent result = null;
                    int errorStringId = -1;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String msg = getNowPlayingText(audioItem);
                            // An item with nothing to show shares the listening_to text with the
                            // app name instead.
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppInfo.getAppName(Radio130957.this, themeColor));
                            result = new Intent(Intent.ACTION_SEND);
                            result.setType("text/plain");
                            result.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            errorStringId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorStringId = R.string.error_no_playlist;
                    }
                    if (result != null) {
                        startActivity(result);
                    } else {
                        Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case CACHE_STREAM: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Builds a pending play request for this track and hands it to the cache
                    // service, which starts playback after the download. Only downloadable items
                    // that are not streams qualify.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // A fresh request code per call keeps PendingIntents distinct; with flag 0
                        // an equal intent and code would return an existing PendingIntent
                        // unchanged.
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String audioItemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (p != null)
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", p.id);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio130957_PlaylistManager.getPrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", audioItemTitle);
                        }
                        // The load request travels inside the play request as
                        // PLAYLIST_LOAD_INTENT, with its own request code.
                        Intent loadIntent = Radio130957_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME_KEY);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download with autoplay goes to AudioCacheService as a DOWNLOAD
                            // intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pending);
                                startService(cacheIntent);
                            }
                            // Analytics
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            String playType = "Radio";
                            String eventType = "Play";
                            String title = "Radio130957";
                            // Logs a Play event with fixed type, event and title strings; the same
                            // call follows every play action.
                            Analytics.logEvent(playType, eventType, title);
                        }
                        else
                            Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Queues a download without autoplay, through the service when bound and
                        // through a DOWNLOAD intent otherwise.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case REMOVE_DOWNLOAD: {
                // Needs a bound cache service; without it the request is dropped.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case PLAY:
            case PLAY_CONTEXT_MENU: {
                // Context-menu play behaves like a row tap.
                playTrack(itemId);
                // Analytics
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                String playType = "Radio";
                String eventType = "Play";
                String title = "Radio130957";
                Analytics.logEvent(playType, eventType, title);
                break;
            }
            case PAUSE: {
                // Pause, stop and cancel act only when the service holds this playlist and the
                // chosen row is its current track, so a row other than the playing one cannot stop
                // playback.
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isPlayingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case STOP: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isPlayingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Stops the playing row directly, and for a row with cache entries drops its download
            // priority to 0; the list is redrawn after any change.
            case CANCEL_REQUEST: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    boolean needUpdate = false;
                    if (isPlayingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (cacheService != null) cacheService.setPriority(playlist.getUri(itemId), 0);
                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(itemId), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        // Reset the list item to normal
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case DELETE_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when unbound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                // Returning true for every handled group stops the menu system from passing the
                // item on.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onTrackClick(final int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        // Analytics
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        String playType = "Radio";
        String eventType = "Play";
        String title = "Radio130957";
        Analytics.logEvent(playType, eventType, title);

    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Each added item uses its action as the group and the row position as the id, which
        // onContextItemSelected relies on. An invalid position adds nothing; a null item gets the
        // generic header and no info or download items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String title = audioItem.title;
                menu.setHeaderTitle(title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Download, queue, cancel, priority and delete items appear only for items that are
            // not streams.
            if (audioItem != null && !audioItem.type.isStream()) {
                menu.add(CACHE_STREAM, position, 0, R.string.audio_context_menu_download);
                menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_queue_download);
                menu.add(REMOVE_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(CANCEL_REQUEST, position, 0, R.string.audio_context_menu_cache_priority);
                menu.add(DELETE_FILE, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio130957_activity_title);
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
        // Reachability of the parent screen is delegated to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the write-settings screen is handled here. If access was granted and a sound
        // request is pending, the storage-permission step follows; otherwise the pending request
        // is dropped. The base class always sees the result.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
            } else {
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
    public void onClick(final View view) {
        if (view == null)
            return;
        final int viewId = view.getId();
        // Play hands the shown playlist to the service and sends the play action with its current
        // index, or 0 without a playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent resumeIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                resumeIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", track);
                resumeIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                startService(resumeIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                String playType = "Radio";
                String eventType = "Play";
                String title = "Radio130957";
                Analytics.logEvent(playType, eventType, title);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this playlist, prev and next send the service's rewind and
            // skip actions; otherwise only the local current index moves and the list redraws,
            // without playback.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                // Not playing, just move to previous track
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                // Not playing, just move to next track
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the indicator toggles
            // between the two.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF, so the first tap repeats one track.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base onCreate runs first; the control stub, buttons and list below are looked up
        // only after it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        int titleId = R.string.Radio130957_activity_title;

        setToolbarTitle(titleId);

        // Inflates radio_controls into the stub; with View.NO_ID as inflated id the inflated
        // layout keeps its own id.
        ViewStub customControls = (ViewStub) findViewById(R.id.music_controls);
        if (customControls != null) {
            customControls.setLayoutResource(R.layout.radio_controls);
            customControls.setInflatedId(View.NO_ID);
            View inflatedView = customControls.inflate();
            if (inflatedView == null) {
                customControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and gets this activity as its click listener.
        if (playButton == null) {
            playButton = (ImageButton)
                    findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null) {
            stopButton = (ImageButton)
                    findViewById(R.id.stop);
        }
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The accent colour is read only when no theme colour was set, e.g. -1 at first creation.
        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }
        final Intent intent = getIntent();

        boolean isGettingTrackInfo = false;
        // Restores the dialog, status and menu state saved by onSaveInstanceState; a restored
        // pending item means a fetch was running when the activity went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        if (intent != null) {
            fromNotification = intent.getBooleanExtra("fromNotification", false);
            // Autoplay applies only to a fresh launch not from a notification; a recreation after
            // rotation, for instance, never autoplays.
            if (savedInstanceState == null && !fromNotification)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist.
        boolean managementEnabled = Radio130957_PlaylistManager.isLoadingOrExpanding(this);

        if (!managementEnabled) {
            // A playlist that needs no expansion is built right here from the track arrays and
            // shown at once, with stored shuffle and repeat OFF.
            playlistExpandable = Playlist.isExpandable(this,  R.array.Radio130957_track_types, R.array.Radio130957_track_files);
            if (!playlistExpandable) {
                // Playlist is not expandable, so build it and populate the Recycler
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio130957/radio_playlist_26";
                expander = expander.addTracks(this, R.array.Radio130957_track_files,
                        R.array.Radio130957_track_titles, R.array.Radio130957_track_descriptions, R.array.Radio130957_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            } else {
                // An expandable playlist is loaded from storage, and its arrival is handled by
                // PlaylistManagerReceiver.
                needRefresh = true;
                // Use a 24-hour maximum age unless track info is being shown
                loadPlaylist(showingTrackInfo || isGettingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            }
        }
        else {
            // On recreation the flags come from the saved state instead; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio130957_track_types, R.array.Radio130957_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio130957_PlaylistManager.isExpanding(this))
                // Already expanding
                startRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Assumes the window service exists; only a null display is guarded.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme-derived colours until onToolbarSwatchReady supplies the swatch foreground.
        applyToolbarTheme(-1);
   }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            // Cancelling the progress dialog cancels the whole fetch and forgets the pending item,
            // so the info dialog never appears for it.
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Take it as a cancellation of the entire operation
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progDialog;
                break;
            }

            // OK and cancel both clear showingTrackInfo, so a recreated activity does not show the
            // dialog again.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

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

        // Share is promoted to the action bar with its own icon; otherwise the item is removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when a refresh is possible, and a progress request made
        // before the menu existed is started here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch so its callback does not show dialogs for a destroyed activity;
        // the service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.share: {
                String msg = "";
                // A service with a track shares its own now-playing text, skipping the no_track
                // placeholder, and adds the uri for remote items. Otherwise the shown playlist's
                // current item is used, and an empty result becomes the app-name text.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0)
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, nowPlaying);
                        }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0)
                            msg = msg + " ";
                        msg = msg + audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1)
                        msg = getNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppInfo.getAppName(Radio130957.this, themeColor));
                Intent result = new Intent(Intent.ACTION_SEND);
                result.setType("text/plain");
                result.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(result);
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, since the expanded playlist replaces the list
                // and refreshPlaylistView restores the position.
                saveListState();
                expandPlaylist();
                // Analytics
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                String playType = "Radio";
                String eventType = "Refresh";
                String title = "Radio130957";
                Analytics.logEvent(playType, eventType, title);
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items leave processed false, so the base class also sees them.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items need a shown playlist; without one nothing changes and the base
                // class handles the item.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is saved on every pause, so returning to the screen scrolls
        // back to it.
        saveListState(); // Save position in list
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fills each section from its field and hides the heading, divider and text of any
                // empty one; an empty title shows the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistDivider != null)
                            artistDivider.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistDivider != null)
                            artistDivider.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumDivider != null)
                            albumDivider.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumDivider != null)
                            albumDivider.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearDivider != null)
                            yearDivider.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearDivider != null)
                            yearDivider.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastDivider != null)
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastDivider != null)
                            shoutcastDivider.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it applies after the description has been
                            // laid out; scrolling earlier would have no height to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                // With no pending item the progress dialog removes itself; the removal is posted
                // rather than done while the dialog is being prepared.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    break;
                }
                // Streams get listener and bitrate data from StreamStatusTask; other items get
                // artist, album and year from their file. A stream whose uri equals lastBadUrl
                // skips the fetch and shows the dialog with empty stream info.
                if (item.type.isStream()) {
                    // Streaming
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        // The listener also keeps the uri of a stream that failed in lastBadUrl.
                        StreamStatusTask.DownloadListener callback = new Radio130957TrackDownloadListener(this, item);
                        StreamStatusTask streamTask = new StreamStatusTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // The callback shows the artist, album and year of the file.
                    InfoCallback callback = new Radio130957TrackInfoReadyCallback(this, item);
                    // Bundled assets are read through a file descriptor. Anything else is handed
                    // to StreamInfoTask by uri.
                    if (item.isAsset()) {
                        // Get info from the bundled asset file
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder, e.g. folder "radio"
                            // and uri "a.mp3" open "radio/a.mp3"; a null or empty folder leaves
                            // the uri as is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // clears the fetch state and removes the progress dialog.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                        }
                    } else {
                        StreamInfoTask mediaTask = new StreamInfoTask(callback);
                        trackInfoTask = mediaTask;
                        mediaTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                // An empty result array, as from an interrupted request, counts as denied, and
                // nothing is set.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared for every code, including codes handed to the base class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: an EXPANDED status expands again and SAVED reloads with
        // a one-day maximum age; any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio130957_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24);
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
        // Marks that a configuration change is keeping the instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match those read in onCreate; the scroll is captured only while the info dialog is
        // showing, otherwise the last captured value is saved.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
    public void onStart() {
        super.onStart();

        // Reads the player type preference on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the AudioService
        if (!serviceBound && !bindRequested) {
            // Set before binding, so a second onStart or playTrack does not bind again and onStop
            // unbinds even if the connection never arrived. Both services are bound together.
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered per start; the audio receiver listens for state, text,
        // position, track and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio130957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130957.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Does nothing until the service is connected; onServiceConnected calls it again.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio130957_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Captured before the audio unbind resets bindRequested, so the cache service, bound in
        // the same step, is still unbound.
        boolean wasRequested = bindRequested;
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || wasRequested) {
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress updates and the blink start again through onStart and the service
        // connection.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
            timeView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (blinkTask != null)
            blinkTask.stop();
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background, and the controls keep their colour.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Every audio screen uses the audio_main layout; onCreate fills its control stub with
        // radio_controls.
        setContentView(R.layout.audio_main);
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
     * Receives the playlist manager's broadcasts: loaded and expanded playlists replace the shown
     * one, a failed load starts an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlayingThisPlaylist = true;
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio130957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: false when the service is unbound or
                // holds a different non-null playlist, true when its playlist is null or the same
                // one.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlayingThisPlaylist = false;
                }
                // The stored repeat name must be a RepeatMode constant; valueOf throws otherwise.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio130957_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // A loaded or expanded playlist takes the stored repeat mode and its shuffle
                    // mode from getPlaylistMode, whatever it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Before the view refresh, the service takes the new list with its current
                    // track carried over, so the list draws the right playing row.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Save the new playlist
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }

                }
            }
            else if ("com.mivorio.dev127586.app330167.Radio130957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev127586.app330167.Radio130957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio130957_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops whether or not the manager had a playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev127586.app330167.Radio130957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev127586.app330167.Radio130957.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

    }

    private static String getAnalyticsEvent() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // -----------------------------------------------------------------------------------------
    // Service connections
    // -----------------------------------------------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; if it yields null, only serviceBound is
            // set and nothing else happens.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            // Replace the service's playlist if necessary
            if (playlist != null && audioService != null) {
                // An empty service playlist receives this one; one that isSameAs this list is
                // adopted, so activity and service share one object and the adapter shows it. Any
                // other playlist in the service is left alone.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // Copy the current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    // Take over the service's copy of this playlist
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(audioPlaylist);
                    }
                }
                // An explicit AutoPlayTrack from the launch intent wins over the plain autoplay of
                // track 0, and both flags are cleared so playback starts at most once. While the
                // playlist is still loading, playlist is null here and refreshPlaylistView
                // performs the autoplay instead.
                // As in refreshPlaylistView, autoplay starts only when the service is stopped, or
                // paused on another playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)  {
                    if (canAutoPlay)
                        playTrack(0); // Start playing
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setIndexFile("audio_cache.dat");
            cacheService.setCacheFile("Radio130957_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; started on pause, and stopped
     * with the time made visible on play, prepare, stop and onStop.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(titleBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so it can be saved and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)
                    findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every second while the service plays, on the seek bar when
            // present and otherwise on the time view. A position of -1 shows 0:00, and the seek
            // bar, like any ProgressBar, clamps the progress to its range.
            if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeView.postDelayed(this, 1000);
                        }
                    }

            }
        }
    };

    void updateNowPlayingUi() {
        // Acts only while the service holds this playlist. The title is set only when
        // trackTitleView is null, which playTrack and onStop arrange; position formatting and
        // progress updates follow, then the buttons.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setRingtone(final int position, int type) {
        // Make sure external storage is mounted
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isStream()) { // Can't set a stream as a ringtone! Display a message
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Set the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int nameId;
        // Alarm, ringtone and notification map to their strings; any other type throws, e.g. 99
        // gives "Invalid type: 99".
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private void setTimeText(String text) {
        // The time view is found once and reused; a layout without it leaves the text unchanged.
        if (timeView == null) {
            timeView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (timeView != null)
            timeView.setText(text);
    }

    private void playTrack(int position) {
        // The current index moves even if playback cannot start. The item comes from the adapter,
        // and playback needs both it and the service: the playlist is handed over, then the play
        // action with the index is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(position) : null;
        if (item != null && audioService != null) {
            // Start the audio service preparing the currently selected item
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent;
            playIntent = new Intent(audioService.getPlayAction(), null,
                    Radio130957.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Cleared so updateNowPlayingUi sets the new track's title.
            trackTitleView = null;

            // Without a connection the play intent is also used to bind, and onServiceConnected
            // updates the screen later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev127586.app330167.Radio130957.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio130957_PlaylistManager.class);
        // The manager receives an expander with the same name and modes as onCreate's but without
        // tracks; the request tells it to expand from the track arrays and to save afterwards,
        // answering with PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio130957/radio_playlist_26";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio130957_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio130957_track_files);
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio130957_track_titles);
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio130957_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio130957_track_types);
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_KEY);
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // Progress shows until the expanded or error broadcast stops it.
        startRefreshProgress();
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev127586.app330167.Radio130957.PlaylistManager.action.SAVE", null,
                this, Radio130957_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_KEY);
        // The playlist is handed over through the manager's static setter before the SAVE request
        // starts.
        Radio130957_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls
        // back to the saved row.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio130957));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // If the previous index is available, scroll to it
        restoreListIndex();

        // The cache sync restarts for the new playlist, cancelling any run on the old one.
        if (cacheTask != null) cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();

        // Same autoplay rule as onServiceConnected: whichever of the two runs with both service
        // and playlist present starts playback once and clears the flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0); // Start playing
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named file holding PLAYLIST_MODE and REPEAT_MODE, unlike getPreferences, which keeps
        // this activity's list position.
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        // A stored mode wins; otherwise the shown playlist's mode, then the service's, then
        // SEQUENTIAL. A stored name that is no ShuffleMode constant makes valueOf throw.
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null)
            mode = Playlist.ShuffleMode.valueOf(storedMode);

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Without a saved index the list scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, 0 is saved.
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Also stores the playlist's player state name and current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False while unbound or before a playlist exists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 writing settings needs no user grant, so it is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        // With the menu item present the progress view expands at once; otherwise the request
        // waits in progressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Also drops a deferred request, so a later menu build does not start progress.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

}
