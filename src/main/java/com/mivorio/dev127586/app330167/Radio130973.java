/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onStart binds both services and registers local
 * broadcast receivers. onStop saves the playlist, cancels the cache sync task, unbinds and
 * unregisters, so the services and receivers are only live between those two calls. The playlist
 * comes either straight from resource arrays or, when it is expandable, from
 * Radio130973_PlaylistManager, whose load and expand broadcasts end in refreshPlaylistView.
 * Commands reach the services as intents or direct calls, and playback state comes back through
 * AudioServiceReceiver and a one-second position poll.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own click, track-click and context-menu listener. The play, pause and stop
 * buttons therefore land in onClick, and PlaylistAdapter rows land in onTrackClick and
 * onCreateTrackContextMenu. Context menu choices come back through onContextItemSelected.
 */
public class Radio130973 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    //
    // Options
    //

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only use here, passing the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Filled from onToolbarSwatchReady when a real background color (not -1) arrives, and applied
     * there to the music_controls view.
     */
    private int toolbarColor;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Two managed dialog ids. The wait dialog runs the metadata lookup from onPrepareDialog, and
     * the track info dialog shows the result. Both are created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    //
    // Public variables
    //

    int appNameId = -1;
    /**
     * Set once in onCreate from R.id.recycler. Several handlers call getAdapter on it without a
     * null check, so onCreate must have run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared with saveListPosition and restoreListPosition, which read and set the first visible
     * row through it.
     */
    protected LinearLayoutManager layoutManager;

    //
    // Private variables
    //

    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop. playTrack
     * uses it to decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart while the connection is still pending
     * does not bind again. onStop unbinds both services only when this flag is set.
     */
    private boolean serviceBindRequested = false;

    /**
     * Null until the cache connection reports in. Every download action checks it and falls back
     * to a service intent when it is absent.
     */
    private AudioCacheService cacheService;
    /**
     * Cleared on disconnect and in onStop; the cache service reference itself is kept.
     */
    private boolean cacheBound;

    /**
     * Obtained first thing in onCreate. onStart registers all three receivers with it, and onStop
     * unregisters them with it.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * These receivers are created and registered in onStart only while null. onStop unregisters
     * them and sets them back to null, so each start registers fresh instances.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Inflated anew each time the track info dialog is created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Only one sync task is kept. refreshPlaylistView cancels the old task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Sound type waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm. These match
     * the context menu group ids, and -1 means nothing is pending. Alarm is passed on as 4 once
     * the sound is actually set.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist position that goes with pendingSoundType. Both values must be set (not -1) for
     * onActivityResult to resume the request after the write settings screen.
     */
    private int pendingTrackIndex = -1;

    // Track info dialog state
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text the info dialog shows. setTrackInfo writes them, and
     * they are saved and restored with the instance state, so a rotated dialog shows the same text
     * without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. While it is non-null the wait dialog has work to
     * do. It is stored as a parcelable in the saved state, so after recreation the reshown wait
     * dialog starts the lookup again from onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. Cancelling the wait dialog or destroying the activity cancels it
     * with interruption and drops the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored with the instance state. isNewBadUrl compares a stream uri against it,
     * and a match keeps that stream from being looked up again.
     */
    volatile String lastBadUrl;
    /**
     * True while the info dialog is meant to be open. Its OK button and cancel listener clear it.
     * onPrepareDialog fills the views only while it is true, and onSaveInstanceState reads the
     * scroll only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The refresh menu item, or null when the menu has no refresh entry or is not built yet.
     * startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spin was asked for before the refresh item existed. onCreateOptionsMenu
     * starts the spin once the item is found, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu entry is kept. It is set only for expandable playlists, and when
     * false onCreateOptionsMenu removes the entry.
     */
    private boolean needsRefresh;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the shown toast
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Both colors start as the given ARGB constant and are replaced by applyThemeColors from the
     * toolbar theme or the toolbar swatch.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * These flags both add the entries in onCreateTrackContextMenu and guard their handling in
     * onContextItemSelected. With ringtone, notification and alarm off, those sound options never
     * appear.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    /**
     * Decides in onCreateOptionsMenu between an always-visible share action with an icon and
     * removing the share entry.
     */
    private boolean showShareButton = true;

    /**
     * Flipped on every blink tick, so the time view alternates between visible and invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so work posted to it runs on the thread the activity was built
     * on. Dialog changes are posted through it after lookups.
     */
    private final Handler handler = new Handler();
    /**
     * Set while the activity hands over a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheStateTask;
    /**
     * Display rotation as read in onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * read only on a fresh launch and cleared once used, whether or not playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to play on the first chance after a fresh launch that did not come from a
     * notification. It is cleared once the playlist and service are both available.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track list comes through the playlist manager rather than being built directly.
     * It is saved and restored, decides between load and build in onCreate, and triggers a save in
     * onStop.
     */
    private boolean playlistExpandable;

    //
    // UI
    //

    private ImageButton playButton;
    /**
     * The play, pause and stop buttons are found lazily. setPlaybackButtons shows either play or
     * pause, never both.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Found only in the Stopped branch of AudioServiceReceiver and cleared in onStop. While it is
     * null, the position updates go to the time text alone.
     */
    private SeekBar progressBar;
    private TextView timeView;
    /**
     * Cleared by playTrack and onStop. updatePlaybackUi rewrites the title only while it is null,
     * and setTrackTitle finds it again.
     */
    private TextView titleView;
    /**
     * Mirrors the last text given to setTrackTitle. It is saved and restored so the title survives
     * recreation, and it is compared against no_track when playback stops.
     */
    private String statusText;

    //
    // Data
    //
    private Playlist playlist;

    //
    // Connections
    //

    // Used to communicate state from the audio player service
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs once the audio service is bound. It syncs the playlists, refreshes the controls and
        // may start auto play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service hands back a ServiceBinder whose serviceRef yields the service. The null
            // checks on audioService below cover a reference that yields nothing.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlist sync so buttons and time match the
            // service right away. updatePlaybackUi does nothing unless the service already holds
            // this playlist.
            updatePlaybackUi();
            // onStop stopped the blink, so a reconnect while paused on this playlist has to start
            // it again.
            if (audioService != null && isPlaylistPlaying())
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    if (blinkTask != null) blinkTask.start();

            // Three cases. If the service has no tracks, it is given this playlist. If it holds
            // the same playlist, the service's instance is adopted so its current index and state
            // show in the list. If it holds a different playlist, it is left alone and nothing is
            // copied.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Save playlist to the service
                    audioService.setPlaylist(playlist);
                    // The value 3 is the same player type that every PLAYER_TYPE extra from this
                    // activity carries.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Download status from service to playlist
                    playlist = servicePlaylist;
                    // After playlist is replaced by the service's object, the adapter must be
                    // switched to that object too, or the rows would keep drawing the old one.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // A track named in the intent takes precedence over playing track 0. Both flags
                // are cleared so auto-play happens only once. As in refreshPlaylistView, playback
                // starts only when the service is stopped, or paused on a different playlist.
                boolean idle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Worked case: the launch asked for track 2 and the service is stopped, so track 2
                // plays. If the service is already playing this same playlist, idle is false and
                // nothing starts, but both flags are still cleared.
                if (autoPlayTrack >= 0)
                {
                    if (idle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (idle) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared here; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    // Used to communicate state from the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache service is reached through the same ServiceBinder wrapper as the audio
            // service.
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            // The index file and cache file names are set on every connect, before any download,
            // queue or delete call from this activity reaches the service.
            cacheService.setIndexFile("audio_cache.dat");
            cacheService.setCacheFile("Radio130973_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Dropping cacheStateTask here means nothing tied to the old connection is kept past
            // the disconnect.
            cacheBound = false;
            cacheStateTask = null;
        }
    };

    /**
     * Blinks the time text while playback is paused. It is started on Paused and on reconnecting
     * to a paused playlist. It is stopped on Playing, Preparing, Stopped and onStop, and those
     * stop paths also force the view visible again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The time view may not be found yet; the toggle is skipped until setTimeText has
            // looked it up.
            if (timeView != null)
            {
                timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }

        }
    });

    /**
     * Polls the service position and reschedules itself one second later only while the service
     * reports playing. A pause or stop therefore ends the loop by itself, and updatePlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // After onDestroy clears the service reference, a late tick does nothing and does not
            // reschedule.
            if (audioService == null) return;

            // Find the view that shows the time
            if (progressBar != null)
            {
                int seek = audioService.getPosition();
                // A position of -1 means the service has no position, so the text shows 0:00.
                if (seek != -1)
                {
                    progressBar.setProgress(seek);
                    setTimeText(TimeFormatter.format(seek));
                }
                else
                {
                    progressBar.setProgress(seek);
                    setTimeText("0:00");
                }

                // Keep the updates going if playing
                if (audioService.isPlaying())
                {
                    // The next tick is posted on whichever view is present, so its handler carries
                    // the loop.
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }

            // If we're not using SeekBar
            else
            {
                // Without a seek bar only the text is updated; the rescheduling rule is the same.
                int seek = audioService.getPosition();
                if (seek != -1)
                {
                    setTimeText(TimeFormatter.format(seek));
                }
                else
                {
                    setTimeText("0:00");
                }

                // Keep the updates going if playing
                if (audioService.isPlaying())
                {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //
    // Event prefixes
    //

    private static String getEventPrefix()
    {
        // Lowercases the fixed word and appends a suffix: "Radio" becomes "radio", so the result
        // is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    //-----------------------------------------------//
    // Activity events
    //-----------------------------------------------//

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // Request code 50 is the one requestWriteSettingsPermission uses for the system write
            // settings screen. If the right was granted there, the saved request goes on through
            // setSoundWithPermission, which checks the storage permission next.
            if (canWriteSettings())
            {
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
            }
            else
            {
                // Leaving the screen without the right drops the pending sound request.
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Delegates unchanged; playback keeps running in the service after the activity closes.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored. Otherwise the view id picks the command, and clicks on views not
        // listed fall through without effect.
        if (v == null) return;

        switch (v.getId())
        {
            // Play hands the whole local playlist to the service first, so the service plays from
            // this list even when it was holding another one.
            case R.id.play:
                if (audioService != null)
                {
                    // Copy playlist to playback service
                    audioService.setPlaylist(playlist);
                    // The player type is set both on the service object and in the intent extra.
                    audioService.playerType = 3;

                    // Commands go through startService with the action strings the service
                    // supplies, so the service handles them as start commands while it is bound as
                    // well.
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The start index is the playlist's current index, for example 4 after the
                    // user selected the fifth row, or 0 when there is no playlist.
                    i.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    startService(i);

                    // Analytics only: the prefix and title are computed and a Play event is logged
                    // with fixed labels.
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio130973");
                }
                break;

            // Pause and stop need a connected service, and a tap is silently ignored before it
            // connects.
            case R.id.pause:
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            // Previous and next act on the service only when it holds this playlist. Otherwise
            // they just move the local selection and redraw, and without a playlist they show an
            // error toast.
            case R.id.prev:
                if (isPlaylistPlaying())
                {
                    Intent i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null)
                {
                    // Moving the selection changes the row drawn as current, so the whole adapter
                    // is told to rebind.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlaylistPlaying())
                {
                    Intent i = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between two modes. The current mode comes from getShuffleMode, which prefers
            // the stored preference over the playlist, so the toggle follows what was last saved.
            case R.id.indicator_shuffle:
            {
                // Change the shuffle mode with next press
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL, including one read from an older preference,
                // switches to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the cycle
            // starts from OFF, so a press sets ONE_TRACK on the service and in the preferences.
            case R.id.indicator_repeat:
            {
                // Change the repeat mode with each press
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each step shows a toast naming the new mode through setRepeatMode.
                switch (mode)
                {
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
    }

    /**
     * Context items built by onCreateTrackContextMenu carry the track position as item id and the
     * action as group id. This method decodes both.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Positions come from the adapter and are never -1 for the items built here, so -1 marks
        // an item from elsewhere.
        int trackIndex = item.getItemId();

        // Ignore nonspecific events
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // Group ids 1 to 19 pair one for one with the menu.add calls in onCreateTrackContextMenu;
        // 14 to 17 are handled here as well.
        switch (item.getGroupId())
        {
            // The three sound options share one path. On Android M and later the write settings
            // right is checked first; without it the request is parked and the user is sent to the
            // settings screen.
            case 1:
                // Set ringtone
                if (showRingtoneOption)
                {
                    // With write settings allowed, setSoundWithPermission then checks the storage
                    // permission before the sound is exported.
                    if (canWriteSettings())
                        setSoundWithPermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            case 2:
                // Set notification sound
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            case 3:
                // Set alarm sound
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;

            // Share builds the same text as the toolbar share for the chosen track. When that text
            // is empty, it falls back to naming the app.
            case 4:
                // Share
                if (showShareOption)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        // getItem may return null for a position that no longer maps to a track;
                        // that case shows an error instead of sharing.
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null)
                        {
                            // Construct the message to be sent
                            String sendMessage = buildListeningText(ai);
                            // buildListeningText returns "" only when the item has neither title
                            // nor uri.
                            if (sendMessage.length() == 0)
                                sendMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sendMessage);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) this.startActivity(shareIntent);
                }
                break;

            // Only the item is recorded and the wait dialog shown here. The lookup itself starts
            // in onPrepareDialog, which reads pendingItem.
            case 6:
                // Request metadata
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null)
                    {
                        pendingItem = ai;
                        // Because the wait dialog is managed, it is reshown after recreation and
                        // starts the lookup again from the restored pendingItem.
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
                break;

            // Download and play builds a play intent for the audio service and gives it, as a
            // PendingIntent, to the cache service. The cache service fires it when the download
            // ends.
            case 11:
                // Download and play when the download finishes
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(trackIndex);
                    // Items that cannot be downloaded and live streams are skipped silently.
                    if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream()) break;

                    // With flags 0, Android returns an existing PendingIntent that matches on
                    // intent and request code, with its old extras. Each PendingIntent here takes
                    // its request code from RequestCodes.next() so it carries its own extras.
                    int requestCode = RequestCodes.next();
                    Playlist thisPlaylist = playlist;
                    String audioTitle = ai.title;

                    // The play intent names the track index, the player type, the playlist id, the
                    // playlist manager action prefix and, when present, the title.
                    Intent autoPlayServiceIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                    autoPlayServiceIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
                    autoPlayServiceIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    if (thisPlaylist != null)
                        autoPlayServiceIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", thisPlaylist.id);
                    autoPlayServiceIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio130973_PlaylistManager.getActionPrefix());
                    if (audioTitle != null && !audioTitle.isEmpty())
                        autoPlayServiceIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", audioTitle);

                    // The play intent also carries a PendingIntent that starts the playlist
                    // manager load of Radio130973_playlist.json.
                    Intent playlistLoadIntent = Radio130973_PlaylistManager.buildLoadIntent(this, "Radio130973_playlist.json");
                    autoPlayServiceIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                    // A null PendingIntent means the play intent could not be wrapped, which ends
                    // in the error toast below.
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayServiceIntent, 0);
                    if (autoPlayIntent != null)
                    {
                        // With a bound cache service the download is asked for directly. The false
                        // and true arguments are passed as they stand, and the PendingIntent is
                        // attached.
                        if (cacheService != null)
                        {
                            // Pass the auto play intent to the service so it calls it when the download finishes
                            cacheService.download(ai.uri, false, true, autoPlayIntent);
                        }
                        else
                        {
                            // No cache service to set auto-play option,
                            // create service command and pass the autoplayIntent to it
                            Intent downloadOnceIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            // Unbound fallback: the same request is sent as a DOWNLOAD command
                            // with the source uri, the auto play flag and the play intent.
                            downloadOnceIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", ai.uri);
                            downloadOnceIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                            downloadOnceIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadOnceIntent);
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio130973");
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Queueing uses the same downloadable and not-live checks as download and play,
            // without an auto play intent.
            case 12:
                // Queue for download
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                    {
                        Intent i;
                        // A bound service queues the uri directly; otherwise a DOWNLOAD command
                        // with AUTOPLAY false is started.
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(ai.uri);
                        }
                        else
                        {
                            i = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", ai.uri);
                            i.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no command fallback, so the tap is
            // ignored while unbound.
            case 13:
                // Cancel pending download
                if (playlist != null && cacheService != null)
                {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null)
                        cacheService.cancelDownload(ai.uri);
                }
                break;

            // Both play groups play the track at the chosen position through playTrack, and the
            // play is logged.
            case 14:
            case 15:
                // Play
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio130973");
                break;

            // Pause acts only when the service holds this playlist and the chosen row is its
            // current track. Pausing from any other row does nothing.
            case 16:
                // Pause
                if (audioService != null && playlist != null)
                {
                    // Both conditions must hold: same playlist, and the chosen index is the
                    // playlist's current index.
                    boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                    boolean fromPlaylist = playlistIsSame && playlist.isCurrentIndex(trackIndex);

                    if (fromPlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null)
                {
                    boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                    boolean fromPlaylist = playlistIsSame && playlist.isCurrentIndex(trackIndex);

                    if (fromPlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;

            // Releasing a track stops playback when that track is the one playing from this
            // playlist. It then sets the track's cache priority to 0.
            case 18:
                // Release the track and reset its cache entry
                if (audioService != null && playlist != null)
                {
                    boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                    boolean fromPlaylist = playlistIsSame && playlist.isCurrentIndex(trackIndex);
                    boolean changed = false;

                    // The stop is a direct call rather than a command intent, so it happens before
                    // the priority change.
                    if (fromPlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The service is stopped before its cache priority is lowered.
                        audioService.stop();

                        if (cacheService != null)
                        {
                            cacheService.setPriority(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }
                    else if (cacheService != null)
                    {
                        // A track that is not playing only gets its priority lowered.
                        cacheService.setPriority(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    // The list is redrawn only when a priority was actually changed, which needs a
                    // bound cache service.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deleting the cached file goes through a DELETE command when the cache service is
            // unbound, and through a direct call when it is bound.
            case 19:
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai == null) break;

                    Intent i;
                    if (cacheService == null)
                    {
                        i = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", ai.uri);
                        startService(i);
                    }
                    else
                    {
                        cacheService.delete(ai.uri);
                    }
                }
                break;

            // Groups not listed here go to the base class, which decides whether the item is
            // handled.
            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group reports the item handled, even when its option flag was off and
        // nothing was done.
        return true;
    }

    /**
     * Builds the controls, restores dialog and refresh state, reads the auto play intent, and
     * starts getting the playlist. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call the base class onCreate
        super.onCreate(savedInstanceState);

        // Needed by onStart for the receivers, so it is set before anything else.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio130973_activity_title);

        // The radio controls layout is put into the music_controls stub, and the stub is hidden if
        // inflating gives no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Set up buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // The buttons are looked up after the stub inflation, since findViewById sees only views
        // already in the hierarchy.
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

        // The recycler view is required; later code uses it without checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId is filled once, here, and then passed to AppInfo.getAppName when share text
        // falls back to the app name.
        if (appNameId == -1)
            appNameId = AppInfo.getAccentColor(this);

        // Restore application state
        boolean gettingTrackInfo = false;
        // Restores the dialog state, title and refresh state saved by onSaveInstanceState, using
        // the same keys.
        if (savedInstanceState != null)
        {
            // Restore current dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a lookup was under way. It changes the playlist load
            // below so the saved file is used without the 24 hour age limit.
            if (pendingItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedInstanceState.getString("StatusText");
            // Restored title text is written back to the title view at once.
            if (statusText != null) setTrackTitle(statusText);

            // Restore progress icon state if possible
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // The refresh state is restored before the menu is built, so onCreateOptionsMenu keeps
            // the refresh entry and resumes the spin.
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Pull data from the intent
        boolean fromNotification = false;
        // The intent carries the auto play track and whether the launch came from a notification.
        Intent intent = getIntent();
        if (intent != null)
        {
            // A recreated activity has already played the requested track.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // A launch from a notification does not set auto play.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Worked case: a fresh launch from the launcher sets this true, so track 0 plays once the
        // service is idle. A notification launch or a recreated activity leaves it false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Expand the playlist
        Playlist.PlaylistExpander expander;
        // When the manager is not already busy, the playlist is either loaded through it or built
        // here. When it is busy, its later broadcast supplies the playlist.
        if (!Radio130973_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio130973_track_types, R.array.Radio130973_track_files);
            // Expandable lists go through the manager, and their results arrive as broadcasts
            // handled by PlaylistManagerReceiver.
            if (playlistExpandable)
            {
                // Expandable lists get the refresh menu entry.
                needsRefresh = true;

                // Load playlist from file, auto-expand if file was saved more than 24 hours ago
                loadPlaylist((savedInstanceState != null && (showingTrackInfo || gettingTrackInfo)) ? 0 : 86400000);
            }
            else
            {
                // Not a downloadable list
                expander = new Playlist.PlaylistExpander(this);
                // A list that is not expandable is built from the four resource arrays right away
                // and shown at once.
                expander.name = "Radio130973/radio_playlist_36";
                expander = expander.addTracks(this, R.array.Radio130973_track_files, R.array.Radio130973_track_titles, R.array.Radio130973_track_descriptions, R.array.Radio130973_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                // Building the playlist synchronously means refreshPlaylistView runs before the
                // services connect. Auto play then waits for onServiceConnected.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Fast track if we're rebooting or expanding
            if (savedInstanceState == null)
            {
                // Only a fresh launch decides expandability while the manager is busy. A recreated
                // activity keeps the saved value.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio130973_track_types, R.array.Radio130973_track_files);
                if (playlistExpandable) needsRefresh = true;
            }

            // An expansion already in progress gets the spinning refresh icon; if the menu is not
            // built yet, only the request is recorded.
            if (Radio130973_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Set the stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Put an ad on the screen
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad layout; the same call is repeated on onDelayedAdLoad.
        AdHelper.loadAd(this, adLayout);

        // Store rotation state
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display can be missing, so lastRotation then keeps -1.
        if (display != null) lastRotation = display.getRotation();

        // Theme colors
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Their content is filled in onPrepareDialog, because a
     * managed dialog is created once and then prepared on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // The wait dialog is indeterminate. Cancelling it cancels the running lookup and
            // removes the dialog, so the next show creates a fresh one.
            case DIALOG_WAIT_FOR_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel listener acts only while a lookup task exists. Once the lookup is
                // done, showTrackInfo has already removed this dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            // The info dialog owns a newly inflated trackInfoView. Its OK button and back cancel
            // both clear showingTrackInfo, so the dialog is not refilled or reshown after it is
            // closed.
            case DIALOG_TRACK_INFO:
            {
                // Inflated with no parent; the AlertDialog takes it as its content view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // User pressed Close or Back
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // User pressed Close or Back
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // Other ids go to the base class.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called before each show of a managed dialog. For the info dialog it fills the views; for the
     * wait dialog it starts the metadata lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView tv;
                View line;
                View heading;

                // Title
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title shows track_has_no_title instead.
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section has a heading, a divider line and a text view. Non-empty text shows
                // all three and empty text hides all three, so no heading appears without content.
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // setTrackInfo always sets artist, album and year to empty strings, so for info it
                // produced these three sections stay hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // SHOUTcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Only the description section restores the scroll position, since it is
                        // the long text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling before layout would leave it at the top. trackInfoScrollY
                            // is 0 for newly fetched info.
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
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                break;
            }

            case DIALOG_WAIT_FOR_TRACK_INFO:
            {
                // Starts a lookup for pendingItem. The task differs by item: a stream status task
                // for live streams, an asset task for packaged files, and a stream info task for
                // other files.
                final AudioItem ai = pendingItem;
                // Without an item the dialog is removed and an error shown. Both steps are posted,
                // so they run after this prepare call returns.
                if (ai == null)
                {
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                Radio130973.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                Toast.makeText(Radio130973.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                }
                else if (ai.type.isLiveStream())
                {
                    // A live stream whose last lookup gave no metadata (its uri is in lastBadUrl)
                    // is not resolved again. The dialog opens with StreamInfo.empty(), which
                    // setTrackInfo treats like no metadata.
                    if (isNewBadUrl(ai.uri))
                    {
                        // pendingItem is set again because showTrackInfo and resetTrackInfo clear
                        // it when the lookup ends.
                        pendingItem = ai;
                        // The stream task reports to a Radio130973DownloadListener built from this
                        // activity and the item.
                        StreamStatusTask resolver = new StreamStatusTask(new Radio130973DownloadListener(this, ai));
                        trackInfoTask = resolver;
                        resolver.execute(new String[] {ai.uri});
                    }
                    else
                    {
                        // Suppress requesting the same stream twice
                        showTrackInfo(ai, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingItem = ai;
                    // File lookups report to a Radio130973InfoCallback built from this activity
                    // and the item.
                    InfoCallback cb = new Radio130973InfoCallback(this, ai);

                    // Read the file metadata
                    if (ai.isAsset())
                    {
                        // The task is recorded before the asset is opened, so a failed open can
                        // clear it again.
                        AssetInfoTask assetTask = new AssetInfoTask(cb);
                        trackInfoTask = assetTask;
                        try
                        {
                            // Asset names are relative to the playlist folder when it has one. For
                            // example, folder "music" with uri "a.mp3" opens "music/a.mp3".
                            AssetManager mgr = getAssets();
                            String assetName = ai.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                assetName = folder + "/" + assetName;
                            // openFd throws IOException when the asset is missing; the catch below
                            // handles that.
                            AssetFileDescriptor afd = mgr.openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the info dialog still opens,
                            // showing only the playlist title and description.
                            e.printStackTrace();

                            // The state is cleared now, but the dialog swap is posted so it
                            // follows this prepare call.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                        setTrackInfo(ai, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Files that are neither assets nor live streams are read by uri in the
                        // background.
                        StreamInfoTask fileTask = new StreamInfoTask(cb);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] {ai.uri});
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Builds the options menu. The share and refresh entries are kept or removed by the option
     * flags and needsRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share button on, the share entry is always shown as an action with the share
        // icon; otherwise the entry is removed from the menu.
        if (showShareButton)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mi != null)
                {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh entry stays, and a spin requested before the
        // menu existed starts now.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu plus a true flag, and its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs the base handling, then loads an ad into the same layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels an unfinished lookup and drops the service reference, so late callbacks and the
     * position poll find no service. The saved state was written before this, so a pending lookup
     * can still resume after recreation.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar items. Items left unhandled here are passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode sMode;
        Playlist.RepeatMode rMode;
        Intent i;

        switch (item.getItemId())
        {
            // This item only shows a toast and does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first, so refreshPlaylistView can scroll back to it after
            // the expanded list arrives.
            case R.id.refresh:
                // expandPlaylist starts the refresh spin, and PlaylistManagerReceiver stops it on
                // EXPANDED or ERROR_EXPANDING.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio130973");
                handled = true;
                break;

            case R.id.share:
            {
                String sendMessage = "";
                // Share prefers the service's now playing text whenever the service has a track,
                // even one from another playlist. The text is skipped when it is empty or the
                // no_track string.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        sendMessage = getString(R.string.listening_to, title);

                    AudioItem ai = audioService.getCurrentItem();
                    // For a remote item the stream uri follows the text after a space, or stands
                    // alone when there is no title text.
                    if (ai != null && ai.isRemote())
                    {
                        // Add the streaming link
                        if (sendMessage.length() > 0) sendMessage = sendMessage + " ";
                        sendMessage = sendMessage + ai.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With the service idle, the share text describes the playlist's current item
                    // through buildListeningText.
                    sendMessage = buildListeningText(playlist.getCurrentItem());
                }

                // Nothing playing or streaming
                if (sendMessage.length() == 0)
                    sendMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                // Fire the intent to share the message with friends
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sendMessage);
                this.startActivity(shareIntent);

                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                sMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sMode, null);
                break;

            case R.id.shuffle_mode_on:
                sMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    rMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(rMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    rMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    rMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rMode, null);
                    handled = true;
                }
                break;

            // Stop sends a stop command when a service is connected. The item counts as handled
            // even without a service.
            case R.id.stop:
                if (audioService != null)
                {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }

        // Return true or ask the parent
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so the next playlist refresh scrolls back to the
     * same row.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Delegates unchanged to the base class.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types that setSoundWithPermission passed as
     * permission request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            // A grant resumes the parked request. Alarm (3) becomes 4, the only alarm value
            // getSoundTypeName accepts. For example, alarm on track 5 ends as setSoundFromTrack(5,
            // 4).
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromTrack(pendingTrackIndex, requestCode == 3 ? 4 : requestCode);
                break;

            default:
                // Other codes go to the base class, but the pending sound values are still cleared
                // below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Finished processing the event
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    // Receiving the Home or Search button
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * On return from the background, an expandable list is checked against the manager status. An
     * EXPANDED status expands again; a SAVED status reloads with the 24 hour age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // The ad refresh runs only for expandable playlists.
            AdHelper.refresh();

            // Look at the playlist manager status
            PlaylistStatus status = Radio130973_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Load playlist from file, auto-expand if file was saved more than 24 hours ago
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Delegates unchanged; the state is read in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a non-configuration instance is being kept; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Delegates unchanged; binding and receivers start in onStart instead.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the info dialog, title and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save current dialog state
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        // Every key except GettingTrackInfo is written even when its value is null.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and onCreate restores 0.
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

        // Save progress icon state
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once, registers the receivers and refreshes the controls. onStop undoes
     * each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both bindings share one request flag, so they are made and released together.
        if (!serviceBound && !serviceBindRequested)
        {
            // We have a feature-specific intent to bind to
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            // The bind intent carries player type 3 as the play commands do.
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with auto create too. Its connection sets the cache file
            // names on connect.
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now playing text, position, track change and error
        // broadcasts from the service.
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
                localBroadcast.registerReceiver(audioReceiver, filter);
        }

        // Ringtone results come from SetRingtoneService on the same local broadcast manager.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager outcomes are load, not loaded, save, expand and error. They are the
        // only way loaded or expanded lists reach this activity.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // Before the service connects this does nothing; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Saves, cancels, unbinds and unregisters in turn, then stops the time display work, so
     * nothing from this activity runs while it is hidden.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding; a second save
        // would overlap it.
        if (playlistExpandable && !Radio130973_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        // Stop the cache synchronizer
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from services
        if (serviceBindRequested)
        {
            // Unbinding sets serviceBound false directly, since no disconnect callback follows an
            // unbind.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Disconnect from broadcasters
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress updates and the blink stop here; onStart and the service connection
        // start them again.
        if (timeView != null) timeView.removeCallbacks(progressUpdater);
        // The blink is stopped with the receivers gone; onServiceConnected starts it again if the
        // service is still paused.
        blinkTask.stop();

        // Both views are dropped. setTrackTitle finds the title view again, but the seek bar is
        // found again only when a Stopped state arrives.
        titleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * Receives the toolbar palette. A background color other than -1 is applied to the music
     * controls, and the text color always goes through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor)
    {
        // Apply the background color
        if (toolbarBgColor != -1)
        {
            toolbarColor = toolbarBgColor;
            LinearLayout ly = (LinearLayout) findViewById(R.id.music_controls);
            if (ly != null)
                ly.setBackgroundColor(toolbarColor);
        }

        // Apply the text color
        applyThemeColors(toolbarTextColor);
    }

    /**
     * The layout is set through this base class hook; onCreate then finds the stub and recycler
     * inside it.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //
    // Protected properties
    //

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics reuse the activity title resource.
        return getString(R.string.Radio130973_activity_title);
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

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //
    // Helpers
    //

    private String buildListeningText(AudioItem ai)
    {
        // Returns the listening_to string, or "" when the built text is empty.
        String text = "";

        // Pulling information from multiple fields
        if (ai != null)
        {
            // With a title, the text is the title plus optional details in parentheses. For
            // example, title "T", album "A", no artist and year "Y" give "T (A, Y)".
            String title = ai.title;
            if (title != null && title.length() > 0)
            {
                // The metadata fields are available
                String album = ai.album;
                String artist = ai.artist;
                // The third detail is taken from ai.year.
                String shoutcast = ai.year;

                boolean hasAlbum = !isNullOrEmpty(album);
                boolean hasArtist = !isNullOrEmpty(artist);
                boolean hasShoutcast = !isNullOrEmpty(shoutcast);

                text = title;
                // Details keep album, artist, year order and are joined by ", ". With only an
                // artist the text is "T (B)".
                if (hasAlbum || hasArtist || hasShoutcast)
                {
                    // Append the metadata in parentheses
                    text = title + " (";
                    if (hasAlbum)
                    {
                        text = text + album;
                        if (hasArtist) text = text + ", " + artist;
                        if (hasShoutcast) text = text + ", " + shoutcast;
                    }
                    else if (hasArtist)
                    {
                        text = text + artist;
                        if (hasShoutcast) text = text + ", " + shoutcast;
                    }
                    else if (hasShoutcast)
                    {
                        text = text + shoutcast;
                    }
                    text = text + ")";
                }

                // Add the track path
                if (ai.isRemote())
                {
                    // Remote items append their uri, so "T (A, Y)" becomes "T (A, Y) " followed by
                    // the uri.
                    if (text.length() > 0) text = text + " ";
                    text = text + ai.uri;
                }
            }
            else
            {
                // No title, use the track path
                String trackName = ai.uri;
                // Without a title the uri alone is used. An empty uri leaves the text empty, and
                // the method then returns "".
                if (trackName != null && trackName.length() > 0)
                {
                    text = ai.uri;
                }
            }
        }

        // Construct the message to be sent
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /** The lookup is over: the task and its item are dropped, as showTrackInfo does. */
    void resetTrackInfo()
    {
        // The lookup callbacks can use this to end a lookup without opening the info dialog.
        trackInfoTask = null;
        pendingItem = null;
    }

    /** Newly fetched info shows from its top. */
    void refreshTrackViews()
    {
        // Resetting the offset makes the description start at the top on the next prepare.
        trackInfoScrollY = 0;
    }

    /**
     * Ends a lookup. The task and item are cleared at once, and the dialog swap is posted to the
     * handler so callers on other threads need not touch the dialogs.
     */
    void showTrackInfo(final AudioItem ai, final StreamInfo metadata)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removing the wait dialog first keeps both dialogs from stacking.
                    // setTrackInfo then fills the fields that onPrepareDialog reads for the new
                    // info dialog.
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    setTrackInfo(ai, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(ai.uri);
                }
            });
    }

    /**
     * Fills the info fields from the item and the optional stream metadata. Artist, album and year
     * are always set to empty strings.
     */
    private void setTrackInfo(AudioItem ai, StreamInfo metadata)
    {
        String shoutcastText;
        // The comparison is by identity. StreamInfo.empty() and null both leave only the
        // playlist title and an empty SHOUTcast section.
        if (metadata != null && metadata != StreamInfo.empty())
        {
            // The line separator comes from the platform, so the text breaks are native line ends.
            String newline = System.getProperty("line.separator");
            // With a song title the dialog title is the item title, a blank line, then the song.
            // For example, "Station" and "Song" give "Station", an empty line, then "Song".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? ai.title + newline + newline + metadata.getSongTitle() : ai.title;
            // Five lines: online when status is non-zero and offline otherwise, current and unique
            // listeners, peak listeners, max listeners and bitrate, each from a formatted string
            // resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = ai.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, not from the metadata.
        trackInfoDescription = ai.description;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives. CacheSyncTask calls this from its background thread.
     */
    boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * "Playing" means the service holds this playlist, whatever its playback state. All UI updates
     * from service events depend on it.
     */
    private boolean isPlaylistPlaying()
    {
        if (audioService == null || playlist == null) return false;
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSameAs(servicePlaylist);
    }

    /**
     * Before Android M the write settings right is granted at install, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device with no telephony manager counts as a phone; one reporting PHONE_TYPE_NONE does
     * not, and then the ringtone option is refused.
     */
    private boolean isPhone()
    {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isNullOrEmpty(String str)
    {
        return str == null || str.length() == 0;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or missing storage gives false.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the spin starts now and the request flag is cleared. Otherwise
     * the request is kept for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spin if the item exists and always clears the pending request, so a later menu
     * build does not start it again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Syncs title, time and buttons with the service, but only while it holds this playlist; for
     * another playlist the controls keep their current look.
     */
    void updatePlaybackUi()
    {
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.hasTrack())
            {
                // Update the title
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Update the time indicator
                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1)
                    timeText = TimeFormatter.format(position);
                setTimeText(timeText);

                // Restart the progress updater while playing
                if (audioService.isPlaying() && timeView != null)
                {
                    // Removing first keeps a single poll running; without it each call would add
                    // another loop and the time would update more than once a second.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Toggle buttons
            setPlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * A value of -1 means read the text color from the toolbar theme. If the theme attribute is
     * missing, textColor keeps its previous value. The accent color is worked out but only
     * textColor is applied to the views below.
     */
    private void applyThemeColors(int themeColor)
    {
        // Apply the text color
        if (themeColor == -1)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                textColor = themeColor;
            }
        }
        else
        {
            textColor = themeColor;
        }

        // Determine the accent color
        accentColor = textColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }

        // Apply the text colors to each view
        ImageView button;
        button = (ImageView) findViewById(R.id.play);
        if (button != null) button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(textColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(textColor);
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Negative positions, such as the adapter's no-position value, are ignored. Any other row
     * plays and logs a Play event.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0) return;

        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio130973");
    }

    /**
     * Builds the per-track menu. The group id is the action and the item id is the track position,
     * which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Return if the track is not playable
        if (playlist == null || !playlist.isValidIndex(position)) return;
        // A valid index can still map to a null item, which gets a generic header and no info
        // entry.
        AudioItem ai = playlist.getItem(position);

        if (ai != null)
        {
            menu.setHeaderTitle(ai.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone, so devices without telephony never show it.
        if (showRingtoneOption && isPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (showNotificationOption)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (showAlarmOption)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (showShareOption)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        // Download entries appear only for tracks that are not streams. The 11 to 13, 18 and 19
        // handlers then check again for downloadable, non-live items.
        if (ai != null && !ai.type.isStream())
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download);
            menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Accepts 1, 2 and 4 and throws for anything else, including 3. Callers must map alarm 3 to 4
     * first.
     */
    private String getSoundTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Marks the row as current, copies the playlist to the service and starts the play command. It
     * needs the adapter to return an item for the position.
     */
    private void playTrack(int position)
    {
        // Update the playlist selection marker
        if (playlist != null) playlist.setCurrentIndex(position);

        // Play a new source
        AudioItem ai = null;
        // The item is read from the adapter rather than the playlist, so a position the adapter
        // cannot map plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            ai = adapter.getItem(position);

        if (ai != null && audioService != null)
        {
            // Copy playlist to playback service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
            // Starting the service as well as binding keeps it running as a started service after
            // the activity unbinds in onStop.
            startService(i);
            // Clearing titleView lets the next updatePlaybackUi take the new now playing text.
            titleView = null;

            // If the connection has not come in, the same play intent is used to bind.
            // onServiceConnected then refreshes the UI, so this call returns early.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * The play button hides and pause shows only while playing and while the service holds this
     * playlist. If another list is playing, this screen still offers play.
     */
    private void setPlaybackButtons(boolean isPlaying)
    {
        // Toggle the visibility of the buttons
        isPlaying &= isPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Parks the sound request and asks the user to open the system write settings screen for this
     * package.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        // Prompt the user to provide write settings permission
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                // Open the system screen for the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                                // Code 50 brings the result to onActivityResult, which resumes or
                                // drops the parked request.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                            {
                                // Permission not granted
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Back button
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets the repeat mode on the service and the local playlist and stores its name under
     * REPEAT_MODE. PlaylistManagerReceiver reads it back for every loaded list. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Update the current playlist
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        // Update the shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored value is there for the next read.
                editor.commit();
            }
        }

        // Notify the user
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, a non-live item, and telephony
     * for ringtones. The first failure shows a toast and stops. Type is 1, 2 or 4 here.
     */
    private void setSoundFromTrack(int trackIndex, int type)
    {
        if (!isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem ai = null;
        if (playlist.isValidIndex(trackIndex))
            ai = playlist.getItem(trackIndex);
        if (ai == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        boolean isLive = ai.type.isLiveStream();
        if (isLive)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only ringtones need telephony; notification and alarm sounds are set on any device.
        if (!isPhone() && type == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Request the sound be exported from the application package
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", ai);
        i.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
        startService(i);
    }

    /**
     * Parks the request, makes sure storage write is granted, then sets the sound. A missing
     * permission ends in an asynchronous prompt whose answer arrives in
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        // Save values for the pending request
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        // Check our storage access permissions
        boolean storageWriteGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        // Display a dialog before prompting the user for permission
        if (!storageWriteGranted)
        {
            // After an earlier denial, an explanation dialog comes first. Its OK button requests
            // the permission using the parked type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // User has denied this request before. Give them a chance to approve.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio130973.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Back button
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Automatically ask for permissions the first time here
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            // Wait for the asynchronous callback
            return;
        }

        // With the permission already granted the sound is set now. Alarm 3 becomes 4, and the
        // parked values are then cleared.
        setSoundFromTrack(trackIndex, type == 3 ? 4 : type);
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist object, then
     * stores its name under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Update the current playlist and the service playlist
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

        // Update the shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Notify the user
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The time view is found lazily and reused; a missing view just skips the update.
     */
    private void setTimeText(String timeText)
    {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(timeText);
    }

    /**
     * The text is recorded in statusText even when no title view exists, so it can be saved and
     * reapplied later.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    /**
     * Asks the playlist manager to load the JSON file. The age value is in milliseconds, so
     * 86400000 is 24 × 60 × 60 × 1000, one day. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long autoExpandTimeSpan)
    {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager.action.LOAD", null, this, Radio130973_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130973_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", autoExpandTimeSpan);
        startService(intent);
    }

    /**
     * Hands the manager a fresh playlist shell through its static setCurrentPlaylist, then asks it
     * to expand from the four resource arrays and save afterward. The refresh spin runs until
     * EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio130973_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio130973/radio_playlist_36";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The shell carries the name, shuffle, repeat and owner settings; the track arrays travel
        // as resource ids in the intent.
        Playlist expanded = expander.build();
        Radio130973_PlaylistManager.setCurrentPlaylist(expanded);

        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio130973_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio130973_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio130973_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio130973_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130973_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, scrolls back to the saved row, restarts the cache sync, and runs
     * any pending auto play once the service is available.
     */
    private void refreshPlaylistView()
    {
        // Update the UI with the new playlist
        if (recyclerView == null) return;

        // Fill the list view
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once with this activity as all three listeners; later
            // refreshes only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio130973));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Move the list to the same position as when it was last used
        restoreListPosition();

        // A running sync is cancelled so only one task checks the cache for the list now shown.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();

        // Check pending autoplay options
        if (playlist != null && audioService != null)
        {
            // An intent track wins over track 0. It plays only if the service is stopped, or
            // paused on another playlist, and is cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsSame)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending the method ends here, leaving the flag as it is.
                if (!autoPlayPending) return;

                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsSame)
                    playTrack(0);
            }

            // Reached only with a playlist and a service, so auto play is attempted at most once.
            autoPlayPending = false;
        }
    }

    /**
     * The playlist is handed over through the manager's static field before SAVE starts, since the
     * save intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager.action.SAVE", null, this, Radio130973_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130973_playlist.json");
        Radio130973_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the service the new playlist. When the service already holds a related list, its
     * current track and playback state are carried across first; an unrelated list is left in the
     * service.
     */
    private void setCurrentPlaylistToService(Playlist currentPlaylist)
    {
        if (audioService == null || currentPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            // When the service's list does not match the field playlist and is not the same list
            // as the new one, the method returns without changing the service.
            if (!servicePlaylist.matches((Object) playlist))
            {
                if (!servicePlaylist.isSameAs(currentPlaylist)) return;

                // Carry the current track over to the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is kept if it still points at the item the service is
                // playing. Otherwise the item is looked up in the new list by item, then by uri,
                // with -1 if not found.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null)
                    {
                        index = currentPlaylist.indexOf(current);
                        if (index == -1)
                            index = currentPlaylist.indexOfUri(current.uri);
                    }
                    else
                    {
                        index = -1;
                    }
                }
                // An index the new list cannot hold is not applied, and its current index stays as
                // loaded.
                if (currentPlaylist.isValidIndex(index))
                    currentPlaylist.setCurrentIndex(index);
            }
            // The new list takes the service's playback state, so rows draw the right state.
            currentPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(currentPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Shuffle and repeat modes live in this named private preferences file, separate from the
     * per-activity file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: stored preference, then the local playlist, then the service, then
     * SEQUENTIAL. A stored name must be a ShuffleMode constant, or valueOf throws
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);

        if (mode == null)
        {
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
     * The same click listener serves OK and Cancel and tells them apart by the button value; back
     * is reported to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener
        cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * True for any non-null uri other than the stored one; a null uri is never new.
     */
    private boolean isNewBadUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Empty messages are dropped, and the single toast has its text replaced before each show.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0) return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is. The playlist's state and current
     * track are stored too, in the activity's own preferences.
     */
    private void saveListPosition()
    {
        // Save the position of the list view
        if (layoutManager == null) return;

        // For example, with rows 3 to 9 fully visible, 3 is stored and restoreListPosition later
        // scrolls back to row 3.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putInt("listIndex", index);
        if (playlist != null)
        {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Only the stored row is read back; a missing value scrolls to row 0.
     */
    private void restoreListPosition()
    {
        // Move the list to the last position viewed
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    //-----------------------------------------------//
    // Private classes
    //-----------------------------------------------//

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by refreshPlaylistView before execute. The background work reads the activity's
         * services and playlist through it.
         */
        Radio130973 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Brings each cache entry of the playlist in line with the files on storage and the
         * service's playback state. Returns true when any entry changed, so onPostExecute redraws.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            AudioCacheService service = activity.cacheService;
            Playlist playlist = activity.playlist;

            boolean needsUpdate = false;

            if (playlist != null && service != null)
            {
                boolean hasStorage = isStorageMounted();
                // Being online decides whether entries still marked QUEUED are queued again.
                boolean autoDownloadMusic = NetworkState.isOnline();

                AudioService audioService = activity.audioService;
                if (audioService != null)
                {
                    boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, a placeholder item stands in for
                    // the current track, so the playlist's own rows are treated as not playing.
                    AudioItem currentTrack = playlistIsSame ? audioService.getCurrentItem() : AudioItem.empty();

                    int i, count;
                    count = playlist.size();
                    for (i = 0; i < count; i++)
                    {
                        // Cancellation is checked before each item, so a cancelled task stops
                        // partway and returns what it found so far.
                        if (isCancelled()) break;

                        AudioItem ai = playlist.getItem(i);
                        if (ai == null) continue;

                        String audioUri = ai.uri;
                        boolean isCurrentTrack = ai.isSameAs(currentTrack);

                        // Only uris the cache knows are checked; other items keep no cache state.
                        if (service.contains(audioUri))
                        {
                            CacheItem cacheItem = service.getCacheItem(audioUri);
                            if (!cacheItem.cached)
                            {
                                // A downloaded entry marked unavailable becomes available again
                                // only when storage is mounted and its file exists. Otherwise
                                // the entry falls back to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check for offline mode
                                    boolean usePrivateStorage = hasStorage && activity.isCachedFileAvailable(cacheItem.fileName);
                                    // Worked case: a DOWNLOADED entry whose file still exists on
                                    // mounted storage is marked cached again. If the file is gone,
                                    // the entry drops to NONE.
                                    if (!usePrivateStorage)
                                    {
                                        service.setState(audioUri, CacheItem.CacheState.NONE);
                                        needsUpdate = true;
                                    }
                                    else
                                    {
                                        service.setCached(audioUri, true);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            else
                            {
                                // Check for offline mode
                                boolean ok = hasStorage && activity.isCachedFileAvailable(cacheItem.fileName);

                                // An available entry is marked unavailable when storage is not
                                // mounted or its file is gone.
                                if (!ok)
                                {
                                    service.setCached(audioUri, false);
                                    needsUpdate = true;
                                }
                            }

                            // Monitor settings changes
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries for downloadable, non-live items are queued again
                            // while online.
                            if (autoDownloadMusic && state == CacheItem.CacheState.QUEUED)
                            {
                                if (ai.isDownloadable() && !ai.type.isLiveStream())
                                    service.queueDownload(ai.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!playlistIsSame || !isCurrentTrack))
                            {
                                // A PLAYING or STREAMING mark on any track other than the one the
                                // service plays on this list is reset to STOPPED.
                                service.setState(audioUri, CacheItem.CacheState.STOPPED);
                                needsUpdate = true;
                            }
                        }

                        // Update playback state
                        if (playlistIsSame && isCurrentTrack)
                        {
                            // The current track's entry is set to STREAMING or PLAYING while
                            // playing and PAUSED while paused. Any other state moves on to the
                            // next item without marking a change.
                            if (audioService.isPlaying())
                                service.setState(audioUri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            else if (audioService.isPaused())
                                service.setState(audioUri, CacheItem.CacheState.PAUSED);
                            else
                                continue;
                            needsUpdate = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run, and no playback states
                    // are touched.
                    int i, count = playlist.size();
                    for (i = 0; i < count; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem ai = playlist.getItem(i);
                        if (ai == null) continue;

                        String audioUri = ai.uri;

                        if (service.contains(audioUri))
                        {
                            CacheItem cacheItem = service.getCacheItem(audioUri);
                            if (cacheItem.cached)
                            {
                                boolean ok = hasStorage && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!ok)
                                {
                                    service.setCached(audioUri, false);
                                    needsUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Check for offline mode
                                boolean usePrivateStorage = hasStorage && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (!usePrivateStorage)
                                {
                                    service.setState(audioUri, CacheItem.CacheState.NONE);
                                    needsUpdate = true;
                                }
                                else
                                {
                                    service.setCached(audioUri, true);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cache = activity.cacheService;
            }

            return needsUpdate;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Nothing is redrawn when the task was cancelled or found no change.
            if (isCancelled() || !changed) return;

            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into playlist updates. A loaded or expanded list replaces
     * the field playlist, receives the stored modes and is shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The playlist has been loaded from disk and is ready for use
                boolean playlistIsSame = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service counts as on this list when it has none or holds the same list
                    // as the field playlist before the replacement below.
                    playlistIsSame = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                // Use any shuffle and repeat state that has been kept for us
                Playlist.RepeatMode rMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode sMode = getShuffleMode();

                // Take the loaded playlist
                Playlist loadedPlaylist = Radio130973_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Every loaded playlist gets the saved repeat mode and the shuffle mode
                    // from getShuffleMode.
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    // Pass the current state to the Audio Service
                    setCurrentPlaylistToService(playlist);

                    // Refresh the playlist view
                    refreshPlaylistView();

                    // Save the playlist
                    savePlaylist();

                    // A service that was empty or on the same list is pointed at the new object
                    // again after the sync.
                    if (playlistIsSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls and the paused blink are refreshed for the new list, as on
                    // service connect.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying())
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (blinkTask != null) blinkTask.start();
                }
            }

            else if ("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist has to be expanded again
                expandPlaylist();
            }

            else if ("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The playlist is ready to load
                boolean playlistIsSame = false;
                // Same steps as a load, without the save call. The spin stops below even when the
                // manager returned no playlist.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistIsSame = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                // Use any shuffle and repeat state that has been kept for us
                Playlist.RepeatMode rMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode sMode = getShuffleMode();

                // Take the expanded playlist
                Playlist loadedPlaylist = Radio130973_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    // Initialize the AudioService with the playlist
                    setCurrentPlaylistToService(playlist);

                    // Refresh the playlist view
                    refreshPlaylistView();

                    if (playlistIsSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }

            else if ("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here
            }

            else if ("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Look at the playlist manager status
                String statusStr = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                // The status name must be a PlaylistStatus constant. Only ERROR_EXPANDING has an
                // effect, which ends the spin started for the expansion.
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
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
     * Registered for the ringtone result and error broadcasts; both are received without any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do when the sound was set
            }
            else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do on errors
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the controls. Events from playback of another
     * playlist are dropped before any action is checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Don't display unattended playback events
            if (!isPlaylistPlaying())
            {
                // Dropping these keeps another list's playback from changing this screen's title,
                // time or buttons.
                return;
            }

            // Update the user interface
            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action))
            {
                // The playback state is being passed from the Service
                String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                // The player type extra is read and not used.
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Playing:
                        // Playing refreshes the controls, which also restarts the one-second poll,
                        // then stops the blink and leaves the time visible.
                        updatePlaybackUi();
                        setPlaybackButtons(true);
                        if (blinkTask != null && timeView != null)
                        {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing shows the new track's text and resets the time to 0:00 before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlaybackButtons(true);
                        if (blinkTask != null && timeView != null)
                        {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Paused keeps the pause state visible by blinking the time.
                    case Paused:
                        setPlaybackButtons(false);
                        if (blinkTask != null) blinkTask.start();
                        break;

                    // Stopped finds the seek bar again if onStop cleared it, resets the time, and
                    // clears the title unless it already shows no_track.
                    case Stopped:
                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setTimeText("0:00");
                        setPlaybackButtons(false);
                        if (blinkTask != null && timeView != null)
                        {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Notify the data adapter of the new mode
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seek position
                if (progressBar != null)
                {
                    // A missing seek extra reads as 0 and shows as the start of the track.
                    int seek = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seek);
                    setTimeText(TimeFormatter.format(seek));
                }
                else
                {
                    int seek = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seek));
                }
            }

            else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Show the new now playing text
                String text = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title is not no_track, so a stopped player shows no old track
                // name.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals
                            (getString(R.string.no_track))))
                        text = "";
                }
                setTrackTitle(text);
            }

            else if (!"com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action))
            {
                // Indicate error
                String message = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                // An error message replaces the track title; TRACK_CHANGED falls through the
                // checks without any action.
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Receives any broadcast sent to it without acting on it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache events need no handling here
        }
    }
}
