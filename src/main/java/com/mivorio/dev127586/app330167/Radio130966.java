/*
 * Runs a radio playlist screen whose tracks come from resource arrays, either built at once in
 * onCreate or loaded and expanded by Radio130966_PlaylistManager, which reports back through
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three local
 * receivers; onStop undoes each step, so service calls and broadcast updates happen between the
 * two. Playback commands go to AudioService as intents, while its broadcasts and a one-second
 * ticker drive the title, time and play/pause buttons. A ringtone, notification or alarm request
 * may pass through the write-settings screen and a storage permission request before
 * SetRingtoneService is started. Track details are fetched behind a progress dialog and shown in a
 * details dialog, and both survive recreation through the saved state.
 */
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
 * Radio playlist screen. It keeps a local Playlist, binds to AudioService for playback and listens
 * for playback, ringtone and playlist-manager broadcasts. The audio service is treated as playing
 * "this" playlist only when Playlist.isSameAs() holds, not when the two are the same object. Every
 * hand-over to the service sets playerType to 3.
 */
public class Radio130966 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable passes it this activity and the key
     * "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Last toolbar swatch other than -1, painted behind the music controls by
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Text last written by setTrackTitle. It is saved as StatusText, and a Stopped broadcast or
     * empty now-playing text compares it with the no_track string before clearing the title.
     */
    private String statusText;
    /**
     * Taken from the binder on connection and possibly null, so each use checks it first.
     * onDestroy clears it, and PlaylistCacheSyncTask reads it once on its background thread.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service. When it is null, the download, queue and delete menu actions send
     * intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept: refreshList cancels the previous one before starting another,
     * and onStop cancels and drops it.
     */
    private Radio130966.PlaylistCacheSyncTask syncTask;
    /**
     * Inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the details dialog. It is saved with the state, reapplied after layout in
     * onPrepareDialog, and reset to 0 whenever new details are shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings feed the details dialog sections; a null or empty value hides that
     * section, heading and divider included.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is saved under GettingTrackInfo so a recreated
     * activity knows a lookup was running, and is cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * Running lookup; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewUrl: a live stream whose URI equals it skips the status lookup and shows
     * empty stream details. Being volatile, a write on one thread is seen by reads on others.
     * Saved under LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * Result of Playlist.isExpandable for the resource arrays. When true the list goes through the
     * playlist manager: loaded in onCreate, saved in onStop and reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh start not opened from a notification. The first place that
     * has both a list and a service, the connection or refreshList, may play track 0 and then
     * clears it.
     */
    private boolean startPlaybackOnOpen;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the menu exists or when the refresh action was removed;
     * expanding its action view is the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was null, so onCreateOptionsMenu can start
     * it once the item exists. Saved across recreation.
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog is up; its OK button and cancel both clear it. onCreate passes
     * 0 as the load age while it is set.
     */
    boolean showingTrackInfo;
    /**
     * List shown by the adapter. It may be swapped for the service's own instance on connection or
     * for a freshly loaded one from the manager.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheRequest;
    /**
     * Looked up only when a Stopped broadcast arrives and cleared in onStop; while it is null,
     * positions go to the time text alone.
     */
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * Found lazily by setTrackTitle. Setting it back to null makes the next syncPlaybackUi rewrite
     * the title from the service.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not read yet; onCreate fills it from AppInfo.getAccentColor, and the share fallback
     * passes it to AppInfo.getAppName.
     */
    int defaultColor = -1;
    /**
     * Sound request carried across the permission dialogs, the settings screen and the permission
     * result; -1 in both means none is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColor, which onCreate calls.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound holds between onServiceConnected and a disconnect or onStop. bindRequested
     * marks a bind call that may not have connected yet, so onStart does not bind twice and onStop
     * still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature flags for the context menu and its handlers; with these values only sharing is on
     * among the four sound and share entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Next visibility the blink tick applies to the time view.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so its runnables run on the main thread; dialog work from lookup
     * callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 for none; consumed once by the
     * connection or by refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Playback binding. On connect it reconciles the local list with the service's and consumes a
     * pending auto-play; onStop unbinds it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may give null, which is why every later step checks audioService
            // again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // A service already paused on this list gets the blinking time straight away.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }

            // Three cases: the service holds a non-empty list that isSameAs ours, so its instance
            // is adopted and the adapter points at it; it holds no list or an empty one, so it
            // receives ours; or it plays some other list, which is left alone.
            if(playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if(svcList != null && svcList.size() != 0) {
                    if(playlist.isSameAs(svcList)) {
                        playlist = svcList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track from the launch intent takes precedence over startPlaybackOnOpen. Both
                // are cleared so playback is triggered once. As in the list refresh, it starts only
                // when the service is stopped, or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackOnOpen = false;
                } else if(startPlaybackOnOpen) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    startPlaybackOnOpen = false;
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is pointed at a fixed index file name and a cache file name
            // specific to this screen as soon as it connects.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setIndexFile("audio_cache.dat");
            cacheService.setCacheFile("Radio130966_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // The outstanding cache request is dropped along with the binding.
            cacheBound = false;
            cacheRequest = null;
        }
    };
    /**
     * Each tick flips the time view between visible and invisible. It starts when playback pauses
     * and is stopped, with the view made visible again, on Stopped, Preparing and Playing
     * broadcasts and in onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(timeView != null) {
                timeView.setVisibility(blinkOn?View.VISIBLE:View.INVISIBLE);
                blinkOn = !blinkOn;
            }

        }
    });
    /**
     * While the service plays, refreshes position and time and reschedules itself after 1000 ms,
     * on the seek bar when one is known, otherwise on the time view. Once the service stops
     * playing the chain ends on its own, and a position of -1 shows 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text changes.
                    int position1 = audioService.getPosition();
                    if(position1 != -1) {
                        setTimeText(TimeFormatter.format(position1));
                    } else {
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        timeView.postDelayed(progressTicker, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds "title (artist, album, year)" from the non-empty parts and appends the URI for remote
     * items. Example: title Song, artist A, no album, year 1999, remote URI U gives "Song (A,
     * 1999) U", then wrapped in the listening_to string. An untitled item uses its URI alone, and
     * an item with neither yields an empty string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of the three parts is present, so
                // "Song" alone stays "Song".
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                description = title;
                // The URI is appended only for a titled remote item; for an untitled item it is
                // the whole text, in the branch below.
                if(item.isRemote()) {
                    if(description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // An empty description is returned as is, so that callers fall back to the app name.
        return description.length() > 0 ? this.getString(R.string.listening_to, new Object[]{description}) : description;
    }

    /**
     * soundType is the menu's 1, 2 or 3 and doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set. With storage access already granted
     * the sound is set at once and the pending request cleared.
     */
    private void setSoundOrRequestPermission(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        // Without access, a rationale dialog comes first when the system asks for one; otherwise
        // the request goes straight out.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons; only the positive one keeps the
                        // pending values for the permission result.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio130966.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            switch(soundType) {
                case 1:
                    this.setRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtone(trackIndex, 2);
                    break;
                // Alarm: menu type 3 becomes type 4, the value getSoundTypeName names as the alarm
                // sound.
                case 3:
                    this.setRingtone(trackIndex, 4);
            }

            this.pendingSoundType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved JSON file; the answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED. Callers pass 86400000 ms, one day, or 0 as the MAX_AGE_MILLISECS
     * extra.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.action.LOAD", null, this, Radio130966_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130966_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives a lookup result and posts the dialog work to the handler, so it runs on the main
     * thread whichever thread calls. It closes the progress dialog, fills the info fields and
     * opens the details dialog; artist, album and year are always blanked here, so those sections
     * stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // Stream details count only when info is neither null nor the
                    // StreamInfo.empty() instance, which is compared by reference.
                    if(info != null && info != StreamInfo.empty()) {
                        String shoutcast;
                        // A non-empty song title goes below the item title after a blank line:
                        // "Station", empty line, "Song".
                        if(info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The block is the status line followed
                        // by current and unique listeners, peak, maximum and bitrate lines, joined
                        // by the platform line separator.
                        String status = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcast = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newline + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newline + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newline + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                        shoutcast = status + newline + shoutcast;
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog for id 2 copies these fields into the dialog views.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }

    }

    /**
     * Applies the mode to the local list and to the service's list, which may be another instance,
     * then stores its name under PLAYLIST_MODE, which getPlaylistMode reads first. Menu items pass
     * a null message and stay silent; the indicator button passes toast text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The service is updated through its setter here, while shuffle goes through the service's
     * playlist field. The stored REPEAT_MODE is what loaded and expanded lists receive in
     * PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows play or pause, not both: pause only while the flag is true and the service plays this
     * list. The buttons are looked up lazily because they come from the inflated controls stub.
     */
    private void updatePlayControls(boolean playing) {
        boolean nowPlaying = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(nowPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(nowPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False without a cache service or for a null or empty name; otherwise the cache service turns
     * the name into a path, which is checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * Null is never new; any other URL is new unless it equals lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Stores the request, then on OK opens the system write-settings screen for this package with
     * request code 50, where onActivityResult resumes it. Cancel or back clears it.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Brings a freshly loaded playlist in line with the one the audio service is playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service list does not match the current local one, its position carries
                // over only if it isSameAs the new list; otherwise the method returns before the
                // service gets the new list.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept when it is set and its item is the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by URI. Only a valid index is applied, so a
                    // miss leaves the new list's own index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's state is copied onto the new list whenever the service has a list,
                // matched or not; saveListPosition later stores it.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Also reached when the service had no list, which then receives this one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }

    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
           if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means take the text color of the toolbar theme attribute; any other value is used as
     * given. The accent is derived through the theme when one is set, and the play, pause and stop
     * icons, title and time take toolbarColor.
     */
    private void applyThemeColor(int color) {
        if(color == -1) {
            int accentColor1 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(accentColor1 != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, accentColor1));
            }
        } else {
            this.toolbarColor = color;
        }

        // With no toolbar theme the accent stays equal to the toolbar color.
        this.accentColor = this.toolbarColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeAttr != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), this.toolbarColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.toolbarColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.toolbarColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * soundType is 1, 2 or 4. Checks run in order: external storage mounted, a playlist, a valid
     * index, not a live stream, and for ringtones a phone-capable device; each failure shows its
     * own long toast. Only then does SetRingtoneService start with the item, the playlist folder
     * and the type.
     */
    private void setRingtone(int trackIndex, int soundType) {
        if(isStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex)?this.playlist.getItem(trackIndex):null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if(!isPhoneCapable() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The time view is looked up on first use; the blinker and ticker share this field.
     */
    private void setTimeText(String text) {
        if(this.timeView == null) {
            this.timeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeView != null) {
            this.timeView.setText(text);
        }

    }

    /**
     * The local cursor moves first, even if nothing else happens. The item comes from the adapter,
     * so without an adapter or a service nothing is sent; otherwise the service gets this list and
     * a play intent for the index. titleView is reset so the following syncPlaybackUi rewrites the
     * title, and an unbound service is bound with the same intent.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null?adapter.getItem(trackIndex):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.titleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, 1);
            } else {
                this.syncPlaybackUi();
            }
        }

    }

    /**
     * Remembers the text in statusText as well, for saving and for the no_track comparisons.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Types 1, 2 and 4 have names; 3 and any other value throw, so alarm callers must already have
     * turned 3 into 4.
     */
    private String getSoundTypeName(int soundType) {
        switch(soundType) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            case 4:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers an empty playlist shell (name, automatic expansion, stored shuffle mode, repeat
     * off, owner class) as the manager's current list, then asks the manager to fill it from the
     * four resource arrays and save it to the JSON file. A PLAYLIST_EXPANDED or ERROR broadcast
     * stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio130966_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio130966/radio_playlist_34";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio130966_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio130966_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio130966_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio130966_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio130966_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130966_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current list, restores the
     * position saved by saveListPosition and restarts the cache sync. Then it handles a pending
     * auto-play as the service connection does. Without a recycler it does nothing.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio130966));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        if(syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new PlaylistCacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();

        // autoPlayTrack wins over startPlaybackOnOpen and both end cleared. Playback starts only
        // when the service is stopped or paused on another list, so a list paused here stays
        // paused.
        if(this.playlist != null && this.audioService != null) {
            label67: {
                boolean isCurrent;
                if(this.autoPlayTrack >= 0) {
                    isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    break label67;
                }

                if(!this.startPlaybackOnOpen) {
                    return;
                }

                isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(0);
                }
            }

            this.startPlaybackOnOpen = false;
        }

    }

    /**
     * Preferences file under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE; the
     * list position uses this activity's own getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: stored PLAYLIST_MODE, then the local list, then the service, then SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode actualMode = null;
        SharedPreferences prefs = this.getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if(storedMode != null) {
            actualMode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if(actualMode == null) {
            if(this.playlist != null) {
                actualMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                actualMode = this.audioService.getShuffleMode();
            } else {
                actualMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return actualMode;
    }

    /**
     * Scrolls to listIndex from this activity's preferences, 0 if nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }

    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the local list's
     * player state and current index.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Matching is by Playlist.isSameAs(), so a reloaded copy of the same list still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions need no grant and count as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * A device counts as able to take calls unless its phone type is 0, PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item yet, the request is only remembered.
     */
    private void startRefreshSpinner() {
        if(this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinnerPending = false;
        } else {
            this.refreshSpinnerPending = true;
        }

    }

    /**
     * The pending flag is always cleared, so an earlier request made before the menu existed does
     * not start later.
     */
    private void stopRefreshSpinner() {
        if(this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinnerPending = false;
    }

    /** The lookup is over: the task and its item are dropped, as showTrackInfo does. */
    void cancelTrackInfoTask() {
        this.infoTask = null;
        this.pendingInfoItem = null;
    }

    /** Newly fetched info shows from its top. */
    void updateTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Acts only while the service plays this list. The title is set only when titleView is null,
     * so it refreshes after playTrack or onStop reset it; the time shows the position or 0:00, the
     * ticker restarts while playing and the buttons follow the playing state.
     */
    void syncPlaybackUi() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.hasTrack()) {
                if(this.titleView == null) {
                    this.setTrackTitle(this.audioService.getTrackTitle());
                }

                int position = this.audioService.getPosition();
                this.setTimeText(position != -1?TimeFormatter.format(position):"0:00");
                if(this.audioService.isPlaying() && this.timeView != null) {
                    // A chain already running is replaced, not doubled.
                    this.timeView.removeCallbacks(this.progressTicker);
                    this.timeView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayControls(this.audioService.isPlaying());
        }

    }

    /**
     * The local list is handed over through the manager's static current-playlist slot, then SAVE
     * is sent for the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.action.SAVE", null, this, Radio130966_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio130966_playlist.json");
        Radio130966_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if(position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio130966");
        }

    }

    /**
     * The group id encodes the action and the item id the row position, which
     * onContextItemSelected reads back. Nothing is added for an invalid position, and the info
     * entry, group 6, needs a non-null item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries, groups 11, 12, 13, 18 and 19, appear only for items that are not
            // streams.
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
        return this.getString(R.string.Radio130966_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen. With the grant now present and a request
     * pending, the request moves on to the storage-permission step; without the grant it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundOrRequestPermission(this.pendingSoundType, this.pendingTrackIndex);
                }
            } else {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            // Play always hands the local list to the service and plays its current index, 0
            // without a list, whatever the service was playing before.
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio130966");
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the local cursor moves and the list redraws, without starting playback.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode through getPlaylistMode, not the list's field.
                if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, starting from the local
                // list's mode or OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The item id is the row position and the group id the action. Some actions act at once;
     * others leave an intent in serviceIntent, started once after the switch, and logPlay adds one
     * analytics event. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position != -1) {
            Intent serviceIntent = null;
            boolean logPlay = false;
            AudioItem audioItem;
            switch(item.getGroupId()) {
                // A sound entry runs only when its flag is on. Without write-settings access the
                // request detours through the settings screen first.
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundOrRequestPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundOrRequestPermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundOrRequestPermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            audioItem = this.playlist.getItem(position);
                            if(audioItem != null) {
                                String shareText = this.describeItem(audioItem);
                                // describeItem is empty for an item with neither title nor URI;
                                // the share text then names the app.
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.defaultColor)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                case 6:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            this.pendingInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download-and-play: builds a play intent for this row and list with the manager
                // prefix, the title and a PendingIntent that reloads the list from its JSON file,
                // then wraps the play intent in a PendingIntent handed over with the download.
                // Each PendingIntent takes a fresh request code from RequestCodes.next().
                case 11:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int code = RequestCodes.next();
                            Playlist plist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                            if(plist != null) {
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", plist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio130966_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                            }

                            Intent playlistLoadIntent = Radio130966_PlaylistManager.createLoadIntent(this, "Radio130966_playlist.json");
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, code, playIntent, 0);
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY set carries the same
                            // PendingIntent.
                            if(autoplayIntent != null) {
                                if(this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                    logPlay = true;
                                    break;
                                }

                                Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                                logPlay = true;
                                break;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    break;
                // Queueing calls the bound service directly, or else leaves a DOWNLOAD intent with
                // AUTOPLAY false to be started after the switch.
                case 12:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(this.cacheService == null) {
                                serviceIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            } else {
                                this.cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(position);
                    logPlay = true;
                    break;
                // Pause and stop apply only when the service plays this list and this row is its
                // current track.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    }
                    break;
                // If this row is the track playing from this list, playback stops first. Either
                // way, with a bound cache service the item's URI gets priority 0 and the list
                // redraws.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stop();
                            if(this.cacheService != null) {
                                this.cacheService.setPriority(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setPriority(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes straight to the bound cache service, or through a DELETE intent
                // after the switch.
                case 19:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            if(this.cacheService == null) {
                                serviceIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                            } else {
                                this.cacheService.delete(audioItem.uri);
                            }
                        }
                    }
            }

            if(serviceIntent != null) {
                this.startService(serviceIntent);
            }

            if(logPlay) {
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio130966");
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views, restores the saved fields and decides how the list arrives; service binding
     * is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio130966_activity_title);
        // The radio controls are inflated into the music_controls stub; an inflated id of -1 lets
        // the layout keep its own id.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View layout = controlsStub.inflate();
            if(layout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean gettingTrackInfo = false;
        if(this.defaultColor == -1) {
            this.defaultColor = AppInfo.getAccentColor(this);
        }

        // Restores what onSaveInstanceState stored; a saved pending item means a lookup was under
        // way.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingInfoItem != null) {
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
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        boolean fromNotification;
        if(launchIntent != null) {
            // -1 means no track was requested by the launch intent. A recreated activity has
            // already handled it.
            if(savedInstanceState == null) {
                this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Track 0 auto-plays only on a fresh start not opened from a notification.
        this.startPlaybackOnOpen = savedInstanceState == null && !fromNotification;
        // If the manager is not already loading, an expandable list is loaded from the JSON file,
        // with a one-day maximum age normally and 0 while details are shown or fetched; any other
        // list is built here from the four resource arrays and shown at once.
        if(!Radio130966_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio130966_track_types, R.array.Radio130966_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis = !this.showingTrackInfo && !gettingTrackInfo?86400000L:0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio130966/radio_playlist_34";
                expander = expander.addTracks(this, R.array.Radio130966_track_files, R.array.Radio130966_track_titles, R.array.Radio130966_track_descriptions, R.array.Radio130966_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // A load is already running: only a fresh start recomputes expandability, and an
            // expansion in progress shows the spinner.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio130966_track_types, R.array.Radio130966_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio130966_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the theme's toolbar text color until a swatch arrives.
        this.applyThemeColor(-1);
    }

    /**
     * Id 2 is the details dialog built on trackInfoView and filled in onPrepareDialog; id 3 is the
     * indeterminate progress dialog whose preparation starts the lookup. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) builds it anew.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        // The share item is pinned to the toolbar with its icon, or removed when sharing is
        // hidden.
        if(this.shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the list can be expanded; a spinner requested earlier
        // starts now.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinnerPending) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup is cancelled and the service reference dropped before the superclass runs.
     */
    @Override
    public void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saving the position first lets refreshList scroll back to it once the expanded list
            // arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio130966");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Prefers the service's track title, skipping the no_track text, and appends the URI
            // of a remote current item, whatever list the service plays. Without a track it
            // describes the local current item; with nothing, it names the app.
            case R.id.share:
                String shareMessage = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String shareText = this.audioService.getTrackTitle();
                    if(shareText != null && shareText.length() > 0 && !shareText.equals(this.getString(R.string.no_track))) {
                        shareMessage = this.getString(R.string.listening_to, new Object[]{shareText});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }

                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareMessage = this.describeItem(this.playlist.getCurrentItem());
                }

                if(shareMessage.length() == 0) {
                    shareMessage = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.defaultColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the result comes from the superclass.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are stored each time the screen pauses.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For id 2 each section (artist, album, year, stream status, description) shows its heading,
     * divider and text only when its text is non-empty, and hides all three otherwise; the title
     * falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is applied in a posted runnable, after the new text is
                            // laid out, to restore trackInfoScrollY.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Id 3 starts the lookup for pendingInfoItem: a live stream gets a StreamStatusTask
            // unless its URI equals lastBadUrl, which shows empty details at once; an asset gets
            // an AssetInfoTask on a descriptor from the assets; anything else gets a
            // StreamInfoTask on its URI. Each result returns through a listener holding this
            // activity and the item.
            final AudioItem item = this.pendingInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewUrl(item.uri)) {
                        this.pendingInfoItem = item;
                        StreamStatusTask shoutcastTask = new StreamStatusTask(new Radio130966TrackDownloadListener(this, item));
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingInfoItem = item;
                    InfoCallback responder = new Radio130966TrackInfoReadyCallback(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(responder);
                        this.infoTask = assetTask;

                        try {
                            String address = item.uri;
                            // The asset path is folder/uri when the list has a non-empty folder:
                            // folder radio and uri a.mp3 give radio/a.mp3.
                            String folderPath = this.playlist != null ? this.playlist.folder : null;
                            if(folderPath != null && !"".equals(folderPath)) {
                                address = folderPath + "/" + address;
                            }

                            AssetFileDescriptor descriptor = this.getAssets().openFd(address);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(responder);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                // With nothing to look up, the progress dialog is removed in a posted runnable,
                // after preparation finishes.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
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

    /**
     * Request codes 1 to 3 come from setSoundOrRequestPermission; 3 maps to setRingtone type 4.
     * The pending request is cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list: an EXPANDED status expands again, and a SAVED one reloads with a
        // one-day maximum age.
        if(this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio130966_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is only written when a lookup is running, so onCreate finds null
        // otherwise.
        if(this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from an open details dialog; when none is open it is not
        // saved and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // streamType is refreshed on every start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Binds only when no binding is connected or pending; the cache binding follows the same
        // check.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackConnection, 1);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only if absent, and onStop unregisters and nulls
        // it, so each start registers it once.
        if(this.audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with a service already bound.
        this.syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving.
        if(this.playlistExpandable && !Radio130966_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // wasRequested is read before the flags reset and also decides whether the cache binding
        // is released.
        boolean wasRequested = this.bindRequested;
        if(this.serviceBound || wasRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (cacheBound || wasRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The time updates and the blinking stop with the screen; onStart and the service
        // connection start them again.
        if(this.timeView != null) {
            this.timeView.removeCallbacks(this.progressTicker);
        }
        if(this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressTicker);
        }
        if(this.blinker != null && this.timeView != null) {
            this.blinker.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }

        // Lazily found views are dropped so the next start looks them up again, and the title gets
        // rewritten.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the controls background alone, but the text color is applied
        // either way.
        if(swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controlView = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlView != null) {
                controlView.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Local receiver for AudioService broadcasts, registered in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from a service playing another list are ignored entirely.
            if(!Radio130966.this.isPlayingThisPlaylist()) {
                return;
            }

            if("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; valueOf throws for any other
                // name and for a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Stopped resets the seek bar, time and buttons and shows the time steadily.
                    // The title is cleared only when it shows something other than no_track.
                    case Stopped:
                        if(Radio130966.this.seekBar == null) {
                            Radio130966.this.seekBar = (SeekBar)Radio130966.this.findViewById(R.id.seekbar);
                        }

                        if(Radio130966.this.seekBar != null) {
                            Radio130966.this.seekBar.setProgress(0);
                        }

                        Radio130966.this.setTimeText("0:00");
                        Radio130966.this.updatePlayControls(false);
                        if(Radio130966.this.blinker != null && Radio130966.this.timeView != null) {
                            Radio130966.this.blinker.stop();
                            Radio130966.this.timeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio130966.this.statusText == null || Radio130966.this.statusText.equals(Radio130966.this.getString(R.string.no_track))) {
                            break;
                        }

                        Radio130966.this.setTrackTitle("");
                        break;
                    // Preparing shows the service's title and the pause button and resets progress
                    // to 0:00.
                    case Preparing:
                        if(Radio130966.this.audioService != null) {
                            Radio130966.this.setTrackTitle(Radio130966.this.audioService.getTrackTitle());
                        }

                        Radio130966.this.updatePlayControls(true);
                        if(Radio130966.this.blinker != null && Radio130966.this.timeView != null) {
                            Radio130966.this.blinker.stop();
                            Radio130966.this.timeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio130966.this.seekBar != null) {
                            Radio130966.this.seekBar.setProgress(0);
                        }

                        Radio130966.this.setTimeText("0:00");
                        break;
                    // Playing restarts the ticker through syncPlaybackUi and stops any blinking.
                    case Playing:
                        Radio130966.this.syncPlaybackUi();
                        Radio130966.this.updatePlayControls(true);
                        if(Radio130966.this.blinker != null && Radio130966.this.timeView != null) {
                            Radio130966.this.blinker.stop();
                            Radio130966.this.timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        Radio130966.this.updatePlayControls(false);
                        if(Radio130966.this.blinker != null) {
                            Radio130966.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list.
                RecyclerView.Adapter adapter = Radio130966.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                // A position moves the seek bar when one is known; otherwise only the time text
                // changes.
                if(Radio130966.this.seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    Radio130966.this.seekBar.setProgress(progress);
                    Radio130966.this.setTimeText(TimeFormatter.format(progress));
                } else {
                    int timeMillis = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    Radio130966.this.setTimeText(TimeFormatter.format(timeMillis));
                }
            } else if("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title already shows something other than no_track.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(Radio130966.this.audioService != null && Radio130966.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio130966.this.statusText != null && !Radio130966.this.statusText.equals(Radio130966.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio130966.this.getString(R.string.no_track);
                }

                Radio130966.this.setTrackTitle(nowPlaying);
            } else if("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if(error != null) {
                    Radio130966.this.setTrackTitle(error);
                }
            }

        }
    }

    /**
     * Local receiver for the playlist manager's load, expand, save and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrent;
            String action = intent.getAction();
            if("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent is computed against the old local list, before it is replaced: true
                // when the service has no list or plays one that isSameAs the old list.
                isCurrent = Radio130966.this.audioService != null && (Radio130966.this.audioService.getPlaylist() == null || Radio130966.this.audioService.getPlaylist().isSameAs(Radio130966.this.playlist));
                // A loaded playlist comes back with the saved repeat mode and the shuffle mode from
                // getPlaylistMode(), whatever was stored in the file.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio130966.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio130966.this.getPlaylistMode();
                // The manager's static current playlist becomes the local one.
                Playlist loaded = Radio130966_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Radio130966.this.playlist = loaded;
                    Radio130966.this.playlist.repeatMode = repeatMode;
                    Radio130966.this.playlist.shuffleMode = shuffleMode;
                    Radio130966.this.syncWithServicePlaylist(Radio130966.this.playlist);
                    Radio130966.this.refreshList();
                    // The loaded list, with the applied modes, is sent back for saving at once.
                    Radio130966.this.savePlaylist();
                    if(isCurrent) {
                        Radio130966.this.audioService.setPlaylist(Radio130966.this.playlist);
                        Radio130966.this.audioService.playerType = 3;
                    }

                    Radio130966.this.syncPlaybackUi();
                    if(Radio130966.this.audioService != null && Radio130966.this.isPlayingThisPlaylist() && Radio130966.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio130966.this.blinker != null) {
                        Radio130966.this.blinker.start();
                    }
                }
            } else if("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the list is expanded from the resources instead.
                Radio130966.this.expandPlaylist();
            } else if("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isCurrent = Radio130966.this.audioService != null && (Radio130966.this.audioService.getPlaylist() == null || Radio130966.this.audioService.getPlaylist().isSameAs(Radio130966.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio130966.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio130966.this.getPlaylistMode();
                Playlist loaded = Radio130966_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Radio130966.this.playlist = loaded;
                    Radio130966.this.playlist.repeatMode = repeatMode;
                    Radio130966.this.playlist.shuffleMode = shuffleMode;
                    Radio130966.this.syncWithServicePlaylist(Radio130966.this.playlist);
                    Radio130966.this.refreshList();
                    if(isCurrent) {
                        Radio130966.this.audioService.setPlaylist(Radio130966.this.playlist);
                        Radio130966.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a list came back.
                Radio130966.this.stopRefreshSpinner();
            } else if(!"com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String errorResult = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                    if(errorResult != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(errorResult);
                        switch(status) {
                            case ERROR_EXPANDING:
                                Radio130966.this.stopRefreshSpinner();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Both ringtone results are received and then dropped.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * On a background thread, reconciles the cache service's records for each list item with the
     * files on disk and with what the audio service is doing, then redraws the list on the main
     * thread if any record changed. activity must be set before execute().
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Radio130966 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean actuallyNeeded = false;
            // Without a playlist or a bound cache service, nothing changes and the result is
            // false.
            // Read once: the main thread replaces playlist on a load and nulls audioService in
            // onDestroy.
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            if(playlist != null && this.activity.cacheService != null) {
                boolean storageReady = isStorageMounted();
                boolean downloadAllowed = NetworkState.isOnline();
                if(audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, the comparison uses AudioItem.empty();
                    // isCurrentItem only matters together with isPlaylistPlaying.
                    AudioItem currentItem = isPlaylistPlaying?audioService.getCurrentItem():AudioItem.empty();
                    int count = playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if(this.activity.cacheService.contains(uri)) {
                                CacheItem cached = this.activity.cacheService.getCacheItem(uri);
                                // A pinned entry is unpinned unless storage is mounted and its file
                                // still exists on disk.
                                if(cached.cached) {
                                    if(!(storageReady && this.activity.cacheFileExists(cached.fileName))) {
                                        this.activity.cacheService.setCached(uri, false);
                                        actuallyNeeded = true;
                                    }
                                } else if(cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageReady && this.activity.cacheFileExists(cached.fileName)) {
                                        this.activity.cacheService.setCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    actuallyNeeded = true;
                                }

                                CacheItem.CacheState cachedState = cached.state;
                                // Queued downloads start only when NetworkState.isOnline() is true,
                                // and only for downloadable, non-live items.
                                if(downloadAllowed && cachedState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if(cachedState == CacheItem.CacheState.PLAYING || cachedState == CacheItem.CacheState.STREAMING) {
                                    if(!isPlaylistPlaying || !isCurrentItem) {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        actuallyNeeded = true;
                                    }
                                }
                            }

                            // The current item is then marked STREAMING or PLAYING while playing
                            // and PAUSED while paused, even without a cache record.
                            if(isPlaylistPlaying && isCurrentItem) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    actuallyNeeded = true;
                                } else if(audioService.isPaused()) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    actuallyNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the disk check runs; play states stay as they are.
                    int count = playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.cacheService.contains(uri)) {
                                CacheItem cached = this.activity.cacheService.getCacheItem(uri);
                                if(cached.cached) {
                                    if(storageReady && this.activity.cacheFileExists(cached.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setCached(uri, false);
                                } else if(cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageReady && this.activity.cacheFileExists(cached.fileName)) {
                                        this.activity.cacheService.setCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                actuallyNeeded = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return Boolean.valueOf(actuallyNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or an unchanged result leaves the list as it is.
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
