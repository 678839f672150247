/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with an AudioCacheService bound beside it for downloads and cache state. onStart binds both
 * services and registers three local receivers, the playback connection then merges the activity's
 * playlist with the service's and may start a track, and onStop saves the playlist, unbinds and
 * unregisters. Playlists are loaded, expanded from resource arrays and saved by
 * Radio130937_PlaylistManager through startService intents, and its answers come back as
 * broadcasts that PlaylistManagerReceiver turns into a new list and a refreshed adapter. Context
 * menu entries open a track info dialog (progress dialog 3, then info dialog 2), set a track as
 * ringtone, notification or alarm sound after permission checks, share it, or manage its download.
 * Shuffle and repeat modes persist in shared preferences and are copied onto both the local and
 * the service playlist.
 */
package com.mivorio.dev127586.app330167;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Acts as the click listener for the transport buttons and as both PlaylistAdapter callbacks,
 * which is why refreshList passes this activity to the adapter three times.
 */
public class Radio130937 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Toolbar background colour from onToolbarSwatchReady, which paints the music controls holder
     * with it.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTitleText, kept even when the title view is missing; saved in
     * instance state and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * connection arrives, so every caller checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks; onStop uses it,
     * together with the bind request flag, to decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects; download actions fall back to startService intents
     * while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only one metadata pass runs at a time: refreshList cancels the previous task before starting
     * a new one, and onStop cancels it.
     */
    private MetadataLoadTask metadataTask;
    /**
     * Root of the inflated track info layout, built with dialog 2 and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view; saved while the dialog shows, restored
     * on the next prepare, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings fill the sections of dialog 2; an empty or null value hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress; it is saved as a parcelable so a recreated activity
     * can mark the lookup as still pending, and cleared when the lookup finishes or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Last URI whose status lookup failed; volatile so that a write made on another thread is seen
     * by hasNewUrl on the main thread.
     */
    volatile String lastBadUrl;
    /**
     * Whether the track arrays describe a playlist that must be expanded by the playlist manager;
     * it decides between loading through the manager and building the list directly, and whether
     * onStop and onRestart save or reload.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not coming from the notification; the first chance to play, in
     * the service connection or in refreshList, starts track 0 and clears it.
     */
    private boolean startPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only while needRefresh holds; null until the options menu is built,
     * so progress requested earlier is deferred through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable and
     * carried across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or by
     * cancelling, and saved so the dialog is rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader cacheHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not read yet; onCreate fills it from AppInfo, and share texts pass it when naming
     * the app.
     */
    int accentColor = -1;
    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) across the permission dialog, the
     * system settings screen and the permission result; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting to become a sound, -1 when none; paired with
     * pendingRequestCode and cleared with it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast so that a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Default tint for the controls until setControlColor replaces it with a theme or swatch
     * colour.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * Starts equal to the text colour and is replaced by the toolbar theme's accent colour in
     * setControlColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * True once onServiceConnected has run; only onStop and onServiceDisconnected set it back to
     * false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind a second time before the connection
     * arrives, and so onStop unbinds even if the connection never arrived.
     */
    private boolean bindRequested = false;
    /**
     * The ringtone, notification and alarm flags decide which sound entries appear in the track
     * context menu and are checked again when one is picked; all three start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Shows the share entry in the track context menu and lets its selection go through.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the action bar or
     * removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after every tick, so the elapsed
     * time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there, where the
     * dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate, -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it is consumed
     * once, by the service connection or by refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Bound in onStart and in playTrack; on connect it adopts or hands over the playlist and
     * performs any pending auto-play.
     */
    private final ServiceConnection playbackConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The binder carries a reference to the service; get() may return null, which
                    // is why the checks below test audioService again.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                    serviceBound = true;
                    // Brings the title, time and buttons up to date before the playlist merge; it
                    // only acts if the service already plays a list that is the same as ours.
                    refreshPlaybackUi();
                    // A player left paused on this list resumes the blinking elapsed time.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    // Without a local playlist there is nothing to merge or auto-play; the
                    // playlist manager's broadcast will call syncServicePlaylist later.
                    if (playlist == null || audioService == null) {
                        return;
                    }
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // When the service already holds tracks and they form the same playlist, the
                    // activity switches to the service's instance so both share one current index
                    // and state; a different list stays in the service untouched.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Pointing the adapter at the service's instance lets rows show the
                        // service's current track.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track from the launching intent wins over startPlayFirst. Both
                    // are cleared, so a later rebind does not restart playback. As in
                    // refreshList, auto-play starts only when the service is stopped, or is paused
                    // on another list.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // An explicit track from the intent returns here, so startPlayFirst is dropped
                    // without starting track 0 as well.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        startPlayFirst = false;
                        return;
                    }
                    // Example: a fresh launch with no AutoPlayTrack extra and a stopped service
                    // plays track 0; if the service is playing this same list nothing restarts,
                    // but the flag is still cleared.
                    if (startPlayFirst) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        startPlayFirst = false;
                    }
                }

                // Only the bound flag is cleared; audioService keeps its last reference until
                // onDestroy.
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
        };

    /**
     * Bound alongside the playback service in onStart; on connect it points the cache service at
     * this screen's index and cache files.
     */
    private final ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    cacheBound = true;
                    // Set right after connecting, so later download, queue and lookup calls from
                    // this screen use these files.
                    audioCacheService.setIndexFile("audio_cache.dat");
                    audioCacheService.setCacheFile("Radio130937_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Marks the cache as gone; download actions then go back to startService
                    // intents because audioCacheService itself is not cleared here.
                    cacheBound = false;
                    cacheHelper = null;
                }
            };

    // toggles the elapsed time on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick shows the view if it was hidden and hides it if it was shown;
                // stopBlinking forces it visible without resetting the flag.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the elapsed time once a second while the service plays; it reposts itself only while
     * isPlaying is true, so a pause or stop ends the chain, and onStop removes any pending post.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has no position to report, and the time
                    // shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The chain is posted on the seek bar when there is one, otherwise on the
                        // time view; onStop removes the callbacks from both views.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "Song", artist "A", year "1999" and an empty genre
     * give "Song (A, 1999)", and a link adds the URI after a space. Without a title the URI alone
     * is used, and a null item gives an empty text. A non-empty result goes through the
     * listening_to format; an empty one stays empty.
     */
    private String getListeningToText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String albumTitle = item.title;
            if (albumTitle != null && albumTitle.length() > 0) {
                String artist = item.artist;
                String year = item.year;
                String genre = item.album;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasArtist || hasYear || hasGenre) {
                    albumTitle += " (";
                    if (hasArtist) {
                        albumTitle += artist;
                        if (hasYear) {
                            albumTitle += ", " + year;
                        }
                        if (hasGenre) {
                            albumTitle += ", " + genre;
                        }
                    } else if (hasYear) {
                        albumTitle += year;
                        if (hasGenre) {
                            albumTitle += ", " + genre;
                        }
                    } else if (hasGenre) {
                        albumTitle += genre;
                    }
                    albumTitle += ")";
                }
                if (item.isRemote()) {
                    if (albumTitle.length() > 0) {
                        albumTitle += " ";
                    }
                    albumTitle += item.uri;
                }
                listeningTo = albumTitle;
            } else {
                String nowPlaying = item.uri;
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : listeningTo;
    }

    /**
     * Turns a track into a sound once storage permission is held; requestCode 1, 2 and 3 mean
     * ringtone, notification and alarm, the same values as the context menu groups and permission
     * request codes. The code and position are stored first, so the rationale dialog, the
     * permission result and the settings screen result can all find them.
     */
    private void setTrackAsSound(
            final int requestCode,
            final int trackIndex) {

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        int permissionCheck =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the write-storage permission either a rationale dialog is shown first, when the
        // platform says one is due, or the permission is requested at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons, so the button id decides: OK
                        // requests the permission, Cancel forgets the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, so onRequestPermissionsResult receives 1,
                                // 2 or 3 and picks the matching sound type.
                                ActivityCompat.requestPermissions(
                                        Radio130937.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing with the back key or outside the dialog forgets the request just like
                // Cancel does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult under the same request code,
                // which then reads pendingTrackIndex.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // With permission already granted the sound is applied now; an unknown code does
            // nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the attempt, so a later settings screen result does not repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAgeMillis is passed on
     * as the allowed age of the saved copy. onCreate passes one day, or 0 when a track info dialog
     * or lookup is being restored. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev127586.app330167.Radio130937.PlaylistManager.action.LOAD",
                null,
                this,
                Radio130937_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
                "Radio130937_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes an info lookup: the lookup state is dropped at once, and the dialog work is posted
     * to the main thread, where the progress dialog 3 is removed, the fields are filled, and
     * dialog 2 is shown from its top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog before showing the info dialog keeps only one
                    // of the two on screen.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local list and to the service's list (they may be one
     * instance), then stores its name under PLAYLIST_MODE, which getPlaylistMode reads first. A
     * null or empty message skips the toast, which is how the options menu entries change the mode
     * silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service gets the mode through its setter,
     * the local list gets the field, and the name is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields from an item and an optional stream status. Info is used only when
     * it is not the shared StreamInfo.empty() instance, compared by reference. Example: item title
     * "Station" and song title "Song" give "Station", two line breaks, then "Song"; an empty song
     * title leaves just "Station".
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastInfo;
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + newLine + newLine + info.getSongTitle() :
                    item.title;

            // Builds five lines: online or offline depending on a non-zero status, current and
            // unique listeners, peak listeners, maximum listeners, then bitrate.
            shoutcastInfo = getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    newLine +
                    getString(
                            R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)) +
                    newLine +
                    getString(
                            R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)) +
                    newLine +
                    getString(
                            R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)) +
                    newLine +
                    getString(
                            R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always emptied, so onPrepareDialog hides those three sections
        // for every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener is installed on both buttons and tells them apart by the button id; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(
            String messageText,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown and play hidden only when playing is true and the service's list
     * is the same as ours; in every other case play is shown and pause hidden. The buttons are
     * looked up lazily so this works before and after they are cached.
     */
    private void updateControls(boolean playing) {
        boolean togglePlayPause = false;
        if (playing && isPlayingThisPlaylist()) {
            togglePlayPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (togglePlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (togglePlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service maps the name to a path and the file system decides.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Forgets the lookup that has finished, as showTrackInfo does, so onSaveInstanceState does not
     * save it.
     */
    void clearTrackInfoLoading() {
        infoTask = null;
        pendingItem = null;
    }

    /** The track info view shows from its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built afresh for the track. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * True for a non-null URI that differs from the last failed one; null gives false, so a live
     * stream with no URI falls back to empty info.
     */
    private boolean hasNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Used on API 23 and later when the app may not yet change system settings. The pending
     * request is stored, OK opens the system screen for this package under request code 50, and
     * onActivityResult resumes with setTrackAsSound; Cancel or dismissal forgets the request.
     */
    private void requestWriteSettingsPermission(
            final int requestCode,
            final int trackIndex) {

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    // hands the freshly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the service is bound and a new list exists.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service's list is neither the old local list nor the same as the new
                // one, the service is playing some other playlist and keeps it.
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new list: the service list's own
                    // index is used when it still points at the service's current item; otherwise
                    // the item is searched by identity and then by URI. Example: the service plays
                    // a track at index 3, the refreshed list has it at index 5, so index 5 becomes
                    // current.
                    int currentTrack = serviceList.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(
                            serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrack = newPlaylist.indexOf(serviceItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's playback state so the rows show the right
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no list at all, in which case the new list is
            // simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single reused Toast gets the new text.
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
     * -1 means no colour was supplied: the text colour then comes from the toolbar theme when one
     * is set, and stays unchanged when none is. The secondary colour is the theme's accent, with
     * the text colour passed along when no theme is set. Play, pause, stop, title and time are
     * then tinted with the text colour.
     */
    private void setControlColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarTextColor = color;
        }
        secondaryColor = toolbarTextColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarTextColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarTextColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order and each failure shows a long toast and returns: storage not mounted, no
     * playlist, no item at the position, a live stream, and a ringtone on a device without
     * telephony. Only a downloadable, non-live item reaches SetRingtoneService, which gets the
     * item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            CharSequence message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        Playlist localPlaylist = playlist;
        if (localPlaylist == null) {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        AudioItem selectedItem = null;
        // An invalid position leaves the item null and ends with the could-not-get-item toast.
        if (localPlaylist.isValidIndex(position)) {
            selectedItem = localPlaylist.getItem(position);
        }
        if (selectedItem == null) {
            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            toast.show();
            return;
        } else if (selectedItem.type.isLiveStream()) {
            CharSequence message = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", localPlaylist.folder);
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * The time view is looked up lazily, since the controls come from a stub and onStop never
     * drops this reference.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the position current in the local list, then plays it only when the adapter has an
     * item there and the service is bound. The list is handed to the service before the play
     * intent, so the TRACK_INDEX extra refers to this list.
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

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio130937.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);

            startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi look it up again and
            // write the new now-playing text.
            trackTitleView = null;
            // If not bound yet, binds with the same intent; onServiceConnected then refreshes the
            // controls. Otherwise the controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the text is still saved
     * and compared later.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The mode stored under the REPEAT_MODE preference, OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
        // constant.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, though
     * this class only passes those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }
        return getString(resId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A bare expander-built playlist with this screen's name, modes and owner class is
     * registered as current first, then the intent is sent, and refresh progress stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev127586.app330167.Radio130937.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio130937_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio130937/radio_playlist_25";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here; PlaylistManagerReceiver then replaces it with the stored repeat
        // mode when the expanded list arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio130937_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio130937_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio130937_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio130937_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio130937_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
                "Radio130937_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the adapter (creating it on the first call), restores the
     * saved scroll position, restarts the metadata pass, and then performs any pending auto-play.
     * Nothing runs without a RecyclerView, and auto-play waits until both the list and the service
     * exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio130937));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Cancelling the previous pass stops its loop early and keeps its result from redrawing
        // the list.
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
        metadataTask = new MetadataLoadTask();
        // The task reads playlist, services and views through owner, so owner must be set before
        // execute.
        metadataTask.owner = this;
        metadataTask.execute();

        if (playlist == null || audioService == null) {
            return;
        }

        // Same rule as in the service connection: auto-play starts only if the service is stopped,
        // or is paused on a different list. Example: AutoPlayTrack 4 and a stopped service play
        // track 4; both the track and startPlayFirst are cleared either way.
        if (autoPlayTrack >= 0) {
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!startPlayFirst) {
                return;
            }
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(0);
            }
        }
        startPlayFirst = false;
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; without one the local list's mode is used, then the
     * service's, and SEQUENTIAL as the last resort.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Reads listIndex from this activity's own preferences, default 0, so a first visit starts at
     * the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * list's player state and current index. Called from onPause and before a manual refresh, so
     * the list reopens at the same place.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Get the position of the currently visible item in the list
            int currentPosition = layoutManager.
                    findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }

            // Save it
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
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
     * Needs both the blinker and the time view; the view is forced visible so the time never stays
     * hidden after a stop.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses isSameAs rather than identity, so a reloaded copy of the same playlist still counts as
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23; on older releases writing settings needs no
     * runtime grant, so true is returned.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Zeroes the seek bar (looked up lazily) and shows 0:00; used when the service stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action when it exists; otherwise progressWhenReady remembers the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean restartNeeded;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            restartNeeded = false;
        } else {
            restartNeeded = true;
        }
        progressWhenReady = restartNeeded;
    }

    /**
     * Collapses the refresh action if it exists and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only when the service is bound and plays a list that is the same as ours. The title is
     * written only when the cached view is null, that is after playTrack or onStop dropped it, and
     * the one-second progress chain is started when the service is playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 from the service means no position, shown as 0:00.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Registers the current list with the playlist manager and then asks it to save to the same
     * JSON file that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev127586.app330167.Radio130937.PlaylistManager.action.SAVE",
                null,
                this,
                Radio130937_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME",
                "Radio130937_playlist.json");

        Radio130937_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as the -1 of a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio130937");
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes. The track info entry appears only for a real item, the
     * ringtone entry also needs telephony, and the download entries only appear for items whose
     * type is not a stream.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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
            if (item != null && !item.type.isStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download);
                menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio130937_activity_title);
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
        boolean activityReachable = themeChecker.isReachable(this, "material");
        return activityReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held and a request is pending, setTrackAsSound runs again and may
     * still ask for storage permission; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play always hands the local list to the service, then starts its current track, or index
        // 0 when there is no local list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playbackIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playbackIntent.putExtra(
                        "com.mivorio.dev127586.app330167.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playbackIntent.putExtra(
                        "com.mivorio.dev127586.app330167.extra.PLAYER_TYPE",
                        3);
                startService(playbackIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio130937");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, Radio130937.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, Radio130937.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getRewindAction(),
                        null, Radio130937.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getSkipAction(),
                        null, Radio130937.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE, and every other mode switches back to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the list's mode.
            switch (playlist != null ? playlist.repeatMode : getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackContextMenu; -1 belongs to other
        // menus and goes to the superclass.
        int posn = item.getItemId();
        if (posn == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track info: the item is stored and progress dialog 3 is shown; onPrepareDialog for
            // dialog 3 starts the matching lookup.
            case 6:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(posn);
                    if (trackInfoItem != null) {
                        pendingItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 share one flow: with write-settings permission the storage check and
            // the sound setting follow at once; otherwise the settings screen is opened first and
            // onActivityResult continues.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, posn);
                    } else {
                        requestWriteSettingsPermission(1, posn);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, posn);
                    } else {
                        requestWriteSettingsPermission(2, posn);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, posn);
                    } else {
                        requestWriteSettingsPermission(3, posn);
                    }
                }
                break;
            // Share sends plain text built by getListeningToText; an item with neither title nor
            // URI falls back to the app name in the listening_to format.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(posn);
                        if (item1 != null) {
                            String listeningTo = getListeningToText(item1);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: a PendingIntent for the play action is built and handed to the
            // cache service, so playback starts when the download finishes. It carries the index,
            // the player type, the playlist id and manager prefix, the title when present, and a
            // PendingIntent that reloads this playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem item11 = playlist.getItem(posn);
                    if (item11 != null && item11.isDownloadable() && !item11.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // since with flags 0 an existing PendingIntent for an equal intent and
                        // request code would be returned instead of a new one.
                        int requestCode = RequestCodes.next();
                        String title = item11.title;
                        Intent playerIntent = new Intent(
                                "com.mivorio.dev127586.app330167.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playerIntent.putExtra(
                                "com.mivorio.dev127586.app330167.extra.TRACK_INDEX",
                                posn);
                        playerIntent.putExtra(
                                "com.mivorio.dev127586.app330167.extra.PLAYER_TYPE",
                                3);
                        if (playlist != null) {
                            playerIntent.putExtra(
                                    "com.mivorio.dev127586.app330167.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playerIntent.putExtra(
                                "com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio130937_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playerIntent.putExtra(
                                    "com.mivorio.dev127586.app330167.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio130937_PlaylistManager.createLoadIntent(
                                this,
                                "Radio130937_playlist.json");
                        playerIntent.putExtra(
                                "com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playerPendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playerIntent,
                                0);
                        // The bound cache service is called directly; otherwise the same request,
                        // with autoplay on, goes out as a DOWNLOAD intent that starts the service.
                        if (playerPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        item11.uri,
                                        false,
                                        true,
                                        playerPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev127586.app330167.extra.FROM_URI",
                                        item11.uri);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev127586.app330167.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT",
                                        playerPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio130937");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queue download: like the group above but without autoplay, directly or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item6 = playlist.getItem(posn);
                    if (item6 != null && item6.isDownloadable() && !item6.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev127586.app330167.extra.FROM_URI",
                                    item6.uri);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev127586.app330167.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.queueDownload(item6.uri);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item7 = playlist.getItem(posn);
                    if (item7 != null) {
                        audioCacheService.cancelDownload(item7.uri);
                    }
                }
                break;
            // Groups 14 and 15 play the row's track like a tap on it.
            case 14:
            case 15:
                playTrack(posn);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio130937");
                break;
            // Pause and stop (group 17 below) act only when the row is the current track of the
            // list the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(posn)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            Radio130937.this,
                            audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(posn)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            Radio130937.this,
                            audioService.getClass()));
                }
                break;
            // Cache priority: the current track of the playing list is stopped first, then its URI
            // gets priority 0; rows are redrawn only if the cache service was there to change
            // something.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean cacheReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(posn)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(posn), 0);
                        }
                        cacheReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPriority(playlist.getUri(posn), 0);
                        cacheReset = true;
                    }
                    if (cacheReset) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete removes the cached file through the bound service, or through a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item8 = playlist.getItem(posn);
                    if (item8 != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.mivorio.dev127586.app330167.extra.FROM_URI",
                                    item8.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(item8.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, including those where a check made the action do
        // nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio130937_activity_title);

        // The controls layout is inflated into the stub; NO_ID keeps the ids declared in that
        // layout, which the lookups below rely on.
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // The RecyclerView is set up before any playlist work, because refreshList further down
        // may run in this same call.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean newTask;

        // Restores the track info and refresh state. newTask becomes true when the dialog was
        // showing or a lookup was pending, and then loadPlaylist is given a maximum age of 0.
        if (savedInstanceState != null) {
            newTask = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = newTask;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A pending item means a lookup was cut off by recreation; it stays set so showing
            // dialog 3 can start it again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                newTask = true;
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
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            newTask = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            fromNotification = intent.getBooleanExtra("fromNotification", false);
            // The AutoPlayTrack extra and startPlayFirst apply only on a fresh launch that did not
            // come from the notification, so recreation or returning from the notification never
            // restarts playback.
            if (savedInstanceState == null && !fromNotification) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
        }
        startPlayFirst =
                (savedInstanceState == null && !fromNotification);

        // When the manager is not already loading: an expandable playlist is loaded through the
        // manager (86400000 ms is one day) and arrives by broadcast, and any other list is built
        // directly from the resource arrays and shown at once.
        if (!Radio130937_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio130937_track_types,
                    R.array.Radio130937_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long quota = 86400000; // one day
                if (showingTrackInfo || newTask) {
                    quota = 0;
                }
                loadPlaylist(quota);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio130937/radio_playlist_25";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                        R.array.Radio130937_track_files,
                        R.array.Radio130937_track_titles,
                        R.array.Radio130937_track_descriptions,
                        R.array.Radio130937_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, this screen waits for its broadcast; a fresh start still
            // works out whether the list is expandable, and an expansion in progress shows the
            // refresh progress.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio130937_track_types,
                        R.array.Radio130937_track_files);
            }
            if (Radio130937_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // -1 takes the control colours from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        setControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info view; OK and cancel both clear showingTrackInfo so it
            // is not rebuilt after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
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
                break;
            // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the lookup,
            // forgets the item and removes the dialog, so the next request builds a fresh one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is pinned to the action bar with its icon, or removed when the share
        // menu is off.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; finding it here lets a progress
        // request made before the menu existed start now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Stops any running lookup and drops the service reference so neither outlives the activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The list position is saved before expanding, so refreshList can return to it when
            // the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio130937");
                consumed = true;
                break;
            // The three repeat entries are consumed only when a playlist exists; otherwise the
            // superclass gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // The share text comes from the service's now-playing text, unless it is empty or the
            // no_track string, plus the URI of a remote item; without a track in the service it
            // comes from the local current item, and the app name is the last fallback.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String autoTitle = audioService.getNowPlayingText();
                    if (autoTitle != null && autoTitle.length() > 0
                            && !autoTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, autoTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                consumed = true;
                break;
            // The shuffle entries leave consumed false, so the superclass also receives them after
            // the mode changes.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            Radio130937.this,
                            audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here keeps the list position even if the process is killed later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections (artist, album, year, stream status, description) shows its
        // heading, divider and text when its value is non-empty, and hides all three otherwise;
        // the title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View header = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; it is
                        // restored only when a description is shown.
                        final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup for the stored item. Live streams query stream status unless their
            // URI is the last one that failed, in which case empty info is shown at once; assets
            // read tags from the packaged file; any other item reads them from its URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewUrl(item.uri)) {
                        pendingItem = item;
                        // The listener records a URI that failed, so the next request for it
                        // needs no network lookup.
                        StreamStatusTask.DownloadListener callback = new Radio130937DownloadListener(this, item);
                        StreamStatusTask task = new StreamStatusTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                // The callback shows the tags of the file or asset.
                InfoCallback callback = new Radio130937InfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try {
                        String path = item.uri;
                        // Asset paths are relative to the playlist folder when one is set;
                        // example: folder "radio" and URI "a.mp3" open "radio/a.mp3".
                        String prefix = playlist != null ? playlist.folder : null;
                        if (prefix != null && !"".equals(prefix)) {
                            path = prefix + "/" + path;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // A missing asset drops the lookup and removes the progress dialog; the
                        // removal is posted so it happens after this preparation returns.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask task = new StreamInfoTask(callback);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the storage permission requests from setTrackAsSound; a grant applies
        // the matching sound to pendingTrackIndex, and a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the result, so a denied request is not retried.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist checks the manager's status: EXPANDED triggers a new
        // expansion, SAVED reloads the saved file with a one-day maximum age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus expandState = Radio130937_PlaylistManager.readStatus(this);
            if (expandState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (expandState == PlaylistStatus.SAVED) {
                long quota = 24 * 60 * 60 * 1000; // one day
                loadPlaylist(quota);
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
        // Runs during a configuration change before the activity is destroyed, so the flag marks
        // that case until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * These keys must match the literal keys read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.pendingItem != null) {
            state.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        state.putString(LAST_BAD_7_HTML_KEY, this.lastBadUrl);
        state.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY,
                progressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        state.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on every start, so changes made elsewhere apply when the
        // screen returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds the playback service and the cache service once per start; the bind request flag
        // prevents a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playbackIntent = new Intent(
                    "com.mivorio.dev127586.app330167.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playbackIntent.putExtra(
                    "com.mivorio.dev127586.app330167.extra.PLAYER_TYPE",
                    3);
            bindService(
                    playbackIntent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(
                    new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                            AudioCacheService.class),
                    cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered with LocalBroadcastManager, so only broadcasts sent
        // inside this app's process reach them; each is created only if onStop has cleared it.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev127586.app330167.Radio130937.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio130937.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Has no effect until the service connection arrives, which then calls it again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Radio130937_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // The cache bind was made together with the playback bind, so the request flag is captured
        // before it is reset and also decides whether to unbind the cache connection.
        boolean wasRequested = bindRequested;
        if (serviceBound || bindRequested) {
            this.unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || wasRequested) {
            this.unbindService(cacheConnection);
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
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress updates and the blinking start again through onStart and the service
        // connection.
        if (timeCurrentView != null) {
            // Both views are cleared because the progress chain may be posted on either.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        // Dropping the title view and seek bar makes the next refresh look them up again and
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour; the background is then left alone, while the text colour
        // still goes to setControlColor.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsHolder != null) {
                musicControlsHolder.setBackgroundColor(toolbarColor);
            }
        }
        setControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Handles the playlist manager's answers: loaded and expanded lists replace the local one, a
     * failed load falls back to expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio130937.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // dontReset stays true only if the service exists and either has no list or
                // already plays the same list as the old local one; it is decided before the
                // playlist is replaced.
                boolean dontReset = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    dontReset = false;
                }

                // The stored repeat and shuffle modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio130937_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The list is synced with the service, shown, and saved again; then the
                    // service is given it outright if it was already on this playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (dontReset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // A paused player on this list makes the time blink again after the reload.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A missing or unusable saved file leads to rebuilding the list from the resource
            // arrays.
            if ("com.mivorio.dev127586.app330167.Radio130937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev127586.app330167.Radio130937.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a loaded list, without saving again or refreshing the playback
                // controls; the refresh progress ends whether or not a list came back.
                boolean dontReset = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    dontReset = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist =
                        Radio130937_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (dontReset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev127586.app330167.Radio130937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev127586.app330167.Radio130937.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status ends the refresh progress; PlaylistStatus.valueOf
                // throws if the status names no constant.
                String status = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus code = PlaylistStatus.valueOf(status);
                    switch (code) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to service broadcasts only while the service plays a list that is the same as ours,
     * so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev127586.app330167.extra.PLAYER_TYPE",
                        0);
                // Preparing shows the new title and the pause button at 0:00, Stopped resets
                // progress and blanks the title unless it already shows no_track, Playing
                // refreshes everything, and Paused starts blinking; the rows are redrawn after
                // every state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0; the seek bar moves only if it is cached, while the
            // time text is always updated.
            if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev127586.app330167.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev127586.app330167.extra.SEEK_POSITION",
                            0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra(
                        "com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text arriving while the service is stopped
                // blanks the title instead, unless the title already shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTitleText(title);
                return;
            }
            if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A service error message replaces the title; a missing message leaves it as it is.
            if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // brings the cache state of every playlist item in line with the files and the player
    final class MetadataLoadTask extends AsyncTask {

        /**
         * Set by refreshList before execute; doInBackground reads the playlist and both services
         * through it from the background thread.
         */
        Radio130937 owner;

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            // Nothing is checked until both a playlist and the cache service exist; the result
            // then says whether any cache entry changed.
            if (currentPlaylist != null && owner.audioCacheService != null) {
                // The storage and network checks are taken once for the whole pass.
                boolean cacheAvailable = isExternalStorageMounted();
                boolean allowDownload = NetworkState.isOnline();
                AudioService audioService = owner.audioService;
                if (audioService != null) {
                    boolean playingThisList = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When another list is playing, a placeholder item is compared instead of a
                    // current item, and the state updates below also require playingThisList.
                    AudioItem currentItem = playingThisList
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop also stops as soon as the task is cancelled, for example when
                    // refreshList starts a newer pass.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileName = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (owner.audioCacheService.contains(fileName)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
                            // A cached flag whose file is gone or whose storage is unmounted is
                            // cleared; a DOWNLOADED entry without the flag gets it if the file
                            // exists, and otherwise falls back to NONE.
                            if (cacheItem.cached) {
                                if (!(cacheAvailable && owner.cacheFileExists(cacheItem.fileName))) {
                                    owner.audioCacheService.setCached(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setCached(fileName, true);
                                } else {
                                    owner.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Online, queued downloadable items are queued again; a PLAYING or
                            // STREAMING entry that is not the service's current track is set to
                            // STOPPED.
                            if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisList || !isCurrent)) {
                                owner.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing, and
                        // PAUSED while paused; a stopped service leaves it unchanged.
                        if (playingThisList && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    owner.audioCacheService.setState(
                                            fileName, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setState(
                                            fileName, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                owner.audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run: cached flags whose
                    // file is missing are cleared, and DOWNLOADED entries are confirmed or reset
                    // to NONE.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileName = item.uri;
                        if (owner.audioCacheService.contains(fileName)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
                            if (cacheItem.cached) {
                                if (cacheAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setCached(fileName, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setCached(fileName, true);
                                } else {
                                    owner.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cache = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultParam) {
            // The result is the Boolean from doInBackground; rows are redrawn only for an
            // uncancelled pass that changed something, and only if the list view still exists.
            Boolean result = (Boolean) resultParam;
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
