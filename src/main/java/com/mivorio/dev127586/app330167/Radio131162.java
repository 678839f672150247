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
 * The activity is its own click listener and the adapter's track-click and context-menu listener:
 * refreshRecyclerView passes this three times to the PlaylistAdapter, so row taps arrive in
 * onTrackClick, row context menus in onCreateTrackContextMenu, and the play, pause and stop
 * buttons in onClick.
 */
public class Radio131162 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts registered in onStart. Every branch works on
     * the activity's fields, so it runs on the main thread like the other callbacks and may touch
     * views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Events are dropped while the service has no playlist, is unbound, or plays a
            // playlist that isSameAs rejects, so another screen's playback never moves these
            // controls or titles.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the extra is missing or is not one of the PlaybackState
                // names, so the sender must put a state name here.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is about to start: the title is taken from the service, the
                    // pause button shows because updatePlayPauseButtons gets true, any pause blink
                    // ends and the progress goes back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // On stop the title is blanked unless it already shows the no_track text, so
                    // the placeholder survives while an old track title does not.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // refreshPlaybackState also reschedules progressUpdater, so the time text
                    // starts ticking again once the player runs.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    // Only the paused state blinks the current time; the three other handled
                    // states call stopBlinking, which also leaves the time view visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;

                    default:
                        break;
                }

                // Rows show each track's play and cache state, so the whole list is redrawn after
                // any state change, including the states the switch ignores.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The time text is updated whether or not the seek bar was found; seekBar is null
                // after onStop until resetProgress looks it up again.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);

                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");

                // A missing or empty text becomes the no_track placeholder, so the title view
                // never goes blank from this broadcast alone.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // A stopped player keeps the title cleared
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(intentAction)) {

            } else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(intentAction)) {
                // An error message replaces the title; a broadcast without the message extra
                // leaves the title as it was.
                final String errorString = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

            } else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(intentAction)) {

            }
        }
    }

    /**
     * Handles the answers to the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
     * refreshPlaylist and savePlaylist. The playlist itself is not in the intent: it is read from
     * the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev127586.app330167.Radio131162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // autoPlay records, before the playlist field is replaced, whether the service may
                // take the new list. Tracing the test: no service gives false; a service with no
                // playlist gives true; a service whose playlist isSameAs the current one gives
                // true; a service playing some other playlist gives false.
                boolean autoPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    autoPlay = false;
                }
                // On every load, repeat mode is the saved one (OFF when none is saved) and shuffle
                // mode comes from getPlaylistMode. Any modes stored in the loaded file are overwritten.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // A null result leaves the current playlist and the screen unchanged.
                Playlist newPlaylist = Radio131162_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is updated before the list is redrawn, because
                    // refreshRecyclerView may auto-play a track and playTrack reads the service
                    // state.
                    syncServicePlaylist(playlist);
                    refreshRecyclerView();
                    // The loaded playlist is written back at once, so the saved file now holds the
                    // repeat and shuffle modes set just above.
                    savePlaylist();

                    // When autoPlay is true audioService cannot be null, because the test above
                    // turns a null service into false.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After a reload the controls and the pause blink are brought back in line
                    // with what the service is doing.
                    refreshPlaybackState();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev127586.app330167.Radio131162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Create a new playlist
                refreshPlaylist();

            } else if ("com.mivorio.dev127586.app330167.Radio131162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same flow as PLAYLIST_LOADED, without savePlaylist: the EXPAND request from
                // refreshPlaylist already asks the manager to save after expanding. The refresh
                // animation stops whether or not a playlist came back.
                boolean autoPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    autoPlay = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio131162_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshRecyclerView();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stop the refresh animation
                stopRefreshAnimation();

            } else if ("com.mivorio.dev127586.app330167.Radio131162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

            } else if ("com.mivorio.dev127586.app330167.Radio131162.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only an expansion failure changes the screen, by stopping the refresh animation;
                // a status name outside PlaylistStatus makes valueOf throw.
                final String statusString = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the service is playing, returning a Boolean that says whether the list must be
     * redrawn. refreshRecyclerView creates it, sets activity before execute, and cancels any
     * previous run; onStop cancels it too.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131162 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean refreshNeeded = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and network are sampled once per run; with storage unmounted no cached
                // file counts as existing, so every cached entry is downgraded.
                final boolean hasExternalStorage = isExternalStorageMounted();
                final boolean canDownload = NetworkState.isOnline();

                if (audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item and serviceMatchesPlaylist is false, so no row in this list is
                    // marked as playing or paused.
                    final boolean serviceMatchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem currentItem = serviceMatchesPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistCount = playlist.size();

                    // isCancelled is checked before each item, so a cancel from
                    // refreshRecyclerView or onStop ends the pass early and onPostExecute is then
                    // skipped.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // An entry flagged as cached is checked against its file; a
                                // missing file clears the flag so the row stops showing the track
                                // as stored.
                                if (cacheItem.cached) {
                                    // Validate it
                                    final boolean exists = hasExternalStorage && activity.uriExistsInCache(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setCached(url, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean exists = hasExternalStorage && activity.uriExistsInCache(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }

                                // Queued entries are handed back to the cache service when the
                                // device is online and the item is downloadable and not live. A
                                // row still marked PLAYING or STREAMING that is not the service's
                                // current track is reset to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && !(serviceMatchesPlaylist && isCurrentItem)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves the entry as it is.
                            if (serviceMatchesPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshNeeded = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Don't have an audio service so don't know what is playing
                    final int playlistCount = playlist.size();
                    // Without a bound audio service only the file checks run; no playback state is
                    // written because the playing track is unknown.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;

                            // Tracks the cache service has never seen have no record to fix.
                            if (!activity.audioCacheService.contains(url)) {
                                continue;
                            }
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                // Validate it
                                final boolean exists = hasExternalStorage && activity.uriExistsInCache(cacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setCached(url, false);
                                    refreshNeeded = true;
                                } else {
                                    // No change
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean exists = hasExternalStorage && activity.uriExistsInCache(cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setCached(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }

            }

            // The boolean is boxed to Boolean and is read back by onPostExecute on the main
            // thread.
            return refreshNeeded;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something, was not cancelled, and the
            // recycler view still exists.
            Boolean refreshNeeded = (Boolean) result;
            if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text from an item. For title Song, album A, artist B and no year the text is
     * Song (A, B); with only a year 1999 it is Song (1999). A remote item also gets a space and
     * its uri appended; an item with no title uses its uri alone, and a null item gives an empty
     * text.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Album, artist and year are appended in parentheses
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlayingText = title;
            } else {
                // See if it has a url and we can just take that
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to string, so a null item, or one with no
        // title and no uri, gives exactly getString(listening_to, ""), which the share code
        // compares against to fall back to the app name.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * The sound request held across the permission dialogs: pendingType is 1 for ringtone, 2 for
     * notification and 3 for alarm, matching the context menu groups, and pendingTrack is the
     * track index; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Checks for the storage permission before setting the track as the given sound type.
     */
    private void applyWithStoragePermission(final int type, final int position) {
        // The request is stored first, because when a permission is missing the work resumes later
        // in onRequestPermissionsResult or onActivityResult, which read these fields.
        pendingType = type;
        pendingTrack = position;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Without storage permission the request is either explained in a dialog or asked for
        // directly; in both cases this call ends without setting the sound.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound type 1, 2 or 3 doubles as the permission request code,
                                // so onRequestPermissionsResult can tell which sound to set and
                                // takes the track from pendingTrack.
                                ActivityCompat.requestPermissions(Radio131162.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                // Returning keeps the pending request for the permission result;
                                // the negative button and any other value fall through and drop
                                // it.
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                break;
                        }
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
            // The grant, if any, continues in onRequestPermissionsResult, which clears the pending
            // fields whatever the outcome.
            return;
        }

        // With permission already held the sound is set at once; a type outside 1 to 3 sets
        // nothing but still clears the pending request below.
        switch (type) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the user to open the system write-settings screen for this package. It is started with
     * request code 50, which onActivityResult checks to resume with applyWithStoragePermission;
     * declining or cancelling drops the pending request.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingType = type;
        pendingTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                break;
                        }
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Loads the saved playlist if it is not older than the given age.
     */
    private void loadPlaylist(long maxAge) {
        // Sends a LOAD request for the saved JSON file to the playlist manager, which answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate and onRestart pass 86400000 ms, one
        // day, and onCreate passes 0 while track info is shown or being fetched.
        final Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio131162.PlaylistManager.action.LOAD", null,
                this, Radio131162_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio131162_playlist.json");

        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts rebuilding the playlist from the four track resource arrays: a playlist built from
     * the expander settings alone is published as current, then EXPAND is sent with
     * SAVE_AFTER_EXPANDING, and the refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio131162.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131162_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio131162/radio_playlist_37";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // The manager's current playlist is replaced before the request is sent, so
        // getCurrentPlaylist returns this one until the manager sets another.
        Radio131162_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131162_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131162_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131162_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131162_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio131162_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the saved scroll position, restarts the cache check and
     * then performs the one-time auto-play. It returns at once when the recycler view does not
     * exist.
     */
    private void refreshRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Make a new adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131162));
        } else {
            // Refresh the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Only one cache check runs at a time; the previous task is cancelled, with interruption
        // allowed, before a new one reads the new playlist.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();

        // Auto-play needs both the playlist and the bound service, so it waits here or in the
        // service connection, whichever comes last.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // Playback is started only if the service is stopped, or is paused on a different
                // playlist. A pause on this same playlist is kept as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback did not start, so it is never
                // retried on a later refresh.
                autoPlayTrack = -1;
            } else {
                // Without a requested track and without a pending first-launch play there is
                // nothing to start, and the flag stays as it is.
                if (!autoPlayPending) {
                    return;
                }
                // No track was specified so just play the first track
                final boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            // Only do it once
            autoPlayPending = false;
        }
    }

    /**
     * The playlist is published through the manager's static setter before SAVE is sent, so the
     * manager writes this instance to the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio131162.PlaylistManager.action.SAVE", null,
                this, Radio131162_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio131162_playlist.json");
        Radio131162_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service. A service with no playlist simply takes it; a
     * service on the same list gets it with its current track carried over and its player state
     * copied; a service playing an unrelated list is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing a different playlist keeps it: the method returns
                        // without calling setPlaylist.
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list starts in the service's player state, so its rows match what is
                // actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            // Every setPlaylist call in this activity is followed by playerType = 3, the same
            // value sent as the PLAYER_TYPE extra.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEvent() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Shuffle mode comes from the saved PLAYLIST_MODE preference first, then from the playlist,
     * then from the service, and is SEQUENTIAL only when none of these exists. A saved name that
     * is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the activity's
     * own getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        final String name = "com.mivorio.dev127586.app330167.AudioActivity";
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the index written by saveListState, or to the top when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Stores the first fully visible row, so the list reopens at that row after refreshPlaylist or
     * a restart; -1, meaning no row is fully visible, is stored as 0. commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Save the first list item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * True only when the bound service plays a playlist that isSameAs this activity's one; most
     * playback controls and broadcasts are gated on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * One Toast is created and reused, so a new prompt replaces the text of the shown toast rather
     * than adding another.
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
     * The mode goes to both the activity's playlist and the service's playlist, which may be the
     * same object, and is saved so that getPlaylistMode and the next PLAYLIST_LOADED pick it up.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, the activity's playlist through its
     * field, and the saved REPEAT_MODE is what PLAYLIST_LOADED applies to a loaded list.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager is treated as a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts; any other
     * value throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        final int id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }

    /**
     * Checks every reason the sound cannot be set, showing a toast and returning for each: no
     * mounted storage, no playlist, an index outside the list, a live stream, or a ringtone on a
     * device without a phone. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the sound type.
     */
    private void setAsRingtone(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /** The lookup is over: the task and its item are dropped, as showTrackInfo does. */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** Newly fetched info shows from its top. */
    void refreshTrackViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Called when a track info lookup finishes. The task fields are cleared at once, while the
     * dialog work is posted to handler, created with the activity, so it runs on that thread
     * whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds it again through onCreateDialog.
                    removeDialog(DIALOG_GETTING_INFO);
                    setStreamInfoText(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. With stream info the title gets the song title
     * after two line separators and the description lists status, listeners, peak, maximum and
     * bitrate; without it only the playlist title and description remain. Artist, album and year
     * are always cleared, so those rows are hidden.
     */
    private void setStreamInfoText(AudioItem item, StreamInfo streamInfo) {
        String desc;
        // StreamInfo.empty() is compared by reference, so only that shared instance counts as no
        // information.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String delim = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + delim + delim + streamInfo.getSongTitle()
                    : item.title;

            // A status of zero reads as offline, any other value as online.
            desc = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + delim
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + delim
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + delim
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            desc = "";
        }
        trackInfoShoutcast = desc;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu start it once the item is found. The flag
     * is also saved across recreation.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        } else {
            waitForMenu = true;
        }
        startProgressWhenReady = waitForMenu;
    }

    /**
     * Clears the deferred start too, so a menu built later does not show an animation that was
     * already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Brings the time text, the title and the play and pause buttons in line with the service, and
     * only when the service plays this playlist.
     */
    void refreshPlaybackState() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only while trackTitleView is null, which
                // playTrack and onStop arrange; setTrackTitle then finds the view again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                // A position of -1 from the service shows as 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Earlier posts are removed before posting again, so only one
                        // progressUpdater chain ticks once a second.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when playing is true and this playlist is the one the service
     * plays; in every other case the play button shows instead. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Blinks the current time while paused
    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * The blink may stop in its invisible phase, so the time view is made visible again; nothing
     * happens while either the blinker or the view is missing.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null url never counts as new, and a url equal to lastFailedUrl does not either;
     * onPrepareDialog skips a fresh lookup for such a live stream.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Resolves the name through the cache service's file path and checks the disk; it runs inside
     * CacheSyncTask off the main thread and is false while the cache service is unbound or the
     * name is empty.
     */
    private boolean uriExistsInCache(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && (new File(audioCacheService.getFilePath(uri))).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131162_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return appState.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * statusText mirrors what the title view shows; the Stopped and now-playing branches compare
     * it with the no_track text, and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Starts a track through the service. The item is fetched from the adapter, so without an
     * adapter, a service or an item at that index nothing is started, although the playlist index
     * has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final AudioItem item;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view reference makes the next refreshPlaybackState fetch the new
            // track's title from the service.
            trackTitleView = null;
            // Without a connection the intent is also used to bind, and onServiceConnected
            // refreshes the controls; with one the refresh happens now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Tracks the audio service binding. On connect it refreshes the controls, makes the activity
     * and service share one playlist where they can, and performs the auto-play that
     * refreshRecyclerView could not do without a service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is read from the binder's serviceRef, so this binder must be a
            // ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackState();

            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already plays a non-empty list that isSameAs ours, the activity
                // adopts the service's instance, so the adapter follows the index the service
                // moves. If the service has no list or an empty one it gets ours; a different
                // non-empty list is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Send the playlist in because it is not playing a list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // The track requested in the launch intent wins over playing the first track.
                // As in refreshRecyclerView, it plays only when the service is stopped, or paused
                // on another playlist. Both flags are consumed so that the request runs only once.
                final boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // No track was specified so just play the first track
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag changes; audioService keeps its last value until the next connect or
        // onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Tracks the cache service binding; the index and cache file names are set as soon as it
     * connects, before CacheSyncTask or the download menu can use it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setCacheFile("Radio131162_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker appState = new MivorioActivity.ParentChecker();

    private boolean retainedConfig;

    /**
     * autoPlayTrack is the track asked for in the launch intent, -1 when none; autoPlayPending
     * asks for the first track on a fresh launch. Both are consumed once, in refreshRecyclerView
     * or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * serviceBound is true once connected; bindRequested is true from the bindService call until
     * onStop, so onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Set when the refresh animation was requested before the menu existed; onCreateOptionsMenu
     * then starts it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track list is expanded by the playlist manager; it gates the reload in onRestart
     * and the save in onStop, and is kept across recreation.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private final Handler handler = new Handler();

    /**
     * Passed to AppInfo.getAppName for the share text used when a track gives no title.
     */
    int stationId = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheObserver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;

    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int toolbarTint = -536870913;

    private String statusText;
    private int displayRotation = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Each flag gates both a context menu entry and its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private CacheSyncTask cacheTask;

    /**
     * Negative numbers from the adapter are ignored; any other tap plays that track and logs a
     * play event.
     */
    @Override
    public final void onTrackClick(int trackNumber) {
        if (trackNumber < 0) {
            return;
        }
        playTrack(trackNumber);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio131162");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackNumber) {
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem item = playlist.getItem(trackNumber);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
            }
            if (item != null && !item.type.isStream()) {
                menu.add(11, trackNumber, 0, R.string.audio_context_menu_download);
                menu.add(12, trackNumber, 0, R.string.audio_context_menu_queue_download);
                menu.add(13, trackNumber, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, trackNumber, 0, R.string.audio_context_menu_cache_priority);
                menu.add(19, trackNumber, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int trackNumber = menuItem.getItemId();
        if (trackNumber == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int which = menuItem.getGroupId();
        switch (which) {
            case 1:
                // Ringtone, notification and alarm share one flow: write-settings access first,
                // then storage permission, then setAsRingtone, each step carrying the type 1, 2 or
                // 3 and the track.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, trackNumber);
                    } else {
                        requestWriteSettings(1, trackNumber);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, trackNumber);
                    } else {
                        requestWriteSettings(2, trackNumber);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, trackNumber);
                    } else {
                        requestWriteSettings(3, trackNumber);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackNumber);
                        if (item != null) {
                            String title = getNowPlayingText(item);
                            // When the item yields no usable text, the share text falls back to
                            // listening to the app name.
                            if (title.length() == 0 || title.equals(getString(R.string.listening_to, ""))) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackNumber);
                    if (item != null) {
                        // The item is kept in pendingItem because onPrepareDialog for the progress
                        // dialog is what starts the lookup.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            case 11: {
                // Download the track and play it when it is cached
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackNumber);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two request codes are drawn, one for the play intent and one for the
                        // playlist reload intent, so the two PendingIntents are not matched as
                        // one.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String name = item.title;

                        // The play intent rebuilds the playback context after the download: track
                        // index, player type 3, playlist id, the manager's action prefix, the
                        // title when present, and a nested PendingIntent that reloads the saved
                        // playlist.
                        Intent buildIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                        buildIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackNumber);
                        buildIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            buildIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        buildIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131162_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            buildIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", name);
                        }

                        Intent loadPlaylistIntent = Radio131162_PlaylistManager.buildLoadIntent(this, "Radio131162_playlist.json");
                        buildIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, buildIntent, 0);

                        if (playIntent != null) {
                            // A bound cache service downloads directly with the play intent;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache
                            // service with the same play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, playIntent);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio131162");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackNumber);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Queuing works whether or not the cache service is bound: an unbound
                        // service gets a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // A download can be cancelled only through a bound cache service; otherwise the
                // choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(trackNumber);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(trackNumber);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio131162");
                break;
            }
            case 16: {
                // Pause and stop reach the service only when it plays this playlist and the chosen
                // track is playable.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackNumber)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackNumber)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Priority 0 is set for the track's uri through the cache service, and the list is
                // redrawn when that happened. Without a bound cache service the service is still
                // stopped when it plays this playlist.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackNumber)) {
                        // Not allowed to download while playing it
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(trackNumber), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPriority(playlist.getUri(trackNumber), 0);
                        changed = true;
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
            case 19: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackNumber);
                    if (item != null) {
                        // Deleting works without a binding too, through a DELETE intent to the
                        // cache service.
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(item.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Colours the player controls to match the toolbar. A textColor of -1 means take the theme's
     * text colour; when the theme attribute is missing, toolbarTextColor keeps its previous value.
     * toolbarTint is the theme's accent colour computed with the text colour as second argument.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            // Default color
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        toolbarTint = toolbarTextColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), toolbarTextColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings.
     * With access now granted, the stored request continues to the storage permission step;
     * without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continue with the storage permission
                if (pendingType != -1 && pendingTrack != -1) {
                    applyWithStoragePermission(pendingType, pendingTrack);
                }
            } else {
                // Didn't get permission
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes in applyWithStoragePermission, and
     * the track comes from pendingTrack. An empty grantResults array, as for an interrupted
     * request, sets nothing; the pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Set when DIALOG_INFO is created; onSaveInstanceState reads its scroll view to keep the
     * reading position.
     */
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * Scroll offset of the info text, restored in onPrepareDialog once the dialog has laid out.
     */
    int trackInfoScrollY;

    /**
     * Texts of the info dialog, filled by setStreamInfoText or by the asset fallback in
     * onPrepareDialog, shown by onPrepareDialog and kept across recreation; an empty field hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the info dialog is open; both of the dialog's close paths reset it, and onCreate
     * uses it to load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * The lookup in flight and the item it is for; pendingItem is saved under GettingTrackInfo so
     * a recreated activity knows a lookup was running.
     */
    TrackInfoTask infoTask;
    AudioItem pendingItem;

    /**
     * volatile, so a write made on one thread is seen by reads on others.
     */
    volatile String lastFailedUrl;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Each tick flips the time view between visible and invisible; startBlinking and stopBlinking
     * drive it for the paused state.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Moves the seek bar and time text to the service's position and posts itself again after 1000
     * ms while the service plays, so the chain ends on its own when playback stops. A position of
     * -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands the activity's playlist to the service and starts its current index, or
            // track 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackNumber = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackNumber);
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio131162");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are sent to the service;
                // otherwise only the local index moves and the list is redrawn, without starting
                // playback.
                if (isPlaylistActive()) {
                    final Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    final Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode the
                // same way as getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // mode counts as OFF, so the first press turns on ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition finds it after a
        // refresh or restart.
        saveListState();
        retainedConfig = false;
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled so its result no longer reaches this activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only playlists built by the manager are reloaded on return: an EXPANDED status rebuilds the
     * list, a SAVED status loads the file if it is at most one day old, and any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdHelper.refresh();

        final PlaylistStatus status = Radio131162_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            refreshPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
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
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is open; otherwise the last stored
        // offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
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

    /**
     * Binds the audio and cache services and registers the three receivers with the
     * LocalBroadcastManager made in onCreate, then refreshes the controls from the service if it
     * is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Both bindings share the same guard, so after onStop clears bindRequested the next
        // onStart binds both again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio131162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio131162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio131162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio131162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio131162.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on leaving only when the manager is not already saving or
        // expanding it.
        if (playlistExpandable && !Radio131162_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The request flag is copied before it is reset, so the cache connection is unbound even
        // when the audio connection never completed.
        final boolean bindWasRequested = bindRequested;
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || bindWasRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress updates and the blink stop here; onStart and the service connection
        // start them again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        // The view references are dropped, so the next setTrackTitle and resetProgress look them
        // up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A windowColor of -1 leaves the controls' background alone; the text colour is passed on,
     * where -1 means the theme's own colour.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int textColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // broadcastManager is created here, and onStart and onStop depend on it being set.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the title
        setToolbarTitle(R.string.Radio131162_activity_title);

        // Replace the stub with the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id its root declares instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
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

        // The recycler view and its layout manager exist before any playlist is shown, because
        // refreshRecyclerView below may run during onCreate.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        // A recreated activity gets back its track info state, title, refresh flags and expandable
        // flag; the title is shown again at once.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedByNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // A recreated activity has already played the requested track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            startedByNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The first track auto-plays only on a fresh launch that did not come from the
        // notification.
        this.autoPlayPending = (savedInstanceState == null) && !startedByNotification;

        // When the manager is idle, an expandable list is loaded from the saved file, and a fixed
        // list is built straight from the resource arrays and shown here. When the manager is busy
        // its answer will arrive by broadcast, and only the refresh animation is resumed if it is
        // expanding.
        if (!Radio131162_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131162_track_types, R.array.Radio131162_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0);
                }
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio131162/radio_playlist_37";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio131162_track_files,
                        R.array.Radio131162_track_titles, R.array.Radio131162_track_descriptions,
                        R.array.Radio131162_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                // Have to update display here if we're not getting a playlist back
                refreshRecyclerView();
            }
        } else {
            // On recreation the saved expandable flag is kept; otherwise it is worked out from the
            // resource arrays.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131162_track_types, R.array.Radio131162_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio131162_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The controls are coloured with the theme default until onToolbarSwatchReady supplies
        // colours.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_INFO: {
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
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    View view = trackInfoView;
                    TextView titleTextView = (TextView) view.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle;
                        // A missing or empty title shows the track_has_no_title text.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }

                    View artistHeader = view.findViewById(R.id.artist_heading);
                    View artistRow = view.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) view.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistRow != null) {
                            artistRow.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistRow != null) {
                            artistRow.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeader = view.findViewById(R.id.album_heading);
                    View albumRow = view.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) view.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumRow != null) {
                            albumRow.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumRow != null) {
                            albumRow.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeader = view.findViewById(R.id.year_heading);
                    View yearRow = view.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) view.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearRow != null) {
                            yearRow.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearRow != null) {
                            yearRow.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeader = view.findViewById(R.id.shoutcast_heading);
                    View shoutcastRow = view.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) view.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastRow != null) {
                            shoutcastRow.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRow != null) {
                            shoutcastRow.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descHeader = view.findViewById(R.id.description_heading);
                    View descRow = view.findViewById(R.id.description_line);
                    TextView descTextView = (TextView) view.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.GONE);
                        }
                        if (descRow != null) {
                            descRow.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.VISIBLE);
                        }
                        if (descRow != null) {
                            descRow.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) view.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Restore the saved scroll position
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use StreamStatusTask; a url equal to lastFailedUrl skips the
                    // lookup and opens the dialog with no stream data.
                    if (item.type.isLiveStream()) {
                        // A url that failed before is not tried again
                        if (!isNewFailedUrl(item.uri)) {
                            showTrackInfo(item, StreamInfo.empty());
                            break;
                        }
                        pendingItem = item;
                        StreamStatusTask task = new StreamStatusTask(new Radio131162DownloadListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        pendingItem = item;

                        InfoCallback listener = new Radio131162InfoCallback(this, item);

                        // Asset tracks are read through an asset file descriptor, other tracks by
                        // uri through StreamInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String path = item.uri;
                                // The playlist folder is prefixed to asset paths. For example,
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3", while an
                                // empty or null folder, or no playlist yet, uses the uri alone.
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show what the playlist knows about the track
                                            removeDialog(DIALOG_GETTING_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item the progress dialog is removed and an error toast is
                    // shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                                Toast.makeText(Radio131162.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is always shown in the bar with its icon; otherwise it
        // is removed.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only for manager-built lists, and an animation requested before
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
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh: {
                saveListState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio131162");
                handled = true;
                break;
            }
            case R.id.share: {
                String title = "";
                // With a track loaded, the share text is the service's title, unless it is the
                // no_track text, plus a remote item's uri. Otherwise it comes from the playlist's
                // current item, and an empty result falls back to listening to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String metaTitle = audioService.getTrackTitle();
                    if (metaTitle != null && metaTitle.length() > 0 && !metaTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, metaTitle);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = getNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0 || title.equals(getString(R.string.listening_to, ""))) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }
                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(share);
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

}
