/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built at once from the Radio156013 resource arrays or requested from
 * Radio156013_PlaylistManager. The manager answers with local broadcasts, and
 * PlaylistManagerReceiver turns each answer into a new playlist field, a synced service list and a
 * refreshed adapter. The click handlers, broadcast receivers, dialogs and the background
 * CacheSyncTask all share the playlist, audioService and cacheService fields. onStart binds both
 * services and registers the receivers, and onStop saves the list, unbinds and unregisters, so the
 * receivers react only while the activity is started.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

public class Radio156013 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent can
     * be reached for the "material" key.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * Last toolbar swatch color other than -1 passed to onToolbarSwatchReady; it becomes the
     * background of the music controls.
     */
    private int swatchColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is absent. It is saved as
     * StatusText and put back by onCreate. The Stopped state and the NOW_PLAYING_TEXT_CHANGED
     * handling compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * onStart sets this to true right after calling bindService, before the connection arrives, so
     * onStop unbinds cacheConnection whenever a bind was requested; the connection callbacks also
     * set and clear it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task runs at a time: updateAdapter cancels the previous task before it
     * starts a new one, and onStop cancels the task and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog. It is inflated when dialog 2 is first created;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold the track info dialog contents. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog shows
     * each non-empty text in its own section. trackInfoScrollY is the vertical scroll offset of
     * that dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. The track info menu choice and onPrepareDialog set
     * it, while showTrackInfo, cancellation and onDestroy clear it. It is saved as
     * GettingTrackInfo so a recreated activity skips the forced playlist reload.
     */
    AudioItem pendingItem;
    /**
     * The running track info task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a value written on one thread is seen by the others. onPrepareDialog does not
     * query a live stream with this URI again. It is saved and restored under the LastBad7Html
     * key.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resource arrays call for expansion by the playlist manager. It decides
     * whether onCreate loads the list or builds it, whether onStop saves it and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh start that did not come from a notification. Whichever of
     * onServiceConnected and updateAdapter first has both a playlist and a service consumes this
     * flag and clears it.
     */
    private boolean autoPlayOnStart;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while needRefresh holds; showRefreshAction expands its
     * action view to show progress.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshAction request made before the options menu existed, so
     * onCreateOptionsMenu can replay it; it is saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * saved as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. Playlists arriving from the playlist manager replace it, and
     * after onServiceConnected adopts the service's list it can be the same object the service
     * plays.
     */
    private Playlist playlist;
    private TrackInfoLoader metadataTask;

    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means the accent color has not been read yet. onCreate fetches it once, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * These two fields carry a pending sound request through the permission dialogs.
     * permissionRequestCode holds the kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingSoundType holds the playlist index of the item. A value of -1 in either means no
     * request, and every ending of the permission flow puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingSoundType = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * showToast reuses this one Toast, so a new message replaces the text of the last one instead
     * of queueing another.
     */
    private Toast toast = null;

    private int iconColor = -536870913;
    private int highlightColor = -536870913;

    /**
     * serviceBound is true while the AudioService connection is live, and bindPending marks a bind
     * call still waiting for that connection. onStart binds only when both are false, and onStop
     * unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Gates for the context menu entries and their handlers: each system sound entry needs its
     * flag, and sharing is on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    private boolean showShareAction = true;

    /**
     * The visibility the time text gets on the next blink tick; it flips on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the asset fallback use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display at the time onCreate ran.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, or -1 when there is none. It
     * takes precedence over autoPlayOnStart and is cleared once used.
     */
    private int autoPlayIndex = -1;

    /**
     * Connection to AudioService. On connect it refreshes the controls, then decides whether the
     * service adopts this activity's list or the activity adopts the service's list, and then runs
     * any pending auto play. Both this callback and updateAdapter check the autoplay fields,
     * because either one may be the first to have both the playlist and the service.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // serviceBound is set true in every case, while each step below checks audioService
            // for null before using it.
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service already paused on this list restarts the blinking time display, which
            // onStop had stopped.
            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
            }

            // playlist can only be null on startup
            if (playlist != null && audioService != null)
            {
                // A missing or empty service list gets this list, with autoplay off. If the
                // service already holds a list that isSameAs this one, that list replaces this
                // activity's object, so the adapter shows the service's current index and state. A
                // different non-empty service list is left alone.
                Playlist sPlaylist = audioService.getPlaylist();
                if (sPlaylist == null || sPlaylist.size() == 0)
                {
                    // set service playlist to activity as first configuration
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                if (playlist.isSameAs(sPlaylist))
                {
                    // Their current playlist is same as our current playlist; show it
                    playlist = sPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(sPlaylist);
                }

                // handle pending actions that come from user activity like clicking on the track list;
                // playback starts only when the service is stopped, or paused on another list
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Worked case: the service is paused on this same list, so mayPlay is false and
                // neither the requested index nor track 0 starts, which keeps the paused track.
                // Both autoplay fields are cleared either way, so updateAdapter does not start a
                // track a second time.
                if (autoPlayIndex >= 0)
                {
                    if (mayPlay)
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                else
                if (autoPlayOnStart)
                {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only serviceBound is cleared here; audioService keeps its value until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // On connect the cache service is told the index file and cache file names used by
            // this activity.
            ServiceBinder sb = (ServiceBinder)binder;
            cacheService = (AudioCacheService)sb.serviceRef.get();
            cacheBound = true;

            cacheService.setIndexFile("audio_cache.dat");
            cacheService.setCacheFile("Radio156013_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // metadataTask is dropped together with the connection.
            metadataTask = null;
        }
    };

    // toggles the visibility of the time display while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeView != null)
            {
                // Each tick shows the text if the previous tick hid it, and hides it otherwise;
                // stopBlinking always leaves it visible.
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the playback position once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                // seekBar stays null until resetProgress looks it up, so before that only the time
                // text is updated and the repost goes through timeView.
                if (seekBar != null)
                {
                    // getPosition returns -1 when no position is known. The bar is then set to -1,
                    // which ProgressBar clamps to its minimum, and the text reads 0:00. The
                    // runnable reposts itself one second later only while isPlaying is true, so
                    // the chain ends by itself after a pause or a stop.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Title "Song", album "Best", artist "Band" and year "1999" give "Song (Best, Band, 1999)".
     * Artist and year alone give "Song (Band, 1999)", and year alone gives "Song (1999)". A
     * shareable item adds a space and its URI. Without a title, the URI alone is used. A non-empty
     * result is wrapped in the listening_to string; an empty one is returned as is.
     */
    private String describeItem(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    {
                        if (hasYear)
                            title += year;
                    }

                    title += ")";
                }

                s = title;
                if (item.isRemote())
                {
                    if (s.length() > 0)
                        s += " ";
                    s += item.uri;
                }
            }
            else
            {
                String u = item.uri;
                if (u != null && u.length() > 0)
                    s = item.uri;
            }
        }

        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Runs system sound request s (1 ringtone, 2 notification, 3 alarm) for playlist item
     * itemIndex once WRITE_EXTERNAL_STORAGE is granted. If the permission is granted,
     * setSystemSound runs at once. If not, either a rationale dialog appears whose OK button
     * requests the permission, or the permission is requested directly. Both requests use s as the
     * request code, so the answer reaches the matching case of onRequestPermissionsResult, which
     * reads the stored pendingSoundType.
     */
    private void applySoundWithPermission(int s, int itemIndex)
    {
        int rc = PackageManager.PERMISSION_GRANTED;

        // The request is stored first, so the dialog handlers and onRequestPermissionsResult can
        // find it after this method returns.
        permissionRequestCode = s;
        pendingSoundType = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            rc = PackageManager.PERMISSION_DENIED;
        if (rc == PackageManager.PERMISSION_DENIED)
        {
            // Check if we need to show a message explaining why we need this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Only OK continues. The Cancel button shares this listener and falls to
                        // the default branch, which drops the pending request just as dismissing
                        // the dialog does.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Radio156013.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showChoiceDialog(msg, handler, cancelHandler);
                return;
            }
            else
            {
                // Request the permission
                ActivityCompat.requestPermissions(Radio156013.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, s);
                return;
            }
        }
        else
        {
            // Values of s other than 1 to 3 set no sound, but the pending request is cleared in
            // every case.
            switch (s)
            {
                case 1:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks Radio156013_PlaylistManager to load the saved playlist file. The answer comes back to
     * PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the receiver
     * then installs the list or falls back to expandPlaylist. maxAgeMillis travels with the
     * request as the max age extra.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        String action = "com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this, Radio156013_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio156013_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when track info for item is ready, with info null or StreamInfo.empty() when there is
     * no stream data, as onPrepareDialog does for the last bad URL. The task and pending item are
     * dropped at once. The dialog work is posted to the main thread handler, which removes
     * progress dialog 3, fills the fields and shows dialog 2; onPrepareDialog then copies the
     * fields into the view.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String shoutcast = "";
                    // The check against StreamInfo.empty() compares references, so only null or
                    // that exact instance counts as no data.
                    if (info == null || info == StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String lf = System.getProperty("line.separator");
                        // With song data the title gets two line separators and then the song
                        // title; for example, item title Jazz and song title Tune show Jazz, an
                        // empty line, then Tune.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lf + lf + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // The stream section has five lines: online or offline (any non-zero
                        // status counts as online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shoutcast =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lf +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            lf +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            lf +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            lf +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are emptied so their sections are hidden, and the
                    // scroll offset restarts at the top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Shows an OK and Cancel dialog. Both buttons call clickHandler, which tells them apart by its
     * which argument; dismissing the dialog without pressing a button calls cancelHandler.
     */
    private void showChoiceDialog(String msg, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, clickHandler)
            .setNegativeButton(android.R.string.cancel, clickHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * Shows pause and hides play only while the service is playing this activity's list. For
     * example, isPlaying true while the service plays another list still shows play. The buttons
     * are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean myTrack = isPlaying && this.isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (myTrack)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (myTrack)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, as resolved by the
     * cache service, exists on disk.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL gives false, so a live stream without a URI is never queried. Any other URL
     * counts as different unless it equals lastBadUrl, and a null lastBadUrl makes every non-null
     * URL different.
     */
    private boolean isDifferentFromLastBad(String curUrl)
    {
        return curUrl != null && !curUrl.equals(lastBadUrl);
    }

    /**
     * Sets every track info text to null. onPrepareDialog treats null like empty, hiding the
     * section, and shows the track_has_no_title string in place of a null title.
     */
    void clearTrackInfo()
    {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
    }

    // the track info dialog opens at its top
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the track info dialog from the fields when showDialog(2) shows it
    void updateTrackInfoDisplay()
    {
    }

    /**
     * Used when the sound change first needs the write settings permission. The request is stored,
     * and OK opens the system write settings screen for this package with request code 50.
     * onActivityResult then checks canWriteSettings again and resumes with
     * applySoundWithPermission. Cancel or dismissal clears the request.
     */
    private void requestWriteSettingsPermission(int s, int itemIndex)
    {
        permissionRequestCode = s;
        pendingSoundType = itemIndex;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user to grant the write settings permission
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        showChoiceDialog(msg, clickHandler, cancelHandler);
    }

    // copies the selection and playback state of the service playlist into the new playlist
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Both the service and the new list must exist; otherwise nothing changes.
        if (audioService != null && newPlaylist != null)
        {
            Playlist sPlaylist = audioService.getPlaylist();
            if (sPlaylist != null)
            {
                Playlist.prepare();

                // When the service list does not match the list shown so far, it must be the same
                // list as the new one. Otherwise the method returns and the service keeps its own
                // list. When it does match, the index copy is skipped and only the state is
                // carried over.
                if (!sPlaylist.matches(playlist))
                {
                    if (!sPlaylist.isSameAs(newPlaylist))
                        return;

                    // get the current track from the service playlist
                    int sIndex = sPlaylist.getCurrentIndex();
                    // The stored service index is used only when it points at the item the service
                    // is playing. Otherwise the playing item is looked up in the new list by item,
                    // then by URI. For example, index -1 with the playing item at position 4 of
                    // the new list gives 4. An index that isValidIndex rejects leaves the new
                    // list's own index.
                    if (sIndex == -1 || !AudioItem.areSame(sPlaylist.getItem(sIndex), audioService.getCurrentItem()))
                    {
                        // find the track that is playing
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            sIndex = newPlaylist.indexOf(item);
                            if (sIndex == -1)
                                sIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            sIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(sIndex))
                        newPlaylist.setCurrentIndex(sIndex);
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // This line is also reached when the service has no list, so the service then gets the
            // new list as well.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * newColor -1 means use the text color of the toolbar theme, if the theme defines one; any
     * other value is used as given. highlightColor is derived as the theme accent for that color,
     * while every control and text below is painted with iconColor.
     */
    private void applyToolbarColor(int newColor)
    {
        if (newColor == -1)
        {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
        }
        else
        {
            iconColor = newColor;
        }

        highlightColor = iconColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), iconColor);

        int color = iconColor;

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(color);
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(color);
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, an item that is not a live
     * stream and, for ringtones only, telephony. The first check that fails shows a long toast. If
     * all pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type, and it reports back through the RINGTONE_SET and ERROR broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setSystemSound(int itemIndex, int soundType)
    {
        AudioItem item;

        boolean canDoWork;

        canDoWork = isExternalStorageMounted();
        if (canDoWork)
        {
            if (playlist != null)
            {
                item = null;
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String toastText = getString(R.string.unable_to_set_live_stream, soundTypeName(soundType));
                        Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        // A device whose phone type is none cannot take a ringtone, but
                        // notification and alarm sounds still go through.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            String toastText = getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType));
            Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The view is looked up on first use and then reused; onStop does not drop it.
     */
    private void setCurrentTime(String time)
    {
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(time);
    }

    /**
     * Selects trackIndex in the playlist and asks the service to play it with this activity's
     * list. The item comes from the adapter only to check that it exists. Nothing is sent when the
     * adapter, the item or the service is absent, even though the playlist index has already
     * moved. If the service is not bound yet, it is bound here and the controls update in
     * onServiceConnected instead.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = ((PlaylistAdapter)adapter).getItem(trackIndex);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the cached title view makes updatePlaybackUi look it up again and
                // rewrite the title, since it sets the title only when titleView is null.
                titleView = null;

                if (!serviceBound)
                {
                    // Start the service if not already started
                    bindPending = true;
                    bindService(intent, playlistConnection, BIND_AUTO_CREATE);
                    return;
                }
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is absent.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType)
    {
        int nameResId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameResId);
    }

    /**
     * Returns "radio_event", built by lower-casing "Radio" and adding the suffix.
     */
    private static String eventName()
    {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Starts a fresh expansion of the playlist. A descriptor built without tracks, carrying the
     * name, modes and owner, is handed to the manager through setCurrentPlaylist. The intent names
     * the four resource arrays to fill it from and asks for the result to be saved. The refresh
     * progress stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        String action = "com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null, getApplicationContext(), Radio156013_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio156013/radio_playlist_45";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();     // the id of the playlist is the name of the activity

        Radio156013_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio156013_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio156013_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio156013_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio156013_track_types);

        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio156013_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist: it creates the adapter on the first call and swaps the adapter's
     * list after that, then scrolls to the saved row and restarts the cache sync. It also runs any
     * pending autoplay by the same rule as onServiceConnected, since the playlist may arrive after
     * the service connects.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio156013));
        }
        else
        {
            PlaylistAdapter curAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (curAdapter != null)
                curAdapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Cancelling first keeps a single sync task running; its result redraws the rows when
        // cache states changed.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();

        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on another list; for example, a service paused on this same list plays nothing.
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            }
            else
            {
                // Returning here skips nothing, because autoPlayOnStart is already false.
                if (!autoPlayOnStart)
                    return;
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * PLAYLIST_MODE and REPEAT_MODE live in this named preferences file, which is separate from
     * the getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode currentPlaylistMode()
    {
        // The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            result = Playlist.ShuffleMode.valueOf(savedMode);

        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else
            if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Sets the shuffle mode on the shown list and on the service's list, which may be a different
     * object, then stores it as PLAYLIST_MODE so currentPlaylistMode returns it from then on.
     * commit writes synchronously. A non-empty msg is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist sPlaylist;
        if (audioService != null)
            sPlaylist = audioService.getPlaylist();
        else
            sPlaylist = null;
        if (sPlaylist != null)
            sPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Sets the repeat mode on the service and on the shown list and stores it as REPEAT_MODE;
     * PlaylistManagerReceiver applies that stored mode to every newly loaded or expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Scrolls to the listIndex saved by saveListState, or to the top when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when the layout manager returns -1 because no row is
     * fully visible, together with the playlist's player state and current index. Called from
     * onPause and before a refresh expansion.
     */
    protected void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Needs both the blinker and the time view, and leaves the text visible, so stopping never
     * leaves the time hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeView != null)
        {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * True when the service holds a list that isSameAs the shown one. The controls, the broadcast
     * handling and the prev and next buttons act through the service only then.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M there is no runtime write settings check, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // check if the user has granted the settings permission
            if (!android.provider.Settings.System.canWrite(this))
            {
                result = false;
            }
        }

        return result;
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Without a TelephonyManager the device is treated as having telephony; only PHONE_TYPE_NONE
     * gives false.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    /**
     * Only the fully mounted state counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }

    /**
     * If the options menu does not exist yet, the request is kept in progressPending and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction()
    {
        boolean pending = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Also drops any replay request that was still waiting for the menu.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        progressPending = false;
    }

    /**
     * Refreshes the title, time and buttons, but only while the service is playing this list. The
     * title is written only when titleView is null, which playTrack and onStop arrange. The
     * position updater is removed before it is posted, so repeated calls never run two chains at
     * once.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                // set the current title of the track
                if (titleView == null)
                    setTrackTitle(audioService.getTrackTitle());

                // set the current time of the track
                int curPos = audioService.getPosition();
                String time = "0:00";
                if (curPos != -1)
                    time = TimeFormatter.format(curPos);
                setCurrentTime(time);

                if (audioService.isPlaying() && timeView != null)
                {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist object is handed over through the static setCurrentPlaylist before the SAVE
     * intent starts, so the manager saves this list; the PLAYLIST_SAVED answer needs no action
     * here.
     */
    private void savePlaylist()
    {
        String action = "com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.action.SAVE";
        Intent saveIntent = new Intent(action, null, this, Radio156013_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio156013_playlist.json");
        Radio156013_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions are ignored; any other position starts that track and logs a Play event.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio156013");
    }

    /**
     * Builds the long-press menu for playlist index itemId. The group id of each entry names the
     * action and the item id carries the index, which onContextItemSelected reads back. The header
     * and the track info entry need an item, and the ringtone entry also needs telephony. The five
     * download entries appear only for items whose type is not a stream.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemId)
    {
        String sTitle;

        if (playlist != null && playlist.isValidIndex(itemId))
        {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
            {
                sTitle = item.title;
                menu.setHeaderTitle(sTitle);

                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (canSetRingtone && hasTelephony())
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            if (canSetNotification)
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            if (canSetAlarm)
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            if (canShare)
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            if (item != null && !item.type.isStream())
            {
                menu.add(11, itemId, 0, R.string.audio_context_menu_download);
                menu.add(12, itemId, 0, R.string.audio_context_menu_queue_download);
                menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, itemId, 0, R.string.audio_context_menu_cache_priority);
                menu.add(19, itemId, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String s = getString(R.string.Radio156013_activity_title);
        return s;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The names of the parent activity classes come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Answered by the shared themeChecker for the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the write settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a request is still
     * stored, the sound flow continues with the storage check; otherwise the request is dropped.
     * super is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

        // check if the request code is the one from the settings intent
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS)
        {
            // check if the user has granted the settings permission
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingSoundType != -1)
                    applySoundWithPermission(permissionRequestCode, pendingSoundType);
            }
            else
            {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop send intents to the service and
     * do nothing before it connects. Prev and next go through the service only while it plays this
     * list; otherwise they move the selection in the shown list and redraw the rows, or show a
     * toast when there is no list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Intent intent;

            int itemId = view.getId();
            if (itemId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Play gives the service this list and the current index, or index 0 when
                    // there is no list.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio156013");
                }
            }
            else
            if (itemId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (itemId == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (itemId == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                if (playlist != null)
                {
                    // Outside playback only the selection moves, and notifyDataSetChanged redraws
                    // every row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            if (itemId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            if (itemId == R.id.indicator_shuffle)
            {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, with a toast naming the new state.
                Playlist.ShuffleMode currentMode = currentPlaylistMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    currentMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(currentMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    currentMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(currentMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else
            if (itemId == R.id.indicator_repeat)
            {
                // currentMode starts from the playlist's repeat mode, so each tap moves to the next
                // mode with its toast.
                Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // The cycle runs OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF; a null mode counts as OFF.
                switch (currentMode)
                {
                    case OFF:
                        currentMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(currentMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        currentMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(currentMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        currentMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(currentMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the playlist index set by onCreateTrackContextMenu, and the group id
     * chooses the action. Handled groups return true even when a check inside skips the action;
     * unknown groups and item id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            AudioItem audioItem;
            String message;

            Intent intent = null;

            int group = item.getGroupId();
            switch (group)
            {
                // Storing pendingItem and showing progress dialog 3 starts the fetch, because
                // onPrepareDialog for dialog 3 launches the task.
                case 6:
                {
                    if (playlist != null)
                    {
                        // invoke 'track info' for the selected item
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // System sound groups 1 to 3 check the write settings permission first and the
                // storage permission after it, each through its own dialog when it is not granted.
                case 1:
                {
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                            applySoundWithPermission(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
                case 2:
                {
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                            applySoundWithPermission(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                case 3:
                {
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                            applySoundWithPermission(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                // Shares describeItem's text, or the listening_to text with the app name when that
                // text is empty.
                case 4:
                {
                    if (canShare)
                    {
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                message = describeItem(audioItem);
                                if (message.length() == 0)
                                {
                                    String appName = AppInfo.getAppName(this, accentColor);
                                    message = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }

                // Download, then play: a PendingIntent that plays this index with this list's id
                // is passed to the cache service as its autoplay intent. A second PendingIntent,
                // which reloads the saved playlist file, travels inside it.
                case 11:
                {
                    // enqueue and play this song
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            String title;
                            Intent playIntent;

                            // The system reuses a PendingIntent whose request code and intent
                            // match an earlier one, ignoring extras, so a fresh request code keeps
                            // this track's play request apart from one made for another track.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            title = audioItem.title;

                            playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio156013_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);

                            // build playlist reload intent
                            Intent loadPlaylistIntent = Radio156013_PlaylistManager.buildLoadIntent(this, "Radio156013_playlist.json");
                            PendingIntent playlistReloadIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", playlistReloadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // With the cache service bound, the call goes straight to it;
                                // otherwise a DOWNLOAD intent with the same URI and autoplay
                                // intent starts the service.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio156013");
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Queue only: the same download without autoplay.
                case 12:
                {
                    // enqueue this song
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                // no bound service
                                intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }

                // Groups 14 and 15 play the chosen index directly and log a Play event.
                case 14:
                case 15:
                {
                    playTrack(itemId);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio156013");
                    break;
                }

                // Pause (group 16) and stop (group 17) act only when the service plays this list
                // and the index is playable.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean myTrack = playlist.isSameAs(audioService.getPlaylist());
                        if (myTrack && playlist.isPlayable(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean myTrack = playlist.isSameAs(audioService.getPlaylist());
                        if (myTrack && playlist.isPlayable(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Cache priority: when the service plays this list and the item is playable,
                // playback stops first. The item's URI gets priority 0 when the cache service is
                // bound, and the rows are redrawn after either change.
                case 18:
                {
                    boolean streamSelected = false;
                    if (audioService != null && playlist != null)
                    {
                        boolean myTrack = playlist.isSameAs(audioService.getPlaylist());
                        if (myTrack && playlist.isPlayable(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (cacheService != null)
                                cacheService.setPriority(playlist.getUri(itemId), 0);
                            streamSelected = true;
                        }
                        else
                        if (cacheService != null)
                        {
                            cacheService.setPriority(playlist.getUri(itemId), 0);
                            streamSelected = true;
                        }
                        if (streamSelected)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deletes the cached download, either directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.delete(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and its layout manager exist before updateAdapter can run. Saved state restores
     * the track info, title and refresh flags. Then the playlist is either requested from the
     * manager or built from resources; if the manager is still busy, this waits for its pending
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio156013_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own id, and a null inflate result hides the
            // stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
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

        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh start, so recreating the
            // activity does not start the track again.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from a notification with no saved state leaves autoPlayOnStart false,
        // so nothing starts by itself.
        autoPlayOnStart = savedInstanceState == null && !startedFromNotification;

        final int typesId = R.array.Radio156013_track_types;
        final int filesId = R.array.Radio156013_track_files;
        if (!Radio156013_PlaylistManager.isLoadingOrExpanding(this))
        {
            // force reload unless showing track info or waiting for track info
            boolean reloadPlaylist = !showingTrackInfo && !gettingTrackInfo;
            playlistExpandable = Playlist.isExpandable(this, typesId, filesId);
            if (playlistExpandable)
            {
                needRefresh = true;
                // 86400000 ms is 24 hours; 0 is passed while track info is shown or being fetched.
                loadPlaylist(reloadPlaylist ? 86400000L : 0L);
            }
            else
            {
                // A list that needs no expansion is built here from the four resource arrays, with
                // the saved shuffle mode and repeat OFF, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio156013/radio_playlist_45";
                expander = expander.addTracks(this, filesId, R.array.Radio156013_track_titles, R.array.Radio156013_track_descriptions, typesId);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();     // the id of the playlist is the name of the activity
                playlist = expander.build();
                updateAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are worked out again, and after recreation the restored
            // values stay. An expansion already under way shows the refresh progress.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, typesId, filesId);
            if (Radio156013_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // apply colors from theme
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info view, and dialog 3 is the indeterminate progress shown while that
     * info loads. Cancelling dialog 3 cancels the task and removes the dialog, so the next
     * showDialog(3) builds it anew and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog pd;

        switch (id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Either way of closing the dialog clears showingTrackInfo, so
                            // onSaveInstanceState records it as closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }})
                    .create();
                break;
            }
            case 3:
            {
                pd = new ProgressDialog(this);
                dialog = pd;

                String curText = getString(R.string.getting_track_info);
                pd.setMessage(curText);
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // cancel the read task
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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
     * When sharing is enabled, the share item is always shown as an action. The refresh item stays
     * only while needRefresh holds, and a progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * After super runs, the ad is loaded again into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items need a playlist and otherwise pass to super. The shuffle items apply the mode
     * without a toast and still pass to super, because handled is set false. Refresh saves the
     * list position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        String msg = null;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
            {
                saveListState();

                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio156013");
                break;
            }
            case R.id.share:
            {
                msg = "";
                // The share text comes from the service's track title unless that title is the
                // no_track placeholder, with the URI added for a remote item. Without a service
                // track it comes from describeItem of the current item. With no text at all it
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String songName = audioService.getTrackTitle();
                    if (songName != null && songName.length() > 0)
                    {
                        String placeHolder = getString(R.string.no_track);
                        if (!songName.equals(placeHolder))
                            msg = getString(R.string.listening_to, songName);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += item2.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = describeItem(playlist.getCurrentItem());
                }
                if (msg.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, accentColor);
                    msg = getString(R.string.listening_to, appName);
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Saves the list position on every pause, so restoreScrollPosition can return to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();

        configRetained = false;
    }

    /**
     * Dialog 2 shows the title, artist, album, year, stream status and description. Each section's
     * heading, line and text are shown or hidden together, depending on whether the text is
     * non-empty. Dialog 3 starts the fetch task that suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;
                    View label;
                    View line;

                    tv = (TextView)(trackInfoView.findViewById(R.id.title_text));
                    if (tv != null)
                    {
                        String title = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title string.
                        if (title == null || title.length() == 0)
                            title = getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }

                    label = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text has been laid
                                // out, when the saved offset can be reached.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3:
            {
                // Live streams get a StreamStatusTask unless their URI is lastBadUrl. Assets get
                // an AssetInfoTask that reads the asset's file descriptor. Every other item gets a
                // StreamInfoTask for its URI. Each task reports through a listener built for this
                // activity and item.
                AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String curUrl = item.uri;
                        // A live stream whose URI equals lastBadUrl is not queried again, and the
                        // dialog opens with empty stream info.
                        if (isDifferentFromLastBad(curUrl))
                        {
                            pendingItem = item;

                            Radio156013TrackDownloadListener owner = new Radio156013TrackDownloadListener(this, item);
                            StreamStatusTask task2 = new StreamStatusTask(owner);

                            infoTask = task2;
                            task2.execute(new String[] { curUrl });
                        }
                        else
                        {
                            // no alternate content; just set the item into the track info dialog
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        Radio156013TrackInfoLoadListener owner = new Radio156013TrackInfoLoadListener(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(owner);

                            infoTask = assetInfoTask;

                            try
                            {
                                String audioUrl = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String fullUri = audioUrl;
                                // Asset paths are relative to the playlist folder when one is set,
                                // so folder music and uri a.mp3 give music/a.mp3.
                                if (assetFolder != null && !"".equals(assetFolder))
                                    fullUri = assetFolder + "/" + audioUrl;
                                // openFd throws an IOException for an asset it cannot open,
                                // including one stored compressed; the catch below handles both.
                                AssetFileDescriptor afd = getAssets().openFd(fullUri);
                                assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException ioe)
                            {
                                // If the asset cannot be opened, the pending fetch is dropped and
                                // the fallback for the item is posted in place of a task.
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Radio156013TrackInfoFallback(this, item));
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(owner);

                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // With no pending item, for example after it was cleared, the error runnable
                    // is posted instead.
                    if (handler != null)
                        handler.post(new Radio156013TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Request codes 1 to 3 come from applySoundWithPermission. A cancelled request has empty
     * result arrays and sets nothing. The pending request is cleared after every result, including
     * the codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int s, String permissions[], int[] grantResults)
    {
        switch (s)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(s, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * For an expandable list, the manager's last status decides what happens on return: EXPANDED
     * starts a new expansion, SAVED reloads with a 24-hour maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio156013_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * TrackInfoScrollY is written only while the dialog is showing, and onCreate reads 0 when it
     * is absent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only when set; its presence tells onCreate that a fetch was under
        // way.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

    /**
     * Binds AudioService and AudioCacheService once per start and registers the three local
     * receivers that are not already registered. It then refreshes the controls from any state the
     * service already has.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            // Build bind intent
            bindPending = true;
            // The PLAYER_TYPE extra uses the same value 3 as the play requests.
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);

            // Start the service if not already started
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            // Marked bound right away, so onStop unbinds even if the connection has not arrived.
            cacheBound = true;
        }

        // Create the receivers if not already created
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding, the sync task is cancelled, both services are unbound and the receivers are
     * unregistered. The cached title and seek bar views are dropped so they are looked up again on
     * the next start.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio156013_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while the bind is still pending also drops a connection that has not arrived
        // yet.
        if (serviceBound || bindPending)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The blinker starts again when the service connects on the next start.
        if (blinker != null)
            blinker.stop();
        // Each receiver is unregistered and set to null, so onStart registers a fresh one.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged, but the text color is applied
     * either way; a text color of -1 selects the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.swatchColor);
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService; both are recognised,
     * and neither leads to any visible action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. For a loaded or expanded list it first decides
     * whether the service should get the list, then installs the list with the saved repeat mode
     * and the current shuffle mode, syncs it with the service and redraws. A loaded list is also
     * saved and updates the controls. A list that could not be loaded triggers an expansion, and
     * an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean applyToService;

            if ("com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // apply to audio service playlist
                applyToService = false;
                // The service gets the new list only when it has none or holds the same list as
                // the one shown so far. This is checked before playlist is replaced, while the
                // field still names the old list.
                if (audioService != null)
                {
                    Playlist sPlaylist = audioService.getPlaylist();
                    if (sPlaylist == null || sPlaylist.isSameAs(playlist))
                        applyToService = true;
                }
                // set playlist to new loaded playlist
                Playlist.RepeatMode before_repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Repeat mode comes from the saved REPEAT_MODE, and shuffle mode comes from
                // currentPlaylistMode, the saved mode, else the mode of the list shown until now.
                Playlist.ShuffleMode before_shuffleMode = currentPlaylistMode();

                // newPlaylist is read from the manager's static slot; when it is null the old list
                // stays and nothing else happens.
                Playlist newPlaylist = Radio156013_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = before_repeatMode;
                    playlist.shuffleMode = before_shuffleMode;

                    syncWithServicePlaylist(playlist);

                    // update recycler view
                    updateAdapter();

                    savePlaylist();

                    if (applyToService)
                    {
                        // audioService is not null here, because applyToService is set only when
                        // it was not null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // do post processing same as if service just started
                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            }
            else
            if ("com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // playlist was not loaded; expand default playlist
                expandPlaylist();
            }
            else
            if ("com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // apply to audio service playlist
                applyToService = false;
                if (audioService != null)
                {
                    Playlist sPlaylist = audioService.getPlaylist();
                    if (sPlaylist == null || sPlaylist.isSameAs(playlist))
                        applyToService = true;
                }
                // set playlist to new loaded playlist
                Playlist.RepeatMode before_repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // The modes are read before the list is replaced, so the shuffle mode can still
                // fall back to the old list's mode.
                Playlist.ShuffleMode before_shuffleMode = currentPlaylistMode();

                Playlist newPlaylist = Radio156013_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = before_repeatMode;
                    playlist.shuffleMode = before_shuffleMode;

                    syncWithServicePlaylist(playlist);

                    updateAdapter();

                    if (applyToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else
            if ("com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.mivorio.dev127586.app330167.Radio156013.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // leads to an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service plays this activity's list.
     * State changes drive the title, buttons, blinking and the row redraw, while position, text
     * and error broadcasts update the time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            AudioService.PlaybackState playbackState;
            String statusString;

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action))
            {
                statusString = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, because valueOf throws
                // otherwise.
                playbackState = AudioService.PlaybackState.valueOf(statusString);
                switch (playbackState)
                {
                    // Preparing shows the pause button at once and resets the time, so the
                    // controls respond before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A stopped service blanks the title unless the title already shows the
                        // no_track placeholder.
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
                // The rows are redrawn after every state change, so each row can show the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int index = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(index);
                    setCurrentTime(TimeFormatter.format(index));
                }
                else
                {
                    int index = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(index));
                }
            }
            else
            if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String msg = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Non-empty text that arrives while the
                // service is stopped and a real title is shown becomes an empty title, matching
                // the blanking done for Stopped.
                if (msg == null || msg.length() == 0)
                    msg = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        msg = "";
                setTrackTitle(msg);
            }
            else
            if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action))
            {
                statusString = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (statusString != null)
                    setTrackTitle(statusString);
            }
        }
    }

    /**
     * Runs in the background to bring the cache index in line with the files on disk and with what
     * the player is doing, then redraws the rows if anything changed. It reads the activity's
     * playlist, player and cache service from the background thread. updateAdapter and onStop
     * cancel it, and each loop checks isCancelled before every item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio156013 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            Boolean changed = (Boolean)object;

            // changed is the Boolean returned by doInBackground; a cancelled task never redraws.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean pendingUpdate = false;
            String uri;
            Playlist playlist = activity.playlist;
            AudioService player = activity.audioService;
            boolean canReadCache;
            boolean canDownload;

            boolean myPlaylist;
            boolean isCurrentStream;
            AudioItem current;

            // Needs a playlist and a bound cache service; otherwise it returns false and changes
            // nothing.
            if (playlist != null && activity.cacheService != null)
            {
                canReadCache = isExternalStorageMounted();
                canDownload = NetworkState.isOnline();

                if (player != null)
                {
                    // For another list, myPlaylist is false, which keeps the current-item step
                    // below from running whatever current is.
                    myPlaylist = playlist.isSameAs(player.getPlaylist());
                    if (myPlaylist)
                        current = player.getCurrentItem();
                    else
                        current = AudioItem.empty();

                    int len = playlist.size();
                    for (int i = 0; i < len; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            isCurrentStream = item.isSameAs(current);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // Files are reconciled first. An item flagged cached whose file is
                                // absent, or unreadable because storage is not mounted, loses the
                                // flag. An item in the DOWNLOADED state without the flag gets the
                                // flag back if its file is there; otherwise its state is reset to
                                // NONE.
                                if (cacheItem.cached)
                                {
                                    if (!(canReadCache && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setCached(uri, false);
                                        pendingUpdate = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // if file does not exist, remove the 'downloaded' state
                                    if (canReadCache && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setCached(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    pendingUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // While online, a QUEUED item that is downloadable and not a live
                                // stream is passed to queueDownload again.
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // recover dropped cache item download
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!myPlaylist || !isCurrentStream))
                                {
                                    // A PLAYING or STREAMING state left on an item the player is
                                    // not on becomes STOPPED. For example, item A still marked
                                    // PLAYING after the player moved to item B becomes STOPPED
                                    // here, and B gets its state in the next step.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    pendingUpdate = true;
                                }
                            }

                            // The current item of this list takes its state from the player:
                            // STREAMING or PLAYING while playing, and PAUSED while paused. A
                            // player that is neither leaves the state as it is.
                            if (myPlaylist && isCurrentStream)
                            {
                                // this is our cache item and we are active
                                AudioCacheService cacheService;
                                CacheItem.CacheState cacheState;
                                if (player.isPlaying())
                                {
                                    cacheService = activity.cacheService;
                                    if (player.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!player.isPaused())
                                        continue;
                                    cacheService = activity.cacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(uri, cacheState);
                                pendingUpdate = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run, and items whose cache state needs
                    // no change are skipped.
                    int len = playlist.size();
                    for (int i = 0; i < len; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    if (canReadCache && activity.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setCached(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    // if file does not exist, remove the 'downloaded' state
                                    if (canReadCache && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setCached(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                pendingUpdate = true;
                            }
                        }
                    }
                }
            }
            else
            if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Boxed as a Boolean for onPostExecute.
            return pendingUpdate;
        }
    }
}
