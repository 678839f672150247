/*
 * Shows a list of radio tracks and drives playback through a bound AudioService, with
 * AudioCacheService handling downloads and a playlist manager service loading, expanding and
 * saving the list as JSON. onCreate either builds the playlist from resource arrays at once or
 * asks the manager to load it; the manager's broadcasts then install the result through
 * updateServicePlaylist and refreshList. Broadcasts from AudioService update the title, play time,
 * seek bar and play/pause buttons. Binding and receiver registration happen in onStart and are
 * undone in onStop, so audioService, cacheService and the receivers can be null at many points and
 * most paths check first. Context menus on tracks open info dialogs, share text, cache actions and
 * ringtone setting behind permission checks, and CacheSyncTask reconciles cache entries in the
 * background after each list refresh.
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
 * The activity is its own click, track-click and context-menu listener, which is why refreshList
 * builds the adapter with this passed three times.
 */
public class Radio53454 extends MivorioActivity
                    implements View.OnClickListener,
                            PlaylistAdapter.TrackClickListener,
                            PlaylistAdapter.ContextMenuListener {
    private static boolean s_enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it with the fixed name
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Broadcast receivers for Service broadcast messages
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart for the two SetRingtoneService actions and removed again in onStop,
     * like the other two receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * Mirrors the audio service's broadcasts into the controls, but only while the service holds
     * this screen's playlist, so news about another playlist leaves the title, time and buttons
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String srlt = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // The STATE extra must be one of the PlaybackState names: valueOf throws
                // IllegalArgumentException for any other name and NullPointerException when the
                // extra is missing.
                switch (AudioService.PlaybackState.valueOf(srlt)) {
                    // A new track is starting: show its now-playing text, switch to the pause
                    // button, stop any pause blink so the time stays visible, and reset both seek
                    // bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again here before
                        // it is reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared only when it still shows something other than the
                        // no-track text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // updateNowPlaying also restarts the one-second progressUpdater; the
                        // blinker is stopped so a resumed track shows a steady time instead of a
                        // flashing one.
                        updateNowPlaying();
                        updateControls(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinker, which toggles the
                        // time view's visibility on each tick.
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The adapter is redrawn after every state change so each row can show the new
                // play state; onCreate sets recyclerView before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0; the time text is updated whether or
                // not a seek bar exists, only the seek bar update depends on it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string; otherwise, if the service
                // is stopped while a real title is still shown, the text is replaced by an empty
                // string so the stale title disappears.
                if (npText == null || npText.length() == 0)
                    npText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    npText = ""; // We're stopped and there's currently a text -- clear it out
                setTrackTitle(npText);
            } else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles results from the playlist manager: LOADED and EXPANDED install the manager's current
     * playlist here and in the service, NOT_LOADED asks for a fresh expand, and an ERROR with
     * status ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // On every load, repeat comes from the saved REPEAT_MODE (OFF when none is saved) and
            // shuffle from getPlaylistMode before the list is used.
            if ("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Don't overwrite a different playlist that the service is playing
                boolean allowUpdate = true;
                // allowUpdate is computed against the old playlist, before it is replaced below,
                // so the service is handed the new list only when it is connected and either holds
                // no playlist or the same one this screen held.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                    allowUpdate = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // See if the Playlist Manager loaded a playlist for us
                Playlist newList = Radio53454_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current list, the service and the
                // display untouched.
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist runs before refreshList so the new list already
                    // carries the service's current index and player state when the adapter
                    // redraws.
                    updateServicePlaylist(playlist);
                    refreshList();

                    // The loaded list is saved right away so the repeat and shuffle modes just
                    // applied are stored with it.
                    savePlaylist();

                    if (allowUpdate) {
                        audioService.setPlaylist(playlist);
                        // Every place that hands a playlist to the service also sets playerType to
                        // 3, the same value sent as the PLAYER_TYPE extra in onStart and onClick.
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // If the player is paused, show a blinking play time
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There was no playlist or it was out of date -- request an expand
                refreshPlaylist();
            } else if ("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same checks and installation as the LOADED branch, but no save here because
                // refreshPlaylist sends SAVE_AFTER_EXPANDING true; the spinner stops whether or
                // not a list arrived.
                boolean allowUpdate = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                    allowUpdate = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio53454_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();

                    if (allowUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No-op
            } else if ("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status has an effect; a missing STATUS extra is
                // ignored, while a name that is not a PlaylistStatus makes valueOf throw.
                String savedStatus = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (savedStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(savedStatus);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Variables used by audio options
    private AudioService audioService;
    /**
     * serviceBinding is set whenever bindService is requested and cleared only in onStop; together
     * with serviceBound it keeps onStart from binding twice and tells onStop whether unbindService
     * is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TrackInfoLoader cacheObserver;
    /**
     * The list this screen shows; onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, so later changes then act on the service's
     * copy.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle; kept so it survives recreation and so comparisons with
     * the no-track string don't need the view.
     */
    private String statusText;
    /**
     * The running info fetch, if any; the progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo and clearTrackInfo drop it when a fetch ends.
     */
    TrackInfoTask metadataTask;
    private boolean retainingInstance;
    /**
     * Overwritten by applyToolbarTheme, which onCreate calls with -1 so the theme decides the
     * color.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int swatchColor;
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread and may touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * -1 marks the accent as not yet read; onCreate fills it from AppInfo.
     */
    int accentColor = -1;

    // Variables for a "contents" RecyclerView
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshNeeded decides whether the options menu keeps its refresh item, and progressPending
     * records that a spinner was asked for before that item existed; all three flags are saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean progressPending;
    private MenuItem refreshItem;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;

    /**
     * Hold a ringtone request (type 1 to 3 and the track index) across a permission dialog or a
     * trip to system settings; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // reconnect to our service
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Initialize the service's playlist if it's empty, or pick up the service's copy
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list that is non-empty but a different playlist is left alone, and
                // this screen keeps showing its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Initialize the service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // See if there's a track to play.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A track chosen through the AutoPlayTrack extra wins over plain autoPlay; both
                // flags are cleared so a later reconnect does not play again. Example:
                // AutoPlayTrack 2 with the service stopped plays index 2, while autoPlay alone
                // plays index 0.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Content of the track info dialog: onPrepareDialog reads these fields and onSaveInstanceState
     * stores them so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * While non-null, preparing the progress dialog starts a fetch for this item; it is saved as a
     * Parcelable so a recreated activity resumes the fetch.
     */
    AudioItem gettingTrackInfoItem;
    private View trackInfoView;

    // savedInstanceState variables
    int trackInfoScrollY;

    /**
     * The cache service is given its index and cache file names each time it connects, before
     * CacheSyncTask or a menu action can use it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setIndexFile("audio_cache.dat");
            cacheService.setCacheFile("Radio53454_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Builds the now-playing text used for sharing. Example: title "Song", album "A", no artist,
     * year "1999" gives "Song (A, 1999)"; a remote item then adds a space and its uri. With no
     * title the uri alone is used, and a null item or empty title and uri give an empty string.
     */
    private String buildNowPlaying(AudioItem item) {
        String retval = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    retval = item.uri;
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean album_empty = album == null || album.length() <= 0;
                boolean artist_empty = artist == null || artist.length() <= 0;
                boolean year_empty = year == null || year.length() <= 0;
                retval = title;
                // The parenthesis appears only when at least one of album, artist and year is
                // non-empty, and commas go only between parts that are present.
                if (!album_empty || !artist_empty || !year_empty) {
                    retval = title + " (";
                    if (!album_empty) {
                        retval += album;
                        if (!artist_empty)
                            retval += ", " + artist;
                        if (!year_empty)
                            retval += ", " + year;
                    } else if (!artist_empty) {
                        retval += artist;
                        if (!year_empty)
                            retval += ", " + year;
                    } else if (!year_empty)
                        retval += year;
                    retval += ")";
                }
                if (item.isRemote()) {
                    // Append the shoutcast uri
                    if (retval.length() > 0)
                        retval += " ";
                    retval += item.uri;
                }
            }
        }
        // A non-empty result goes through the listening_to format; an empty one stays empty.
        if (retval.length() > 0)
            retval = getString(R.string.listening_to, retval);
        return retval;
    }

    /**
     * Types 1, 2 and 3 mean ringtone, notification and alarm; the type also serves as the
     * permission request code, so onRequestPermissionsResult can tell which sound to set.
     */
    private void setWithPermission(int type, int trackIndex) {
        // See if we can write to the storage device, making another request if necessary.
        // If we can write, grab the current item and update
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Radio53454.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: set the sound at once. An unknown type sets nothing but
            // still clears the pending state.
            switch (type) {
                case 1: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingPermissionType = pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from setWithPermission, and the track comes from
        // pendingPermissionTrack stored before the request; an empty grantResults array counts as
        // denied, and the pending state is cleared in every case.
        switch (requestCode) {
            case 1: { // Setting ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: { // Setting notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: { // Setting alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                // Unexpected request code
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON, allowing a stored copy up to
     * maxAgeMillis old; the receiver's LOADED and NOT_LOADED branches are where the outcome is
     * picked up.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.action.LOAD", null,
                this, Radio53454_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio53454_playlist.json");
        loadIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Ends an info fetch: the fetch state is cleared at once, and on the main thread the progress
     * dialog is removed and the info dialog shown with fresh contents.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastDescr;
                    // StreamInfo.empty() is the no-info marker and is compared by identity. In that
                    // case only the title is shown, with no stream section.
                    if (info == null || info == StreamInfo.empty()) {
                        trackTitle = item.title;
                        shoutcastDescr = "";
                    } else {
                        // The item title and the song title are separated by a blank line, made of
                        // two platform line separators; an empty song title leaves the item title
                        // alone.
                        String crlf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackTitle = item.title + crlf + crlf + info.getSongTitle();
                        else
                            trackTitle = item.title;
                        // A non-zero info.status reads as online; the listener counts and bitrate
                        // are formatted into string resources, one per line.
                        shoutcastDescr =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + crlf
                                        + getString(R.string.metadata_current_listeners, info.currentListeners,
                                                info.uniqueListeners)
                                        + crlf
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + crlf
                                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + crlf
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackShoutcast = shoutcastDescr;
                    // Artist, album and year are cleared so leftovers from an earlier item don't
                    // show; onPrepareDialog hides any empty section.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0; // Start at top for the new info
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * A stream URL recorded as failing; onPrepareDialog shows empty info for a live stream whose
     * uri equals it instead of starting a StreamStatusTask. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadUrl;

    // Called by the track info callback (Radio53454InfoCallback) as it shows the tags: the fetch is over.
    void clearTrackInfo() {
        metadataTask = null;
        gettingTrackInfoItem = null;
    }

    // The new info shows from its top.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // The panel is the info dialog, which showDialog fills.
    void showTrackInfoPanel() {
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * pressed true shows pause and hides play, but only while the service holds this playlist;
     * otherwise play shows and pause hides. The buttons are looked up lazily because they come
     * from the inflated ViewStub.
     */
    private void updateControls(boolean pressed) {
        boolean playable = pressed ? isPlayingThisPlaylist() : false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playable)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playable)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null url that differs from lastBadUrl; with lastBadUrl null every non-null
     * url counts as new, and a null url never does.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Stores the request, then after the user agrees opens the system write-settings screen for
     * this package; onActivityResult with request code 50 retries it through setWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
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
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = pendingPermissionTrack = -1;
                    }
                });
    }

    // Returning from the system settings to enable Write Settings for ringtones, etc.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The retry happens only when both pending fields are set; after it,
                // setWithPermission may still ask for the storage permission.
                if (canWriteSettings()) {
                    // We're good -- if we have a pending operation, try it now
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                        setWithPermission(pendingPermissionType, pendingPermissionTrack);
                } else {
                    // No WRITE_SETTINGS permission, don't retry
                    pendingPermissionType = pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The time view is looked up lazily; when the layout has no such view the call does nothing.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * A value of -1 means take the text color from the toolbar theme; if that theme attribute is
     * unset the stored toolbarColor stays as it was. The accent starts as toolbarColor and is
     * refined from the theme when there is one, then the play, pause and stop icons and the title
     * and time text are tinted.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            // If there's a themed toolbar, take the color from its style
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.toolbarColor = toolbarColor;
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        this.toolbarAccentColor = this.toolbarColor;

        // If there's a themed toolbar, derive the secondary color from its style
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarColor);
        }

        ImageView category = (ImageView)findViewById(R.id.play);
        if (category != null) {
            category.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        category = (ImageView)findViewById(R.id.pause);
        if (category != null) {
            category.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
        category = (ImageView)findViewById(R.id.stop);
        if (category != null) {
            category.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in turn: storage mounted, a playlist, a valid index with an item, not a live stream
     * and, for ringtones only, a phone radio; the first failure shows a long toast. Otherwise
     * SetRingtoneService receives the item, the playlist's folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    // If the track is an internet stream, no dice.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText even when the view can't be found, so it is still saved with
     * the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Moves the playlist's current index first so the list handed to the service already points at
     * index. The item is read from the adapter, so nothing is sent when no adapter is set or the
     * service is not connected. If the service is not bound yet, it is bound with the same play
     * intent and onServiceConnected updates the display; otherwise updateNowPlaying does it now.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null; // Look the title view up again on the next update

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException, so
     * callers pass only those.
     */
    private String ringtoneTypeName(int type) {
        int res = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(res);
    }

    /**
     * Set in onCreate and consumed by refreshList or onServiceConnected, whichever first has both
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlay;

    // Analytics
    private static String getAnalyticsEvent() {
        // Always returns "radio_event", the lower-cased name plus "_event".
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    // MivorioActivity implementation
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        String appName = "material";
        return parentChecker.isReachable(this, appName);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53454_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Radio";
        return type;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Attach the playlist to the list, then start any pending auto-play
    void refreshList() {
        // Returns quietly before onCreate has created the list view.
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this as all three listeners; later calls only
        // swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53454);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls to the row saved by saveListPosition, or row 0 when none was saved.
        restoreListPosition();

        // The earlier sync is canceled and replaced so only the newest run, against the new list,
        // redraws the rows.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();

        // With no playlist or no service the flags stay set so onServiceConnected can still
        // auto-play. autoPlayTrack is cleared whether or not it played, autoPlay only after a play
        // attempt, and when neither is set the method returns early.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else
                return;
            autoPlay = false;
        }
    }

    /**
     * Shared file holding REPEAT_MODE and PLAYLIST_MODE; the list position is kept in the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Order matters: the controls are inflated from the stub before the buttons are looked up,
     * recyclerView and layoutManager exist before any refreshList, and saved state is read before
     * choosing how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio53454_activity_title);

        // Inflate the audio controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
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

        // Specify how to layout the list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        // Restore saved instance info
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog or a fetch in progress before recreation marks track info as
            // pending, which later makes the playlist load skip the cached copy.
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                trackInfoPending = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if we've been directed to a particular track
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a rotation does not start the same
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playing on a fresh start that didn't come from the notification
        autoPlay = savedInstanceState == null && !fromNotification;

        // If the manager is idle, start a load (expandable lists) or build the list now; if it is
        // already loading or expanding, the result will come by broadcast and only the flags and
        // spinner are set here.
        if (!Radio53454_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53454_track_types,
                    R.array.Radio53454_track_files);

            if (playlistExpandable) {
                // Load without a cached copy if track info is being shown or fetched
                refreshNeeded = true;
                // Example: with no info dialog shown or pending the load accepts a copy up to
                // 86400000 ms old, one day; otherwise the age limit is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A list that cannot be expanded is built directly from the resource arrays, with
                // repeat off and the saved shuffle mode, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio53454/radio_playlist_51";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio53454_track_files,
                        R.array.Radio53454_track_titles,
                        R.array.Radio53454_track_descriptions, R.array.Radio53454_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Set up for getting the expanded result
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio53454_track_types,
                        R.array.Radio53454_track_files);
            }
            if (Radio53454_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Kept for later comparison; getDefaultDisplay can return null, in which case lastRotation
        // stays -1.
        if (display != null)
            lastRotation = display.getRotation();

        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are created once here and filled in onPrepareDialog; both ways of closing
     * the info dialog clear showingTrackInfo so onPrepareDialog and onSaveInstanceState then treat
     * it as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                return dlg;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                // Back on the progress dialog cancels the running fetch, forgets its item and
                // removes the dialog; with no task running the cancel does nothing more.
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dlg = pdlg;
                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Each of artist, album, year, stream and description has a heading, a line and a text view,
     * shown only when its string is non-empty and hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    String title = trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title);
                    view.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the description is laid out, so the ScrollView
                            // has content to scroll to trackInfoScrollY, the offset saved before
                            // recreation or 0 for new info.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

            }
            break;
        case DIALOG_GETTING_TRACK_INFO: {
            // This runs every time the dialog is shown, including when it is restored after
            // recreation with gettingTrackInfoItem from the saved state. There are three paths:
            // live streams use StreamStatusTask unless the stream is already known to fail; assets
            // use AssetInfoTask; everything else uses StreamInfoTask on the URI.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        StreamStatusTask.DownloadListener streamCallback = new Radio53454DownloadListener(this, item);
                        StreamStatusTask streamTask = new StreamStatusTask(streamCallback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    InfoCallback infoCallback = new Radio53454InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                        metadataTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; a
                            // null or empty folder leaves the uri as the asset path.
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask remoteInfoTask = new StreamInfoTask(infoCallback);
                        metadataTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed on
                // the next turn of the main thread.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
        }
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the text color always goes to
     * applyToolbarTheme, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTextColor) {
        if (toolbarSwatch != -1) {
            swatchColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(toolbarTextColor);
    }

    // Implement View.OnClickListener
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play, pause and stop need a connected service; taps before binding completes are
                // ignored.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio53454");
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle between sequential and shuffle
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL counts as shuffled, so the toggle goes to
                // SEQUENTIAL from there.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                    default:
                        break;
                }
            }
        }
    }

    // Set shuffle and repeat states, remember them and optionally tell the user.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to both this list and the service's list, which may be another playlist,
        // and is stored under PLAYLIST_MODE so getPlaylistMode returns it on later loads; commit
        // writes synchronously.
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
     * The service receives the mode through setRepeatMode; it is stored under REPEAT_MODE, which
     * PlaylistManagerReceiver applies to every loaded or expanded list.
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

    // Reuse a single toast so repeated messages replace each other
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast instance is created on first use and its text replaced later, so a quick
            // series of taps shows only the latest message.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart(); // Always call the superclass method first
        // Only expandable lists react: an EXPANDED status triggers a new expand, which also saves,
        // and a SAVED status a load accepting a copy up to one day old; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus state = Radio53454_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds both services and registers the three receivers with the local broadcast manager; each
     * receiver field is checked for null so a repeated onStart registers nothing twice.
     * updateNowPlaying at the end covers a service that is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Determine the type of player to use
        playerType = PodcastPreferences.getPlayerType(this);

        // See if we're unbound when coming back to the activity.  Bind.
        if (!serviceBound && !serviceBinding) {
            // The audio and cache services are bound together, and only when no audio binding is
            // in place or in progress.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateNowPlaying();
    }

    // Save the latest version of the playlist to storage
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save any changes to the playlist
            if (!Radio53454_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // wasBinding keeps the value from before the reset below, because the cache unbind
        // decision reads it after serviceBinding has been cleared.
        boolean wasBinding = serviceBinding;
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = (serviceBinding = false);
        }
        if (cacheBound || wasBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress updater and the blinker start again from onStart and the service connection.
        if (timeCurrentView != null) {
            // The progress updater may be queued on either view, so it is removed from both.
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (blinker != null)
            blinker.stop();
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so restoreListPosition can return to it
        // after the next refresh.
        saveListPosition();
        retainingInstance = false;
    }

    private void saveListPosition() {
        // Save the list position
        if (layoutManager != null) {
            // The first fully visible row is stored; when none is fully visible the layout manager
            // returns -1 and row 0 is stored instead. Player state and current track are added
            // only when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Context menu groups: onContextItemSelected dispatches on the group, while the item id
     * carries the track index.
     */
    final private int SET_RINGTONE_GROUP = 1;
    final private int SET_NOTIFICATION_GROUP = 2;
    final private int SET_ALARM_GROUP = 3;
    final private int SHARE_GROUP = 4;
    final private int SHOW_TRACK_INFO_GROUP = 6;
    private int lastRotation = -1;

    private void updateNowPlaying() {
        // Nothing happens unless the service holds this list. The title is set only when
        // trackTitleView is null, the state after onStop or playTrack; a position of -1 shows
        // 0:00, and while playing the progressUpdater is removed and reposted one second out so
        // only one is queued.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String timeString = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeString);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with both a service and a playlist and the service's list the same as this
        // one; it says nothing about whether audio is actually playing.
        return audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime check exists, so write-settings access counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Updates the seek bar and time, then reposts itself every 1000 ms while the service is
     * playing; it stops rescheduling as soon as playback stops. Without a seek bar it reposts on
     * the time view instead.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean timeBlinkOn = false;

    // Blinks the play time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * The list goes into the manager's static slot before the SAVE service starts, since the
     * intent carries only the file name.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.action.SAVE",
                null, this, Radio53454_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio53454_playlist.json");
        Radio53454_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hand the given playlist to the service, keeping the service's current track and play state
    private void updateServicePlaylist(Playlist list) {
        // Does nothing without a service or a list. If the service's list does not match this
        // screen's playlist and is also not the same playlist as list, the method returns and the
        // service keeps its list.
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(list))
                        return;
                    // Preserve the current track index
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayItem = audioService.getCurrentItem();
                        if (nowPlayItem != null) {
                            // Try to match by object first, then by URI
                            trackIndex = list.indexOf(nowPlayItem);
                            if (trackIndex == -1)
                                trackIndex = list.indexOfUri(nowPlayItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (list.isValidIndex(trackIndex)) {
                        list.setCurrentIndex(trackIndex);
                    }
                }

                // Preserve current play state
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks whether the
     * file exists at the path the cache service gives.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // value stays in the field and is not written. The keys match those read in onCreate.
        super.onSaveInstanceState(outState); // Always call the superclass method first
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Create the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share prefers the service's now-playing text, skipped when it equals no_track, plus a
        // remote stream's uri; without a track in the service it uses buildNowPlaying on this
        // list's current item, and empty text falls back to the app name.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The position is saved first so refreshList can restore it once the expanded list
                // arrives.
                saveListPosition();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio53454");
                break;
            case R.id.share:
                // Get the current track info.  If it's the No Track text, ignore it
                String content = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleBanner = audioService.getNowPlayingText();
                    if (titleBanner != null && titleBanner.length() > 0
                            && !titleBanner.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, titleBanner);
                    }
                    AudioItem listenBanner = audioService.getCurrentItem();
                    if (listenBanner != null) {
                        if (listenBanner.isRemote()) {
                            // Include the Shoutcast stream
                            if (content.length() > 0)
                                content += " ";
                            content += listenBanner.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    content = buildNowPlaying(playlist.getCurrentItem());
                }
                if (content.length() == 0)
                    content = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(shareIntent);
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
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index, meaning no row, is ignored.
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio53454");
    }

    /**
     * Fixed defaults: only sharing is offered, and the ringtone, notification and alarm entries
     * and their handlers stay inactive unless these flags change.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(SHOW_TRACK_INFO_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (isPhoneAvailable())
                    menu.add(SET_RINGTONE_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(SET_NOTIFICATION_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(SET_ALARM_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
            }
            if (item != null && !item.type.isStream()) {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_queue_download);
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_cache_priority);
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager the device counts as having a phone; otherwise any phone type
        // other than NONE does.
        return tm == null ? true : (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Check whether the external storage media is mounted for read-write access
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A saved PLAYLIST_MODE wins; without one, this playlist's mode, then the service's, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private void startRefreshAnimation() {
        // If the menu hasn't been created yet refreshItem may be null.
        progressPending = refreshItem == null;
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    /**
     * Clears progressPending so a later onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    private void refreshPlaylist() {
        // Ask the Playlist Manager service to expand and save the playlist.
        Intent expandIntent = new Intent("com.mivorio.dev127586.app330167.Radio53454.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio53454_PlaylistManager.class);
        // Seeds the manager with an unexpanded list carrying the same name, expand mode, shuffle,
        // repeat and owner that onCreate gives a directly built list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio53454/radio_playlist_51";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio53454_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio53454_track_files);
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio53454_track_titles);
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio53454_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio53454_track_types);
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio53454_playlist.json");
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The list is updated on the PLAYLIST_EXPANDED broadcast
        startRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Intentionally does nothing
    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onDestroy() {
        // A fetch still running is canceled so its callback does not reach a destroyed activity;
        // audioService is dropped as well.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;
        Intent intent = null;
        // Item id -1 carries no track and goes to the superclass, as do unknown groups; every
        // other case returns true even when nothing was done.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            case SHOW_TRACK_INFO_GROUP:
                // Sets the item before showDialog because onPrepareDialog starts the fetch from
                // gettingTrackInfoItem.
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case SET_RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    // Without write-settings access the request goes through system settings and
                    // is retried from onActivityResult; with it, setWithPermission handles the
                    // storage permission.
                    if (canWriteSettings())
                        setWithPermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case SET_NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setWithPermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case SET_ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setWithPermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case SHARE_GROUP:
                if (shareAllowed) {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            // Shares the selected track's now-playing text, falling back to the
                            // app name when buildNowPlaying returns an empty string.
                            String bodyText = buildNowPlaying(audioItem);
                            if (bodyText.length() == 0)
                                bodyText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, bodyText);
                        }
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem uiiem = playlist.getItem(trackIndex);
                    // Downloads the track and gives the cache a PendingIntent that asks
                    // AudioService to play trackIndex afterwards; the play intent also carries the
                    // playlist id, manager prefix and a second PendingIntent that reloads the
                    // saved playlist JSON. Separate RequestCodes.next() values keep the two
                    // PendingIntents from being treated as one.
                    if (uiiem != null && uiiem.isDownloadable() && !uiiem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist curPlaylist = playlist;
                        String trackTitle = uiiem.title;
                        Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (curPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", curPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio53454_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", trackTitle);
                        Intent loadIntent = Radio53454_PlaylistManager.newLoadIntent(this, "Radio53454_playlist.json");
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent intentOnSuccess = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intentOnSuccess != null) {
                            // When bound, the cache service is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same success intent.
                            if (cacheService != null) {
                                cacheService.download(uiiem.uri, false, true, intentOnSuccess);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", uiiem.uri);
                                startIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", intentOnSuccess);
                                startService(startIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio53454");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem uiiem = playlist.getItem(trackIndex);
                    if (uiiem != null && uiiem.isDownloadable() && !uiiem.type.isLiveStream()) {
                        // Queues the download without playback, directly when bound or through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", uiiem.uri);
                            cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.queueDownload(uiiem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem uiiem = playlist.getItem(trackIndex);
                    if (uiiem != null)
                        cacheService.cancelDownload(uiiem.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio53454");
                break;
            case 16:
                // Pause and stop act only when this track is the service's current one within this
                // same playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // When the track is current in the service it is stopped first; priority 0 is set
                // whenever a cache service exists, and the rows redraw only after a stop or a
                // priority change.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (cacheService != null)
                            cacheService.setPriority(playlist.getUri(trackIndex), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Delete the downloaded track
                if (playlist != null) {
                    AudioItem uiiem = playlist.getItem(trackIndex);
                    if (uiiem != null) {
                        // Deletes the cached file directly when bound, or through a DELETE intent
                        // to the cache service otherwise.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", uiiem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.delete(uiiem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read once into locals so a list or service swapped on the main thread
            // mid-run does not change this pass; the result says whether any cache entry changed.
            Playlist list = playlist;
            AudioService service = audioService;
            boolean changed = false;
            if (list != null && cacheService != null) {
                boolean storageAvailable = isExternalStorageMounted();
                boolean canDownload = NetworkState.isOnline();
                if (service != null) {
                    boolean samePlaylist = list.isSameAs(service.getPlaylist());
                    // When the service holds another playlist no row can get a play state below,
                    // because that step also requires samePlaylist.
                    AudioItem currentItem = samePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = list.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A cached flag is dropped when storage is gone or the file is
                                // missing; a DOWNLOADED entry becomes cached if its file exists
                                // and resets to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // When online, QUEUED entries for downloadable, non-live items are
                                // queued again; PLAYING or STREAMING entries on a row that isn't
                                // the service's current one are reset to STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; when the service is stopped the row's state is left
                            // alone.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service connected only the file checks run; no play states are set.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = list.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The rows redraw only for a run that changed something, was not canceled, and still
            // has a list view.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
