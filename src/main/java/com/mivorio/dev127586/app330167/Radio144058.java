/*
 * Shows a list of audio tracks and drives their playback through a bound audio service and their
 * download state through a bound cache service. The playlist is built straight from resource
 * arrays, or, when those arrays call for expansion, loaded and expanded by a separate playlist
 * manager service that answers with local broadcasts. onStart binds both services and registers
 * three local receivers, and onStop saves, unbinds and unregisters them, so every field that holds
 * a service or receiver is only meaningful between those two calls. Broadcasts from the audio
 * service update the seek bar, time, title and play/pause buttons, but only while the service
 * holds this activity's playlist. Per-track context menu actions cover track info, sharing,
 * caching, playback and setting a sound, the last through a write-settings check followed by a
 * storage permission request.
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
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio144058 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so onStart depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    private static boolean firstRun = true;

    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and a
     * fixed key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The track info dialog's text and scroll offset live in fields so that onSaveInstanceState
     * can store them and onCreate can restore them, letting the dialog show the same content after
     * the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null only between the menu choice and the fetch
     * result. It is saved as a parcelable, and a restored value makes onCreate reload the playlist
     * with a zero age limit.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile because it can be read and written off the main thread; a live stream whose
     * uri equals this value is not queried for stream status again.
     */
    volatile String lastBadUrl;
 
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand;
     * then the playlist arrives through manager broadcasts and is saved again in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification, and cleared
     * once auto-play has been handled by either the service connection or refreshList.
     */
    private boolean shouldAutoPlay;
    /**
     * Set true when a non-configuration instance is being retained, and reset in onPause.
     */
    private boolean configChanging;

    /**
     * Analytics event name for this activity type.
     */
    private static String eventName()
    {
        // Lower-cases a fixed word and adds a suffix, so every call returns the same string.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The list and its layout manager; saveListPosition and restoreListPosition store and restore
     * the first fully visible row through the layout manager.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, held only when needRefreshAction keeps it in the menu; null before the
     * menu is built and when the action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh that started before the menu existed, so onCreateOptionsMenu can expand
     * the refresh item once it is available; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; true only for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; both the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * -1 marks the value as not yet set; onCreate fills it once, and both share paths pass it to
     * AppInfo.getAppName for the fallback text.
     */
    int appId = -1;

    /**
     * The playlist shown in the list. It may be swapped for the audio service's own instance when
     * both describe the same playlist, so that list rows reflect the service's current index and
     * state.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;

    /**
     * Views found lazily on first use; onStop clears the seek bar and title references so they are
     * looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 in both fields means no pending set-as request; together they carry the request code and
     * track index across the system settings screen and the runtime permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Taken from the binder when the service connects; it stays set after an unexpected disconnect
     * and is cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * Replaced in onStart from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, which lets
     * onStart and onStop avoid registering or unregistering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync pass runs: refreshList cancels the previous task before starting a new one
     * and onStop cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * audioServiceBound turns true in the connection callback, while bindRequested covers the gap
     * between bindService and that callback so onStart does not bind a second time.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the matching context-menu entries and actions; the three set-as entries start disabled
     * while sharing starts enabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Blink phase; each timer tick shows or hides the time view according to it and then flips it.
     */
    private boolean timeVisible = false;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, and saved so
     * onCreate can put it back.
     */
    private String statusText;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /**
     * Created with the activity on the main thread, so work posted to it from fetch callbacks runs
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is read only on
     * a fresh creation and consumed once by whichever of the service connection and refreshList
     * gets to it first.
     */
    private int autoPlayTrack = -1;

    private int toolbarBackground;
    /**
     * ARGB colours, mostly opaque white, until applyToolbarColor replaces them from the toolbar
     * theme or the palette swatch.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;

    /**
     * While playback is paused each tick toggles the time view, so the elapsed time blinks; every
     * path that stops the timer also sets the view back to VISIBLE so it cannot stay hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Found lazily by setTimeText; the blink timer and the progress runnable skip or post through
     * it only once it is set.
     */
    private TextView timeView;

    /**
     * Builds the text used when sharing a track. A titled item gives the title followed by
     * whichever of album, artist and year are present in parentheses, joined by commas; for
     * example title "Song", no album, artist "Ann" and year "1999" give "Song (Ann, 1999)". A
     * remote titled item gets a space and its uri appended. An untitled item falls back to its uri
     * alone, and a null item or one with neither title nor uri yields an empty string.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three details exists, so
                // a title with no details is returned without an empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // Only titled items reach this check; an untitled remote item already uses its uri
                // as the whole description.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // A non-empty description is wrapped in the listening_to format string; an empty one is
        // returned as is.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on each successful bind, including the one that playTrack makes after starting the
        // service. The first part brings the player bar into line with the service; the second
        // decides whose playlist the service should hold.
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder only holds a reference to the service, so the result can be null, which
            // is why each step below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioServiceBound = true;
            // If we're bound to the service the UI may need to be synchronized with the state
            // of the service.
            syncPlayerUi();
            // onStop stops the blink timer, so a reconnect while this playlist is paused has to
            // start it again.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist == null || audioService == null) {
                return;
            }
            // An empty service takes this activity's playlist. A service holding the same playlist
            // keeps its instance and the activity adopts it, so the list shows the service's
            // current index. A service holding a different, non-empty playlist is left alone.
            Playlist svcPl = audioService.getPlaylist();
            if (svcPl == null || svcPl.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(svcPl)) {
                playlist = svcPl;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(svcPl);
                }
            }
            // An explicit AutoPlayTrack index from the launching intent wins over the default
            // play-from-the-top. Both flags are cleared so a reconnect does not restart playback.
            // As in the list refresh, playback starts only when the service is stopped, or paused
            // on a different playlist.
            boolean mayPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            // Example: launched with AutoPlayTrack 3 while the service is paused on another
            // playlist, mayPlay is true and track 3 starts; if the service is already playing
            // something, nothing starts and both requests are still dropped.
            if (autoPlayTrack >= 0) {
                if (mayPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay) {
                if (mayPlay) {
                    playTrack(0);
                }
                shouldAutoPlay = false;
            }
        }

        // Only the bound flag is cleared; the service reference remains until onDestroy.
        public void onServiceDisconnected(ComponentName componentName) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Each connection sets the cache service's index and cache file names before anything else
        // uses it.
        @Override
        public void onServiceConnected(ComponentName cls, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setCacheFile("Radio144058_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName cls) {
            // Clearing the flag lets onStop skip the unbind; the loader reference is dropped with
            // the connection.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Background pass that reconciles the cache service's records for each track with what is on
     * external storage and, for the track being played, with the player's state. It reads the
     * playlist and services from the activity it is given, so radio must be set before execute. It
     * returns whether any record changed, and only then does onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio144058 radio;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean storage;
            boolean online;
            boolean changed = false;

            Playlist playlist = radio.playlist;
            AudioService player = radio.audioService;
            // Nothing is synced until a playlist exists and the cache service is bound; the pass
            // then reports no change.
            if (playlist == null || radio.audioCacheService == null) {
                return changed;
            }
            // Storage and network state are sampled once per pass, so every item in the pass is
            // judged against the same snapshot.
            storage = isExternalStorageMounted();
            online = NetworkState.isOnline();
            if (player != null) {
                // When the service plays another playlist, current is an empty item, so isCurrent
                // stays false for every track and the player-state block below is skipped.
                boolean playingThis = playlist.isSameAs(player.getPlaylist());
                AudioItem current = playingThis ? player.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                for (int i = 0; i < count; i++) {
                    // Checked per item so that refreshList or onStop can end a long pass early.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrent = item.isSameAs(current);
                    if (radio.audioCacheService.contains(uri)) {
                        CacheItem ci = radio.audioCacheService.getCacheItem(uri);
                        // A track flagged for offline use keeps the flag only while storage is
                        // mounted and its file exists; a downloaded but unflagged track is
                        // promoted to the flag when its file exists and otherwise dropped back to
                        // NONE, and both outcomes count as a change.
                        if (ci.cached) {
                            // The keep-offline flag is cleared only when storage is unmounted or
                            // the file is missing on disk.
                            boolean mounted = storage && radio.isFilePresent(ci.fileName);
                            if (!mounted) {
                                // the offline file is not available, clear the flag
                                radio.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean mounted = storage && radio.isFilePresent(ci.fileName);
                            if (mounted) {
                                radio.audioCacheService.setCached(uri, true);
                            } else {
                                // the downloaded file is gone, reset its state
                                radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState state = ci.state;
                        // A queued download is requeued only while online; live streams and tracks
                        // that cannot be downloaded are left queued.
                        if (online && state == CacheItem.CacheState.QUEUED) {
                            // requeue downloads of cacheable, non-live tracks
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                radio.audioCacheService.queueDownload(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING record on any track other than the one the
                            // service is playing from this playlist is stale and becomes STOPPED.
                            if (!playingThis || !isCurrent) {
                                radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // Only the service's current item from this same playlist has its state copied
                    // from the player below.
                    if (!playingThis || !isCurrent) {
                        continue;
                    }
                    // Example: the player is streaming the current track, so its record becomes
                    // STREAMING; when paused it becomes PAUSED; a stopped player leaves the record
                    // as it is.
                    if (player.isPlaying()) {
                        CacheItem.CacheState newState = player.isStreaming() ?
                                CacheItem.CacheState.STREAMING :
                                CacheItem.CacheState.PLAYING;
                        radio.audioCacheService.setState(uri, newState);
                        changed = true;
                    } else if (player.isPaused()) {
                        radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                }
            } else {
                // Without a bound player only the storage checks run, because no track can be
                // treated as current.
                int count = playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (!radio.audioCacheService.contains(uri)) {
                        continue;
                    }
                    CacheItem ci = radio.audioCacheService.getCacheItem(uri);
                    if (ci.cached) {
                        boolean mounted = storage && radio.isFilePresent(ci.fileName);
                        if (!mounted) {
                            // the offline file is not available, clear the flag
                            radio.audioCacheService.setCached(uri, false);
                            changed = true;
                        }
                    } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean mounted = storage && radio.isFilePresent(ci.fileName);
                        if (mounted) {
                            radio.audioCacheService.setCached(uri, true);
                        } else {
                            // the downloaded file is gone, reset its state
                            radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        /**
         * A cancelled pass does not touch the list even if it changed records; the next pass
         * reports those changes again only if it changes something itself.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (isCancelled()) {
                return;
            }
            // The adapter is notified so each row rereads its cache state.
            if (changed && radio.recycler != null) {
                RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Shows the player position in the seek bar, when there is one, and in the time view, then
     * reposts itself every second while the service is playing; once playback stops it stops
     * rescheduling. A position of -1 means no position and is shown as "0:00". syncPlayerUi starts
     * the cycle after removing any pending copy, so only one chain runs.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        setTimeText(TimeFormatter.format(p));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}

    /**
     * Updates the player controls from the audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Runs for the five audio service actions registered in onStart while the activity is
         * started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Ignore the broadcasts unless the service is playing this playlist
            if (!isPlayingThisPlaylist()){
                return;
            }
            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws for a missing or unknown state name, so the service must send one
                // of the PlaybackState names.
                String s = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // On stop the bar resets to zero, the play button returns, and the time view
                    // is shown steadily.
                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // A title that is not the no-track text is cleared, so a stopped player
                        // does not keep showing the last track's name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    // Preparing shows the pause button early and resets progress to zero while the
                    // service loads the track.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                    // syncPlayerUi reads the title, position and button state from the service and
                    // restarts the one-second progress updates.
                    case Playing:
                    {
                        syncPlayerUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                    }
                    break;

                    // Pausing starts the blink timer, which keeps toggling the time view until
                    // another state or onStop stops it.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;

                    default:
                        break;
                }
                // Every state change redraws the list so rows can show which track plays and how;
                // this relies on onCreate having set up the recycler.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action))  {
                // The seek position extra defaults to 0 when absent, which shows as the start of
                // the track.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. While the player is stopped and the
                // title is not already the no-track string, any new text is replaced with an empty
                // title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves the title unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results for this activity's playlist. Both loaded and
         * expanded playlists are fetched from the manager's static holder rather than from the
         * intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio144058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one; it is true when the service is bound and holds no playlist or the
                // same playlist.
                boolean fromService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle modes come from the stored preferences, so a freshly loaded
                // playlist keeps the user's choices.
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio144058_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistToService may already hand the playlist over; the fromService
                    // branch sets it again for a service that held no playlist or the old one.
                    applyPlaylistToService(playlist);
                    refreshList();
                    // A loaded playlist is saved straight back, which refreshes the saved file.
                    savePlaylistFile();
                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The service may already be paused on this playlist, so the blink timer is
                    // started here as in the service connection.
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev127586.app330167.Radio144058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is expanded again from the
                // resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev127586.app330167.Radio144058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as for a loaded playlist, but nothing is saved here because
                // refreshPlaylist asks the manager to save after expanding.
                boolean fromService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio144058_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops whether or not a playlist came back.
                stopRefresh();
            } else if ("com.mivorio.dev127586.app330167.Radio144058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev127586.app330167.Radio144058.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is converted with valueOf, which throws for an unknown name;
                // only an expansion error changes anything here, stopping the refresh spinner.
                String status = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the player control buttons.
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Buttons are matched by view id, so these branches also serve any other view with the
        // same id that uses this listener.
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this activity's playlist to the service and asks it to play the
            // playlist's current index, or index 0 when there is no playlist. Nothing happens
            // before the service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio144058");
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            // When the service is not playing this playlist, previous and next only move the local
            // current index and redraw the list, so a later play starts from the chosen track.
            if (!isPlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // While the service plays this playlist, the move is sent to it as a rewind request;
            // isPlayingThisPlaylist being true guarantees audioService is set.
            Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
            startService(intent);
            return;
        } else if (id == R.id.next)  {
            if (!isPlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
            startService(intent);
            return;
        } else if (id == R.id.indicator_shuffle)  {
            // Only SEQUENTIAL switches to shuffle; any other mode goes back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat)  {
            Playlist.RepeatMode repeatMode;
            // A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK;
            // taps then cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            return;
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, which may be a
     * different instance, and stores it under PLAYLIST_MODE, where getShuffleMode reads it first.
     * A null or empty message shows no toast, which the options menu path relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPl = audioService != null ? audioService.getPlaylist() : null;
        if (svcPl != null) {
            svcPl.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies the repeat mode through the service and to the local playlist, and stores it under
     * REPEAT_MODE, the key that defaultRepeatMode reads when a playlist is loaded or expanded. The
     * commit is synchronous.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Finds the time view on first use and does nothing when the layout has none.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Empty and null messages are ignored, and the shared toast is created once with an empty text
     * and then reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio144058_activity_title);

        // The controls layout is inflated into the stub; an inflated id of -1 leaves the root with
        // the id from its own layout, and a stub that fails to inflate is hidden.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(-1);
            View result = controls.inflate();
            if (result == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all report to onClick; a layout without one of them simply leaves
        // that button unwired.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list rows use a fixed-size layout manager; onCreate assumes the layout contains the
        // recycler.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Filled only once per instance because -1 marks it unset.
        if (appId == -1) {
            appId = AppInfo.getAccentColor(this);
        }

        // Restores what onSaveInstanceState stored, including the track info dialog state and the
        // refresh flags; a saved title is put back in the player bar at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            Parcelable p = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoItem = (AudioItem)p;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack is honoured only on a fresh creation. A fresh creation that did not come
        // from the notification also auto-plays the first track when nothing else is playing.
        boolean fromNotification = false;
        //Find out if there is an intent for the activity, if yes then follow the intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = savedInstanceState == null && !fromNotification;
        Playlist.PlaylistExpander expander;
        // When the playlist manager is idle, the activity either asks it to load an expandable
        // playlist or builds a fixed playlist directly from the resource arrays and shows it.
        if (!Radio144058_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio144058_track_types,
                R.array.Radio144058_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // Track info restored from the saved state forces a reload of the playlist
                long ttl = showingTrackInfo || trackInfoItem != null ? 0 : DateUtils.DAY_IN_MILLIS;
                // Example: with no saved dialog state the manager may reuse a saved playlist up to
                // one day old; a restored dialog passes 0, so the saved file counts as expired.
                loadPlaylist(ttl);
            } else {
                // A non-expandable playlist is built here from the files, titles, descriptions and
                // types arrays in the fixed asset folder, starting with repeat off and the stored
                // shuffle mode.
                expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio144058/radio_playlist_44";
                expander = expander.addTracks(
                        this,
                        R.array.Radio144058_track_files,
                        R.array.Radio144058_track_titles,
                        R.array.Radio144058_track_descriptions,
                        R.array.Radio144058_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is still busy, its result arrives later as a broadcast; only the
            // refresh flags are set up, and on recreation they come from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio144058_track_types,
                        R.array.Radio144058_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner, or defers it until the menu
            // exists.
            if (Radio144058_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adHolder);
        // The display rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the text colour from the toolbar theme, since no
        // palette swatch is known yet.
        applyToolbarColor(-1);
    }

    /**
     * Starts the playlist manager to load the playlist.
     * @param ttl maximum age of the playlist file in milliseconds
     */
    private void loadPlaylist(long ttl) {
        // Asks the playlist manager to load the saved playlist file; the manager answers with a
        // loaded or not-loaded broadcast. A ttl of 0 forces the file to count as expired.
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144058.PlaylistManager.action.LOAD", null,
                this, Radio144058_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Radio144058_playlist.json");
        intent.putExtra(EXTRA_MAX_PLAYLIST_FILE_AGE, ttl);
        startService(intent);
    }

    /**
     * Fills in the track info fields and shows the track info dialog on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Called by the fetch callbacks once a result is known. Clearing the task and item first
        // means the progress dialog's cancel listener has nothing left to cancel and a later save
        // no longer records a fetch in progress; the dialog work is posted to the main thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(CONTENT_TRACK_INFO_PROGRESS);
                    // With no stream details only the item's own title is shown and the stream
                    // section stays empty.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Radio One" and song title "Tune" give "Radio One",
                        // a blank line and "Tune"; the stream section lists online or offline
                        // status, current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        String crlf = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + crlf + crlf + info.getSongTitle() :
                                item.title;
                        trackInfoShoutcast =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always blank on this path, so those sections stay
                    // hidden; the scroll offset starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(CONTENT_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int CONTENT_TRACK_INFO = 2;
    private static final int CONTENT_TRACK_INFO_PROGRESS = 3;

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refreshes their content
     * each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case CONTENT_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            // The OK button and cancelling both clear showingTrackInfo, so the saved state no
            // longer asks for the dialog's scroll offset.
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).
            create();
        }
            break;
        case CONTENT_TRACK_INFO_PROGRESS: {
            // The indeterminate progress dialog shown while info is fetched; cancelling it cancels
            // the running fetch and drops the pending item.
            ProgressDialog p = new ProgressDialog(this);
            dialog = p;
            p.setMessage(getString(R.string.getting_track_info));
            p.setIndeterminate(true);
            p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(CONTENT_TRACK_INFO_PROGRESS);
                    }
                }
            });
        }
            break;
        default:
            // Any other id goes to the base class.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections is shown only when its text is non-empty; the heading and
        // divider line are shown or hidden together with the text, and an empty title falls back
        // to a no-title string.
        if (id == CONTENT_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The restored scroll offset is applied in a posted runnable, after the new
                    // text has been laid out.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == CONTENT_TRACK_INFO_PROGRESS) {
            // The fetch starts when the progress dialog is prepared, so showing the dialog again,
            // including after recreation with a restored item, starts a new fetch.
            AudioItem tri = trackInfoItem;
            if (tri != null) {
                if (tri.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadUrl is not queried again. The dialog
                    // shows the title with no stream details.
                    if (isDifferentFromLastBad(tri.uri)) {
                        trackInfoItem = tri;
                        Radio144058DownloadListener cb = new Radio144058DownloadListener(this, tri);
                        StreamStatusTask streamTask = new StreamStatusTask(cb);
                        trackInfoTask = streamTask;
                        streamTask.execute(tri.uri);
                    } else {
                        showTrackInfo(tri, StreamInfo.empty());
                    }
                } else {
                    // Non-live items are read either from the app's assets or from their uri by a
                    // stream info task; both report through the same info callback.
                    trackInfoItem = tri;
                    Radio144058InfoCallback cb = new Radio144058InfoCallback(this, tri);
                    if (tri.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(cb);
                        trackInfoTask = assetTask;
                        try {
                            String uri = tri.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "Radio144058/radio_playlist_44" and uri "a.mp3" open
                            // "Radio144058/radio_playlist_44/a.mp3" from the assets.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor bundleFd = getAssets().openFd(uri);
                            assetTask.execute(bundleFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio144058.TrackInfoErrorRunnable(this, tri));
                            }
                        }
                    } else {
                        StreamInfoTask infoTask = new StreamInfoTask(cb);
                        trackInfoTask = infoTask;
                        infoTask.execute(tri.uri);
                    }
                }
            } else {
                // With no item to fetch, the dialog is closed from a posted runnable rather than
                // during its own preparation.
                if (handler != null) {
                    handler.post(new Radio144058.ClearTrackInfoRunnable(this));
                }
            }
        }
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null url is never treated as different, so it is never queried.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Closes the progress dialog, clears the pending fetch on the activity and shows the error
     * toast; it holds the activity through an explicit field.
     */
    static class TrackInfoErrorRunnable implements Runnable {
        Radio144058 cur;
        AudioItem trackInfoItem;
        TrackInfoErrorRunnable(Radio144058 cur, AudioItem trackInfoItem) {
            this.cur = cur;
            this.trackInfoItem = trackInfoItem;
        }
        public void run() {
            cur.removeDialog(CONTENT_TRACK_INFO_PROGRESS);
            cur.trackInfoItem = null;
            cur.trackInfoTask = null;
            cur.showToast(cur.getString(R.string.error_could_not_get_selected_item));
        }
    }

    /**
     * Only closes the progress dialog, then drops its activity reference.
     */
    static class ClearTrackInfoRunnable implements Runnable {
        Radio144058 cur;
        ClearTrackInfoRunnable(Radio144058 cur) {
            this.cur = cur;
        }
        public void run() {
            cur.removeDialog(CONTENT_TRACK_INFO_PROGRESS);
            cur = null;
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup so the text survives even when the layout has no title
        // view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    private void updatePlayButtons(boolean playing) {
        // The pause button replaces play only when the service plays and holds this playlist;
        // otherwise play is shown, so with both buttons present exactly one is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Handles a selection from a track's context menu.
     * @param item the item that gets the event
     * @return true if the event was consumed, false otherwise
     */
    public boolean onContextItemSelected(MenuItem item) {
        // Entries are added with the action as the group id and the track position as the item id,
        // so i is the track index; an item id of -1 goes to the base class.
        int i = item.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        Intent intent = null;
        String text;
        AudioItem ai;
        switch (id) {
        case TRACK_CONTEXT_MENU_SET_RINGTONE:
            // Setting a sound first needs permission to write system settings; without it the
            // request is remembered and the user is sent to the system settings screen, and
            // setAsWithPermission then checks the storage permission.
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    setAsWithPermission(REQUEST_CODE_SET_RINGTONE, i);
                } else {
                    requestSettingsPermission(REQUEST_CODE_SET_RINGTONE, i);
                }
            }
            break;
        case TRACK_CONTEXT_MENU_SET_NOTIFICATION_SOUND:
            if (canSetNotification) {
                if (canWriteSettings()) {
                    setAsWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, i);
                } else {
                    requestSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, i);
                }
            }
            break;
        case TRACK_CONTEXT_MENU_SET_ALARM_SOUND:
            if (canSetAlarm) {
                if (canWriteSettings()) {
                    setAsWithPermission(REQUEST_CODE_SET_ALARM_SOUND, i);
                } else {
                    requestSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, i);
                }
            }
            break;
        case TRACK_CONTEXT_MENU_SHARE:
            // Sharing sends plain text describing the chosen track, falling back to a listening-to
            // line with the app name when the description is empty.
            if (canShare) {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        text = describeItem(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case TRACK_CONTEXT_MENU_PREVIEW:
            if (playlist != null) {
                AudioItem previewItem = playlist.getItem(i);
                if (previewItem != null && previewItem.isDownloadable() && !previewItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code so that a new preview does not
                    // reuse one already created with the same code.
                    int previewRequestCode = RequestCodes.next();
                    Playlist finalPlaylist = playlist;
                    String track = previewItem.title;
                    // The play request carries the track index, playlist id, manager action prefix
                    // and title, plus a PendingIntent that reloads the saved playlist, so the
                    // service can play the track without this activity; the cache service fires it
                    // once the download completes.
                    Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", i);
                    playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    if (finalPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", finalPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio144058_PlaylistManager.getActionPrefix());
                    if (track != null && !track.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", track);
                    }
                    Intent loadIntent = Radio144058_PlaylistManager.createLoadIntent(this, "Radio144058_playlist.json");
                    PendingIntent pip = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", pip);
                    PendingIntent autoplayIntent = PendingIntent.getService(this, previewRequestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // A bound cache service takes the download directly; otherwise the same
                        // request is sent to it as an intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(previewItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", previewItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio144058");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case TRACK_CONTEXT_MENU_TRACK_INFO:
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(i);
                if (infoItem != null) {
                    // The item is stored before the dialog is shown because onPrepareDialog reads
                    // it to start the fetch.
                    trackInfoItem = infoItem;
                    showDialog(CONTENT_TRACK_INFO_PROGRESS);
                }
            }
            break;
        case TRACK_CONTEXT_MENU_CACHE_TRACK:
            ai = playlist != null ? playlist.getItem(i) : null;
            // Only downloadable tracks that are not live streams are queued; a null playlist or
            // item does nothing.
            if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(ai.uri);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", ai.uri);
                    downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
            break;
        case TRACK_CONTEXT_MENU_CANCEL_CACHE:
            // Cancelling needs a bound cache service; while unbound the choice is ignored.
            if (playlist != null && audioCacheService != null) {
                ai = playlist.getItem(i);
                if (ai != null) {
                    audioCacheService.cancelDownload(ai.uri);
                }
            }
            break;
        case TRACK_CONTEXT_MENU_DELETE_CACHED:
            // Deleting works while unbound too, by sending a delete intent to the cache service.
            ai = playlist != null ? playlist.getItem(i) : null;
            if (ai != null) {
                if (audioCacheService == null) {
                    Intent deleteIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", ai.uri);
                    startService(deleteIntent);
                } else {
                    audioCacheService.delete(ai.uri);
                }
            }
            break;
        // Group 15 takes the same path as play: the chosen track starts and the event is logged.
        case TRACK_CONTEXT_MENU_PLAY:
        case 15:
            playTrack(i);
            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio144058");
            break;
        case TRACK_CONTEXT_MENU_PAUSE:
            // Pause and stop act only when the service holds this playlist and the index is
            // playable; every other case still reports the menu item as handled.
            if (audioService == null) {
                return true;
            }
            if (playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isPlayable(i)) {
                return true;
            }
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            break;
        case TRACK_CONTEXT_MENU_STOP:
            if (audioService == null) {
                return true;
            }
            if (playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isPlayable(i)) {
                return true;
            }
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            break;
        case TRACK_CONTEXT_MENU_RESET:
            // Resetting sets the track's cache priority to 0, stopping playback first when the
            // service holds this playlist and the index is playable; with no cache service bound
            // and another playlist playing, nothing changes and the list is not redrawn.
            if (audioService == null || playlist == null) {
                return true;
            }
            boolean needRefresh = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(i)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.stop();
                if (audioCacheService != null) {
                    audioCacheService.setPriority(playlist.getUri(i), 0);
                }
                needRefresh = true;
            } else if (audioCacheService != null) {
                audioCacheService.setPriority(playlist.getUri(i), 0);
                needRefresh = true;
            }
            if (needRefresh) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so restoreListPosition can return to it.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and reset in the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled and the service reference dropped before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is open; otherwise the
        // last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Returning from the system write-settings screen: if permission is now granted and a
        // request is pending, it continues with the storage check; otherwise the pending request
        // is dropped.
        case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Build options menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from the radio list layout, then keeps or removes the share and refresh
        // actions according to the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        // A refresh requested before the menu existed is shown now that the refresh item can be
        // found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // success true stops the base class from handling the item; the shuffle items leave it
        // false, so the base class is also asked.
        int id = item.getItemId();
        boolean success = false;
        switch (id) {
        case R.id.repeat_mode_off:
            // Repeat choices apply only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                success = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                success = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                success = true;
            }
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            success = true;
            break;
        case R.id.refresh:
            saveListPosition();
            refreshPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio144058");
            success = true;
            break;
        case R.id.share:
            // The text prefers the service's current track title, skipping the no-track text, and
            // adds the uri of a remote current item; without a track in the service it describes
            // the local current item; if both give nothing, it falls back to the app name.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String audioTitle = audioService.getTrackTitle();
                if (audioTitle != null && audioTitle.length() > 0 &&
                        !audioTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, audioTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeItem(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            success = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            success = true;
            break;
        }
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // setAsWithPermission uses the REQUEST_CODE_SET_ values as permission request codes, and
        // these cases share those values, so each grant continues with the matching sound type. An
        // empty result array means the request was cancelled.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the outcome, so a later result cannot act on it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private SharedPreferences getPrefs()
    {
        // The private preference file that holds the REPEAT_MODE and PLAYLIST_MODE keys.
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        // The request is remembered before the dialog opens, because onActivityResult picks it up
        // after the user returns from the system screen; cancelling or declining clears it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings screen for this package; the outcome arrives in
                        // onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
                        intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    private void setAsWithPermission(int requestCode, int trackIndex) {
        // Stored first because both the rationale dialog and the permission result read the
        // pending values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check to see if we have permission to write the file.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the user sees an explanation first
            // and only OK sends the request; otherwise the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it again.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio144058.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With storage permission already granted the sound is set at once and the pending
            // request is cleared.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    private boolean canWriteSettings() {
        // Below Android M no special permission is needed to write settings, so this reports true.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use the same listener, which tells them apart by the which argument; the
        // cancel listener covers dismissing the dialog without a button.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Tells whether the device has a phone.
     * @return true if the device has a phone type or no telephony manager is available
     */
    private boolean isPhone()
    {
        // A missing telephony manager counts as a phone, so only a device that reports no phone
        // type is excluded.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void setAs(int trackIndex, int type)
    {
        // Checks run in order: mounted storage, a playlist, a valid index, then the item type.
        // Live streams cannot be set as a sound, and a ringtone is refused on a device without a
        // phone while notification and alarm sounds are still allowed.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String what = ringtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, what),
                                Toast.LENGTH_LONG).show();
                    } else if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String what = ringtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, what),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets a string representing which sound is being set, for displaying in toasts.
     *
     * @param ringtoneType the RingtoneManager sound type
     * @return a name for the ringtone type set
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        // Unknown types throw an IllegalArgumentException, so callers must pass one of the three
        // RingtoneManager types.
        int resourceId;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
        }
        return getString(resourceId);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The base class gets the possible parent activity classes from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio144058_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    private boolean isFilePresent(String filePath) {
        // Needs a bound cache service, which turns the stored file name into a full path; a null
        // or empty name counts as absent.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private void refreshPlaylist()
    {
        // Seeds the manager with a playlist built from the resource folder and modes, then asks it
        // to expand using the four resource arrays and save the result to the playlist file. The
        // answer arrives as an expanded or error broadcast, which stops the spinner started at the
        // end.
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144058.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio144058_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio144058/radio_playlist_44";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio144058_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio144058_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio144058_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio144058_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio144058_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Radio144058_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Shows the current playlist in the list, restores the scroll position and starts any
     * pending auto-play track.
     */
    private void refreshList()
    {
        // Before onCreate sets up the recycler there is nothing to refresh.
        if (recycler == null) {
            return;
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // The first call creates the adapter; later calls only swap its playlist, so the adapter
        // keeps its listeners.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio144058);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Any earlier sync pass is cancelled so only the latest playlist is reconciled with the
        // cache.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
        // Auto-play happens only with the service bound; otherwise the return below leaves
        // shouldAutoPlay set for the service connection to handle. A consumed AutoPlayTrack also
        // clears shouldAutoPlay.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean fromService = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused here is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !fromService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                boolean fromService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !fromService)) {
                    playTrack(0);
                }
            } else {
                return;
            }
        } else {
            return;
        }
        shouldAutoPlay = false;
    }

    private Playlist.RepeatMode defaultRepeatMode() {
        // valueOf throws if the stored name is no longer a RepeatMode; with nothing stored the
        // mode is OFF.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins; without one the mode comes from the local playlist, then
        // from the service, and otherwise is SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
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

    private void playTrack(int index) {
        // The local current index moves even when the track cannot be played, so the list shows
        // the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // The item is read through the adapter, so an index it cannot supply starts nothing.
        AudioItem item = adapter != null ? ((PlaylistAdapter)adapter).getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the title reference makes the next syncPlayerUi set the title from the
                // service, since it sets the title only when that reference is null.
                trackTitleView = null;
                // If the service is not bound yet, binding with the play intent delivers
                // onServiceConnected, which then syncs the player bar.
                if (!audioServiceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        int index = 0;
        // getPreferences uses a file private to this activity, separate from getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt(SEL_POS_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null) {
            return;
        }
        // With no fully visible row the position is saved as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt(SEL_POS_KEY, index);
        // The playlist's player state and current index are stored next to the list position.
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private void startRefresh() {
        // Without a menu item the spinner is deferred by leaving progressWhenReady true until
        // onCreateOptionsMenu runs.
        boolean pleaseRefresh = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pleaseRefresh = false;
        }
        progressWhenReady = pleaseRefresh;
    }

    private void stopRefresh() {
        // Collapsing the item and clearing the deferred flag ends the spinner in both states.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_PLAYLIST_FILE_AGE = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The REQUEST_CODE_SET_ values double as permission request codes and equal the matching
     * PERMISSION_REQUEST_ values, so onRequestPermissionsResult can tell the sound types apart.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    public static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    public static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Context menu group ids; onContextItemSelected dispatches on the group and reads the track
     * position from the item id.
     */
    private static final int TRACK_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int TRACK_CONTEXT_MENU_PREVIEW = 11;
    private static final int TRACK_CONTEXT_MENU_CACHE_TRACK = 12;
    private static final int TRACK_CONTEXT_MENU_CANCEL_CACHE = 13;
    private static final int TRACK_CONTEXT_MENU_PLAY = 14;
    private static final int TRACK_CONTEXT_MENU_PAUSE = 16;
    private static final int TRACK_CONTEXT_MENU_STOP = 17;
    private static final int TRACK_CONTEXT_MENU_RESET = 18;
    private static final int TRACK_CONTEXT_MENU_DELETE_CACHED = 19;
    private static final int TRACK_CONTEXT_MENU_SHARE = 4;
    private static final int TRACK_CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int TRACK_CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int TRACK_CONTEXT_MENU_SET_RINGTONE = 1;
    private static final String SEL_POS_KEY = "listIndex";

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio144058");
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position; each uses the action as the group id and
        // the position as the item id.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone, matching the refusal in setAs.
        if (canSetRingtone && isPhone()) {
            menu.add(TRACK_CONTEXT_MENU_SET_RINGTONE, position, 0,
                R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(TRACK_CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(TRACK_CONTEXT_MENU_SET_ALARM_SOUND, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(TRACK_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        // Download, cache, priority and delete entries appear only for items that are not streams.
        if (item != null && !item.type.isStream()) {
            menu.add(TRACK_CONTEXT_MENU_PREVIEW, position, 0, R.string.audio_context_menu_download);
            menu.add(TRACK_CONTEXT_MENU_CACHE_TRACK, position, 0, R.string.audio_context_menu_queue_download);
            menu.add(TRACK_CONTEXT_MENU_CANCEL_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(TRACK_CONTEXT_MENU_RESET, position, 0, R.string.audio_context_menu_cache_priority);
            menu.add(TRACK_CONTEXT_MENU_DELETE_CACHED, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to an expandable playlist: an expanded but unsaved result is expanded again,
        // and a saved one is reloaded if it is at most a day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio144058_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together, guarded by the flags so a start that follows a stop
        // without a completed unbind does not bind twice.
        if (!audioServiceBound && !bindRequested) {

            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }

        // Each receiver is registered only if its field is null, which onStop resets after
        // unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio144058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio144058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio144058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio144058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio144058.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Does nothing until the service has connected; the connection callback syncs again.
        syncPlayerUi();
    }

    void syncPlayerUi() {
        // The bar is synced only when the service holds this playlist, so another playlist's
        // playback never shows here.
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            // The title is taken from the service only when the cached view reference has been
            // cleared, as playTrack and onStop do.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getTrackTitle());
            }
            int pos = audioService.getPosition();
            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            if (audioService.isPlaying() && timeView != null) {
                // Any pending copy is removed first, so only one one-second update chain runs.
                timeView.removeCallbacks(progressRunnable);
                timeView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Radio144058_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        // A running sync pass is cancelled because the services it reads are unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || bindRequested) {
            // Unbinding clears both flags so the next onStart binds again; a bind still pending
            // is unbound too.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        // The blink timer starts again when the service connects on the next start.
        if (blinkTimer != null) {
            blinkTimer.stop();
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
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so they are looked up again, and the refresh spinner state
        // is reset.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    private void savePlaylistFile()
    {
        // The playlist is passed to the manager through its static holder before the save request
        // starts.
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144058.PlaylistManager.action.SAVE", null,
            this, Radio144058_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Radio144058_playlist.json");
        Radio144058_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the playlist to the audio service, carrying over the current track and playback
     * state when the service already plays the same playlist.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Nothing is handed over until the service is bound and a playlist is given.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Playlist.prepare() is called before matches on every pass. If the
                // service holds different content that also belongs to a different playlist, the
                // method returns early and the service keeps its own playlist untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index 2 no longer matches the item it is playing, so
                    // that item is looked up in the new playlist, first as the same item and then
                    // by uri; if found at 5, the new playlist's current index becomes 5, and an
                    // invalid index leaves it unchanged.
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
                // The service's playback state is copied onto the new playlist so its rows show
                // the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        // -1 means the swatch has no background colour; otherwise the controls bar takes the
        // toolbar background.
        if (backgroundColor != -1) {
            toolbarBackground = backgroundColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarBackground);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    private void applyToolbarColor(int likelyTextColor) {
        // -1 means no text colour is known, so it is taken from the toolbar theme; if the theme is
        // missing, the previous colour stays.
        if (likelyTextColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context wrappedContext = ThemeUtils.getThemedContext(this, themeResId);
                likelyTextColor = ThemeUtils.getTextColor(wrappedContext);
                toolbarTextColor = likelyTextColor;
            }
        } else {
            toolbarTextColor = likelyTextColor;
        }
        // The accent colour falls back to the text colour when the toolbar theme gives none.
        toolbarAccentColor = toolbarTextColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context wrappedContext = ThemeUtils.getThemedContext(this, themeResId);
            toolbarAccentColor = ThemeUtils.getAccentColor(wrappedContext, toolbarTextColor);
        }
        // Play, pause and stop icons are tinted and the title and time texts recoloured with the
        // toolbar text colour, so the controls match the toolbar.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {

            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

    }
}
