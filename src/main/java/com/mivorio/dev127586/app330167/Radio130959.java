package com.mivorio.dev127586.app330167;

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
 * Implements the button click listener for the play, pause and stop controls, plus the two
 * PlaylistAdapter callbacks for row taps and row context menus. Row actions carry the list index
 * as the menu item id and the action as the group id.
 */
public class Radio130959 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * of the "material" kind can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The receiver fields below are created and registered in onStart and unregistered and nulled
     * in onStop, so a null value means the receiver is not registered and onStart may register a
     * new one.
     */
    private LocalBroadcastManager localBroadcastManager;
    private Radio130959.AudioServiceReceiver audioServiceReceiver;
    private Radio130959.SetRingtoneReceiver setRingtoneReceiver;
    private Radio130959.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync is kept: refreshPlaylistView cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private Radio130959.CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved as
     * "NeedRefreshAction" so a recreated screen keeps the same menu.
     */
    private boolean refreshNeeded;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays; it decides whether
     * onCreate, onRestart and onStop go through the playlist manager for load, expand and save.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification;
     * refreshPlaylistView or the service connection clears it once it has been acted on.
     */
    private boolean autoPlayOnStart;

    /**
     * Set-as-sound request waiting on a permission prompt: the type is 1 for ringtone, 2 for
     * notification, 3 for alarm, and the item is the list index. Both are -1 when nothing waits
     * and are always reset together.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info fields below are written by fillTrackInfo or the info helpers, saved in
     * onSaveInstanceState and restored in onCreate, so an open info dialog shows the same text
     * after recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Declared volatile so that a write from any thread is seen by the main-thread read in
     * isNewBadUrl; it is also kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * The running lookup started by onPrepareDialog(3); showTrackInfo, prepareTrackInfo, the
     * progress dialog's cancel and onDestroy clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The row being looked up; it is saved under "GettingTrackInfo", and a non-null value after
     * recreation makes onCreate ask for a playlist with a max age of 0.
     */
    AudioItem trackInfoItem;

    /**
     * Null until onCreateOptionsMenu runs, or when the refresh item was removed;
     * startRefreshSpinner then only records progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Set when the activity is about to be recreated for a configuration change and reset in
     * onPause.
     */
    private boolean configChanging;

    /**
     * True only between the cache service's connect and disconnect callbacks, or until onStop
     * unbinds.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * serviceBinding is set once a bind has been requested and stays set until onStop, while
     * serviceBound tracks the live connection; onStart binds only when both are false.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;

    /**
     * The list the screen shows. After a service connection or a load it may be the same object
     * that AudioService plays, so index changes here can move the service's cursor too.
     */
    private Playlist playlist;

    /**
     * The views below are found lazily by findViewById and cached; onStop nulls trackTitleView and
     * seekBar so they are looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and share text uses it to build the
     * app name.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Start values for the control colours; applyToolbarColor replaces both from the theme or from
     * the toolbar swatch.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * These flags gate both the context menu entries and their handlers. With these start values
     * the ringtone, notification and alarm entries are not offered, while share is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the last one instead of
     * queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Last text put on the title line, even when the view was missing; saved as "StatusText", and
     * the Stopped state handling compares it against the no_track string.
     */
    private String statusText;

    /**
     * Built with the activity, so it posts to the main thread's looper; lookup results go through
     * it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingLoader;
    private boolean blinkVisible = false;
    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index taken from the launch intent's "AutoPlayTrack" extra, or -1 when none; it is read
     * only when there is no saved state.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding requested by onStart or playTrack; it reconciles the
     * activity's playlist with the service's and runs any autoplay that is still pending.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder carries a reference to the service; its get() may yield null, which the
            // null checks below allow for.
            Radio130959.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio130959.this.serviceBound = true;
            // Fills the title, time and buttons straight away instead of waiting for the next
            // service broadcast.
            Radio130959.this.updateNowPlaying();
            // A service paused on this playlist makes the time start blinking at once, as a Paused
            // broadcast would.
            if (Radio130959.this.audioService != null && Radio130959.this.isServicePlayingPlaylist()
                    && Radio130959.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio130959.this.startBlinking();
            }
            // With a non-empty service playlist that isSameAs this one, the activity adopts the
            // service's object so both share one cursor and state. A different non-empty service
            // playlist is left in place; an empty or missing one is replaced by the activity's
            // list.
            if (Radio130959.this.playlist != null && Radio130959.this.audioService != null) {
                final Playlist servicePlaylist = Radio130959.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio130959.this.playlist.isSameAs(servicePlaylist)) {
                        Radio130959.this.playlist = servicePlaylist;
                        Radio130959.this.audioService.playerType = 3;
                        Radio130959.this.audioService.setAutoPlay(false);
                        // The adapter is re-pointed at the adopted object so the highlighted row
                        // follows the service's current index.
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio130959.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Radio130959.this.audioService.setPlaylist(Radio130959.this.playlist);
                    Radio130959.this.audioService.playerType = 3;
                    Radio130959.this.audioService.setAutoPlay(false);
                }
                // A track index from the launch intent wins over the plain start-of-list autoplay.
                // Both flags are cleared, so playback is started once per launch and not again on
                // every rebind.
                // As in refreshPlaylistView, autoplay starts only when the service is stopped, or
                // paused on a different playlist.
                final boolean canAutoPlay = Radio130959.this.audioService.isStopped()
                        || (Radio130959.this.audioService.isPaused() && !Radio130959.this.playlist.isSameAs(Radio130959.this.audioService.getPlaylist()));
                if (Radio130959.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio130959.this.playTrack(Radio130959.this.autoPlayTrack);
                    }
                    Radio130959.this.autoPlayTrack = -1;
                    Radio130959.this.autoPlayOnStart = false;
                    return;
                }
                if (Radio130959.this.autoPlayOnStart) {
                    if (canAutoPlay) {
                        Radio130959.this.playTrack(0);
                    }
                    Radio130959.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag drops: audioService keeps its last reference and serviceBinding
            // stays true, so onStart does not bind again until onStop has unbound.
            Radio130959.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The index and cache file names are set right after connecting, before any download,
            // queue or progress call from this screen reaches the service.
            Radio130959.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio130959.this.cacheBound = true;
            Radio130959.this.audioCacheService.setIndexFile("audio_cache.dat");
            Radio130959.this.audioCacheService.setCacheFile("Radio130959_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Radio130959.this.cacheBound = false;
            // pendingLoader is dropped together with the cache connection.
            Radio130959.this.pendingLoader = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing blinks until the time view has been looked up; each tick flips blinkVisible,
            // so ticks alternate between visible and invisible at the pace BlinkTimer sets.
            if (Radio130959.this.currentTimeView != null) {
                TextView currentTimeView;
                int visibility;
                if (Radio130959.this.blinkVisible) {
                    currentTimeView = Radio130959.this.currentTimeView;
                    visibility = View.VISIBLE;
                }
                else {
                    currentTimeView = Radio130959.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                Radio130959.this.blinkVisible = !Radio130959.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. It reposts itself on the seek bar
     * when one is found, otherwise on the time view, and onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio130959.this.audioService != null) {
                if (Radio130959.this.seekBar != null) {
                    final int position = Radio130959.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then reads "0:00"
                    // while -1 is handed to the bar as is.
                    if (position != -1) {
                        Radio130959.this.seekBar.setProgress(position);
                        Radio130959.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio130959.this.seekBar.setProgress(position);
                        Radio130959.this.setCurrentTimeText("0:00");
                    }
                    if (Radio130959.this.audioService.isPlaying()) {
                        // Reposting only while isPlaying holds ends the chain on its own once
                        // playback pauses or stops.
                        Radio130959.this.seekBar.postDelayed(Radio130959.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the text is updated, and the next tick is posted on the
                // time view.
                final int position = Radio130959.this.audioService.getPosition();
                if (position != -1) {
                    Radio130959.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Radio130959.this.setCurrentTimeText("0:00");
                }
                if (Radio130959.this.audioService.isPlaying()) {
                    Radio130959.this.currentTimeView.postDelayed(Radio130959.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share and now-playing text, leaving out empty metadata. For example, title
     * "Song", artist "", album "Live" and year "2001" give "Song (Live, 2001)". A remote item
     * appends a space and its URI. An item without a title falls back to its URI alone. With
     * neither, the result is empty, so that callers fall back to the app name. A non-empty result
     * is wrapped in the listening_to string.
     */
    private String describeNowPlaying(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    s = title;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return s.length() > 0 ? this.getString(R.string.listening_to, s) : s;
    }

    /**
     * Remembers the request, then either asks for storage write permission or, when already
     * granted, starts the set-as-sound service right away. The request code equals the type, so
     * onRequestPermissionsResult can map code 1, 2 or 3 back to the matching RingtoneManager type.
     */
    private void prepareSetAsSound(final int type, final int item) {
        this.pendingPermissionType = type;
        this.pendingPermissionItem = item;
        // The sound file needs external storage write permission before SetRingtoneService is
        // started.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first, and only OK leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionType is used as the request code; for example a
                                // notification request asks with code 2 and comes back to case 2
                                // of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio130959.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio130959.this.pendingPermissionType);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancel, or any button other than OK, drops the pending request
                                // so a later permission result cannot act on it.
                                Radio130959.this.pendingPermissionType = -1;
                                Radio130959.this.pendingPermissionItem = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio130959.this.pendingPermissionType = -1;
                        Radio130959.this.pendingPermissionItem = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown directly; the pending fields
            // stay set until onRequestPermissionsResult reads and clears them.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }
        // Permission is held: type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
        // TYPE_ALARM; any other type starts nothing but still clears the pending fields.
        switch (type) {
            case 1: {
                this.startSetRingtoneService(item, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.startSetRingtoneService(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.startSetRingtoneService(item, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAge milliseconds. onCreate passes 86400000, one day, or 0 while track info is showing or
     * pending. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.action.LOAD", null, this, Radio130959_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130959_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called with a lookup result; the task and item are cleared at once so a cancel does not
     * touch a finished lookup. The dialog work is posted to the main-thread handler, so the result
     * may come from any thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // Order matters: the progress dialog is removed, the fields are filled, the scroll is
            // reset to the top and the showing flag is set before showDialog(2), because
            // onPrepareDialog reads all of them.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio130959.this.removeDialog(3);
                    Radio130959.this.fillTrackInfo(item, streamInfo);
                    Radio130959.this.trackInfoScrollY = 0;
                    Radio130959.this.showingTrackInfo = true;
                    Radio130959.this.showDialog(2);
                    Radio130959.this.isNewBadUrl(item.uri);
                }
            });
        }
    }

    /** The info helpers fill the track info fields from a blank state. */
    void clearTrackInfo() {
        this.trackInfoTitle = this.trackInfoArtist = this.trackInfoAlbum = this.trackInfoYear = this.trackInfoShoutcast = this.trackInfoDescription = null;
    }

    /** The lookup is over: the info dialog that follows starts scrolled to the top, as in showTrackInfo. */
    void prepareTrackInfo() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        this.trackInfoScrollY = 0;
    }

    /** An info dialog built before is dropped, so the next one shows the new fields. */
    void refreshTrackInfoUi() {
        this.removeDialog(2);
    }

    /**
     * Writes the mode onto the activity's playlist and onto the service's playlist, which may be a
     * different object, then stores it under "PLAYLIST_MODE". getShuffleMode reads that stored
     * value first, so it outlasts both playlist objects.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so a reload right after this already sees the new mode.
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the mode through the service setter and on the activity's playlist, then stores it
     * under "REPEAT_MODE", where PlaylistManagerReceiver reads it back onto each loaded or
     * expanded playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    // Fills the fields shown by the track info dialog; stream details come from the listener statistics.
    private void fillTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        String details;
        // A null info, or one that is the very object StreamInfo.empty() returns, takes the plain
        // branch with the item title and no stream section.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            // When the stream reports a song, the title gets two line breaks and the song, for
            // example the station name, a blank line, then the song title.
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
            // Builds five lines: online when status is non-zero and offline otherwise, then
            // current and unique listeners, peak, maximum and bitrate.
            details = new StringBuilder()
                    .append(this.getString(streamInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamInfo.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            details = "";
        }
        this.trackInfoShoutcast = details;
        // Artist, album and year are set empty so onPrepareDialog hides those sections for every
        // item shown through here.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playing is true and the service plays this very
     * playlist; for example, when the service plays another screen's list, play stays visible.
     */
    private void updateControlButtons(final boolean playing) {
        boolean showPause = false;
        if (playing && this.isServicePlayingPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service builds for that name.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when url differs from the URI in lastBadUrl; null is never new. A live stream whose URI
     * equals lastBadUrl gets no new lookup in onPrepareDialog.
     */
    private boolean isNewBadUrl(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Keeps the request, then on OK opens the system screen that lets this package write system
     * settings, with request code 50. onActivityResult checks the permission again and resumes
     * through prepareSetAsSound.
     */
    private void requestWriteSettingsPermission(final int type, final int item) {
        this.pendingPermissionType = type;
        this.pendingPermissionItem = item;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The data URI names this app's package, so the settings screen opens on
                        // this app's own entry.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                        Radio130959.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Radio130959.this.pendingPermissionType = -1;
                        Radio130959.this.pendingPermissionItem = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio130959.this.pendingPermissionType = -1;
                Radio130959.this.pendingPermissionItem = -1;
            }
        });
    }

    // Copies the playback position and state of the service's playlist into a freshly loaded one.
    private void setPlaylistFromService(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; otherwise the new list always
        // ends up installed in the service unless the early return below is taken.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the activity's current one, it must still
                // be the same list as the new one, or the service is left untouched.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item being played;
                    // otherwise the played item is searched in the new list, first as an item and
                    // then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // For example, a played item found at row 4 of the new list sets its cursor to
                    // 4, while a miss leaves -1 and the cursor is not changed.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports the same playing or paused
                // state the service is in.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing; the toast is built once with empty text and then only its
     * text changes.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the text colour is taken from the toolbar theme; if the theme attribute
     * is missing, the previous textColor is kept.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = color;
            }
        }
        else {
            this.textColor = color;
        }
        // The tint starts as the text colour and becomes the theme's accent colour, with the text
        // colour as fallback, when the toolbar theme exists.
        this.tintColor = this.textColor;
        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, so only their shape keeps the text
        // colour, and the title and time texts take the same colour.
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.textColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and a
     * phone-capable device for ringtones; the first failing check shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back by
     * local broadcast.
     */
    private void startSetRingtoneService(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (this.isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the activity's cursor first, so the index is stored even if nothing plays. Playback
     * starts only when the adapter has an item at the index and the service is known.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The row is checked through the adapter, so an index the adapter cannot resolve starts no
        // playback.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (((playlistAdapter != null) ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next updateNowPlaying fetch the service's
            // title again, because it only sets the title while that view is null.
            this.trackTitleView = null;
            // Without a live connection the same play intent is used to bind; the connection
            // callback then refreshes the screen instead of the call below.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlaying();
        }
    }

    /**
     * The text is kept in statusText even when the view cannot be found, so it is saved and
     * restored with the screen.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must map their own 1 to 3 codes first.
     */
    private String getSoundTypeName(final int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return this.getString(nameId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The settings shell is published with setSharedPlaylist before the service
     * starts, so the service can read it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio130959_PlaylistManager.class);
        // Unlike the direct build in onCreate, no tracks are added here; the arrays travel as
        // resource ids in the intent instead.
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio130959/radio_playlist_28";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio130959_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio130959_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio130959_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio130959_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio130959_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130959_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, or until onStop.
        this.startRefreshSpinner();
    }

    /**
     * Shows the current playlist, restores the scroll position, restarts the cache sync and then
     * runs any pending autoplay. It is called after each build, load or expansion.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its click, context menu and owner
        // callbacks; later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio130959));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        // A running sync is cancelled so it cannot redraw rows for a playlist that has just been
        // replaced.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.owner = this;
        this.cacheSyncTask.execute();
        // Without a known service the autoplay flags are left for the connection callback;
        // otherwise a launch index wins over the start-of-list autoplay, and both flags end
        // cleared.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayOnStart) {
                    return;
                }
                final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences for playback modes, separate from the activity's own getPreferences file
     * that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the stored "PLAYLIST_MODE" name, then the activity's playlist, then the service,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        final String savedMode = (audioPreferences != null) ? audioPreferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved as "listIndex", or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's player state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Works only once the time view is known, and always leaves the time visible so it does not
     * stay hidden in the off phase of a blink.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Most playback paths test this: the service exists, the activity has a playlist, and that
     * playlist isSameAs the one the service holds.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 the write-settings check always passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Puts the bar and the time back to zero, looking the bar up first if it is not cached.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * A missing telephony service counts as capable, so only a device that reports PHONE_TYPE_NONE
     * is refused a ringtone.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        final String externalStorageState = Environment.getExternalStorageState();
        return "mounted".equals(externalStorageState);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressPending asks
     * onCreateOptionsMenu to do it later, and the flag is saved across recreation.
     */
    private void startRefreshSpinner() {
        boolean progressPending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressPending = false;
        }
        this.progressPending = progressPending;
    }

    /**
     * Collapses the action view and drops any deferred start.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Does nothing unless the service plays this playlist. It then shows the position, restarts
     * the one-second updater while playing and picks the play or pause button.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isServicePlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is refreshed only when the view cache was cleared by playTrack or
                // onStop; otherwise the NOW_PLAYING_TEXT_CHANGED broadcast keeps it current.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String time;
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                else {
                    time = "0:00";
                }
                this.setCurrentTimeText(time);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // The updater is started only while playing. progressUpdater then reschedules
                    // itself each second until playback stops. A chain already running is
                    // replaced, not doubled.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }
            this.updateControlButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's playlist through the manager's shared slot and asks the manager to
     * write it to the playlist file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.action.SAVE", null, this, Radio130959_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130959_playlist.json");
        Radio130959_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A negative index, such as a row without a position, is ignored; any other tap plays that row
     * and logs a "Play" event.
     */
    @Override
    public final void onTrackClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio130959");
    }

    /**
     * Each entry uses the row index as its item id and the action code as its group id;
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            final AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The track info entry needs a real item; a valid index whose item is null only
                // gets the generic header.
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.isPhoneCapable()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            // Download, queue, cancel, progress reset and delete entries are only offered for
            // items whose type is not a stream.
            if (item != null && !item.type.isStream()) {
                contextMenu.add(11, i, 0, R.string.audio_context_menu_download);
                contextMenu.add(12, i, 0, R.string.audio_context_menu_queue_download);
                contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(18, i, 0, R.string.audio_context_menu_cache_priority);
                contextMenu.add(19, i, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio130959_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" kind.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio130959.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the settings screen opened by requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // With the permission now granted, the remembered request resumes through
                // prepareSetAsSound, which may still ask for storage permission; a refusal clears
                // the request.
                if (this.pendingPermissionType != -1 && this.pendingPermissionItem != -1) {
                    this.prepareSetAsSound(this.pendingPermissionType, this.pendingPermissionItem);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service by intent, previous and
     * next either move the service or only the local cursor, and the indicators cycle the shuffle
     * and repeat modes.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The activity's list is installed before playing, and the intent carries the
                    // current index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    else {
                        index = 0;
                    }
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio130959");
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, rewind goes to the service; otherwise only the
                // local cursor moves and the rows are redrawn to show it.
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode through the
                // same precedence as getShuffleMode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF, so the first tap gives ONE_TRACK.
                final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the entries built by onCreateTrackContextMenu: the item id is the row index and the
     * group id is the action. Group 6 opens the track info dialog; the other groups run the
     * actions below.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no row and goes to the superclass.
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        // Sound actions need their allow flag and first the write-settings
                        // permission; without it the request waits in the pending fields while the
                        // settings screen is open.
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.prepareSetAsSound(1, itemId);
                            }
                            else {
                                this.requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.prepareSetAsSound(2, itemId);
                            }
                            else {
                                this.requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.prepareSetAsSound(3, itemId);
                            }
                            else {
                                this.requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    }
                    case 4: {
                        // Shares the row's description; an empty description falls back to the
                        // listening_to text with the app name.
                        if (this.shareAllowed) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                final AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String s = this.describeNowPlaying(selected);
                                    if (s.length() == 0) {
                                        s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", s);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    }
                    // Downloads the row and plays it once the download ends, using a PendingIntent
                    // to AudioService that carries track index, player type, playlist id, manager
                    // prefix and title.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                // Each PendingIntent takes its own code from RequestCodes.next(),
                                // since the system treats PendingIntents with equal intents and
                                // the same request code as one.
                                final int requestCode = RequestCodes.next();
                                final String title = selected.title;
                                final Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                                if (this.playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", this.playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio130959_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                                }
                                // A nested PendingIntent for a manager load of the playlist file
                                // travels with the play intent.
                                final Intent loadIntent = Radio130959_PlaylistManager.newLoadIntent(this, "Radio130959_playlist.json");
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // A bound cache service gets the request directly; otherwise
                                    // the same request goes to AudioCacheService as a DOWNLOAD
                                    // intent with autoplay on.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(selected.uri, false, true, service);
                                    }
                                    else {
                                        final Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", service);
                                        this.startService(downloadIntent);
                                    }
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio130959");
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Queues the row's download without autoplay, through the bound service or by
                    // a DOWNLOAD intent when the service is not bound.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                                else {
                                    this.audioCacheService.queueDownload(selected.uri);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs a bound cache service; without one the action does nothing.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                this.audioCacheService.cancelDownload(selected.uri);
                            }
                        }
                        break;
                    }
                    // Groups 14 and 15 both play the row and log a "Play" event.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio130959");
                        break;
                    }
                    // Pause, like stop below, applies only when the service plays this list and
                    // the row is its current track.
                    case 16: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    // Stops the service when the row is the current track, then resets the row's
                    // cached progress to 0; for any other row only the progress is reset, and that
                    // needs a bound cache service.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stop();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the row's download, through the bound service or by a DELETE intent.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                if (this.audioCacheService == null) {
                                    final Intent deleteIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", selected.uri);
                                    this.startService(deleteIntent);
                                }
                                else {
                                    this.audioCacheService.delete(selected.uri);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
            }
            else if (this.playlist != null) {
                // Group 6 stores the row as the lookup target and opens progress dialog 3, whose
                // onPrepareDialog starts the lookup.
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.trackInfoItem = selected;
                    this.showDialog(3);
                }
            }
            // Every group except unknown ones is reported as handled, even when its checks failed.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Order: controls, buttons and list are set up, saved state is restored, launch extras are
     * read, then the playlist is built or requested, and finally volume, ad, rotation and colours
     * are set.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio130959_activity_title);
        // The control bar is inflated from radio_controls into the stub, and the stub is hidden if
        // inflation gives no view.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up once and wired to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The accent colour is read only while it still holds -1.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; a lookup item in the bundle marks a lookup that
        // must run again.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A restored status text is put back on the title line straight away.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A recreated activity has already handled the launch's track.
            if (bundle == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is only wanted on a first creation that was not opened from a notification.
        this.autoPlayOnStart = (bundle == null && !fromNotification);
        // When the manager is idle, an expandable playlist is requested from it and any other is
        // built directly from the arrays. When it is busy, the result will arrive through the
        // receiver registered in onStart.
        if (!Radio130959_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio130959_track_types, R.array.Radio130959_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge;
                // A max age of 0 is passed while track info is showing or pending; otherwise one
                // day.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // The direct build adds the tracks from the file, title, description and type
                // arrays and shows them at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio130959/radio_playlist_28";
                final Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Radio130959_track_files, R.array.Radio130959_track_titles, R.array.Radio130959_track_descriptions, R.array.Radio130959_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // With the manager busy, only a fresh launch recomputes the expandable flags, and the
            // spinner is shown while an expansion runs.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio130959_track_types, R.array.Radio130959_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio130959_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for theme-derived colours until onToolbarSwatchReady delivers the swatch.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the progress dialog shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both OK and cancel clear showingTrackInfo, so a recreated screen does
                        // not reopen the dialog.
                        Radio130959.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio130959.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog(3) builds it again and onPrepareDialog starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio130959.this.trackInfoTask != null) {
                            Radio130959.this.trackInfoTask.cancel(true);
                            Radio130959.this.trackInfoTask = null;
                            Radio130959.this.trackInfoItem = null;
                            Radio130959.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown as an action with its icon while shareVisible holds;
        // otherwise it is removed.
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is needed, and a spinner asked for before
        // the menu existed starts now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass receives the inflater, the menu and true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The mode items apply only with a playlist; returning handled keeps the superclass from
     * seeing the item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so restoreListPosition returns to
                // the same row once the expanded list is shown.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio130959");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Builds the share text from what the service plays when it has a track, otherwise
                // from the playlist's current item.
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The service's text counts only when it is not the no_track string.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    // A remote current item appends its URI; for example "Song" with a remote item
                    // gives the listening_to text, a space and the URI.
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + current.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's current item is described, when the
                    // playlist has one.
                    s = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                String text = s;
                if (s.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items return false, so the superclass also receives them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // The superclass is asked only for items not handled here.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position each time the screen leaves the foreground and clears the
     * configuration change flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    /**
     * Dialog 2 is filled from the stored track info fields; dialog 3 starts the lookup matching
     * the item's type.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The view is only filled while showingTrackInfo holds and the view exists; an empty title
        // shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                // Each section has a heading, a divider and a text view, shown only when its field
                // is non-empty and hidden with GONE otherwise.
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown,
                        // since that text is what makes the view scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; for example an offset
                            // of 120 saved before rotation is restored once the text has been
                            // measured.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio130959.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // No target item means there is nothing to look up, so the progress dialog is removed
            // by a posted call below.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried with StreamStatusTask unless its URI matches
                    // lastBadUrl. In that case the dialog opens with empty stream info.
                    if (this.isNewBadUrl(item.uri)) {
                        this.trackInfoItem = item;
                        final StreamStatusTask streamTask = new StreamStatusTask(new Radio130959StreamListener(this, item));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                final InfoCallback trackInfoCallback = new Radio130959InfoCallback(this, item);
                // Assets are read through a file descriptor from the app's assets; other items go
                // to StreamInfoTask with their URI.
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder is prefixed when set; for example folder
                        // "Radio130959/radio_playlist_28" and uri "a.mp3" open
                        // "Radio130959/radio_playlist_28/a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // A failed open clears the lookup and shows the info dialog with no stream
                        // info, so only the title and description appear.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio130959.this.removeDialog(3);
                                    Radio130959.this.showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // StreamInfoTask reports through the same callback type as the asset lookup.
                final StreamInfoTask fileTask = new StreamInfoTask(trackInfoCallback);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[] { item.uri });
                return;
            }
            // The removal is posted because the dialog is still being shown during this callback.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio130959.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from prepareSetAsSound and map to ringtone, notification and alarm; a
     * grant starts the service with the remembered row.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the result, including refusals and other codes.
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * On return, an expandable playlist is refreshed from the manager's last status: EXPANDED
     * expands again, SAVED loads the file with a one-day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Radio130959_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the screen is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken live from the info view only while it is showing; otherwise
        // the stored offset is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services once per start cycle, registers the three local receivers and then
     * refreshes the now-playing display.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // The cache bind is requested together with the audio bind and shares the serviceBinding
        // flag.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // With an existing connection this redraws at once; otherwise the connection callback does
        // it.
        this.updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio130959_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The sync is cancelled so it cannot redraw a stopped screen.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still pending, or one whose service disconnected, is released too.
        final boolean bindingRequested = this.serviceBinding;
        if (this.serviceBound || bindingRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound || bindingRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The time updates and the blinking stop with the screen; onStart and the service
        // connection start them again.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        this.stopBlinking();
        // Cached views are dropped so the next start looks them up again, and any spinner is
        // collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A toolbar colour of -1 leaves the control bar background as it is; the text colour goes
     * through applyToolbarColor, where -1 again means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Turns playlist manager broadcasts into screen updates: loaded and expanded lists are
     * adopted, a missing file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // keepPlaying drops to 0 when there is no service or the service holds a different
            // playlist, so the service is only handed the new list when it exists and was playing
            // the same one.
            int keepPlaying = 1;
            if ("com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio130959.this.audioService == null
                        || Radio130959.this.audioService.getPlaylist() != null && !Radio130959.this.audioService.getPlaylist().isSameAs(Radio130959.this.playlist)) {
                    keepPlaying = 0;
                }
                // The stored repeat mode, OFF by default, and the stored shuffle mode are applied
                // onto the loaded list, so the user's choices survive each reload.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio130959.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = Radio130959.this.getShuffleMode();
                final Playlist sharedPlaylist = Radio130959_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio130959.this.playlist = sharedPlaylist;
                    Radio130959.this.playlist.repeatMode = repeatMode;
                    Radio130959.this.playlist.shuffleMode = shuffleMode;
                    // The service's position and state are copied in before the view is refreshed,
                    // so the highlighted row matches what plays.
                    Radio130959.this.setPlaylistFromService(Radio130959.this.playlist);
                    Radio130959.this.refreshPlaylistView();
                    // The adopted list is written back to the playlist file.
                    Radio130959.this.savePlaylist();
                    if (keepPlaying != 0) {
                        Radio130959.this.audioService.setPlaylist(Radio130959.this.playlist);
                        Radio130959.this.audioService.playerType = 3;
                    }
                    Radio130959.this.updateNowPlaying();
                    if (Radio130959.this.audioService != null && Radio130959.this.isServicePlayingPlaylist()
                            && Radio130959.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio130959.this.startBlinking();
                    }
                }
                return;
            }
            // No usable saved file: the playlist is rebuilt from the resource arrays.
            if ("com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio130959.this.expandPlaylist();
                return;
            }
            // Handled like a load, except that no save is requested here, since the expand intent
            // already asked for one, and the spinner stops even when no shared playlist came back.
            if ("com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio130959.this.audioService == null
                        || Radio130959.this.audioService.getPlaylist() != null && !Radio130959.this.audioService.getPlaylist().isSameAs(Radio130959.this.playlist)) {
                    keepPlaying = 0;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio130959.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = Radio130959.this.getShuffleMode();
                final Playlist sharedPlaylist = Radio130959_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio130959.this.playlist = sharedPlaylist;
                    Radio130959.this.playlist.repeatMode = repeatMode;
                    Radio130959.this.playlist.shuffleMode = shuffleMode;
                    Radio130959.this.setPlaylistFromService(Radio130959.this.playlist);
                    Radio130959.this.refreshPlaylistView();
                    if (keepPlaying != 0) {
                        Radio130959.this.audioService.setPlaylist(Radio130959.this.playlist);
                        Radio130959.this.audioService.playerType = 3;
                    }
                }
                Radio130959.this.stopRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action; an ERROR carries a status name, and only
            // ERROR_EXPANDING stops the spinner. A name that is not a PlaylistStatus makes valueOf
            // throw.
            if (!"com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev127586.app330167.Radio130959.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringExtra);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Radio130959.this.stopRefreshSpinner();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Follows AudioService broadcasts, but only while the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so they never touch this screen's
            // controls.
            if (!Radio130959.this.isServicePlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState name, since valueOf throws on any other
                // value.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (Radio130959.this.audioService != null) {
                            Radio130959.this.setTrackTitle(Radio130959.this.audioService.getNowPlayingText());
                        }
                        Radio130959.this.updateControlButtons(true);
                        Radio130959.this.stopBlinking();
                        if (Radio130959.this.seekBar != null) {
                            Radio130959.this.seekBar.setProgress(0);
                        }
                        Radio130959.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and time, shows play, stops blinking and blanks the
                    // title unless it already reads no_track.
                    case Stopped: {
                        Radio130959.this.resetProgress();
                        Radio130959.this.updateControlButtons(false);
                        Radio130959.this.stopBlinking();
                        if (Radio130959.this.statusText != null
                                && !Radio130959.this.statusText.equals(Radio130959.this.getString(R.string.no_track))) {
                            Radio130959.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing goes through updateNowPlaying, which restarts the one-second
                    // updater.
                    case Playing: {
                        Radio130959.this.updateNowPlaying();
                        Radio130959.this.updateControlButtons(true);
                        Radio130959.this.stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the blinking time.
                    case Paused: {
                        Radio130959.this.updateControlButtons(false);
                        Radio130959.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their indicators follow the player.
                final RecyclerView.Adapter adapter = Radio130959.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position comes in the SEEK_POSITION extra, with 0 when missing, and updates the
            // bar if one is known as well as the time text.
            if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio130959.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    Radio130959.this.seekBar.setProgress(intExtra);
                    Radio130959.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                    return;
                }
                final int intExtra = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                Radio130959.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                return;
            }
            if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; while stopped, a new text blanks the
                // title unless it already reads no_track, for example a stopped track titled "X"
                // receiving "Y" shows "".
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Radio130959.this.audioService != null && Radio130959.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio130959.this.statusText != null
                            && !Radio130959.this.statusText.equals(Radio130959.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                }
                else {
                    stringExtra = Radio130959.this.getString(R.string.no_track);
                }
                Radio130959.this.setTrackTitle(stringExtra);
                return;
            }
            // TRACK_CHANGED needs no action; an ERROR shows its message on the title line when one
            // is given.
            if (!"com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio130959.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read; refreshPlaylistView sets it before
         * execute.
         */
        Radio130959 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // The playlist is read once, so a replacement during the run does not change the list
            // being walked.
            final Playlist ownerPlaylist = this.owner.playlist;
            // Read once: the main thread nulls audioService in onDestroy.
            final AudioService audioService = this.owner.audioService;
            boolean changed = false;
            // Needs a playlist and a bound cache service; otherwise the result is false and
            // nothing is redrawn.
            if (ownerPlaylist != null && this.owner.audioCacheService != null) {
                // Storage and network are sampled once per run and used for every row.
                final boolean cacheUsable = isExternalStorageMounted();
                final boolean downloadAllowed = NetworkState.isOnline();
                if (audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and the current-row branch below also requires playingPlaylist.
                    final boolean playingPlaylist = ownerPlaylist.isSameAs(audioService.getPlaylist());
                    final AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = ownerPlaylist.size();
                    changed = false;
                    // The loop checks for cancellation before each row, so a cancel stops it
                    // between rows.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.owner.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                // A row marked cached whose file is gone, or whose storage is not
                                // mounted, loses the cached mark.
                                if (cacheItem.cached) {
                                    if (!(cacheUsable && this.owner.isCachedFilePresent(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when its file exists and
                                    // falls back to NONE when it does not.
                                    if (cacheUsable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the cache item fetched before the updates
                                // above, so a change made earlier in this pass does not affect
                                // these checks.
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again while online, if the row is
                                // downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current row is set to STOPPED.
                                    this.owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of the playing list gets STREAMING, PLAYING or
                            // PAUSED from the service; a stopped service leaves it as it is and
                            // skips the changed mark.
                            if (playingPlaylist && isCurrent) {
                                final AudioCacheService cacheService;
                                final CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheService = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached and downloaded marks are reconciled; every
                    // contained row that is not skipped by a continue counts as a change.
                    final int count = ownerPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheUsable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.owner.playlist != null) {
                final AudioCacheService cacheService = this.owner.audioCacheService;
            }
            // The result is boxed as a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // Rows are redrawn only for a run that was not cancelled, reported a change and still
            // has a list view.
            if (!this.isCancelled() && (Boolean) o && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
