/*
 * Shows one audio playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService, while a bound AudioCacheService handles downloads and cache records. onStart
 * binds both services and registers local receivers for playback, ringtone and playlist-manager
 * broadcasts. onStop saves, unbinds and unregisters, and audioService stays set until onDestroy.
 * An expandable playlist is loaded or built by Radio68501_PlaylistManager, which exchanges lists
 * through its static current playlist and answers with broadcasts that replace the playlist field
 * and hand it to the service. A context menu adds ringtone, share and download actions, and
 * dialogs 3 and 2 first fetch and then show track details.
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
import android.content.res.AssetManager;
import android.graphics.Color;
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
 * Acts as its own click listener for the play, pause and stop buttons wired in onCreate. It is
 * also the adapter's listener for track taps and per-row context menus, so user input lands in
 * onClick, onTrackClick and onCreateTrackContextMenu.
 */
public class Radio68501 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // Data
    private AudioService audioService;
    /**
     * True from onServiceConnected until either onServiceDisconnected or onStop. playTrack binds
     * again when it is false, and onStop reads it to decide whether to unbind.
     */
    private boolean serviceBound;
    private boolean retainedInstance;

    // Media player controls
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;

    private MenuItem refreshMenuItem;
    /**
     * Saved as StartProgressWhenActionReady, so a refresh started before a rotation shows its
     * progress again once the new menu exists.
     */
    private boolean refreshInProgress;  //! Flag to start when it's able to
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable,
     * so a list built straight from resources has no refresh action.
     */
    private boolean refreshNeeded;

    /**
     * The running track-info lookup, cancelled from the progress dialog or in onDestroy.
     * showTrackInfo and resetTrackInfo set it back to null when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Item whose details dialog 3 is fetching. It is saved as GettingTrackInfo so onPrepareDialog
     * can restart the lookup after recreation. A non-null value on create makes the playlist load
     * pass an age of 0.
     */
    AudioItem pendingItem;
    private String statusText;
    /**
     * -1 until onCreate fills it from AppInfo.getAccentColor. The value is later passed to
     * AppInfo.getAppName for the share fallback text.
     */
    int themeIndex = -1;
    private boolean playlistExpandable;

    private static boolean enabled = true;
    /**
     * True from showTrackInfo until the details dialog is closed by OK or cancel.
     * onSaveInstanceState keeps it together with the dialog's scroll position.
     */
    boolean showingTrackInfo;
    /**
     * Both hold -1 when no ringtone request is pending. They carry the menu group (1, 2 or 3) and
     * the row across the permission prompts and the system settings screen. They are reset when a
     * prompt is declined, cancelled or answered.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Text for the details dialog. showTrackInfo writes it, onPrepareDialog reads it for dialog 2,
     * and the saved state keeps it so a reopened dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details dialog. It is captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private PlayerType streamingMode = PlayerType.STREAM;
    private Toast toast = null;  //!< Any toast shown; prevent creating a new one if already present
    private int toolbarSwatchColor;
    /**
     * Overwritten by applyToolbarColors, which onCreate calls once the views exist. secondaryColor
     * starts equal to it and may then take the theme accent.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private boolean bindRequested = false;  //!< true once binding to the service has been requested, so it's not done again
    /**
     * volatile so a write made off the main thread is seen by hasNewTrackInfoUrl. It is saved
     * under the key LastBad7Html and restored in onCreate.
     */
    volatile String lastBadUrl;
    /**
     * These four flags decide which context-menu entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting. The ringtone entry also needs
     * hasPhoneService.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean cacheBound;
    /**
     * The list shown on screen. It is replaced on each load or expand broadcast. In
     * onServiceConnected it is replaced by the service's own instance when both are the same list,
     * so both then change together.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingLoader;
    /**
     * Besides caching the view, a null here tells updatePlaybackState to rewrite the title from
     * the service. playTrack and onStop clear it for that reason.
     */
    private TextView trackTitleView;
    private boolean autoPlayPending;  //!< Wait for service to be bound
    private int autoPlayTrack = -1;  //!< Wait for service to be bound
    private int lastRotation = -1;

    /**
     * Each run of this runnable shows or hides the time text and flips blinkOn, so the elapsed
     * time flashes. The blinker is started when playback is paused. Wherever it is stopped the
     * view is forced visible, because it may have stopped while hidden.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Built on the thread that creates the activity, so posted runnables run on the main thread.
     * showTrackInfo and onPrepareDialog use it to reach dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    private View trackInfoView;
    /**
     * Refreshes the seek bar and time text from the service's position once a second. It reposts
     * itself only while the service reports playing, so the loop ends on pause or stop. A position
     * of -1 means none is known and shows as 0:00. It posts through the seek bar when one is held,
     * otherwise through the time view, and onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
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
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Maps a RingtoneManager type to the label used in error messages. Any other value, such as
     * the menu groups 1 to 3, throws IllegalArgumentException, so callers must convert a group to
     * a type first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68501_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lowercases the category, giving "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A private preferences file opened by name, holding PLAYLIST_MODE and REPEAT_MODE. List
     * position and player state go instead to getPreferences, which is private to this activity
     * class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Without one, the mode comes from the activity's playlist, then
     * from the service, and finally defaults to SEQUENTIAL. valueOf throws
     * IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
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

    /**
     * Scrolls to the index written by saveListPosition, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible, plus the
     * playlist's player state and current index. commit writes before returning, so the value is
     * on disk when refreshPlaylistView reads it back after a reload or expand.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == RecyclerView.NO_POSITION) {
                topItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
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
     * Expanding the refresh item's action view shows the progress indicator. When the menu has not
     * been created yet, the request is parked in refreshInProgress and onCreateOptionsMenu replays
     * it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            refreshInProgress = false;
        } else {
            refreshInProgress = true;  //! Wait until we're able to do something
        }
    }

    /**
     * Clears refreshInProgress even when there is no menu item, so a stop that arrives first
     * cancels a parked start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * True only while a service instance is held and it plays a list that isSameAs this one. The
     * playback receiver and the button logic use it, so playback of another list does not change
     * this screen.
     */
    private boolean hasActivePlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Pulls the title, elapsed time and play or pause state from the service, and does nothing
     * unless the service plays this list. The title is written only when trackTitleView is null,
     * which is the case after playTrack or onStop cleared it.
     */
    private void updatePlaybackState() {
        if (audioService != null && hasActivePlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the one-second progress loop only while playing. A loop already running is
                // replaced, not doubled.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows one of the two buttons: pause while this list is playing, play otherwise. Passing true
     * still shows play when the service is on another list, because displayPause is ANDed with
     * hasActivePlaylist. The buttons are looked up lazily, so this works before onCreate has
     * cached them.
     */
    private void updatePlayPauseButtons(boolean displayPause) {
        displayPause = displayPause && hasActivePlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up on first use and drops the text if the layout has no such view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is kept even when the view is absent, so onSaveInstanceState and the Stopped
     * handling still see the last title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Writes the mode into the activity's list and into the service's list, which may be a
     * separate object. It then persists the mode under PLAYLIST_MODE so getPlaylistMode and later
     * loads pick it up. A null or empty message changes the mode silently, as the options menu
     * does; the shuffle indicator passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String messageWhenChanged) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (messageWhenChanged != null && messageWhenChanged.length() > 0) {
            showToast(messageWhenChanged);
        }
    }

    /**
     * The service gets the mode through its setter and the activity's list gets it directly.
     * REPEAT_MODE is what PlaylistManagerReceiver applies to a freshly loaded list. Like
     * setShuffleMode, this shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageWhenChanged) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (messageWhenChanged != null && messageWhenChanged.length() > 0) {
            showToast(messageWhenChanged);
        }
    }

    /**
     * Treats an absent TelephonyManager as having phone service. Only a phone type of
     * PHONE_TYPE_NONE gives false, which hides the ringtone entry and blocks that action.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Cached files and ringtones need external storage in the MEDIA_MOUNTED state; read-only or
     * removed storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise it checks
     * whether the cache service's path for the name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * ringtoneType here is a menu group: 1 for ringtone, 2 for notification, 3 for alarm. It
     * doubles as the permission request code so onRequestPermissionsResult can tell which kind was
     * asked for. The pending fields are set first because the answers arrive later in other
     * callbacks.
     */
    private void checkStoragePermissionThenSet(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a confirmation dialog comes first, and only OK leads to the
            // system prompt. Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio68501.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is already held, so the group is turned into a RingtoneManager type here;
            // for example group 2 becomes TYPE_NOTIFICATION. The pending fields are cleared
            // because no callback will come. A group outside 1 to 3 does nothing.
            switch (ringtoneType) {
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

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only M and later need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * OK opens the system screen for this package's write-settings permission with request code
     * 50. onActivityResult then rechecks and, if granted, continues to the storage step with the
     * stored group and row.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Dismissing
     * the dialog without a button goes to cancelListener instead.
     */
    private void showChoiceDialog(String text, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid row, not a live stream, and phone
     * service when a ringtone is asked for. Each failure shows a long toast naming the problem.
     * When all checks pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        boolean hasMedia = isExternalStorageMounted();
        if (hasMedia) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String errorString = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast t = Toast.makeText(this, errorString, Toast.LENGTH_LONG);
                        t.show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String errorString = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast t = Toast.makeText(this, errorString, Toast.LENGTH_LONG);
                        t.show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    String errorString = getString(R.string.error_could_not_get_selected_item);
                    Toast t = Toast.makeText(this, errorString, Toast.LENGTH_LONG);
                    t.show();
                }
            } else {
                String errorString = getString(R.string.error_no_playlist);
                Toast t = Toast.makeText(this, errorString, Toast.LENGTH_LONG);
                t.show();
            }
        } else {
            String errorString = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast t = Toast.makeText(this, errorString, Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * Asks Radio68501_PlaylistManager to read the saved JSON list, passing maxAge as its
     * MAX_AGE_MILLISECS extra. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes PlaylistManagerReceiver expand from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent getPlaylistIntent = new Intent("com.mivorio.dev127586.app330167.Radio68501.PlaylistManager.action.LOAD", null, this, Radio68501_PlaylistManager.class);
        getPlaylistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio68501_playlist.json");
        getPlaylistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(getPlaylistIntent);
    }

    /**
     * The seed playlist, carrying name, modes and owner class, is handed over through the
     * manager's static setCurrentPlaylist before the service starts, so it must be set first. The
     * intent names the four resource arrays the tracks come from and asks the manager to save
     * after expanding. The animation started here stops on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev127586.app330167.Radio68501.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68501_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio68501/radio_playlist_11";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio68501_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandPlaylistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68501_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68501_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68501_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68501_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio68501_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        startRefreshAnimation();
    }

    /**
     * Like expandPlaylist, this publishes the list through the static slot before starting the
     * service, so the manager saves this activity's current list.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev127586.app330167.Radio68501.PlaylistManager.action.SAVE", null, this, Radio68501_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio68501_playlist.json");
        Radio68501_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * The adapter is created once and afterwards only given the new list; the saved position is
     * then reapplied. A new CacheSyncTask replaces any running one, so only the latest list is
     * reconciled. Finally, a pending autoplay is consumed if a service instance is held; otherwise
     * onServiceConnected consumes it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68501);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();

        if (playlist != null && audioService != null) {
            // autoPlayTrack, set from the launch intent, takes priority over the plain autoplay,
            // which plays row 0. Either one starts only when the service is stopped, or is paused
            // on a different list; a playing service is left alone. Example: launched with
            // AutoPlayTrack 4 while the service is stopped, track 4 plays and both flags clear.
            if (autoPlayTrack >= 0) {
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !active) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !active) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current
     * track and player state when it is playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // This first test compares the service list with the field playlist, not with
                // newPlaylist. When they do not match and the service holds some other list, the
                // method returns and the service keeps its list. When the service holds the same
                // list, its current track is carried over as below.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if its item equals the service's
                    // current item. Otherwise the new list is searched by item and then by uri.
                    // Example: if the service plays item B while its list has A at its current
                    // index, the index becomes B's position in the new list. A result of -1 leaves
                    // the new list's index untouched.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, and the service then plays from
                // it with player type 3.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles cache records with the disk and with what the service plays, off the main thread,
     * and redraws the list when anything changed. The caller must set activity before execute.
     * refreshPlaylistView and onStop cancel a running pass, and the loops check isCancelled
     * between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio68501 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean isDirty) {
            // A cancelled pass does not redraw, even if it changed records before stopping.
            if (!isCancelled() && isDirty) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dirty = false;
            // Read once: the main thread replaces playlist on a load and nulls audioService in
            // onDestroy.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (playlist != null && activity.cacheService != null) {
                boolean canUseCache = isExternalStorageMounted();
                boolean canDownload = NetworkState.isOnline();

                if (audioService != null) {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    // When this list is not the one playing, currentAudioItem is the empty item.
                    // No row then counts as current, so every PLAYING or STREAMING row below is
                    // reset.
                    AudioItem currentAudioItem = active ? audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = playlist.size();
                    for (int i = 0; i < numItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean thisIsCurrent = audioItem.isSameAs(currentAudioItem);
                            // A cached entry whose file is gone, or whose storage is unmounted,
                            // loses its cached mark. A DOWNLOADED entry not yet marked becomes
                            // cached when its file exists and goes back to NONE otherwise. Either
                            // change makes the pass dirty.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean canUse = canUseCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (!canUse) {
                                        activity.cacheService.setCached(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canUse = canUseCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (canUse) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued remote, non-live items are queued again, but only while
                                // online. A row still marked PLAYING or STREAMING that is not the
                                // service's current item of this list is set to STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!active || !thisIsCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise because
                            // of the continue. This sets dirty on every pass while the service
                            // plays or pauses this list, so such a pass ends with a redraw unless
                            // cancelled.
                            if (active && thisIsCurrent) {
                                AudioCacheService cacheService = activity.cacheService;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    newState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setState(uri, newState);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the disk checks run, and playback states are
                    // left as they are.
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean canUse = canUseCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (!canUse) {
                                        activity.cacheService.setCached(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canUse = canUseCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (canUse) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return dirty;
        }
    }

    /**
     * Parent activity classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A white swatch is ignored, so the controls keep their layout background. Any other colour is
     * remembered and painted behind music_controls. Text and icon tinting runs in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int textColor) {
        if (backgroundColor != Color.WHITE) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With white text, the real colour comes from the toolbar_theme attribute if the theme defines
     * one; otherwise the previous accentColor stays. The secondary colour defaults to the accent
     * and is replaced by the theme's accent when available. Play, pause and stop icons are tinted
     * with SRC_IN, so only their shape takes the colour.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = textColor;
        }
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and
     * saved state is restored before the autoplay flags and the playlist choice read it. Toolbar
     * colours are applied last, once every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68501_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // NO_ID keeps the id that the radio_controls root has in its own layout, instead of
            // giving it the stub's id.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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

        // The audio_main layout is expected to supply R.id.recycler, which later code uses
        // directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getAccentColor(this);
        }

        // Restores the dialog, title and refresh state written by onSaveInstanceState under the
        // same keys. Absent booleans read as false and absent strings as null.
        if (savedInstanceState != null) {
            String key = "ShowingTrackInfo";
            showingTrackInfo = savedInstanceState.getBoolean(key);
            String key2 = "LastBad7Html";
            lastBadUrl = savedInstanceState.getString(key2);

            String key3 = "GettingTrackInfo";
            pendingItem = savedInstanceState.getParcelable(key3);

            String key4 = "TrackInfoTitle";
            trackInfoTitle = savedInstanceState.getString(key4);
            String key5 = "TrackInfoAlbum";
            trackInfoAlbum = savedInstanceState.getString(key5);
            String key6 = "TrackInfoArtist";
            trackInfoArtist = savedInstanceState.getString(key6);
            String key7 = "TrackInfoYear";
            trackInfoYear = savedInstanceState.getString(key7);
            String key8 = "TrackInfoShoutcast";
            trackInfoShoutcast = savedInstanceState.getString(key8);
            String key9 = "TrackInfoDescription";
            trackInfoDescription = savedInstanceState.getString(key9);
            String key10 = "TrackInfoScrollY";
            trackInfoScrollY = savedInstanceState.getInt(key10, 0);

            String key13 = "StatusText";
            statusText = savedInstanceState.getString(key13);
            // The title is shown at once, so the bar has text before the service binds.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            String key11 = "StartProgressWhenActionReady";
            refreshInProgress = savedInstanceState.getBoolean(key11);
            String key12 = "NeedRefreshAction";
            refreshNeeded = savedInstanceState.getBoolean(key12);
            String key14 = "PlaylistIsExpandable";
            playlistExpandable = savedInstanceState.getBoolean(key14);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            String key = "AutoPlayTrack";
            // A recreated activity has already handled the launch's track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra(key, -1);
            }

            String AutoPlayTrack = "fromNotification";
            fromNotification = intent.getBooleanExtra(AutoPlayTrack, false);
        }
        // Plain autoplay happens only on a fresh launch that did not come from the notification;
        // opening from the notification or recreating leaves playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded from its saved copy. A fixed list
        // is built here from the four resource arrays and shown at once without the manager. When
        // the manager is already busy, its broadcast will deliver the list, so nothing is
        // requested.
        if (!Radio68501_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68501_track_types, R.array.Radio68501_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAge = 1000 * 60 * 60 * 24;  // 24 hours

                // A restored details dialog or lookup passes 0 instead of the 24-hour limit.
                if (showingTrackInfo || pendingItem != null) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio68501/radio_playlist_11";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Radio68501_track_files, R.array.Radio68501_track_titles, R.array.Radio68501_track_descriptions, R.array.Radio68501_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // A recreated activity keeps the saved expandable and refresh flags, while a fresh one
            // recomputes them from the resource arrays. An expansion already running gets its
            // progress indicator back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68501_track_types, R.array.Radio68501_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio68501_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            int displayRotation = display.getRotation();
            lastRotation = displayRotation;
        }

        // White stands for no swatch yet, so the theme's text colour is used until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any details lookup and forgets its item. audioService is cleared only here, so it
     * survives onStop and lets onStart refresh the controls at once.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is forced into the bar with its icon, or removed when shareVisible is false.
     * The refresh item is kept only when refreshNeeded, and it is remembered so
     * startRefreshAnimation can expand it; a refresh requested earlier is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * One Toast is created lazily and reused, so repeated taps replace the text of the visible
     * toast instead of queuing new ones. Empty text is ignored.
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
     * The shuffle items leave handled false, so after the mode changes the event still goes to the
     * superclass. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // The scroll position is saved before expanding, so refreshPlaylistView can restore it
            // when the expanded list arrives.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio68501");
                break;
            // This item only reports that there is no current track; the list does not scroll.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The text prefers the service's now-playing title when it has a track, skipping the
            // no_track placeholder, followed by the item's uri if it is remote. Otherwise the
            // activity's current item is formatted, and with neither the app name is used.
            // Example: title Song and a remote uri give listening_to around Song, then a space and
            // the uri.
            case R.id.share:
                handled = true;
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // formatNowPlaying already wraps the text in listening_to, or returns empty so
                    // the app-name fallback below applies.
                    AudioItem item1 = playlist.getCurrentItem();
                    msg = formatNowPlaying(item1);
                }

                if (msg.length() == 0) {
                    String radio = AppInfo.getAppName(this, themeIndex);
                    msg = getString(R.string.listening_to, radio);
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sharingIntent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // Stop is sent with the service's own stop action and class, like the stop
                    // button.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed by a space
     * and the uri when it is a web uri. An empty title yields just the uri. A non-empty text is
     * wrapped in listening_to; with neither it is empty, so that callers fall back to the app name.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {  // Only have year
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                text = "";
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * The buttons act only when a service instance is held, except prev and next, which move the
     * local cursor while another list is playing. The shuffle and repeat indicators cycle the
     * modes and announce them with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this list to the service and then starts at the list's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    {
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
                    }
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio",
                            "Play",
                            "Radio68501");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When this list is playing, the service moves to the previous track. Otherwise
                // only the local cursor moves and the rows redraw, so the next Play starts there.
                if (hasActivePlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorString = getString(R.string.error_no_playlist);
                    Toast t = Toast.makeText(this, errorString, Toast.LENGTH_LONG);
                    t.show();
                }
            } else if (id == R.id.next) {
                if (hasActivePlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorString = getString(R.string.error_no_playlist);
                    Toast t = Toast.makeText(this, errorString, Toast.LENGTH_LONG);
                    t.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, including null, switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {  // Probably SHUFFLE, but cycle back in any case
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; no playlist
                // or no mode counts as OFF. Example: ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * @param id Track index
     */
    private void playTrack(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }

        // The row's item is read through the adapter, so nothing plays before refreshPlaylistView
        // has attached one, although the list's index was already set. The service gets this list,
        // has autoplay turned off and receives a PLAY intent for the row.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = ((PlaylistAdapter) adapter).getItem(id);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent in = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                in.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", id);
                startService(in);

                // Clearing the cached title view makes updatePlaybackState write the new track's
                // title. When the service is not bound yet, binding with the same intent leads to
                // that update from onServiceConnected.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(in, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackState();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68501");
    }

    /**
     * Each entry's group id names the action and its item id carries the row, which
     * onContextItemSelected reads back. Ringtone, notification and alarm use groups 1 to 3,
     * matching the ringtone request codes; share is 4 and details is 6. The download entries 11,
     * 12, 13, 18 and 19 appear only for items whose type is not a stream.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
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
            if (audioItem != null && !audioItem.type.isStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download);
                menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Item id -1 goes to the superclass. Otherwise the group id picks the action and the item id
     * is the playlist row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Details: the item is kept in pendingItem and progress dialog 3 is shown; its
        // onPrepareDialog starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Ringtone groups first need the write-settings permission on API 23 and later, then
            // the storage permission. Each step resumes the next from its own callback.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Sharing a row uses formatNowPlaying and falls back to the app name. When there is no
            // playlist or no item, an error toast appears and nothing is sent.
            case 4:
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String msg = formatNowPlaying(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            // Download, then play: a PendingIntent will start AudioService on this row with player
            // type 3, the playlist id, the manager's action prefix, the title, and a second
            // PendingIntent that reloads the saved list. Each takes a fresh RequestCodes value, so
            // an earlier PendingIntent with other extras is not returned instead. A bound cache
            // service is called directly; otherwise a DOWNLOAD intent carries the same autoplay
            // intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio68501_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio68501_PlaylistManager.createLoadIntent(this, "Radio68501_playlist.json");
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio68501");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queue download: the same item checks as group 11 but without autoplay. A bound cache
            // service queues the uri directly; otherwise a DOWNLOAD intent is sent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancel acts only with a bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Plays the row as a tap would and logs the same analytics event.
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio68501");
                break;
            // Pause, and stop below, act only when this list is the service's and the row is its
            // current track. Autoplay is turned off first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the row's cache priority to 0. If that row is playing from this list,
            // playback is first stopped directly on the service. A change redraws the rows.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes to the bound cache service, or to a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * On connect, the controls are refreshed and the blinker starts if the service is paused. The
     * two playlists are then reconciled: a non-empty service list that is the same list replaces
     * the activity's instance, so both share one object, while an empty or absent service list
     * receives this list. A pending autoplay from the launch is consumed last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackState();

            if (audioService != null && hasActivePlaylist()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // The pending autoplay runs with the stopped/paused checks that
                // refreshPlaylistView applies. autoPlayTrack takes precedence over
                // autoPlayPending.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: the service is paused on another list and autoPlayTrack is 2, so this
                // list takes over at row 2. Whether or not it plays, the track request is consumed
                // here.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag changes; audioService keeps the last instance until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Right after binding, the cache service is given the index file audio_cache.dat and this
     * screen's cache file Radio68501_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setIndexFile("audio_cache.dat");
            cacheService.setCacheFile("Radio68501_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainedInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the background, an expandable list follows the manager's last status.
     * EXPANDED starts another expansion, and SAVED reloads with the 86,400,000 ms (24 hour) limit;
     * other statuses request nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio68501_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Provide values for the dialog before it is displayed
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 shows the stored details. Every optional field hides its heading, divider and
        // text when empty, so an item with only a title shows a single section.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        final String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the newly set text has
                                // been laid out; scrollTo clamps to the content's size at the
                                // moment it is called.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. Live streams go to StreamStatusTask,
            // assets to AssetInfoTask with an opened file descriptor, and everything else to
            // StreamInfoTask with the uri. Each task is kept in pendingTask, so the dialog's
            // cancel can stop it.
            AudioItem pendingItem2 = pendingItem;
            if (pendingItem2 != null) {
                if (pendingItem2.type.isLiveStream()) {
                    final String uri = pendingItem2.uri;
                    // A live stream whose uri matches lastBadUrl is not fetched again; the dialog
                    // opens with empty stream info instead.
                    if (hasNewTrackInfoUrl(uri)) {

                        pendingItem = pendingItem2;		// To persist rotate of the dialog
                        final AudioItem finalPendingItem = pendingItem2;  // To use from the StreamStatusTask instance

                        // The helper keeps the URL of a stream that failed, so it isn't asked again.
                        StreamStatusTask.DownloadListener listener = new Radio68501StreamListener(this, finalPendingItem);

                        final StreamStatusTask task = new StreamStatusTask(listener);
                        pendingTask = task;
                        task.execute(pendingItem2.uri);
                    } else {
                        // No use retrying a recent failure
                        showTrackInfo(pendingItem2, StreamInfo.empty());
                    }
                } else {
                    pendingItem = pendingItem2;		// To persist rotate of the dialog
                    final AudioItem finalPendingItem = pendingItem2;  // To use from the task listener

                    // The tags of a file or asset go to the dialog through the helper.
                    InfoCallback listener = new Radio68501InfoListener(this, finalPendingItem);

                    if (pendingItem2.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String file = pendingItem2.uri;
                            // Assets sit under the playlist's folder when one is set; for example
                            // folder music and uri a.mp3 open music/a.mp3.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                file = audioFolder + "/" + file;
                            }
                            AssetManager assets = getAssets();
                            AssetFileDescriptor fd = assets.openFd(file);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(finalPendingItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(pendingItem2.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog removes itself on a later turn of
                // the main thread.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 3 is an indeterminate progress spinner. When a lookup is running, cancelling it stops
     * the lookup and removes the dialog, so the next showDialog(3) builds a fresh one. Dialog 2
     * inflates the details view and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; both of its exits clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;

        if (id == 3) {
            ProgressDialog progressDialog = null;

            {
                progressDialog = new ProgressDialog(this);
            }

            progressDialog.setMessage(getString(R.string.getting_track_info));

            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });

            d = progressDialog;
        } else if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            Dialog trackInfoDialog = new AlertDialog.Builder(this).setCancelable(true)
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
            d = trackInfoDialog;
        } else {
            d = super.onCreateDialog(id);
        }
        return d;
    }

    /**
     * Update current status while the activity is open.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            String action = intent.getAction();

            // Broadcasts that arrive while the service plays some other list are ignored entirely,
            // including errors.
            if (!hasActivePlaylist()) {
                return;
            }

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, since valueOf throws for
                // anything else. Preparing and Playing show pause and a steady time; Paused shows
                // play and starts blinking. Stopped resets the time and bar and blanks the title
                // unless it already reads no_track.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // Playing goes through updatePlaybackState, which restarts the one-second
                        // progress loop.
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // After any state change the rows redraw, so the playing row's look follows the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder. When the service is stopped, the
                // title is blanked instead, unless no_track is already shown.
                String displayText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    displayText = "";
                }
                setTrackTitle(displayText);
            } else if (!"com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED fails the first test and so does nothing; only ERROR shows its
                // message as the title.
                String message = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the activity's
     * list, apply the saved repeat and shuffle modes, sync the list into the service and redraw.
     * PLAYLIST_NOT_LOADED starts an expansion from resources. An ERROR with status ERROR_EXPANDING
     * stops the refresh animation, and PLAYLIST_SAVED causes no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev127586.app330167.Radio68501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list, or
                // holds the same list as the old one. In that case the new list is handed over
                // unconditionally below, even where syncServicePlaylist kept the service's own.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist gets the saved repeat mode and the shuffle mode from
                // getPlaylistMode, whatever was saved with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio68501_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is saved back with the preference modes now applied to it.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Restores the time, title and buttons for the new list, and the pause blink
                    // if the service is paused.
                    updatePlaybackState();

                    if (audioService != null && hasActivePlaylist()) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app330167.Radio68501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev127586.app330167.Radio68501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but not saved here, since expandPlaylist asked the manager
                // to save after expanding. The refresh animation stops whether or not a list came
                // back.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio68501_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if (!"com.mivorio.dev127586.app330167.Radio68501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev127586.app330167.Radio68501.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the STATUS extra names no PlaylistStatus constant. Statuses
                // other than ERROR_EXPANDING are ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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
     * The request code is the ringtone group from checkStoragePermissionThenSet, so 1, 2 and 3 map
     * to ringtone, notification and alarm. An empty result array means the prompt was interrupted,
     * and nothing is set. The pending fields are cleared on every path, including other request
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request code 50 returns from the system write-settings screen, and the decision comes from
     * canWriteSettings rather than from resultCode. When the permission is granted and a request
     * is pending, the flow continues to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            } else {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    checkStoragePermissionThenSet(pendingRingtoneType, pendingItemIndex);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * bindRequested keeps repeated onStart calls from binding twice before the first connection,
     * and both services are bound together under that one flag. Receivers are created and
     * registered only when absent; onStop unregisters and nulls them, so each start registers
     * once.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.Radio68501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio68501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio68501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio68501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio68501.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService survives onStop, so the controls can refresh before the new connection
        // callback arrives.
        updatePlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved when the screen stops, unless the manager is already saving
        // or expanding.
        if (playlistExpandable) {
            if (!Radio68501_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again. A bind still pending, or
        // one whose service disconnected, is released too.
        boolean wasRequested = bindRequested;
        if (serviceBound || wasRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || wasRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The time updates and the blinking stop with the screen; onStart and the service
        // connection start them again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The cached views are dropped, so the next start looks them up again and rewrites the
        // title.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshInProgress, so a refresh parked while waiting for the menu is
        // dropped.
        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The keys match those read in onCreate. The dialog scroll is captured only while the details
     * dialog is showing; otherwise no scroll value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        String key2 = "LastBad7Html";
        savedInstanceState.putString(key2, lastBadUrl);
        String key1 = "ShowingTrackInfo";
        savedInstanceState.putBoolean(key1, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Clears the lookup fields at once and posts the UI work to the main thread. There, the
     * progress dialog is removed, the detail fields are filled and dialog 2 is shown, and
     * onPrepareDialog then populates it.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null or empty StreamInfo gives the item's own title and no stream block.
                    // Artist, album and year are blanked in every case, and the description comes
                    // from the item.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String br = System.getProperty("line.separator");
                        // Example: item title Station and song title Tune give Station, two line
                        // separators, then Tune.
                        String msg = audioItem.title;
                        if (streamInfo.getSongTitle().length() > 0) {
                            msg += br + br + streamInfo.getSongTitle();
                        }

                        trackInfoTitle = msg;

                        StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as online. The remaining lines give the current
                        // and unique listeners, the peak, the maximum and the bitrate, one per
                        // line.
                        sb.append(getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners));
                        sb.append(br)

                                .append(getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewTrackInfoUrl(audioItem.uri);
                }
            });
        }
    }

    /** Forgets the lookup that has finished, as showTrackInfo does. */
    static void resetTrackInfo(Radio68501 owner) {
        owner.pendingTask = null;
        owner.pendingItem = null;
    }

    /** The track info view shows from its top. */
    static void updateTrackInfoViews(Radio68501 owner) {
        owner.trackInfoScrollY = 0;
    }

    /** The track info dialog is built afresh for the track. */
    static void prepareTrackInfoDialog(Radio68501 owner) {
        // Dropping the cached dialog makes the next showDialog(2) call onCreateDialog again, which
        // inflates a fresh trackInfoView.
        owner.removeDialog(2);
    }

    /**
     * False for a null uri or for one equal to lastBadUrl. Example: once lastBadUrl holds a
     * stream's address, a second request for that address opens the dialog with empty stream
     * details instead of a new query.
     */
    private boolean hasNewTrackInfoUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

}
