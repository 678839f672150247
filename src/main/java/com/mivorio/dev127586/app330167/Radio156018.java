/*
 * Runs a radio screen: it builds or loads a playlist of tracks, shows it in a RecyclerView, and
 * passes play, pause, stop, skip and per-track actions to a bound AudioService, while a bound
 * AudioCacheService tracks downloads and cached files. onStart binds both services and registers
 * three local broadcast receivers; onStop saves an expandable list, unbinds, and unregisters them,
 * so the two methods must stay paired. A playlist is either built in place from resource arrays or
 * comes from Radio156018_PlaylistManager, whose LOAD, EXPAND and SAVE requests answer by broadcast
 * and pass the list through its static loaded playlist. Before any control or UI step treats the
 * service as playing this screen's list, an isSameAs check compares the two playlists. Track-info
 * dialogs, the permission flow for setting sounds, and menu spinner state are carried across
 * recreation in the saved instance bundle.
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
 * Acts as click listener for the control buttons and as the adapter's track-click and context-menu
 * listener; refreshPlaylistView passes this activity in for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Radio156018 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Passed to AppInfo.getAppName when share text falls back to the app name; -1 means unset, and
     * onCreate fills it from AppInfo.getAccentColor only while it is still -1.
     */
    int settingsKey = -1;
    /**
     * These two hold the sound type (1 ringtone, 2 notification, 3 alarm) and the playlist index
     * that wait for a permission answer. Each path that ends the request, granted, denied,
     * declined or cancelled, puts both back to -1, so a late answer cannot act on an old index.
     */
    private int pendingPermissionCode = -1;
    private int pendingSoundType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the shown toast instead of
     * queuing another one.
     */
    private Toast toast = null;
    /**
     * True when the track resources contain expandable entries. Then the list goes through the
     * playlist manager, is saved in onStop and is reloaded in onRestart; saved in the bundle as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that does not come from the notification. It is consumed once, by the
     * service connection or by refreshPlaylistView, to play track 0.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the non-configuration instance is retained and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item exists only after the options menu is built. progressWhenReady remembers a
     * spinner request made before that, and needRefreshAction decides whether the refresh item
     * stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Both colours start at the same sentinel and are replaced in applyToolbarColors with the
     * toolbar theme's text colour and the accent derived from it.
     */
    private int toolbarThemeColor = -0x20000001;
    private int accentColor = -0x20000001;
    /**
     * serviceStarting is set as soon as bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind that has not connected yet is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate the context-menu entries and their handlers. As initialised here only
     * sharing is on, so the ringtone, notification and alarm entries are not added to the menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by the blinker on each tick to flash the current-time text.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * runnables posted to it may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1. It takes precedence over
     * autoPlayOnStart and is reset to -1 after one attempt, whether or not playback started.
     */
    private int autoPlayTrack = -1;

    private static boolean defaultOn = true;

    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentHelper =
            new MivorioActivity.ParentChecker();

    /**
     * Builds the share line for one item: the title, then artist, album and year joined by commas
     * in parentheses, then the uri for a remote item. Title "Song", artist "A", album "B" and no
     * year give "Song (A, B)", wrapped in listening_to. Without a title only the uri is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // The parentheses are added only when at least one part is present, so a bare
                // title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String infoText = "";
                    if (hasArtist) {
                        infoText += item.artist;
                    }
                    if (hasAlbum) {
                        // A separator goes in only after a part already written; with an album and
                        // a year but no artist the text starts with the album.
                        if (infoText.length() > 0) {
                            infoText += ", ";
                        }
                        infoText += item.album;
                    }
                    if (hasYear) {
                        if (infoText.length() > 0) {
                            infoText += ", ";
                        }
                        infoText += item.year;
                    }
                    text += " (" + infoText + ")";
                }
                // A remote item also carries its uri, so the shared text points to the stream
                // itself.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0)
                    text = item.uri;
            }
        }
        // Empty text returns "" rather than a formatted listening_to string, so callers can test
        // the length and fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the type and index before asking, because a permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingSoundType. When the storage permission is
     * already held the sound is set at once and the pending pair is cleared. The type also serves
     * as the permission request code.
     */
    private void requestPermissionForSound(int type, int itemId) {
        pendingPermissionCode = type;
        pendingSoundType = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.
                String message = getString(R.string.file_save_permission_request);
                // Only the positive button sends the permission request; the negative button
                // clears the pending pair so no later result acts on it.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // pressed; it still holds the type unless a cancel cleared it.
                                ActivityCompat.requestPermissions(Radio156018.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog by back or outside touch also clears the pending pair.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have permission, keep on doing what we're doing
            switch (type) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
                // nothing but still clears the pending pair below.
                case 1:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;

            }
            // Cleared here because no asynchronous answer follows on this path.
            pendingPermissionCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the maximum age
     * along; the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. onCreate passes one day normally and 0 while an info dialog is being
     * restored.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio156018.PlaylistManager.action.LOAD",
                null,
                this,
                Radio156018_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio156018_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to start the fetch, and it is saved as GettingTrackInfo so the fetch can restart
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts for the info dialog (id 2) are kept in fields so onPrepareDialog can fill the views
     * and onSaveInstanceState can keep them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, read from its scroll view on save and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and searched for child views in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Declared volatile, so a read sees the latest write from any thread; saved in the bundle as
     * LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * Clears the pending fetch state at once, then posts the dialog work to the handler so it runs
     * on the main thread. The progress dialog is removed and the info dialog shown, with stream
     * metadata turned into status, listener, peak, maximum and bitrate lines. onPrepareDialog
     * calls it with empty info when a stream is not queried.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamInfo info) {
        pendingItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // dialog 3 is the progress dialog, dialog 2 the track info dialog
                    removeDialog(3);
                    String metadataText = "";
                    // StreamInfo.empty() means no metadata, and then only the item title is shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        // With a song title the dialog title is the item title, a blank line, then
                        // the song title; otherwise it is only the item title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + eol + eol + info.getSongTitle() :
                                item.title;
                        // Any non-zero status is shown as online.
                        String statusText = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        metadataText += statusText + eol;
                        metadataText += getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + eol;
                        metadataText += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + eol;
                        metadataText += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + eol;
                        metadataText += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadataText;
                    // Artist, album and year are reset so values from an earlier item do not show
                    // in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadUrl. lastBadUrl survives
     * recreation through the saved state. onPrepareDialog uses this result to decide whether a
     * live stream is queried.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    // a fresh track info dialog for each track
    void removeTrackInfoDialog() {
        // removeDialog drops the managed instance, so the next showDialog(2) goes through
        // onCreateDialog again.
        removeDialog(2);
    }

    // AudioService's notification holds the remote controls; nothing is started here
    void updateAndStartRemoteControl() {
    }

    Playlist playlist;

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, which may be a
     * different object, then stores it as PLAYLIST_MODE so getPlaylistShuffleMode returns it next
     * time. A null or empty message means no toast, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String alertMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning.
                editor.commit();
            }
        }
        if (alertMessage != null && alertMessage.length() > 0) {
            showToast(alertMessage);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setter rather than on its
     * playlist object; the screen's list and the REPEAT_MODE preference follow.
     * PlaylistManagerReceiver restores repeat from that preference whenever a list arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String alertMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (alertMessage != null && alertMessage.length() > 0) {
            showToast(alertMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Looked up lazily on first use and cached.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Shows pause and hides play only when the caller reports playing and the service holds this
     * screen's list; while another list plays, the play button stays visible. Buttons are looked
     * up on first use and cached.
     */
    private void updateControls(boolean isPlaying) {
        boolean playbackInProgress = isPlaying && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playbackInProgress) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playbackInProgress) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used when the app may not write system settings. It stores the pending pair, and on OK opens
     * the system settings screen for this package with request code 50; onActivityResult then
     * continues with requestPermissionForSound if the right was granted.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingPermissionCode = type;
        pendingSoundType = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingSoundType = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Passes a newly loaded list to the service while keeping its current track. If the service
     * holds a different object with the same content, the index is taken from it or found again
     * from the playing item, first by item and then by uri; a list that is not the same aborts
     * without handing anything over. A service without a playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index matching is skipped only when the service already holds the newPlaylist
                // instance itself.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when it points at the item the service is
                    // actually playing.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's player state, which saveListState later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // 3 is the player type this screen sets at every place it sets one, in fields and
            // intent extras alike.
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast is created on first use and
     * reshown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio156018_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Parent screen class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * -1 means take the text colour from the toolbar theme; any other value is used as given. If
     * -1 is passed and the theme attribute is missing, the earlier colour stays. The accent is
     * then derived from that colour and the theme, and the control icons and texts are tinted with
     * the text colour.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.toolbarThemeColor = toolbarColor;
        }

        accentColor = this.toolbarThemeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.toolbarThemeColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            // SRC_IN recolours only the icon's non-transparent pixels, keeping its shape.
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarThemeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarThemeColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks before handing off: storage must be mounted, the index must exist in the playlist,
     * live streams are refused, and a ringtone needs telephony. The work is done by
     * SetRingtoneService, which receives the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null, which ends in the could-not-get-item
                // toast below.
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // hasTelephony is false only on a device that reports no phone type.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Each failure path above shows its own long toast instead of starting the
                        // service.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private TextView currentTimeView;


    /**
     * Reconciles the cache service's records with the files on storage for each playlist item the
     * cache knows, off the main thread, and sets play-state marks for the item the service is
     * playing. It returns whether any record changed, and onPostExecute redraws the list only
     * then. refreshPlaylistView starts it, onStop cancels it, and both loops stop early once it is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by refreshPlaylistView before execute; the task reaches the playlist and both
         * services through it.
         */
        Radio156018 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refreshAdapter = false;
            Playlist playlist = activity.playlist;
            AudioService player = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and network state are read once per run, so every item is judged on the
                // same answer.
                boolean storageMounted = isExternalStorageMounted();
                boolean allowCellNetwork = NetworkState.isOnline();
                if (player != null) {
                    // Play states are touched only when the service plays this same list;
                    // otherwise nowPlaying is the empty item.
                    boolean playlistIsPlaying = playlist.isSameAs(player.getPlaylist());
                    AudioItem nowPlaying = playlistIsPlaying ?
                            player.getCurrentItem() :
                            AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i=0; i<playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String albumKey = item.uri;
                            boolean nowPlayingItem = item.isSameAs(nowPlaying);
                            // Only items the cache has a record for are reconciled; the key is the
                            // item uri.
                            if (activity.audioCacheService.contains(albumKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(albumKey);
                                if (cacheItem.cached) {
                                    // A cached flag survives only if storage is mounted and the
                                    // named file exists. Otherwise the flag is cleared.
                                    boolean cacheFileExists = storageMounted && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setCached(albumKey, false);
                                        refreshAdapter = true;
                                    }
                                } else {
                                    // A DOWNLOADED record without the cached flag becomes cached
                                    // when its file exists, and is reset to NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageMounted && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            activity.audioCacheService.setCached(albumKey, true);
                                        } else {
                                            activity.audioCacheService.setState(albumKey, CacheItem.CacheState.NONE);
                                        }
                                        refreshAdapter = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is handed to the download queue again only while
                                // online, and only for a downloadable item that is not a live
                                // stream.
                                if (allowCellNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current item of this list is left over and becomes
                                    // STOPPED.
                                    if (!playlistIsPlaying || !nowPlayingItem) {
                                        activity.audioCacheService.setState(albumKey,
                                                CacheItem.CacheState.STOPPED);
                                        refreshAdapter = true;
                                    }
                                }
                            }
                            // The current item's state then follows the live player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // the state set above.
                            if (playlistIsPlaying && nowPlayingItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.audioCacheService.setState(albumKey,
                                                CacheItem.CacheState.STREAMING);
                                        refreshAdapter = true;
                                    } else {
                                        activity.audioCacheService.setState(albumKey,
                                                CacheItem.CacheState.PLAYING);
                                        refreshAdapter = true;
                                    }
                                } else if (player.isPaused()) {
                                    activity.audioCacheService.setState(albumKey,
                                            CacheItem.CacheState.PAUSED);
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound only the file checks run, and play states are left as
                    // they are.
                    int playlistSize = playlist.size();
                    for (int i=0; i<playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String albumKey = item.uri;
                            if (activity.audioCacheService.contains(albumKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(albumKey);
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = storageMounted && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setCached(albumKey, false);
                                        refreshAdapter = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageMounted && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            activity.audioCacheService.setCached(albumKey, true);
                                        } else {
                                            activity.audioCacheService.setState(albumKey, CacheItem.CacheState.NONE);
                                        }
                                        refreshAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed into a Boolean for onPostExecute.
            return refreshAdapter;
        }

        /**
         * A cancelled task gets this call instead of onPostExecute, so no redraw happens.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean refreshAdapter = (Boolean) result;
            // The whole list is redrawn because any row may have changed.
            if (!isCancelled() && refreshAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The latest sync task; refreshPlaylistView cancels the previous one before starting the next,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Set when the connection arrives and cleared in onDestroy; each use is guarded because it is
     * null until the first bind completes.
     */
    private AudioService audioService;

    /**
     * On connect it refreshes the UI, restarts the blink when this list is paused, gives the
     * service this list or adopts the service's equal list, and performs the one-time auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The UI refresh right after needs audioService set, so the field is assigned first.
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, takes this screen's list without
                    // auto play.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds an equal list, the screen adopts the
                        // service's instance so both edit the same object, and the adapter is
                        // pointed at it.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // An explicit AutoPlayTrack index wins over autoPlayOnStart, which plays track
                    // 0. Both are cleared, so auto play happens once. Playback starts only when the
                    // service is stopped, or paused on another playlist.
                    boolean mayPlay = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (mayPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (mayPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles the service's local broadcasts. Each one is ignored while the service plays another
     * playlist, so this screen's controls follow only its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing resets the progress to zero and stops the blink so the time shows
                    // steadily.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused flashes the time through the blinker.
                    case Paused:
                        updateControls(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // Stopped resets the progress and clears a title other than the no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Each state change redraws the rows so their play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar may be missing after onStop, and then only the time text is
                // updated.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one is blanked while the service is
                // stopped and a real title is already shown.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                // The error message replaces the title; a null message is ignored.
                if (stateText != null) {
                    setTrackTitle(stateText);
                }
            }
        }

    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart for the set-ringtone results; neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the playlist manager's answers. LOADED and EXPANDED take the static loaded list,
     * apply saved repeat and shuffle, sync it into the service and redraw; LOADED also saves it
     * back. NOT_LOADED starts an expand from resources, and an expansion error only stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio156018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old screen list; a service with no list counts as playing it.
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Repeat comes from the saved REPEAT_MODE. Shuffle comes from
                // getPlaylistShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode prefsShuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio156018_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = prefsShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saving passes the new list to the manager through setLoadedPlaylist and
                    // writes it to the JSON file.
                    savePlaylist();
                    // A service that was on the old list, or on none, is given the new one even
                    // when syncServicePlaylist returned early.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev127586.app330167.Radio156018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list means it is rebuilt from the resources through an expand request.
                loadExpandedPlaylist();
            } else if ("com.mivorio.dev127586.app330167.Radio156018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode prefsShuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio156018_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = prefsShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a list was delivered, so the spinner stops.
                hideRefreshAction();
            } else if ("com.mivorio.dev127586.app330167.Radio156018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev127586.app330167.Radio156018.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // STATUS holds a PlaylistStatus name, and valueOf throws on an unknown name. Only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Obtained in onCreate; the three receivers register with it in onStart and unregister in
     * onStop, so they hear only broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Same pattern as serviceBound and serviceStarting, for the cache service.
     */
    private boolean cacheBound;
    private boolean cacheStarting;

    private AudioCacheService audioCacheService;

    private TrackInfoLoader trackInfoLoader;

    /**
     * Names the index and cache files the cache service uses for this screen as soon as it
     * connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setCacheFile("Radio156018_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }

    };
    /**
     * Each tick flips the time view between visible and invisible; every caller that stops it sets
     * the view visible again where it exists.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the time text, then reposts itself every
     * second while the service reports playing, so the chain ends by itself on pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    private int toolbarColor;
    /**
     * Last title shown; saved as StatusText and compared with no_track to tell a real title apart.
     */
    private String statusText;

    /**
     * The view is looked up on first use and cached until onStop.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the track current, gives the list to the service and sends a start intent that plays
     * that index. If not yet bound it binds and returns, leaving the UI refresh to the connection
     * callback. Nothing happens when the adapter cannot resolve the index or the service reference
     * is still null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter rather than the list, so an index the adapter does not
        // show plays nothing.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                ((PlaylistAdapter) adapter).getItem(trackIndex) :
                null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Radio156018.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi write the new
            // now-playing title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The text is stored first, so it is saved for recreation even when the view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private TextView trackTitleView;

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int soundTypeId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(soundTypeId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Seeds the manager with a playlist built here with no tracks added, carrying the name, modes
     * and owner, then asks it to expand the track resources into it and save the result; the
     * answer arrives as PLAYLIST_EXPANDED. Repeat starts OFF and is replaced from preferences when
     * the list arrives. The refresh spinner runs until then.
     */
    private void loadExpandedPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio156018.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio156018_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.name = "Radio156018/radio_playlist_46";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode prefsShuffleMode = getPlaylistShuffleMode();
        expander.shuffleMode = prefsShuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeatMode;
        expander.ownerClassName = getClass().getName();
        Radio156018_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio156018_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio156018_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio156018_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio156018_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio156018_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps the list into it, restores the saved scroll row,
     * restarts the cache sync, and runs any pending auto play. Auto play fires only when the
     * service is stopped, or paused on another list, and is cleared either way; without a list or
     * service nothing is cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio156018));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScrollPosition();

        // The previous sync works on the old list, so it is cancelled before the new one starts.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A named private file holding REPEAT_MODE and PLAYLIST_MODE; unlike getPreferences it is not
     * tied to this activity's class name.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Stored preference first, then the screen's list, then the service, then SEQUENTIAL. valueOf
     * throws on an unknown stored name.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPlayerPreferences();
        String modeName = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Uses this activity's own preferences, where saveListState put listIndex; no saved value
     * means row 0.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the list's player
     * state and current index. Without a layout manager nothing is saved.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list equal to this screen's; it does not check whether audio
     * is running.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M writing system settings needs no runtime grant, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony, so only a device reporting PHONE_TYPE_NONE
     * is treated as having no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission; the grant is
     * read again with canWriteSettings rather than from resultCode, and the sound request resumes
     * only if a pair is still pending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingSoundType != -1) {
                    requestPermissionForSound(pendingPermissionCode, pendingSoundType);
                }
            } else {
                pendingPermissionCode = -1;
                pendingSoundType = -1;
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
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first gives this screen's list to the service, then plays the list's
                    // current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            Radio156018.this,
                            audioService.getClass());
                    int playerType = 3;
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", playerType);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio156018");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Radio156018.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Radio156018.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list the service rewinds; otherwise only the list's
                // current index moves back and the rows are redrawn, with no sound started.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(),
                            null,
                            Radio156018.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service skips, or the list advances with a MANUAL
                // reason and no sound starts.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(),
                            null,
                            Radio156018.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles from the effective mode; any mode other than SEQUENTIAL turns shuffle
                // off.
                Playlist.ShuffleMode currentMode = getPlaylistShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing list
                // or mode as OFF.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode :
                        Playlist.RepeatMode.OFF;
                switch (currentMode) {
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
     * The group id names the action and the item id is the playlist index, as
     * onCreateTrackContextMenu adds them; -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            Intent intent;
            final int groupId = item.getGroupId();
            switch (groupId) {
                // onPrepareDialog for dialog 3 reads pendingItem to start the fetch, so the item
                // is stored before showDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Without the write-settings right the settings screen is requested first; the
                // storage permission then follows from onActivityResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionForSound(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionForSound(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionForSound(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                // Shares the item's text, or the app name when the item gives none; a missing list
                // or item shows an error toast instead.
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, settingsKey));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                // Download then play: an intent that plays this index on AudioService, carrying
                // the playlist id, manager prefix, title and a PendingIntent that reloads the
                // saved list, is wrapped in a PendingIntent and handed to the cache service as the
                // autoplay intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent from matching, and so
                            // replacing, an earlier one built from an equal intent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new
                                    Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null,
                                    Radio156018.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio156018_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio156018_PlaylistManager.createLoadIntent(this,
                                    "Radio156018_playlist.json");
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio156018.this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));
                            PendingIntent pendingIntent = PendingIntent.getService(Radio156018.this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD start intent with the AUTOPLAY
                                // extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio156018");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without auto play, directly when the cache is bound or through
                // a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; while it is not bound nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;

                // Both groups play the selected row and log the same analytics event.
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio156018");
                    break;

                // Pause and stop act only when the row is the current track of the list the
                // service plays.
                case 16:
                    boolean isPlaying = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                Radio156018.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    isPlaying = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null,
                                Radio156018.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Sets the cache priority to 0, and cancels playback if the row is the
                // current track. The list is redrawn only when something changed.
                case 18:
                    boolean dataSetChanged = false;
                    if (audioService != null && playlist != null) {
                        isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Stops the service through a direct call rather than a start intent.
                            audioService.stop();
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUri(itemId), 0);
                            }
                            dataSetChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(itemId), 0);
                            dataSetChanged = true;
                        }
                        if (dataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file, directly when bound or through a DELETE start intent
                // otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI",
                                        cacheItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(cacheItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Handled groups report true even when a guard inside stopped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the radio controls into their stub, wires the buttons and list, restores track-info
     * and menu state from the bundle, then either starts loading a saved expandable list, builds
     * the list in place from resources, or waits for a load or expand already under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio156018_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View layout = musicControls.inflate();
            if (layout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (settingsKey == -1)
            settingsKey = AppInfo.getAccentColor(this);
        boolean restore = savedInstanceState != null;
        boolean showingInfo = false;
        if (restore) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored here so isNewBadUrl compares against the same uri after recreation.
            String lastBad7Html = savedInstanceState.getString("LastBad7Html");

            lastBadUrl = lastBad7Html;
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pending item means a fetch was under way when the activity was destroyed.
            showingInfo = pendingItem != null;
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

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh start, so recreation does not
            // restart playback.
            autoPlayTrack = !restore ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification does not auto play track 0.
        autoPlayOnStart = !restore && !fromNotification;

        // A load or expand already running will answer through PlaylistManagerReceiver, so only
        // the menu flags are set: from the resources on a fresh start, from the bundle on a
        // restore.
        if (Radio156018_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio156018_track_types,
                        R.array.Radio156018_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expand shows the spinner; a plain load does not.
            if (Radio156018_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio156018_track_types,
                    R.array.Radio156018_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While the info dialog or its fetch is being restored, a maximum age of 0 is
                // passed instead of one day.
                boolean getTrackInfo = !showingTrackInfo && !showingInfo;
                // a saved playlist is reused for up to one day
                startPlaylistLoad(getTrackInfo ? 86400000L :
                        0L);
            } else {
                // A non-expandable list is built in place from the four resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.name = "Radio156018/radio_playlist_46";
                expander = expander.addTracks(this,
                        R.array.Radio156018_track_files,
                        R.array.Radio156018_track_titles,
                        R.array.Radio156018_track_descriptions,
                        R.array.Radio156018_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode prefsShuffleMode = getPlaylistShuffleMode();
                expander.shuffleMode = prefsShuffleMode;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                expander.repeatMode = repeatMode;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust music volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 takes the colour from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs once; their content is filled each time they are shown in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up views
                // inside it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog so the next
                // request builds it fresh; with no task running the dialog stays managed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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

    /**
     * Share stays only when enabled; refresh stays only when needRefreshAction is set, and a
     * spinner request made before the menu existed is replayed here through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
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
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Context context = Radio156018.this;
                String notInServiceErrorString;
                notInServiceErrorString = getString(R.string.no_current_track);
                // The goto-current-track item only shows the no-current-track toast.
                Toast.makeText(context, notInServiceErrorString, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved first, so the redraw after expansion returns to it
                // through restoreListScrollPosition.
                saveListState();
                loadExpandedPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio156018");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text, plus the stream uri for a remote item;
            // without a service track it uses the list's current item, and finally the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, settingsKey));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Radio156018.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row, player state and current index are saved each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * For dialog 2 it fills five sections, hiding heading, divider and text of each empty one. For
     * dialog 3 it starts the fetch suited to the pending item: stream status for a live stream,
     * asset info for a bundled file inside the playlist folder, stream info otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        text.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows the same pattern: non-empty text shows all three views,
                    // null or empty text hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the content
                            // height is known.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is queried only when isNewBadUrl allows it. Otherwise the
                    // dialog opens without metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.uri)) {
                            pendingItem = item;
                            final Radio156018DownloadListener callback = new Radio156018DownloadListener(this, item);
                            StreamStatusTask streamTask = new StreamStatusTask(callback);
                            trackInfoTask = streamTask;
                            String[] params = new String[1];
                            params[0] = item.uri;
                            streamTask.execute(params);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio156018InfoCallback callback = new Radio156018InfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String subpath = item.uri;
                                // Asset paths are relative to the playlist folder when it has one:
                                // uri "a.mp3" in folder "radio" opens "radio/a.mp3".
                                String subfolder = playlist != null ? playlist.folder : null;
                                if (subfolder != null && !"".equals(subfolder)) {
                                    subpath = subfolder + "/" + subpath;
                                }
                                AssetFileDescriptor[] params = new AssetFileDescriptor[1];
                                // openFd throws for a missing asset, and also for one stored
                                // compressed in the package.
                                params[0] = getAssets().openFd(subpath);
                                assetTask.execute(params);
                            } catch (IOException ie) {
                                ie.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                // Removal and the title-only info are posted because this code
                                // runs while that same dialog is being prepared.
                                if (handler != null) {
                                    handler.post(new Radio156018ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask fileTask = new StreamInfoTask(callback);
                            trackInfoTask = fileTask;
                            String[] params = new String[1];
                            params[0] = item.uri;
                            fileTask.execute(params);
                        }
                    }
                } else {
                    // With no pending item, for example after recreation, the spinner is closed
                    // with a toast.
                    if (handler != null) {
                        handler.post(new Radio156018ErrorRunnable(this));
                    }
                }
                break;

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type; a grant sets that sound for the stored index, and a
     * denial only clears the pending pair, which is cleared after the switch in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingSoundType = -1;
    }

    /**
     * An expandable list is refreshed on return: an EXPANDED status expands again, a SAVED status
     * loads the file up to one day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio156018_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Recorded so the screen can tell a configuration change from a real stop; onPause clears
        // it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back. The scroll offset is taken from the live dialog only while
     * it is open; otherwise no offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    /**
     * Binds the player and cache services unless a player bind is already held or pending,
     * registers the three receivers, and refreshes the playback UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // Binding with BIND_AUTO_CREATE creates the service if it is not running; the
            // connection callback then finishes setup.
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START",
                    null,
                    Radio156018.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            // The cache bind shares the player's guard, so the two binds start together.
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null,
                    Radio156018.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheStarting = true;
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
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev127586.app330167.Radio156018.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio156018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio156018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio156018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio156018.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the sync, unbinds both services, stops the blink and progress updates, unregisters
     * the receivers and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio156018_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound || cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
        }
        // The blinker starts again when the service connects on the next start.
        if (blinker != null) {
            blinker.stop();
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Expanding the refresh item's action view shows the spinner; if the menu is not built yet the
     * request waits in progressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * A toolbar colour of -1 leaves the controls background as it is; the text colour goes to
     * applyToolbarColors, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    private SeekBar seekBar;

    /**
     * Acts only when the service holds this list. It writes the now-playing title if the title
     * view is not cached yet, shows the position, and restarts the once-a-second progress updates
     * while playing, removing a pending one first so only one chain runs.
     */
    void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getPosition();
                    setCurrentTimeText(seekPosition != -1 ?
                            TimeFormatter.format(seekPosition) :
                            "0:00");
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * The list reaches the manager through its static setLoadedPlaylist, not the intent; only the
     * file name goes in the extras.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio156018.PlaylistManager.action.SAVE",
                null,
                this,
                Radio156018_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio156018_playlist.json");
        Radio156018_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as a row without an adapter position, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio156018");
    }

    /**
     * Builds the row menu with the group id naming the action and the row index as item id, which
     * onContextItemSelected reads back. Cache actions appear only for items whose type is not a
     * stream, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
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

}
