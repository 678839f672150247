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
 * The activity is its own click listener for the transport buttons and is passed to
 * PlaylistAdapter as both the track-click and the context-menu listener, so row taps arrive in
 * onTrackClick and long presses in onCreateTrackContextMenu.
 */
public class Radio53465 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Registered with the LocalBroadcastManager in onStart for the five audio broadcast actions
     * and unregistered in onStop, so it only changes the screen while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            String action = intent.getAction();
            // AudioService is shared, so its broadcasts can concern a playlist from another
            // screen; when this activity's playlist is not the one the service holds, every
            // broadcast is ignored so that another playlist's state never shows here.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the exact name of an AudioService.PlaybackState
                // constant, because valueOf below throws for any other string.
                String stateStr = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // A new track is starting: the title takes the service's now-playing text,
                    // pause replaces play, the blink is stopped with the time left visible, and
                    // the seek bar and time restart from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Playing refreshes the title, time and progress polling through
                    // updatePlaybackUi, then shows the pause button and stops any blinking that a
                    // previous pause started.
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused, the play button comes back and the time label starts blinking
                    // through blinkTask.
                    case Paused:
                        updateControls(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                    // The seek bar is looked up again here because onStop clears the field. The
                    // title is blanked unless it currently shows the no_track text, so a "no
                    // track" message survives the stop while a stale track title does not.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after each state change so the adapter can mark the
                // playing, paused or stopped track. recyclerView is set in onCreate, before the
                // receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    };
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    /**
     * Reacts to Radio53465_PlaylistManager results. A loaded or expanded playlist replaces this
     * activity's playlist, a failed load starts an expansion, and an expansion error collapses the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio53465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying has to be computed before the playlist field is replaced, because
                // isSameAs compares against the old playlist. It is true when the service has no
                // playlist yet or already holds this one, and only then is the service switched to
                // the new instance below.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The repeat mode is read from the audio preferences, defaulting to OFF, and
                // shuffle from getShuffleMode, so modes the user picked earlier carry over to the
                // loaded playlist rather than those stored in the file.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio53465_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist hands the new playlist to the service and moves its current
                    // index onto the track that is playing. refreshList then rebinds the adapter
                    // and restarts cache syncing, and savePlaylist writes the result back through
                    // the manager.
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        // If the service is paused on this playlist, the time label resumes
                        // blinking so the restored screen shows the paused state just as the
                        // Paused broadcast would.
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev127586.app330167.Radio53465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays through an expansion, which is answered later by
                // PLAYLIST_EXPANDED or ERROR.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev127586.app330167.Radio53465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio53465_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.mivorio.dev127586.app330167.Radio53465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev127586.app330167.Radio53465.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING collapses
                // the refresh indicator; other statuses leave the screen unchanged.
                String statusStr = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };
    /**
     * Background pass that brings the cache index in line with what is on storage and with what
     * the player is doing. refreshList sets owner before execute, and a run that changed any entry
     * returns true so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio53465 owner;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean success = false;
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // task returns false and the list is not redrawn.
            if (playlist == null || owner.cacheService == null) {
                if (playlist != null) {
                }
                return success;
            }
            else {
                // Storage mount state and Wi-Fi state are sampled once per run, so every track in
                // this pass is judged against the same conditions.
                boolean storage = isExternalStorageMounted();
                boolean wifiOk = NetworkState.isWifi();
                // With no player bound, only the downloaded flags are reconciled against the
                // files; playback states are left as they are.
                if (audioService == null) {
                    int nTracks = playlist.size();
                    for (int i = 0; i < nTracks; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        // Only URIs the cache service already knows are touched; tracks without an
                        // entry get no new entry from this task.
                        if (owner.cacheService.contains(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            // An entry marked downloaded loses the mark when storage is not
                            // mounted or its file is missing.
                            if (cacheItem.cached) {
                                if (!storage || !isCachedFile(owner, cacheItem.fileName)) {
                                    owner.cacheService.setCached(uri, false);
                                    success = true;
                                }
                            }
                            else {
                                CacheItem.CacheState state = cacheItem.state;
                                // A DOWNLOADED state without the flag is confirmed only when
                                // storage is mounted with the file present. Otherwise it falls
                                // back to NONE.
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storage && isCachedFile(owner, cacheItem.fileName))
                                        owner.cacheService.setCached(uri, true);
                                    else
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    success = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // currentTrack is the service's item only when the service holds this
                    // playlist; otherwise it is AudioItem.empty(), so same stays false for every
                    // row and no row is treated as the playing one.
                    boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack = wasPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int nTracks = playlist.size();
                    for (int i = 0; i < nTracks; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean same = item.isSameAs(currentTrack);
                        if (owner.cacheService.contains(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (!storage || !isCachedFile(owner, cacheItem.fileName)) {
                                    owner.cacheService.setCached(uri, false);
                                    success = true;
                                }
                            }
                            else {
                                CacheItem.CacheState state = cacheItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storage && isCachedFile(owner, cacheItem.fileName))
                                        owner.cacheService.setCached(uri, true);
                                    else
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    success = true;
                                }
                            }
                            // QUEUED entries start downloading only on Wi-Fi and only for
                            // downloadable items that are not live streams. The state is read from
                            // the CacheItem fetched before the updates above.
                            CacheItem.CacheState state = cacheItem.state;
                            if (wifiOk && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!wasPlaying || !same) {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    success = true;
                                }
                            }
                        }
                        // The current track's entry then mirrors the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, untouched otherwise. For example,
                        // with the service streaming track 1 of this playlist, track 1 becomes
                        // STREAMING and a track 0 still marked PLAYING becomes STOPPED.
                        if (wasPlaying && same) {
                            if (audioService.isPlaying()) {
                                CacheItem.CacheState state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                owner.cacheService.setState(uri, state);
                                success = true;
                            }
                            else if (audioService.isPaused()) {
                                owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                success = true;
                            }
                        }
                    }
                }
                return success;
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean success = (Boolean) result;
            // The list is redrawn only for a run that was not cancelled, changed something and
            // still has a RecyclerView; doInBackground always returns a boxed boolean, so the cast
            // holds.
            if (isCancelled() || !success.booleanValue() || owner.recyclerView == null)
                return;
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        @Override
        protected final void onCancelled() {
        }
    };
    /**
     * True when the track resource arrays must be expanded by the playlist manager. It decides
     * between the manager path and building the playlist directly, and is kept across recreation
     * in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. It is consumed, and cleared, by
     * onServiceConnected or refreshList once a playlist and the service are both available,
     * starting track 0 when the player is idle.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved in
     * the instance state so a recreated activity keeps the same menu.
     */
    private boolean needRefresh;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is up. onSaveInstanceState stores it with the scroll
     * offset, and onCreate then loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value restored in onCreate marks a fetch
     * that was interrupted, and onPrepareDialog for dialog 3 starts the fetch for it.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewBadUrl: a live stream whose URI equals it gets no status fetch and
     * shows its info straight away. volatile makes a write from another thread visible to the UI
     * thread.
     */
    volatile String lastBadUrl;

    // Called by the track info callbacks (Radio53465InfoCallback, Radio53465ShowInfoRunnable) as they show the info: the fetch is over.
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // The new info shows from its top.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // The panel is the info dialog, which showDialog fills.
    void showTrackInfoPanel() {
    }
    /**
     * Toolbar status bar colour from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int swatchColor;
    /**
     * Last text put into the title through setTitleText. The receivers compare it with the
     * no_track string, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Records that the refresh indicator was requested before the options menu existed;
     * onCreateOptionsMenu shows the indicator when this is set.
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    /**
     * 0xFFFFFFFF means no accent has been chosen yet; onCreate replaces it with the app's accent
     * colour.
     */
    int accentColor = 0xFFFFFFFF;
    /**
     * Pending sound request: 1 ringtone, 2 notification, 3 alarm, and -1 for none. It also serves
     * as the runtime permission request code, so onRequestPermissionsResult can tell which sound
     * to set.
     */
    private int permissionType = -1;
    /**
     * Track index that goes with permissionType, kept while dialogs or the settings screen are
     * open; -1 means nothing is pending.
     */
    private int permissionIndex = -1;
    /**
     * Player type preference, read again on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Colour for the control icons and texts. applyColorTheme sets it from the toolbar theme or
     * the swatch foreground.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private AudioService audioService;
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set as soon as bindService is called. onStop unbinds when either this or serviceBound is
     * set, so a bind that has not connected yet is released too.
     */
    private boolean bindRequested;
    private boolean serviceBound = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Cache-service counterparts of serviceBound and bindRequested, handled the same way in
     * onStop.
     */
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;
    /**
     * Visibility the time label takes on the next blink tick.
     */
    private boolean blinkState = false;
    private static boolean defaultFlag = true;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the track info display, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Display rotation at creation.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It takes priority over autoPlayPending and is reset after use.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Binding to AudioService. On connect the service's playlist is reconciled with this one and
     * any pending autoplay is carried out, since neither can happen before the service is
     * available.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef resolves to the service; the null
            // checks below cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null)
                        blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given ours, without autoplay. If
                // it already holds the same playlist, its instance is adopted instead, so the
                // adapter shows the service's current track and state.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }
                // An explicit AutoPlayTrack plays at once. Otherwise a pending autoplay starts
                // track 0 only when the player is stopped, or paused on another playlist, so
                // reopening the screen does not restart a track that is playing or paused here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Binding to AudioCacheService. The index and cache file names are set on the service as soon
     * as it connects, before CacheSyncTask or the context menu use it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setIndexFile("audio_cache.dat");
            cacheService.setCacheFile("Radio53465_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    private TrackInfoLoader cacheListener;
    /**
     * Every tick flips the time label between visible and invisible, which makes the paused
     * position flash. It is started by the Paused handling and stopped on preparing, playing,
     * stopped and onStop.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service position and reposts itself one second later for as long as the service is
     * playing, so the chain ends by itself on pause or stop. A position of -1 shows "0:00" in the
     * label.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. For example, title "Intro" with artist "Band" and
     * nothing else gives "Intro (Band)". Empty parts are skipped inside the parentheses. A
     * shareable URL is appended after a space. With no title the URI is used, and with neither the
     * track text is empty. A non-empty text is wrapped in the listening_to string; an empty one is
     * returned as is. The result is never null.
     */
    private String formatTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Each of album, artist and year is added only when non-empty, comma-separated
                    // in that order. For example, title "Intro" with album "LP" and year "1999"
                    // but no artist gives "Intro (LP, 1999)".
                    title = hasAlbum ? (hasArtist ? (hasYear ? title + " (" + album + ", " + artist + ", " + year + ")" : title + " (" + album + ", " + artist + ")") : (hasYear ? title + " (" + album + ", " + year + ")" : title + " (" + album + ")")) : (hasArtist ? (hasYear ? title + " (" + artist + ", " + year + ")" : title + " (" + artist + ")") : title + " (" + year + ")");
                }
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                trackText = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    trackText = item.uri;
            }
        }
        return trackText.length() > 0 ? getString(R.string.listening_to, new Object[]{trackText}) : "";
    }

    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            {
                String eventName = getEventName();
                String title = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio53465");
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioItem != null) {
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            if (audioItem != null && !audioItem.type.isStream()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download);
                menu.add(12, index, 0, R.string.audio_context_menu_queue_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, index, 0, R.string.audio_context_menu_cache_priority);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu; an id of -1 goes
        // straight to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            final int idx = index;
            Intent intent;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm first need the write-settings grant; without it
                // the system settings screen is opened, and onActivityResult resumes the same
                // request once it returns.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyAudioAsSound(1, idx);
                        }
                        else {
                            requestWriteSettingsPermission(1, idx);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyAudioAsSound(2, idx);
                        }
                        else {
                            requestWriteSettingsPermission(2, idx);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyAudioAsSound(3, idx);
                        }
                        else {
                            requestWriteSettingsPermission(3, idx);
                        }
                    }
                    break;
                // Shares the track text from formatTrackText as plain text. When that text is
                // empty, a listening_to message with the app name is shared instead; a missing
                // item or playlist shows an error toast and shares nothing.
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = formatTrackText(audioItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, accentColor)});
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Records the item and shows the progress dialog 3; onPrepareDialog then starts
                // the fetch that fills the info dialog.
                case 6:
                    if (playlist != null) {
                        AudioItem item_f = playlist.getItem(index);
                        if (item_f != null) {
                            trackInfoItem = item_f;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track and plays it afterwards. The play intent goes inside a
                // PendingIntent handed to the cache service, together with a PendingIntent that
                // reloads the playlist from its JSON file. Each PendingIntent gets its own
                // RequestCodes.next() code so they do not replace each other.
                case 11:
                    if (playlist != null) {
                        AudioItem item_f = playlist.getItem(index);
                        if (item_f != null && item_f.isDownloadable() && !item_f.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist_f = playlist;
                            String title_f = item_f.title;
                            Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                            if (playlist_f != null) {
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", playlist_f.id);
                            }
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio53465_PlaylistManager.getActionPrefix());
                            if (title_f != null && !title_f.isEmpty())
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title_f);
                            {
                                Intent loadIntent = Radio53465_PlaylistManager.createLoadIntent(this, "Radio53465_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            }
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            boolean usingService = false;
                            if (pendingPlayIntent != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the DOWNLOAD action starts it with the URI, AUTOPLAY set and the
                                // play PendingIntent. Either way the play event is logged.
                                if (cacheService != null) {
                                    usingService = true;
                                    cacheService.download(item_f.uri, false, true, pendingPlayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item_f.uri);
                                    downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    usingService = true;
                                    startService(downloadIntent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            if (usingService) {
                                String eventName = getEventName();
                                String title = getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio53465");
                            }
                        }
                    }
                    break;
                // Queues the download without playing it afterwards: directly through a bound
                // cache service, or through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem item_f = playlist.getItem(index);
                        if (item_f != null && item_f.isDownloadable() && !item_f.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item_f.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item_f.uri);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service; without one this entry has
                // no effect.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item_f = playlist.getItem(index);
                            if (item_f != null)
                                cacheService.cancelDownload(item_f.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track and log a play event, as a row tap does.
                case 14:
                case 15:
                    playTrack(index);
                    {
                        String eventName = getEventName();
                        String title = getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio53465");
                    }
                    break;
                // Pause (16) and stop (17) are sent only when the track is the current one of the
                // playlist the service is playing, so they cannot act on another screen's
                // playback.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets the track's cache priority to 0. When it is the current track of the
                // playlist being played, playback is stopped first. The list is redrawn only if
                // something was changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (cacheService != null)
                                cacheService.setPriority(playlist.getUri(index), 0);
                            updated = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file through a bound cache service or, without one, through a
                // DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem item_f = playlist.getItem(index);
                        if (item_f != null) {
                            if (cacheService != null) {
                                cacheService.delete(item_f.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item_f.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above reports the selection as consumed, even when a guard
            // skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private AudioCacheService cacheService;

    @Override
    public void onClick(View sender) {
        if (sender != null) {
            int id = sender.getId();
            if (id != R.id.play) {
                if (id != R.id.pause) {
                    if (id != R.id.stop) {
                        if (id != R.id.prev) {
                            if (id != R.id.next) {
                                if (id != R.id.indicator_shuffle) {
                                    if (id == R.id.indicator_repeat) {
                                        // Each click advances the repeat mode OFF → ONE_TRACK →
                                        // ALL_TRACKS → OFF and shows the matching toast. With no
                                        // playlist the current mode counts as OFF, so the click
                                        // selects ONE_TRACK.
                                        Playlist.RepeatMode nextMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                        switch (nextMode) {
                                            case OFF:
                                                nextMode = Playlist.RepeatMode.ONE_TRACK;
                                                setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                nextMode = Playlist.RepeatMode.ALL_TRACKS;
                                                setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                nextMode = Playlist.RepeatMode.OFF;
                                                setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                else {
                                    // Toggles between SEQUENTIAL and SHUFFLE, starting from the
                                    // mode getShuffleMode resolves.
                                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    else
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            }
                            else {
                                // When the service is playing this playlist, it is asked to skip.
                                // Otherwise only the local playlist's current index advances as a
                                // manual step and the rows are redrawn, without starting playback.
                                if (isPlayingThisPlaylist()) {
                                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                                    startService(nextIntent);
                                }
                                else if (playlist != null) {
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        else {
                            Intent prevIntent;
                            // Mirrors the next button: rewind through the service when it plays
                            // this playlist, else move the local index back and redraw.
                            if (isPlayingThisPlaylist()) {
                                prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                                startService(prevIntent);
                            }
                            else if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else if (audioService != null) {
                        // Stop and pause are sent to the service whatever playlist it holds.
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                else if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (audioService != null) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or at 0 when there is no playlist, then logs a play event.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                {
                    String eventName = getEventName();
                    String title = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio53465");
                }
            }
        }
    }

    /**
     * Resolves the shuffle mode in this order: the PLAYLIST_MODE preference, this playlist's mode,
     * the service's mode, then SEQUENTIAL. A stored value that is not a ShuffleMode name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Private preferences holding REPEAT_MODE and PLAYLIST_MODE, read by getShuffleMode, the
     * playlist receiver and the mode setters.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is applied to this playlist and to the service's playlist, which may be a different
     * object, then persisted with commit, which writes synchronously. The options menu passes null
     * and so shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist forService = audioService != null ? audioService.getPlaylist() : null;
        if (forService != null)
            forService.shuffleMode = mode;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * The repeat mode goes to the service through its setter and to this playlist directly, then
     * is persisted like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Scrolls to the list index that saveState stored in this activity's preferences, or to 0 when
     * none was stored.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", listIndex);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * The type and index are stored before any dialog so the permission callbacks can still reach
     * them. Without external storage permission, a rationale dialog or a direct request follows,
     * using the type (1, 2 or 3) as request code; with it, the matching RingtoneManager type is
     * set at once and the pending request is cleared.
     */
    private void applyAudioAsSound(int type, int index) {
        permissionType = type;
        permissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the permission request; the negative
                        // button and any other button drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio53465.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionType);
                                break;
                            default:
                                permissionType = -1;
                                permissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionType = -1;
                                permissionIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionIndex = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
        }
        else {
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionType = -1;
            permissionIndex = -1;
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. The
     * playlist built here has no tracks added (unlike the direct path in onCreate); it becomes the
     * manager's current playlist while the arrays are passed by resource id. SAVE_AFTER_EXPANDING
     * asks for the result to be written to the JSON file, and the refresh indicator shows until
     * EXPANDED or ERROR_EXPANDING arrives.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev127586.app330167.Radio53465.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio53465_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio53465/radio_playlist_8";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Playlist newPlaylist = playlistExpander.build();
        Radio53465_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53465_track_files);
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53465_track_titles);
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53465_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53465_track_types);
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio53465_playlist.json");
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. Any previous cache
     * sync is cancelled before a new one starts, so at most one runs from here. Pending autoplay
     * is then handled with the same stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53465));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();

        // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2 plays. If
        // the service is already paused on this playlist, nothing plays, yet both autoplay flags
        // are still cleared, so a later connection does not retry.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
            }
            else
                return;
            autoPlayPending = false;
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track where possible.
    private void syncPlaylist(Playlist newPlaylist) {
        // If the service's playlist does not match the playlist field, it must at least be the
        // same as the new one, or nothing is handed over. Its current index is kept when it still
        // points at the service's current item; otherwise that item is looked up in the new
        // playlist, first as an item and then by URI. For example, a current item that moved from
        // index 4 to index 2 leaves the new playlist at index 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new playlist takes over the service's playback state before the service
                // switches to it, so the rows show the right state at once.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for it exists. It is static and takes the activity so CacheSyncTask can call
     * it with its owner from the background thread.
     */
    private static boolean isCachedFile(Radio53465 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0 && new File(activity.cacheService.getFilePath(path)).exists();
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), along with
     * the player state and current index. Nothing is written before the layout manager exists.
     */
    private void saveState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Opens the system write-settings screen for this package with request code 50. The pending
     * type and index are kept so onActivityResult can continue; declining or cancelling clears
     * them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionType = type;
        permissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            default:
                                permissionType = -1;
                                permissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionType = -1;
                                permissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionIndex = -1;
                    }
                });
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The manager's current playlist is set before the service starts so the SAVE action writes
     * this playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev127586.app330167.Radio53465.PlaylistManager.action.SAVE",
                null,
                this,
                Radio53465_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio53465_playlist.json");
        Radio53465_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * 0xFFFFFFFF means "derive from the theme": the text colour is then taken from the toolbar
     * theme, and left unchanged when the theme attribute is missing. Any other value, such as the
     * swatch foreground 0xFF000000, becomes the colour for the play, pause and stop icons and for
     * the title and time texts.
     */
    private void applyColorTheme(int backgroundColor) {
        int c = 0;
        if (backgroundColor == 0xFFFFFFFF) {
            c = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (c != 0) {
                backgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, c));
                textColor = backgroundColor;
            }
        }
        else {
            textColor = backgroundColor;
        }
        tintColor = textColor;
        c = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (c != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, c), textColor);
        }
        {
            ImageView view = (ImageView) findViewById(R.id.play);
            if (view != null) {
                view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
            view = (ImageView) findViewById(R.id.pause);
            if (view != null) {
                view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null)
                textView.setTextColor(textColor);
            textView = (TextView) findViewById(R.id.time_current);
            if (textView != null)
                textView.setTextColor(textColor);
        }
        {
            ImageView view = (ImageView) findViewById(R.id.stop);
            if (view != null) {
                view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * True only when the service is bound, this activity has a playlist and the service holds the
     * same playlist; the receivers and controls rely on it to tell this screen's playback from
     * another's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; setAsRingtone only passes the
     * three types handled here, and any other value throws.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Checks, in order, external storage, a playlist, a valid item, not a live stream, and a phone
     * radio for ringtones; each failure shows its own toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
        else if (playlist == null)
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        else {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index))
                audioItem = playlist.getItem(index);
            if (audioItem == null)
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG)
                        .show();
            }
            else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a cancel goes
     * to the separate cancel listener.
     */
    final private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Request codes 1 to 3 come from applyAudioAsSound and map to ringtone, notification and
     * alarm. An empty result array, as from an interrupted request, counts as denied. The pending
     * request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionType = -1;
        permissionIndex = -1;
    }

    /**
     * Assumes a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        return result;
    }

    /**
     * The label is looked up lazily because the views are inflated from a ViewStub and a lookup
     * can come before them.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * statusText is updated even when no title view is found, so the text is still saved and
     * compared by the receivers.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The playing flag counts only when the service is
     * on this playlist, so another screen's playback shows the play button here.
     */
    private void updateControls(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The local index is set first so the adapter and the service agree on the track. Nothing is
     * sent without an item at that position or a bound service. titleView is cleared so the next
     * updatePlaybackUi takes the title from the service, and an unbound service is bound with the
     * same play intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio53465_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null)
                musicControls.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == 0xFFFFFFFF)
            accentColor = AppInfo.getAccentColor(this);
        boolean fromNotification = false;
        boolean showTrackInfo = false;
        // Restores the fields stored by onSaveInstanceState under the same keys. A saved
        // trackInfoItem means an info fetch was under way, which also forces a fresh playlist load
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is only armed for a fresh launch not coming from a notification: a first start
        // from the launcher gives true, while a recreation or a notification tap gives false.
        autoPlayPending = savedInstanceState != null || fromNotification ? false : true;
        // When the manager is idle, an expandable playlist is loaded from the saved JSON file,
        // accepted up to 24 hours old, or with a max age of 0 when track info is to be restored.
        // Otherwise the playlist is built directly from the arrays and shown at once.
        if (!Radio53465_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio53465_track_types,
                    R.array.Radio53465_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 86400000; // 24 h
                if (showingTrackInfo || showTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio53465/radio_playlist_8";
                expander = expander.addTracks(this, R.array.Radio53465_track_files, R.array.Radio53465_track_titles, R.array.Radio53465_track_descriptions, R.array.Radio53465_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // While the manager is loading or expanding, its broadcast will deliver the playlist;
            // here only the refresh flags are set on a fresh start, and the indicator is shown if
            // an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio53465_track_types,
                        R.array.Radio53465_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio53465_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // The theme-derived colours apply until onToolbarSwatchReady passes the swatch foreground.
        applyColorTheme(0xFFFFFFFF);
    }

    /**
     * Binds both services once per start, guarded by the bind flags, registers each receiver only
     * if it is not registered yet, and then shows the current playback state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the same value this activity gives audioService.playerType
            // elsewhere.
            startIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.Radio53465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio53465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio53465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio53465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio53465.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        updatePlaybackUi();
    }

    /**
     * Works only while the service is on this playlist. The title is refreshed only when titleView
     * is null, as after playTrack or onStop. Any pending progressRunnable is removed before it is
     * posted again, so only one polling chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
                setTimeText("0:00");
            updateControls(audioService.isPlaying());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio53465_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        // Cleared views are looked up again lazily, so the next start re-reads them from the
        // layout.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause.
        saveState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio53465_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionType != -1 && permissionIndex != -1)
                        applyAudioAsSound(permissionType, permissionIndex);
                }
                else {
                    permissionType = -1;
                    permissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            android.view.MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveState();
                refreshPlaylist();
                {
                    String eventName = getEventName();
                    String title = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Refresh", "Radio53465");
                }
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, skipping the no_track
                // string, with a remote track's URI appended. Without a track, the playlist's
                // current item is formatted instead, and an empty result falls back to a
                // listening_to message with the app name.
                String playingText = "";
                if (audioService != null && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))
                        playingText = "";
                    else
                        playingText = getString(R.string.listening_to, new Object[]{ nowPlaying });
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            if (currentTrack.isRemote()) {
                                if (playingText.length() > 0)
                                    playingText += " ";
                                playingText += currentTrack.uri;
                            }
                        }
                    }
                }
                else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        playingText = formatTrackText(playlist.getCurrentItem());
                    }
                }
                if (playingText.length() == 0)
                    playingText = getString(R.string.listening_to, new Object[]{ AppInfo.getAppName(this, accentColor) });
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", playingText);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The manager loads the JSON file; maxAgeMillisecs is the oldest saved file it is asked to
     * accept, and 86400000 ms (24 hours) is the usual value.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev127586.app330167.Radio53465.PlaylistManager.action.LOAD",
                null,
                this,
                Radio53465_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio53465_playlist.json");
        loadIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53465_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int foregroundColor) {
        if (statusBarColor != -1) {
            swatchColor = statusBarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(swatchColor);
        }
        applyColorTheme(foregroundColor);
    }

    /**
     * If the menu does not exist yet, progressPending records the request so onCreateOptionsMenu
     * can show the indicator later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else
            progressPending = true;
    }

    private void hideRefreshItem() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    /**
     * Called when an info fetch finishes. The task fields are cleared at once, while the dialog
     * work is posted to the UI handler, which closes the progress dialog and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // With stream info, the song title is added after a blank line under the item
                    // title, and the status, listener counts and bitrate go into the
                    // trackInfoShoutcast section; a non-zero status reads as online. Artist, album
                    // and year are emptied so their sections hide.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine + streamInfo.getSongTitle() : item.title;
                        shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, new Object[]{ Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners) }) + newLine +
                                getString(R.string.metadata_peak_listeners, new Object[]{ Integer.valueOf(streamInfo.peakListeners) }) + newLine +
                                getString(R.string.metadata_max_listeners, new Object[]{ Integer.valueOf(streamInfo.maxListeners) }) + newLine +
                                getString(R.string.metadata_bitrate, new Object[]{ Integer.valueOf(streamInfo.bitrate) });
                    }
                    else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL different from lastBadUrl; while lastBadUrl is null, any non-null
     * URL counts as new.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after the new
                            // text is laid out; only the description branch restores it.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // Live streams get a StreamStatusTask unless their URI equals lastBadUrl, in
                    // which case the info shows straight away with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.uri)) {
                            trackInfoItem = item;
                            StreamStatusTask.DownloadListener listener = new Radio53465DownloadListener(this, item);
                            StreamStatusTask task = new StreamStatusTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                            showTrackInfo(item, StreamInfo.empty());
                        break;
                    }
                    trackInfoItem = item;
                    InfoCallback listener = new Radio53465InfoCallback(this, item);
                    // Assets are read through a file descriptor at the playlist folder plus the
                    // item URI. If opening fails, the info is shown with null stream info, which
                    // still fills the title and description.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other item has its info read by StreamInfoTask from its URI.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
                else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                            }
                            trackInfoItem = null;
                        }
                    });
                }
                break;
        }
    }
}
