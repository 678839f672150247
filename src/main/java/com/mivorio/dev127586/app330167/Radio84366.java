/*
 * Runs a radio playlist screen. It builds or loads the station list, shows it in a RecyclerView,
 * and hands playback to a bound audio service through start intents, while the play, pause, time
 * and title views mirror that service's state. onCreate either builds the playlist straight from
 * string-array resources or asks the playlist manager service for a saved file. The manager's
 * broadcasts then install the playlist, sync it with the audio service and rebuild the adapter.
 * onStart binds the audio and cache services and registers three local receivers, and onStop
 * undoes each of these; code that touches audioService or cacheService checks them for null, since
 * either may be unset before its connection arrives. Context-menu actions set ringtones after
 * permission checks, share track text, show track or stream details in managed dialogs and drive
 * the download cache, and a background task reconciles cache records with the files on disk.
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
 * The activity is its own click listener for the control buttons and also the adapter's
 * track-click and context-menu listener. The adapter therefore hands row positions back here, as
 * itemId in onTrackClick and onContextItemSelected and as groupId in onCreateTrackContextMenu.
 */
public class Radio84366 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is passed as the saved playlist's max age on a
     * normal start and in onRestart; onCreate passes 0 instead while track info was showing or
     * being fetched.
     */
    private static final long DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    // player type passed to the audio service for this activity
    private static final int RADIO_PLAYER_TYPE = 3;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is the only
     * place that queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    private static String eventName() {
        String type = "Radio";
        // Lower-casing the literal "Radio" makes the result "radio_event".
        return type.toLowerCase() + "_event";
    }

    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private PlaylistCacheTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True when the track arrays call for expansion by the playlist manager. In that case the
     * playlist arrives through PlaylistManagerReceiver and is saved to file in onStop; otherwise
     * onCreate builds it directly from the arrays. It is kept in the saved state so a recreated
     * activity does not recompute it while a load is running.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner should show but the refresh menu item does not exist yet.
     * onCreateOptionsMenu reads it and expands the item once the menu is inflated, and
     * hideRefreshItem clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; it is true only for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefresh;

    /**
     * The title is followed by artist, album and year, whichever are non-empty, in parentheses.
     * For example, "News", "Ann", "" and "x.org" give "News (Ann, x.org)". A shareable URI is
     * appended after a space. Without a title, the URI alone is used, and with neither the text is
     * "".
     */
    private String trackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null  &&  title.length() > 0) {
                String author = item.artist;
                String language = item.album;
                String href = item.year;

                boolean hasAuthor = author != null  &&  author.length() > 0;
                boolean hasLanguage = language != null  &&  language.length() > 0;
                boolean hasHref = href != null  &&  href.length() > 0;

                if (hasAuthor || hasLanguage || hasHref) {
                    title += " (";
                    if (hasAuthor) {
                        title += author;

                        if (hasLanguage) title += ", " + language;
                        if (hasHref) title += ", " + href;
                    }
                    else {
                        if (hasLanguage) {
                            title += language;
                            if (hasHref) title += ", " + href;
                        }
                        else if (hasHref) {
                            title += href;
                        }
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;   // appending URI to title
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null  &&  uri.length() > 0) text = item.uri;   // using URI when there is no title
            }
        }

        // Non-empty text is wrapped in the listening_to string resource. A null item, or one with
        // neither title nor URI, gives "", which lets the share handlers fall back to the app
        // name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Remember which ringtone action and which track are waiting on a permission dialog or on the
     * system write-settings screen. The second field actually holds the chosen playlist position,
     * passed in under the ringtoneType name. A value of -1 in either field means nothing is
     * pending, and the result and cancel handlers reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Stores the request, then acts at once if WRITE_EXTERNAL_STORAGE is already granted, or else
     * asks for it: first through a rationale dialog when the platform says one should be shown,
     * otherwise directly. requestCode picks ringtone, notification or alarm. The second argument
     * is the track's playlist position, which setAsRingtone receives as its position. A granted
     * request resumes in onRequestPermissionsResult, which reads the stored position.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        final int permissionCheck = ContextCompat.checkSelfPermission(Radio84366.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio84366.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(Radio84366.this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result comes back to onRequestPermissionsResult under this
                                // code. That method takes the track position from
                                // pendingRingtoneType, since the permission callback carries no
                                // extra data.
                                ActivityCompat.requestPermissions(Radio84366.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears both pending values, so a later
                                // onActivityResult or permission result finds nothing to act on.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // Without a rationale the request goes straight out with the caller's code. The
                // pending fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(Radio84366.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // onRequestPermissionsResult switches on the same
            // PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_* values for the same three actions. Any
            // other code does nothing here but is still cleared below.
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after acting, because onActivityResult retries only when both values are
            // set; without this reset, a later return from the settings screen would repeat the
            // action.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Sends the LOAD action to the playlist manager service, with the playlist file name and
     * maxAge in milliseconds as extras. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver, and NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev127586.app330167.Radio84366.PlaylistManager.action.LOAD", null, Radio84366.this, Radio84366_PlaylistManager.class);
        // This literal equals PLAYLIST_FILENAME, which saving and expanding use, so loads read the
        // same file that saves write.
        loadIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio84366_playlist.json");
        loadIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        Radio84366.this.startService(loadIntent);
    }

    /**
     * The running lookup behind the info dialog. It is cleared when the lookup finishes, fails or
     * is cancelled from the progress dialog, and it is cancelled in onDestroy.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, and onPrepareDialog reads it to start the lookup. It is also written to the saved
     * state as GettingTrackInfo and read back in onCreate.
     */
    private AudioItem pendingItem;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState samples it while the
     * dialog shows, onPrepareDialog reapplies it after layout, and it resets to 0 for each newly
     * shown track.
     */
    int trackInfoScrollY;

    /**
     * These six strings are the info dialog's content. onPrepareDialog hides any section whose
     * text is null or empty, and all six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated afresh in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    View trackInfoView;
    /**
     * True while the info dialog should be up; the OK button and cancel clear it. onPrepareDialog
     * fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * A stream URL compared against in isNewBadUrl; a live stream whose URI equals it gets no
     * status lookup. It is declared volatile so a write on one thread is visible to reads on
     * another, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * Turns a lookup result into the info dialog. The work is posted to the Handler created with
     * the activity, so it runs on the activity's thread whatever thread calls this. With no stream
     * info only the item title shows. Otherwise the song title goes two line breaks below the
     * station title, and a stream block lists status, listeners, peak, maximum and bitrate.
     * Artist, album and year are blanked here, so only title, stream block and description can
     * appear.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing these first marks the lookup as finished, so the progress dialog's cancel
        // listener, which acts only when trackInfoTask is set, no longer cancels it.
        trackInfoTask = null;
        pendingItem = null;
        if (Radio84366.this.handler != null) {
            Radio84366.this.handler.post(new Runnable() {
                public void run() {
                    Radio84366.this.removeDialog(DIALOG_PROGRESS);
                    String shoutcast = "";
                    // Compared by reference with ==, so only the exact object returned by
                    // StreamInfo.empty() counts as "no data".
                    if (info == null  ||  info == StreamInfo.empty()) {
                        Radio84366.this.trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        if (description.length() > 0) {
                            Radio84366.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Radio84366.this.trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline; any other value reads as online.
                        String status = Radio84366.this.getString((info.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online);

                        // Together with the next lines this builds five lines: status, current
                        // with unique listeners, peak, maximum, then bitrate with no trailing
                        // separator.
                        shoutcast = status + lineSeparator + Radio84366.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        shoutcast += Radio84366.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        shoutcast += Radio84366.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        shoutcast += Radio84366.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    Radio84366.this.trackInfoShoutcast = shoutcast;
                    Radio84366.this.trackInfoArtist = "";
                    Radio84366.this.trackInfoAlbum = "";
                    Radio84366.this.trackInfoYear = "";
                    Radio84366.this.trackInfoDescription = item.description;
                    // A newly shown track's info opens scrolled to the top rather than at the
                    // previous track's offset.
                    Radio84366.this.trackInfoScrollY = 0;
                    Radio84366.this.showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // view only when that flag is true.
                    Radio84366.this.showDialog(DIALOG_TRACK_INFO);
                    Radio84366.this.isNewBadUrl(item.uri);
                }
            });
        }
    }

    /** Forgets the lookup that has finished, as showTrackInfo does. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** The track info view shows from its top. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built afresh for the track. */
    void prepareTrackDialog() {
        // Removing the managed dialog makes the next showDialog call onCreateDialog again, which
        // inflates a new view instead of reusing the old one.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back or an outside touch goes to
     * cancelHandler instead, so callers reset their pending state in both handlers.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Radio84366.this);
        dialogBuilder.setMessage(message);

        dialogBuilder.setPositiveButton(android.R.string.ok, buttonHandler);
        dialogBuilder.setNegativeButton(android.R.string.cancel, buttonHandler);

        dialogBuilder.setOnCancelListener(cancelHandler);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }


    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    /**
     * cacheBound turns true on connection, and cacheBindRequested turns true as soon as
     * bindService is called. onStop can therefore unbind a connection that has not completed yet.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioService audioService;
    /**
     * Same pairing for the audio service. bindRequested is also set when playTrack rebinds, and
     * onStop resets both flags.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification. Whichever runs
     * first with both a playlist and a service, onServiceConnected or setupAdapter, starts track 0
     * if allowed and clears the flag.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read only
     * when there is no saved state, and it takes precedence over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * Fixed switches for the context and share entries. With these values the ringtone,
     * notification and alarm entries are not added, while share is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * The blinker's runnable flips the time text between visible and invisible each time it runs.
     * Blinking starts on Paused, and on Preparing, Playing and Stopped it stops and the text is
     * made visible again.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });

    private int lastRotation = -1;
    /**
     * Created during construction on the activity's thread, so runnables posted to it run there;
     * showTrackInfo and onPrepareDialog rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * True only when the service is set and holds a playlist equal to this screen's (isSameAs).
     * Receivers and view updates bail out otherwise, so playback started by another screen does
     * not drive these views.
     */
    private boolean isPlaybackActive() {
        return (audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The progress loop reposts itself at this 1000 ms interval while the service reports playing.
     */
    private static final int PROGRESS_UPDATE_DELAY = 1000;
    /**
     * Reads the position from the service, writes it to the seek bar when there is one and to the
     * time text, then reposts itself only while the service is playing, so the loop ends by itself
     * on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Foreground color for the control icons and texts, replaced in applyThemeColors.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * A foreground of -1 means none was given: the toolbar theme's text color is used when that
     * theme attribute resolves, otherwise the previous themeColor stays. themeAccent then takes
     * the toolbar theme's accent, or themeColor when the theme is missing. Each view is looked up
     * by id and skipped if absent.
     */
    private void applyThemeColors(int foreground) {
        if (foreground != -1) {
            themeColor = foreground;
        } else {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }

        themeAccent = themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and fills it with themeColor.
        if (iv != null) iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(themeColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(themeColor);

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Keeps statusText in step with the label so the text survives recreation through the saved
     * state. The view is looked up lazily because onStop and playTrack set trackTitle to null.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setText(title);
    }

    /**
     * Lazily looks up the time view, so this is harmless before the controls are inflated.
     */
    private void setTimeText(String time) {
        if (timeCurrent == null) timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setText(time);
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the service reports playing and
     * it is playing this playlist, so another screen's playback leaves play visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing  &&  isPlaybackActive();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadUrl. A null URL gives false, so
     * onPrepareDialog shows empty stream info for it instead of starting a lookup.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null  &&  !url.equals(lastBadUrl));
    }

    /**
     * On connection it takes the service from the binder, refreshes the views, restarts blinking
     * if this playlist is paused, and reconciles playlists. An empty service playlist is given
     * ours. A service already on an equal playlist makes us adopt its instance and take player
     * type and autoplay settings. A service on a different playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference can yield null, which is why each use of audioService below checks it.
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            updateNowPlaying();

            if (audioService != null  &&  isPlaybackActive()  &&  audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null  &&  audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current == null  ||  current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(current)) {
                        // Adopting the service's object means later changes through either
                        // reference, such as setCurrentIndex in playTrack, act on one shared
                        // playlist.
                        playlist = current;

                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        // The adapter can still be missing if an expandable playlist has not
                        // arrived yet; setupAdapter then creates it with this adopted playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(current);
                    }
                }

                // An explicit AutoPlayTrack from the launching intent wins over autoPlayOnStart,
                // which starts track 0. Both are cleared so a later reconnection does not start
                // playback again.
                // Playback starts only when the service is stopped, or paused on another playlist.
                boolean mayPlay = audioService.isStopped()  ||  (audioService.isPaused()  &&  ! playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared here; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    private TrackInfoLoader trackInfoLoader;

    /**
     * On each connection the cache service is given the shared index file name and this screen's
     * own cache file name before any download call uses it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setIndexFile("audio_cache.dat");

            cacheService.setCacheFile("Radio84366_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };


    /**
     * The last text written to the title view. It is saved as StatusText, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handling compare it with the no_track string.
     */
    private String statusText;

    /**
     * -1 until onCreate fills it from AppInfo; the share fallbacks pass it to getAppName.
     */
    int accentColor = -1;

    /**
     * A swatch of -1 leaves the controls bar background unchanged. The title text color is still
     * passed on, and applyThemeColors treats -1 there as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with the literal key "material".
        return parentChecker.isReachable(Radio84366.this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84366_activity_title);
    }

    /**
     * Sets up the toolbar, inflates the radio controls into the stub, wires the buttons and the
     * list, restores dialog and menu state from the bundle, and decides on autoplay. Then, unless
     * the playlist manager is already loading, it either asks the manager for the saved playlist
     * (expandable case) or builds the playlist from the string arrays and creates the adapter at
     * once. While a load is already running it only restores the refresh spinner; the result
     * reaches the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio84366_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking over the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so adapter changes need not
        // trigger a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AppInfo.getAccentColor(Radio84366.this);

        // True when a lookup was under way at save time. Together with showingTrackInfo it makes
        // the playlist load use a max age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These bundle keys must match those written in onSaveInstanceState exactly, including
            // LastBad7Html.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");


            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The extra is honoured only on a fresh start. After recreation getIntent returns the
            // same intent, so reading it again would restart the track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that is not from the notification autoplays track 0; opening from the
        // notification, or a recreation, leaves current playback alone.
        autoPlayOnStart = (savedInstanceState == null  &&  !fromNotification);

        // Skips starting a second load while the manager reports one still running, for example
        // one started by a previous instance before a rotation.
        if (! Radio84366_PlaylistManager.isLoading(Radio84366.this)) {
            playlistExpandable = Playlist.isExpandable(Radio84366.this, R.array.Radio84366_track_types, R.array.Radio84366_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 is passed when track info was showing or being fetched; otherwise
                // 86,400,000 ms.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : DAY_IN_MILLISECONDS;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the playlist comes straight from the four arrays, with
                // automatic expand mode, the saved shuffle mode, repeat off and this class as
                // owner. The name matches the one in expandPlaylist.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(Radio84366.this);
                pe.name = "Radio84366/radio_playlist_15";
                pe = pe.addTracks(Radio84366.this, R.array.Radio84366_track_files, R.array.Radio84366_track_titles, R.array.Radio84366_track_descriptions, R.array.Radio84366_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getPlaylistMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                setupAdapter();
            }
        } else {
            // During a running load the flags are recomputed only on a fresh start; after
            // recreation the bundle has already set them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio84366.this, R.array.Radio84366_track_types, R.array.Radio84366_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner again if the running job is an expansion; if the menu is not ready
            // yet, the request is kept in startProgressWhenReady.
            if (Radio84366_PlaylistManager.isExpanding(Radio84366.this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Radio84366.this, adContainer);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // Passing -1 makes applyThemeColors take the toolbar theme's text color.
        applyThemeColors(-1);
    }

    /**
     * Reads the player type preference, binds both services, registers the three local receivers
     * and refreshes the now-playing views. The bind intent carries RADIO_PLAYER_TYPE as an extra,
     * and BIND_AUTO_CREATE creates each service if it is not running.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind still pending, for example one made by playTrack, is not repeated. The cache bind
        // happens only together with the audio bind.
        if (! audioBound  &&  !bindRequested) {
            bindRequested = true;

            Intent service = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, Radio84366.this, AudioService.class);
            service.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, Radio84366.this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field to null, so starts and stops stay paired.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.Radio84366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio84366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio84366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio84366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio84366.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // audioService is not cleared in onStop, so after a restart this can show the previous
        // service's state before the new connection arrives.
        updateNowPlaying();
    }

    /**
     * Does nothing unless this playlist is the one playing. With a track, it sets the title only
     * when trackTitle is null, which playTrack and onStop arrange, then shows the position and
     * starts the progress loop while playing. Without a track it shows 0:00. The play and pause
     * buttons are then matched to the service's state.
     */
    private void updateNowPlaying() {
        if (audioService != null  &&  isPlaybackActive()) {
            boolean valid = audioService.hasTrack();
            if (valid) {
                if (trackTitle == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int current = audioService.getPosition();
                setTimeText((current != -1) ? TimeFormatter.format(current) : "0:00");

                if (audioService.isPlaying()) {
                    if (timeCurrent != null) {
                        // Removing first keeps a single progress loop running when this method is
                        // called repeatedly; otherwise each call would start another chain of
                        // ticks.
                        timeCurrent.removeCallbacks(progressRunnable);
                        timeCurrent.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * These codes double as pendingRequestCode values. They differ from
     * WRITE_SETTINGS_REQUEST_CODE (50), which returns through onActivityResult instead.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Runs the pending ringtone action only if the first result is granted. An empty grantResults
     * array, which an interrupted request can produce, does nothing. The pending values are
     * cleared afterwards in each case, including unknown codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Stores the pending action, then offers to open the system screen for modifying system
     * settings. The return lands in onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which
     * rechecks canWriteSettings instead of trusting the result code.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(Radio84366.this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app's package, so the settings screen opens
                        // on this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * On return from the settings screen, if writing settings is now allowed, it continues into
     * setRingtoneWithPermission with the stored values, which may then ask for storage permission.
     * A refusal drops the pending action. Every request code is still passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1  &&  pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Makes the service use thisPlaylist while keeping the service's idea of the current track. If
     * the service playlist does not match this.playlist but isSameAs thisPlaylist, the current
     * index is carried over, or recomputed when the service playlist's index does not point at the
     * item actually playing. If the service is on a different list, the method returns without
     * changes. Player state is copied before the handover.
     */
    private void syncAudioPlaylist(Playlist thisPlaylist) {
        if (audioService != null  &&  thisPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();

                if (! audioPlaylist.matches(this.playlist)) {
                    if (audioPlaylist.isSameAs(thisPlaylist)) {
                        int index = audioPlaylist.getCurrentIndex();
                        if (index == -1  ||  ! AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {   // if state doesn't match current item, need to get the real current item
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = thisPlaylist.indexOf(item);
                                // Example: the service is playing item X, but the service list's
                                // index does not hold X. indexOf then looks X up in thisPlaylist,
                                // and if that fails while an entry has X's URI, indexOfUri gives
                                // that entry's position.
                                if (index == -1) index = thisPlaylist.indexOfUri(item.uri);
                            } else {
                                index = -1;
                            }
                        }

                        // An index that is still -1 or out of range leaves thisPlaylist's own
                        // current index unchanged.
                        if (thisPlaylist.isValidIndex(index)) thisPlaylist.setCurrentIndex(index);
                    } else {
                        return;
                    }
                }

                thisPlaylist.playerState = audioService.getState();
            }

            // This is also reached when the service has no playlist; thisPlaylist is then handed
            // over without copying any state.
            audioService.setPlaylist(thisPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * One Toast is reused, and each message replaces its text before it is shown again.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null  &&  text.length() > 0) {
            if (toast == null) toast = Toast.makeText(Radio84366.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into it, restores
     * the saved scroll position, and restarts the cache reconciliation task. It also handles
     * autoplay that was deferred because the playlist arrived after the service connected. The
     * rules match onServiceConnected: play only when the service is stopped or paused on another
     * list, and the AutoPlayTrack index takes precedence over track 0.
     */
    private void setupAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Radio84366.this, Radio84366.this, Radio84366.this, playlist, R.layout.audio_list_row_radio84366);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreScroll();

        // Cancelling with interruption stops a pass over the old playlist, so only one
        // reconciliation runs at a time.
        if (cacheTask != null) cacheTask.cancel(true);
        cacheTask = new PlaylistCacheTask();
        // The task reads the activity from this field in doInBackground, so the field must be set
        // before execute.
        cacheTask.activity = this;
        cacheTask.execute();

        if (playlist != null  &&  audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  ! activePlaylist)) playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  ! activePlaylist)) playTrack(0);
            } else {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Derived in applyThemeColors from the toolbar theme's accent, falling back to themeColor; it
     * starts at the same value.
     */
    private int themeAccent = 0xdfffffff;

    /**
     * Overwritten from preferences on each onStart; it is separate from the RADIO_PLAYER_TYPE
     * number sent to the service.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * position is the playlist index chosen in the context menu. The checks run in order: mounted
     * external storage, a playlist, a valid item, not a live stream, and for TYPE_RINGTONE a phone
     * radio. Each failure shows a long toast, most naming the sound type. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and replies through
     * the broadcasts that SetRingtoneReceiver is registered for.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        boolean hasExternalStorage = hasExternalStorage();
        if (! hasExternalStorage) {
            Toast.makeText(Radio84366.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)  ?  playlist.getItem(position)  :  null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio84366.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (! hasTelephony()  &&  ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio84366.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent rsi = new Intent(Radio84366.this, SetRingtoneService.class);
                        rsi.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                        rsi.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        rsi.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(rsi);
                    }
                } else {
                    Toast.makeText(Radio84366.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio84366.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Moves the playlist's current index first, so the service and the list see the new selection.
     * Then, if the adapter has an item at that position and the service is set, it hands over the
     * playlist and sends the play action with the index. trackTitle is set to null so
     * updateNowPlaying rewrites the title from the service. If the connection was lost, binding
     * with the play intent reconnects, and onServiceConnected refreshes the views.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null  &&  audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;

            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio84366.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
            startService(playIntent);

            trackTitle = null;

            if (! audioBound) {
                bindRequested = true;

                int flags = Context.BIND_AUTO_CREATE;
                bindService(playIntent, audioConnection, flags);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device reporting
     * PHONE_TYPE_NONE is treated as phoneless.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null  ||  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Settings.System.canWrite exists only from Android 6.0 (API 23); earlier versions have no
     * runtime grant for this, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWrite = Settings.System.canWrite(Radio84366.this);
        return canWrite;
    }

    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. The callers here pass only these three constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            case RingtoneManager.TYPE_RINGTONE :
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                stringResId = R.string.alarm_sound;
                break;
        }

        return getString(stringResId);
    }

    /**
     * Negative positions are ignored. Otherwise the track plays and a Radio/Play analytics event
     * is logged.
     */
    @Override
    public void onTrackClick(int itemId) {
        if (itemId < 0) return;

        playTrack(itemId);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio84366");
    }

    /**
     * Play resends the playlist's current index. Prev and next go through the service only when it
     * is playing this playlist; otherwise they just move the local selection and redraw the list.
     * Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio84366.this, audioService.getClass());
                    // With no playlist the index sent is 0.
                    startIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                    startService(startIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio84366");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio84366.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio84366.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, Radio84366.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio84366.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, Radio84366.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio84366.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from getPlaylistMode, so a saved preference decides which
                // way the toggle goes.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode repeat = (playlist != null  &&  playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // context menu groups
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_INFO = 6;
    private static final int CONTEXT_CACHE = 11;
    private static final int CONTEXT_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_CACHE_REMOVE = 13;
    private static final int CONTEXT_CACHE_PLAY = 14;
    private static final int CONTEXT_CACHE_STREAM = 15;
    private static final int CONTEXT_CACHE_PAUSE = 16;
    private static final int CONTEXT_CACHE_STOP = 17;
    private static final int CONTEXT_CACHE_CANCEL = 18;
    private static final int CONTEXT_CACHE_DELETE = 19;

    /**
     * groupId here is the row position. A valid row with an item gets the item's title as header
     * and an info entry; a null item gets the generic header and no info entry. The five download
     * entries appear only for items whose type is not a stream, and each entry stores the position
     * as its item id.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int groupId) {
        if (playlist != null  &&  playlist.isValidIndex(groupId)) {
            AudioItem item = playlist.getItem(groupId);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_INFO, groupId, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled  &&  hasTelephony()) {
                contextMenu.add(CONTEXT_RINGTONE, groupId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(CONTEXT_NOTIFICATION, groupId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(CONTEXT_ALARM, groupId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(CONTEXT_SHARE, groupId, 0, R.string.audio_context_menu_share);
            }
            if (item != null  &&  ! item.type.isStream()) {
                contextMenu.add(CONTEXT_CACHE, groupId, 0, R.string.audio_context_menu_download);
                contextMenu.add(CONTEXT_CACHE_DOWNLOAD, groupId, 0, R.string.audio_context_menu_queue_download);
                contextMenu.add(CONTEXT_CACHE_REMOVE, groupId, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(CONTEXT_CACHE_CANCEL, groupId, 0, R.string.audio_context_menu_cache_priority);
                contextMenu.add(CONTEXT_CACHE_DELETE, groupId, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * itemId is the track position set in onCreateTrackContextMenu, and -1 (0xffffffff as an int)
     * goes to super. Each ringtone-type entry rechecks its enable flag. It then needs
     * write-settings permission first and storage permission second, and unknown groups also go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == 0xffffffff) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case CONTEXT_RINGTONE:
                // Without write-settings permission the user is first sent to the system screen,
                // and onActivityResult continues into the storage check.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_NOTIFICATION:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    }
                }
                break;
            case CONTEXT_ALARM:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    }
                }
                break;
            case CONTEXT_SHARE:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // Builds the share text for the chosen row; an empty label falls back
                            // to "listening to" with the app name.
                            String shareText = trackLabel(item);
                            if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Radio84366.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio84366.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) startActivity(intent);
                }
                break;
            case CONTEXT_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        // The item is handed over through pendingItem; showing the progress dialog
                        // makes onPrepareDialog start the lookup for it.
                        pendingItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case CONTEXT_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    // Download-then-play: builds a play intent for this track with the playlist
                    // id, the manager's action prefix, the title and a pending reload of the saved
                    // playlist. The intent is then handed to the cache service, either through its
                    // download call or, when the service is not bound, as the AUTOPLAY_INTENT
                    // extra of a DOWNLOAD intent.
                    if (item != null  &&  item.isDownloadable()  &&  ! item.type.isLiveStream()) {   // live streams are not cached
                        // PendingIntents that differ only in extras count as the same one, so the
                        // request code is what separates this track's play intent from another's.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio84366_PlaylistManager.getActionPrefix());
                        if (title != null  &&  ! title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio84366_PlaylistManager.createLoadIntent(this, "Radio84366_playlist.json");
                        // The reload is wrapped as a PendingIntent with its own request code,
                        // because the receiving side cannot call startService on this activity's
                        // behalf otherwise.
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, Radio84366.this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio84366");
                        } else {
                            Toast.makeText(Radio84366.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    // Only queues the download; no play intent is attached, and AUTOPLAY is false
                    // in the fallback intent.
                    if (item != null  &&  item.isDownloadable()  &&  ! item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, Radio84366.this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case CONTEXT_CACHE_REMOVE:
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if (playlist != null  &&  cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case CONTEXT_CACHE_PLAY:
            case CONTEXT_CACHE_STREAM:
                playTrack(itemId);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio84366");
                break;
            case CONTEXT_CACHE_PAUSE:
                // Pause is sent only when this row is the current track of the playlist the
                // service is playing.
                boolean activePlaylist = (audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(itemId));
                if (activePlaylist) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio84366.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CONTEXT_CACHE_STOP:
                boolean activePlaylist2 = (audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(itemId));
                if (activePlaylist2) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio84366.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case CONTEXT_CACHE_CANCEL:
                // Stops playback if this row is the one playing, and resets the row's cache
                // priority to 0 when the cache service is bound. The list is redrawn if either
                // happened.
                boolean activePlaylistOrStreaming = false;

                if (audioService != null  &&  playlist != null) {
                    boolean activePlaylist3 = (playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(itemId));
                    if (activePlaylist3) {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stop();

                        activePlaylistOrStreaming = true;
                    }

                    if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(itemId), 0);
                        activePlaylistOrStreaming = true;
                    }
                }

                if (activePlaylistOrStreaming) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                break;
            case CONTEXT_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.delete(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, Radio84366.this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Known groups report the event as handled even when their checks led to no action.
        return true;
    }

    /**
     * Inflates the radio options. Share is pinned to the action bar when showShareAction is set,
     * and removed otherwise. The refresh item is kept only when needRefresh, and a spinner request
     * that came before the menu existed is applied now. The three-argument super call belongs to
     * the base activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here fall through to super. The repeat items count as handled only when
     * there is a playlist, so without one super sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;


        switch (itemId) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Radio84366.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Prefers the service's now-playing text, skipping the no_track placeholder, followed
            // by the URI of a remote current item; next comes the local current track's label, and
            // last the app name. Example: a now-playing text of "Jazz FM" on a remote item gives
            // listening_to("Jazz FM"), then a space and the item's URI.
            case R.id.share:
                String shareText = "";

                if (audioService != null  &&  audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null  &&  title.length() > 0  &&  ! title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null  &&  item1.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += item1.uri;   // including URI
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = trackLabel(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                handled = true;
                startActivity(shareIntent);
                break;
            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio84366.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The scroll is saved first because the expanded playlist goes through setupAdapter,
            // which restores that position.
            case R.id.refresh:
                handled = true;
                saveScroll();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio84366");
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            default:
                // no action
        }

        return handled  ||  super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves an expandable playlist unless a save is already running, and cancels the cache task.
     * It then unbinds both services, including binds still pending, stops blinking, unregisters
     * the receivers and drops cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable  &&  !Radio84366_PlaylistManager.isSaving(Radio84366.this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is reset along with audioBound, so the next onStart binds again. A bind
        // still pending is unbound too.
        if (audioBound  ||  bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (cacheBound  ||  cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // The blinker starts again when the service connects on the next start.
        if (blinker != null) blinker.stop();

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

        // With trackTitle null, the next updateNowPlaying writes the title from the service again.
        trackTitle = null;
        seekBar = null;

        hideRefreshItem();
    }


    private static final String PLAYLIST_FILENAME = "Radio84366_playlist.json";

    /**
     * The playlist is put in the manager's static slot before the SAVE intent is sent, with
     * PLAYLIST_FILENAME as the target. PLAYLIST_SAVED is received, but its branch changes nothing
     * here.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev127586.app330167.Radio84366.PlaylistManager.action.SAVE", null, Radio84366.this, Radio84366_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio84366_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Expands the refresh item's action view. If the menu has not been created yet, the request is
     * kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing startProgressWhenReady also drops a spinner request made before the menu existed,
     * so a finished expansion does not show the spinner later.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which is per activity and holds the scroll data.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 if there is none), plus the player state name and
     * current index. commit writes synchronously, so the data is stored before onPause returns.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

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
     * A missing listIndex scrolls to row 0.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }


    /**
     * A saved preference comes first, then the playlist's own mode, then the service's, and
     * finally SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);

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
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then saves it as PLAYLIST_MODE for future loads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) audioPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null  &&  message.length() > 0) showToast(message);
    }

    /**
     * The saved REPEAT_MODE is read back in PlaylistManagerReceiver whenever a playlist is loaded
     * or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null  &&  message.length() > 0) showToast(message);
    }

    /**
     * Hands the manager a playlist built without tracks, carrying this screen's name, modes and
     * owner, together with the ids of the four track arrays. It asks the manager to expand it and
     * then save it to PLAYLIST_FILENAME. The result comes back as PLAYLIST_EXPANDED or ERROR, and
     * the spinner shows in the meantime.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev127586.app330167.Radio84366.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio84366_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(Radio84366.this);
        pe.name = "Radio84366/radio_playlist_15";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio84366_PlaylistManager.setCurrentPlaylist(pe.build());

        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84366_track_files);
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84366_track_titles);
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84366_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84366_track_types);
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshItem();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(Radio84366.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the item and service references before the activity
     * goes away.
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

    /**
     * Only for expandable playlists: a stored status of EXPANDED runs expansion again, and SAVED
     * reloads the file with a max age of one day. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio84366_PlaylistManager.readStatus(Radio84366.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_IN_MILLISECONDS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on each pause so setupAdapter can reopen the list at the same
     * row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll is sampled from the live
     * view only while it is showing; otherwise TrackInfoScrollY is not written and onCreate's
     * default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the managed dialogs. DIALOG_PROGRESS is an indeterminate spinner whose cancel stops
     * the lookup. DIALOG_TRACK_INFO wraps a newly inflated info view and clears showingTrackInfo
     * on OK or cancel. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Radio84366.this.trackInfoTask != null) {
                            Radio84366.this.trackInfoTask.cancel(true);
                            Radio84366.this.trackInfoTask = null;
                            Radio84366.this.pendingItem = null;
                            // removeDialog drops the managed instance, so it is neither reused nor
                            // restored after recreation.
                            Radio84366.this.removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Radio84366.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Radio84366.this.showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs on each showDialog. For track info it sets the title, falling back to
     * track_has_no_title, and shows or hides each of five sections (artist, album, year, stream
     * status, description) together with its heading and line view, depending on whether the text
     * is non-empty. For the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                            tv.setText(title);
                        }

                        View view = trackInfoView.findViewById(R.id.artist_heading);
                        View view2 = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (view != null) view.setVisibility(View.VISIBLE);
                            if (view2 != null) view2.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) view.setVisibility(View.GONE);
                            if (view2 != null) view2.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }

                        view = trackInfoView.findViewById(R.id.album_heading);
                        view2 = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (view != null) view.setVisibility(View.VISIBLE);
                            if (view2 != null) view2.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) view.setVisibility(View.GONE);
                            if (view2 != null) view2.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }

                        view = trackInfoView.findViewById(R.id.year_heading);
                        view2 = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (view != null) view.setVisibility(View.VISIBLE);
                            if (view2 != null) view2.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) view.setVisibility(View.GONE);
                            if (view2 != null) view2.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }

                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (view != null) view.setVisibility(View.VISIBLE);
                            if (view2 != null) view2.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) view.setVisibility(View.GONE);
                            if (view2 != null) view2.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }

                        view = trackInfoView.findViewById(R.id.description_heading);
                        view2 = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (view != null) view.setVisibility(View.VISIBLE);
                            if (view2 != null) view2.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll happens after the dialog's layout, once
                                    // the description text has its height; the offset is only
                                    // restored when a description is shown.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, Radio84366.this.trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (view != null) view.setVisibility(View.GONE);
                            if (view2 != null) view2.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Live streams get a status lookup, and any other item gets a tag lookup through
            // Radio84366InfoCallback: assets through a file descriptor, everything else by URI.
            // The task is stored in trackInfoTask so cancelling the spinner can stop it.
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;  // null if dialog was canceled before the info task is started
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // For live streams, the network fetch is skipped when the URI equals
                        // lastBadUrl. In that case the dialog opens at once with empty stream
                        // info.
                        if (isNewBadUrl(item.uri)) {
                            pendingItem = item;
                            // The helper also keeps the URL of a stream that failed, so it isn't asked again.
                            StreamStatusTask task2 = new StreamStatusTask(new Radio84366DownloadListener(this, item));
                            trackInfoTask = task2;
                            task2.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // The tags of a file or asset go to the dialog through the helper.
                        InfoCallback container = new Radio84366InfoCallback(this, item);
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        if (item.isAsset()) {
                            AssetFileDescriptor fileDescriptor = null;
                            AssetInfoTask task = new AssetInfoTask(container);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null  &&  ! "".equals(audioFolder)) filename = audioFolder + "/" + filename;
                                fileDescriptor = Radio84366.this.getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (Radio84366.this.handler != null) {
                                    Radio84366.this.handler.post(new Runnable() {
                                        public void run() {
                                            Radio84366.this.removeDialog(DIALOG_PROGRESS);
                                            Radio84366.this.trackInfoTitle = item.title;
                                            Radio84366.this.trackInfoDescription = "";
                                            Radio84366.this.trackInfoShoutcast = "";
                                            Radio84366.this.trackInfoArtist = "";
                                            Radio84366.this.trackInfoAlbum = "";
                                            Radio84366.this.trackInfoYear = "";
                                            Radio84366.this.showingTrackInfo = true;
                                            Radio84366.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(container);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (Radio84366.this.handler != null) {
                    Radio84366.this.handler.post(new Runnable() {
                        public void run() {
                            Radio84366.this.removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on them
     * and pass any other id to the base class.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores each broadcast while another playlist is playing. STATE_CHANGED drives the controls:
     * Preparing shows the title and resets the time, Playing starts progress updates, Paused
     * starts blinking, and Stopped resets the seek bar and title. The list is redrawn after every
     * state so the rows repaint. POSITION_CHANGED updates the time, NOW_PLAYING_TEXT_CHANGED the
     * title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean activePlaylist = isPlaybackActive();
            if ( ! activePlaylist) return;

            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();

                            setTrackTitle(title);
                        }

                        // Passing true shows pause during preparation, provided this playlist is
                        // the active one.
                        updatePlayButtons(true);
                        if (blinker != null  &&  timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();

                        updatePlayButtons(true);
                        if (blinker != null  &&  timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayButtons(false);
                        if (blinker != null  &&  timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }

                        String stopText = getString(R.string.no_track);
                        // On stop the title is blanked unless it already reads no_track.
                        if (statusText != null  &&  ! statusText.equals(stopText)) setTrackTitle("");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text that arrives while stopped is
                // blanked unless the title already reads no_track, matching the Stopped handling
                // above.
                String text = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                if (text == null  ||  text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null  &&  audioService.getState() == AudioService.PlaybackState.Stopped) {
                        String stopText = getString(R.string.no_track);
                        if (statusText != null  &&  ! statusText.equals(stopText)) text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (text != null) setTrackTitle(text);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with repeat and shuffle modes from
     * preferences, sync it with the service and rebuild the adapter. LOADED also writes the
     * playlist back and refreshes the now-playing views. NOT_LOADED starts an expansion, and both
     * EXPANDED and an ERROR_EXPANDING status hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app330167.Radio84366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service has no playlist or
                // one equal to the old local playlist. In that case the service is switched to the
                // new object below.
                boolean copyStateForCurrentTrack = ((audioService != null)  &&  (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio84366_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncAudioPlaylist(playlist);
                    setupAdapter();
                    // Writes the loaded playlist back to the file with the repeat and shuffle
                    // modes just applied.
                    savePlaylistFile();

                    if (copyStateForCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    updateNowPlaying();

                    // A paused playback of this playlist resumes blinking, because the new
                    // playlist object replaced the one the earlier state was shown for.
                    if ((audioService != null)  &&  isPlaybackActive()  &&  (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev127586.app330167.Radio84366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev127586.app330167.Radio84366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean copyStateForCurrentTrack = ((audioService != null)  &&  (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio84366_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncAudioPlaylist(playlist);
                    setupAdapter();

                    if (copyStateForCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }

                hideRefreshItem();
            } else if ("com.mivorio.dev127586.app330167.Radio84366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev127586.app330167.Radio84366.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name. Only ERROR_EXPANDING has an effect: it hides
                // the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                PlaylistStatus status = (statusName != null) ? PlaylistStatus.valueOf(statusName) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each cache record in line with the disk and the player. A
     * downloaded flag whose file is gone, or whose storage is unmounted, is cleared; a DOWNLOADED
     * record is promoted or reset to NONE by the same test; QUEUED entries are requeued when
     * online; PLAYING or STREAMING marks on rows other than the one playing become STOPPED. The
     * row the service is on gets STREAMING, PLAYING or PAUSED. Without a service only the disk
     * checks run, and the returned flag tells onPostExecute whether to redraw.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Radio84366 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            AudioService player = activity.audioService;
            if (playlist != null  &&  activity.cacheService != null) {
                boolean storageAvailable = hasExternalStorage();
                boolean networkAvailable = NetworkState.isOnline();
                if (player != null) {
                    boolean isActivePlaylist = playlist.isSameAs(player.getPlaylist());
                    AudioItem currentItem = isActivePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop tests isCancelled on each row, so cancel(true) from setupAdapter or
                    // onStop ends the pass early.
                    for (int i = 0; i < count  &&  ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    // An entry keeps its downloaded flag only while storage is
                                    // mounted and its cached file name is non-empty and exists
                                    // on disk. Otherwise the flag is cleared.
                                    boolean wifiLock = storageAvailable  &&  (activity.cacheService != null)  &&  (cacheItem.fileName != null)  &&  (cacheItem.fileName.length() > 0)  &&  new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (! wifiLock) {
                                        activity.cacheService.setCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in state DOWNLOADED without the downloaded flag is
                                    // either promoted to downloaded or reset to NONE, using the
                                    // same file and storage test.
                                    boolean wifiLock = storageAvailable  &&  (activity.cacheService != null)  &&  (cacheItem.fileName != null)  &&  (cacheItem.fileName.length() > 0)  &&  new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (wifiLock) {
                                        activity.cacheService.setCached(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState newState = cacheItem.state;
                                // Requeued only when online and the item is downloadable and not
                                // live, the same rule the context menu's download entries use.
                                if (networkAvailable  &&  newState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()  &&  ! item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (((newState == CacheItem.CacheState.PLAYING)  ||  (newState == CacheItem.CacheState.STREAMING))  &&  (! isActivePlaylist  ||  ! isCurrentItem)) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isActivePlaylist  &&  isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (player.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A current row that is neither playing nor paused keeps its
                                    // cache state, and continue skips marking a change.
                                    continue;
                                }

                                activity.cacheService.setState(fromUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count  &&  ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean wifiLock = storageAvailable  &&  (activity.cacheService != null)  &&  (cacheItem.fileName != null)  &&  (cacheItem.fileName.length() > 0)  &&  new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    // A file that still exists needs no change, so continue skips
                                    // setting changed; only the cleared, promoted or reset records
                                    // count.
                                    if (wifiLock) continue;
                                    activity.cacheService.setCached(fromUri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean wifiLock = storageAvailable  &&  (activity.cacheService != null)  &&  (cacheItem.fileName != null)  &&  (cacheItem.fileName.length() > 0)  &&  new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (wifiLock) {
                                        activity.cacheService.setCached(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // result is the Boolean returned by doInBackground; the list is redrawn only when some
            // record changed and the task was not cancelled.
            boolean changed = (Boolean) result;

            if ((! isCancelled())  &&  changed  &&  activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
