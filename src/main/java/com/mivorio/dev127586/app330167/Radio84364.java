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
import java.lang.ref.WeakReference;

public class Radio84364 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog builds the dialog for each id and
     * onPrepareDialog refills it on every show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone-type request that was waiting on that screen.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Runtime permission request codes, one per sound type; the same value is stored in
     * pendingRequestCode and comes back in onRequestPermissionsResult to pick the RingtoneManager
     * type.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id of
     * every entry carries the adapter position of the track; the download actions use the literal
     * groups 11 to 19.
     */
    private static final int RINGTONE_CONTEXT_MENU_ITEM = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT_MENU_ITEM = 2;
    private static final int ALARM_SOUND_CONTEXT_MENU_ITEM = 3;
    private static final int SHARE_CONTEXT_MENU_ITEM = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_ITEM = 6;

    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra every time this screen
     * hands its playlist to the service.
     */
    private static final int PLAYLIST_PLAYER_TYPE = 3;
    /**
     * Starting value of toolbarColor and toolbarAccent, kept until applyToolbarTheme finds a theme
     * or swatch color.
     */
    private static final int TOOLBAR_COLOR = -536870913;
    /**
     * 86400000 ms is 24 hours; it is the max age passed to loadPlaylist for the saved JSON
     * playlist, both on create and in onRestart.
     */
    private static final long PLAYLIST_MAX_AGE_MS = 86400000L;

    /**
     * Keys 79 to 81 go to getPreferences, the file private to this activity, written by
     * saveListState; the scroll index is read back by restoreScrollPosition.
     */
    private static final String FIRST_VISIBLE_ITEM_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    /**
     * Used as the name of the shared preferences file returned by getPrefs, where the shuffle and
     * repeat modes live.
     */
    private static final String ACTIVITY_NAME = "com.mivorio.dev127586.app330167.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * -1 means not read yet; onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;

    /**
     * pendingRequestCode holds a SET_*_PERMISSION_REQUEST code and pendingPermissionCode the
     * playlist position, carried across the write-settings screen and the permission prompt. -1 in
     * both means nothing is pending, and every path that ends the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    /**
     * Track info dialog state. All of it is saved in onSaveInstanceState and read back in
     * onCreate, so an open dialog or a running lookup survives recreation. A non-null
     * trackInfoItem marks a lookup that was asked for and has not finished.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoLoader infoLoader;
    /**
     * Scroll offset of the track info dialog: read from the live view when state is saved, applied
     * by a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;

    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * True while a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * starts the animation then and startRefreshAnimation clears it.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh item stays in the options menu; set only for playlists the
     * manager can expand.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private AudioService audioService;     // Reference to Service object, after it has been bound to the Activity
    /**
     * serviceBound becomes true in onServiceConnected; bindPending is true from bindService until
     * onStop unbinds. Together they keep onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * autoPlayTrack is the track index asked for by the launching intent (-1 for none);
     * autoPlayPending asks to start track 0 instead. Each is cleared once it has been acted on, in
     * refreshList or in audioConnection.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private int toolbarColor = TOOLBAR_COLOR;
    private int toolbarAccent = TOOLBAR_COLOR;
    /**
     * Feature flags read by onCreateTrackContextMenu to decide which entries exist and by
     * onContextItemSelected before acting on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Which visibility the next blink tick applies; flipped on every tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, including those posted from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Mirrors the text last put in the track title view; it is saved across recreation and
     * compared with the no_track string to decide whether to clear the title.
     */
    private String statusText;
    private int swatchColor;
    private LocalBroadcastManager broadcastManager;
    private boolean retainingConfig;
    private int displayRotation = -1;
    /**
     * At most one sync runs: refreshList cancels the previous task before starting a new one, and
     * onStop cancels the current one.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG and read in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Written by ResolveCallback.onError and read by isNewUrl; volatile, so a write made on one
     * thread is seen by reads on another.
     */
    volatile String lastUrl;
    /**
     * The lookup task currently filling the track info; cancelled when the progress dialog is
     * cancelled and in onDestroy, cleared when info is shown or fails.
     */
    TrackInfoTask infoTask;

    // Makes the elapsed time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Shows the view when the flag is set and hides it otherwise, then flips the flag, so
            // successive runs alternate between visible and invisible.
            if (timeCurrentView != null)
            {
                if (timeBlinkOn) { timeCurrentView.setVisibility(View.VISIBLE); }
                else { timeCurrentView.setVisibility(View.INVISIBLE); }

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Progress tick: each run reads the service position, updates the seek bar when there is one
     * and the elapsed time text, and posts itself again one second later only while the service is
     * playing, so the tick ends by itself when playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00"; any other value is formatted by
                    // TimeFormatter.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Reposted on the seek bar in this branch and on the time view in the
                        // other; onStop removes the callbacks from the time view.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    // Returning here means the branch below runs only when there is no seek bar,
                    // so each tick updates the time once.
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    public Radio84364() { }

    /**
     * Yields "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String getAnalyticsEvent()
    {
        String arg = "Radio";
        return arg.toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)" from only the parts present, then appends the URI after
     * a space. Example: title "Song", artist "Band", year "1999", no album, uri u gives "Song
     * (Band, 1999) u" before it is wrapped in the listening_to text. Without a title only the URI
     * is used, and an item with nothing to tell gives "".
     */
    private String buildTrackLabel(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = title;

                // Parts join in the fixed order artist, album, year with ", " between those
                // present. Example: no artist, album "Live", year "2001" gives "Song (Live,
                // 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum) { text += ", " + album; }
                        if (hasYear) { text += ", " + year; }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear) { text += ", " + year; }
                    }
                    else  if (hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                // Only a remote item has its URI appended; a local or asset item's label ends with
                // the title or the closing bracket.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) { text = item.uri; }
            }
        }

        // Only a non-empty label is wrapped, so callers can test for length 0 and fall back to the
        // app name.
        if (text.length() > 0) { text = getString(R.string.listening_to, text); }
        return text;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the id of the tapped control; a null view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this screen's playlist and player type before the play
                    // intent, so play always targets this list; the track index is the list's
                    // current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYLIST_PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", PLAYLIST_PLAYER_TYPE);
                    startService(intent);

                    String name = getAnalyticsEvent();
                    String screen = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio84364");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list the service rewinds; otherwise only the list's
                // own cursor moves and the rows are redrawn so the highlight follows, without
                // starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else
                {
                    // Reached only when there is no playlist at all.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as prev: the service skips when it plays this list, otherwise only
                // the list's cursor advances, with MANUAL as the reason.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles on the saved or current mode: SEQUENTIAL becomes SHUFFLE and any other
                // mode becomes SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist it
                // starts from OFF, so the first tap always selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad is loaded into contentAdLayout after the base class has handled the delayed load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Parent screen class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio84364_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch was found; the controls keep their background, but the text color is
        // still applied.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) { layout.setBackgroundColor(this.swatchColor); }
        }

        // applyToolbarTheme treats -1 as "read the color from the toolbar theme", so a missing
        // text color falls back to the theme.
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // On return from the write-settings screen, the waiting ringtone-type request continues
        // with the storage permission step only if writing is now allowed and both pending values
        // are set; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1)
                {
                    handleStoragePermission(pendingRequestCode, pendingPermissionCode);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio84364_activity_title);

        // Inflates radio_controls into the music_controls stub; a stub that inflates nothing is
        // hidden.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) { stub.setVisibility(View.GONE); }
        }

        // Each button is looked up only if not already known, and all three share onClick.
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        if (stopButton == null) { stopButton = (ImageButton) findViewById(R.id.stop); }
        if (stopButton != null) { stopButton.setOnClickListener(this); }

        // Fixed size lets the RecyclerView skip relayout of itself when its adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once; later creations of the same instance keep the value.
        if (accentColor == -1) { accentColor = AppInfo.getAccentColor(this); }

        // if savedInstanceState it not null, the Activity is being
        // restored (for example, when reverting from landscape)
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" holds lastUrl, the last stream whose status lookup failed.
            lastUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view straight away.
            if (statusText != null) { setTitleText(statusText); }

            // Restoring these three flags keeps the refresh item and its spinner as they were
            // before recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            // -1 means the launching intent asked for no specific track. A restored activity
            // has already played it.
            if (savedInstanceState == null) { autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); }
            // The notification flag only decides, below, whether track 0 may start by itself.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is wanted only on a fresh launch that did not come from the
        // notification. Example: after rotation savedInstanceState is non-null, so nothing
        // restarts.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is still working no new load or build starts; its result arrives later
        // through PlaylistManagerReceiver.
        if (Radio84364_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                // Only a fresh create recomputes these; a restored one keeps the saved flags.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio84364_track_types, R.array.Radio84364_track_files);
                needsRefresh = playlistExpandable;
            }

            // A running expansion gets its spinner back, deferred until the menu exists if needed.
            if (Radio84364_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // First, try to load saved playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio84364_track_types, R.array.Radio84364_track_files);
            // An expandable list is loaded from the saved JSON file; the outcome arrives as
            // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
            // expandPlaylist.
            if (playlistExpandable)
            {
                needsRefresh = true;

                // Max age 0 is passed while a track info dialog or lookup is being restored,
                // PLAYLIST_MAX_AGE_MS otherwise.
                long maxAge = (showingTrackInfo || trackInfoItem != null) ? 0 : PLAYLIST_MAX_AGE_MS;
                loadPlaylist(maxAge);
            }
            else
            {
                // A list that can't be expanded is built synchronously from the four resource
                // arrays, with the same name, owner class and expand mode as in expandPlaylist;
                // repeat starts OFF and shuffle comes from getPlaylistMode.
                Playlist.PlaylistExpander cb = new Playlist.PlaylistExpander(this);
                cb.name = "Radio84364/radio_playlist_14";

                Playlist.PlaylistExpander expander = cb.addTracks(this, R.array.Radio84364_track_files, R.array.Radio84364_track_titles, R.array.Radio84364_track_descriptions, R.array.Radio84364_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Fills the list at once; with the service not yet bound, auto-play waits for
                // audioConnection.
                refreshList();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Records the display rotation at creation time.
        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back from stopped, an expandable list follows the manager's last status: EXPANDED
        // starts a new expansion, SAVED reloads the file with the one-day limit, and any other
        // status changes nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio84364_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MS);
            }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The lookup item is saved only when there is one, so onCreate gets null otherwise.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The track info texts are saved even when no dialog is open, so they can be reused by
        // onPrepareDialog after recreation.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Stored under the keys that onCreate reads back into refreshSpinning, needsRefresh and
        // playlistExpandable.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is always shown in the bar with the share icon;
        // otherwise it is removed from the menu.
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

        // Only show the "Refresh" menu item when
        // the current playlist is expandable
        if (needsRefresh)
        {
            // Kept so the spinner can be started and stopped later; it is null whenever the
            // refresh item is removed.
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner asked for before the menu existed starts now that the item is available.
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position and player state are stored before the list is rebuilt, so
                // refreshList can scroll back to them.
                saveListState();
                expandPlaylist();

                String name = getAnalyticsEvent();
                String screen = getActivityTitleForAnalytics();

                Analytics.logEvent("Radio", "Refresh", "Radio84364");

                handled = true;
                break;
            }
            case R.id.share:
            {
                String track = "";
                String link;

                String extraText;

                // The service's track is used whenever it has one, whether or not it belongs to
                // this screen's playlist; the no_track placeholder counts as no title.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        track = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote item's URI follows the title after a space, as in buildTrackLabel.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (track.length() > 0) { track += " "; }
                        track += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    track = buildTrackLabel(currentItem);
                }

                // With nothing to say about a track, the text becomes listening_to with the app
                // name.
                if (track.length() == 0)
                {
                    link = AppInfo.getAppName(this, accentColor);
                    extraText = getString(R.string.listening_to, link);
                }
                else
                {
                    extraText = track;
                }

                // Plain text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");

                i.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(i);

                handled = true;
                break;
            }
            // The repeat items act only with a playlist present and otherwise fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Stop is reported as handled even without a bound service.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Scroll position, player state and current index are written on every pause, so they
        // survive whatever comes next.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, not only the first, so the views are refilled from the
        // trackInfo fields each time the dialog appears.
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView text = null;
                    View layout = null, layout2 = null;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        // A missing or empty title shows track_has_no_title.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(title);
                    }

                    layout = trackInfoView.findViewById(R.id.artist_heading);
                    layout2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, line and text only when its value is
                    // non-empty and hides all three otherwise. populateTrackInfo sets artist,
                    // album and year to "", so those sections stay hidden for info it produced.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (layout != null) { layout.setVisibility(View.VISIBLE); }
                        if (layout2 != null) { layout2.setVisibility(View.VISIBLE); }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (layout != null) { layout.setVisibility(View.GONE); }
                        if (layout2 != null) { layout2.setVisibility(View.GONE); }
                        if (artistView != null) { artistView.setVisibility(View.GONE); }
                    }

                    layout = trackInfoView.findViewById(R.id.album_heading);
                    layout2 = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (layout != null) { layout.setVisibility(View.VISIBLE); }
                        if (layout2 != null) { layout2.setVisibility(View.VISIBLE); }
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (layout != null) { layout.setVisibility(View.GONE); }
                        if (layout2 != null) { layout2.setVisibility(View.GONE); }
                        if (albumView != null) { albumView.setVisibility(View.GONE); }
                    }

                    layout = trackInfoView.findViewById(R.id.year_heading);
                    layout2 = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (layout != null) { layout.setVisibility(View.VISIBLE); }
                        if (layout2 != null) { layout2.setVisibility(View.VISIBLE); }
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (layout != null) { layout.setVisibility(View.GONE); }
                        if (layout2 != null) { layout2.setVisibility(View.GONE); }
                        if (yearView != null) { yearView.setVisibility(View.GONE); }
                    }

                    layout = trackInfoView.findViewById(R.id.shoutcast_heading);
                    layout2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (layout != null) { layout.setVisibility(View.VISIBLE); }
                        if (layout2 != null) { layout2.setVisibility(View.VISIBLE); }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (layout != null) { layout.setVisibility(View.GONE); }
                        if (layout2 != null) { layout2.setVisibility(View.GONE); }
                        if (shoutcastView != null) { shoutcastView.setVisibility(View.GONE); }
                    }

                    layout = trackInfoView.findViewById(R.id.description_heading);
                    layout2 = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (layout != null) { layout.setVisibility(View.VISIBLE); }
                        if (layout2 != null) { layout2.setVisibility(View.VISIBLE); }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable so it runs after
                            // the new text is laid out and the scroll range is known.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (layout != null) { layout.setVisibility(View.GONE); }
                        if (layout2 != null) { layout2.setVisibility(View.GONE); }
                        if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams go to StreamStatusTask; files and assets are read for their tags
                // below.
                if (item.type.isLiveStream())
                {
                    // A live stream is queried only if its URI differs from lastUrl, the last
                    // stream whose lookup failed. A repeat shows the track without status data.
                    if (isNewUrl(item.uri))
                    {
                        trackInfoItem = item;
                        // The helper also keeps the URL of a stream that failed, so it isn't asked again.
                        StreamStatusTask.DownloadListener callback = new Radio84364DownloadListener(this, item);
                        StreamStatusTask task = new StreamStatusTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        // A stream whose status lookup failed before is shown at once with empty
                        // status data.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    // The tags of a file or asset go to the dialog through the helper.
                    InfoCallback callback = new Radio84364InfoCallback(this, item);

                    // Assets are opened through the AssetManager and the descriptor goes to
                    // AssetInfoTask; other items are read from their URI by StreamInfoTask.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try
                        {
                            AssetManager assets = getAssets();
                            String path = item.uri;

                            // Assets live below the playlist folder, if any
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = assets.openFd(path);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // Without an item the progress dialog is removed. The removal is posted so it runs
                // after showDialog has finished showing the dialog.
                if (handler != null)
                {
                    handler.post(new MissingTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Holds the activity only weakly, so a queued runnable doesn't keep it alive; it does nothing
     * once the activity is gone or finishing.
     */
    static class AssetErrorRunnable implements Runnable
    {
        AudioItem item;
        WeakReference<Radio84364> reference;

        AssetErrorRunnable(Radio84364 instance, AudioItem item)
        {
            reference = new WeakReference<Radio84364>(instance);
            this.item = item;
        }

        @Override
        public void run()
        {
            Radio84364 instance = reference.get();
            if (instance != null && !instance.isFinishing())
            {
                instance.showTrackInfo(item, StreamInfo.empty());
            }
        }
    }

    /**
     * Removes the progress dialog; like AssetErrorRunnable it holds the activity weakly and skips
     * a finishing one.
     */
    static class MissingTrackRunnable implements Runnable
    {
        WeakReference<Radio84364> reference;

        MissingTrackRunnable(Radio84364 instance)
        {
            reference = new WeakReference<Radio84364>(instance);
        }

        @Override
        public void run()
        {
            Radio84364 instance = reference.get();
            if (instance != null && !instance.isFinishing())
            {
                instance.removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog dlg = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both closing paths clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return dlg;
            }
            case GETTING_TRACK_INFO_DIALOG:
            {
                // Indeterminate, since the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog creates a fresh one; without a running task nothing is done.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Null is never new. Any other value is new unless it equals lastUrl.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null && !url.equals(lastUrl));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Refreshes the player type from PodcastPreferences each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            // Both services are bound in one guarded step, so bindPending covers both; onStop
            // relies on that to unbind the cache connection too.
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            // Both intents are created with explicit component classes; bindService with
            // BIND_AUTO_CREATE creates each service if it isn't running.
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", PLAYLIST_PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so a start after a stop registers it again exactly once.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.Radio84364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio84364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio84364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio84364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio84364.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // With the service already bound, the title, time, controls and tick are brought up to
        // date right away.
        updatePlaybackUi();
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only broadcasts about this screen's playlist matter, so any broadcast is dropped
            // while the service plays another list or none is bound.
            String action = intent.getAction();

            // Only react while this activity's playlist is the one being played
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name, so the
                // sender must include it.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);

                switch (playbackState)
                {
                    case Preparing:
                    {
                        // Preparing takes the title from the service, shows the pause button,
                        // stops the blink and resets the time to "0:00".
                        if (audioService != null) { setTitleText(audioService.getTrackTitle()); }

                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) { seekBar.setProgress(0); }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // updatePlaybackUi restarts the one-second progress tick now that playback
                        // runs.
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar is looked up again because onStop clears the cached
                        // reference.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updateControls(false);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is cleared unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    }

                    case Paused:
                    {
                        // Paused shows the play button and starts the blink of the elapsed time.
                        updateControls(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after any state change so their playing state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position defaults to 0 when the extra is missing; the seek bar is updated
                // only if one exists.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the service is stopped and the title isn't
                // the placeholder, the new text is blanked; example: after a stop statusText is
                // "", so a later "Song" still leaves the title empty.
                if (text == null || text.length() == 0) { text = getString(R.string.no_track); }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) { text = ""; }

                setTitleText(text);
            }
            else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title; a broadcast without a message is
                // ignored.
                String message = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev127586.app330167.Radio84364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked against the old playlist before it is replaced: the service gets the new
                // list only if it holds none or the same list.
                boolean matches = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                );

                // valueOf throws if a name that isn't a RepeatMode was saved.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio84364_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    // Repeat is the saved mode (OFF when none is saved) and shuffle is taken from
                    // getPlaylistMode, not from the loaded data.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncAudioPlaylist carries the service's current track and state into the new
                    // list before the rows are built.
                    syncAudioPlaylist(playlist);
                    refreshList();
                    // The loaded list, with the modes just applied, is written back to
                    // Radio84364_playlist.json through the manager.
                    savePlaylist();

                    if (matches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYLIST_PLAYER_TYPE;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this list the blink resumes, as it would after a
                    // Paused broadcast.
                    if (audioService != null
                                && isPlayingThisPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev127586.app330167.Radio84364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list was returned, so the list is built afresh by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev127586.app330167.Radio84364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED except that the list is not saved here; the expand
                // request itself asks the manager to save.
                boolean matches = (audioService != null
                                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                                  );

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expanded = Radio84364_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncAudioPlaylist(playlist);
                    refreshList();

                    if (matches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYLIST_PLAYER_TYPE;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev127586.app330167.Radio84364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev127586.app330167.Radio84364.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only ERROR_EXPANDING has an effect here, stopping the spinner; valueOf
                    // throws on a status name it doesn't know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION_REQUEST:
            {
                // Each grant uses pendingPermissionCode, the position stored by
                // handleStoragePermission, with the sound type for that request code; a denial or
                // empty result does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case SET_NOTIFICATION_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case SET_ALARM_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after any result, granted or not, and also for codes
        // handled by the base class.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saved only for expandable lists and only when the manager is idle; an expansion started
        // by expandPlaylist saves by itself.
        if (playlistExpandable && !Radio84364_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A sync still running is cancelled; its onPostExecute then skips the redraw.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Read before bindPending is reset, because the cache binding was made in the same onStart
        // step and has no pending flag of its own; it is unbound when connected or when the pair
        // was still pending.
        boolean bindWasPending = bindPending;
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound || bindWasPending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // The progress tick and the blink stop here; onStart and the service connection start
        // them again.
        if (timeCurrentView != null) { timeCurrentView.removeCallbacks(progressRunnable); }
        blinkTimer.stop();

        // Cleared views are looked up again on next use. A null trackTitleView also makes
        // updatePlaybackUi put the service's title back.
        trackTitleView = null;
        seekBar = null;

        // The spinner is stopped, which also drops any start that was waiting for the menu.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running lookup so its result isn't shown.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private ServiceConnection audioConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // The binder hands over a reference to the service object; the checks below cope
                // with it being null.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                // Set before updatePlaybackUi so later playTrack calls know the connection exists.
                serviceBound = true;

                updatePlaybackUi();
                if (audioService != null
                        && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }

                if (playlist != null && audioService != null)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    // A service with no list, or an empty one, takes this screen's list without
                    // starting it.
                    if (audioPlaylist == null || audioPlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYLIST_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(audioPlaylist))
                    {
                        playlist = audioPlaylist;
                        audioService.playerType = PLAYLIST_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) { playlistAdapter.setPlaylist(audioPlaylist); }
                    }

                    // An explicit track from the intent wins over the default of the first track.
                    // Both flags are cleared so playback starts only once. As in refreshList,
                    // it starts only when the service is stopped, or paused on another playlist.
                    boolean idle = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // With an explicit track from the intent, track 0 is not started even if
                    // autoPlayPending is set.
                    if (autoPlayTrack >= 0)
                    {
                        if (idle) { playTrack(autoPlayTrack); }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        if (idle) { playTrack(0); }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0)
            {
                // Only the flag is cleared; the audioService reference is kept.
                serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // Sets the cache service fields as soon as the connection is made; CacheSyncTask
                // and the download actions use cacheService only when it is non-null.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;

                String fileName = "audio_cache.dat";
                // The shared index and this screen's own cache file are set as soon as the service connects.
                cacheService.setIndexFile(fileName);

                String indexName = "Radio84364_cache.dat";
                cacheService.setCacheFile(indexName);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0)
            {
                // Marks the cache service as gone; the cacheService reference itself is kept.
                cacheBound = false;
                infoLoader = null;
            }
        };

    private void applyToolbarTheme(int primaryColor)
    {
        // -1 asks for the text color of the toolbar theme; when no theme is set, toolbarColor
        // keeps its previous value.
        if (primaryColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                toolbarColor = primaryColor;
            }
        }
        else
        {
            toolbarColor = primaryColor;
        }

        // The accent starts equal to the toolbar color and is replaced by the theme's accent when
        // a toolbar theme exists.
        toolbarAccent = toolbarColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            int accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarColor);
            toolbarAccent = accentColor;
        }

        // Play, pause and stop are tinted, and the title and time texts colored, with
        // toolbarColor; views not in the layout are skipped.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) { playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN); }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) { pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN); }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) { trackTitle.setTextColor(toolbarColor); }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) { timeCurrent.setTextColor(toolbarColor); }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) { stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN); }
    }

    private boolean isCacheFileAvailable(String path)
    {
        // False without a connected cache service or for a null or empty name; otherwise the file
        // must exist at the path the service gives for that name.
        return cacheService != null
                && path != null
                && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Reconciles the cache service's entries for every track of the list with files on storage and
     * with playback, off the main thread. refreshList sets radio before execute, and the Boolean
     * result tells onPostExecute whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio84364 radio;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // One copy of each field the main thread replaces or nulls, read once here.
            Playlist playlist = radio.playlist;
            AudioService audioService = radio.audioService;
            boolean modified = false;

            // Nothing to do without a playlist or a connected cache service; the result is then
            // false.
            if (playlist != null && radio.cacheService != null)
            {
                // Storage and network are checked once per run, not per track.
                boolean storage = isExternalStorageMounted();
                boolean online = NetworkState.isOnline();

                if (audioService != null)
                {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // The current item is taken from the service only when it plays this list.
                    AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();

                    // The loop checks for cancellation before each track, so a cancelled sync
                    // stops early.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (radio.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    // The keep flag survives only with storage mounted and the
                                    // cached file present.
                                    if (!(storage && radio.isCacheFileAvailable(cacheItem.fileName)))
                                    {
                                        radio.cacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is kept with storage mounted when its
                                    // file exists. Otherwise its state goes back to NONE.
                                    if (storage && radio.isCacheFileAvailable(cacheItem.fileName))
                                    {
                                        radio.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        radio.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // When online, entries still QUEUED are queued again, but only for
                                // remote tracks that aren't live streams.
                                if (online && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        radio.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isCurrentItem))
                                {
                                    radio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged otherwise.
                            if (isPlayingThisPlaylist && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    CacheItem.CacheState state = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING
                                            :
                                            CacheItem.CacheState.PLAYING;

                                    radio.cacheService.setState(uri, state);
                                    modified = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    radio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the keep-flag and DOWNLOADED checks run; playing
                    // marks are left as they are.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (radio.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    if (!(storage && radio.isCacheFileAvailable(cacheItem.fileName)))
                                    {
                                        radio.cacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storage && radio.isCacheFileAvailable(cacheItem.fileName))
                                    {
                                        radio.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        radio.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;

            // A cancelled task skips the redraw, and so does one that changed nothing.
            if (!isCancelled() && modified && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }

        @Override
        protected void onCancelled() { }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition)
    {
        // Entries are added only for a valid position of an existing playlist; each entry's item
        // id is that position and its group id the action.
        if (playlist != null)
        {
            if (playlist.isValidIndex(adapterPosition))
            {
                AudioItem item = playlist.getItem(adapterPosition);
                if (item != null)
                {
                    // The header shows the track title and track info is offered; a missing item
                    // gets a generic header and no info entry.
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_CONTEXT_MENU_ITEM, adapterPosition, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both the flag and a phone; on a device without
                // telephony it is left out.
                if (ringtoneEnabled && hasTelephony())
                {
                    menu.add(RINGTONE_CONTEXT_MENU_ITEM, adapterPosition, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled)
                {
                    menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_ITEM, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled)
                {
                    menu.add(ALARM_SOUND_CONTEXT_MENU_ITEM, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled)
                {
                    menu.add(SHARE_CONTEXT_MENU_ITEM, adapterPosition, 0, R.string.audio_context_menu_share);
                }

                // Download, queue, cancel, cache priority and delete are offered only for items
                // that aren't streams.
                if (item != null && !item.type.isStream())
                {
                    menu.add(11, adapterPosition, 0, R.string.audio_context_menu_download);
                    menu.add(12, adapterPosition, 0, R.string.audio_context_menu_queue_download);
                    menu.add(13, adapterPosition, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, adapterPosition, 0, R.string.audio_context_menu_cache_priority);
                    menu.add(19, adapterPosition, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    private void stopRefreshAnimation()
    {
        // The action view is collapsed when the menu item exists, and the waiting start is dropped
        // in any case.
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    private void startRefreshAnimation()
    {
        // Without the menu item yet, remember to start once it is created
        if (refreshItem != null)
        {
            // With the item present the spinner starts now and no start is left waiting.
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * The list is handed to the manager through setCurrentPlaylist before the SAVE intent is sent,
     * so the service finds it when it runs.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio84364.PlaylistManager.action.SAVE", null, this, Radio84364_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio84364_playlist.json");

        Radio84364_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The result arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio84364.PlaylistManager.action.LOAD", null, this, Radio84364_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio84364_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Built with the application context; the answer comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio84364.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio84364_PlaylistManager.class);

        // An empty template list with the current shuffle mode and repeat OFF is handed to the
        // manager, which fills it from the resource arrays passed as extras.
        Playlist.PlaylistExpander cb = new Playlist.PlaylistExpander(this);
        cb.name = "Radio84364/radio_playlist_14";
        cb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        cb.shuffleMode = getPlaylistMode();
        cb.repeatMode = Playlist.RepeatMode.OFF;
        cb.ownerClassName = getClass().getName();

        Radio84364_PlaylistManager.setCurrentPlaylist(cb.build());

        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84364_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84364_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84364_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84364_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio84364_playlist.json");
        // Asks the manager to save the result to the same JSON file, which is why onStop skips its
        // own save during expansion.
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
        startRefreshAnimation();
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to 0 when nothing was saved, so a first run starts at the top.
            int firstVisibleItemIndex = prefs.getInt(FIRST_VISIBLE_ITEM_PREF, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, for example on an empty list, is stored as 0.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) { firstVisibleItemIndex = 0; }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(FIRST_VISIBLE_ITEM_PREF, firstVisibleItemIndex);

                    // Player state and current index are stored only when a playlist exists; the
                    // scroll index is stored regardless.
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named file, unlike getPreferences, so any code using the same name reads the same
        // shuffle and repeat modes.
        return getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Order of sources: the saved preference, then the screen's list, then the service, and
        // finally SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString(PLAYLIST_MODE_PREF, null) : null;
        // valueOf throws if the saved name is not a ShuffleMode.
        if (savedMode != null) { shuffleMode = Playlist.ShuffleMode.valueOf(savedMode); }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage)
    {
        // The mode goes to this screen's list and to whatever list the service holds, even one
        // from another screen, and then into the preferences.
        if (playlist != null) { playlist.shuffleMode = mode; }
        Playlist mainPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (mainPlaylist != null) { mainPlaylist.shuffleMode = mode; }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null, so they change the mode silently; the indicator buttons pass a
        // message and show a toast.
        if (statusMessage != null && statusMessage.length() > 0) { showToast(statusMessage); }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
    {
        // The service changes its mode through setRepeatMode, the screen's list through its field;
        // the mode is saved for the next load.
        if (audioService != null) { audioService.setRepeatMode(mode); }
        if (playlist != null) { playlist.repeatMode = mode; }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) { showToast(statusMessage); }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three types handled here.
     */
    private String getSoundTypeLabel(int soundType)
    {
        int stringRes = 0;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringRes);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateTrackContextMenu put the adapter position in the item id and the action in the
        // group id.
        int position = item.getItemId();
        int type = item.getGroupId();

        // An item without a position goes to the base class.
        if (position != RecyclerView.NO_POSITION)
        {
            switch (type)
            {
                // Each sound type takes the same path: the write-settings permission first, then
                // storage permission, then setTrackAsSound. Example: ringtone on position 4 with
                // writing allowed calls handleStoragePermission(1, 4).
                case RINGTONE_CONTEXT_MENU_ITEM:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_CONTEXT_MENU_ITEM:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case ALARM_SOUND_CONTEXT_MENU_ITEM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(SET_ALARM_PERMISSION_REQUEST, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case SHARE_CONTEXT_MENU_ITEM:
                {
                    if (shareMenuEnabled)
                    {
                        Intent i = null;

                        if (playlist != null)
                        {
                            // The share text is the track label, or listening_to with the app name
                            // when the label is empty.
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null)
                            {
                                String track = buildTrackLabel(item2);
                                if (track.length() == 0)
                                {
                                    String link = AppInfo.getAppName(this, accentColor);
                                    track = getString(R.string.listening_to, link);
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");

                                i.putExtra(Intent.EXTRA_TEXT, track);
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

                        if (i != null)
                        {
                            startActivity(i);
                        }
                    }
                    break;
                }
                case TRACK_INFO_CONTEXT_MENU_ITEM:
                    if (playlist != null)
                    {
                        // The item is stored before showDialog, because onPrepareDialog starts the
                        // lookup from trackInfoItem.
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            trackInfoItem = item2;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 11:
                    // Download the track and play it when the download is done
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        // Only remote tracks that aren't live streams can be downloaded.
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream())
                        {
                            Intent intent1 = null;
                            Intent intent2 = null;
                            PendingIntent pendingIntent = null;

                            // Each PendingIntent gets a fresh request code; with flags 0 an equal
                            // intent under the same code would return the earlier PendingIntent
                            // with its old extras, and another download's track index would be
                            // lost.
                            int requestCode = RequestCodes.next();

                            Playlist copyOfTheirPlaylist = playlist;
                            String description = item2.title;

                            // The play intent for the service carries the track index, player
                            // type, playlist id, manager prefix and optional title, and is fired
                            // by the cache once the download is done.
                            intent2 = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                            intent2.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
                            intent2.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", PLAYLIST_PLAYER_TYPE);

                            if (copyOfTheirPlaylist != null)
                            {
                                intent2.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", copyOfTheirPlaylist.id);
                            }

                            intent2.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio84364_PlaylistManager.getPrefix());

                            if (description != null && !description.isEmpty())
                            {
                                intent2.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", description);
                            }

                            // A second PendingIntent, for loading Radio84364_playlist.json, rides
                            // along so the playlist can be loaded when the play intent is handled.
                            intent1 = Radio84364_PlaylistManager.createLoadIntent(this, "Radio84364_playlist.json");
                            PendingIntent restorePlaylist = PendingIntent.getService(this, RequestCodes.next(), intent1, 0);
                            intent2.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", restorePlaylist);

                            pendingIntent = PendingIntent.getService(this, requestCode, intent2, 0);

                            if (pendingIntent != null)
                            {
                                // A connected cache service is called directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
                                // starts the service.
                                if (cacheService != null)
                                {
                                    cacheService.download(item2.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    intent1 = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent1.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item2.uri);
                                    intent1.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                    intent1.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(intent1);
                                }

                                String name = getAnalyticsEvent();
                                String screen = getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio84364");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download the track
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream())
                        {
                            Intent intent = null;

                            // Without a connection the cache service is started with a DOWNLOAD
                            // intent and AUTOPLAY false; with one, the track is queued directly.
                            if (cacheService == null)
                            {
                                intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            else
                            {
                                cacheService.queueDownload(item2.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel the download
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) { cacheService.cancelDownload(item2.uri); }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the track at the position.
                case 15:
                    playTrack(position);

                    String name = getAnalyticsEvent();
                    String screen = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio84364");
                    break;
                case 16:
                    // Pause
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayable(position))
                    {
                        audioService.playerType = PLAYLIST_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio84364.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayable(position))
                    {
                        audioService.playerType = PLAYLIST_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Radio84364.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;

                        // When the track is from the list being played, playback stops first; in
                        // both branches the track's priority goes to 0, but only with a connected
                        // cache service, and the rows are redrawn only if something was done.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position))
                        {
                            audioService.playerType = PLAYLIST_PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (cacheService != null)
                            {
                                cacheService.setPriority(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPriority(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) { adapter.notifyDataSetChanged(); }
                        }
                    }
                    break;
                case 19:
                    // Delete the track from the cache
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            Intent intent = null;

                            // Without a connection the cache service is started with a DELETE
                            // intent; with one, delete is called directly.
                            if (cacheService == null)
                            {
                                intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item2.uri);

                                startService(intent);
                            }
                            else
                            {
                                cacheService.delete(item2.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class without the true returned for handled
                    // ones.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Receives the live stream status result and holds the activity weakly, so a late result from
     * the lookup doesn't keep a finished activity.
     */
    static class TrackInfoCallback implements StreamStatusTask.DownloadListener
    {
        WeakReference<Radio84364> radioRef;
        AudioItem item;

        TrackInfoCallback(Radio84364 instance, AudioItem item)
        {
            radioRef = new WeakReference<Radio84364>(instance);
            this.item = item;
        }

        @Override
        public void onStreamInfo(StreamInfo info)
        {
            Radio84364 instance = radioRef.get();
            if (instance != null && !instance.isFinishing())
            {
                instance.showTrackInfo(item, info);
            }
        }

        @Override
        public void onError(String url, int code)
        {
            // A failure clears the lookup and dismisses the progress dialog without showing track
            // info.
            Radio84364 instance = radioRef.get();
            if (instance != null && !instance.isFinishing())
            {
                instance.infoTask = null;
                instance.trackInfoItem = null;
                if (instance.handler != null)
                {
                    instance.handler.post(new MissingTrackRunnable(instance));
                }
            }
        }
    }

    static class InfoLoadCallback extends TrackInfoCallback
    {
        InfoLoadCallback(Radio84364 instance, AudioItem item) { super(instance, item); }
    }

    /**
     * For live streams, failure records the URI in lastUrl so the same stream is not queried
     * again. The track is then shown without status data.
     */
    static class ResolveCallback extends TrackInfoCallback
    {
        ResolveCallback(Radio84364 instance, AudioItem item) { super(instance, item); }

        @Override
        public void onError(String url, int code)
        {
            Radio84364 instance = radioRef.get();
            if (instance != null && !instance.isFinishing())
            {
                // Remember the stream that gave no status, and show the track without it
                instance.lastUrl = item.uri;
                instance.showTrackInfo(item, StreamInfo.empty());
            }
        }
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // The lookup is finished, so its state is cleared at once; the dialog work is posted to
        // the handler so it runs on the UI thread.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Order matters: the progress dialog goes first, the fields are filled,
                        // and showingTrackInfo is set before showDialog, because onPrepareDialog
                        // fills the views only while it is true.
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        populateTrackInfo(item, info);

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                        isNewUrl(item.uri);
                    }
                }
            );
        }
    }

    /** Forgets the lookup that has finished, as showTrackInfo does. */
    void resetTrackInfo()
    {
        infoTask = null;
        trackInfoItem = null;
    }

    /** The track info view shows from its top. */
    void refreshTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built afresh for the track. */
    void prepareTrackDialog()
    {
        removeDialog(TRACK_INFO_DIALOG);
    }

    private boolean canWriteSettings()
    {
        // Before Android M writing system settings needs no runtime grant, so this is always true
        // there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        // A device with no phone radio reports PHONE_TYPE_NONE; one without a TelephonyManager
        // counts as having telephony.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null             //  for tablets
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        // Stored so onActivityResult can resume the same request after the settings screen.
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request; cancelling the dialog does
                                // the same through the cancel listener.
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                }
        );
    }

    private void handleStoragePermission(int requestCode, int position)
    {
        // Stored so onRequestPermissionsResult knows which track and sound type to use.
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;

        int permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionGranted != PackageManager.PERMISSION_GRANTED)
        {
            // If a rationale should be shown, the request is made only after the user confirms it;
            // pendingRequestCode is used as the request code then.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int button)
                            {
                                switch (button)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio84364.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        }
        else
        {
            // With the permission already held, the sound is set at once and the pending request
            // cleared.
            switch (requestCode)
            {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    private void setTrackAsSound(int index, int soundType)
    {
        // Requires external storage mounted, a playlist, a valid index and a track that isn't a
        // live stream; a ringtone also needs telephony. Each failure shows its own toast.
        if (isExternalStorageMounted())
        {
            AudioItem item = null;

            if (playlist != null)
            {
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        // SetRingtoneService gets the item, the playlist folder for asset paths
                        // and the sound type; its answer comes back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void syncAudioPlaylist(Playlist playlist)
    {
        // In both receivers this.playlist has already been replaced by the argument, so the tests
        // below compare the service's list with the new one.
        if (audioService != null && playlist != null)
        {
            Playlist source = audioService.getPlaylist();

            if (source != null)
            {
                Playlist.prepare();

                if (!source.matches(this.playlist))
                {
                    if (!source.isSameAs(playlist))
                    {
                        // The service's list is a different playlist, so it is left alone and not
                        // replaced.
                        return;
                    }

                    // Starts from the service's own index and searches only when that index
                    // doesn't point at the item the service is playing. Example: service current
                    // item with URI U, new list has U at 5, so the new list's current index
                    // becomes 5.
                    int index = source.getCurrentIndex();

                    // Keep the service's current track selected in the new playlist
                    if (index == -1 || !AudioItem.areSame(source.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // Look up by item
                            index = playlist.indexOf(item);

                            // Look up by URI, if item comparison failed
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found in the new list leaves its current index unchanged.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the rows show it.
                playlist.playerState = audioService.getState();
            }

            // Reached when the service had no list or a matching one, and the new list becomes the
            // service's list.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYLIST_PLAYER_TYPE;
        }
    }

    private void refreshList()
    {
        if (recyclerView == null) { return; }

        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();

        if (currentAdapter == null)
        {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls swap in the current list.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84364));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) currentAdapter;
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }

        // The saved scroll index is applied after every refresh.
        restoreScrollPosition();

        // Any earlier sync is cancelled before a new one starts for the current list.
        if (cacheTask != null) { cacheTask.cancel(true); }
        cacheTask = new CacheSyncTask();
        cacheTask.radio = this;
        cacheTask.execute();

        // Auto-play is handled here only with the service connected; otherwise both flags stay set
        // and audioConnection acts on them later.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // An explicit track index is used once and cleared even if the service wasn't
                // idle.
                boolean matches = playlist.isSameAs(audioService.getPlaylist());

                // Starts only when the service is stopped, or paused on another playlist. A pause on
                // this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was pending, so there is nothing to clear.
                return;
            }

            // Cleared after either branch, so track 0 never starts twice.
            autoPlayPending = false;
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only with a bound service whose playlist is the same as this screen's; most UI
        // updates depend on it.
        return (audioService != null
                    && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                );
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) { return; }

        playTrack(position);

        String name = getAnalyticsEvent();
        String screen = getActivityTitleForAnalytics();

        Analytics.logEvent("Radio", "Play", "Radio84364");
    }

    private void playTrack(final int index)
    {
        if (playlist != null)
        {
            // The list's cursor moves even when the service isn't bound, so the choice is kept for
            // a later play.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; with no item, or no service, nothing is sent.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYLIST_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so updatePlaybackUi puts the new track's title in.
            trackTitleView = null;

            // If not bound yet, the same intent is used to bind, and audioConnection finishes the
            // UI update when it connects.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener csListener)
    {
        // OK and Cancel share one listener, which tells them apart by the button argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(csListener)
                .create()
                .show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is created lazily and reused, with only its text replaced for each
            // message.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String timeString)
    {
        // The view is looked up lazily and cached; onStop doesn't clear this one.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) { timeCurrentView.setText(timeString); }
    }

    private void setTitleText(String titleText)
    {
        // Kept even when the view is missing, so the status can still be saved.
        statusText = titleText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) { trackTitleView.setText(titleText); }
    }

    private void updateControls(boolean stopVisible)
    {
        // Pause shows only when asked for and the service plays this list; otherwise play shows.
        // The stop button isn't touched.
        boolean showStop = (stopVisible && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showStop) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showStop) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

    private void updatePlaybackUi()
    {
        // Does nothing while the service plays another list or none is bound.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is set only when the view isn't cached, which after onStop or
                // playTrack means a fresh title.
                if (trackTitleView == null)
                {
                    setTitleText(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();

                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing before posting leaves exactly one pending tick.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // The pause button is shown while playing and the play button otherwise.
            updateControls(audioService.isPlaying());
        }
    }

    private void populateTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Without status data the title is the item title and the status section is empty.
        if (info == null || info == StreamInfo.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String line = System.getProperty("line.separator");
            // A non-empty song title is added below the item title after a blank line. Example:
            // title "Station A" and song "Tune" give "Station A", blank line, "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + line + line + info.getSongTitle() : item.title;

            // A non-zero status reads as online; listener counts, peak, max and bitrate follow on
            // separate lines.
            trackInfoShoutcast = getString(info.status != 0 ?
                R.string.metadata_status_online
                :
                R.string.metadata_status_offline)
                + line +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + line +
                getString(R.string.metadata_peak_listeners, info.peakListeners)
                + line +
                getString(R.string.metadata_max_listeners, info.maxListeners)
                + line +
                getString(R.string.metadata_bitrate, info.bitrate);
        }

        // Artist, album and year are always emptied here, so their sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

}
