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

/**
 * Listens to its own control buttons and, through PlaylistAdapter, to row taps and to context-menu
 * creation for a row.
 */
public class Radio53458 extends MivorioActivity implements android.view.View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Set in playbackConnection once the bind completes and nulled in onDestroy; the bind is
	 * asynchronous, so early callers can find it null.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection; while it is null, the download and delete actions fall back to
	 * sending intents to AudioCacheService instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * At most one sync runs per activity: refreshAdapter cancels the previous task before starting
     * a new one, and onStop cancels the running one.
     */
    private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
    /**
     * The metadata fetch behind progress dialog 3; non-null means a fetch is outstanding, and the
     * dialog's cancel listener cancels it through this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * While an item's uri equals this value, onPrepareDialog skips StreamStatusTask and shows
     * empty stream info at once; it is saved and restored under the same bundle key in
     * onSaveInstanceState and onCreate.
     */
    volatile String lastBadUrl;

    // Called by the track info callbacks (Radio53458InfoCallback, Radio53458ShowInfoRunnable) as they show the info: the fetch is over.
    void prepareTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // The new info shows from its top.
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    // The info dialog, which showDialog fills, shows it.
    void refreshTrackInfo() {
    }

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Tint for the control icons and text until applyThemeColor derives one from the toolbar theme
     * or the swatch callback.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Derived in applyThemeColor from the toolbar theme's accent, falling back to textColor when
     * the theme attribute is unset.
     */
    private int secondaryTextColor = 0xDFFFFFFF;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
     * item.
     */
    private boolean showShareAction = true;
    /**
     * True only between onServiceConnected and onStop or a disconnect; serviceBindRequested covers
     * the gap while the bind is still pending.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart, or playTrack, does not bind again while the
     * first request is outstanding; onStop clears it with the unbind.
     */
    private boolean serviceBindRequested = false;
	/**
	 * These four flags gate both adding the matching context-menu entries and acting on them in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
    /**
     * True only on a fresh launch that did not come from a notification; whichever of
     * playbackConnection or refreshAdapter first sees both a playlist and a service consumes it,
     * playing row 0 if allowed.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh menu item; set when the playlist is expandable and saved with the instance
     * state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start the spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * True while info dialog 2 is up; both of its dismissal paths clear it, and onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description in dialog 2, read from the view in onSaveInstanceState and
     * reapplied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The five trackInfo strings feed dialog 2; a null or empty value hides that field's heading,
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; onPrepareDialog for id 3 reads it, and it is parcelled
     * into the saved state so it is still known after recreation.
     */
    AudioItem trackInfoItem;
	private boolean retainingInstance;
	private Playlist playlist;
	private boolean cacheServiceBound;

	private static boolean initialized = true;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarSwatchColor;
    /**
     * -1 means not read yet; onCreate fills it from AppInfo, and it is passed when the app name is
     * used as share text.
     */
    int accentColor = -1;
	/**
	 * -1 means no pending request; otherwise 1, 2 or 3 for ringtone, notification or alarm, a
	 * value that doubles as the storage-permission request code.
	 */
	private int pendingSetType = -1;
	/**
	 * Playlist position waiting on a permission flow, -1 when none; cleared together with
	 * pendingSetType after every result, refusal or cancel.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the one on screen rather than
     * queuing behind it.
     */
    private Toast toast = null;

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio53458_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activities' class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean getHandleCustomWindowColor() {
	    return false;
    }

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared checker for the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch was found, so the controls keep their current background.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            // The controls bar may be absent from the layout, in which case only the text and icon
            // colors change.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColor(titleColor);
    }

    /**
     * Resolves textColor and tints the play, pause and stop icons and the title and time texts
     * with it. A titleColor of -1 means derive it from the toolbar theme; if that attribute
     * resolves to 0, textColor keeps its previous value, for example the 0xDFFFFFFF default on
     * first use.
     */
    private void applyThemeColor(int titleColor) {
        if (titleColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
				Context color = ThemeUtils.getThemedContext(this, theme);
				titleColor = ThemeUtils.getTextColor(color);
				textColor = titleColor;
            }
        } else {
			textColor = titleColor;
        }

        // The secondary color starts equal to textColor and is replaced by the theme's accent only
        // when the toolbar theme attribute resolves.
        secondaryTextColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its color with textColor.
            buttonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 50 is the system write-settings screen opened by requestWriteSettingsPermission;
		// the permission is checked afresh instead of trusting resultCode, and on success the flow
		// moves on to the storage-permission step with the stored type and position.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSetType != -1 && pendingTrackIndex != -1) {
					runWithStoragePermission(pendingSetType, pendingTrackIndex);
				}
			} else {
				// The user left the settings screen without granting, so the pending ringtone
				// request is dropped.
				pendingSetType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this activity's list first, so Play always plays what the
				// screen shows, even if the service held another list.
				audioService.setPlaylist(playlist);
				// Every playback path in this activity sets player type 3 on the service and,
				// where an intent is built, in its extra as well.
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the service is asked for index 0.
				intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
				startService(intent);

				eventName();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Radio", "Play", "Radio53458");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// isPlayingCurrentPlaylist implies audioService is non-null, so the service calls
			// below cannot see a null reference.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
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
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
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
			// The current mode comes from preferences first, so the toggle follows what was last
			// saved, not only the list's field.
			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Without a playlist the mode counts as OFF, so a tap sets ONE_TRACK; repeated taps
			// cycle OFF, ONE_TRACK, ALL_TRACKS, OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Actions that need an unbound service store their command here; it is started once after
		// the switch.
		Intent intent = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Without WRITE_SETTINGS the user is first sent to the system screen;
                    // onActivityResult with code 50 resumes the same type and row.
                    if (canWriteSettings()) {
                        runWithStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // describeItem returns "" when the item has neither title nor uri, and
                            // the app name then fills the share text.
                            String description = describeItem(item1);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    // Only downloadable items that are not live streams are fetched; others fall
                    // through silently.
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Distinct request codes keep the PendingIntents made here from matching,
                        // and so replacing, one another.
                        int requestCode = RequestCodes.next();
                        String title = item1.title;
                        Intent playIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio53458_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
                        }
                        // The load intent travels inside the play intent so the playback service
                        // can reload this playlist file before it plays the row.
                        Intent loadIntent = Radio53458_PlaylistManager.createLoadIntent(this, "Radio53458_playlist.json");
                        playIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The cache service is handed this PendingIntent with the download; on
                        // success it is meant to start playback of this position.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item1.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheServiceIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();

                            Analytics.logEvent("Radio", "Play", "Radio53458");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Queues without autoplay; when the cache service is not bound, the
                            // intent built here is started after the switch.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item1.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the item is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        trackInfoItem = item1;
                        // Progress dialog 3 is shown; its onPrepareDialog reads trackInfoItem and
                        // starts the matching fetch task.
                        showDialog(3);
                    }
                }
                break;

            case 18:
                // If the row is the service's current track of this same list, playback stops
                // first; in both cases its cache priority is set to 0. The rows are redrawn only
                // when something was done, which needs either that stop or a bound cache service.
                if (audioService != null && playlist != null) {
                    boolean stopped = false;
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlaying = same && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(position), 0);
                        }
                        stopped = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(position), 0);
                            stopped = true;
                        }
                    }
                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 16:
                // Pause and stop act only when the row is the service's current track in this same
                // list; any other row does nothing.
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlaying = same && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlaying = same && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;

			case 19:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
                        // Deletion goes straight to a bound cache service, or as a DELETE intent
                        // started after the switch.
                        if (audioCacheService != null) {
                            audioCacheService.delete(item1.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item1.uri);
                        }
					}
				}
				break;

			// Groups 14 and 15 both simply play the row.
			case 14:
            case 15:
                playTrack(position);

				eventName();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Radio", "Play", "Radio53458");
				break;

            default:
                return super.onContextItemSelected(item);
		}

		// Commands that could not be sent to a bound service directly are delivered here as a
		// service start.
		if (intent != null) {
			startService(intent);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio53458_activity_title);

        // The controls bar starts as a ViewStub replaced by the radio controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID makes the inflated view keep the id from its own layout instead of taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up lazily and may be null if the layout lacks them;
		// updatePlayPauseButtons repeats the same lookup.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager  = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a track info dialog was open or a fetch was in progress; it makes loadPlaylist
        // ask with a maximum age of 0 instead of one day.
        boolean hasTrack = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrack = showingTrackInfo;

            // Keys here must match those written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasTrack = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text puts the last title back without waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
		boolean fromNotification = false;
        if (startIntent != null) {
            // The autoplay extra is honoured only on a fresh start, so a rotation does not replay
            // the track; -1 means none.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
		// Examples: launcher start gives true, a start with fromNotification gives false, and any
		// recreation gives false.
		autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable list is loaded from its saved
        // file and a fixed list is built here; otherwise the running load will broadcast its
        // result.
        if (!Radio53458_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53458_track_types, R.array.Radio53458_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally the saved file may be up to DateUtils.DAY_IN_MILLIS (86,400,000 ms)
                // old; with an info dialog pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !hasTrack ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list needs no service round trip: it is built from the four resource
                // arrays and shown at once, with the saved shuffle mode and repeat OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio53458/radio_playlist_5";
                expander = expander.addTracks(this, R.array.Radio53458_track_files, R.array.Radio53458_track_titles, R.array.Radio53458_track_descriptions, R.array.Radio53458_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio53458_track_types, R.array.Radio53458_track_files);
                // On recreation the saved flags are kept; only a fresh start recomputes them.
                needRefreshAction = playlistExpandable;
            }

            if (Radio53458_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet, so showRefreshSpinner may only record
                // startProgressWhenReady for onCreateOptionsMenu.
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);

	}

    /**
     * Builds share text as "title (album, artist, year)", leaving out empty parts, and appends the
     * uri for remote items. Example: title "Song", no album, artist "Band", year "1999", remote
     * uri U gives "Song (Band, 1999) U" inside the listening_to string. Without a title the uri
     * alone is used, with no remote check, and with neither the result is "".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String track = item.title;
            if (track == null || track.length() <= 0) {
                track = item.uri;
                if (track != null && track.length() > 0) {
                    description = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description = track + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = track;
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
        }
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =  new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Clearing the flag on OK or cancel stops the dialog from being
								// refilled or its scroll saved.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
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
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog also cancels the fetch and clears its item, so a
						// late result has nothing to attach to, and removeDialog drops the managed
						// dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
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
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
	public void onDestroy() {

        if (trackInfoTask != null) {
            // The fetch is cancelled so its callback cannot show dialogs on a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

		// Only the reference is dropped; the unbinding already happened in onStop.
		audioService = null;

        super.onDestroy();
 	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListState();
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Radio", "Refresh", "Radio53458");
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.share: {
				// Share text prefers the service's now-playing text plus the uri of a remote
				// current item, then a description of this list's current row, then the app name.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The placeholder no_track text is not shared as a title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		// Unhandled items, including the two shuffle items, also go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Scroll position, player state and current index are written on every pause, so they are
		// there for restoreListIndex on return.
		saveListState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title;
						// A missing title shows the track_has_no_title string instead of a blank
						// row.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						titleView.setText(title);
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each field shows or hides its heading, divider and text together, so an
					// empty value leaves no orphan heading.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out; the saved offset is then applied to the final
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}

				}
			}
		} else if (id == 3) {
            AudioItem item = trackInfoItem;
            if (item != null) {

                // Live streams get StreamStatusTask unless their url equals lastBadUrl; then the
                // dialog opens at once with empty stream info. Other items use AssetInfoTask for
                // bundled assets and StreamInfoTask otherwise.
                if (item.type.isLiveStream()) {
                    StreamStatusTask.DownloadListener htmlResultsListener = null;
                    if (isDifferentFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        htmlResultsListener = new Radio53458DownloadListener(this, item);

                        StreamStatusTask task = new StreamStatusTask(htmlResultsListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;

                    InfoCallback onTrackInfoListener = new Radio53458InfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(onTrackInfoListener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            // Asset names are relative to the playlist folder; folder "radio" and
                            // uri "a.mp3" open "radio/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On a failed open the fetch state is cleared first so nothing waits
                            // on a task that never ran.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                // Posted so the progress dialog is removed after this prepare call
                                // and its showDialog have returned, then the toast names the item.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(3);
                                        showToast(getString(R.string.error_asset_info_failed, item.title));
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(onTrackInfoListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }

                }

            } else {
                // With no item to fetch, the progress dialog is closed and the error toast carries
                // an empty title.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            removeDialog(3);
                            showToast(getString(R.string.error_asset_info_failed, ""));
                        }
                    });
                }
            }
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is dropped after any result, granted or not, including unrelated
		// codes.
		pendingSetType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is outstanding.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The description's scroll offset is captured only while dialog 2 is showing; otherwise
        // the last value is not saved at all.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio53458_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();

	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The cache service is bound under the same guard, so both binds happen together and
		// onStop unbinds both.
		if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running, so the bind alone starts
            // it.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter playbackStateFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
			playbackStateFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackStateFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
			playbackStateFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
			playbackStateFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
			playbackStateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, playbackStateFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneSetFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
			ringtoneSetFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
			ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneSetFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		updateFromService();
	}
	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable && !Radio53458_PlaylistManager.isSaving(this)) {
            savePlaylist();
		}

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Read before the flag is reset because the cache bind was issued under the same flag, so
		// it also decides whether cacheConnection needs unbinding.
		boolean bindRequested = serviceBindRequested;
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound || bindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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

		// The progress ticks and the blink timer start again from onStart and the service
		// connection.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		// Nulling the title view makes the next updateFromService write the now-playing text
		// again, since it does so only while this field is null.
		trackTitleView = null;
		seekBar  = null;

		// Collapses the spinner and clears any pending start, so a restarted screen does not show
		// a stale refresh.
		hideRefreshSpinner();
	}
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receives the playlist manager's results; a loaded or expanded list replaces `playlist`
		 * with the saved repeat mode and shuffle mode applied, then is handed to the service.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Computed before `playlist` is replaced: the service resumes the new list only if
            	// it had none or held the list shown here.
            	boolean resume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored name must be a RepeatMode constant, since valueOf throws on anything
                // else; OFF is the default when nothing is stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedList = Radio53458_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					// Loaded lists come back with the saved repeat mode and the saved (else the
					// current) shuffle mode, whatever was stored in them.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// adoptPlaylist runs before refreshAdapter, so any autoplay triggered by the
					// adapter refresh finds the service already holding this list.
					adoptPlaylist(playlist);

					refreshAdapter();
					// The loaded list is written back so its file carries the modes just applied.
					savePlaylist();

					if (resume) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateFromService();

					// A paused session of this list gets the blinking time display as soon as the
					// list arrives.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

            } else if ("com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Unlike the loaded branch nothing is saved here; the expand request itself asked
                // the manager to save after expanding.
                boolean resume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedList = Radio53458_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

					adoptPlaylist(playlist);

                    refreshAdapter();
					if (resume) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
					}
                }

				// The spinner is hidden even when no list came back.
				hideRefreshSpinner();

            } else if ("com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus name; only an expand error stops
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            AudioService.PlaybackState playbackState;
            if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant.
                playbackState = AudioService.PlaybackState.valueOf(playbackStateString);

                switch (playbackState) {
                    // Stopped resets seek bar and time to 0:00, shows Play, stops blinking and
                    // blanks the title unless it shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                String title = "";
                                setTrackTitle(title);
                            }
                        }

                        break;
                    }

                    // Paused keeps the position and blinks the time display.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    // Preparing shows the service's now-playing text and Pause, and resets seek
                    // bar and time.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
							seekBar.setProgress(0);
                        }
						setTimeText("0:00");

                        break;

                    case Playing:

						// updateFromService restarts the once-a-second progress updates for the
						// playing track.
						updateFromService();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    default:

                        break;
                }

                // Rows show per-track playback state, so every state change redraws them all.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek bar is looked up only in the Stopped case; until then only the time
                // text follows the position.
                if (seekBar != null) {

                    int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String duration = TimeFormatter.format(seekPosition);
                    setTimeText(duration);

                } else {

                    int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
                    String duration = TimeFormatter.format(seekPosition);
                    setTimeText(duration);
                }

            } else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
                // Example: a non-empty text arriving while the service is stopped and the title is
                // not no_track becomes "", keeping the stopped bar blank. A null or empty text
                // shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {

                // Error broadcasts replace the title with the message; one without a message is
                // ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updateFromService();

            if (audioService != null) {
                // A session of this list that is paused gets the blinking time at once.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this activity's list without
                // autoplay.
                if (newList == null || newList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(newList)) {

                    // When the lists match, the service's instance is adopted so index and player
                    // state are shared, and the adapter is pointed at it.
                    playlist = newList;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                        playlistAdapter.setPlaylist(newList);
                    }
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: playing is allowed if the service is stopped, or
                // paused on another list. Paused on this list gives false, so a paused session is
                // not overridden.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // An explicit autoplay row wins over the default row 0; either flag is consumed
                // even when playing was not allowed.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;

				} else if (autoPlayPending) {
					if (mayPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setCacheFile("Radio53458_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Syncs title, time, progress ticks and the play/pause button with the service, only while it
     * is playing this activity's list.
     */
    private void updateFromService() {
        if (audioService != null && isPlayingCurrentPlaylist()) {

            if (audioService.hasTrack()) {
                // The title is rewritten only while the view reference is null, which is after
                // onStop or playTrack.
                if (trackTitleView == null) {
                    String track = audioService.getNowPlayingText();
                    setTrackTitle(track);
                }

                int seekPosition = audioService.getPosition();
                // A position of -1 shows 0:00.
                if (seekPosition != -1) {
                    String duration = TimeFormatter.format(seekPosition);
                    setTimeText(duration);
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps a single tick chain even if this runs
                        // several times.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

		// Pause is shown only when the service both plays and plays this list; otherwise Play is
		// shown.
		if (isPlaying && isPlayingCurrentPlaylist()) {

			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

    private void setTrackTitle(String message) {
		// The text is kept in statusText so it is saved with the instance and restored in
		// onCreate.
		statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private boolean cachedFileExists(String location) {
        // False without a cache service or with an empty location; otherwise whether the service's
        // file path for it exists.
        return audioCacheService != null && location != null && location.length() > 0 && new File(audioCacheService.getFilePath(location)).exists();
    }

/**
 * Reconciles the cache records of every playlist entry with the cached file on disk, the network
 * state and the service's playback state. It runs on a background thread and works on one copy of
 * the activity's playlist and service. It returns true when anything changed that the list rows
 * display.
 */
final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

	@Override
	protected Boolean doInBackground(Void... voids) {

		boolean refreshAdapter = false;
		// One copy of each field the main thread replaces or nulls.
		Playlist playlist = Radio53458.this.playlist;
		AudioService audioService = Radio53458.this.audioService;

		if (playlist != null && audioCacheService != null) {
			boolean hasWifi = NetworkState.isWifi();

			if (audioService != null) {
				AudioItem currentItem;
				int count;

				// Means the service holds this list, not that audio is running.
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (isPlaying) {
					currentItem = audioService.getCurrentItem();
				} else {
					// With another list in the service, an empty item as the current one matches
					// no row.
					currentItem = AudioItem.empty();
				}

				count = playlist.size();
				// The loop stops early once the task is cancelled.
				for (int i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String url = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						// Only entries the cache service already knows are reconciled.
						if (audioCacheService.contains(url)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							// A record stays marked cached only while its file exists.
							if (cacheItem.cached) {
								if (!(cachedFileExists(cacheItem.fileName))) {
									audioCacheService.setCached(url, false);
									refreshAdapter = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachedFileExists(cacheItem.fileName)) {
									audioCacheService.setCached(url, true);
								} else {
									audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}

								refreshAdapter = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// On Wi-Fi, queued entries that are downloadable and not live streams
							// are queued again.
							if ((hasWifi && cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									audioCacheService.queueDownload(item.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!isPlaying || !isCurrentItem) {
									audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									refreshAdapter = true;
								}
							}
						}

						// The current track's state then follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, unchanged otherwise.
						if (isPlaying && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
								}

								refreshAdapter = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								refreshAdapter = true;
							}
						}
					}
				}
			} else {

				// Without a bound audio service only the file checks run, and
				// playback states are left as they are.
				int count = playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String url = item.uri;
						if (audioCacheService.contains(url)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							if (cacheItem.cached) {
								if (!(cachedFileExists(cacheItem.fileName))) {
									audioCacheService.setCached(url, false);
									refreshAdapter = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachedFileExists(cacheItem.fileName)) {
									audioCacheService.setCached(url, true);
								} else {
									audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}

								refreshAdapter = true;
							}
						}
					}
				}
			}
		} else if (playlist != null) {
			AudioCacheService service = audioCacheService;
		}

		return refreshAdapter;
	}

	@Override
	protected void onCancelled() {

	}

	@Override
	protected void onPostExecute(Boolean refreshAdapter) {

		// A cancelled run is ignored, so only the latest sync can repaint the rows.
		if (isCancelled()) {
			return;
		}

		if (refreshAdapter && recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}

    /**
     * Clears the fetch state at once, then on the handler closes the progress dialog, fills the
     * trackInfo strings from the item and stream info, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;

		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Without stream info, the dialog shows only the item's title and an empty
					// stream section.
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String separator = System.getProperty("line.separator");
						String shoutcast = streamInfo.getSongTitle();
						// A current song title is added below the station title after two line
						// separators; "Station" and "Song" give "Station", a blank line, "Song".
						if (shoutcast.length() > 0) {
							trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A nonzero status reads as online; the listener counts, peak, maximum and
						// bitrate follow, one per line.
						trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Fresh info always opens at the top of the description.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

                    isDifferentFromLastBad(item.uri);

				}
			});
		}
	}

    private boolean isDifferentFromLastBad(String url) {
        // True only for a non-null url that differs from lastBadUrl; a null url yields false, so
        // it gets empty stream info without a fetch.
        boolean different = false;
        if (url != null && !url.equals(lastBadUrl)) {
            different = true;
        }
        return different;
    }

    // Hands a freshly loaded playlist to the service, keeping the current track where the lists match.
    private void adoptPlaylist(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                // Callers set `playlist` to the loaded list first. If the service's list does not
                // match it and is not the same list either, the service keeps its own list and
                // nothing is handed over.
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSameAs(loadedList)) {
                        return;
                    }
                    // The old current index is kept unless it no longer points at the service's
                    // current item; then that item is searched in the loaded list by item, then by
                    // uri, and an invalid result leaves the loaded index unchanged.
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedList.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state before replacing the
                // service's list.
                loadedList.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    private void playTrack(final int index) {
		// Moves this list's cursor, then plays the row through the service; without a service or
		// an adapter item only the cursor moves.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter) adapter : null;

		AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces the next updateFromService to write the new track's title.
			trackTitleView = null;

            // When not yet bound, binds with the play intent; the connection callback then
            // refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateFromService();
            }

		}
	}

    @Override
    public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();

		Analytics.logEvent("Radio", "Play", "Radio53458");
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && !item.type.isStream()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }

		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings;

		int version = Build.VERSION.SDK_INT;
		// From API 23, writing system settings needs a separate user grant checked by
		// Settings.System.canWrite; earlier versions grant it at install.
		if (version >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	private boolean hasTelephony() {
		TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone, so ringtone options are only withheld
		// when the phone type reports none.
		return teleManager == null || teleManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void runWithStoragePermission(int setType, int position) {
		// The type and row are stored first because the rationale dialog and the system permission
		// prompt return asynchronously.
		pendingSetType = setType;
		pendingTrackIndex = position;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {

			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
								// The set type is the request code, so onRequestPermissionsResult
								// picks the ringtone type from it.
								ActivityCompat.requestPermissions(Radio53458.this, permissions, pendingSetType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSetType = -1;
								pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSetType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);

			} else {
				String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, setType);
			}
		} else {
			// With storage permission already held, the ringtone is set at once and the pending
			// request cleared.
			switch (setType) {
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

			pendingSetType = -1;
			pendingTrackIndex = -1;
		}
	}

	private String ringtoneTypeName(int type) {
		int id;
		switch (type) {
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
				// Only the three RingtoneManager types are valid; callers pass no others.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void setAsRingtone(int position, int type) {
        // Checks, in order, mounted storage, a playlist, a valid row, not a live stream, and
        // telephony for phone ringtones, each with its own toast, before sending the item, folder
        // and type to SetRingtoneService.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);


            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
	}

    private void requestWriteSettingsPermission(final int setType, final int position) {
		// The type and row wait here while the user visits the system settings screen, which
		// returns through onActivityResult with code 50.
		pendingSetType = setType;
		pendingTrackIndex = position;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is aimed at this app through a package: uri naming
						// the app's package.
						intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingSetType = -1;
						pendingTrackIndex = -1;
				}
			}
		};
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSetType = -1;
                pendingTrackIndex = -1;
            }
        };
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is applied to both this list and the service's list, then persisted under
        // PLAYLIST_MODE, where currentShuffleMode reads it back.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
		if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				audioPlaylist.shuffleMode = shuffleMode;
			}
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the new mode is stored before anything reads it
				// back.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service changes its own repeat mode through its method; the mode is then persisted
		// under REPEAT_MODE, which PlaylistManagerReceiver applies to every loaded list.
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored; the single Toast is created on first use and reused
		// after that.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

		// OK and Cancel share one click listener, which tells them apart by the button value.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private SharedPreferences getPrefs() {
		// This named file holds shuffle and repeat modes; the per-activity preferences used for
		// list position are a separate file.
		return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode currentShuffleMode() {
        // Example: a saved "SHUFFLE" wins; with nothing saved the list's mode is used, then the
        // service's, and SEQUENTIAL last.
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

	private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file if it is no older than maxAge
        // milliseconds; results come back through the manager broadcasts registered in onStart.
        Intent expandIntent = new Intent("com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.action.LOAD", null, this, Radio53458_PlaylistManager.class);
		expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio53458_playlist.json");
        expandIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(expandIntent);
	}

	private void expandPlaylist() {
        // Seeds the manager with an empty list carrying name, modes and owner, then asks it to
        // fill it from the four resource arrays and save the result; the spinner runs until an
        // expanded or error broadcast hides it.
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53458_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio53458/radio_playlist_5";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The seed is handed to the manager before the service is started, so it is in place when
        // the expand request runs.
        Radio53458_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53458_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53458_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53458_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53458_track_types);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio53458_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
	}

    private void refreshAdapter() {
        // Creates the adapter once and afterwards only swaps its list, restores the scroll
        // position, restarts the cache sync and then, with a list and service present, consumes a
        // pending autoplay by the same rule as playbackConnection.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53458);
			recyclerView.setAdapter(adapter);
		} else {
            PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
		}

        restoreListIndex();

        // Cancelling the old task keeps at most one sync running, and its late result is then
        // ignored.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;

        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

	private void restoreListIndex() {
		// The position comes from the per-activity preferences written by saveListState,
		// defaulting to the first row.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {

		if (layoutManager != null) {
			// With no completely visible row, NO_POSITION is replaced by 0 so the scroll restores
			// to the top.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {
						// The list's player state and current index are stored alongside the
						// scroll position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}

		}
	}


	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private Handler handler = new Handler();
	private int lastRotation = -1;
	private int autoPlayTrack = -1;
	private boolean timeBlinkVisible = false;
	/**
	 * Each tick applies the flag and then flips it; starting from false, the first tick hides the
	 * time and the second shows it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Updates seek bar and time every second and reschedules itself only while the service is
	 * playing, so it stops by itself at pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String duration = TimeFormatter.format(seekPosition);
						setTimeText(duration);
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						String duration = TimeFormatter.format(seekPosition);
						setTimeText(duration);
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private void setTimeText(String text) {
		// The time view is looked up lazily and may be null if the layout lacks it.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// False without a service or list; otherwise whether the service holds this same list by
		// Playlist.isSameAs.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

    private void showRefreshSpinner() {
        // Without the menu item, the request is remembered for onCreateOptionsMenu to carry out.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
        }
    }

	private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item so a remembered request does not start later.
		startProgressWhenReady = false;
    }

	private void savePlaylist() {
        // The current list is handed to the manager before the SAVE request starts, so the service
        // writes this list to the named file.
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.action.SAVE", null, this, Radio53458_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio53458_playlist.json");
        Radio53458_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
}
