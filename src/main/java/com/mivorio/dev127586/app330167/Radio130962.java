/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while AudioCacheService handles downloads. onCreate either builds
 * the playlist from resource arrays or asks Radio130962_PlaylistManager to load or expand it. The
 * manager's broadcasts reach PlaylistManagerReceiver, which swaps in the new list, passes it to
 * the service and refreshes the adapter. onStart binds both services and registers three local
 * receivers, and onStop undoes this, so the service fields are tested for null before use.
 * Commands go out as intents carrying action names taken from the service, and state, position and
 * title broadcasts come back through AudioServiceReceiver. The track context menu adds sound
 * setting behind a write-settings and storage permission chain, sharing, download control and a
 * track-info lookup shown through two managed dialogs.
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

public class Radio130962 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs. showDialog builds each one through onCreateDialog and runs
     * onPrepareDialog on every showing, so the progress dialog starts a fresh lookup each time it
     * appears and the result dialog is refilled from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These three codes name the sound slot a track is being set for. The same value is passed to
     * requestPermissions, so onRequestPermissionsResult can tell from the request code alone
     * whether to set a ringtone, notification sound or alarm.
     */
    private static final int REQ_CODE_RINGTONE = 1;
    private static final int REQ_CODE_NOTIFICATION = 2;
    private static final int REQ_CODE_ALARM = 3;
    /**
     * Activity-result code for the system screen that grants permission to modify system settings;
     * onActivityResult picks the pending sound request back up when that screen returns.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int N_RINGTONE = 1;
    /**
     * Context menu group ids. Each entry added in onCreateTrackContextMenu uses the track's list
     * position as its item id, so onContextItemSelected switches on the group to choose the action
     * and reads the position back from getItemId.
     */
    private static final int N_NOTIFICATION = 2;
    private static final int N_ALARM = 3;
    private static final int N_SHARE = 4;
    private static final int N_INFO = 6;
    private static final int N_OFFLINE_PLAY = 11;
    private static final int N_OFFLINE_ON = 12;
    private static final int N_OFFLINE_OFF = 13;
    private static final int N_PLAY = 14;
    private static final int N_CACHE_PLAY = 15;
    private static final int N_PAUSE = 16;
    private static final int N_STOP = 17;
    private static final int N_CACHE_STOP = 18;
    private static final int N_OFFLINE_REFRESH = 19;

    private static boolean enabled = true;

    /**
     * One static checker is shared by all instances of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means not yet resolved. onCreate replaces it with the app's accent color, and the value
     * is later handed to AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * Both hold -1 when nothing is pending. While a permission dialog, the runtime permission
     * prompt or the system write-settings screen is open, they keep the chosen sound type (one of
     * the REQ_CODE values) and the track position, because those callbacks arrive later without
     * that context.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control icons and texts. applyColors replaces it with the toolbar theme's text
     * color or the swatch's foreground color; the 0xdf alpha leaves it slightly see-through.
     */
    private int textColor = 0xdfffffff; // Semi-transparent white
    private int accentColor = 0xdfffffff; // Semi-transparent white
    /**
     * serviceBinding turns true as soon as bindService is called, and serviceBound only once
     * onServiceConnected runs. onStop unbinds when either is set, so a bind that never connected
     * is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * As initialised, only the share switches are on. The ringtone, notification and alarm entries
     * are therefore left out of the context menu, and their handlers do nothing unless these flags
     * are set to true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action, separately from shareEnabled, which controls the
     * per-track share entry.
     */
    private boolean shareMenuEnabled = true;

    //Tracks cache state messages and updates.
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared by cacheConnection. audioCacheService keeps its last reference after a
     * disconnect, and most code here tests that reference rather than this flag; onStop uses the
     * flag.
     */
    private boolean cacheBound;
    /**
     * At most one sync runs: refreshAdapter cancels the previous task before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader cacheObserver;

    //Track info dialog
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. showTrackInfo writes them and onSaveInstanceState
     * saves them, so after a rotation onPrepareDialog can fill the recreated dialog without
     * repeating the lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set by the context-menu choice and cleared by
     * showTrackInfo or prepareTrackInfoDialog. It is saved as a Parcelable, so a lookup cut off by
     * recreation restarts when the progress dialog is shown again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * volatile makes a write from any thread visible to isNewUrl on the main thread. A live stream
     * whose URL equals this value gets empty info without a new query.
     */
    volatile String lastBadUrl;

    //Now playing
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioService audioService;
    private Playlist playlist;
    private SeekBar seekBar;
    private boolean playlistExpandable;
    /**
     * Together with autoPlayIndex, asks for one automatic start of playback on a fresh launch.
     * Whichever of onServiceConnected and refreshAdapter first has both a playlist and a service
     * consumes it, so it does not matter whether the service or the playlist arrives first.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    private boolean blinkVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that was made before the options menu existed;
     * onCreateOptionsMenu applies it once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * True for playlists that the playlist manager expands; when it is false, onCreateOptionsMenu
     * removes the refresh action.
     */
    private boolean needRefreshAction;
    /**
     * Created with the activity, so runnables posted on it run on the main thread, where dialogs
     * and views may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track position from the launch intent's AutoPlayTrack extra, or -1 for none. It takes
     * priority over autoPlayPending, which would start track 0.
     */
    private int autoPlayIndex = -1;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent. It survives
     * recreation through the instance state and is compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;
    /**
     * True while the result dialog is up; its OK button and cancel clear it. onCreate reads it to
     * pass an age limit of 0 when loading the playlist.
     */
    boolean showingTrackInfo;

    /**
     * Receives the player service. The binder is expected to be a ServiceBinder whose serviceRef
     * leads to the AudioService; the code below still tests audioService for null before using it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are synced first, so a service that is already playing this list shows
            // its title, time and buttons at once.
            syncPlaybackUi();

            // A service left paused on this list resumes the blinking time display.
            if ((audioService != null) && isPlaybackActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service already holds a non-empty list that
            // isSameAs this one, the service's instance is adopted, keeping its current track and
            // state, and the adapter is switched to it. If the service holds nothing, this
            // activity's list is given to it. A different non-empty list is left in the service.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // The value 3 matches the PLAYER_TYPE extra this activity sends with its
                        // intents, and the service's autoplay flag is cleared.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // canAutoPlay is true when the service is stopped, or paused on some other list.
                // Example: reopening the screen while this list is paused leaves it paused instead
                // of starting a track.
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playing);
                // An explicit launch index wins over the generic request for track 0. Both
                // requests are cleared even when playback was not allowed, so the automatic start
                // is tried only once.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, and onStart checks
            // this flag before binding again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is told its index and data file names on each connect, before
            // anything here uses it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setCacheFile("Radio130962_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each BlinkTimer tick flips the time display. blinkVisible alternates, so two ticks
            // make one on-off cycle, and stopBlinking makes the display visible again whatever
            // phase it stopped in.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position once and reposts itself 1000 ms later only while the service reports
     * playing, so the chain ends by itself on pause or stop. It is queued on the seek bar when
     * there is one and on the time view otherwise, which is why onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // seekBar is copied to a local because onStop can set the field to null.
                final SeekBar seekbar = seekBar;
                if (seekbar != null) {
                    int seekPosition = audioService.getPosition();
                    // getPosition returns -1 when no position is known; the bar is then given -1
                    // and the time reads 0:00.
                    if (seekPosition != -1) {
                        seekbar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekbar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekbar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
        // A track tap logs the Radio/Play analytics event after the play request is sent.
        Analytics.logEvent("Radio", "Play", "Radio130962");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position. Each uses its action as the group and the
        // position as the item id; an item that cannot be read gets the generic header and no info
        // entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(N_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with phone service, matching the check in
            // setRingtoneOrSound.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(N_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(N_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(N_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(N_SHARE, position, 0, R.string.audio_context_menu_share);
            // Download-related entries are offered only for items whose type is not a stream. The
            // handlers check again for downloadable, non-live items.
            if (trackItem != null && !trackItem.type.isStream()) {
                menu.add(N_OFFLINE_PLAY, position, 0, R.string.audio_context_menu_download);
                menu.add(N_OFFLINE_ON, position, 0, R.string.audio_context_menu_queue_download);
                menu.add(N_OFFLINE_OFF, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(N_CACHE_STOP, position, 0, R.string.audio_context_menu_cache_priority);
                menu.add(N_OFFLINE_REFRESH, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio130962_activity_title);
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
        // Class names treated as parents are read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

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

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            @SuppressWarnings("NullableProblems") Intent data) {

        // Only the write-settings screen is handled here; every result also reaches super.
        switch (requestCode) {
            case REQ_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Once the permission is granted, the pending request moves on to the storage
                    // permission step. If it is still refused, the pending request is dropped. A
                    // grant with nothing pending does nothing.
                    if ((pendingRequestCode != -1) && (pendingItemPosition != -1)) {
                        setAsTypeWithPermission(pendingRequestCode, pendingItemPosition);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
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
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        // Play hands this activity's playlist to the service before the start intent, so the index
        // in the intent refers to this list. The intent's action and target class come from the
        // bound service itself.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // With no playlist, index 0 is sent.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio130962");
            }
        }
        else if (viewId == R.id.pause) {
            // Pause and stop do nothing until the service is bound, because the action strings
            // come from it.
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // When this list is the one in the service, the service rewinds. Otherwise only the
            // list's current index moves back and the rows are redrawn so the highlight follows.
            // With no list, a toast is shown instead.
            if (isPlaybackActive()) {
                Intent serviceIntent = new Intent(audioService.getRewindAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else if (viewId == R.id.next) {
            // Works like prev: the service skips when this list is active; otherwise the current
            // index advances with AdvanceReason.MANUAL.
            if (isPlaybackActive()) {
                Intent serviceIntent = new Intent(audioService.getSkipAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL. The
            // choice is also saved and shown as a toast.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. No playlist, or a null
            // mode, counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu. An id of -1 marks an
        // entry not built there and goes to super.
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Setting a sound is gated twice. First comes the system write-settings permission,
            // asked only on API 23 and up; then the storage permission in setAsTypeWithPermission.
            // When write-settings is not granted, requestWriteSettings parks the request and
            // onActivityResult resumes it.
            case N_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsTypeWithPermission(REQ_CODE_RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettings(REQ_CODE_RINGTONE, itemId);
                    }
                }
                break;

            case N_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsTypeWithPermission(REQ_CODE_NOTIFICATION, itemId);
                    }
                    else {
                        requestWriteSettings(REQ_CODE_NOTIFICATION, itemId);
                    }
                }
                break;

            case N_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsTypeWithPermission(REQ_CODE_ALARM, itemId);
                    }
                    else {
                        requestWriteSettings(REQ_CODE_ALARM, itemId);
                    }
                }
                break;

            // Share sends plain text through ACTION_SEND. When buildNowPlayingText gives nothing,
            // the listening_to string with the app name is used. With no item or no playlist, only
            // a toast appears.
            case N_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String trackText = buildNowPlayingText(trackItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Queues a download without playback. Without a bound cache service, the request goes
            // out as a DOWNLOAD intent with AUTOPLAY false, which starts that service; otherwise
            // it is queued directly. Non-downloadable and live-stream items are skipped.
            case N_OFFLINE_ON: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        Intent serviceIntent;
                        if (audioCacheService == null) {
                            serviceIntent = new Intent(
                                    "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", trackItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.queueDownload(trackItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it this choice has no effect.
            case N_OFFLINE_OFF: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Download then play. The cache service is given a PendingIntent that later sends PLAY
            // to AudioService with the track index, player type, playlist id, manager prefix and
            // title. A nested PendingIntent is added that starts the manager's load of the saved
            // playlist file.
            case N_OFFLINE_PLAY: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // Android treats PendingIntents that match in intent and request code as
                        // the same one, ignoring extras, so distinct codes keep an earlier one
                        // with other extras from being returned here.
                        int pendingId = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio130962_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", trackTitle);
                        }

                        Intent loadPlaylistIntent = Radio130962_PlaylistManager.buildLoadIntent(this, "Radio130962_playlist.json");
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        // With flags 0, getService hands back an existing matching PendingIntent
                        // unchanged or creates a new one.
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingId, playIntent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio130962");
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy: by DELETE intent when the cache service is not bound, and
            // directly otherwise.
            case N_OFFLINE_REFRESH: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent;
                            serviceIntent = new Intent(
                                    "com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", trackItem.uri);
                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.delete(trackItem.uri);
                        }
                    }
                }
                break;
            }
            // Only the item is stored here. Showing the progress dialog runs onPrepareDialog,
            // which starts the lookup.
            case N_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Pause and stop apply only when the position is the current track of the list the
            // service is playing; other positions are ignored.
            case N_PAUSE: {
                if (audioService != null && playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (playlist.isSameAs(serviceList) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case N_STOP: {
                if (audioService != null && playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (playlist.isSameAs(serviceList) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // For the current track of the active list, playback stops and the cache progress for
            // its URI is reset to 0. For any other track, only the progress is reset, and only
            // when the cache service is bound. Rows are redrawn when something changed.
            case N_CACHE_STOP: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    Playlist serviceList = audioService.getPlaylist();
                    if (playlist.isSameAs(serviceList) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
            }

            // Both play groups go through playTrack and then log the Radio/Play event.
            case N_PLAY:
                playTrack(itemId);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio130962");

                break;

            case N_CACHE_PLAY:
                playTrack(itemId);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio130962");
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Returning true tells the framework the selection was consumed; unknown groups have
        // already returned through super.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart and onStop use this manager for all three receivers, so it must exist before
        // onStart.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio130962_activity_title);

        // The stub is replaced by radio_controls before any control is looked up. NO_ID keeps the
        // inflated layout's own ids, which the findViewById calls below depend on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields are null on a fresh instance, so each button is found here and wired to
        // onClick.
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

        // The list view must exist in audio_main. The fixed-size hint tells RecyclerView that
        // adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme accent color is resolved only once per instance.
        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        // Setup state - Get from bundle, if provided
        boolean needsTrackInfo = false;
        // State restored after recreation. needsTrackInfo is true when the result dialog was
        // showing or a lookup was pending; it later forces an age limit of 0 for the playlist
        // load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needsTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needsTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back on the view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        boolean launchedFromNotification = false;
        if (launchIntent != null) {
            // The launch index is read only on first creation, so a rotation does not start the
            // track again.
            if (savedInstanceState == null) {
                autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            }
            launchedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // An automatic start of track 0 is wanted only on a fresh launch that did not come from
        // the notification.
        autoPlayPending = (savedInstanceState == null) && !launchedFromNotification;
        // When the manager is idle, an expandable playlist is requested from its saved file, and a
        // plain one is built here from the resource arrays. When the manager is busy, the list
        // arrives later through PlaylistManagerReceiver.
        if (!Radio130962_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio130962_track_types,
                    R.array.Radio130962_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. When the track-info
                // dialog is involved, the age limit is 0 instead.
                long maxAge = (showingTrackInfo || needsTrackInfo)
                        ? 0L
                        : 24 * 60 * 60 * 1000L; //24 hours
                requestPlaylistLoad(maxAge);
            }
            else {
                // Four parallel resource arrays give each track's file, title, description and
                // type. Shuffle comes from the saved preference and repeat starts OFF.
                // refreshAdapter may then start autoplay if the service is already connected.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio130962/radio_playlist_30";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this,
                        R.array.Radio130962_track_files,
                        R.array.Radio130962_track_titles,
                        R.array.Radio130962_track_descriptions,
                        R.array.Radio130962_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh launch during a load or expansion, the expandable check is redone so the
            // refresh action is kept. While the manager is expanding, the refresh item shows
            // progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio130962_track_types,
                        R.array.Radio130962_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio130962_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Let the volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Monetization - Set up the content banner
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save current rotation for change detection
        //noinspection deprecation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        // A null display leaves displayRotation at -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors to take the text color from the toolbar theme; onToolbarSwatchReady
        // applies a swatch color the same way.
        applyColors(-1);
    }

    /**
     * DIALOG_GETTING_TRACK_INFO is the progress shown while a lookup runs; DIALOG_TRACK_INFO shows the
     * result.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog infoDialog;
                infoDialog = new ProgressDialog(this);

                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog
                // builds it anew and onPrepareDialog starts a fresh lookup. With no task running,
                // a cancel leaves the fields as they are.
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = infoDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not bring the dialog back.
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

        // Setup the share menu item
        if (shareMenuEnabled) {
            // When shareMenuEnabled is set, the share item is pinned to the toolbar with its own
            // icon; otherwise it is removed.
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. Its reference lets
        // showRefreshItem and hideRefreshItem expand and collapse it, and a progress request made
        // before this point is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Monetization - Set up the delayed ad
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        //Dismiss pending tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // No jump is made; this choice only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before expanding, so refreshAdapter can scroll back to
            // it when the new list arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio130962");

                handled = true;
                break;
            }
            case R.id.share: {
                // Share text comes from the first source that gives one. First is the service's
                // now-playing title when it has a track (empty and no_track titles are skipped),
                // plus a space and the URI for remote items. Next is the playlist's current item
                // through buildNowPlayingText, and last the listening_to string with the app name.
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if ((nowPlayingItem != null) && nowPlayingItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // handled stays false for the shuffle items, so super also receives them after the
            // mode is set.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // Repeat choices are applied only when a playlist exists; otherwise they pass on to
            // super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        // Anything not consumed above is passed to super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The first fully visible row, the player state and the current index are stored in this
        // activity's preferences; restoreScroll reads the row back later.
        super.onPause();
        saveListState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showing. The result dialog is filled only while showingTrackInfo is set
        // and its view exists. Each optional section shows its heading, rule line and text only
        // when its text is non-empty, and is gone otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleTextView.setText((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                }
                else {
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

                View albumHeadingView = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLineView = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                }
                else {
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

                View yearHeadingView = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                }
                else {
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

                View shoutcastHeadingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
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
                }
                else {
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

                View descriptionHeadingView = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through post, so it runs after this
                        // prepare call returns. It is used only when a description is shown.
                        final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for the pending item, chosen by kind. A live stream queries stream
            // status unless its URL equals lastBadUrl; an asset is read through a file descriptor;
            // any other URI goes to StreamInfoTask. Each listener reports back to this activity.
            final AudioItem infoItem = pendingTrackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    // A live stream whose URL equals lastBadUrl is not queried again; empty info
                    // is shown instead.
                    boolean newUrl = isNewUrl(infoItem.uri);
                    if (newUrl) {
                        pendingTrackInfoItem = infoItem; //In case orientation changed
                        StreamStatusTask streamInfoTask = new StreamStatusTask(new Radio130962DownloadListener(this, infoItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{infoItem.uri});
                    }
                    else {
                        showTrackInfo(infoItem, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = infoItem; //In case orientation changed

                    InfoCallback trackInfoLoader = new Radio130962InfoCallback(this, infoItem);

                    // Example: playlist folder "music" and item URI "a.mp3" open the asset
                    // "music/a.mp3". A null or empty folder opens "a.mp3" as given.
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoLoader);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String assetUri = infoItem.uri;
                            String basePath = (playlist != null) ? playlist.folder : null;
                            String fullAssetPath = ((basePath != null) && !("".equals(basePath)))
                                ? basePath + "/" + assetUri
                                : assetUri;
                            AssetFileDescriptor afd = getAssets().openFd(fullAssetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the lookup is dropped and empty info
                            // is posted, so the result dialog still appears with the item's title
                            // and description.
                            e.printStackTrace();
                            trackInfoTask = null; pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable () {
                                    @Override
                                    public void run() {
                                        showTrackInfo(infoItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoLoader);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{infoItem.uri});
                    }
                }
            }
            else {
                // With no pending item there is nothing to look up. The progress dialog is removed
                // through a posted runnable, after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable () {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @SuppressWarnings("NullableProblems") String[] permissions,
            @SuppressWarnings("NullableProblems") int[] grantResults) {

        switch (requestCode) {
            case REQ_CODE_RINGTONE:
                // grantResults can be empty when the permission request was interrupted, so the
                // length is tested before reading the first result.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_CODE_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_CODE_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on return. An EXPANDED status expands again,
        // SAVED reloads from the file within the one-day limit, and any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus expandStatus = Radio130962_PlaylistManager.readStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expandStatus == PlaylistStatus.SAVED) {
                //Load automatically from file if still fresh
                long maxAge = 24 * 60 * 60 * 1000L; //24 hours
                requestPlaylistLoad(maxAge);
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
        // Marks a configuration change in progress; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup runs, so onCreate can restart it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise it is
        // not saved, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView
                    .findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read on each start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so onStop unbinds even if the connection
            // has not arrived yet. Both services are bound under this one flag with
            // BIND_AUTO_CREATE, which creates them if needed.
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receiver
        if (this.audioServiceReceiver == null) {
            // Each receiver is created only while its field is null, and onStop unregisters it and
            // nulls the field, so repeated starts do not register a second copy.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set up broadcast receiver
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Set up broadcast receiver
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Uses whatever service reference is held. On the first start it is null and nothing
        // happens; onServiceConnected calls this again when the service arrives.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved to its file on stop, unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Radio130962_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // Cancelling with cancel(true) means onPostExecute, and its redraw, do not run for this
        // task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from player service
        boolean bindingRequested = this.serviceBinding;
        // The flags are read before they are reset. The cache connection is released when it
        // connected or when a bind was requested in onStart.
        if (this.serviceBound || bindingRequested) {
            // Unbinding happens after any bind request, whether or not it has connected.
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (cacheBound || bindingRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The time updates and the blinking stop with the screen; onStart and the service
        // connection start them again.
        if (currentTimeView != null) {
            // progressRunnable may be queued on either view, so it is removed from both.
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        stopBlinking();

        // Nulling these makes the next lookups find fresh views. A null trackTitleView also lets
        // syncPlaybackUi put the service's title back after a restart.
        trackTitleView = null;
        seekBar = null;

        // Refresh progress is collapsed and startProgressWhenReady is cleared too.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarFgColor) {

        // -1 means no background color was found, and the controls keep their own.
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The foreground color becomes the icon and text tint; -1 here makes applyColors fall back
        // to the toolbar theme.
        applyColors(toolbarFgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String buildEventName() {
        // Lowercasing "Radio" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share line. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)";
     * with no extras it is just "Song", and web links append a space and the URL. Without a title
     * the URL alone is used. A non-empty result is wrapped in the listening_to string; with
     * neither, or for a null item, it is empty, so that callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String nowPlayingText = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example: no artist, album "B" and year "2001" give "Song (B, 2001)"; only a year
                // gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = title;
                }
                // Remote items add a space and their URI, for example "Song (A)" followed by a
                // space and the URI.
                if (trackItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += trackItem.uri;
                }
            }
            else {
                // Without a title, the URI alone becomes the text, and no remote check is made.
                String url = trackItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = trackItem.uri;
                }
            }
        }
        // An empty result is returned unwrapped, so callers can detect it and fall back to their
        // own text.
        if (nowPlayingText.length() == 0) {
            return nowPlayingText;
        }
        return getString(R.string.listening_to,
                nowPlayingText);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Sources in order: the saved PLAYLIST_MODE preference, then the playlist's own mode, then
        // the service's, then SEQUENTIAL. A saved name that matches no constant makes valueOf
        // throw IllegalArgumentException, and a null mode held by the playlist is returned as it
        // is.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null){
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean isNewUrl(String url) {
        // A null URL is never new; any other value is new unless it equals lastBadUrl exactly.
        return (url != null) && !(url.equals(lastBadUrl));
    }

    private boolean isCachedFile(String fileName) {
        // Called from CacheSyncTask's background work. True only when the cache service is bound,
        // the name is non-empty and the file at the service's path for that name exists.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void applyColors(int textColorArgb) {
        // Update color theme
        if (textColorArgb == -1) {
            // -1 asks for the toolbar theme's text color. If the theme attribute resolves to 0,
            // the previous textColor is kept.
            int themeId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            textColor = textColorArgb;
        }
        // The accent color starts as the text color and is replaced by the theme's accent when the
        // theme is found.
        accentColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        // Icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color with
        // textColor.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsTypeWithPermission(int requestCode, int itemPosition) {
        // The request is parked first, because the rationale dialog and the runtime prompt report
        // back later through callbacks.
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        // Without storage permission, Android is asked whether a rationale should be shown. If so,
        // file_save_permission_request appears and OK sends the prompt; otherwise the prompt is
        // sent at once. The REQ_CODE value is the request code, which onRequestPermissionsResult
        // maps back to a sound type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio130962.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Already have permission, do the thing
            switch (requestCode) {
                // With permission already granted, the sound is set right away and the pending
                // request is cleared; an unknown code only clears it.
                case REQ_CODE_RINGTONE:
                    setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_CODE_NOTIFICATION:
                    setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_CODE_ALARM:
                    setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 no separate grant is needed, so writing is reported as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the playlist manager to load Radio130962_playlist.json, passing the file name and
        // the age limit. PlaylistManagerReceiver handles the outcome.
        Intent serviceIntent = new Intent(
                "com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.action.LOAD", null,
                this, Radio130962_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
                "Radio130962_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(serviceIntent);
    }

    private void requestWriteSettings(int requestCode, int itemPosition) {
        // The request is parked before the dialog. OK opens the system write-settings screen for
        // this package, whose result returns to onActivityResult with REQ_CODE_WRITE_SETTINGS.
        // Cancel, any other button or dismissing the dialog drops the request.
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                        startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    private void setCurrentTime(String timeText) {
        // The view is looked up lazily, since onStop and early calls can leave the field null.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        // Set the repeat mode
        SharedPreferences.Editor editor;
        // The mode is pushed to the service, stored on the playlist and saved as REPEAT_MODE,
        // which PlaylistManagerReceiver applies to each loaded or expanded list. commit writes
        // synchronously on the calling thread.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    private void setRingtoneOrSound(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid index with an item,
        // not a live stream, and phone service when the type is ringtone. Each failure shows its
        // own toast. Success hands the item, the folder and the type to SetRingtoneService.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        typeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone can't be set on devices without phone service.
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent serviceIntent = new Intent(this,
                                                              SetRingtoneService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent
                                    .putExtra(
                                            "com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE",
                                            ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            typeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
        // Set the shuffle mode
        if (playlist != null) {
            // The mode goes to both this playlist and the service's list, which may be the same
            // object, and is saved as PLAYLIST_MODE for getPlaylistMode.
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no view is found, so the text is still saved and
        // restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both OK and Cancel; callers tell them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    private void showRefreshItem() {
        // Expanding the refresh item's action view is the progress display. Before the menu
        // exists, the request is remembered in startProgressWhenReady instead.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The lookup is marked finished at once. The dialog work is posted to the handler, so it
        // runs on the main thread whichever thread calls this.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the result dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String streamDetails;
                    // Compared by reference: only the exact instance from StreamInfo.empty()
                    // counts as no info.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String separatorText = System.getProperty("line.separator");
                        // Example: item title "Radio X" and song "Tune" give "Radio X", two line
                        // separators, then "Tune". An empty song title leaves just "Radio X".
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                            ? item.title + separatorText + separatorText + info.getSongTitle()
                            : item.title;
                        // A non-zero status selects the online label and zero the offline one. The
                        // listener counts and bitrate follow, one per line, five lines in all.
                        int classType = (info.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline;
                        String streamStatus = getString(classType);
                        String onDescription = getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        String peakDescription = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        String maxDescription = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        String bitrateDescription = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

                        streamDetails = streamStatus + separatorText
                                + onDescription + separatorText
                                + peakDescription + separatorText
                                + maxDescription + separatorText
                                + bitrateDescription;
                    }
                    else {
                        trackInfoTitle = item.title;
                        streamDetails = "";
                    }

                    trackInfoShoutcast = streamDetails;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the stream details use the shoutcast section.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /** Drops the dialog work posted before, such as a delayed removal of the progress dialog. */
    void cancelDelayedRemoveDialog() {
        // A null token removes every pending callback and message on this handler, including a
        // showTrackInfo runnable that has not run yet.
        handler.removeCallbacksAndMessages(null);
    }

    /** The lookup is over: the content dialog that follows starts scrolled to the top, as in showTrackInfo. */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /** A content dialog built before is dropped, so the next one shows the new fields. */
    void setTrackInfoMedia() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    private void showToast(String messageText) {
        if ((messageText != null) && (messageText.length() > 0)) {
            // One Toast is reused, so quick repeated messages replace its text instead of queueing
            // new toasts.
            if (toast == null) {
                //noinspection ConstantConditions
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    private void refreshAdapter() {
        // Returns without effect before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter, with this activity as its click and context-menu
        // listener; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio130962));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll restore and cache sync follow each playlist change. The previous sync task is
        // cancelled first so only one runs.
        restoreScroll();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();

        // The autoplay rules match onServiceConnected. The launch index wins over track 0,
        // playback starts only when the service is stopped or paused on another list, and both
        // requests are cleared afterwards.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The list's current index is set first, then the item is read through the adapter.
            // With no adapter or no item, nothing is sent to the service.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // Play a track from the current playlist
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling trackTitleView makes the next syncPlaybackUi write the service's title
            // again.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind to it, and
            // onServiceConnected then syncs the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when playing is true and this list is the service's;
        // otherwise the play button shows. Once both buttons are found, exactly one of them is
        // visible.
        boolean isPlaying = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String typeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used here are accepted; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }

        return getString(resId);
    }

    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio130962_PlaylistManager.class);

        // The manager gets a new playlist built from an expander given only the name, expand mode,
        // shuffle, repeat and owner class, and expands it from the resource arrays named in the
        // extras. SAVE_AFTER_EXPANDING asks it to write the result to the same file.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio130962/radio_playlist_30";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio130962_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio130962_track_files);
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio130962_track_titles);
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio130962_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio130962_track_types);
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
                "Radio130962_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // Progress shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshItem();
    }

    private SharedPreferences getPrefs() {
        // Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. The scroll state uses
        // getPreferences, a separate file for this activity.
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean hasPhoneService() {
        // When TelephonyManager is unavailable the device is assumed to have phone service;
        // otherwise PHONE_TYPE_NONE means it has none.
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneService;
    }

    private boolean isPlaybackActive() {
        // The controls and the service broadcasts apply only while this activity's playlist is the
        // one the service holds.
        return ((audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared even without a menu item, so a later menu build does not start
        // progress.
        startProgressWhenReady = false;
    }

    private void restoreScroll() {
        // Falls back to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION (-1), given when no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Player state and current track are stored as well when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylistToFile() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.action.SAVE", null,
                this, Radio130962_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
                "Radio130962_playlist.json");
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // is sent.
        Radio130962_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    // Hands the new playlist to the service, keeping the track that is currently playing.
    private void syncServicePlaylist(Playlist newList) {
        // With no service or no new list, nothing happens. A service holding no list simply
        // receives the new one.
        if ((audioService != null) && (newList != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list is not the activity's previous list, it is replaced only
                // by a list that isSameAs it; anything else returns and leaves the service
                // untouched.
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise that item is searched for in the new list, first as an
                    // item and then by URI; -1 leaves the new list's index unchanged.
                    int trackIndex = serviceList.getCurrentIndex();
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping needs the time view, because it also forces the view visible whatever phase the
        // blink stopped in.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again because onStop nulls it; bar and time both go back to
        // zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void syncPlaybackUi() {
        // Nothing happens unless this list is the service's. With a track, the title is set only
        // when the title view has not been found yet, the time is shown, and the progress chain
        // restarts while playing. Without a track, the time reads 0:00. In both cases the buttons
        // follow the service's playing state.
        if ((audioService != null) && isPlaybackActive()) {
            boolean isActive = audioService.hasTrack();
            if (isActive) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String timeText = (seekPosition != -1)
                        ? TimeFormatter.format(seekPosition) : "0:00";
                setCurrentTime(timeText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // A chain already running is replaced, not doubled.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setCurrentTime("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayButtons(isPlaying);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's results; each new list replaces playlist and is
            // handed to the adapter and the service.
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playing is computed before the swap: true when a service exists and holds either
                // no list or the same list as before. Example: a bound service with no list gives
                // true, so the new list is handed to it below.
                boolean playing = (audioService != null)
                        && !((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap. getPlaylistMode may still look at the old
                // playlist when no shuffle mode is saved.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio130962_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // Repeat comes from the saved REPEAT_MODE; shuffle comes from getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated first, then the rows, and then the list is saved back
                    // to its file.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    savePlaylistToFile();

                    // When the service was following the old list, it now gets the new one
                    // outright.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    // A service left paused on this list resumes the blinking time display.
                    if ((audioService != null) && isPlaybackActive()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the list is rebuilt by expanding it from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here and the refresh
                // progress is hidden afterwards, whether or not a list arrived.
                boolean playing = (audioService != null)
                        && !((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio130962_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action)) {
            }
            else if ("com.mivorio.dev127586.app330167.Radio130962.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING needs handling: it hides the refresh progress. A status
                // name that matches no constant makes valueOf throw.
                String statusStr = intent.getStringExtra(
                        "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored.
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent
                        .getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);

                // Each state sets the buttons and the blinking. Playing restarts the time updates,
                // and Paused starts blinking. Stopped clears progress and also the title unless it
                // already reads no_track. Preparing shows the new title with progress at zero.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Playing:
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                    }
                    break;

                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so their play state matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the bar is updated only when it has been
                // found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent
                        .getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text. A real title arriving while the
                // service is stopped blanks the title instead, unless the title currently reads
                // no_track.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else if ( ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        ((statusText != null) && !statusText.equals(getString(R.string.no_track)))) ) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                //Error Handler
                String errMsg = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                // A service error message replaces the title; a null message changes nothing.
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set.
            }
            else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported.
            }
        }
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on storage and
     * with the service's playback state, off the main thread. It returns whether any record
     * changed so onPostExecute can redraw. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio130962 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Read once: the main thread replaces playlist on a load and nulls audioService in
            // onDestroy.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Cached files count only while external storage is mounted, and queued downloads
                // are resumed only while online.
                boolean allowCachedFileAccess = isStorageMounted();
                boolean allowDownload = NetworkState.isOnline();

                if (audioService != null) {
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                    // The service's current item is used only when the service plays this list;
                    // otherwise AudioItem.empty() is compared, and the isSameList checks below
                    // keep any item from being treated as active.
                    AudioItem serviceItem = isSameList ? audioService.getCurrentItem() : AudioItem.empty();

                    int listCount = playlist.size();
                    // The loop checks isCancelled on each item, so onStop and refreshAdapter can
                    // end it early.
                    for (int i = 0; (i < listCount) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uriStr = item.uri;
                            boolean isActive = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.contains(uriStr)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriStr);
                                // A record marked cached loses that mark when storage is unmounted
                                // or the file is gone.
                                if (cacheItem.cached) {
                                    boolean cacheEnabled = allowCachedFileAccess && activity.isCachedFile(cacheItem.fileName);
                                    if (!cacheEnabled) {
                                        activity.audioCacheService.setCached(uriStr, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record becomes cached when its file exists and
                                    // goes back to NONE when it does not; either way it counts as
                                    // a change.
                                    boolean cacheEnabled = allowCachedFileAccess && activity.isCachedFile(cacheItem.fileName);
                                    if (cacheEnabled) {
                                        activity.audioCacheService.setCached(uriStr, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uriStr, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are queued again while online, provided the
                                // item is still downloadable and not live.
                                if (allowDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer the service's active one becomes STOPPED.
                                    if (!isSameList || !isActive) {
                                        activity.audioCacheService.setState(uriStr, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The active track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the record is
                            // left alone.
                            if (isSameList && isActive) {
                                CacheItem.CacheState cacheState = null;
                                if (audioService.isPlaying()) {
                                    cacheState = audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheState != null) {
                                    activity.audioCacheService.setState(uriStr, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run; playback marks are not touched.
                    int listCount = playlist.size();
                    for (int i = 0; (i < listCount) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uriStr = item.uri;
                            if (activity.audioCacheService.contains(uriStr)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriStr);
                                if (cacheItem.cached) {
                                    boolean cacheEnabled = allowCachedFileAccess && activity.isCachedFile(cacheItem.fileName);
                                    if (!cacheEnabled) {
                                        activity.audioCacheService.setCached(uriStr, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheEnabled = allowCachedFileAccess && activity.isCachedFile(cacheItem.fileName);
                                    if (cacheEnabled) {
                                        activity.audioCacheService.setCached(uriStr, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uriStr, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is autoboxed here and unboxed again in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            final Boolean changed = (Boolean) o;

            // Rows are redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
