/*
 * Shows a fixed radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or asks Radio130527_PlaylistManager to load or
 * expand it; the manager answers with local broadcasts that PlaylistManagerReceiver turns into the
 * shared playlist field, which is then handed to the service. onStart binds both services and
 * registers the receivers, and onStop undoes both, so the receivers and the service fields are
 * live only between those two calls. AudioServiceReceiver and a one-second polling runnable keep
 * the title, time and buttons in step with the service, while CacheSyncTask reconciles cache
 * entries with files on disk in the background. Context-menu group ids carry the chosen action and
 * item ids carry the playlist position.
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
 * The adapter built in refreshPlaylistView gets this activity as its click and context-menu
 * listener, so track taps arrive in onTrackClick and menu building in onCreateTrackContextMenu,
 * while the play, pause and stop buttons wired in onCreate arrive in onClick.
 */
public class Radio130527 extends MivorioActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.TrackClickListener,
            PlaylistAdapter.ContextMenuListener
{

    /**
     * Handles the replies of Radio130527_PlaylistManager. The intents carry no playlist; the
     * loaded or expanded playlist is read from the manager's static getCurrentPlaylist. It is
     * registered in onStart and unregistered in onStop, so replies that arrive while the activity
     * is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio130527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced below, so it compares the
                // service with the old playlist. It is false when the service is unbound or plays
                // a different playlist, and true when the service has no playlist at all or plays
                // this one.
                boolean playingThisPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingThisPlaylist = false;
                }
                // Repeat and shuffle come from the stored preferences, not from the loaded
                // playlist, so the user's last choice wins over what was saved with the file.
                // valueOf throws if the stored text is not a RepeatMode name; setRepeatMode only
                // ever stores mode.name().
                Playlist.RepeatMode repeatMode1 = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode1 = getPlaylistMode();
                Playlist loadedPlaylist = Radio130527_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode1;
                    playlist.shuffleMode = shuffleMode1;
                    // The service gets the loaded playlist and its current index before the list
                    // redraws, because refreshPlaylistView may start auto-play and reads the
                    // service's playlist to decide.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the playlist back with the preference modes applied. The expanded
                    // branch below does not save, since startPlaylistExpand already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    // playingThisPlaylist is false whenever audioService is null, so the service
                    // reference here is set. Pointing the service at the new object keeps the
                    // service and the list sharing one playlist instance.
                    if (playingThisPlaylist) {
                        // Make sure AudioService is set to use the current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A paused service makes the time text blink, matching the Paused case of
                    // AudioServiceReceiver.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            // When a load started by loadPlaylist or onRestart yields no playlist, the list is
            // rebuilt from the resource arrays by expanding, which also shows the refresh
            // indicator.
            if ("com.mivorio.dev127586.app330167.Radio130527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            }
            // Same steps as the loaded case without the save; the refresh indicator started by
            // startPlaylistExpand is stopped even when no playlist came back.
            if ("com.mivorio.dev127586.app330167.Radio130527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingThisPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio130527_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playingThisPlaylist) {
                        // Make sure AudioService is set to use the current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshIndicator();
                return;
            }
            // SAVED needs no action, so only ERROR reaches the body. Only the ERROR_EXPANDING
            // status stops the refresh indicator; other statuses are ignored. valueOf throws if
            // the status text is not a PlaylistStatus name.
            if (!"com.mivorio.dev127586.app330167.Radio130527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev127586.app330167.Radio130527.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors playback state into the controls. Every broadcast is dropped while the service plays
     * a playlist other than this one, so playback started from another screen does not change this
     * screen's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // The broadcast must carry the state as a PlaybackState name; valueOf throws for
                // other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing is shown like playing: the pause button replaces play, blinking
                    // stops, and the seek bar and time restart at zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // The title is cleared only when it holds real text; a title equal to the
                    // no_track string is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // don't get rid of the track title if the text is set from the playlist or webpage title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows show per-track playback and cache state, so every state change redraws the
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // seekBar is set to null in onStop and only found again by resetProgress, so until
            // then only the time text follows the position. Example: a position that TimeFormatter
            // renders as 1:05 moves the bar and the label together when the bar exists.
            if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            // Empty or missing text becomes the no_track string. Non-empty text is blanked while
            // the service is stopped and the shown title is real text, so a stopped player does
            // not show a stale title. Example: service stopped, title "Station A", new text "Song"
            // gives an empty title.
            if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        // clear the track title if the audio service is stopped and the current text
                        // is set from the playlist or webpage title.
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is in the filter but needs no handling here; only ERROR reaches the
            // body, and its message is written into the title view.
            if (!"com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Pass the error message along to the track title display so
                    // it'll be visible to the user.
                    setTrackTitle(errorMessage);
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
            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries for this playlist with the files on disk and with the service's
     * playback, off the main thread. It returns true when any entry changed, so onPostExecute
     * redraws the list. refreshPlaylistView cancels the previous task before starting a new one,
     * and radio must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        Radio130527 radio;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = radio.playlist;
            boolean dataChanged = false;
            // Nothing is reconciled until both the playlist exists and cacheConnection has
            // connected; the result is then false and the list is not redrawn.
            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean wifiAvailable = NetworkState.isWifi();
                AudioService audioService = radio.audioService;
                if (audioService != null) {
                    // Loop through the items in the playlist, sync the cache state for
                    // the items to the audio service state.
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // don't compare if the playlist doesn't match.
                    AudioItem audioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // isCancelled is checked per item, so a cancel from refreshPlaylistView or
                    // onStop ends the loop at the next item.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isCurrentTrack = item.isSameAs(audioItem);
                            // Only items the cache service already knows are reconciled; other
                            // items are left untouched except for the current track below.
                            if (radio.audioCacheService.contains(uriString)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uriString);
                                if (cacheItem.cached) {
                                    // A downloaded entry is kept only while the file exists;
                                    // otherwise its flag is cleared.
                                    if (!radio.cachedFileExists(cacheItem.fileName)) {
                                        // File doesn't exist, delete the cache entry.
                                        radio.audioCacheService.setCached(uriString, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setCached(uriString, true);
                                    } else {
                                        // File doesn't exist, change the state.
                                        radio.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                // Make sure the queued items still match the network state.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // On Wi-Fi a queued, downloadable, non-stream item is queued
                                // again; off Wi-Fi it stays queued.
                                if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // Previously was playing, but now is not or the audio item doesn't match.
                                    radio.audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track of the playing playlist takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            // Any other service state skips the update through continue, so
                            // dataChanged is not set for that item.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // the cache state for the current track and playlist
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        radio.audioCacheService.setState(uriString, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.audioCacheService.setState(uriString, CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!audioService.isPaused())
                                        continue;
                                    radio.audioCacheService.setState(uriString, CacheItem.CacheState.PAUSED);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // With no service bound only the file check runs; playback states such as
                    // PLAYING are not touched.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (radio.audioCacheService.contains(uriString)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uriString);
                                if (cacheItem.cached) {
                                    if (radio.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    // File doesn't exist, delete the cache entry.
                                    radio.audioCacheService.setCached(uriString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setCached(uriString, true);
                                    } else {
                                        // File doesn't exist, change the state.
                                        radio.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }
            return dataChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; the list is redrawn only when an entry changed and the view
            // still exists.
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private static boolean enabled = true;
    /**
     * Used by isParentReachable to test whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Starts at -1 and is filled in onCreate from AppInfo.getAccentColor; passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int themeId = -1;
    /**
     * Read by CacheSyncTask on a worker thread and replaced on the main thread by the receiver,
     * onCreate and the service connection, hence volatile.
     */
    private volatile Playlist playlist;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is consumed once,
     * by refreshPlaylistView or by audioConnection, whichever first has both a playlist and a
     * bound service.
     */
    private int autoPlayTrack = -1;
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, and null when the refresh item is removed;
     * startProgressWhenReady covers the gap.
     */
    private MenuItem refreshMenuItem;
    /**
     * True on a fresh launch not opened from a notification; asks for track 0 to start once the
     * list and service are ready.
     */
    private boolean autoPlayPending;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean playlistExpandable;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Toggled by each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean titleVisible = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private int accentColor;
    private int toolbarColor = -536870913;
    private int swatchColor = -536870913;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Created with the activity on the main thread, so runnables posted by showTrackInfo and
     * onPrepareDialog run there.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * The trackInfo fields hold the content of dialog 2 and are saved in onSaveInstanceState and
     * restored in onCreate, so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    AudioItem trackInfoItem;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The lookup running behind progress dialog 3; cancelled when that dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private TrackInfoLoader pendingTask;
    /**
     * A stream URL equal to this value skips the status lookup in onPrepareDialog and shows the
     * dialog without stream data. Saved and restored with the instance state.
     */
    volatile String lastBadUrl;
    private static final long MAX_PLAYLIST_AGE = 86400000;  // one day.
    private int displayRotation = -1;
    /**
     * Mirrors the text last given to setTrackTitle; AudioServiceReceiver compares it with the
     * no_track string to decide when to clear the title, and it is saved with the instance state.
     */
    private String statusText;
    private TextView timeView;
    private TextView trackTitleView;
    /**
     * Action (1 ringtone, 2 notification, 3 alarm) and playlist position carried across permission
     * dialogs and results; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;

    /**
     * "Radio".toLowerCase() gives "radio", so the result is "radio_event"; callers discard it.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called when a track-info lookup finishes. The task fields are cleared at once so
     * onSaveInstanceState stops saving the lookup; the view work is posted to the handler, where
     * progress dialog 3 is removed and dialog 2 is shown with the collected text.
     */
    void showTrackInfo(final AudioItem task, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    StreamInfo info = streamInfo;
                    String shoutcastInfo;
                    // StreamInfo.empty() is a shared marker compared by identity; it means no
                    // stream metadata, so only the title is shown.
                    if (info != null && info != StreamInfo.empty()) {
                        // Example: task title "Station A" and song title "Song B" give "Station
                        // A", a blank line, then "Song B". An empty song title leaves just the
                        // task title. The status line says online for any non-zero status.
                        String lineFeed = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = task.title + lineFeed + lineFeed + info.getSongTitle();
                        else
                            trackInfoTitle = task.title;
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineFeed +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineFeed +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineFeed +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = task.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // this track; only title, stream data and description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = task.description;
                    // A new track's info opens scrolled to the top; onSaveInstanceState records a
                    // different offset only while the dialog shows.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(task.uri);
                }
            });
    }

    /**
     * Forgets the lookup that has finished, as showTrackInfo does, so onSaveInstanceState does not
     * save it.
     */
    void cancelTrackInfoTimers() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The track info view shows from its top. */
    void initTrackInfoTimers() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built afresh for the track. */
    void resetTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * False for a null URL. Example: lastBadUrl "a" and url "b" give true; url "a" gives false.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * -1 asks for the toolbar theme's text color; when the theme attribute is absent toolbarColor
     * keeps its previous value. The chosen color then tints the play, pause and stop icons and
     * colors the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarColor = color;
            }
        } else
            toolbarColor = color;

        // The swatch defaults to the toolbar color and is replaced by the toolbar theme's accent
        // when that theme exists.
        swatchColor = toolbarColor;
        // use the toolbar theme to pick a swatch color
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            swatchColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(toolbarColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(toolbarColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the action and position first, because the dialog callbacks and
     * onRequestPermissionsResult read them later. The action doubles as the permission request
     * code, so onRequestPermissionsResult cases 1 to 3 map back to the three sound types. With the
     * storage permission already granted, the sound is set at once and the pending values are
     * cleared.
     */
    private void applyWithPermission(int action, final int playlistPosition) {
        pendingRequestCode = action;
        pendingRequestArg = playlistPosition;

        if (ContextCompat.checkSelfPermission(Radio130527.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for an explanation, a confirm dialog comes first; OK requests
            // the permission with the pending action, while Cancel, any other button or dismissing
            // the dialog clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio130527.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio130527.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio130527.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Same numbering as the context-menu groups 1 to 3; any other action sets nothing but
            // still clears the pending values.
            switch (action) {
                case 1:
                    setAsSound(playlistPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(playlistPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install, so the check only runs on newer
     * versions.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio130527.this);
        } else {
            return true;
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the REPEAT_MODE preference, which
     * PlaylistManagerReceiver reads back after each load or expand. commit writes synchronously. A
     * null or empty message shows no toast, as the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The mode is also written into the service's own playlist object, which may differ from the
     * local one. PLAYLIST_MODE is read first by getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports false, which
     * hides and refuses the ringtone option.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, item not a live
     * stream, and a phone when setting a ringtone; each failure shows a long toast. Passing all
     * checks hands the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAsSound(int playlistPosition, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(playlistPosition) ? playlist.getItem(playlistPosition) : null;
            if (item != null) {
                if (item.type.isStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The manager loads the saved JSON playlist, given the age limit in milliseconds; its answer
     * comes back through the loaded or not-loaded broadcasts handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130527.PlaylistManager.action.LOAD", null, this, Radio130527_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130527_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Worked example: title "Song", artist "A", album empty, year "1999" gives "Song (A, 1999)". A
     * remote item then gets " " plus its URI appended. With no title, only the URI is used. A
     * non-empty result is wrapped in the listening_to string; an empty one stays empty.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistSet = artist != null && artist.length() > 0;
                boolean albumSet = album != null && album.length() > 0;
                boolean yearSet = year != null && year.length() > 0;
                if (artistSet || albumSet || yearSet) {
                    text = title + " (";
                    if (artistSet) {
                        text += artist;
                        if (albumSet)
                            text += ", " + album;
                        if (yearSet)
                            text += ", " + year;
                    } else {
                        if (albumSet) {
                            text += album;
                            if (yearSet)
                                text += ", " + year;
                        } else {
                            if (yearSet)
                                text += year;
                        }
                    }
                    text += ")";
                } else
                    text = title;
                if (item.isRemote())
                    text = (text.length() > 0 ? text + " " : "") + item.uri;
            } else if (item.uri != null && item.uri.length() > 0)
                text = item.uri;
        }
        // Example: text "Song (A, 1999)" becomes the listening_to string formatted with it; an
        // empty text is returned unchanged so callers can substitute the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap the playlist. The scroll position is restored, the cache sync restarts, and any
     * pending auto-play is consumed when the service is already bound; otherwise audioConnection
     * consumes it later.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this,
                        playlist,
                        R.layout.audio_list_row_radio130527));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = this;
            cacheSyncTask.execute();
            if (playlist != null && audioService != null)
            {
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Auto-play never interrupts: it starts only when the service is stopped, or
                    // paused on another playlist. Example: the service playing another playlist is
                    // neither, so nothing starts but the pending flags are still cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }

            }
        }
    }

    /**
     * Reads listIndex from this activity's own preferences, written by savePlaybackState; a
     * missing value scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(messageText)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Radio130527_activity_title);
        return result;
    }

    /**
     * The expander carries the name, modes and owner but no tracks; it becomes the manager's
     * current playlist and the track resource arrays travel in the intent. Repeat OFF here is
     * replaced by the stored preference when the expanded broadcast arrives. SAVE_AFTER_EXPANDING
     * is why the expanded branch of the receiver does not save.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130527.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio130527_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio130527/radio_playlist_23";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio130527_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio130527_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio130527_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio130527_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio130527_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130527_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIndicator();
    }

    /**
     * The indicator is the refresh item's expanded action view. Before the menu exists the request
     * is remembered in startProgressWhenReady, which onCreateOptionsMenu checks and
     * onSaveInstanceState keeps.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // If we have the menu item, we'll start the progress indicator now else wait for it.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Shared preference file holding REPEAT_MODE and PLAYLIST_MODE; separate from getPreferences,
     * which holds the scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: stored PLAYLIST_MODE, then the local playlist, then the service, then
     * SEQUENTIAL. Example: nothing stored and no playlist yet, with the service bound, gives the
     * service's shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null)
            mode = Playlist.ShuffleMode.valueOf(modeName);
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

    /**
     * False while the service is unbound or before any playlist exists, so callers treat those
     * cases as another playlist playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Pause shows only when asked and this playlist is the one in the service; otherwise play
     * shows. With both buttons found exactly one is visible. The buttons are looked up lazily
     * because the controls come from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean onlyShowPause) {
        onlyShowPause = onlyShowPause && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (onlyShowPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (onlyShowPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when this playlist is in the service. The title is set only when trackTitleView is
     * null, which onStop and playTrack arrange, so a title from a later broadcast is not
     * overwritten. A position of -1 shows 0:00, and polling begins one second later while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position =  audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && timeView != null)
                    timeView.postDelayed(progressRunnable, 1000);
            } else
                setTimeText("0:00");
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * statusText is kept even when the view is not found yet, so it is still saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Nothing happens until the time view has been found. Stopping also forces the view visible,
     * so a stop mid-blink does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the cache
     * service maps the name to a path that is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                // When called from the receiver the field already holds the loaded playlist. A
                // service playlist that neither matches it nor isSameAs the loaded one makes the
                // method return, so the service keeps its own playlist.
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSameAs(loadedPlaylist))
                        return;
                    // We have a matching playlist.  Match the current track.
                    int playlistPosition = playerPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the service's current
                    // item. Otherwise that item is searched in the loaded list, first by item and
                    // then by URI. Example: the current item at 4 in the service but at 6 in the
                    // loaded list gives index 6.
                    if (playlistPosition == -1 || !AudioItem.areSame(playerPlaylist.getItem(playlistPosition), audioService.getCurrentItem())) {
                        // Not the player's current track.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistPosition = loadedPlaylist.indexOf(currentItem);
                            // NOTE: This isn't ideal as it won't pick up repeated items but it should be rare.
                            if (playlistPosition == -1)
                                playlistPosition = loadedPlaylist.indexOfUri(currentItem.uri);
                        } else
                            playlistPosition = -1;
                    }
                    if (loadedPlaylist.isValidIndex(playlistPosition))
                        loadedPlaylist.setCurrentIndex(playlistPosition);
                }
                // The loaded playlist records the service's state, so savePlaybackState stores it.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The intent carries only the filename, so the playlist is handed over through the manager's
     * static current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev127586.app330167.Radio130527.PlaylistManager.action.SAVE", null, this, Radio130527_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130527_playlist.json");
        Radio130527_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current index. Called from onPause and before a refresh so the list returns to the same
     * rows.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == -1)
                firstVisiblePos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisiblePos);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        int currentTrackPosition = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", currentTrackPosition);
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Polls the position every 1000 ms and reposts itself only while playing, so pausing or
     * stopping ends the chain. It posts on the seek bar when it exists and on the time view
     * otherwise; onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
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
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The local index is moved first, and the item is read from the adapter; with no adapter item
     * or no bound service nothing plays. The play intent carries the index. When not bound, the
     * same intent is used to bind, and the connection refreshes the controls; otherwise they
     * refresh now. Clearing trackTitleView lets updatePlaybackUi rewrite the title.
     */
    private void playTrack(int playlistPosition) {
        if (playlist != null)
            playlist.setCurrentIndex(playlistPosition);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(playlistPosition) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", playlistPosition);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * On connect the controls refresh, then the playlist is shared: a non-empty service playlist
     * that isSameAs the local one replaces the local field, so both use one object, while an empty
     * service takes the local playlist. Pending auto-play runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service already paused on this playlist makes the time text blink as soon as the
            // screen binds.
            if (audioService != null && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlinking();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean playingThisPlaylist = playlist.isSameAs(servicePlaylist);
                    if (playingThisPlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play waits for this point when the list was built before the binding.
                // As in refreshPlaylistView, it starts only when the service is stopped, or paused
                // on another playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * The index and cache file names are set as soon as the service connects, before any sync or
     * download uses it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setCacheFile("Radio130527_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }

    };

    /**
     * Play sends the current index of the local playlist, or 0 without one. Previous and next go
     * to the service while it plays this playlist; otherwise they only move the local index and
     * redraw the list, and without a playlist they show an error toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio130527.this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio130527");
                }
                break;
            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Radio130527.this, audioService.getClass()));
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Radio130527.this, audioService.getClass()));
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            // Toggles between SEQUENTIAL and SHUFFLE using the mode from getPlaylistMode, so the
            // stored preference decides the current state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        else
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // A missing playlist or mode counts as OFF; taps cycle OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, with a toast for each.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
        }
    }

    /**
     * Each tick swaps the time view between visible and invisible through titleVisible;
     * stopBlinking restores visibility.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    @Override
    public void onTrackClick(int index) {
        // Negative indices are ignored; valid taps play the track and log a play event.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio130527");
    }

    /**
     * Group ids name the action and item ids carry the playlist position; onContextItemSelected
     * decodes both. Track info is offered only for an existing item, the ringtone only on a phone,
     * and download actions only for non-stream items.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        if (item != null && !item.type.isStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download);
            menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // -1 is no playlist position, so such items go to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Group 6 remembers the item and opens progress dialog 3; onPrepareDialog starts the
        // actual lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;

                    showDialog(3);
                }
            }
            return true;
        }
        boolean logPlayEvent = false;
        switch (groupId) {
            // Groups 1 to 3 first need WRITE_SETTINGS, asked through the system settings page, and
            // then the storage permission inside applyWithPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        applyWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        applyWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        applyWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            // Share text falls back to the listening_to string with the app name when the item
            // yields no text.
            case 4:
                if (shareEnabled) {
                    int errorResId = 0;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String itemText = buildListeningText(item2);
                            if (itemText.length() == 0)
                                itemText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemText);
                        } else
                            errorResId = R.string.error_could_not_get_selected_item;
                    } else
                        errorResId = R.string.error_no_playlist;
                    if (errorResId != 0) {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Downloads with auto-play: a PendingIntent that plays this position, carrying a
            // second PendingIntent that reloads the saved playlist, is given to the cache service.
            // The bound service is called directly; otherwise a DOWNLOAD intent starts the
            // service. Each PendingIntent gets its own code from RequestCodes.next. A null
            // PendingIntent shows an error and logs nothing.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist1 = playlist;
                        String audioItemTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (playlist1 != null)
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", playlist1.id);
                        intent.putExtra(
                                "com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio130527_PlaylistManager.getActionPrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty())
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", audioItemTitle);

                        Intent loadIntent = Radio130527_PlaylistManager.createLoadIntent(this, "Radio130527_playlist.json");
                        intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(
                                this, requestCode, intent, 0);
                        if (pending == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, pending);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                        Radio130527.this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pending);
                                startService(cacheIntent);
                            }
                            logPlayEvent = true;
                        }
                    }
                }
                break;
            // Queues the download without auto-play, by direct call when the cache service is
            // bound and by intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (audioCacheService != null)
                            audioCacheService.queueDownload(audioItem.uri);
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                    Radio130527.this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent path here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                logPlayEvent = true;
                break;
            case 16:
                // Pause and stop act only on the current track of the playlist the service is
                // playing; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // When the row is the current track being played, playback stops before its cache
            // progress resets to 0; other rows only have their progress reset, which needs the
            // bound cache service. The list redraws only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the item's download, by direct call or by a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.delete(audioItem.uri);
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null,
                                    Radio130527.this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the play-like actions, 11 and 14 to 15, log an analytics event.
        if (logPlayEvent) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio130527");
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(Radio130527.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 leaves the control bar color unchanged; the text color goes to
     * applyToolbarColor, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            accentColor = bgColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(accentColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is the
     * spinner shown during a lookup; cancelling it cancels the task, clears the lookup and removes
     * the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dlg = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                dialog = dlg;
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                final ProgressDialog dlg = (ProgressDialog) dialog;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface iface) {
                        if (trackInfoTask != null) {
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

    /**
     * For dialog 2 each field fills its row; an empty field hides its heading, divider and text.
     * The description's scroll offset is restored in a post because the view must be laid out
     * before scrollTo takes effect.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup fitting the item. Streams use StreamStatusTask unless
            // their URL equals lastBadUrl, in which case the dialog opens without stream data.
            // Assets are opened from the playlist folder; example: folder "audio" and uri "a.mp3"
            // give "audio/a.mp3". Other items use StreamInfoTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isStream()) {
                    if (isNewBadUrl(item.uri)) {
                        trackInfoItem = item;
                        // The helper also keeps the URL of a stream that failed in lastBadUrl.
                        StreamStatusTask task = new StreamStatusTask(new Radio130527DownloadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                // The helper shows the tags of the file or asset.
                InfoCallback loader = new Radio130527InfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(loader);
                    trackInfoTask = infoTask;
                    try {
                        String fileName = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder))
                            fileName = audioFolder + "/" + fileName;
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        infoTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(loader);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the spinner is removed in a post so the removal runs after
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
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saving here keeps the scroll row and track even when the activity is later killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Both services are bound once per start, guarded by the audio flags; after onStop clears
     * them, the next start binds again. The three receivers use LocalBroadcastManager, so only
     * broadcasts sent in this process arrive. The final refresh covers a service that is already
     * bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache binding rides on the audio guard, and onStop unbinds it under the same
            // condition.
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register broadcast receivers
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio130527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130527.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is busy. The sync task is cancelled, both
     * services unbound, all receivers unregistered and polling and blinking stopped. View
     * references are cleared so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio130527_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Captured before the flags reset, so the cache connection is unbound even when the audio
        // binding had been requested but not yet connected.
        boolean binding = serviceBinding;
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || binding) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress polling and the blinking start again through onStart and the service
        // connection.
        if (timeView != null)
            timeView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);
        stopBlinking();

        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * trackInfoItem is saved only while a lookup is in flight, so onCreate can reopen the lookup;
     * the scroll offset is saved only while dialog 2 shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * broadcastManager is set first because onStart registers receivers with it. Controls come
     * from a stub, then state is restored, auto-play decided and the playlist obtained. When the
     * manager is already loading, the result arrives later by broadcast instead of being requested
     * again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio130527_activity_title);

        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            int id = -1;
            controlStub.setInflatedId(id);
            if (controlStub.inflate() == null)
                controlStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppInfo.getAccentColor(this);

        boolean openedFromNotification = false;
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The restored title is written through setTrackTitle so the view shows it before any
            // service broadcast arrives.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            openedFromNotification = intent.getBooleanExtra("fromNotification", false);
            // Auto-play applies only to a fresh launch, not to recreation or a notification tap.
            if (savedInstanceState == null && !openedFromNotification)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = savedInstanceState == null && !openedFromNotification;

        if (!Radio130527_PlaylistManager.isLoading(Radio130527.this)) {
            // No saved playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio130527_track_types, R.array.Radio130527_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch passes MAX_PLAYLIST_AGE, one day, while recreation with
                // track info showing or pending passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? MAX_PLAYLIST_AGE : 0);
            } else {
                // Non-expandable playlists are built here from the resource arrays and shown at
                // once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio130527/radio_playlist_23";
                expander = expander.addTracks(this, R.array.Radio130527_track_files, R.array.Radio130527_track_titles, R.array.Radio130527_track_descriptions, R.array.Radio130527_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the expandable flag restored from the saved state is kept; it is
            // recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio130527_track_types, R.array.Radio130527_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio130527_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes applyToolbarColor derive the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Cancels any running lookup so it cannot finish after the activity is gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The refresh item survives only when needRefreshAction is set; a refresh requested before the
     * menu existed starts its indicator here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem menuItem;
        if (shareMenuEnabled) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items leaving result false are also handed to super.onOptionsItemSelected, including both
     * shuffle items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;

            case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    result = false;
                break;

            case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    result = false;
                break;

            // The scroll position is saved first so the re-expanded list reopens at the same row.
            case R.id.refresh:
                savePlaybackState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio130527");
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            // Prefers the service's now-playing text, unless it equals the no_track string, plus
            // the URI of a remote track; then the local current item; then the app name. Example:
            // text "Song" and a remote URI give the listening_to string with "Song" followed by a
            // space and the URI.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, title);
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (description.length() > 0)
                            description += " ";
                        description += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = buildListeningText(playlist.getCurrentItem());
                }
                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;
            }

            default:
                result = false;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // handle back key
        super.onBackPressed();
    }

    /**
     * When the manager's stored status is EXPANDED, expansion restarts; SAVED reloads with the
     * one-day limit; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Start the expansion process if the expansion is stale or this was a saved playlist.
            AdHelper.refresh();
            final PlaylistStatus statusCode = Radio130527_PlaylistManager.readStatus(Radio130527.this);
            if (statusCode == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (statusCode == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * OK opens the system WRITE_SETTINGS page for this package with request code 50; Cancel or
     * dismissing clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, final int playlistPosition) {
        pendingRequestCode = requestCode;
        pendingRequestArg = playlistPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                                startActivityForResult(intent, 50);
                                // Wait for the user to return before trying the ringtone, see onActivityResult method.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Returning from the settings page retries the pending sound action when the permission is now
     * granted and both pending values are set; otherwise they are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        switch (requestCode) {
            case 50:
                if (canWriteSettings ()) {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1)
                        applyWithPermission(pendingRequestCode, pendingRequestArg);
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 come from applyWithPermission and pendingRequestArg holds the position. A
     * denied or empty result sets nothing, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }
}
