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

public class Radio91752 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener {

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	/**
	 * Stays -1 until onCreate fills it with the app accent color; it is passed to
	 * AppInfo.getAppName when share text falls back to the app name.
	 */
	int defaultColor = -1;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retaining;
	/**
	 * Static, so one checker serves every instance of the activity; isParentReachable passes it
	 * this activity and the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio91752_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	/**
	 * These three codes do two jobs: they are the sound type kept in pendingType, and they are the
	 * request code for the storage permission, so onRequestPermissionsResult can map a result back
	 * to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	protected static final int FILE_SAVE_PERMISSION_RINGTONE = 1;
	protected static final int FILE_SAVE_PERMISSION_NOTIFICATION = 2;
	protected static final int FILE_SAVE_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult; it is kept
	 * apart from the values 1 to 3 that are used for runtime permission requests.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Sound type and track position chosen from the context menu while permissions are being asked
	 * for; -1 in either means nothing is pending. They are cleared after a grant, a refusal, a
	 * dialog cancel or any permission result.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Last text passed to setTrackTitle; it is saved in onSaveInstanceState, shown again from
	 * onCreate, and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the same toast
	 * instead of creating another one.
	 */
	private Toast toast = null;

	/**
	 * These start with fixed values and are replaced by applyToolbarColor, which runs from
	 * onCreate and whenever a toolbar swatch arrives.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeAccent = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * A value of -1 means no swatch color: a bg of -1 leaves the control bar background as it is,
	 * and an fg of -1 makes applyToolbarColor take the text color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bg, int fg) {
		if (bg != -1) {
			toolbarColor = bg;

			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(fg);
	}

	/**
	 * Resolves the foreground color and applies it. With col == -1 the text color of the toolbar
	 * theme is used, and if that theme attribute is missing (id 0) themeColor keeps its previous
	 * value. The accent color starts as themeColor and is then asked from the themed context, with
	 * themeColor passed along. Only the play, pause and stop images and the title and time texts
	 * are tinted, each skipped if the view is missing.
	 */
	private void applyToolbarColor(int col) {
		if (col == -1) {
			int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (id != 0) {
				col = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
				themeColor = col;
			}
		}
		else themeColor = col;
		themeAccent = themeColor;

		int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (id != 0) {
			themeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), themeColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		playImage = (ImageView)findViewById(R.id.pause);
		if (playImage != null) playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(themeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(themeColor);
		playImage = (ImageView)findViewById(R.id.stop);
		if (playImage != null) playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Null until audioConnection connects, and set to null again in onDestroy, so every use checks
	 * for null first.
	 */
	private AudioService audioService;
	private boolean autoPlay;
	/**
	 * bindRequested is set as soon as bindService is called, before any connection arrives; onStop
	 * unbinds when either flag is set, so a bind still waiting for its connection is also
	 * released.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	/**
	 * Decide which context menu entries are added and whether their actions run; with these
	 * starting values the ringtone, notification and alarm entries are not added, while the share
	 * entry and the share toolbar button are.
	 */
	private boolean showRingtone = false;
	private boolean showNotification = false;
	private boolean showAlarm = false;
	private boolean showShare = true;
	private boolean showShareButton = true;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * The list this activity shows. It is replaced when the playlist manager broadcasts a loaded
	 * or expanded list, and in onServiceConnected by the service's own instance when both describe
	 * the same list.
	 */
	private Playlist playlist;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Flipped by blinkTimer on each tick so the time text flashes while playback is paused.
	 */
	private boolean blinkOn = false;

	/**
	 * Created when the activity object is built, so runnables posted to it run on that thread; the
	 * track-info callbacks post their UI work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * True when the track resource arrays need expanding by Radio91752_PlaylistManager; it decides
	 * whether onStop saves the list and whether onRestart reloads or expands it.
	 */
	private boolean playlistIsExpandable;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheSyncTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;

	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady remembers a refresh-progress request made before the options menu
	 * exists; needRefreshAction decides whether the refresh item stays in the menu. Both are kept
	 * in the saved instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Returns true when there is no TelephonyManager as well, so only a device that reports
	 * PHONE_TYPE_NONE counts as having no telephony. This hides the ringtone menu entry and blocks
	 * setting a ringtone.
	 */
	private boolean hasTelephony(){
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE));
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// For handling actions from context menu.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id picks the action and the item id carries the track position, matching how
		// onCreateTrackContextMenu fills the menu; for example group 4 with item id 7 shares track
		// 7. A position of -1 is passed on to the superclass.
		final int groupId = item.getGroupId();
		final int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);

		switch (groupId) {
			// Groups 1 to 3 first need permission to write system settings; if it is missing,
			// requestWriteSettings stores the type and position and sends the user to the settings
			// screen, and onActivityResult continues from there.
			case 1:
				if (showRingtone) {
					if (canWriteSettings())
						setSoundWithPermission(FILE_SAVE_PERMISSION_RINGTONE, position);
					else requestWriteSettings(FILE_SAVE_PERMISSION_RINGTONE, position);
				}
				break;
			case 2:
				if (showNotification) {
					if (canWriteSettings())
						setSoundWithPermission(FILE_SAVE_PERMISSION_NOTIFICATION, position);
					else requestWriteSettings(FILE_SAVE_PERMISSION_NOTIFICATION, position);
				}
				break;
			case 3:
				if (showAlarm) {
					if (canWriteSettings())
						setSoundWithPermission(FILE_SAVE_PERMISSION_ALARM, position);
					else requestWriteSettings(FILE_SAVE_PERMISSION_ALARM, position);
				}
				break;
			case 4:
				// Shares the selected track, not the one that is playing: the text comes from
				// buildNowPlayingText, an empty result falls back to the listening_to string with
				// the app name, and startActivity runs only when an intent was built.
				if (showShare) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String nowPlayingText = buildNowPlayingText(item2);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										AppInfo.getAppName(this, defaultColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null) startActivity(intent);
				}
				break;
			case 6:
				// Stores the item in trackInfoItem before showing the progress dialog, because
				// onPrepareDialog for DIALOG_GET_TRACK_INFO reads that field to start the lookup.
				AudioItem trackInfoItem = null;
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(position);
					if (item2 != null) trackInfoItem = item2;
				}
				if (trackInfoItem != null) {
					this.trackInfoItem = trackInfoItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
				break;
			// Download-then-play: a PLAY intent for AudioService with this position, player type
			// 3, the playlist id, the manager prefix and the title is wrapped in a PendingIntent,
			// and the cache service gets it as the intent to fire for autoplay. A second
			// PendingIntent that reloads the saved playlist file rides along inside the PLAY
			// intent.
			case 11: {
				if (this.playlist == null) break;
				AudioItem item2 = this.playlist.getItem(position);
				// Only remote tracks that are not live streams can be downloaded; any other item
				// leaves this case without doing anything.
				if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
					int playIntentCode = RequestCodes.next();
					Playlist p = this.playlist;
					String trackTitle = item2.title;
					Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
					intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);

					if (p != null) intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", p.id);
					String pmprefix = Radio91752_PlaylistManager.getPreferencesName();
					intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", pmprefix);

					if (trackTitle != null && !trackTitle.isEmpty()) intent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", trackTitle);
					Intent intentPL = Radio91752_PlaylistManager.createLoadIntent(this, "Radio91752_playlist.json");
					// Each PendingIntent takes a code from RequestCodes.next; with flag 0, a
					// request that matched an earlier PendingIntent would get that one back with
					// its old extras, so different codes keep this track's extras.
					PendingIntent pendingItent = PendingIntent.getService(this, RequestCodes.next(), intentPL, 0);
					intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", pendingItent);

					PendingIntent pi = PendingIntent.getService(this, playIntentCode, intent, 0);
					if (pi != null) {
						// When bound, the cache service is called directly; otherwise the same URI
						// and autoplay intent go to it as a DOWNLOAD intent through startService.
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri, false, true, pi);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pi);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio91752");
					} else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

				}
				break;
			}
			case 12: {
				if (this.playlist == null) break;
				AudioItem item2 = this.playlist.getItem(position);
				if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
					// The DOWNLOAD intent sets AUTOPLAY to false, so the track is downloaded
					// without starting playback; a bound service is asked to queue the URI
					// instead.
					if (audioCacheService == null) {
						Intent i = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item2.uri);
						i.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
						startService(i);
					}
					else audioCacheService.queueDownload(item2.uri);
				}
				break;
			}
			case 13: {
				// Cancelling needs a bound cache service; without one nothing happens.
				if (this.playlist != null && audioCacheService != null) {
					AudioItem item2 = this.playlist.getItem(position);
					if (item2 != null) audioCacheService.cancelDownload(item2.uri);
				}
				break;
			}
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio91752");
				break;
			case 16: {
				// Pause and stop here only act when the service is playing this same list and the
				// position is playable; before the pause or stop action is sent, the player type
				// is set to 3 and autoplay is turned off.
				if (this.audioService != null && playlist != null
						&& playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isPlayable(position)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent sintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(sintent);
				}
				break;
			}
			case 17: {
				if (this.audioService != null && playlist != null
						&& playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isPlayable(position)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent sintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(sintent);
				}
				break;
			}
			// Sets cache priority 0 for the track. If the service is playing this list, playback
			// is stopped first; either way the list is redrawn only when something changed, and
			// nothing changes without a bound cache service in the second branch.
			case 18: {
				if (this.audioService != null && playlist != null) {
					boolean needsRefresh = false;
					if (playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isPlayable(position)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.stop();
						if (audioCacheService != null) {
							audioCacheService.setPriority(this.playlist.getUri(position), 0);
						}
						needsRefresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setPriority(this.playlist.getUri(position), 0);
						needsRefresh = true;
					}
					if (needsRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				if (this.playlist == null) break;
				AudioItem item2 = this.playlist.getItem(position);
				if (item2 == null) break;
				// Deletes directly through a bound cache service, or by sending a DELETE intent
				// with the track URI when the service is not bound.
				if (audioCacheService != null) audioCacheService.delete(item2.uri);
				else {
					Intent i = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", item2.uri);
					startService(i);
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Shows popup context menu.
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, int position) {
		// Builds no menu for a missing playlist or an invalid position. Every entry uses the
		// position as its item id, so onContextItemSelected can recover the track from the group
		// id and item id.
		if ((playlist == null) || !playlist.isValidIndex(position)) return;

		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also needs telephony, since setSound refuses ringtones on devices
		// without it.
		if (showRingtone && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotification) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarm) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// Download, queue, cancel, priority and delete entries are only offered for items whose
		// type is not a stream.
		if (item != null && !item.type.isStream()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download);
			menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();

		// Hands the activity's playlist to the service, then asks it to play the list's current
		// index, or index 0 when there is no playlist, with player type 3.
		if (id == R.id.play) {
			if (audioService == null) return;
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			if (playlist != null)
				intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", playlist.getCurrentIndex());
			else
				intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", 0);
			intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio91752");
		} else if (id == R.id.pause) {
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {
			// When the service is playing this list, the rewind or skip goes to the service;
			// otherwise only the activity's own list moves its current index and the rows are
			// redrawn, and no playback starts.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
			// getShuffleMode so the stored preference wins.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist or no
			// repeat mode it counts as OFF, so the first tap turns on ONE_TRACK.
			Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeat) {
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

	@Override
	public void onPause() {
		super.onPause();

		// Stores the scroll position so restoreScroll can return to it the next time the list is
		// populated.
		saveListState();

		retaining = false;
	}

	/**
	 * The playlist itself goes to the manager through the static setLoadedPlaylist, and only the
	 * file name travels in the intent, so the static must be set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.action.SAVE", null, this, Radio91752_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio91752_playlist.json");
		Radio91752_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves only expandable lists, and only when the manager is neither saving nor expanding,
		// so a save does not start on top of one that is still running.
		if (playlistIsExpandable) {
			if (!Radio91752_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Cancels the cache sync because its background pass reads the activity's services and
		// playlist.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested is copied first because the next block clears it, and both services were
		// bound together in onStart; the copy lets the cache connection be unbound even if its
		// connection has not arrived yet.
		boolean wasRequested = bindRequested;
		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		if (cacheBound || wasRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Each receiver is unregistered and nulled so onStart registers a fresh one.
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

		// The progress updater and the blink timer start again from onStart and the service
		// connection.
		if (timeCurrentView != null) {
			// The time text is made visible again because a blink may have left it hidden.
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		if (blinkTimer != null) blinkTimer.stop();

		// Clearing these views forces setTrackTitle and the state receiver to look them up again,
		// and lets updateNowPlaying set the title after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored before playTrack changes the list's current index.
		if (position < 0) return;
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio91752");
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts a fresh expansion: an empty list with the name, modes and owner class set is handed
	 * to the manager through setLoadedPlaylist, and the intent carries the resource ids of the
	 * file, title, description and type arrays plus the file name, with saving after expansion
	 * requested. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives at PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91752_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio91752/radio_playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio91752_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91752_track_files);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91752_track_titles);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91752_track_descriptions);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91752_track_types);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio91752_playlist.json");
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys are read back in onCreate. The scroll offset of the track info view is only
		// stored while that dialog is showing, and onCreate falls back to 0 when it is missing.
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Creates the adapter only once and afterwards only swaps its playlist. An explicit
	 * AutoPlayTrack from the launch intent wins over autoPlay. Either plays only when the service
	 * is stopped, or when it is paused on a different list. autoPlayTrack is consumed once here or
	 * in onServiceConnected, whichever first sees both a playlist and a service.
	 */
	private void populateList() {
		RecyclerView rv = recyclerView;
		if (rv == null) return;
		// The adapter is built only on the first call; later calls just swap its playlist, which
		// keeps the RecyclerView's adapter instance.
		if (rv.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio91752);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Scrolls after the adapter holds the list, so the stored position refers to real rows.
		restoreScroll();

		// Any earlier sync is cancelled so one CacheSyncTask runs against the current playlist.
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();

		if (playlist != null && audioService != null) {
			// Example: a launch with AutoPlayTrack 2 and a stopped service plays track 2; with the
			// service paused on this same list nothing plays, but autoPlayTrack is still reset to
			// -1 so it is not tried again.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				// Returns before autoPlay is cleared; when autoPlay is false there is nothing to
				// clear.
				if (!autoPlay) return;
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(0);
			}
			autoPlay = false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read again on each start.
		streamMode = PodcastPreferences.getPlayerType(this);
		// Binds only once per start. Both services are bound in the same block, which is what
		// onStop relies on when it decides whether to unbind the cache connection.
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Receivers go through the LocalBroadcastManager created in onCreate, so only
			// broadcasts sent inside this app reach them.
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
		}

		// Shows the current title and time right away if the service is already connected and
		// playing this list.
		updateNowPlaying();
	}

	/**
	 * Runs the storage permission step of setting a sound. Without the permission it shows a
	 * rationale dialog or requests the permission directly, using soundtype as the request code;
	 * with the permission it sets the sound right away and clears the pending pair.
	 */
	private void setSoundWithPermission(int soundtype, int position) {
		pendingType = soundtype;
		pendingIndex = position;

		// Check if the external storage write permission is already granted.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// pendingType still equals soundtype here, so the request
										// code again names the sound type for
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Radio91752.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundtype);
			}
		} else {
			// Go ahead and set the sound.
			switch(soundtype) {
				case FILE_SAVE_PERMISSION_RINGTONE:
					setSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case FILE_SAVE_PERMISSION_NOTIFICATION:
					setSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case FILE_SAVE_PERMISSION_ALARM:
					setSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// The track comes from pendingIndex, which setSoundWithPermission stored before asking.
		// The pending pair is cleared after every result, including codes passed to the
		// superclass.
		switch (requestCode) {
			case FILE_SAVE_PERMISSION_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case FILE_SAVE_PERMISSION_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case FILE_SAVE_PERMISSION_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	// Shows popup indicating reason for a single request for permission.
	private void showPermissionDialog(String message,
							  DialogInterface.OnClickListener listener,
							  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * Prefers what the service is playing: its title, unless it is the no_track text, wrapped in
	 * listening_to, plus the URI for a remote item. With no service track it uses the playlist's
	 * current item, and with neither it uses the app name; for example, a remote item with title
	 * "Song" gives listening_to("Song") followed by a space and its URI.
	 */
	private void shareSong() {
		String shareText = "";
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getTrackTitle();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (shareText.length() > 0) shareText += " ";
				shareText += item.uri;
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);

		startActivity(intent);
	}

	// Updates the text of the track title.
	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the text is saved across
		// recreation.
		statusText = title;
		if (trackTitleView == null)  trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)  trackTitleView.setText(title);
	}

	// Updates the text of the current playback time.
	private void setTimeText(String time) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(time);
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is only set when
	 * trackTitleView is null, a position of -1 shows 0:00, and while playing the progress updater
	 * is rescheduled one second later, after any earlier post is removed so only one is waiting.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) setTrackTitle(audioService.getTrackTitle());
				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else setTimeText("0:00");
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
				setTimeText("0:00");
			updatePlayButtons(audioService.isPlaying());
		}
	}

	// Starts playback of one of the tracks.
	private void playTrack(int position) {
		// The current index is set before the checks below, so a missing item or service still
		// leaves that track selected in the list.
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = pla != null? pla.getItem(position) : null;
		if (item == null) return;
		if (audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", position);
		// The PLAY intent goes out before binding, and the same intent is reused for bindService
		// when the activity is not bound yet; once bound, the display is refreshed at once.
		startService(intent);

		// Clearing the view reference lets updateNowPlaying write the new track's title.
		trackTitleView = null;
		if (!audioBound) {
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateNowPlaying();
		}
	}

	// Updates the current track time.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			/* Update every second */
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Writes the mode to the activity's list, the service's list and the preference
	 * "PLAYLIST_MODE" as the enum name, which getShuffleMode reads back with valueOf; a toast is
	 * shown only for a non-empty message.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, String showNow) {
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist p = audioService != null?
				audioService.getPlaylist() : null;
		if (p != null) p.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (showNow != null && showNow.length() > 0) showToast(showNow);
	}

	/**
	 * Same pattern as shuffle: the service, the activity's list and the preference "REPEAT_MODE"
	 * get the mode; PlaylistManagerReceiver reads that preference back when a list arrives.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String showNow) {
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
		if (showNow != null && showNow.length() > 0) showToast(showNow);
	}

	/**
	 * A private preference file shared by the shuffle and repeat settings; the scroll position
	 * lives in the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins; otherwise the mode comes from the playlist, then the service,
	 * then SEQUENTIAL. A stored name that is not one of the constants makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void updatePlayButtons(boolean isPlaying) {
		// A playing service counts only when it is playing this playlist, so the play and pause
		// buttons show as stopped while another list plays. Exactly one of the two is visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef; the result may be null, which the
			// checks below handle.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// A service with no list, or an empty one, gets this activity's list. When both
				// describe the same list, the activity adopts the service's instance, so its
				// current index and state match the player, and the adapter is switched to it.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(p)) {
					playlist = p;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
					if (pla != null) pla.setPlaylist(p);
				}
				// Pending autoplay runs here when the playlist arrived before the service did, with
				// the same guard as populateList.
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// mayPlay is the same guard populateList uses: play when stopped, or when paused
				// on a different list. A pending track index is used before the plain autoPlay
				// flag, and both are consumed whether or not playback starts.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
				if (autoPlayTrack >= 0) {
					if (mayPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlay = false;
				}
				else if (autoPlay) {
					if (mayPlay) playTrack(0);
					autoPlay = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The index and cache file names are set right after connecting, before any other use
			// of the cache service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setIndexFile("audio_cache.dat");
			audioCacheService.setCacheFile("Radio91752_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The track info loader is dropped together with the cache binding.
			trackInfoLoader = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible; every path that stops the timer
	 * also makes the text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Hands the loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist loaded) {
		// If the service holds no list, the loaded list is simply handed over. If it holds another
		// list, nothing happens. For the same list, the loaded list gets the service's track
		// selected: the service list's current index when its item still matches the service's
		// current item, otherwise the index of that item in the loaded list, found by item and
		// then by URI. For example, if the playing item sat at index 4 and sits at index 7 in the
		// loaded copy, index 7 is selected.
		if (audioService != null && loaded != null) {
			Playlist ap = audioService.getPlaylist();
			if (ap != null) {
				Playlist.prepare();
				// When the service's list matches the activity's list, the index search is skipped
				// and only the player state is copied.
				if (!ap.matches((Object) playlist)) {
					if (!ap.isSameAs(loaded)) return;
					int trackIndex = ap.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(ap.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = loaded.indexOf(item);
							if (trackIndex == -1)
								trackIndex = loaded.indexOfUri(item.uri);
						}
						else
							trackIndex = -1;
					}
					if (loaded.isValidIndex(trackIndex))
						loaded.setCurrentIndex(trackIndex);
				}
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

	private boolean cacheFileExists(String fileName) {
		// False for a missing cache service or an empty or null name; otherwise it checks the file
		// at the path the cache service returns.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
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

	// Handles messages relevant to audio playback.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// list's playback does not change these controls.
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
				intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name and is turned back into PlaybackState with
				// valueOf.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getTrackTitle());
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so they can show the playing track's
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. While the service is stopped, any
				// other text is replaced by an empty title, unless the title already shows
				// no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isSame is taken before playlist is replaced, so it compares the service's list
				// with the old list; a service with no list also counts as the same.
				boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio91752_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list takes the repeat mode from preferences (OFF when none is
					// stored) and the shuffle mode from getShuffleMode, then goes to the service,
					// to the adapter, and back to the manager to be saved.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					populateList();
					savePlaylist();
					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio91752_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// Handled like a loaded list but without saving again, since expandPlaylist
					// asked the manager to save after expanding; the refresh spinner stops whether
					// or not a list arrived.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					populateList();
					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) // Nothing to do.
			{
			}
			else if ("com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.broadcast.ERROR".equals(action)) {
				String result = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
				if (result != null) {
					// The status comes as an enum name; only an expansion error stops the refresh
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh creation; -1
	 * means none. It is consumed once by populateList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored position defaults to 0, the top of the list.
			int scrollItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(scrollItem);
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when no row is fully visible and the
			// layout manager returns -1.
			int scrollItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollItem == -1) scrollItem = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service and playlist both exist and the service's list describes the
		// same list.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True while the track info dialog is meant to be shown; cleared by its OK button or by
	 * cancelling, and kept across recreation.
	 */
	boolean showingTrackInfo;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its result does not arrive after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed. An EXPANDED status expands again, and a SAVED
		// status loads the file with a maximum age of 1000 * 60 * 60 * 24 = 86,400,000 ms, one
		// day.
		if (playlistIsExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio91752_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen continues with the storage permission step when
		// the setting is now granted and a choice is still pending; otherwise the pending pair is
		// cleared.
		switch(requestCode) {
			case WRITE_SETTINGS_PERMISSION: {
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						setSoundWithPermission(pendingType, pendingIndex);
					}
				}
				else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the choice first, because the user leaves for the system settings screen and the
	 * result comes back through onActivityResult with WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettings(int soundtype, int position) {
		pendingType = soundtype;
		pendingIndex = position;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
				message,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								goToSettings.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
								startActivityForResult(goToSettings, WRITE_SETTINGS_PERMISSION);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no separate write-settings grant, so true is returned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		return Settings.System.canWrite(this);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks run in order and each failure shows a toast: storage mounted, playlist present, valid
	 * index, not a live stream, and telephony for ringtones. On success SetRingtoneService gets
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void setSound(int position, int mode) {
		if (!isExternalStorageMounted()) {
			String ringtone_type = getSoundName(mode);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtone_type), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			String ringtone_type = getSoundName(mode);
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtone_type), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony()) {
			if (mode == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", mode);

		startService(intent);
	}

	/* Returns the name of the sound type for the given RingtoneManager type. */
	private String getSoundName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types used by setSound are accepted; any other
				// value throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Ids of managed dialogs used with showDialog and removeDialog: the result view and the
	 * progress dialog shown while the lookup runs.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Item whose info is being fetched; it is parcelled into the saved state, and onCreate treats
	 * a restored item as a lookup still in progress.
	 */
	AudioItem trackInfoItem;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	private TrackInfoLoader trackInfoLoader;

	/**
	 * URL of a stream whose status lookup failed; volatile so a value written from another thread
	 * is seen by isDifferentFromLastBad, and it is kept in the saved state.
	 */
	volatile String lastBadUrl;

	/**
	 * Running lookup task; it is cancelled from the progress dialog and from onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * For title "Song", album "A", no artist, year "1999" and URL "u", the text is "Song (A, 1999)
	 * u" inside the listening_to string. With no title, the URL alone is used. With neither, or a
	 * null item, the text is empty, so callers fall back to the app name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = null;
			String album = null;
			String year = null;
			String artist = null;
			boolean hasAlbum, hasArtist, hasYear;

			title = item.title;

			if (title != null && title.length() > 0) {
				album = item.album;
				artist = item.artist;
				year = item.year;
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;
				// Parts are joined by ", " inside the parentheses: album first, then artist, then
				// year. For example, with only artist "B" and year "1999" the text is "Song (B,
				// 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = title + " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) nowPlayingText += ", " + artist;
						if (hasYear) nowPlayingText += ", " + year;
					}
					else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) nowPlayingText += ", " + year;
					}
					else if (hasYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}
				else nowPlayingText = title;

				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else {
				// Without a title the URI stands alone, and the album, artist and year are not
				// used.
				title = item.uri;
				if (title != null && title.length() > 0) nowPlayingText = item.uri;
			}
		}
		if (nowPlayingText.length() > 0) nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
				return dialog;
			}
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup and removes the dialog,
						// so it is built again for the next request.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}
		dialog = super.onCreateDialog(id);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Runs on each showDialog call. Every section with empty text has its heading, line
			// and text hidden, and an empty title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the newly set description text
							// has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			// Each time the progress dialog is prepared, a lookup starts for trackInfoItem: stream
			// status for live streams, asset tags for assets and stream tags for other items. Each
			// task is stored in trackInfoTask so it can be cancelled.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						trackInfoItem = item;
						// The helper also keeps the URL of a stream that failed, so it isn't asked again.
						StreamStatusTask.DownloadListener callback = new Radio91752DownloadListener(this, item);
						StreamStatusTask task = new StreamStatusTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					// A live URL equal to lastBadUrl skips the network query and shows the item's
					// own fields.
					showTrackInfo(item, StreamInfo.empty());
				}
				else {
					trackInfoItem = item;
					// The tags of a file or asset go to the dialog through the helper.
					InfoCallback callback = new Radio91752InfoCallback(this, item);
					String url = item.uri;
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String folder = playlist != null ? playlist.folder : null;
							String filename = url;
							// With folder "radio" and URI "a.mp3" the asset opened is
							// "radio/a.mp3"; an empty or missing folder uses the URI alone.
							if (folder != null && !"".equals(folder))
								filename = folder + '/' + url;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						}
						catch (IOException ex) {
							// On failure the lookup state is cleared and the dialog removal and
							// toast are posted, so they run after this prepare call returns.
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										Toast.makeText(Radio91752.this, R.string.could_not_download_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(url);
					}
				}
			}
			else {
				// Without an item there is nothing to look up, so the progress dialog is removed
				// through a posted runnable and a toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
							Toast.makeText(Radio91752.this, R.string.could_not_download_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/** Forgets the lookup that has finished, as showTrackInfo does. */
	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** The track info view shows from its top. */
	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}

	/** The track info dialog is built afresh for the track. */
	void prepareTrackDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The lookup is marked finished at once; the dialog work is posted to the handler, which
		// runs it on the thread that created the activity.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String lineSeparator = System.getProperty("line.separator");
					String streamTitle;
					// With stream info, the song title is added to the item title after two line
					// separators, and the status text reports online when status is nonzero, then
					// the listener counts and the bitrate. Artist, album and year are blanked so
					// onPrepareDialog hides those sections.
					if (info != null && info != StreamInfo.empty()) {
						streamTitle = info.getSongTitle();
						if (streamTitle.length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						trackInfoShoutcast =
								getString(info.status != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
										getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
										getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio91752.this.showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	private boolean isDifferentFromLastBad(String url) {
		// False for a null URL. While lastBadUrl is null, every non-null URL counts as different.
		return url != null && !url.equals(lastBadUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is either pinned to the toolbar with its icon or removed.
		if (showShareButton) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh is possible; a progress request made before
		// the menu existed starts now that the item is available.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshProgress();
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
	 * The maximum age in milliseconds is passed to the manager; onCreate passes one day, or 0
	 * while track info is showing or being fetched, and onRestart passes one day.
	 */
	private void loadPlaylist(long expiryDuration) {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio91752.PlaylistManager.action.LOAD", null, this, Radio91752_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio91752_playlist.json");
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryDuration);
		startService(intent);
	}

	private void startRefreshProgress() {
		// Before the menu exists there is no refresh item, so the request is remembered and
		// onCreateOptionsMenu starts the progress.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else startProgressWhenReady = true;
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				// The scroll position is stored before the list is expanded again, so populateList
				// can restore it afterwards.
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Radio", "Refresh", "Radio91752");
				handled = true;
				break;
			}
			case R.id.share:
				shareSong();
				handled = true;
				break;
			// The shuffle items leave handled false, so the superclass handler is also consulted
			// for them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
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
			// The stop item only acts when the service is bound, but it is reported as handled
			// either way.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private void showToast(String message) {
		// Empty or null messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first because onStart and onStop register and unregister every receiver through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio91752_activity_title);
		// The controls layout replaces the stub; setInflatedId(NO_ID) lets the inflated layout
		// keep its own id, and the stub is hidden if inflation returns null.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) defaultColor = AppInfo.getAccentColor(this);

		// The local flag is also true when a lookup item was restored, while the field keeps only
		// the saved ShowingTrackInfo value; either one makes the playlist load use a maximum age
		// of 0.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) showingTrackInfo = true;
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
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The launch intent's track and autoplay only apply to a fresh creation; autoplay is
			// also off when the activity was opened from a notification.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlay = savedInstanceState == null && !fromNotification;

		// If the manager is not already loading, an expandable list is loaded from its file with a
		// maximum age of 1000L*60*60*24 = 86,400,000 ms, and any other list is built from the
		// resource arrays and shown at once. Otherwise the list will arrive by broadcast, the
		// flags are worked out only on a fresh creation, and the spinner starts if an expansion is
		// running.
		if (!Radio91752_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Radio91752_track_types, R.array.Radio91752_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				long duration = 1000L*60 * 60 * 24;
				if (this.showingTrackInfo || showingTrackInfo) duration = 0L;
				loadPlaylist(duration);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name =
						"Radio91752/radio_playlist_0";
				builder = builder.addTracks(
						this,
						R.array.Radio91752_track_files,
						R.array.Radio91752_track_titles,
						R.array.Radio91752_track_descriptions,
						R.array.Radio91752_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				this.playlist = builder.build();
				populateList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio91752_track_types, R.array.Radio91752_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Radio91752_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if (display != null) {
			// Rotation is read from the default display.
			displayRotation = display.getRotation();
		}

		// Applies theme-based colors until a toolbar swatch, if any, replaces them.
		applyToolbarColor(-1);
	}

	// Brings the cache state of the playlist's tracks in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute(). doInBackground reads the activity's playlist and
		 * services from a worker thread, each once.
		 */
		Radio91752 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// One copy of each field the main thread replaces or nulls.
			Playlist playlist = activity.playlist;
			// With a bound cache service, each track's cache record is checked against the disk: a
			// cached file that is missing, or present while storage is unmounted, is marked
			// uncached, and a DOWNLOADED record becomes cached or goes back to NONE. QUEUED remote
			// non-live tracks are queued again when online, a PLAYING or STREAMING record on any
			// track that is not the current one becomes STOPPED, and the current track gets
			// STREAMING, PLAYING or PAUSED from the service, while a stopped service leaves it
			// unchanged.
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = isExternalStorageMounted();
				boolean downloadAllowed = NetworkState.isOnline();
				if (audioService != null) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					// With a different list, isCurrent has no effect, because each check that
					// reads it also tests sameList.
					AudioItem current = sameList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The loop stops early once the task is cancelled, so a cancel in onStop or
					// populateList ends the pass.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean isCurrent = track.isSameAs(current);
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setCached(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (track.isRemote() && !track.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(track.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!sameList || !isCurrent)) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (sameList && isCurrent) {
								CacheItem.CacheState newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(url, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the cached flag and the DOWNLOADED state are
					// made to agree with the files; records already in agreement are skipped and
					// not counted as changed.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCached(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object o) {
			// The result is whether any record changed; the rows are redrawn only then, and only
			// if the task was not cancelled and the list view still exists.
			Boolean result = (Boolean) o;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}// End of Activity class
