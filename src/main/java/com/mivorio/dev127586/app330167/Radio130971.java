/*
 * A radio screen that lists a playlist, plays it through a bound AudioService, tracks downloads
 * through a bound AudioCacheService, and loads, expands and saves the list through
 * Radio130971_PlaylistManager. onCreate either builds the playlist from resource arrays or asks
 * the manager to load it; onStart binds both services and registers local broadcast receivers, and
 * onStop saves, unbinds and unregisters them again. The service and the manager answer with
 * broadcasts, and the receivers copy their results into the playlist field, the service and the
 * control bar views. Track info runs through managed dialogs 3 (progress plus async lookup) and 2
 * (result), whose fields survive recreation through the saved state bundle. Ringtone menu items
 * pass through a write-settings step and a storage permission step, carrying the menu type and the
 * track position in two fields across those dialogs and results.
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

import com.mivorio.dev127586.app330167.Playlist.AdvanceReason;
import com.mivorio.dev127586.app330167.Playlist.ExpandMode;
import com.mivorio.dev127586.app330167.Playlist.PlaylistExpander;
import com.mivorio.dev127586.app330167.Playlist.RepeatMode;
import com.mivorio.dev127586.app330167.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Radio130971 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent can be
     * reached under the key "material".
     */
    private static MivorioActivity.ParentChecker activityChecker = new MivorioActivity.ParentChecker();
    /**
     * Background of the control bar, set only when onToolbarSwatchReady gets a primary color other
     * than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, written even when the title view is missing; it is saved
     * as "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set when the service connection is made and cleared in onDestroy; most handlers check it for
     * null, because it stays null until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * True between the cache connection and onStop; onStop also unbinds when only a bind request
     * was made.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: refreshPlaylistView cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once by onCreateDialog for dialog 2 and refilled by onPrepareDialog each time the
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text; 0 for newly fetched info, the saved offset after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; set before showDialog(3) and cleared when the lookup
     * ends or is cancelled. It is saved as a parcelable so a recreated activity restarts the
     * lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; the progress dialog's cancel and onDestroy cancel it through this
     * reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read through isNewUrl: a stream whose URI equals this value gets empty stream info instead
     * of a network lookup. Declared volatile so a write on one thread is seen by reads on others.
     */
    volatile String lastBadUrl;
    /**
     * Whether the resource arrays describe a playlist the manager must expand; this decides
     * between loading and building the list in onCreate, and gates saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from a notification; whichever of onServiceConnected
     * or refreshPlaylistView finds both playlist and service first consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a refresh spinner asked for before the menu item existed;
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel clear
     * it, and onSaveInstanceState stores it so the dialog reappears after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader loadTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;     // to update when started / stopped
    private ImageButton pauseButton;    // to update when started / stopped
    private ImageButton stopButton;     // to update when started / stopped
    /**
     * -1 means not read yet; onCreate fills it from AppInfo, and the share fallback passes it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Menu type of a pending ringtone request (1 ringtone, 2 notification, 3 alarm); -1 when none
     * is pending. It is also the permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the pending ringtone request, -1 when none; onRequestPermissionsResult
     * passes it to setRingtoneFromTrack.
     */
    private int permissionRequestType = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Default foreground for the control bar until applyToolbarTheme replaces it.
     */
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Field initializers run in textual order, so this copies the text color declared on the line
     * above.
     */
    private int toolbarAccentColor = toolbarTextColor;
    /**
     * serviceBound is set by the connection callback; bindRequested is set when bindService is
     * called, so onStart does not bind a second time while a connection is still pending. onStop
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * With these three false, onCreateTrackContextMenu adds no ringtone, notification or alarm
     * items and onContextItemSelected ignores groups 1 to 3.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick, so the time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that built the activity.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track position requested by the launching intent; -1 means none, and it is reset to -1 once
     * consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the "listening to" text for sharing: the title, then the artist, album and year that
     * are present in parentheses joined by ", ", then the URI for remote items. Without a title
     * the URI alone is used, and an item with neither yields "" so callers fall back to the app
     * name. Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)",
     * and a remote item adds a space and its URI.
     */
    private String describeItem(AudioItem item)
    {
        String message = "";
        if (null != item)
        {
            if (null != item.title && item.title.length() > 0)
            {
                message = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                // Parentheses are added only when at least one of the three parts exists, so a
                // bare title stays "Song".
                if (hasArtist || hasAlbum || hasYear)
                {
                    message += " (";
                    if (hasArtist)
                    {
                        message += artist;
                        if (hasAlbum)
                        {
                            message += ", " + album;
                        }
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        message += album;
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        message += year;
                    }
                    message += ")";
                }
                // Remote items add their URI after a space so the shared text carries a link.
                if (item.isRemote())
                    message += ((message.length() > 0) ? " " : "") + item.uri;
            }
            else if (null != item.uri)
            {
                // The null check repeats the outer one; an empty URI leaves the message empty.
                if (null != item.uri && item.uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // An empty message returns "" rather than a formatted string, which is what the share code
        // tests with length() == 0.
        return (message.length() > 0) ? getString(R.string.listening_to, message) : "";
    }

    /**
     * On connect the UI is synced to the service, the blink restarts if the service is paused on
     * this playlist, the service and activity playlists are reconciled, and then any pending auto
     * play is consumed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's serviceRef, so the binder must be a
            // ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // isPlaybackActive needs the service to already hold this playlist, so on a first
            // connection with an empty service this sync changes nothing until later broadcasts
            // arrive.
            syncPlaybackUi();
            // blink the time if paused
            if (audioService != null && isPlaybackActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }
            // Check if our service is hooked up to our playlist
            if (playlist != null && audioService != null) {
                // If there is no playlist let's copy ours
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist with player type 3, the value
                // used throughout this activity, and auto play off so the service does not start
                // by itself.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    // if the service playlist is the same, use its equivalent
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // After adopting the service's instance, the adapter must show that same
                    // object, or its rows would not reflect the service's current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // A track passed in the launching intent takes priority over the default auto play
                // of track 0. Both are cleared so a later reconnect does not start playback again.
                // Without a playlist here, both stay pending for refreshPlaylistView. As there,
                // auto play starts only when the service is stopped, or paused on another playlist.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cache file names are set on each connect, so they hold for every new binding.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setCacheFile("Radio130971_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Each tick of the BlinkTimer shows the time when blinkVisible is true and hides it otherwise,
     * then flips the flag. Callers that stop the blink set the view VISIBLE themselves, because
     * stopping may leave it hidden.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        public void run() {
            // Before the time view is found by setTimeText, the tick does nothing except leave
            // blinkVisible unchanged.
            if (null != timeCurrentView) {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, shows it on the seek bar (when present) and in the time view,
     * and reposts itself after 1000 ms while the service is playing, so the loop ends on its own
     * when playback stops. A position of -1 means none and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (null != audioService) {
                int position;
                if (null != seekBar) {
                    position = audioService.getPosition();
                    // With -1 the time reads "0:00"; for any other position TimeFormatter formats
                    // the value the service reports.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposting on the seek bar keeps one tick per second only while isPlaying()
                    // holds; syncPlaybackUi restarts the loop from the time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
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
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio130971");
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Positions outside the playlist get no menu entries at all.
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check setRingtoneFromTrack
            // makes later.
            if (ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache actions are offered only for non-stream items, since a live stream has no file
            // to download.
            if (item != null && !item.type.isStream()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Records the type and position first, because when permission has to be asked the work
     * finishes later in onRequestPermissionsResult. With storage permission already granted it
     * sets the sound at once and clears both values; otherwise it shows a rationale dialog or
     * requests directly, using the type as the request code.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // These two values survive the rationale dialog and the permission prompt and are read
        // back by onRequestPermissionsResult.
        permissionRequestCode = type;
        permissionRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
        {
            switch (type) {
                case 1: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after the synchronous path so a later result cannot act on a finished
            // request.
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
        else
        {
            // A rationale is shown only when the system says the user refused earlier.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously*; after the user
                // sees the explanation, the permission may be requested again.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type (1, 2 or 3), which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio130971.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // showConfirmDialog routes the Cancel button to this same
                                    // listener, so a negative answer lands here and drops the
                                    // pending request.
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this app; request code 50 brings
     * control back to onActivityResult, which continues with the storage permission step if the
     * setting was granted.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionRequestType = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // ACTION_MANAGE_WRITE_SETTINGS opens the per-app toggle for
                                // changing system settings, which setting a ringtone needs.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI has to name this app so the settings screen
                                // opens on its own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * Code 50 resumes a pending ringtone request once writing settings is allowed and drops it
     * otherwise; every code is passed on to super as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings())
                {
                    // Both values must still be set, because a dialog cancel may have cleared them
                    // while the settings screen was open.
                    if (permissionRequestCode != -1 && permissionRequestType != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // update our background color
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(bodyTextColor);
    }

    /**
     * True for any non-null URI other than the last one found bad. Example: with lastBadUrl null
     * every non-null URI is new; with lastBadUrl equal to "u", "u" returns false and track info
     * skips its network lookup.
     */
    private boolean isNewUrl(String url) {
        return null != url && !url.equals(lastBadUrl);
    }

    /**
     * Label used in error toasts; it accepts only the three RingtoneManager types that callers
     * here pass and throws IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists and the position gives
     * an item; streams and, on devices without telephony, the ringtone type are refused. Each
     * failure ends in a long toast. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromTrack(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (null != item) {
                    // A live stream has no fixed file, so it cannot become a sound.
                    if (item.type.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service does the actual work; its outcome comes back as broadcasts
                        // to SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the service is playing this
     * activity's playlist. Example: the service is playing another screen's playlist, so
     * isPlayingOurs is false and play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // isPlaybackActive compares the service's playlist with this one, so playback of another
        // playlist counts as not playing here.
        boolean isPlayingOurs = isPlaying && isPlaybackActive();
        // Buttons are looked up lazily and cached, because this can run before or after the
        // controls stub is inflated.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingOurs)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingOurs)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the current index, then takes the item from the adapter, whose positions match playlist
     * indexes. Only with both an item and a service is the playlist handed over and a play intent
     * with TRACK_INDEX started; otherwise only the index moves.
     */
    private void playTrackAt(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }
        // The adapter is read without a null check on playlistView, so this must run after
        // onCreate has found the recycler.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (null != adapter) ? adapter.getItem(position) : null;
        if (null != item) {
            // queue up the playlist and start playing the track
            if (null != audioService) {
                // The service gets this playlist before the play intent, so TRACK_INDEX is read
                // against this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // Sending the play action through startService keeps the service running beyond
                // the binding.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached title view makes the next syncPlaybackUi set the title
                // again, because it does so only while this reference is null.
                trackTitleView = null;
                // Without a binding, the play intent itself is used to bind; the connection
                // callback then syncs the UI.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does. Example: a Wi-Fi-only tablet reporting PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Resolves the foreground color and tints the play, pause and stop icons and colors the title
     * and time text with it. With -1 the text color comes from the toolbar_theme attribute, and if
     * that attribute does not resolve the previous color is kept. The accent starts equal to the
     * text color and is replaced from the themed context when the theme exists.
     */
    private void applyToolbarTheme(int color) {
        // based on the theme, set the foreground color
        if (color == -1) {
            // getThemeResId returns 0 when toolbar_theme does not resolve, and then the text color
            // is left unchanged.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int c = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarTextColor = c;
            }
        } else {
            toolbarTextColor = color;
        }
        // Resetting first ensures the accent follows the new text color when no theme is found.
        toolbarAccentColor = toolbarTextColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
        }
        // SRC_IN paints the icon's shape in the given color, so any tint already drawn into the
        // icon is replaced.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // set the color of the images
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            // set the color of the images
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            // set the color of the images
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both the OK and the Cancel button go to the same click listener, which tells them apart by
     * which (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch calls the cancel
     * listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Acts only while the service is playing this activity's playlist. State changes reset or sync
     * the seek bar, time, buttons and blink, and refresh the rows; position changes update the
     * time; text changes and errors go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service also serves other playlists, and without this check their broadcasts
            // would drive this screen's controls.
            if (!isPlaybackActive())
                return;

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);

                // The state name must match a PlaybackState constant; Enum.valueOf throws for any
                // other name, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows pause, stops any blink and resets the bar and time to 0, so
                    // a new track starts from "0:00".
                    case Preparing: {
                        // check for no track case
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (null != blinkRunnable && null != timeCurrentView) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (null != seekBar)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                    // syncPlaybackUi restarts the one-second progress loop for the playing track.
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (null != blinkRunnable && null != timeCurrentView) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    // Stopped resets the bar, time and buttons, and the blink is ended with the
                    // time left visible.
                    case Stopped: {
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (null != blinkRunnable && null != timeCurrentView) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already reads no_track, so that message
                        // stays up after a stop.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // Paused leaves the position alone and blinks the time until another state
                    // stops it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // Blink the time while paused
                        if (null != blinkRunnable) {
                            blinkRunnable.start();
                        }
                    }
                    break;
                }
                // Rows are rebound after any state change so their indicators follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0, which reads as the start when the broadcast
                // has none.
                if (null != seekBar) {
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
                String title = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track message. Example: while the service is stopped and
                // the title is not no_track, any new text is replaced by "" so a stopped player
                // shows a blank title.
                if (null == title || title.length() == 0){
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                                AudioService.PlaybackState.Stopped==audioService.getState()){
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // Display a message
                String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                // A null message keeps the current title.
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * {@link android.content.BroadcastReceiver} for broadcasts from the {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * {@link android.content.BroadcastReceiver} to handle broadcasts from the {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from Radio130971_PlaylistManager. Loaded and expanded playlists get the
     * saved repeat mode (OFF when none is saved) and the shuffle mode from getPlaylistMode.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Load and expand results share the same steps: the old playlist is compared with the
            // service's, the saved repeat and shuffle modes are applied, the result is handed to
            // the service and the view is refreshed.
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio130971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service with the
                // previous playlist; a service without a playlist counts as current, while a
                // missing service does not.
                boolean isCurrent = (null != audioService) && ((null == audioService.getPlaylist()) ||
                                            audioService.getPlaylist().isSameAs(playlist));

                // Enum.valueOf throws if the stored REPEAT_MODE name is no longer a constant; OFF
                // is the name used when nothing is stored.
                RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes its result through a static current playlist, not in the
                // intent.
                Playlist playlist = Radio130971_PlaylistManager.getCurrentPlaylist();
                if (null != playlist) {
                    Radio130971.this.playlist = playlist;
                    Radio130971.this.playlist.repeatMode = repeatMode;
                    Radio130971.this.playlist.shuffleMode = shuffleMode;
                    // The index is matched to the service's current track before
                    // refreshPlaylistView, so auto play and the rows see the right track.
                    applyPlaylistToService(Radio130971.this.playlist);
                    Radio130971.this.refreshPlaylistView();
                    // The loaded list is written back with the modes just applied.
                    savePlaylist();
                    // When the service was on the previous version of this playlist, it is
                    // switched to the new object so both stay one list.
                    if (isCurrent) {
                        audioService.setPlaylist(Radio130971.this.playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlaybackActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev127586.app330167.Radio130971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist, or one older than the allowed age, leads to a new expansion
                // from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev127586.app330167.Radio130971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that the expansion already saves its result
                // (SAVE_AFTER_EXPANDING), so no save is started here.
                boolean isCurrent = (null != audioService) && ((null == audioService.getPlaylist()) ||
                                            audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio130971_PlaylistManager.getCurrentPlaylist();
                if (null != playlist) {
                    Radio130971.this.playlist = playlist;
                    Radio130971.this.playlist.repeatMode = repeatMode;
                    Radio130971.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Radio130971.this.playlist);
                    Radio130971.this.refreshPlaylistView();
                    if (isCurrent) {
                        audioService.setPlaylist(Radio130971.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev127586.app330167.Radio130971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev127586.app330167.Radio130971.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a handler; it stops the refresh spinner that
                // expandPlaylist started.
                String statusName = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (null != statusName) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
        /**
         * When the service holds a playlist, a new list replaces it only if the two are the same
         * playlist. The service's current track is then found in the new list, first by the
         * service index, then by item equality, then by URI, and made current. The service's
         * playback state is copied before the hand-over. A service without a playlist simply
         * receives the new one.
         */
        private void applyPlaylistToService(Playlist playlist) {
            if (null != audioService && null != playlist) {
                // Both callers here pass the field itself, so playlist and
                // Radio130971.this.playlist are one object.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (null != audioPlaylist) {
                    // Playlist.prepare() runs before the comparison below.
                    Playlist.prepare();
                    if (!audioPlaylist.matches(Radio130971.this.playlist)) {
                        // A different playlist in the service is left alone and the method returns
                        // without handing anything over.
                        if (!audioPlaylist.isSameAs(playlist)) {
                            return;
                        }
                        int playlistIndex = audioPlaylist.getCurrentIndex();
                        // The service index is trusted only if its item still equals the service's
                        // current item. Example: the service index 4 no longer points to current
                        // item X, and the new list has X at 6, so indexOf returns 6; if X is
                        // absent, indexOfUri tries its URI.
                        if (playlistIndex == -1 ||
                                    !AudioItem.areSame(audioPlaylist.getItem(playlistIndex),
                                            audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (null != item) {
                                playlistIndex = playlist.indexOf(item);
                                if (playlistIndex == -1) {
                                    playlistIndex = playlist.indexOfUri(item.uri);
                                }
                            } else {
                                playlistIndex = -1;
                            }
                        }
                        // -1 or an index past the new list's end leaves the current index as
                        // built.
                        if (playlist.isValidIndex(playlistIndex))
                        {
                            playlist.setCurrentIndex(playlistIndex);
                        }
                    }
                    // The new list takes the service's playback state, which saveListState later
                    // stores as "playerState".
                    playlist.playerState = audioService.getState();
                }
                // The list is handed over even when it matched, so the service holds this exact
                // object.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * {@link android.os.AsyncTask} that brings the cache states of the playlist items up to date.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(); both the background pass and onPostExecute read the
         * activity through it.
         */
        Radio130971 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // One copy of each field the main thread replaces or nulls, read once here.
            Playlist playlist = activity.playlist;
            // Read once into locals because the main thread may replace these fields while the
            // loop runs.
            AudioService audioService = activity.audioService;
            boolean refresh = false;
            // Without the cache service nothing is checked and the task reports no change.
            if (null != playlist && null != activity.audioCacheService) {
                // Network state matters only for re-queueing QUEUED items.
                boolean isAvailable = NetworkState.isOnline();
                if (null != audioService) {
                    // Playback states are applied only when the service is playing this same
                    // playlist.
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is compared, so no
                    // row counts as the current track.
                    AudioItem playlistItem = isSame ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled() each item so a cancel from refreshPlaylistView
                    // or onStop ends it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameAs(playlistItem);
                            CacheItem info = null;
                            if (activity.audioCacheService.contains(uri)) {
                                info = activity.audioCacheService.getCacheItem(uri);
                                // A cached file is confirmed by checking that it still exists. If
                                // it is missing, the pinned item has caching disabled.
                                if (info.cached) {
                                    // A name that is null or empty counts as no file.
                                    boolean isCached = false;
                                    if (null != activity.audioCacheService) {
                                        isCached = (null != info.fileName && info.fileName.length() > 0) &&
                                                       (new File(activity.audioCacheService.getFilePath(info.fileName))).exists();
                                    }
                                    if (!isCached) {
                                        refresh = true;
                                        activity.audioCacheService.setCached(uri, false);
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    // see if cached file still exists
                                    boolean isCached = false;
                                    if (null != activity.audioCacheService) {
                                        isCached = (null != info.fileName && info.fileName.length() > 0) &&
                                                       (new File(activity.audioCacheService.getFilePath(info.fileName))).exists();
                                    }
                                    if (isCached)
                                    {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        // download not valid; reset
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    // A DOWNLOADED item changes state either way, so the rows need
                                    // a refresh.
                                    refresh = true;
                                }
                                // QUEUED items are queued again only while online, and only if
                                // they are downloadable files rather than streams.
                                CacheItem.CacheState state = info.state;
                                if (isAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // reset if not playing
                                    if (!isSame || !isSameTrack) {
                                        // A row left in PLAYING or STREAMING by earlier playback
                                        // goes to STOPPED unless it is the service's current
                                        // track.
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED; a stopped service leaves it as the cache records it.
                            if (isSame && isSameTrack) {
                                if (audioService.isPlaying()) {
                                    activity.audioCacheService.setState(uri,
                                            audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    refresh = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; no playback states are written.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            CacheItem info = null;
                            if (activity.audioCacheService.contains(uri)) {
                                info = activity.audioCacheService.getCacheItem(uri);
                                if (info.cached) {
                                    boolean isCached = false;
                                    if (null != activity.audioCacheService) {
                                        isCached = (null != info.fileName && info.fileName.length() > 0) &&
                                                       (new File(activity.audioCacheService.getFilePath(info.fileName))).exists();
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setCached(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    // see if cached file still exists
                                    boolean isCached = false;
                                    if (null != activity.audioCacheService) {
                                        isCached = (null != info.fileName && info.fileName.length() > 0) &&
                                                       (new File(activity.audioCacheService.getFilePath(info.fileName))).exists();
                                    }
                                    if (isCached)
                                    {
                                        // this completed download is valid
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        // download not valid; reset
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (null != playlist) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boolean is autoboxed into the Object result that onPostExecute casts back to
            // Boolean.
            return refresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, so touching the adapter is allowed here.
            Boolean refresh = (Boolean) result;
            // A cancelled task does not refresh, because a newer task or onStop has taken over.
            if (!isCancelled() && refresh) {
                if (null != activity.playlistView) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /** The lookup is over: the task and its item are dropped, as showTrackInfo does. */
    void dismissWaitingForTrackInfoDialog() {
        pendingTrackItem = null;
        trackInfoTask = null;
    }

    /** Newly fetched info shows from its top. */
    void clearItemsSelection() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info fields from the item and its stream info, then shows the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clearing these before posting marks the lookup as finished, so onSaveInstanceState stops
        // saving the item and the progress dialog's cancel no longer cancels a task.
        if (null != pendingTrackItem) {
            pendingTrackItem = null;
        }
        if (null != trackInfoTask) {
            trackInfoTask = null;
        }
        if (null != handler) {
            // The handler runs the dialog work on the thread that created the activity, which
            // removeDialog and showDialog need.
            handler.post(new Runnable() {
                public void run() {
                    // Close the progress dialog
                    removeDialog(3);

                    // Artist, album and year stay empty here, so onPrepareDialog hides those three
                    // sections.
                    String shoutcast = "";
                    String title = "";
                    String album = "";
                    String artist = "";
                    String description = item.description;
                    String year = "";
                    // Show the stream info
                    if (null != streamInfo && streamInfo != StreamInfo.empty()) {
                        // Info is used only when it is not the shared empty instance, compared by
                        // identity.
                        String lineSep = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song. Example: "Station" and "Track A" give "Station", two line
                        // separators, then "Track A".
                        title = (streamInfo.getSongTitle().length() > 0)
                                    ? item.title + lineSep + lineSep + streamInfo.getSongTitle()
                                    : item.title;
                        // A nonzero status reads as online; the listener counts and bitrate follow
                        // on their own lines.
                        shoutcast = getString(streamInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineSep +
                                            getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep +
                                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep +
                                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep +
                                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        title = item.title;
                    }
                    // set stream info to fields
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = description;
                    // Show a modal alert
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog, which checks it, fills the view.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Always returns "radio_event", "Radio" lowercased plus the suffix.
     */
    private static String getEventName()
    {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Starts the manager's EXPAND action for the resource track arrays and shows the refresh
     * spinner. The manager answers with PLAYLIST_EXPANDED or an ERROR broadcast, and saves to the
     * JSON file when done.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev127586.app330167.Radio130971.PlaylistManager.action.EXPAND", null,
                                                  getApplicationContext(), Radio130971_PlaylistManager.class);

        // The expander builds an empty named playlist carrying the shuffle mode, repeat OFF and
        // the owner class, which the manager then fills.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Radio130971/radio_playlist_35";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Set before startService so the manager finds the playlist when it handles the intent.
        Radio130971_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource array ids are passed instead of contents; the manager reads the arrays itself.
        refreshIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio130971_track_files);
        refreshIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio130971_track_titles);
        refreshIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio130971_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio130971_track_types);
        refreshIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130971_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        // If the menu is not built yet, showRefreshAction only records the request for
        // onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * Title used as the label of this screen's analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio130971_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the {@link android.app.Activity#onCreate(android.os.Bundle)} lifecycle event.
     *
     * @param savedInstanceState Bundle containing saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // save our local broadcast manager for later
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The toolbar is set up by the base class before this runs; the controls are inflated into
        // the stub next.
        setToolbarTitle(R.string.Radio130971_activity_title);
        int mediaBarId;
        mediaBarId = R.id.music_controls;
        // The stub is replaced with the radio control bar; with NO_ID the inflated view keeps the
        // id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(mediaBarId);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (null == inflated) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play, pause and stop buttons all report to onClick.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler; it is used without a null check here and later.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler skip relayout of itself when only row contents change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Read once; a value other than -1 is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info fields and flags written by onSaveInstanceState.
        if (null != savedInstanceState) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // lastBadUrl is restored under the key onSaveInstanceState writes it with.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was cut off, so the playlist is loaded at once
            // and dialog 3 restarts it.
            if (null != pendingTrackItem) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also sets statusText again and puts the text into the title view.
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            // Spinner and menu flags come back so onCreateOptionsMenu rebuilds the same menu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        boolean fromNotification;
        Intent intent = getIntent();
        if (null != intent) {
            // A missing AutoPlayTrack extra leaves -1, which means no track was requested. A
            // recreated activity has already played it.
            autoPlayTrack = (null == savedInstanceState) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // The notification flag only suppresses auto play.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto play is armed on a fresh start only; a recreated activity or a launch from a
        // notification keeps the current playback.
        autoPlayPending = (null == savedInstanceState) && !fromNotification;
        // If the loader is active, wait for the load to finish
        if (Radio130971_PlaylistManager.isLoading(this)) {
            // No saved state
            if (savedInstanceState == null) {
                // While the manager is busy, expandable is computed only on a fresh start; after
                // recreation the restored value stands. The loading result will arrive by
                // broadcast.
                playlistExpandable = Playlist.isExpandable(this,
                                                                  R.array.Radio130971_track_types,
                                                                  R.array.Radio130971_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner again, since this activity did not start it.
            if (Radio130971_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // With the manager idle, an expandable playlist is loaded through the manager, while a
            // plain one is built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                                                              R.array.Radio130971_track_types,
                                                              R.array.Radio130971_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load in the background if it's been a day, right away if track info is pending
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1));
            } else {
                // The non-expandable list is built synchronously, so refreshPlaylistView runs
                // right here with no broadcast.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Radio130971/radio_playlist_35";
                // addTracks returns the expander whose settings are then filled.
                PlaylistExpander resourceExpander = expander.addTracks(this,
                                              R.array.Radio130971_track_files,
                                              R.array.Radio130971_track_titles,
                                              R.array.Radio130971_track_descriptions,
                                              R.array.Radio130971_track_types);
                resourceExpander.expandMode = ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // Shuffle comes from getPlaylistMode; repeat starts OFF here even when a repeat
                // mode is saved.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }

        // Set the volume control stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // An ad is loaded into the content ad area when the screen is created.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded when the screen is created.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
        // match toolbar icon color to our theme
        applyToolbarTheme(-1);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long delay) {
        Intent loadIntent = new Intent("com.mivorio.dev127586.app330167.Radio130971.PlaylistManager.action.LOAD", null,
                                               this, Radio130971_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
                                    "Radio130971_playlist.json");
        // The delay is the maximum age of the saved file. Example: 0 from onCreate when track info
        // is pending, or TimeUnit.DAYS.toMillis(1), which is 86,400,000 ms.
        loadIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
        startService(loadIntent);
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, and stores it under PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
        }
        // A service playing another playlist also gets the mode, since its list is changed whether
        // or not it is this screen's.
        Playlist audioPlaylist = (null != audioService) ? audioService.getPlaylist() : null;
        if (null != audioPlaylist) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // commit() writes synchronously, so the next getPlaylistMode already sees the
                // value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, this playlist through its field, and
     * REPEAT_MODE stores it for the next load or expansion.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // A service playing another playlist is changed as well.
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the shared checker, under the key "material", whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs: the framework creates each id once and calls onPrepareDialog on every show.
     * Id 2 is the track info view and id 3 the progress dialog during a lookup; other ids go to
     * super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog and
            // onSaveInstanceState read from it.
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                                 .setView(trackInfoView)
                                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK and cancel both clear the flag, so a later
                                            // recreation does not reopen the dialog.
                                            showingTrackInfo = false;
                                        }
                                 })
                                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                     @Override
                                     public void onCancel(DialogInterface dialogInterface) {
                                         showingTrackInfo = false;
                                     }
                                 })
                                 .create();
            }
            break;

            // Indeterminate because the lookup reports no progress.
            case 3: {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel acts only while a task exists; cancel(true) interrupts it and the
                        // item is dropped.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the dialog, so the next showDialog(3) creates
                            // a new one and its prepare step starts a new lookup.
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                // Ids other than 2 and 3 are created by super.
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * For id 2, each of the five sections is shown with its text when the value is non-empty and
     * hidden otherwise. For id 3, a lookup for pendingTrackItem starts, or the dialog closes when
     * there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The view exists only after onCreateDialog for id 2, and the flag must be set so stale
        // fields are not shown after the dialog was dismissed.
        if (id == 2 && showingTrackInfo && null != trackInfoView) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (null != titleView) {
                // An empty title falls back to the track_has_no_title text.
                titleView.setText((null != trackInfoTitle && trackInfoTitle.length() > 0)
                                          ? trackInfoTitle
                                          : getString(R.string.track_has_no_title));
            }
            View divider = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Heading, rule and text of a section are toggled together so no empty heading
            // remains.
            if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                if (null != divider) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (null != artistLine) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (null != artistView) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (null != divider) {
                    divider.setVisibility(View.GONE);
                }
                if (null != artistLine) {
                    artistLine.setVisibility(View.GONE);
                }
                if (null != artistView) {
                    artistView.setVisibility(View.GONE);
                }
            }
            // The album section follows the same show-or-hide rule as the artist.
            divider = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                if (null != divider) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (null != albumLine) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (null != albumView) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (null != divider) {
                    divider.setVisibility(View.GONE);
                }
                if (null != albumLine) {
                    albumLine.setVisibility(View.GONE);
                }
                if (null != albumView) {
                    albumView.setVisibility(View.GONE);
                }
            }
            // The year section follows the same rule.
            divider = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (null != trackInfoYear && trackInfoYear.length() > 0) {
                if (null != divider) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (null != yearLine) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (null != yearView) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (null != divider) {
                    divider.setVisibility(View.GONE);
                }
                if (null != yearLine) {
                    yearLine.setVisibility(View.GONE);
                }
                if (null != yearView) {
                    yearView.setVisibility(View.GONE);
                }
            }
            // The stream status section is empty for files, so it appears only with stream info.
            divider = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                if (null != divider) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (null != shoutcastLine) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (null != shoutcastView) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (null != divider) {
                    divider.setVisibility(View.GONE);
                }
                if (null != shoutcastLine) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (null != shoutcastView) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            // The description section also restores the scroll position below.
            divider = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                if (null != divider) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (null != descriptionLine) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (null != descriptionTextView) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Posting waits until the text is laid out, since scrollTo before layout has
                    // nothing to scroll.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (null != scroll) {
                        scroll.post(new Runnable() {
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (null != divider) {
                    divider.setVisibility(View.GONE);
                }
                if (null != descriptionLine) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (null != descriptionTextView) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // The item was set by onContextItemSelected or restored in onCreate; this dialog
            // starts its lookup.
            final AudioItem item = pendingTrackItem;
            if (null != item) {
                // Streams ask the server for status unless this URI was found bad, in which case
                // the item's own info shows at once.
                if (item.type.isStream()) {
                    // fetch the stream info unless this stream's URL was already found to be bad
                    if (isNewUrl(item.uri)) {
                        // The item is set again because showTrackInfo, in the bad-URL branch, is
                        // the step that clears it.
                        pendingTrackItem = item;
                        // The listener receives the activity and the item, so the result can reach
                        // showTrackInfo.
                        StreamStatusTask.DownloadListener callback = new Radio130971DownloadListener(this, item);
                        StreamStatusTask task = new StreamStatusTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // read the tags of the file in an async task
                    pendingTrackItem = item;
                    // Files are read by a tag reader: assets through a file descriptor, other URIs
                    // by address.
                    InfoCallback callback = new Radio130971InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // A playlist folder is joined in front. Example: folder "radio" and
                            // URI "a.mp3" open "radio/a.mp3".
                            String path = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + '/' + path;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // On failure the item's own info is shown, posted so it runs after
                            // this prepare step.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset files are read from their URI.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Close the progress dialog
                if (handler != null) {
                    // Posted because removing a dialog from inside its own prepare step is
                    // deferred until that step returns.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * A false handled lets super see the item. The shuffle items do their work and still pass on;
     * the repeat items are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // There is no jump to the current track here; the item only shows the no_current_track
            // message.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh:
            {
                // The scroll position is saved first, so the view can return to it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio130971");
            }
            break;
            case R.id.stop:
            {
                // Stop goes to the service whatever playlist it plays.
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            break;
            case R.id.share:
            {
                // With a service track, the share text is its title (unless it is the no_track
                // text) plus the URI of a remote item. Otherwise the playlist's current item is
                // described, and an empty result falls back to the app name. Example: title "Song"
                // and remote URI "u" give the listening_to text for "Song", a space, then "u".
                String message = "";
                if (null != audioService && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (null != title && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isRemote())
                    {
                        // With no title the URI alone is appended.
                        message += (message.length() > 0) ? " " + currentItem.uri : currentItem.uri;
                    }
                }
                else if (null != playlist && playlist.getCurrentIndex() != -1)
                {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
            }
            break;
            // Shuffle off means SEQUENTIAL order; handled stays false so super can also update the
            // menu.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;
            // Repeat changes need a playlist; without one the item passes to super.
            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
            }
            break;
            default:
            {
                handled = false;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id holds the playlist position and the group id the action, as
     * onCreateTrackContextMenu encodes them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // -1 is not a position, so such items go straight to super.
        int position = aItem.getItemId();
        if (position != -1)
        {
            int type = aItem.getGroupId();
            switch (type) {
                // Only the item is stored here; showing dialog 3 runs onPrepareDialog, which
                // starts the lookup.
                case 6: {
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(position);
                        if (null != item) {
                            // the track info is fetched while the progress dialog is shown
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                }
                break;

                // Write settings is checked first, then storage; each missing permission goes
                // through its own prompt before the sound is set.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                }
                break;

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                }
                break;

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                }
                break;

                // The share text comes from describeItem with the app name fallback; errors show a
                // toast and nothing is sent.
                case 4:
                    if (shareEnabled)
                    {
                        Intent sharingIntent = null;
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (null != item)
                            {
                                String message = describeItem(item);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                   Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                               Toast.LENGTH_LONG).show();
                        }
                        if (null != sharingIntent)
                        {
                            startActivity(sharingIntent);
                        }
                    }
                break;

                // Downloads the file and then plays it: a PendingIntent for the AudioService PLAY
                // action, with the track, player type, playlist id, manager prefix and title, is
                // handed to the cache, directly when bound or through a DOWNLOAD intent otherwise.
                case 11: {
                    Playlist currentList;
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(position);
                        Intent intent;
                        if (null != item) {
                            // Only cache HTTP audio
                            if (item.isDownloadable() && !item.type.isStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(), because PendingIntents with the same code
                                // and an equal intent are matched and would replace one another.
                                int requestCode = RequestCodes.next();
                                currentList = playlist;
                                String displayName = item.title;
                                Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null,
                                                                       Radio130971.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                                if (null != currentList) {
                                    playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID",
                                                               currentList.id);
                                }
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio130971_PlaylistManager.getActionPrefix());
                                if (null != displayName && !displayName.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE",
                                                               displayName);
                                }
                                // Set the load intent as an extra so it can be resubmitted
                                Intent loadIntent = Radio130971_PlaylistManager.createLoadIntent(this,
                                                                                                       "Radio130971_playlist.json");
                                // The nested PendingIntent lets the player ask the manager to load
                                // the JSON playlist again.
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                                           PendingIntent.getService(this,
                                                                                           RequestCodes.next(), loadIntent, 0));
                                PendingIntent pending = PendingIntent.getService(this, requestCode,
                                                                                        playIntent, 0);
                                if (null != pending) {
                                    // The bound service takes the request directly; without it a
                                    // DOWNLOAD intent with AUTOPLAY true starts the service.
                                    if (null != audioCacheService) {
                                        audioCacheService.download(item.uri, false, true, pending);
                                    } else {
                                        intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                                                   getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pending);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio130971");
                                }
                                else {
                                    Toast.makeText(Radio130971.this,
                                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                                                                     .show();
                                }
                            }
                        }
                    }
                }
                break;

                // Queues a download without playing it afterwards: the bound service queues it,
                // otherwise a DOWNLOAD intent with AUTOPLAY false starts the service.
                case 12: {
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(position);
                        Intent intent;
                        if (null != item) {
                            // Only cache HTTP audio
                            if (item.isDownloadable() && !item.type.isStream()) {
                                if (null == audioCacheService) {
                                    intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.queueDownload(item.uri);
                                }
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; without it the item is ignored.
                case 13: {
                    if (null != playlist && null != audioCacheService) {
                        AudioItem item = playlist.getItem(position);
                        if (null != item) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;

                // Groups 14 and 15 both play the track at the position.
                case 14:
                case 15: {
                    playTrackAt(position);
                    // track analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio130971");
                }
                break;

                // Pause and stop act only when the service plays this playlist and the position is
                // playable.
                case 16: {
                    if (null != audioService && null != playlist &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;

                case 17: {
                    if (null != audioService && null != playlist &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;

                // Sets the download priority to 0. When the service plays this playlist at a
                // playable position, playback is stopped first; then the rows are rebound.
                case 18: {
                    if (null != audioService && null != playlist) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            // update the track view
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the cached file, through the bound service or a DELETE intent.
                case 19: {
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(position);
                        Intent intent;
                        if (null != item) {
                            if (null == audioCacheService) {
                                intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(item.uri);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(aItem);
            }

            // Every group handled above consumes the item.
            return true;
        }
        return super.onContextItemSelected(aItem);
    }

    /**
     * Share is kept as an always-visible action with its icon, or removed; refresh is kept only
     * when needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item)
            {
                // Shown as an action so share sits on the toolbar rather than in the overflow.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // showRefreshAction needs refreshMenuItem, which was set just above.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Clearing the reference makes later spinner calls only record the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Control bar clicks. Play hands the playlist to the service and plays the current index; next
     * and prev go to the service while it plays this list, and otherwise move the index locally;
     * the indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play does nothing until the service is bound.
                case R.id.play: {
                    if (null != audioService) {
                        // Get the playlist from the list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The current index may be -1 when no track is current; without a playlist
                        // 0 is sent.
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        // track analytics
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio130971");
                    }
                }
                break;

                case R.id.pause: {
                    if (null != audioService) {
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;

                case R.id.stop: {
                    if (null != audioService) {
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;

                // Without active playback the index moves with reason MANUAL and the rows are
                // redrawn; nothing plays.
                case R.id.next: {
                    if (isPlaybackActive())
                    {
                        Intent playIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    else if (null != playlist) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

                // Previous mirrors next, using the rewind action or playlist.previous().
                case R.id.prev: {
                    if (isPlaybackActive())
                    {
                        Intent playIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    else if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.indicator_shuffle: {
                    // The current mode comes from getPlaylistMode, so a stored preference decides
                    // the toggle.
                    if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a
                    // playlist in ONE_TRACK goes to ALL_TRACKS with the repeating_all_songs toast;
                    // without a playlist it starts from OFF.
                    switch (null != playlist ? playlist.repeatMode : RepeatMode.OFF) {
                        case OFF:
                        {
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        }
                        break;
                        case ONE_TRACK:
                        {
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        }
                        break;
                        case ALL_TRACKS:
                        {
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that a configuration change is under way; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list scroll position and playback index are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingConfig = false;
    }

    /**
     * Only an expandable playlist is refreshed: an EXPANDED status triggers a new expansion, and a
     * SAVED one a reload allowing one day of age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            // The manager's persisted status tells which refresh step applies.
            PlaylistStatus status = Radio130971_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // see if the playlist needs to be reloaded
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    /**
     * Reloads the player type, binds both services once, registers the three local receivers if
     * missing, and syncs the controls with what the service is doing.
     */
    @Override
    public void onStart() {
        super.onStart();

        // get any new preference updates
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !bindRequested) {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; START is the action for
            // this binding.
            Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null,
                                                   this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so both connections start together.
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to our local broadcast service
        if (null == audioServiceReceiver) {
            // Receivers are registered with the local broadcast manager, so they see only this
            // app's broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (null == playlistManagerReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev127586.app330167.Radio130971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130971.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the controls up to date if the service is already bound; otherwise the connection
        // callback does it.
        syncPlaybackUi();
    }

    /**
     * Saves the expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, and stops the progress loop and blink.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping while a save runs keeps two saves from writing the same file at once.
        if (playlistExpandable && !Radio130971_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The unbind and flag reset happen whenever a bind was requested or a connection made.
        boolean bindWasRequested = bindRequested;
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || bindWasRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Unregister receivers
        if (null != audioServiceReceiver) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress loop and the blink stop here; onStart and the service connection start
        // them again.
        if (null != timeCurrentView) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        blinkRunnable.stop();
        // release our view references
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Acts only while the service plays this playlist: sets the title when the cached title view
     * is null, shows the position, restarts the progress loop while playing and sets the buttons.
     */
    void syncPlaybackUi() {
        if (null != audioService && isPlaybackActive()) {
            // update the currently playing song if one exists
            if (audioService.hasTrack()) {
                // The title is re-read only after playTrackAt or onStop cleared the cached view,
                // so a title set by a broadcast is not overwritten on every sync.
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                String timeText = (position != -1)
                                          ? TimeFormatter.format(position)
                                          : "0:00";
                setTimeText(timeText);
                // removeCallbacks before postDelayed keeps at most one pending progress tick.
                if (audioService.isPlaying() && null != timeCurrentView) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the pending lookup item, the track info texts and scroll, the spinner and menu flags,
     * and the title text, which onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only while a lookup runs, so its absence means none was
        // running.
        AudioItem current = pendingTrackItem;
        if (null != current) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // lastBadUrl is written even when null, so a restart keeps an empty value.
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is showing; otherwise no
        // offset is written and onCreate reads 0.
        if (showingTrackInfo && null != trackInfoView) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (null != scroll) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Empty or null messages are skipped, and the single Toast is reused.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * One preferences file shared with the other audio screens of the app, holding PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; Enum.valueOf throws if the stored name is not a ShuffleMode
     * constant.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (null != prefs) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (null != savedMode) {
            mode = ShuffleMode.valueOf(savedMode);
        }
        // With no saved mode, it comes from the playlist, then the service, then SEQUENTIAL.
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            }
            else if (null != audioService) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Creates or updates the adapter, restores the saved scroll, restarts the cache sync and then
     * consumes any pending auto play.
     */
    private void refreshPlaylistView() {
        if (null == playlistView) {
            return;
        }
        if (null == playlistView.getAdapter()) {
            // The activity is passed as its click and context menu listener, so row taps reach
            // onTrackClick and onCreateTrackContextMenu.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio130971));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll comes from "listIndex" saved by saveListState.
        restoreListScroll();

        // The old sync is cancelled because it would check a playlist that has been replaced.
        if (null != cacheTask) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();

        // If there is a playlist let's auto play if necessary
        if (playlist != null && null != audioService) {
            // Auto play starts only when the service is stopped, or is paused on a different
            // playlist. The requested track is consumed either way, so it is never retried.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a requested track or pending auto play, nothing starts.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state, not when it is mounted read-only.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals((Environment.getExternalStorageState()));
    }

    /**
     * Before API 23 there is no per-app write-settings permission, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True only when a service exists and its playlist is the same as this screen's.
     */
    private boolean isPlaybackActive() {
        return (null != audioService && null != playlist &&
                        playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The view is looked up lazily, since the controls may be inflated after the first call.
     */
    private void setTimeText(String timeText) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is set even when the view is missing, so the text survives in saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev127586.app330167.Radio130971.PlaylistManager.action.SAVE", null,
                this, Radio130971_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
                "Radio130971_playlist.json");
        // Set the current playlist so the save can operate on it
        Radio130971_PlaylistManager.setCurrentPlaylist(playlist);
        // The static current playlist is set first; the manager reads it when handling the SAVE
        // intent.
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, the playback state and the current track in this
     * activity's own preferences.
     */
    private void saveListState() {
        if (null != layoutManager) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, meaning no row is fully visible, is saved as 0 so the restore scrolls to the
            // top.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", position);
                    if (null != playlist) {
                        // playerState must be non-null here, since name() is called on it.
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int position = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Expands the refresh item's action view as the spinner; before the menu exists it only
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any recorded request as well, so a later menu build does not start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone types from setRingtoneWithPermission, and the stored position
     * names the track. An empty result array counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case 1:
                if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to super.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }
}
