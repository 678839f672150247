/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and binds to
 * AudioService for playback and AudioCacheService for cached files. The playlist is either built
 * at once from resource arrays or loaded and expanded by the Radio183386_PlaylistManager service.
 * The manager's results arrive as local broadcasts in PlaylistManagerReceiver, which hands the
 * list to the player service. Playback state comes back through AudioServiceReceiver broadcasts
 * and the timeUpdater poll, which update the title, time, seek bar and buttons. onStart binds and
 * registers, and onStop saves, unbinds and unregisters. Ringtone actions carry their request
 * through the permission flows in pendingRequestCode and pendingPermissionArg.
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
 * The activity acts as the click listener for the control buttons, and refreshAdapter passes it as
 * both of the PlaylistAdapter listeners. Track taps and context menu rows therefore come back
 * here, keyed by adapter position.
 */
public class Radio183386 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener  {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    private int toolbarColor;

    /**
     * Read from the default display in onCreate; stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and put back in onCreate, and the receiver compares it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until binding
     * completes, so each playback action checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync task runs: refreshAdapter cancels the old task before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of track info dialog 2. startTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState/onCreate carry them
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null while a lookup runs. It is saved as
     * "GettingTrackInfo", and onCreate treats a restored value as a dialog still to be shown.
     */
    AudioItem currentItem;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from any thread visible to the main thread. isNewBadUrl compares
     * against it, and it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * True when the track resource arrays need the playlist manager to expand them. It gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. Track 0 then plays once both
     * the playlist and the service are ready, in whichever of onServiceConnected or refreshAdapter
     * comes last, and the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, which it does only when needRefresh
     * is set.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh-progress request made before the menu existed, so that onCreateOptionsMenu
     * can expand the action once the item is there.
     */
    private boolean startProgressPending;
    private boolean needRefresh;
    private Playlist playlist;
    /**
     * -1 until onCreate reads AppInfo.getAccentColor.
     */
    int defaultColor = -1;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and the track position, kept while
     * permission dialogs or the settings screen are open. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionArg = -1;
    /**
     * Filled from PodcastPreferences in onStart. It is separate from audioService.playerType,
     * which this activity always sets to 3.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TrackInfoLoader loaderTask;
    private SeekBar seekBar;
    private boolean cacheBound;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast is reused by showToast, which replaces its text on each call.
     */
    private Toast toast = null;
    /**
     * Both accent values are overwritten by applyToolbarColor, which onCreate calls.
     */
    private int accentColor = -536870913;
    private int accentColorAlt = -536870913;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Flipped on each blinker tick so the time text alternates between visible and invisible while
     * playback is paused.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh launch; -1 means none. It
     * takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the player service is bound. It syncs the UI, then reconciles this playlist
        // with the service's playlist and performs any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            serviceBound = true;
            // The binder is cast to ServiceBinder and its serviceRef read; the null checks below
            // guard the result.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            syncPlaybackUi();
            
            // If the service is already paused on this playlist when the activity attaches, the
            // time display starts blinking here, because no Paused broadcast may follow.
            if(audioService != null && isPlayingThisPlaylist()) {
                final AudioService.PlaybackState state = audioService.getState();
                if(state == AudioService.PlaybackState.Paused) {
                    if(blinker != null) {
                        blinker.start();
                    }
                }
            }
            
            // An empty service receives our playlist. If the service already holds an equal list
            // (isSameAs), its instance is adopted so that the adapter shows the index and state
            // the service keeps. A different list is left alone.
            if(playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if(p == null || p.size() == 0) { // No current playlist, so give the service ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if(playlist.isSameAs(p)) {
                        playlist = p; // use the service's copy of our playlist
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                // isCurrentPlaylist is taken after any setPlaylist above, so an empty service now
                // counts as playing our list.
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this means stopped, or paused on another list. For
                // example, a service paused on this very playlist gives false and is not
                // restarted.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist;
                // Both autoplay flags are cleared whether or not playback starts, so autoplay is
                // attempted at most once per launch.
                if(autoPlayTrack >= 0) {
                    if(mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    if(mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Registers the cache file names right after connecting. CacheSyncTask and the context
        // menu use audioCacheService directly when it is set and fall back to service intents
        // otherwise.
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheBound = true;
            
            // Specify the cache files
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setCacheFile("Radio183386_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        	// Dropped along with the cache binding.
        	loaderTask = null;
        }
    };

    /**
     * Each tick toggles the time text. The Paused state starts the blinker; every other state
     * stops it and forces the view visible, since a tick may have left it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms only while the service reports
     * playing, so the chain ends on its own after a pause or stop. A position of -1 is shown as
     * "0:00". syncPlaybackUi removes pending posts before posting, which keeps a single chain
     * running.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(timeUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text. For title "Song", artist "A", no album and year "1999", msg
     * is "Song (A, 1999)". A remote item then gets a space and its uri. Without a title, the uri
     * alone is used. A null item gives an empty msg, which stays empty so callers fall back to the
     * app name.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if(item != null) {
            String trackTitle = item.title;
            
            if(trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean bArtists = artist != null && artist.length() > 0;
                boolean bAlbum = album != null && album.length() > 0;
                boolean bYear = year != null && year.length() > 0;
                String s = "";
                // The parenthesis is added only when at least one of artist, album or year is set.
                // For album "B" and year "1999" without an artist, s is " (B, 1999)", giving "Song
                // (B, 1999)".
                if(bArtists || bAlbum || bYear) {
                    s += " (";
                    if(bArtists) {
                        s += artist;
                        if(bAlbum)
                            s += ", " + album;
                        if(bYear)
                            s += ", " + year;
                    } else if(bAlbum) {
                        s += album;
                        if(bYear)
                            s += ", " + year;

                    } else if(bYear) {
                        s += year;
                    }

                    s += ")";
                }
                msg = trackTitle + s;
                if(item.isRemote()) {
                    if(msg.length() > 0)
                        msg += " ";
                    msg += item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    /**
     * Records the pending type and index first, so that onRequestPermissionsResult can finish the
     * job after an asynchronous permission grant. The request code is the type itself (1, 2 or 3),
     * and onRequestPermissionsResult switches on it. When storage is already writable, the
     * ringtone is set at once.
     */
    private void applyRingtoneWithPermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingPermissionArg = itemIndex;
        // Check WRITE_EXTERNAL_STORAGE
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; the permission is requested once the user agrees.

                String msg = getString(R.string.file_save_permission_request);
                // The positive button requests the permission; the negative button, a cancel, or
                // any other button clears the pending values so a later result does nothing.
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio183386.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionArg = -1;
                    }
                });

            } else {
                // We don't need to show a message.  Just request the permission.
                ActivityCompat.requestPermissions(Radio183386.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // Permission already granted. Just continue.
            switch(type) {
            // Type 1, 2 or 3 maps to RingtoneManager's ringtone, notification or alarm type; other
            // values do nothing here.
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // No further interaction necessary, so clear the pending values
            pendingRequestCode = -1; 
            pendingPermissionArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file, passing a maximum age in
     * milliseconds. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long max_age_msecs) {
        Intent msgIntent = new Intent("com.mivorio.dev127586.app330167.Radio183386.PlaylistManager.action.LOAD", null, this, Radio183386_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio183386_playlist.json");
        msgIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_msecs);
        startService(msgIntent);
    }

    /**
     * Receives a lookup result and shows it in dialog 2. The lookup state is cleared at once, so a
     * cancel of the progress dialog finds no task. The Handler was created with the activity, so
     * the posted work runs on its main thread whichever thread calls this.
     */
    void startTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        currentItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Destroys progress dialog 3, so the next showDialog(3) builds it again and
                    // onPrepareDialog starts a new lookup.
                    removeDialog(3);
                    if(info != null && info != StreamInfo.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // When the stream reports a song, the title becomes two lines apart: item
                        // title "Radio X" and song "Tune" give "Radio X\n\nTune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                (item.title + newline + newline + info.getSongTitle()) : item.title;
                        // Builds five lines from the stream status: online or offline, current and
                        // unique listeners, peak, maximum, and bitrate. Each line uses its own
                        // string resource.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for stream results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, which may be
     * different objects. The mode is saved under PLAYLIST_MODE, where getPlaylistMode reads it
     * first. Menu items pass a null message, so no toast appears; the shuffle button passes a
     * message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        if(playlist != null)
            playlist.shuffleMode = playlistMode;
        Playlist p = null;
        if(audioService != null)
            p = audioService.getPlaylist();
        
        if(p != null)
            p.shuffleMode = playlistMode;
        
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service takes the mode through setRepeatMode and the local playlist through its field.
     * The mode is saved under REPEAT_MODE, which PlaylistManagerReceiver reads back whenever a
     * playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(msg)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * Only counts as playing when the service is on this playlist, so another activity's playback
     * shows the play button here. Exactly one of play and pause is visible; buttons are looked up
     * when not yet cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if(playing && isPlayingThisPlaylist())
            playing = true;
        else
            playing = false;
        
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last one recorded in lastBadUrl. A null uri
     * gives false.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl); 
    }

    // the lookup is over: nothing to cancel, and nothing to look up again after a rotation
    void resetTrackInfoState() {
        trackInfoTask = null;
        currentItem = null;
    }

    // the track info dialog opens at its top
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the track info dialog's views from the fields when it is shown
    void refreshTrackInfoView() {
    }
    
    /**
     * Since Android M, WRITE_SETTINGS can only be granted on the system settings screen. After the
     * user agrees, that screen opens for this package with request code 50, and onActivityResult
     * checks the grant and resumes the ringtone flow from the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionArg = itemIndex;
        
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    /**
     * A newColor of -1 means the toolbar theme's text color is used. accentColorAlt comes from the
     * theme's accent, with accentColor as the fallback argument. If the theme attribute is 0 and
     * newColor is -1, accentColor keeps its previous value. Play, pause and stop are tinted with
     * SRC_IN, and the title and time text are colored with accentColor.
     */
    private void applyToolbarColor(int newColor) {
        if(newColor == -1) {
            final int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarThemeAttr != 0) {
                final Context style = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
                accentColor = ThemeUtils.getTextColor(style);
            }
        } else {
            accentColor = newColor;
        }

        accentColorAlt = accentColor;
        final int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            final Context style = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
            accentColorAlt = ThemeUtils.getAccentColor(style, accentColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if(image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if(image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }
        image = (ImageView)findViewById(R.id.stop);
        if(image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in this order: external storage mounted, playlist present, index valid, item not a
     * live stream, and telephony present for the ringtone type. Each failure shows its own toast.
     * On success, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if(audioItem != null) {
                    if(audioItem.type.isStream()) {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager types; every caller here passes one of those.
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent msgIntent = new Intent(this, SetRingtoneService.class);
                    msgIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", audioItem);
                    msgIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    msgIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(msgIntent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
                    
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is set even when the view cannot be found, so the text still survives a state
     * save.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The item is taken from the adapter, not the playlist, so nothing plays before an adapter
     * exists. The service receives the whole playlist and a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        if(adapter != null)
            item = adapter.getItem(trackIndex);
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);
                // A null trackTitleView makes syncPlaybackUi take the service's now-playing text
                // again.
                trackTitleView = null; // So we'll look it up again

                // Binding with the start intent delivers the UI sync through onServiceConnected;
                // an existing binding syncs the UI right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // In both callers the playlist field already refers to newPlaylist. The index hunt below
        // runs only when the service's list does not match that field.
        if(audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.prepare();
                // When the service is on another list that isSameAs does not equate with the new
                // one, the method returns and the service keeps its list.
                if(!current.matches((Object) playlist)) {
                    if(!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if it still points at the item
                    // the service is playing. Otherwise the item is searched in the new list,
                    // first as an item and then by uri. For example, a stale index -1 with the
                    // playing item at position 5 of the new list yields 5.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state, and the service then takes the
                // new list. A service without a playlist gets it directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // ------------------ Inner Classes ------------------ //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored when the service is on a different playlist. Each state updates the
     * seek bar, time, buttons and blinker, and the list rows are refreshed after any state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            final String msgType = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return; // This app is playing a different playlist now
            }
            if("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(msgType)) {
                String stateString = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold one of the enum's constant names.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    // Stopped resets the bar and time and shows the play button. The title is
                    // blanked unless it already holds the no_track text.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and takes the service's now-playing
                    // text as the title.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // syncPlaybackUi restarts the one-second time poll.
                    case Playing:
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);

                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinking time display; the timeUpdater chain ends because
                    // the service no longer reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Rows are redrawn so the adapter can mark the current track's state.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(msgType)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(msgType)) {
                String text = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text is blanked when the
                // service is stopped and the title is not the no_track string, matching the
                // Stopped handling.
                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(msgType)) {
                // Track changes need no handling here
            } else if("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(msgType)) {
                // Service errors are shown in the title line.
                String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if(errorMessage != null) { 
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            final String msgType = intent.getAction();
            if("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(msgType)) {
                
            } else if("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(msgType)) {
                
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * A loaded or expanded list replaces the local playlist, takes the saved repeat and
         * shuffle modes, is synced into the service and shown. PLAYLIST_NOT_LOADED falls back to
         * expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String msgType = intent.getAction();
            if("com.mivorio.dev127586.app330167.Radio183386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(msgType)) {
                boolean updateService = true;
                // Decided before the playlist is replaced. The expression reads a || (b && c): the
                // service is updated only if it exists and either has no list or has one equal to
                // our old list. For example, a service playing another station's list gives false.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                // Repeat mode is the one saved under REPEAT_MODE (OFF when none is saved), while
                // shuffle comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the list over through a static accessor; expandPlaylist and
                // savePlaylist set the same slot.
                Playlist loaded = Radio183386_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded list is written back through the manager's SAVE action.
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // A paused service on this list starts the blinker, as in onServiceConnected.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null)
                            blinker.start();
                    }
                }
            } else if("com.mivorio.dev127586.app330167.Radio183386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(msgType)) {
                expandPlaylist();
            } else if("com.mivorio.dev127586.app330167.Radio183386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(msgType)) {
                boolean updateService = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio183386_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if("com.mivorio.dev127586.app330167.Radio183386.PlaylistManager.broadcast.ERROR".equals(msgType)) {
                String status = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf needs a valid PlaylistStatus name; only ERROR_EXPANDING changes the
                    // UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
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

    /**
     * Reconciles cache records with the files on disk and with the player's state, on the
     * AsyncTask background thread. The result is a Boolean telling whether any record changed;
     * onPostExecute then redraws the rows on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; refreshAdapter does so.
         */
        Radio183386 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
        	boolean modified = false;
            // One copy of each field the main thread replaces or nulls.
            Playlist list = activity.playlist;
            AudioService player = activity.audioService;
            if(list != null && activity.audioCacheService != null) {
                boolean haveCache = true;
                // Network state is read once for the whole pass.
                boolean haveNetwork = NetworkState.isOnline();
                if(player != null) {
                    boolean isCurrentPlaylist = list.isSameAs(player.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used as the
                    // current item.
                    AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    // The count is taken once, and the loop stops early when the task is
                    // cancelled.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if(activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // The cached flag is cleared when its file name is missing or the file
                            // does not exist.
                            if(cacheItem.cached) { // We have a file
                                boolean haveFile = false;
                                if(haveCache) {
                                    if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                        haveFile = true;
                                }
                                if(!haveFile) {
                                    activity.audioCacheService.setCached(uri, false);
                                    modified = true;
                                }
                            } else {
                                // A DOWNLOADED record without the cached flag becomes cached if
                                // its file exists; otherwise it is reset to NONE.
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = false;
                                    if(haveCache) {
                                        if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                            haveFile = true;
                                    }
                                    if(haveFile) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                            // QUEUED records are queued again when the network is up, but only for
                            // downloadable non-stream items. PLAYING or STREAMING marks left on a
                            // track that is not playing now become STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if(haveNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                if(item.isDownloadable() && !item.type.isStream())
                                    activity.audioCacheService.queueDownload(item.uri);
                            } else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if(!isCurrentPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current track takes its state from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped player leaves the record
                        // as it is.
                        if(isCurrentPlaylist && isCurrentTrack) {
                            if(player.isPlaying()) {
                                if(player.isStreaming())
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                modified = true;
                            } else if(player.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else { // audioService == null
                	// Without a player service only the file checks run, and no playback states
                	// are written.
                	int count = list.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        if(activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if(cacheItem.cached) { // We have a file
                                boolean haveFile = false;
                                if(haveCache) {
                                    if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                        haveFile = true;
                                }
                                if(!haveFile) {
                                    activity.audioCacheService.setCached(uri, false);
                                    modified = true;
                                }
                            } else {
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = false;
                                    if(haveCache) {
                                        if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                            haveFile = true;
                                    }
                                    if(haveFile) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if(list != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object results) {
            final Boolean modified = (Boolean)results;
            // Rows are redrawn only for an uncancelled pass that changed something.
            if(!isCancelled() && modified.booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter ad = activity.recycler.getAdapter();
                if(ad != null)
                    ad.notifyDataSetChanged();
            }
        }
    }

    // ------------------ Implementation of PlaylistAdapter.TrackClickListener ------------------ //

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if(position < 0)
            return;
        
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio183386");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id encodes the track position;
        // onContextItemSelected reads both back. Row 6 (track info) needs a non-null item, the
        // ringtone row also needs telephony, and the download rows appear only for non-stream
        // items.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // In onContextItemSelected, group 11 downloads and then plays, group 12 queues a
            // download, group 13 cancels, group 18 sets priority 0, and group 19 deletes.
            if(item != null && !item.type.isStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download);
                menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    // ------------------ Activity lifecycle and callbacks ------------------ //

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio183386_activity_title);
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Code 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsPermission. A grant
        // resumes applyRingtoneWithPermission with the stored type and index; a refusal drops
        // them.
        switch (requestCode) {
            case 50: // WRITE_SETTINGS request
                if(canWriteSettings()) {
                    // Permission granted
                    if(pendingRequestCode != -1 && pendingPermissionArg != -1)
                        applyRingtoneWithPermission(pendingRequestCode, pendingPermissionArg);
                } else {
                    // Permission denied, so clear the pending values
                    pendingRequestCode = -1;
                    pendingPermissionArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view == null)
            return;
        
        int id = view.getId();

        // Play hands the playlist to the service and starts its current index, or 0 without a
        // playlist.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio183386");
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            // While the service plays this list, prev and next go to the service as rewind and
            // skip. Otherwise only the local index moves and the rows are redrawn.
            boolean playing = isPlayingThisPlaylist();
            if(playing) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            } else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            boolean playing = isPlayingThisPlaylist();
            if(playing) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else {
                if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // The toggle reads the saved mode through getPlaylistMode, not the playlist field.
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when no
            // playlist or mode is set.
            final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 and unknown groups
        // go to the superclass.
        final int id = item.getItemId();
        if(id != -1) {
            AudioItem audioItem;
            switch(item.getGroupId()) {
                // Groups 1 to 3 first need WRITE_SETTINGS, then storage access in
                // applyRingtoneWithPermission, and each group must be enabled.
                case 1: // ringtone
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            applyRingtoneWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2: // notification sound
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            applyRingtoneWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            applyRingtoneWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4: // share
                    if(shareEnabled) {
                        Intent sendIntent = null;
                        if(playlist != null) {
                            audioItem = playlist.getItem(id);
                            if(audioItem != null) {
                                String msg = describeItem(audioItem);
                                // describeItem returns "" when the item has neither a title nor a
                                // uri; the app name then fills the share text.
                                if(msg.length() == 0)
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                // Recording currentItem before showDialog(3) matters: onPrepareDialog for id 3
                // reads it to start the lookup.
                case 6: // track info
                    if(playlist != null) {
                        audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            currentItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 12: // download
                    if(playlist != null) {
                        audioItem = playlist.getItem(id);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            if(audioCacheService != null)
                                audioCacheService.queueDownload(audioItem.uri);
                            else {
                                // Without a bound cache service, the download is requested by
                                // intent with AUTOPLAY false.
                                Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                        
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if(playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(id);
                        if(audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                case 15: // play
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio183386");
                    break;
                // Builds a PendingIntent that asks AudioService to play this track of this
                // playlist. It carries a nested PendingIntent that reloads the playlist file, and
                // it is given to the cache service with the download. Each PendingIntent gets a
                // fresh RequestCodes.next() code, because with flags 0 a matching earlier
                // PendingIntent would otherwise be reused with its old extras.
                case 11: // download and play
                    if(playlist != null) {
                        audioItem = playlist.getItem(id);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            final int requestCode = RequestCodes.next();
                            final String trackTitle = audioItem.title;
                            final Playlist playlistRef = playlist;
                            Intent msgIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                            msgIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", id);
                            msgIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                            if(playlistRef != null)
                                msgIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", playlistRef.id);
                            msgIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio183386_PlaylistManager.getActionPrefix());
                            if(trackTitle != null && !trackTitle.isEmpty()) {
                                msgIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio183386_PlaylistManager.createIntent(this, "Radio183386_playlist.json");
                            msgIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode, msgIntent, 0);

                            // A null PendingIntent means the autoplay request could not be built,
                            // so nothing is downloaded.
                            if(pi != null) {
                                if(audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pi);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pi);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio183386");
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 19: // delete
                    if(playlist != null) {
                        audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    if(audioService != null && playlist != null) {
                        boolean changed = false;
                        // Lowering the priority of the track this playlist is playing stops
                        // playback first; any other track only has its priority set to 0.
                        if(isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if(audioCacheService != null)
                                audioCacheService.setPriority(playlist.getUri(id), 0);
                            changed = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if(changed) {
                            RecyclerView.Adapter ad = recycler.getAdapter();
                            if(ad != null)
                                ad.notifyDataSetChanged();
                        }
                    }
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case 16: // pause
                    if(audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    if(audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the views, restores the saved state, decides on autoplay and obtains the playlist.
     * When the manager is idle, an expandable list is loaded through the manager and any other
     * list is built here at once. When the manager is already loading, the activity waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio183386_activity_title);

        // Lazy inflate of the audio controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the inflated controls keep the id from their own layout.
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if(inflatedView == null) // If nothing was inflated,
            	stub.setVisibility(View.GONE); // then hide it
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only adapter contents change.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recycler.setLayoutManager(layoutManager);

        // The default color is read once; the app name lookup for sharing uses it.
        if(defaultColor == -1)
            defaultColor = AppInfo.getAccentColor(this);

        boolean show = false;
        if(savedInstanceState != null) {
            show = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = show;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            currentItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored lookup in progress also counts as a track info dialog to show, which
            // affects the playlist age chosen below.
            if(currentItem != null)
                show = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null) {
            // Only a fresh creation reads AutoPlayTrack, so a rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        if(!Radio183386_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio183386_track_types, R.array.Radio183386_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours. When a track info dialog is being restored, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !show ? 86400000L : 0L);
            } else {
                // A non-expandable list is built in place from the track arrays, with the saved
                // shuffle mode, repeat OFF and this class as owner, and then shown.
                Playlist.PlaylistExpander helper = new Playlist.PlaylistExpander(this);
                helper.name = "Radio183386/" + "radio_playlist_50";
                helper = helper.addTracks(this, R.array.Radio183386_track_files, R.array.Radio183386_track_titles, R.array.Radio183386_track_descriptions, R.array.Radio183386_track_types);
                helper.expandMode = Playlist.ExpandMode.AUTOMATIC;
                helper.shuffleMode = getPlaylistMode();
                helper.repeatMode = Playlist.RepeatMode.OFF;
                helper.ownerClassName = this.getClass().getName();
                playlist = helper.build();
                refreshAdapter();
            }
        } else {
            // During a manager load started earlier, the flags are recomputed only on a fresh
            // creation; a restored bundle already holds them.
            if(savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio183386_track_types, R.array.Radio183386_track_files);
            }
            if(Radio183386_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set the current rotation state
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation stays -1 when no display is returned.
        if(display != null) {
            rotation = display.getRotation();
        }
        
        // -1 selects the toolbar theme's text color.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog and the
        // scroll save; both OK and cancel clear showingTrackInfo. Dialog 3 is the indeterminate
        // progress shown during a lookup.
        switch(id) {
        case 2: // track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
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
        case 3: { // getting track info
            ProgressDialog retVal = new ProgressDialog(this);
            retVal.setMessage(getString(R.string.getting_track_info));
            retVal.setIndeterminate(true);
            retVal.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the running lookup and destroys the
                    // dialog, so the next showDialog(3) rebuilds it.
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        currentItem = null;
                        removeDialog(3);
                    }
                }
            });
            return retVal;
        }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced to show as an action. Refresh is kept only when the list is expandable,
        // and a progress request from before the menu existed is applied now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareVisible) {
            final MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressPending)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled; the service binding itself is released in onStop.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        currentItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expansion, so refreshAdapter can restore it
                // when the expanded list arrives.
                saveScrollState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio183386");
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Build a string that describes what to share, including metadata
                String msg = "";
                // With a track in the service, the share text uses the service's now-playing text
                // plus the uri for remote items. Otherwise it uses the playlist's current item
                // through describeItem, and the app name when both are empty.
                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote()) {
                        if(msg.length() > 0)
                            msg += " ";
                        msg += audioItem.uri;
                    }
                } else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem(); 
                        msg = describeItem(audioItem);
                    }
                }
                if(msg.length() == 0)
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved each time the activity pauses.
        saveScrollState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown with its heading and line when its text is non-empty and hidden
        // otherwise, because the same dialog view is reused for every track.
        if(id == 2) {
            if(showingTrackInfo) {
                if(trackInfoView != null) {
                    // set the dialog title
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(text != null) {
                        // A missing title shows the track_has_no_title string.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else { // Hide the section since the dialog view is reused
                        if(labelView != null)
                            labelView.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(labelView != null)
                            labelView.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(labelView != null)
                            labelView.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(labelView != null)
                            labelView.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Scroll to the cached position if we're restoring
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the dialog's layout. It is
                                // restored only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {scrollView.scrollTo(0, trackInfoScrollY);}
                                });
                            }
                        }
                    } else {
                        if(labelView != null)
                            labelView.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            
        } else if(id == 3) {
            // Starts the lookup for the item chosen through the menu. Streams whose uri equals
            // lastBadUrl skip the network and show basic info. Other streams use StreamStatusTask.
            // Assets are opened from the APK, and remote files use StreamInfoTask.
            if(currentItem != null) {
                final AudioItem item = currentItem;
                if(item.type.isStream()) { // stream
                    // The task is kept in trackInfoTask so that cancelling the progress dialog can
                    // stop it; the listener delivers the result for this item.
                    if(isNewBadUrl(item.uri)) {
                        currentItem = item;
                        Radio183386DownloadListener streamListener = new Radio183386DownloadListener(this, item);
                        StreamStatusTask streamTask = new StreamStatusTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        startTrackInfo(item, StreamInfo.empty());
                    }
                } else { // not a stream
                    currentItem = item;
                    final Radio183386InfoCallback fileListener = new Radio183386InfoCallback(this, item);
                    // Assets are read from the APK through a file descriptor; other files go
                    // through StreamInfoTask with their uri.
                    if(item.isAsset()) {
                        AssetInfoTask fileTask = new AssetInfoTask(fileListener);
                        trackInfoTask = fileTask;
                        try {
                            String path = item.uri;
                            // The playlist folder prefixes the path, e.g. folder "radio" and uri
                            // "a.mp3" give "radio/a.mp3".
                            if(playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);

                            fileTask.execute(new AssetFileDescriptor[] {afd});
                        } catch(IOException ex) {
                            // When the asset cannot be opened, the lookup state is cleared and a
                            // ShowInfoRunnable is posted for the item instead.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            currentItem = null;
                            if(handler != null) {
                                handler.post(new Radio183386ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask remoteTask = new StreamInfoTask(fileListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With nothing to look up, the progress dialog is removed on the next loop pass
                // instead of staying open, with a toast.
                if(handler != null) {
                    handler.post(new Radio183386ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 come from applyRingtoneWithPermission; a grant sets the ringtone for the
        // stored position. The pending values are cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // No further interaction necessary, so clear the pending values
        pendingRequestCode = -1; 
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
        // and a SAVED one reloads the file with a 24-hour maximum age.
        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio183386_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState){
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause clears the flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // currentItem is saved only while a lookup runs, which is how onCreate knows to bring the
        // dialog back.
        super.onSaveInstanceState(outState);
        if(currentItem != null)
            outState.putParcelable("GettingTrackInfo", currentItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the dialog is showing; otherwise the
        // restored value defaults to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Start AudioService asynchronously
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            // The player is bound with a START action and player type 3. onServiceConnected is
            // where playlists are reconciled.
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard; onStop uses the captured binding
            // flag to release it as well.
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // PLAYLIST_SAVED is in the filter but has no branch in the receiver.
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app330167.Radio183386.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio183386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio183386.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio183386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app330167.Radio183386.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // On the first start audioService is still null and this does nothing; the connection
        // callback syncs later.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved when leaving, unless the manager is already saving.
        if(playlistExpandable) {
            if(!Radio183386_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is captured before it is cleared, because the cache binding was started
        // together with the player binding and cacheBound may not be set yet.
        boolean wasBinding = serviceBinding;
        if(serviceBound || serviceBinding) {
            // Detach our existing connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound || wasBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The time updater and the blinker start again from onStart and the service connection.
        if(timeCurrentView != null) {
            timeCurrentView.removeCallbacks(timeUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if(seekBar != null)
            seekBar.removeCallbacks(timeUpdater);
        if(blinker != null)
            blinker.stop();
        // Cached views are dropped so that they are looked up again, and a null trackTitleView
        // makes syncPlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressPending, so a stale refresh spinner is not shown at the next
        // start.
        hideRefreshAction();
    }
    
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // A vibrant color of -1 leaves the controls' background alone. The muted color goes to
        // applyToolbarColor, where -1 selects the theme's text color.
        if(vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(mainLayout != null) {
                mainLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(mutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ------------------ Helpers ------------------ //

    private void refreshAdapter() {
        // The adapter is created once, with the activity as both listeners, and later only
        // receives new playlists.
        if(recycler == null)
            return;
        if(recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio183386));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScroll();

        // A running sync task is cancelled before a new one starts on the new list, so only one
        // task writes cache states.
        if(cacheTask != null) cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
        
        // Autoplay runs only when both the playlist and the service are present; otherwise the
        // flags wait for onServiceConnected. For example, a fresh launch with AutoPlayTrack 2 and
        // a stopped service plays track 2 and clears autoPlayTrack.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; 
            } else if(autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                // With neither an index nor a pending request, autoPlayPending is already false,
                // so the method returns.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // The named preferences file holds PLAYLIST_MODE and REPEAT_MODE. The scroll helpers
        // instead use getPreferences, which is private to this activity.
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The order is: saved preference first, then the playlist's mode, then the service's mode,
        // and SEQUENTIAL when there is none. A saved value must be a ShuffleMode name.
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if(savedMode != null)
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        if(playlistMode == null) {
            if(playlist != null)
                playlistMode = playlist.shuffleMode;
            else if(audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void restoreScroll() {
        // Scrolls to the saved first visible row, 0 when none is saved.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if(sp != null) {
            int firstVisibleItem = sp.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void saveScrollState() {
        if(layoutManager != null) {
            // -1 means no row is fully visible, and 0 is stored instead. The player state and
            // current index are stored alongside.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == -1)
                firstVisibleItem = 0;
            
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if(sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if(edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if(playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a list equal to ours, even when it is stopped or paused;
        // only playlist identity is tested.
        if(audioService == null || playlist == null)
            return false;
        Playlist p = audioService.getPlaylist();
        return playlist.isSameAs(p);
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty list built from this activity's name and modes, then
        // asks it to expand the track arrays and save afterwards. The reply is PLAYLIST_EXPANDED
        // or ERROR.
        Intent msgIntent = new Intent("com.mivorio.dev127586.app330167.Radio183386.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio183386_PlaylistManager.class);

        Playlist.PlaylistExpander helper = new Playlist.PlaylistExpander(this);
        helper.name = "Radio183386/" + "radio_playlist_50";
        helper.expandMode = Playlist.ExpandMode.AUTOMATIC;
        helper.shuffleMode = getPlaylistMode();
        helper.repeatMode = Playlist.RepeatMode.OFF;
        helper.ownerClassName = getClass().getName();
        Radio183386_PlaylistManager.setCurrentPlaylist(helper.build());

        msgIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183386_track_files);
        msgIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183386_track_titles);
        msgIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183386_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183386_track_types);

        msgIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio183386_playlist.json");
        msgIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        // Spins the refresh action, or records the request when the menu is not yet built.
        showRefreshAction();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameRId;
        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            nameRId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameRId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameRId = R.string.alarm_sound;
            break;
        default:
            // Only the three RingtoneManager types are named; any other value throws.
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(nameRId);
    }

    private void savePlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev127586.app330167.Radio183386.PlaylistManager.action.SAVE", null, this, Radio183386_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio183386_playlist.json");
        // The manager saves whatever playlist it holds, so ours is handed over before the SAVE
        // action starts.
        Radio183386_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    private boolean canWriteSettings() {
        // Check WRITE_SETTINGS
        boolean canWriteSettings;
        // Before Android M, WRITE_SETTINGS is granted at install, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null) {
            // PHONE_TYPE_NONE means the device has no phone radio; a missing TelephonyManager
            // counts as having telephony.
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        if(refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
        // startProgressPending is true only when the item is not yet there, so onCreateOptionsMenu
        // can repeat the call.
        startProgressPending = refreshItem == null;
    }

    private void hideRefreshAction() {
        if(refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressPending = false;
    }

    private void syncPlaybackUi() {
    	// Updates only when the service plays this playlist. The title is reloaded only when
    	// trackTitleView is null, as after playTrack or onStop. The time poll restarts while
    	// playing, and the buttons follow the playing state.
    	if(audioService != null) {
            boolean playing = isPlayingThisPlaylist();
            if(playing) {
	            if(audioService.hasTrack()) {
	                if(trackTitleView == null)
	                    setTrackTitle(audioService.getNowPlayingText());
	
	                int position = audioService.getPosition();
	                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
	                if(audioService.isPlaying()) {
	                    if(timeCurrentView != null) {
	                        // Removing pending posts first keeps a single one-second chain
	                        // running.
	                        timeCurrentView.removeCallbacks(timeUpdater);
	                        timeCurrentView.postDelayed(timeUpdater, 1000);
	                    }
	                }
	            } else {
	                setTimeText("0:00");
	            }
	            updatePlayPauseButtons(audioService.isPlaying());
            }
    	}
    }

}
