/*
 * Shows a radio playlist in a list and drives its playback through AudioService and its cached
 * copies through AudioCacheService. onCreate builds the playlist from resource arrays or asks
 * Radio130544_PlaylistManager to load or expand it, and the manager's local broadcast makes
 * PlaylistManagerReceiver adopt the result and hand it to the service. onStart binds both services
 * and registers the receivers that onStop releases; each connection reconciles this playlist with
 * the service's before any auto-play from the launch intent. Context menu actions download, cache,
 * share, set sounds after settings and storage grants, and show a track info dialog filled by a
 * background lookup.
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
 * Acts as the click listener for the player buttons and as the adapter's track click and context
 * menu listener, so every row and button action lands in a method of this class. Playback state
 * lives in the bound AudioService; this class mostly keeps its own playlist reference and its
 * views in step with it.
 */
public class Radio130544 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.ContextMenuListener {

    private static boolean keepScreenOn = true;

    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission;
     * onActivityResult matches it to continue the ringtone flow. It is kept apart from the
     * permission request codes, which come back through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Maximum age of the saved playlist, in milliseconds
    private static final long PLAYLIST_EXPIRATION_TIME = 24 * 60 * 60 * 1000;

    // Context menu groups
    private static final int CONTEXT_MENU_TRACK_RINGTONE = 1;
    /**
     * Each of these is used as a menu group id, while onCreateTrackContextMenu passes the track
     * position as the item id; onContextItemSelected switches on getGroupId and reads the position
     * back from getItemId, so the two numbers never need to be packed into one. The first three
     * share their values with the REQ_READ_STORAGE codes, but the two sets are used in separate
     * places.
     */
    private static final int CONTEXT_MENU_TRACK_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_TRACK_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_TRACK_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_TRACK_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_TRACK_CACHE_OFFLINE = 12;
    private static final int CONTEXT_MENU_TRACK_NO_CACHE = 13;
    private static final int CONTEXT_MENU_TRACK_PLAY = 14;
    private static final int CONTEXT_MENU_TRACK_PLAY_RESUME = 15;
    private static final int CONTEXT_MENU_TRACK_PLAY_PAUSE = 16;
    private static final int CONTEXT_MENU_TRACK_PLAY_STOP = 17;
    private static final int CONTEXT_MENU_TRACK_CACHE_DELETE_TRACK = 18;
    private static final int CONTEXT_MENU_TRACK_DELETE_CACHED_TRACK = 19;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the tag "material".
     */
    private static MivorioActivity.ParentChecker appParentChecker = new MivorioActivity.ParentChecker();
    /**
     * Tint for the player buttons and colour of the title and time text; this starting value holds
     * until applyToolbarColors replaces it with a theme or swatch colour.
     */
    private int toolbarColorValue = 0xdfffffff;
    private int toolbarColorDark = 0xdfffffff;
    /**
     * -1 marks that the accent colour has not been fetched yet; onCreate fetches it once from
     * AppInfo, and the share actions pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Background colour of the music controls, taken from the vibrant swatch colour in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Inflated each time onCreateDialog builds DIALOG_TRACK_INFO; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled. It is saved
     * with the instance state, and when set onCreate asks for the playlist with a maximum age of
     * 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's text, saved with the instance state so the
     * dialog reopens at the same place after recreation; showTrackInfo and hideQueryResults reset
     * it to 0.
     */
    int trackInfoScrollY;
    /**
     * The track whose details are being looked up. onContextItemSelected sets it before showing
     * the progress dialog, onPrepareDialog starts the lookup for it, and showTrackInfo or
     * hideProgressIndicator clear it when the lookup ends; while non-null it is saved under
     * "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    private TrackInfoLoader pendingCacheEntry;
    /**
     * The running lookup task, if any. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * The strings shown in the info dialog's sections. onPrepareDialog hides a section whose
     * string is null or empty, and showTrackInfo sets artist, album and year to empty strings, so
     * after a fresh lookup those three sections stay hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoYear;
    /**
     * URL of a stream whose lookup failed, compared by isNewUrl so the same stream is not queried
     * again; it is saved with the instance state and read back in onCreate.
     */
    volatile String lastBadUrl;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found; it is saved
     * with the instance state, shown again in onCreate, and compared with the no_track string when
     * the player stops.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * All three receivers are registered on this in onStart and unregistered in onStop, so they
     * only hear broadcasts sent inside this app process while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * -1 in both fields means no ringtone request is waiting. pendingTrackPosition holds the
     * track position; the ringtone type is derived later from pendingPermissionGroup.
     */
    private int pendingPermissionGroup = -1;
    private int pendingTrackPosition = -1;

    /**
     * These start false and gate both the ringtone, notification and alarm entries added in
     * onCreateTrackContextMenu and their handling in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * shown toast instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * The playlist this activity shows. It is replaced by the service's instance when the service
     * already holds the same playlist, and by the manager's playlist when a load or expand
     * finishes, so other code must not keep an older reference.
     */
    private Playlist playlist;

    /**
     * Created with the no-argument constructor on the thread that constructs the activity, so
     * runnables posted here run on the UI thread; showTrackInfo and the lookup fallbacks use it to
     * reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service's position once a second while it plays. It reposts itself only while
     * isPlaying is true, so a pause or stop ends the loop without a separate cancel; onStop
     * removes it from both views it may be posted on.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int percent = audioService.getPosition();
                    // -1 from getPosition means the service has no position yet; the time text
                    // then falls back to 0:00.
                    if (percent != -1) {
                        seekBar.setProgress(percent);
                        setTimeText(TimeFormatter.format(percent));
                    }
                    else {
                        seekBar.setProgress(percent);
                        setTimeText( "0:00" );
                    }
                    // The runnable is posted on the seek bar when one has been found and on the
                    // time view otherwise; which view holds it matters for removeCallbacks in
                    // onStop, which tries both.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(timeUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Set in onCreateOptionsMenu only when needRefresh keeps the refresh item; while it is null,
     * showRefreshAction can only record the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the playlist must be expanded by the manager rather than built straight from the
     * resource arrays. It decides between loading and building in onCreate, whether onRestart
     * reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and refreshList first runs with both a playlist and a service clears it,
     * starting track 0 if the service may start, so the auto-play is tried at most once.
     */
    private boolean autoPlayPending;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved with the instance state so a rotation during
     * a refresh keeps the indicator.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved with
     * the instance state.
     */
    private boolean needRefresh;
    private boolean retainingInstance;

    private PlayerType podcastPlayMode = PlayerType.STREAM;

    /**
     * serviceBound is set by the connection callback, while serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the first bind is still
     * connecting. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * Receives the AudioService instance. It runs after every bind, including the one in onStart
     * after each stop, so everything below runs again on each reconnect.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder only carries a reference to the service; later steps check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Brings the title, time and buttons up to date first, but that only does anything
            // when the service already holds this playlist.
            updatePlaybackUi();

            if (audioService != null) {
                // A service paused on this playlist gets the blinking time display at once,
                // instead of waiting for the next Paused broadcast.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Make sure the service's playlist matches the activity's
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service has no tracks, so it takes this activity's playlist; it
                // holds the same playlist, so the activity adopts the service's instance and
                // points the adapter at it, letting both sides share one current index; or it
                // holds another playlist, which is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // has no playlist, so give it the activity's
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // the service is using this playlist, so adopt its instance
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack from the launching intent wins over the default start
                // at track 0. Each is consumed once. A playing service, or one paused on this
                // playlist, is not restarted.
                boolean mayStart = audioService.isStopped() || audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist());
                // mayStart reads as stopped || (paused && other playlist), since && binds tighter
                // than ||.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    // Reset even when nothing was started, so the next bind after an onStop and
                    // onStart cannot replay the launch request.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayStart) {
                        playTrack( 0 );
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache service is given its index and data file names each time it connects,
            // before this activity can reach it through the bound reference.
            audioCacheService.setIndexFile( "audio_cache.dat" );
            audioCacheService.setCacheFile( "Radio130544_cache.dat" );
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheEntry = null;
        }
    };

    /**
     * At most one sync runs: refreshList cancels the old task before starting a new one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * shareAllowed gates the share entry of the track context menu; shareVisible decides in
     * onCreateOptionsMenu whether the toolbar share item stays.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Views are looked up lazily by setTrackTitle, setTimeText and updatePlayPauseButtons when
     * null. onStop nulls trackTitleView and seekBar, and playTrack nulls trackTitleView, so the
     * next update finds them again and updatePlaybackUi rewrites the title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Only the Stopped branch of AudioServiceReceiver looks the seek bar up; until then the
     * position updates go to the time text alone.
     */
    private SeekBar seekBar;

    /**
     * The visibility the next blinker tick applies; it flips on every tick, so the time text
     * alternates between shown and hidden.
     */
    private boolean trackTimeBlinkOn = false;
    /**
     * Makes the time text blink while playback is paused. It is started on a Paused state and
     * stopped, with the text forced visible, on Preparing, Playing, Stopped and in onStop, so the
     * text does not stay hidden after a pause ends.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility( trackTimeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                trackTimeBlinkOn = !trackTimeBlinkOn;
            }
        }
    });


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the tag "material".
        return appParentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Radio130544_activity_title );
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Validates the request and hands the copy to SetRingtoneService. The checks run in order:
     * external storage mounted, a playlist present, a valid position, not a live stream, and, for
     * the ringtone type only, a phone radio. Each failure shows a long toast and returns without
     * starting the service.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText( this,
                        getString(R.string.unable_to_set_no_external_storage,
                                    getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range position yields null here and gets the same message as a missing item.
        AudioItem item = playlist.isValidIndex(position)
                ? playlist.getItem( position )
                : null;

        if (item == null) {
            Toast.makeText( this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isStream()) {
            Toast.makeText( this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
            return;
        }
        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds are still allowed on a
        // device without a phone radio.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist's folder and the ringtone type as extras and
        // does the work itself; its outcome comes back as the RINGTONE_SET or ERROR broadcast that
        // SetRingtoneReceiver listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /*
       * Permissions
       */

    private static final int REQ_READ_STORAGE_RINGTONE = 1;
    /**
     * These codes are both the permission request codes and the group stored in
     * pendingPermissionGroup; requestRingtonePermission and onRequestPermissionsResult map each
     * back to a RingtoneManager type: 1 to ringtone, 2 to notification, 3 to alarm.
     */
    private static final int REQ_READ_STORAGE_NOTIFICATION = 2;
    private static final int REQ_READ_STORAGE_ALARM = 3;

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the check counts as
     * passed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager t =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending group and position, then explains the need in a dialog. OK opens the
     * system write-settings screen for this package and onActivityResult continues from there;
     * Cancel, any other button and a cancelled dialog all set the pending pair back to -1.
     */
    private void requestWriteSettingsPermission(int permissionGroup,
                                                int trackPosition) {
        pendingPermissionGroup = permissionGroup;
        pendingTrackPosition = trackPosition;

        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons, so the button id decides whether to
                        // open the settings screen or drop the request.
                        switch ( which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingTrackPosition = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app's own
                                // package rather than a list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingTrackPosition = -1;
                        }
                    }
                };

        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingTrackPosition = -1;
                    }
                };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                okListener,
                onCancelListener);
    }

    /**
     * Three paths: storage permission missing with a rationale to show, where a dialog explains
     * first and OK asks for it; missing without a rationale, where it is asked at once; or already
     * granted, where setRingtone runs now. The request code is the group, so
     * onRequestPermissionsResult knows which sound type to set once the user answers.
     */
    private void requestRingtonePermission(int permissionGroup,
                                           int trackPosition ) {
        pendingPermissionGroup = permissionGroup;
        pendingTrackPosition = trackPosition;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {

                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch ( which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionGroup = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionGroup, which holds the
                                        // group passed to this method unless another request
                                        // replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Radio130544.this,
                                                new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingTrackPosition = -1;
                                }
                            }
                        };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingTrackPosition = -1;
                            }
                        };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        okListener,
                        onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        permissionGroup);
            }
        }
        else {
            // permission is already granted, so perform the stuff
            switch (permissionGroup) {
                case REQ_READ_STORAGE_RINGTONE:
                    setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_READ_STORAGE_NOTIFICATION:
                    setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_READ_STORAGE_ALARM:
                    setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished, so the pending pair goes back to -1.
            pendingPermissionGroup = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id; dismissing the
     * dialog with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage( message )
                .setPositiveButton(android.R.string.ok, listener )
                .setNegativeButton(android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create().show();
    }

    /**
     * An empty grantResults array, which the platform gives when the request is interrupted,
     * counts as a denial. The pending pair is cleared afterwards for every request code, including
     * codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQ_READ_STORAGE_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_READ_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_READ_STORAGE_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionGroup = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // resultCode is not read; canWriteSettings is checked again instead, since the user may or
        // may not have changed the setting. If writing is now allowed and a request is still
        // pending, the flow moves on to the storage permission step; otherwise the pending request
        // is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingTrackPosition != -1) {
                    requestRingtonePermission(pendingPermissionGroup,
                            pendingTrackPosition);
                }
            }
            else {
                pendingPermissionGroup = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected and refreshList runs with both a playlist and a
     * service plays it if the service may start, and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Selects the track in the playlist, then, when the adapter has an item there and the service
     * is known, gives the service this playlist and starts its play action with the index. Without
     * an adapter or a service only the selected index changes; the adapter lookup means
     * refreshList must have run first.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view makes the next updatePlaybackUi look it up again and write
            // the service's now-playing text, since that method only sets the title when the view
            // is null.
            trackTitleView = null;
            // If the service is not bound yet, binding with the play intent lets
            // onServiceConnected refresh the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Reloads the ad into the content ad layout once the base class reports that a delayed load is
     * due.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Does nothing unless the service holds this playlist. With a track loaded it writes the title
     * (only when the title view was forgotten), the position as text, and starts the once-a-second
     * timer if playing; without a track the time shows 0:00. The buttons follow the playing state
     * in both cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1
                                ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Overridden with an empty body, so no superclass handling runs when the user leaves by the
     * home button.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs before the services are bound in onStart. It reads the launch flags, inflates the
     * player controls, wires the buttons and list, restores saved state, and then either builds
     * the playlist at once, asks the manager to load it, or waits for a load or expand the manager
     * is already running; the last two deliver their result to PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio130544_activity_title);

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A launch from the playback notification must not start a track again.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
            if (savedInstanceState == null && !fromNotification) {
                // Only a fresh start reads the track, so recreation after a rotation does not
                // replay it.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
        }
        // Same condition as the AutoPlayTrack read: a fresh start that did not come from the
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // The stub in the shared layout is swapped for the radio controls; NO_ID as the inflated
        // id leaves the inflated root with the id it has in its own layout.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton =
                (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton =
                (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton =
                (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never change the RecyclerView's own size, so it can skip a
        // full layout pass for them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor( this );
        }

        // Becomes 1 when a track info lookup was in progress when the state was saved; together
        // with showingTrackInfo it decides the playlist's maximum age below.
        int gettingInfoQueued = 0;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Read back under the same key onSaveInstanceState writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfoQueued = trackInfoItem != null ? 1 : 0;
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
            // The refresh progress state comes back with the rest, so onCreateOptionsMenu can show
            // the indicator again.
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is idle this activity decides how to get the playlist; when it is
        // already loading or expanding, its broadcast will deliver the result and nothing is
        // started here.
        if (!Radio130544_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                                    R.array.Radio130544_track_types,
                                    R.array.Radio130544_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The normal limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. With the info
                // dialog showing or a lookup queued from before recreation, 0 is passed instead.
                long maxAge = showingTrackInfo || gettingInfoQueued != 0 ? 0 : PLAYLIST_EXPIRATION_TIME;
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that needs no expanding is built here, synchronously, from the files,
                // titles, descriptions and types arrays, and shown at once without a manager round
                // trip.
                Playlist.PlaylistExpander pi =
                        new Playlist.PlaylistExpander(this);
                pi.name = "Radio130544/radio_playlist_24";
                pi = pi.addTracks(this,
                                R.array.Radio130544_track_files,
                                R.array.Radio130544_track_titles,
                                R.array.Radio130544_track_descriptions,
                                R.array.Radio130544_track_types);
                pi.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pi.shuffleMode = getPlaylistMode();
                pi.repeatMode = Playlist.RepeatMode.OFF;
                pi.ownerClassName = getClass().getName();
                playlist = pi.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the flags are recomputed from the resources; after recreation the
            // values restored from the saved state are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this,
                                        R.array.Radio130544_track_types,
                                        R.array.Radio130544_track_files);
            }

            // An expand in progress shows the refresh indicator, or records the request until the
            // menu exists.
            if (Radio130544_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        // The hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd( this, adLayout );

        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Extract the theme colors
        applyToolbarColors(-1);
    }

    /**
     * Chooses the text colour, from the toolbar theme when given -1 and from the swatch otherwise,
     * then tints the play, pause and stop buttons and colours the title and time text with it. A
     * theme lookup that finds no toolbar theme leaves the previous colour. An opaque white swatch
     * colour is also -1 as an int, so it takes the theme path.
     */
    private void applyToolbarColors(int swatchTitleTextColor) {
        if (swatchTitleTextColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context context = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                int value = ThemeUtils.getTextColor(context);
                toolbarColorValue = value;
            }
        }
        else {
            toolbarColorValue = swatchTitleTextColor;
        }

        // toolbarColorDark starts as the text colour and becomes the theme's accent colour when a
        // toolbar theme exists, with the text colour passed along to that lookup.
        toolbarColorDark = toolbarColorValue;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context context = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            int value = ThemeUtils.getAccentColor(context, toolbarColorValue);
            toolbarColorDark = value;
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(
                    toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(
                    toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView textView =
                (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColorValue);
        }
        textView =
                (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColorValue);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(
                    toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 for the vibrant colour means none, so the controls keep their background; the text
     * colours are applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int swatchTitleTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchTitleTextColor);
    }

    /**
     * Maps a RingtoneManager type to its localized name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString( resId );
    }

    /**
     * Receives the player's state, position, now-playing text and error broadcasts. Every
     * broadcast is ignored unless the service holds this playlist, so another screen's playback
     * never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String stateText =
                        intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev127586.app330167.extra.PLAYER_TYPE",
                        0);

                // Enum valueOf throws for a null or unknown state name, so the service must send
                // an exact PlaybackState name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // A new track is starting: show its title and the pause button, stop any
                    // blinking and reset the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText( "0:00");
                        break;
                    // Paused keeps the position but blinks the time to show that playback is held.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    // updatePlaybackUi restarts the once-a-second position timer, which ended on
                    // its own when playback paused.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up here; this is the only place that assigns it.
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress( 0 );
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track text, so a
                        // stopped player does not keep the old track name.
                        if (statusText != null  &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle( "" );
                        }
                        break;
                    default:
                        break;
                }
                // Redraws all rows after every state change so each row can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra, 0 when absent, is formatted as time either way; the
                // seek bar also moves only when it has been found.
                if (seekBar != null) {
                    int percent =
                            intent.getIntExtra( "com.mivorio.dev127586.app330167.extra.SEEK_POSITION",
                                                0);
                    seekBar.setProgress(percent);
                    setTimeText(TimeFormatter.format(percent));
                }
                else {
                    int position =
                            intent.getIntExtra( "com.mivorio.dev127586.app330167.extra.SEEK_POSITION",
                                                0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // If the service has already stopped, show no text instead of
                // the new now-playing text.
                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An absent or empty text shows the no_track string instead of a blank title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a broadcast without a message
                // leaves the title as it was.
                String error =
                        intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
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
     * Applies the results of the manager's broadcasts. A loaded or expanded playlist replaces this
     * activity's, gets the saved repeat mode and the shuffle mode, is handed to the service and is
     * shown; a failed load falls back to expanding, and an expand error hides the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;

            if ("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds one that isSameAs the current one. Example: a service holding
                // another activity's playlist gives false, so the branch further down does not
                // switch it.
                boolean isPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                // The repeat mode comes from the shared player preferences, OFF when never saved;
                // valueOf throws if the stored name is not a RepeatMode.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playMode = getPlaylistMode();

                // The manager hands the playlist over through its static getter; null leaves the
                // current playlist untouched.
                Playlist pl = Radio130544_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saving right after a load writes the playlist back through the manager with
                    // the modes applied above.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    // The UI and the paused-state blinker are refreshed as in onServiceConnected,
                    // since the adopted playlist may be the one the service holds.
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager loads nothing, the playlist is rebuilt by expanding it from the
                // resource arrays, which also shows the refresh indicator.
                expandPlaylist();
            }
            else if ("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a loaded playlist, made before the replacement.
                boolean isPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs( playlist ));

                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playMode = getPlaylistMode();

                Playlist pl = Radio130544_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);

                    // Unlike the loaded case, no save is started here: expandPlaylist already
                    // asked the manager to save after expanding.
                    refreshList();

                    if (isPlaying) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                // The indicator is hidden even when the manager returns no playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING changes anything,
                // by hiding the refresh indicator, and an unknown name makes valueOf throw.
                String text =
                        intent.getStringExtra( "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS" );
                if (text != null) {
                    status = PlaylistStatus.valueOf(text);
                    switch (status) {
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

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to the playlist field first, so
        // curList.matches(playlist) compares the service's list with the new one. When they do not
        // match but are the same playlist, the service's current track is found again in the new
        // list so the selection carries over.
        if (audioService != null && newPlaylist != null) {
            Playlist curList = audioService.getPlaylist();
            if (curList != null) {
                Playlist.prepare();
                if (!curList.matches(playlist)) {
                    if (!curList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item there is the one the
                    // service plays; otherwise the playing item is looked up, first as an item and
                    // then by URI. Example: the service plays item X from index 4, but X sits at
                    // index 2 in the new list, so index 2 is selected.
                    int track = curList.getCurrentIndex();
                    if (track == -1 ||
                            !AudioItem.areSame(curList.getItem(track), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = newPlaylist.indexOf( item );
                            if (track == -1) {
                                track = newPlaylist.indexOfUri( item.uri );
                            }
                        }
                        else {
                            // With no playing item the index stays -1, which isValidIndex rejects,
                            // so the new list keeps its own index.
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The playback state is copied even when the lists match, and saveListPosition
                // later stores it.
                newPlaylist.playerState = audioService.getState();
            }

            // Set the service playlist
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist is passed to the manager through its static setter before the SAVE action is
     * started; the file name is the same one loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent =
                new Intent("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio130544_PlaylistManager.class);
        savePlaylistIntent.putExtra(
                "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
                "Radio130544_playlist.json");
        Radio130544_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Asks the manager to read the saved playlist file, passing the maximum age in milliseconds;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent =
                new Intent("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.action.LOAD",
                        null,
                        Radio130544.this,
                        Radio130544_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
                "Radio130544_playlist.json");
        loadPlaylistIntent.putExtra(
                "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Seeds the manager with a playlist built without tracks but carrying this playlist's name,
     * modes and owner class, then passes the resource ids of the track arrays and the save file
     * name so it can fill and save it. Progress shows until PLAYLIST_EXPANDED or an expand ERROR
     * arrives.
     */
    private void expandPlaylist() {
        Intent refreshPlaylistIntent =
                new Intent(
                        "com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio130544_PlaylistManager.class);

        Playlist.PlaylistExpander pi =
                new Playlist.PlaylistExpander( this);
        pi.name = "Radio130544/radio_playlist_24";
        pi.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pi.shuffleMode = getPlaylistMode();
        pi.repeatMode = Playlist.RepeatMode.OFF;
        pi.ownerClassName = getClass().getName();

        Radio130544_PlaylistManager.setCurrentPlaylist( pi.build());
        refreshPlaylistIntent.putExtra(
                "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio130544_track_files);
        refreshPlaylistIntent.putExtra(
                "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio130544_track_titles);
        refreshPlaylistIntent.putExtra(
                "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio130544_track_descriptions);
        refreshPlaylistIntent.putExtra(
                "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio130544_track_types);
        refreshPlaylistIntent.putExtra(
                "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
                "Radio130544_playlist.json");
        refreshPlaylistIntent.putExtra(
                "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true
        );

        startService(refreshPlaylistIntent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping the playlist in
     * later, scrolls to the saved position and restarts the cache sync. It then runs any pending
     * auto-play with the same rules as onServiceConnected, which covers a service that connected
     * before the playlist was ready.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity as its context and as both listeners, and the row layout
        // audio_list_row_radio130544.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio130544)  );
        }
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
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
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                // Read as stopped || (paused && other playlist), so a service paused on this
                // playlist keeps its position.
                if (audioService.isStopped() || audioService.isPaused() && !match) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // No auto-play is waiting, so the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !match) {
                    playTrack( 0 );
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * One named preferences file rather than the per-activity one, so the repeat and shuffle
     * settings are shared with any code that opens the same name.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; without one the mode comes from this playlist, then the service,
     * and finally SEQUENTIAL. A saved name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }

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
     * Sets the mode on this playlist and on the service's playlist, which may be a different
     * object, persists its name for getPlaylistMode, and shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference file before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike the shuffle mode, the repeat mode goes to the service through its setter; it is also
     * stored on this playlist and persisted for the next load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Empty text is ignored; the Toast is created once and re-shown with the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Per-activity preferences; a position never saved scrolls to 0, the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible or the list is empty,
     * together with the playlist's player state name and current index, in the per-activity
     * preferences that restoreListPosition reads.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listPosition = index != RecyclerView.NO_POSITION ? index : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * Every entry is added with the action as group, the track position as item id and order 0, so
     * entries appear in the order added. Nothing is added for an invalid position; the cache
     * entries appear only for tracks that are not live streams.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle( item.title );
            menu.add(CONTEXT_MENU_TRACK_INFO,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            // A null item at a valid index gets the generic header and no info entry, but the
            // other entries are still added.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed) {
            // The ringtone entry also needs a phone radio, matching the check setRingtone makes.
            if (hasTelephony()) {
                menu.add(CONTEXT_MENU_TRACK_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_TRACK_NOTIFICATION_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_TRACK_ALARM_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_TRACK_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
        if (item != null && !item.type.isStream()) {
            menu.add(CONTEXT_MENU_TRACK_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_download);
            menu.add(CONTEXT_MENU_TRACK_CACHE_OFFLINE, position, 0, R.string.audio_context_menu_queue_download);
            menu.add(CONTEXT_MENU_TRACK_NO_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(CONTEXT_MENU_TRACK_CACHE_DELETE_TRACK, position, 0, R.string.audio_context_menu_cache_priority);
            menu.add(CONTEXT_MENU_TRACK_DELETE_CACHED_TRACK, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Lowercases the prefix and appends "_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * The item id carries the track position and the group the action; an id of -1 and unknown
     * groups go to the superclass. Actions on the cache use the bound service when there is one
     * and, where the code provides it, fall back to starting the service with an intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int pos = item.getItemId();
        if (pos != -1) {
            int id = item.getGroupId();
            switch (id) {
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem( pos );
                        if (track != null) {
                            trackInfoItem = track;
                            // showDialog makes onPrepareDialog start the lookup for trackInfoItem;
                            // the result reaches showTrackInfo, which swaps the progress dialog
                            // for the info dialog.
                            showDialog( DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                // The write-settings grant comes first if it is lacking, then the storage
                // permission, then setRingtone; the group and position wait in the pending fields
                // between steps.
                case CONTEXT_MENU_TRACK_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQ_READ_STORAGE_RINGTONE,
                                    pos);
                        }
                        else {
                            requestWriteSettingsPermission(REQ_READ_STORAGE_RINGTONE,
                                    pos);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_TRACK_NOTIFICATION_SOUND: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQ_READ_STORAGE_NOTIFICATION,
                                    pos);
                        }
                        else {
                            requestWriteSettingsPermission(REQ_READ_STORAGE_NOTIFICATION,
                                    pos);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_TRACK_ALARM_SOUND: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQ_READ_STORAGE_ALARM,
                                    pos);
                        }
                        else {
                            requestWriteSettingsPermission(REQ_READ_STORAGE_ALARM,
                                    pos);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_TRACK_SHARE: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem( pos );
                            if (track != null) {
                                String text = buildNowPlayingText( track );
                                // buildNowPlayingText gives an empty string only for a track with
                                // neither title nor URI; the share text then names the app
                                // instead.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to,
                                                AppInfo.getAppName(this, accentColor))
                                        : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText( this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText( this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
                // Builds a play PendingIntent for the track and passes it with the download
                // request. The play intent carries the track index, the playlist id, the manager's
                // preference prefix, the title when non-empty, and a nested PendingIntent that
                // starts a load of the saved playlist file.
                case CONTEXT_MENU_TRACK_CACHE_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem( pos );
                        if (track != null && track.isDownloadable() && !track.type.isStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next, since
                            // PendingIntents with the same code and an equal Intent would be
                            // treated as one.
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = track.title;
                            Intent playIntent =
                                    new Intent( "com.mivorio.dev127586.app330167.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            playIntent.putExtra(
                                    "com.mivorio.dev127586.app330167.extra.TRACK_INDEX", pos);
                            playIntent.putExtra(
                                    "com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                            if (list != null) {
                                playIntent.putExtra(
                                        "com.mivorio.dev127586.app330167.extra.PLAYLIST_ID",
                                        list.id);
                            }
                            playIntent.putExtra(
                                    "com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio130544_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.mivorio.dev127586.app330167.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio130544_PlaylistManager.createLoadIntent(this,
                                    "Radio130544_playlist.json");
                            playIntent.putExtra(
                                    "com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the DOWNLOAD
                                // action is started with the URI, the autoplay flag and the same
                                // play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download( track.uri, false, true, playPendingIntent );
                                }
                                else {
                                    Intent downloadIntent =
                                            new Intent(
                                                    "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev127586.app330167.extra.FROM_URI",
                                            track.uri);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio130544");
                            }
                            else {
                                Toast.makeText( this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Both entries start the track through playTrack.
                case CONTEXT_MENU_TRACK_PLAY:
                case CONTEXT_MENU_TRACK_PLAY_RESUME: {
                    playTrack(pos);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio130544");
                }
                break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; otherwise the entry does nothing.
                case CONTEXT_MENU_TRACK_PLAY_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean isThisService =
                                playlist.isSameAs( audioService.getPlaylist())
                                        && playlist.isCurrentIndex( pos );
                        if (isThisService) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay( false );
                            Intent intent =
                                    new Intent( audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_TRACK_PLAY_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isThisService =
                                playlist.isSameAs( audioService.getPlaylist())
                                        && playlist.isCurrentIndex( pos );
                        if (isThisService) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay( false );
                            Intent intent =
                                    new Intent( audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                // Queues the download without playing it: directly through a bound cache service,
                // or through the DOWNLOAD action with AUTOPLAY false.
                case CONTEXT_MENU_TRACK_CACHE_OFFLINE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem( pos );

                        if ( track != null ) {
                            if (track.isDownloadable() && !track.type.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload( track.uri );
                                }
                                else {
                                    Intent cacheOfflineIntent =
                                            new Intent(
                                                    "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheOfflineIntent.putExtra(
                                            "com.mivorio.dev127586.app330167.extra.FROM_URI",
                                            track.uri);

                                    cacheOfflineIntent.putExtra(
                                            "com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                                    startService(cacheOfflineIntent);
                                }
                            }
                        }
                    }
                }
                break;
                // Cancelling needs the bound cache service; without it the entry does nothing.
                case CONTEXT_MENU_TRACK_NO_CACHE: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem( pos );

                        if ( track != null ) {
                            audioCacheService.cancelDownload( track.uri );
                        }
                    }
                }
                break;
                // Deletes the cached copy, through the bound service or the DELETE action.
                case CONTEXT_MENU_TRACK_DELETE_CACHED_TRACK: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem( pos );

                        if ( track != null ) {
                            if (audioCacheService != null) {
                                audioCacheService.delete( track.uri );
                            }
                            else {
                                Intent deleteCacheIntent =
                                        new Intent(
                                                "com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                deleteCacheIntent.putExtra(
                                        "com.mivorio.dev127586.app330167.extra.FROM_URI",
                                        track.uri);
                                startService(deleteCacheIntent);
                            }
                        }
                    }
                }
                break;
                // If the row is the current track of the playlist the service holds, playback
                // stops first; then the cache priority is set to 0. Rows are redrawn when anything
                // changed, which for the current track is so even when the cache service is not
                // bound.
                case CONTEXT_MENU_TRACK_CACHE_DELETE_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs( audioService.getPlaylist())
                                && playlist.isCurrentIndex( pos )) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay( false );
                            audioService.stop();
                            if (audioCacheService != null) {
                                audioCacheService.setPriority( playlist.getUri( pos ), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setPriority( playlist.getUri( pos ), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                default:
                    result = super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onTrackClick( int pos ) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (pos < 0) {
            return;
        }

        playTrack( pos );

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio130544");
    }

    /**
     * Handles the player buttons. Play starts the service on this playlist's current index, or 0
     * without a playlist; pause and stop go to the service; previous and next go to the service
     * only when it holds this playlist and otherwise move the playlist's own index and redraw;
     * shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    intent.putExtra(
                            "com.mivorio.dev127586.app330167.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra( "com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3 );
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio130544");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent( audioService.getRewindAction(),
                                        null,
                                        this,
                                        audioService.getClass() );
                    startService( intent );
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent( audioService.getSkipAction(),
                                    null,
                                    this,
                                    audioService.getClass() );
                    startService( intent );
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Without a playlist or a repeat mode the mode counts as OFF, so a press then
                // selects ONE_TRACK. The cycle is OFF to ONE_TRACK to ALL_TRACKS to OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF :
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns true for items handled here and otherwise defers to the superclass; the shuffle
     * items are handled but still report false, so the superclass sees them too, and the repeat
     * items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so refreshList can scroll back to it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio130544");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a track in the service, the text is the listening_to message for its
                // now-playing text, unless that is empty or no_track, followed by a space and the
                // item's URI when the item is remote. Without one, the playlist's current item is
                // described instead; an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to,
                                AppInfo.getAppName(this, accentColor))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private int displayRotation = -1;
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED starts a new expand, SAVED loads the file with the one-day limit, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio130544_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRATION_TIME);
            }
        }
    }

    /**
     * Binds the audio and cache services together at most once per start, registers each of the
     * three receivers unless already registered, and refreshes the controls; onStop undoes each of
     * these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        podcastPlayMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent =
                    new Intent( "com.mivorio.dev127586.app330167.audio.action.START",
                            null,
                            this,
                            AudioService.class );
            intent.putExtra(
                    "com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3 );
            // BIND_AUTO_CREATE creates the service if needed; a bind hands the intent, with its
            // action and extra, to the service's onBind rather than to onStartCommand.
            bindService(intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent( "com.mivorio.dev127586.app330167.AudioCache.action.START",
                            null,
                            this,
                            AudioCacheService.class ),
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list position each time the activity leaves the foreground, so restoreListPosition
     * can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, stops the timers and forgets
     * views that later updates look up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio130544_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The request flag is captured before it is cleared: both services were bound together in
        // onStart, so a requested audio bind also means the cache connection is unbound, even if
        // it never connected.
        boolean bindRequested = serviceBindRequested;
        if (serviceBound || serviceBindRequested) {
            unbindService( audioServiceConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || bindRequested) {
            unbindService( cacheServiceConnection );
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }


        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The time updates and the blinker start again through onStart and the service
        // connection.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(timeUpdater);
            // The time text is forced visible, since a blinker tick may have left it hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(timeUpdater);
        }
        if (timeBlinker != null) {
            timeBlinker.stop();
        }

        // Forgotten so the next updates look the views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the item and the service reference before the
        // superclass call.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * With the menu ready, expands the refresh item's action view at once and clears the request;
     * without it, records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean allowProgress = true;
        if (refreshMenuItem != null) {
            allowProgress = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = allowProgress;
    }

    /**
     * Collapses the refresh item if present and drops any recorded request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Keeps the share item always on the toolbar, or removes it, and keeps the refresh item only
     * when needRefresh is set, replaying any progress request recorded before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);


        MenuItem shareMenuItem = null;

        if (shareVisible) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(
                            R.drawable.ic_share_black_24dp);

                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            MenuItem menuItem =
                    menu.findItem(R.id.refresh);

            refreshMenuItem = menuItem;

            // refreshMenuItem is set now, so showRefreshAction expands it and clears the request;
            // if findItem found nothing, the request stays recorded.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);

        }

        // The three-argument superclass call receives the inflater as well as the menu.
        return super.onCreateOptionsMenu( inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only when the service is known, this activity has a playlist, and isSameAs says the
     * service holds the same one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist() );
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent media return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called when a lookup ends, possibly off the UI thread, so the dialog work is posted to the
     * handler. The pending task and item are cleared first, so a state save in between no longer
     * records the lookup. The result fills the info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog( DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // Compared by reference with StreamInfo.empty(); that value, like null, means
                    // no stream details, and only the item's own title is shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // With a song title the dialog title is the item title, a blank line, and
                        // the song title; otherwise just the item title.
                        trackInfoTitle =
                                info.getSongTitle().length() > 0
                                        ? item.title + newline + newline + info.getSongTitle()
                                        : item.title;

                        // Builds five lines: online or offline from a non-zero status, current and
                        // unique listeners, peak, maximum and bitrate, each from a string
                        // resource.
                        shoutcast =
                                getString( info.status != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline) +
                                        newline +
                                        getString( R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners ) + newline +
                                        getString( R.string.metadata_peak_listeners, info.peakListeners ) + newline +
                                        getString( R.string.metadata_max_listeners, info.maxListeners ) + newline +
                                        getString( R.string.metadata_bitrate, info.bitrate );
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the saved state still
        // carries the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows pause instead of play only when playing and the service holds this playlist; for
        // example, a service playing another screen's playlist leaves play visible here.
        boolean playMode = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playMode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playMode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Joins the title with album, artist and year in brackets, e.g. title T, album A, year S and
     * no artist give "T (A, S)"; a remote item adds a space and its URI. Without a title the URI
     * alone is used. A non-empty result is wrapped in the listening_to string; an empty one stays
     * empty.
     */
    private String buildNowPlayingText( AudioItem item ) {
        String notificationText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String station = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasStation = station != null && station.length() > 0;

                if (hasAlbum || hasArtist || hasStation) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasStation) {
                            title += ", " + station;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasStation) {
                            title += ", " + station;
                        }

                    }
                    else if (hasStation) {
                        title += station;
                    }
                    title += ")";
                }
                notificationText = title;
                if (item.isRemote()) {
                    if (notificationText.length() > 0) {
                        notificationText += " ";
                    }
                    notificationText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                notificationText = item.uri;
            }
        }

        return notificationText.length() > 0
                ? getString(R.string.listening_to, notificationText)
                : notificationText;
    }

    /**
     * False without a bound cache service or a file name; otherwise whether the file at the
     * service's path for that name exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /*
               * Dialogs
               */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Ids for the managed dialogs: onCreateDialog builds a dialog once per id until removeDialog
     * drops it, and onPrepareDialog runs on every showDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;

    /**
     * The info dialog is built around a freshly inflated view; OK and cancel both clear
     * showingTrackInfo. The progress dialog is indeterminate, and cancelling it cancels the
     * pending lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView( trackInfoView )
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a lookup is still pending; after a result has arrived
                        // the cancel does nothing.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel( true );
                            pendingInfoTask = null;
                            trackInfoItem = null;
                            removeDialog( DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog( id);
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section and hides those with nothing to show. For the
     * progress dialog, starts the lookup for trackInfoItem, so showing that dialog is what starts
     * the work.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog( id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Sections are only rewritten while the info is marked as showing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView =
                            (TextView) trackInfoView.findViewById( R.id.title_text );
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText( trackInfoTitle );
                        }
                        else {
                            textView.setText( getString( R.string.track_has_no_title ) );
                        }
                    }
                    // Each section is a heading, a divider line and a text view, all shown
                    // together when its string is non-empty and all set to GONE otherwise.
                    View heading =
                            trackInfoView.findViewById( R.id.artist_heading );
                    View line = trackInfoView.findViewById( R.id.artist_line );
                    textView = (TextView)
                            trackInfoView.findViewById( R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility( View.VISIBLE );
                        if (line != null)
                            line.setVisibility( View.VISIBLE );
                        if (textView != null) {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility( View.GONE );
                        if (line != null)
                            line.setVisibility( View.GONE );
                        if (textView != null)
                            textView.setVisibility( View.GONE );
                    }
                    heading = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    textView =
                            (TextView) trackInfoView.findViewById( R.id.album_text );
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility( View.VISIBLE );
                        if (line != null)
                            line.setVisibility( View.VISIBLE );
                        if (textView != null) {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility( View.GONE );
                        if (line != null)
                            line.setVisibility( View.GONE );
                        if (textView != null)
                            textView.setVisibility( View.GONE );
                    }
                    heading = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    textView =
                            (TextView) trackInfoView.findViewById( R.id.year_text );
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility( View.VISIBLE );
                        if (line != null)
                            line.setVisibility( View.VISIBLE );
                        if (textView != null) {
                            textView.setText( trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility( View.GONE );
                        if (line != null)
                            line.setVisibility( View.GONE );
                        if (textView != null)
                            textView.setVisibility( View.GONE );
                    }
                    heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( R.id.shoutcast_line );
                    textView =
                            (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility( View.VISIBLE );
                        if (line != null)
                            line.setVisibility( View.VISIBLE );
                        if (textView != null) {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility( View.GONE );
                        if (line != null)
                            line.setVisibility( View.GONE );
                        if (textView != null)
                            textView.setVisibility( View.GONE );
                    }
                    heading =
                            trackInfoView.findViewById( R.id.description_heading );
                    line =
                            trackInfoView.findViewById( R.id.description_line );
                    textView =
                            (TextView) trackInfoView.findViewById( R.id.description_text );
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility( View.VISIBLE );
                        if (line != null)
                            line.setVisibility( View.VISIBLE );
                        if (textView != null) {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );

                            // The scroll is posted so it runs after the text has been laid out,
                            // restoring the offset saved before recreation.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById( R.id.scrollview );
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo( 0, trackInfoScrollY );
                                            }
                                        });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility( View.GONE );
                        if (line != null)
                            line.setVisibility( View.GONE );
                        if (textView != null)
                            textView.setVisibility( View.GONE );
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Captured in a final local so the posted runnables below can use it after
                // trackInfoItem is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // See if the item is a stream, and retrieve the stream info
                    // if it is
                    if (item.type.isStream()) {
                        // A stream whose URL was recorded as bad is not queried again; its info is
                        // shown at once from an empty StreamInfo.
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;

                            // The listener also keeps the URL of a stream that failed.
                            StreamStatusTask.DownloadListener callback =
                                    new Radio130544DownloadListener(this, item);
                            StreamStatusTask task =
                                    new StreamStatusTask(callback);
                            pendingInfoTask = task;

                            String[] files = new String[]{item.uri};
                            task.execute(files);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }

                    // Files and assets are read for their tags: an asset through a file descriptor
                    // from the asset manager, anything else through StreamInfoTask with its URI.
                    trackInfoItem = item;
                    // The callback shows the tags of the file or asset.
                    InfoCallback callback = new Radio130544InfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask( callback);
                        pendingInfoTask = task;

                        try {
                            String filepath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder, when set and non-empty, prefixes the asset
                            // path: folder "radio" and uri "a.mp3" give "radio/a.mp3".
                            String path =
                                    folder != null && !"".equals(folder)
                                            ? folder + "/" + filepath
                                            : filepath;
                            // openFd throws IOException when the asset cannot be opened this way;
                            // the lookup is then dropped and the empty info shown instead.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            AssetFileDescriptor[] assets = new AssetFileDescriptor[]{afd};

                            task.execute(assets);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog( DIALOG_GETTING_TRACK_INFO );
                                                showTrackInfo(item, StreamInfo.empty());
                                            }
                                        });
                            }
                        }
                    } else {
                        StreamInfoTask task =
                                new StreamInfoTask(callback);
                        pendingInfoTask = task;

                        String[] files = new String[]{item.uri};
                        task.execute(files);
                    }
                }
                else if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog( DIALOG_GETTING_TRACK_INFO );
                                }
                            });
                }
                break;
        }
    }

    /**
     * Saves the lookup in progress, the bad URL, the info dialog's fields and scroll offset, the
     * refresh state and the title text, which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info shows; otherwise it is
        // not saved and onCreate falls back to 0.
        if (showingTrackInfo  &&  trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        // Marks that the instance is being retained across a configuration change; the next
        // onPause sets the flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Forgets the lookup that has finished, as showTrackInfo does, so onSaveInstanceState does not
     * save it.
     */
    void hideProgressIndicator() {
        pendingInfoTask = null;
        trackInfoItem = null;
    }

    /** The track info view shows from its top. */
    void hideQueryResults() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built afresh for the track. */
    void setButtonsForTrackInfo() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    // True if the stream's URL has not already been recorded as bad
    private boolean isNewUrl(String url) {
        // A null URL is never new.
        return url != null && !url.equals(lastBadUrl);
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by refreshList before execute; the background pass reads the activity's playlist and
         * services through it.
         */
        Radio130544 activity;

        /**
         * Walks the playlist in the background and corrects each tracked item's cache record. With
         * the audio service known it also corrects the playing states; without it only the cached
         * flags. Returns whether anything changed, and a cancel stops the loop between tracks.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                // Unmounted external storage counts as an absent file, so cached items are
                // unmarked while it is unmounted.
                boolean storageAvailable = isExternalStorageMounted();
                // Queued downloads are only queued again while online.
                boolean downloadAllowed = NetworkState.isOnline();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean playingThisPlaylist =
                            list.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, current is AudioItem.empty(); the
                    // checks below also test playingThisPlaylist, so isCurrent only matters when
                    // this playlist is the service's.
                    AudioItem current = playingThisPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = list.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked cached whose file is gone, or whose storage is
                                // unmounted, is unmarked; a DOWNLOADED record not yet marked
                                // becomes cached if its file exists and NONE otherwise. Example: a
                                // DOWNLOADED track whose file was deleted goes back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this playlist gets STREAMING, PLAYING or PAUSED
                            // from the service; a service neither playing nor paused skips it with
                            // continue, leaving its state unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are corrected, by the same
                    // rules as above.
                    int count = list.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // changed is boxed to Boolean, which onPostExecute unboxes.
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
