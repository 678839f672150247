/*
 * Runs a playlist screen for audio and radio streams. It lists the tracks in a RecyclerView, binds
 * to AudioService for playback and to AudioCacheService for downloads, and shows the playback
 * state in the title text, time text, seek bar and play/pause buttons. The playlist is built
 * straight from resource arrays, or, when it is expandable, loaded, expanded and saved by the
 * Radio144050_PlaylistManager service, which reports back through local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves the playlist, cancels the cache sync, unbinds and unregisters, so each start/stop pair
 * must stay balanced. The local playlist field is kept in step with the service's copy through
 * syncPlaylistWithService and the connection callback, while shuffle and repeat modes persist in a
 * private preferences file.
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
import android.text.format.DateUtils;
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

public class Radio144050
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * A single checker shared by every instance of this activity; isParentReachable passes it this
     * activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Builds its result from a lower-cased literal plus a suffix, so it returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio144050_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string-array resource, so they can change without code
     * changes.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Ids for the managed dialogs: DIALOG_GET_TRACK_INFO is the progress dialog shown while a
     * track's details are fetched, and DIALOG_TRACK_INFO shows the result. Both go through
     * showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Name given to every playlist this activity builds, both in expandPlaylist and in the
     * non-expandable branch of onCreate.
     */
    private static final String FULL_PLAYLIST_ID = "Radio144050/radio_playlist_40";
    /**
     * One file name is used for the load, save and expand requests, so all three work on the same
     * stored playlist.
     */
    private static final String EXPANDED_PLAYLIST_NAME = "Radio144050_playlist.json";
    /**
     * These three request codes go to requestPermissions and are also kept in pendingRequestCode;
     * onRequestPermissionsResult and saveRingtoneWithPermission map them to the RingtoneManager
     * types ringtone, notification and alarm.
     */
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult looks for it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy; most methods check it
     * for null because the bind is asynchronous.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only once the connection arrives, while serviceBindRequested turns
     * true as soon as bindService is called. Together they stop onStart from binding twice and let
     * onStop unbind even before the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set when cacheConnection connects. Callers that find it null fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoLoader cacheTask;
    /**
     * The inflated body of the track-info dialog, kept so onPrepareDialog can fill its views and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    // If you don't want certain features enabled in your Audio app,
    // change the following values to 'false':
    private boolean ringtoneAllowed = false;    // Allow setting a track as the phone ringtone
    private boolean notificationAllowed = false;// Allow setting a track as the notification sound
    private boolean alarmAllowed = false;       // Allow setting a track as the alarm sound
    private boolean shareAllowed = true;        // Allow sharing the track info
    private boolean shareMenuVisible = true;   // Show the 'Share' item in the options menu

    /**
     * The last text passed to setTrackTitle, saved across recreation and compared against the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Starts at -1; onCreate fills it from AppInfo.getAccentColor, and it is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int sourceId = -1;

    /**
     * Track-info fields written by applyTrackInfo and read by onPrepareDialog. They are saved in
     * the instance state, so the info dialog can be rebuilt after recreation without a second
     * fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. It is non-null from the context-menu choice until
     * showTrackInfo, a failed asset open or a cancel clears it, and a non-null value saved in
     * state makes onCreate reload the playlist at once.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch for track details; it is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewUrl to skip a live-stream status fetch for this url. volatile makes a write
     * from another thread visible to the main thread.
     */
    volatile String lastFailedUrl;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    boolean showingTrackInfo;
    /**
     * True only on a fresh launch that did not come from a notification; it is cleared after the
     * first autoplay decision in setupPlaylistView or onServiceConnected.
     */
    private boolean shouldAutoPlay;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no specific track
     * was requested.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-animation request made before the menu item exists; onCreateOptionsMenu
     * starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    private TextView timeView;
    private SeekBar seekBar;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;

    /**
     * The action and track chosen for a ringtone-type request, carried across the permission
     * dialog and the settings screen; -1 in either means nothing is pending. Every exit path
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * At most one sync runs: setupPlaylistView cancels the previous task before it starts a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Stores the request so onActivityResult can continue it, then asks the user before opening
     * the system screen. The positive button starts ACTION_MANAGE_WRITE_SETTINGS for a result; the
     * negative button, any other button and a cancel all drop the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings screen on this app's own
                                // entry rather than on the full list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            // The negative button shares the default branch, so any choice other
                            // than OK forgets the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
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

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so the permission counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                // The user may return from the settings screen without granting, so the permission
                // is checked again. The pending request continues to the storage-permission step
                // only when both the code and the track are still set.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        saveRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        // super runs for every request code, so the base class still sees results it started
        // itself.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied, so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to super, so a
        // later grant can't reuse a stale track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback broadcasts from AudioService once onStart registers it, and mirrors them
     * into the controls, title and time text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Without this check, state and position from another screen's playlist would
            // overwrite this screen's display.
            if (!isPlaylistActive()) {
                // Another playlist is active now; ignore messages from the AudioService.
                return;
            }

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                int extraPlayerType = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // The extra must hold one of the PlaybackState constant names: Enum.valueOf throws
                // IllegalArgumentException for any other string and NullPointerException when the
                // extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);

                switch (state) {
                    // refreshPlaybackUi updates the title and time and schedules progress updates.
                    // The blinker is stopped and the time made visible because a pause may have
                    // left it hidden mid-blink.
                    case Playing:
                        boolean playing = true;
                        refreshPlaybackUi();
                        updateControlVisibility(playing);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Passing true shows the pause button (when this playlist is the service's)
                    // during buffering, and the seek bar and time restart from zero for the new
                    // track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updateControlVisibility(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Paused shows the play button, and the blinking time text is the only other
                    // sign of a pause.
                    case Paused:
                        updateControlVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlVisibility(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text; for
                        // example, a stopped player whose title read "Song" ends with an empty
                        // title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so the list can show which track is
                // playing, paused or stopped. recyclerView is set in onCreate before any receiver
                // is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text moves even when there is no seek bar; only the bar update depends
                // on it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String val = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. While the service is
                // stopped, a real title is replaced by "" unless no_track is already shown; for
                // example, with statusText "Song" and incoming "Song", the title becomes empty.
                if (val == null || val.length() == 0) {
                    val = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        final String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            val = "";
                        }
                    }
                }
                setTrackTitle(val);

            } else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // Errors reuse the title slot; a broadcast without a message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }

            }
        }

    }

    /**
     * Builds share text from an item. Example: title "Song", album "A", artist "B", year "1999"
     * gives "Song (A, B, 1999)". Title "Song" with only artist "B" gives "Song (B)". A url is
     * appended after a space, and an item without a title yields just its url. The result goes
     * through R.string.listening_to; an item with nothing to tell gives "".
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";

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
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Only remote items get their uri appended; a local item titled "Song" with no
                // metadata stays "Song" before formatting.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;

            } else {
                // When there is no title the uri is used as it is, whether or not the item is
                // remote.
                String url = item.uri;
                if (url != null && url.length() > 0) {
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
     * Handles the storage permission in one of three ways: show an explanation and ask, ask
     * directly, or, if the permission is already granted, call setRingtone at once. The pending
     * fields are set first because onRequestPermissionsResult reads the track index from them
     * rather than from this call.
     */
    private void saveRingtoneWithPermission(final int permissionRequestCode,
                                            final int trackIndex)  {
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed; request it if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // clicked, so it is whatever request is pending at that
                                        // moment.
                                        ActivityCompat.requestPermissions(Radio144050.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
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

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode);

            }
        } else {
            // Permission has already been granted
            switch (permissionRequestCode) {
                // With the permission already held no callback follows, so the pending fields are
                // cleared right after dispatch. A code outside the three cases does nothing.
                case REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the stored playlist file, passing maxAgeMillis
     * along. onCreate passes one day, or 0 when track info was open or being fetched. The reply
     * arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144050.PlaylistManager.action.LOAD", null,
                this, Radio144050_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_NAME);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Applies the results of the PlaylistManager service's load, expand and save requests. The
     * manager hands the playlist over through the static getLoadedPlaylist rather than in the
     * broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev127586.app330167.Radio144050.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the previous local one. It is true when the service holds no
                // playlist at all, and false when the service isn't bound.
                boolean isSamePlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                // Loaded playlists start with the saved repeat mode (off when none is saved);
                // shuffle comes from getPlaybackMode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // A null hand-off means there is nothing to apply, and the current playlist and
                // view stay as they are.
                Playlist loadedPlaylist = Radio144050_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before the view is built, so the adapter receives the playlist
                    // with the service's current index and player state already copied in.
                    syncPlaylistWithService(playlist);

                    setupPlaylistView();
                    // Writes the loaded playlist back with the repeat and shuffle modes just
                    // applied, and registers it as the manager's loaded playlist.
                    savePlaylist();

                    // If the service was on the old copy, or on none, it is given the new instance
                    // so both sides share one object.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // A paused track on this playlist resumes the blinking time text, which a
                    // reload would otherwise leave steady.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev127586.app330167.Radio144050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable stored copy exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev127586.app330167.Radio144050.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Follows the loaded case, but without saving, because expandPlaylist asked the
                // manager to save after expanding, and without refreshing the controls. The
                // spinner started by expandPlaylist stops here.
                boolean isSamePlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist loadedPlaylist = Radio144050_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    setupPlaylistView();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.mivorio.dev127586.app330167.Radio144050.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.

            } else if ("com.mivorio.dev127586.app330167.Radio144050.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING stops the
                // spinner, and any other error leaves it running.
                String statusStr = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through the static setter before the service starts,
     * so the service saves this exact object; reversing the two steps could save an older one.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144050.PlaylistManager.action.SAVE", null,
                this, Radio144050_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_NAME);
        Radio144050_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registers an empty placeholder playlist carrying the name and modes with the manager, then
     * passes the ids of four parallel resource arrays (files, titles, descriptions, types) for it
     * to fill. Repeat is OFF here, but both receiver paths reapply the saved repeat mode. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144050.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio144050_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = FULL_PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio144050_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio144050_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio144050_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio144050_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio144050_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_NAME);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which saveScrollPosition uses for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the first mode found in this order: the saved preference, the local playlist, the
     * bound service, then SEQUENTIAL. For example, with nothing saved, no playlist and a service
     * in SHUFFLE, the result is SHUFFLE. A saved name must be a ShuffleMode constant, or valueOf
     * throws.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public final void onTrackClick(int playlistIndex) {
        // A negative index, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, is ignored.
        if (playlistIndex < 0) {
            return;
        }
        playTrack(playlistIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio144050");
    }

    /**
     * Each menu entry's group id encodes the action and its item id carries the track index, which
     * onContextItemSelected decodes. Track info needs a real item, the ringtone entry also needs
     * telephony, and the download entries appear only for items whose type isn't a stream.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int playlistIndex) {

        if (playlist == null || !playlist.isValidIndex(playlistIndex)) {
            return;
        }

        final AudioItem item = playlist.getItem(playlistIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, playlistIndex, Menu.NONE, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        boolean hasPhone = hasTelephony();
        if (ringtoneAllowed && hasPhone) {
            menu.add(1, playlistIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, playlistIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, playlistIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, playlistIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
        if (item != null && !item.type.isStream()) {
            menu.add(11, playlistIndex, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(12, playlistIndex, Menu.NONE, R.string.audio_context_menu_queue_download);
            menu.add(13, playlistIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(18, playlistIndex, Menu.NONE, R.string.audio_context_menu_cache_priority);
            menu.add(19, playlistIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track index travels as the menu item id; -1 marks an entry this screen didn't add,
        // which goes to super.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 check the feature flag again, then ask for write-settings access if
            // needed before moving on to the storage permission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE,
                                trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND,
                                trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND,
                                trackIndex);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = describeNowPlaying(audioItem);
                            // When the item gives no text, the share falls back to "listening to"
                            // plus the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            int errorTextRes = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorTextRes, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int errorTextRes = R.string.error_no_playlist;
                        Toast.makeText(this, errorTextRes, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item is remembered before showDialog because onPrepareDialog reads
                        // pendingTrackItem to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Download, then play. A PLAY intent for AudioService is wrapped in a PendingIntent
            // that fires once the download ends, along with a PendingIntent that reloads the
            // stored playlist. Each takes a fresh code from RequestCodes.next because
            // PendingIntent matching ignores extras, and with flags 0 an existing match would be
            // returned with its old track index.
            case 11: { // Download and play
                if (playlist != null) {
                    final AudioItem itemToDownload = playlist.getItem(trackIndex);
                    if (itemToDownload != null && itemToDownload.isDownloadable()
                            && !itemToDownload.type.isLiveStream()) {

                        final int playItemRequestCode = RequestCodes.next();
                        final Playlist finalPlaylist = playlist;
                        final String finalTitle = itemToDownload.title;
                        final Intent playItemIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY",
                                null, this, AudioService.class);
                        playItemIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
                        playItemIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (finalPlaylist != null) {
                            playItemIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID",
                                    finalPlaylist.id);
                        }
                        playItemIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio144050_PlaylistManager.getActionPrefix());

                        if (finalTitle != null && !finalTitle.isEmpty()) {
                            playItemIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", finalTitle);
                        }

                        final Intent loadIntent = Radio144050_PlaylistManager
                                .createLoadIntent(this, EXPANDED_PLAYLIST_NAME);
                        playItemIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));


                        PendingIntent postDownloadIntent = PendingIntent.getService(this,
                                playItemRequestCode, playItemIntent, 0);
                        if (postDownloadIntent != null) {
                            // A bound cache service is called directly. Otherwise
                            // AudioCacheService is started with an intent carrying the same uri
                            // and follow-up PendingIntent, with autoplay set.
                            if (cacheService != null) {
                                cacheService.download(itemToDownload.uri, false,
                                        true, postDownloadIntent);
                            } else {
                                final Intent intentToDownload = new Intent(
                                        "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intentToDownload.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
                                        itemToDownload.uri);
                                intentToDownload.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                intentToDownload.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT",
                                        postDownloadIntent);
                                startService(intentToDownload);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio144050");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Queues a download with no playback afterwards, falling back to an intent with
            // AUTOPLAY false when the cache service isn't bound.
            case 12: { // Queue download
                if (playlist != null) {
                    final AudioItem itemToDownload = playlist.getItem(trackIndex);
                    if (itemToDownload != null && itemToDownload.isDownloadable()
                            && !itemToDownload.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.queueDownload(itemToDownload.uri);

                        } else {
                            final Intent intent = new Intent(
                                    "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", itemToDownload.uri);
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: { // Cancel download
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // here.
                if (playlist != null && cacheService != null) {
                    AudioItem itemToCancel = playlist.getItem(trackIndex);
                    if (itemToCancel != null) {
                        cacheService.cancelDownload(itemToCancel.uri);
                    }
                }
                break;
            }

            case 14: // Start playing
            case 15: // Restart playing
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio144050");
                break;

            case 16: { // Pause
                // Pause and stop act only when this track is the current one in the service's
                // playlist, so they can't halt a different track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent pauseItem = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseItem);
                }
                break;
            }

            case 17: { // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent stopItem = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopItem);
                }
                break;
            }

            case 18: { // Clear from cache
                // If the track is the service's current one, playback stops before its cache
                // priority drops to 0. The rows are redrawn only when a priority was actually
                // changed.
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(trackIndex), 0);
                        }
                        cleared = true;

                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(trackIndex), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: { // Delete cached file
                // Deletes the cached copy directly through a bound cache service, or by a DELETE
                // intent otherwise.
                if (playlist != null) {
                    final AudioItem itemToDelete = playlist.getItem(trackIndex);
                    if (itemToDelete != null) {
                        if (cacheService != null) {
                            cacheService.delete(itemToDelete.uri);
                        } else {
                            final Intent intent = new Intent(
                                    "com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", itemToDelete.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Any handled group, including one whose flag was off, consumes the selection.
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the controls and list, restores saved state, works out the autoplay intent, then
     * either asks the manager for the playlist or builds it at once from resources, and finally
     * loads ads and tints the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio144050_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is swapped for the radio_controls layout. With NO_ID the inflated root
            // keeps the id from its own layout instead of taking one from the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub has been inflated, so views in the
        // inflated controls can be found.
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

        // The recycler must exist in audio_main, because later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppInfo.getAccentColor(this);
        }

        boolean restoredToPlayingState = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was running, which forces an immediate
            // reload further down.
            restoredToPlayingState = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText, so this only puts the restored text back into
            // the view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            // A recreated activity has already played the requested track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            // A launch from a notification shows the screen without starting playback.
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a first launch from the launcher gives true, while recreation after
        // rotation or a launch from a notification gives false.
        shouldAutoPlay = savedInstanceState == null && ! launchedFromNotification;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so a second request isn't sent.
        if (!Radio144050_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio144050_track_types,
                    R.array.Radio144050_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                // Reload right away when track info is shown or was being fetched.
                if (showingTrackInfo || restoredToPlayingState) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);

            } else {
                // A playlist that isn't expandable is built at once from the four resource arrays,
                // and no manager round trip or refresh item is involved.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = FULL_PLAYLIST_ID;
                final Playlist.PlaylistExpander resourceExpander = expander
                        .addTracks(this, R.array.Radio144050_track_files,
                                R.array.Radio144050_track_titles, R.array.Radio144050_track_descriptions,
                                R.array.Radio144050_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                setupPlaylistView();
            }
        } else {
            // A recreated activity already restored these flags from the bundle, so they are only
            // worked out again on a fresh create.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio144050_track_types,
                        R.array.Radio144050_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the spinner for an expansion that outlived the previous activity instance.
            if (Radio144050_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColor to take the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * May be called off the main thread by the fetch listeners, so the state is cleared at once
     * and the dialog work is posted to the main-thread handler. The progress dialog is removed
     * before the info dialog is shown, and the scroll offset is reset so new details start at the
     * top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    applyTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                } // run
            }); // post
        }
    }

    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastInfo;
        // StreamInfo.empty() is compared by identity as the "no data" marker. With data, a station
        // item "Station" and song "Tune" give a title of "Station", two line separators, then
        // "Tune". A blank song title leaves just the item title.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                    : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners),
                            Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for every
        // fetched item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A managed dialog is created once per id and reused until removeDialog discards it;
     * onPrepareDialog runs before each showing and fills in the content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag, so the dialog isn't treated
                                // as open when state is saved.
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
            case DIALOG_GET_TRACK_INFO: {
                final ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog only while showingTrackInfo is set. Each of the artist, album,
        // year, stream-status and description sections, with its heading and divider, is shown
        // only when its text isn't empty, and a missing title shows track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String val = trackInfoTitle;
                    if (val == null || val.length() == 0) {
                        val = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(val);
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String val = trackInfoArtist;
                if (val == null || val.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(val);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                val = trackInfoAlbum;
                if (val == null || val.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(val);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                val = trackInfoYear;
                if (val == null || val.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(val);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                val = trackInfoShoutcast;
                if (val == null || val.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(val);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                val = trackInfoDescription;
                if (val == null || val.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(val);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would clamp the saved offset to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }

        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Each showing of the progress dialog starts a fetch. A live stream gets a
            // StreamStatusTask unless its url is lastFailedUrl, in which case empty info is shown
            // at once; an asset gets an AssetInfoTask on an opened file descriptor; anything else
            // gets a StreamInfoTask on its uri.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingTrackItem = item;
                        StreamStatusTask task = new StreamStatusTask(new Radio144050TrackResolveListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingTrackItem = item;
                InfoCallback callback = new Radio144050TrackInfoListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String path = item.uri;
                        // The playlist folder is prefixed to asset paths; for example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3", while an empty folder leaves
                        // the uri as it is.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;

                    } catch (IOException x) {
                        // If the asset can't be opened, the fetch state is cleared and the dialog
                        // removal is posted rather than done here, inside onPrepareDialog.
                        x.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // No pending item, as after recreation without a fetch, means the dialog is dismissed
            // at once.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }); // post
            }
        }
    }

    private boolean isNewUrl(String url) {
        // A null url is never new, so no status fetch starts for it.
        return url != null
                && !url.equals(lastFailedUrl);
    }

    /**
     * Play gives the service this playlist and plays its current index, or 0 without a playlist.
     * Previous and next go through the service when it owns this playlist, and otherwise only move
     * the local index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent playItem = new Intent(audioService.getPlayAction(), null,
                        Radio144050.this, audioService.getClass());
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playItem.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
                playItem.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                startService(playItem);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio144050");
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent pauseItem = new Intent(audioService.getPauseAction(), null,
                        Radio144050.this, audioService.getClass());
                startService(pauseItem);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent stopItem = new Intent(audioService.getStopAction(), null,
                        Radio144050.this, audioService.getClass());
                startService(stopItem);
            }

        } else if (viewId == R.id.prev) {
            if (isPlaylistActive()) {
                // isPlaylistActive has already proved audioService is non-null on this branch.
                final Intent previousItem = new Intent(audioService.getRewindAction(), null,
                        Radio144050.this, audioService.getClass());
                startService(previousItem);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                final Intent nextItem = new Intent(audioService.getSkipAction(), null,
                        Radio144050.this, audioService.getClass());
                startService(nextItem);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
                default:
                    break;
            }

        }
    }

    /**
     * True only when the bound service's playlist is the same playlist as this screen's.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The mode is set on both the local and the service copies, which may be one object, and then
     * saved under PLAYLIST_MODE, the first place getPlaybackMode looks. commit writes
     * synchronously. A null or empty message, as from the options menu, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist()
                : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved REPEAT_MODE is what PlaylistManagerReceiver applies to each playlist loaded or
     * expanded later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * Brings a freshly loaded playlist in line with the service before handing it over. If the
     * service has an equivalent but different playlist, the service's current track carries over:
     * first by the service's index if it still points at the playing item, then by searching for
     * the item, then by its uri. An unrelated service playlist is left alone. At the receiver call
     * sites the field has just been set to the argument, so both refer to the same object.
     */
    private void syncPlaylistWithService(Playlist playlist) {

        if (audioService == null || playlist == null) {
            return;
        }

        final Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.prepare();

            if (!audioServicePlaylist.matches((Object) this.playlist)) {
                if (!audioServicePlaylist.isSameAs(playlist)) {
                    return;
                }
                // AudioService has an equivalent playlist; carry over its current track.
                int serviceIndex = audioServicePlaylist.getCurrentIndex();
                // For example, if the service index is 3 but the playing item now sits at 5 in the
                // loaded list, the index found by search (5) is used. If nothing is found, -1
                // fails isValidIndex and the index stays as it is.
                if (serviceIndex == -1
                        || !AudioItem.areSame(audioServicePlaylist.getItem(serviceIndex),
                        audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        serviceIndex = playlist.indexOf(current);
                        if (serviceIndex == -1) {
                            serviceIndex = playlist.indexOfUri(current.uri);
                        }
                    } else {
                        serviceIndex = -1;
                    }
                }
                if (playlist.isValidIndex(serviceIndex)) {
                    playlist.setCurrentIndex(serviceIndex);
                }
            }

            // The player state is copied for both matching cases so saveScrollPosition stores the
            // service's state.
            playlist.playerState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    /**
     * A single Toast is reused, so quick toggles replace the text instead of queueing separate
     * toasts.
     */
    private void showToast(String message) {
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

    private Toast toast = null;

    /**
     * timeView is looked up lazily; onStop clears the title and seek-bar references but keeps this
     * one.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Placeholder colours until applyThemeColor assigns real ones during onCreate or when the
     * toolbar swatch is ready.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * -1 takes the text colour of the toolbar theme, provided a theme attribute resolves;
     * otherwise the given colour is used. The chosen colour then tints the play, pause and stop
     * icons and the title and time text.
     */
    private void applyThemeColor(int newAccentColor) {
        if (newAccentColor == -1) {
           int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                Context themeId = ThemeUtils.getThemedContext(this, themeAttrId);
                accentColor = ThemeUtils.getTextColor(themeId);
            }

        } else {
            accentColor = newAccentColor;
        }

        secondaryColor = accentColor;
        int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttrId != 0) {
            Context themeId = ThemeUtils.getThemedContext(this, themeAttrId);
            secondaryColor = ThemeUtils.getAccentColor(themeId, accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary colour of -1 leaves the controls' background alone; the accent colour, even
        // -1, still goes on to applyThemeColor.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout vg = (LinearLayout) findViewById(R.id.music_controls);
            if (vg != null) {
                vg.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when no view exists yet, so the text is still saved and
        // restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updateControlVisibility(boolean playing) {
        // The pause button appears only while playing on this screen's playlist. For example, if
        // the service is playing another screen's playlist, the play button stays visible.
        boolean haveTrack = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (haveTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (haveTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The local current index moves first. Playback starts only when the adapter has an item at
     * that index and the service is bound. The cached title view is cleared so refreshPlaybackUi
     * takes the title from the service, and an unbound service is bound with the same play intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio144050.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables update views on that
     * thread.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;

    // Toggles the time display on each tick to make it blink.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Until the time text has been looked up there is nothing to blink, and the visible
            // flag doesn't flip.
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the current position and posts itself again after 1000 ms only while the service is
     * playing. A position of -1 shows "0:00". It posts on the seek bar when there is one, and
     * otherwise on the time text.
     */
    private Runnable progressUpdater = new Runnable() {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The list position and the current track are written to the activity's preferences on
        // every pause.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while the dialog is open;
        // otherwise the stored value is left out and onCreate falls back to 0.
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
        // The activity's onCreate already restored state for the track info.
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        // Records the configuration change; onPause sets the flag back to false.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch with interruption and dropping the item keep a late result from
        // driving dialogs on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Brings the cache service's records into line with the files on storage and with the current
     * playback state, off the main thread, and reports whether anything changed. host must be set
     * before execute, as setupPlaylistView does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio144050 host;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // One copy of each field the main thread replaces or nulls, read once here.
            final Playlist playlist = host.playlist;
            final AudioService audioService = host.audioService;
            boolean updated = false;

            if (playlist != null && host.cacheService != null) {
                // An unmounted storage makes every file count as not cached, so cached flags are
                // cleared.
                boolean storage = isExternalStorageMounted();
                boolean online = NetworkState.isOnline();
                if (audioService != null) {
                    boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used so that
                    // no item here counts as current.
                    final AudioItem currentItem = sameAsService
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    // The cancellation check on each pass lets a newer sync or onStop end this
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean current = item.isSameAs(currentItem);
                        if (host.cacheService.contains(url)) {
                            CacheItem cachedItem = host.cacheService.getCacheItem(url);
                            // A record flagged cached whose file is gone loses the flag. A
                            // DOWNLOADED record without the flag gains it if the file exists, and
                            // otherwise drops back to NONE.
                            if (cachedItem.cached) {
                                boolean cached = storage && host.isCached(cachedItem.fileName);
                                if (!cached) {
                                    host.cacheService.setCached(url, false);
                                    updated = true;
                                }

                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = storage && host.isCached(cachedItem.fileName);
                                if (cached) {
                                    host.cacheService.setCached(url, true);
                                } else {
                                    host.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            final CacheItem.CacheState state = cachedItem.state;
                            // Queued items are queued again while online, if they are downloadable
                            // non-live items. Items marked PLAYING or STREAMING that aren't the
                            // service's current track are set to STOPPED.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    host.cacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!sameAsService || !current)) {
                                host.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track takes STREAMING or PLAYING from the service while
                        // playing, or PAUSED; a stopped service leaves its state as it is.
                        if (sameAsService && current) {
                            CacheItem.CacheState newState;
                            if (audioService.isPlaying()) {
                                newState = audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            host.cacheService.setState(url, newState);
                            updated = true;
                        }
                    }

                } else {
                    // Without a bound audio service only the file checks run, and no playback
                    // states change.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (host.cacheService.contains(url)) {
                            CacheItem cachedItem = host.cacheService.getCacheItem(url);
                            if (cachedItem.cached) {
                                boolean cached = storage && host.isCached(cachedItem.fileName);
                                if (!cached) {
                                    host.cacheService.setCached(url, false);
                                    updated = true;
                                }

                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = storage && host.isCached(cachedItem.fileName);
                                if (cached) {
                                    host.cacheService.setCached(url, true);
                                } else {
                                    host.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                // There's nothing we can do, since there's no cache service.
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // Runs on the main thread, and the rows are redrawn only when the sync finished and
            // changed something.
            if (!isCancelled() && updated && host.recyclerView != null) {
                final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio and cache services are bound together under one guard, so the cache is bound
        // only when this call binds the audio service; onStop relies on this pairing when it
        // unbinds.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if onStop has cleared it, which keeps registrations
        // from piling up across start/stop cycles.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev127586.app330167.Radio144050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio144050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio144050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio144050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio144050.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls from a service that is still bound; on a first start the
        // connection callback does it instead.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, the manager's stored status decides what happens: EXPANDED
        // starts a new expansion, SAVED reloads the file with a one-day limit, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio144050_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager isn't already saving or expanding.
        if (playlistExpandable && !Radio144050_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flag is captured before the audio unbind resets it, so the cache unbind can still
        // see that a bind was requested.
        final boolean bindWasRequested = serviceBindRequested;
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || bindWasRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // The progress updates and the blink stop here; onStart and the service connection
        // start them again.
        if (timeView != null) {
            // Progress updates and blinking stop while the screen is hidden; onStart and the
            // service connection start them again.
            timeView.removeCallbacks(progressUpdater);
        }
        blinker.stop();

        // These view references are cleared so they are looked up afresh after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon when the share option is on,
        // and removed otherwise.
        if (shareMenuVisible) {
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

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retVal = true;
        switch (item.getItemId()) {
            // Repeat items need a playlist; without one they fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items set the mode and still return false, so super also receives
                // them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Prefers the service's track title, then appends the uri for a remote item; for
            // example, "Song" on a remote item gives the formatted "listening to Song" followed by
            // a space and the uri. Without a service track, the local current item goes through
            // describeNowPlaying, and an empty result falls back to the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeNowPlaying(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopItem = new Intent(audioService.getStopAction(), null,
                            Radio144050.this, audioService.getClass());
                    startService(stopItem);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so setupPlaylistView can restore it after the
                // expansion replaces the list.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio144050");
                break;
            default:
                retVal = false;
                break;
        }   // switch
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isCached(String url) {
        // Checks that a file exists at the path the cache service gives for the url; it is false
        // when the service is unbound or the url is null or empty.
        return cacheService != null
                && url != null && url.length() > 0
                && (new File(cacheService.getFilePath(url))).exists();
    }

    /**
     * Creates the adapter once and later only swaps its playlist. It then restores the scroll
     * position, restarts the cache sync and decides autoplay. With no bound service, autoplay
     * waits for onServiceConnected.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio144050);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.host = this;
        cacheSyncTask.execute();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // "&&" binds tighter than "||", so this reads as isStopped() || (isPaused() &&
                // !sameAsService). A stopped service always autoplays, while a paused one does so
                // only when it holds some other playlist.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is tried once; clearing it keeps a later reload from
                // starting it again.
                autoPlayTrack = -1;

            } else {
                if (!shouldAutoPlay) {
                    // shouldAutoPlay is already false when this returns.
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            // Cleared so that later rebuilds, such as after an expansion, don't restart playback.
            shouldAutoPlay = false;
        }
    }

    /**
     * Before the menu exists there is no item to animate, so the request is recorded for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared too, so a menu created later doesn't start a spinner for
     * work that has already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the track title, time display and play/pause buttons from the AudioService state,
     * and schedules progress updates while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when no view is cached; playTrack
                // clears the reference to force this.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeView != null) {
                    // Removing before posting keeps a single pending updater, so repeated
                    // refreshes don't speed up the ticks.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index and a non-live item, and
     * requires telephony for the ringtone type. It then hands the item, the playlist folder and
     * the type to SetRingtoneService, whose outcome comes back as a local broadcast.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);

                } else {
                    int errorTextRes = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorTextRes, Toast.LENGTH_LONG).show();
                }
            } else {
                int errorTextRes = R.string.error_no_playlist;
                Toast.makeText(this, errorTextRes, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelRes);
    }

    void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1), as for an empty or unlaid list, is stored as 0 so restoring
            // scrolls to the top.
            int fullyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (fullyVisiblePosition == RecyclerView.NO_POSITION) {
                fullyVisiblePosition = 0;
            }
            SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
            if (audioPrefs != null) {
                SharedPreferences.Editor editor = audioPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", fullyVisiblePosition);
                    if (playlist != null) {
                        // The player state name and current index are stored next to the list
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // Without a saved value the list scrolls to position 0.
        SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
        if (audioPrefs != null) {
            int scrollY = audioPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollY);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * OK and Cancel share one listener, which switches on the button id; back or a touch outside
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Receives the AudioService through binder.serviceRef. The callback refreshes the controls,
     * resumes blinking for a paused track, reconciles the two playlists and then makes the pending
     * autoplay decision.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Sync the AudioService with the local playlist
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // The service has no tracks; give it this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    // The service already has this playlist; use its copy.
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // As in setupPlaylistView, autoplay starts only when the service is stopped, or
                // paused on another playlist.
                boolean idle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // A requested track or the first track plays only when the service is idle for
                // this screen; both autoplay flags are cleared after this one decision.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (idle) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService and at once sets its index file and this screen's cache file,
     * before any download call reaches it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setIndexFile("audio_cache.dat");
            cacheService.setCacheFile("Radio144050_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheTask = null;
        }
    };
}
