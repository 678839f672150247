/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService bound alongside it for each track's download state. onCreate either builds
 * the playlist directly from resource arrays or asks Radio144049_PlaylistManager to load or expand
 * it; those results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers, and onStop undoes all of it. Service broadcasts update the
 * title, elapsed time, seek bar and play/pause buttons, but only while the service holds this
 * activity's playlist. Button taps, the row context menu and the options menu send action intents
 * to the services, and each list refresh starts a CacheSyncTask that reconciles cache entries with
 * files on storage. Track-info dialog contents and pending ringtone requests live in fields so
 * they survive recreation and permission round trips.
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
 * Handles its own play, pause and stop buttons, and also row taps and row context menus;
 * refreshList passes this activity to the PlaylistAdapter as both of those listeners.
 */
public class Radio144049 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Registered on the local broadcast manager in onStart for five service actions and
	 * unregistered in onStop. Every broadcast is dropped unless the service's playlist is this
	 * activity's, so playback started from another screen leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()==false) {
				return;
			}
			if ("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.STATE");
				intent.getIntExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException if the extra does not name a
				// PlaybackState and NullPointerException if the extra is missing, so the service
				// must always send a valid state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is starting, so the title is taken from the service, the pause
					// button is shown, any blinking stops and the progress is zeroed.
					case Preparing:
						if (audioService!=null) {
							setTitleText(audioService.getTrackTitle());
						}
						updateControls(true);
						stopBlinking();
						if (seekBar!=null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlinking();
						// statusText holds the last text given to setTitleText; the no_track
						// placeholder is kept on stop, and any real track title is blanked.
						if (statusText!=null && statusText.equals(getString(R.string.no_track))==false) {
							setTitleText("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updateControls(true);
						stopBlinking();
						break;
					// Pause shows the play button and makes the elapsed time blink until the next
					// Preparing, Stopped or Playing state.
					case Paused:
						updateControls(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change rebinds all rows, because the current row and its state can
				// change with it.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra reads as 0. The seek bar is only moved while it is
				// cached; onStop nulls it and resetProgress looks it up again.
				int position;
				if (seekBar!=null) {
					position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra("com.mivorio.dev127586.app330167.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows the no_track placeholder. If the service is stopped
				// and the title is not the placeholder, the text is blanked instead, which matches
				// the Stopped case; for example, a late "Artist - Song" after a stop leaves the
				// title empty.
				if (text==null || text.length()==0) {
					text = getString(R.string.no_track);
				} else if (audioService!=null && audioService.getState()== AudioService.PlaybackState.Stopped && statusText!=null && statusText.equals(getString(R.string.no_track))==false) {
					text = "";
				}
				setTitleText(text);
			} else if ("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev127586.app330167.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the current title as it is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
				if (errorMessage!=null) {
					setTitleText(errorMessage);
				}
			}
		}
	}
	/**
	 * Receives Radio144049_PlaylistManager results. LOADED and EXPANDED both take the manager's
	 * current playlist, apply the saved repeat mode and shuffle mode to it, and push it to the
	 * service and the list. NOT_LOADED falls back to expanding from resources, and an ERROR
	 * carrying ERROR_EXPANDING ends the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusName;
			if ("com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, so it compares the service with the
				// previous playlist. It is true when the service has no playlist or holds the same
				// one, and only then is the new list forced onto the service below.
				boolean isSynced = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(Radio144049.this.playlist));
				// Repeat is the saved mode on a load (OFF when none is saved). Shuffle comes from
				// getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio144049_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist!=null) {
					Radio144049.this.playlist = loadedPlaylist;
					Radio144049.this.playlist.repeatMode = repeatMode;
					Radio144049.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio144049.this.playlist);
					refreshList();
					// Only the load path saves here, so the applied repeat and shuffle modes are
					// written back. The expand path relies on SAVE_AFTER_EXPANDING in the request
					// instead.
					savePlaylist();

					if (isSynced) {
						audioService.setPlaylist(Radio144049.this.playlist);
						audioService.playerType = 3;
					}
					// A freshly loaded list would otherwise show steady time, so when the service
					// is paused on this playlist the blinking is restarted.
					updatePlaybackUi();
					if (audioService!=null && isPlayingThisPlaylist()==true) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
				return;
			} else if ("com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist exists, so the list is rebuilt from resource arrays and
				// the refresh spinner is shown.
				expandPlaylist();
				return;
			} else if ("com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSynced = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(Radio144049.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio144049_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist!=null) {
					Radio144049.this.playlist = loadedPlaylist;
					Radio144049.this.playlist.repeatMode = repeatMode;
					Radio144049.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio144049.this.playlist);
					refreshList();

					if (isSynced) {
						audioService.setPlaylist(Radio144049.this.playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when the manager has no current playlist, so the spinner started by
				// expandPlaylist ends on every EXPANDED broadcast.
				stopRefreshProgress();
			} else if ("com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if ("com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus; only ERROR_EXPANDING has an effect,
				// which is to end the spinner.
				statusName = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS");
				if (statusName!=null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles each cache entry with its file on storage
	 * and with the service's current track. It returns true when it changed any entry, and
	 * onPostExecute then redraws the list. refreshList sets activity before execute and cancels
	 * the previous task, and onStop cancels it too.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Must be set before execute; doInBackground and onPostExecute both read it without a null
		 * check.
		 */
		Radio144049 activity;

		@Override
		protected final Object doInBackground(Object[] arrayOfObject) {
			// One copy of each field the main thread replaces or nulls, read once here.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean calledFromServiceThread;
			boolean done = false;
			// Without both a playlist and a bound cache service no entry is touched and the result
			// is false.
			if (playlist == null || activity.cacheService == null) {
				if (playlist != null) {
					AudioCacheService audioCacheService = activity.cacheService;
				}
			} else {
				// Despite its name, this holds whether external storage is mounted.
				calledFromServiceThread = isExternalStorageMounted();
				// Holds NetworkState.isOnline(); QUEUED entries are handed back to queueDownload
				// only when it is true.
				boolean mobileDataEnabled = NetworkState.isOnline();
				if (audioService != null) {
					boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
					// When the service holds another playlist, current is AudioItem.empty(). The
					// state updates below also require playlistIsSame.
					AudioItem current = playlistIsSame ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					// size is read once, and isCancelled is checked on each item, so cancel(true)
					// from refreshList or onStop ends the pass between items.
					for (int index = 0; index < size && isCancelled() == false; index++) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(current);
							if (activity.cacheService.contains(url) == true) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached == true) {
									// Pinned items lose their cached flag unless storage is mounted
									// and the cache file exists.
									if (!(calledFromServiceThread && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setCached(url, false);
										done = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (calledFromServiceThread && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setCached(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									done = true;
								}
								// Re-queuing is limited to downloadable, non-live items. A PLAYING
								// or STREAMING entry that is not the service's current item on
								// this playlist becomes STOPPED; for example, if the service holds
								// another playlist, playlistIsSame is false and every such entry
								// here is stopped.
								if (mobileDataEnabled && cacheItem.state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.queueDownload(audioItem.uri);
									}
								} else if (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING) {
									if (playlistIsSame == false || isCurrent == false) {
										activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
										done = true;
									}
								}
							}
							// The current item's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// entry unchanged here.
							if (playlistIsSame && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									done = true;
								} else if (audioService.isPaused()) {
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									done = true;
								}
							}
						}
					}
				} else {
					// With no bound audio service only the file checks run; no entry is queued or
					// moved between playback states.
					int size = playlist.size();
					for (int index = 0; index < size && isCancelled() == false; index++) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.contains(url) == true) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached == true) {
									if (!(calledFromServiceThread && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setCached(url, false);
										done = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (calledFromServiceThread && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setCached(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									done = true;
								}
							}
						}
					}
				}
			}
			// done is autoboxed to Boolean, which onPostExecute casts back.
			return done;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			// A cancelled task never redraws, so a task replaced by refreshList cannot notify the
			// adapter.
			Boolean modified = (Boolean) object;
			if (isCancelled() == false && modified && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds share text in the form "title (artist, album, year)", leaving out empty parts,
	 * appends the URI for remote items and wraps the result in the listening_to string. It returns
	 * an empty string when nothing is usable. Example: title "Song", empty artist, album "A", year
	 * "1999" gives "Song (A, 1999)" inside listening_to.
	 */
	private String describeTrack(AudioItem audioItem) {
		String itemTitle;
		itemTitle = "";
		if (audioItem!=null) {
			String title = audioItem.title;
			// An item with no title falls back to its URI alone, and no remote suffix is added in
			// this branch.
			if (title == null || title.length() <= 0) {
				title = audioItem.uri;
				if (title != null && title.length() > 0) {
					itemTitle = audioItem.uri;
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Commas are only placed between parts that are present, so artist plus year gives
				// "(artist, year)" with no gap for the album.
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				itemTitle = title;
				if (audioItem.isRemote()) {
					if (itemTitle.length() > 0) {
						itemTitle = itemTitle + " ";
					}
					itemTitle = itemTitle + audioItem.uri;
				}
			}
		}
		return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
	}

	/**
	 * Stores the request in pendingRequestCode and pendingRingtoneIndex, then needs
	 * WRITE_EXTERNAL_STORAGE. The request code passed to requestPermissions is the type itself (1
	 * to 3), which onRequestPermissionsResult matches case by case. When the permission is already
	 * granted, the ringtone is set at once.
	 */
	private void setRingtoneWithPermission(int type, int ringtoneIndex) {
		pendingRequestCode = type;
		pendingRingtoneIndex = ringtoneIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio144049.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel and any other button clear the pending pair.
										pendingRequestCode = -1;
										pendingRingtoneIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// we have permission
			switch (type) {
				// Menu type 3 maps to setAsRingtone type 4, which getRingtoneTypeName labels as
				// alarm sound; types 1 and 2 pass through unchanged.
				case 1:
					setAsRingtone(ringtoneIndex, 1);
					break;
				case 2:
					setAsRingtone(ringtoneIndex, 2);
					break;
				case 3:
					setAsRingtone(ringtoneIndex, 4);
					break;
				default:
					break;
			}
			// Cleared after a direct set, so a later onActivityResult for request 50 finds nothing
			// pending.
			pendingRequestCode = -1;
			pendingRingtoneIndex = -1;
		}
	}
	/**
	 * True only with a bound service, a local playlist and Playlist.isSameAs between the two.
	 * Every broadcast handler and updateControls is gated on this.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

    /**
     * Moves the local current index, hands the playlist to the service and sends its play action
     * with the index. The adapter lookup only confirms that the row exists. Without an adapter
     * item or a service, nothing is sent, but the local index has already moved.
     */
    private void playTrack(int trackIndex) {
        PlaylistAdapter adapter;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = ((adapter = (PlaylistAdapter) recycler.getAdapter()) != null ? adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the cached view makes updatePlaybackUi write the service's track title,
            // which it skips while titleView is cached.
            titleView = null;
            // If the service is not bound yet, it is bound with the play intent; serviceBinding
            // lets onStart skip a second bind and lets onStop unbind.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
	/**
	 * If the refresh menu item exists, its action view is expanded now. Otherwise refreshPending
	 * is set, and onCreateOptionsMenu starts the spinner once the item exists; the flag is also
	 * saved across recreation.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem!=null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem!=null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Clears the pending fetch fields, then on the main thread closes the progress dialog (id 3)
	 * and opens the info dialog (id 2) filled from these fields. For a stream with data, the
	 * metadata text is five lines: online or offline status, current and unique listeners, peak,
	 * maximum and bitrate, each joined by the platform line separator.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler!=null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String metadataText;
					// The check is by identity against StreamInfo.empty(), so only that shared
					// instance, or null, gives the title-only form.
					if (info==null || info==StreamInfo.empty()) {
						trackInfoTitle = item.title;
						metadataText = "";
					} else {
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length()>0) {
							// A known song title is placed under the station title after a blank
							// line.
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Any non-zero status is shown as online.
						metadataText = getString(info.status!=0?R.string.metadata_status_online:R.string.metadata_status_offline) + newline
						+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
						+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
						+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
						+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = metadataText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}
	/**
	 * OK and Cancel share one click listener, told apart by the which argument; back or an outside
	 * touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Does nothing unless the service holds this playlist. A position of -1 shows "0:00". While
	 * playing, the progress loop is removed and posted again 1000 ms later, so repeated calls
	 * never run two loops at once.
	 */
	void updatePlaybackUi() {
		if (audioService!=null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView==null) {
					setTitleText(audioService.getTrackTitle());
				}
				int position = audioService.getPosition();
				if (position!=-1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeView!=null) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	// keeps the playlist sent to the service in step with the track the service is on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already has a playlist, the service's state is copied onto the new list
		// and the current indexes are reconciled. If the service's list is a different playlist
		// altogether, the method returns without touching the service.
		if (audioService!=null && newPlaylist!=null) {
			Playlist requestedPlaylist = audioService.getPlaylist();
			if (requestedPlaylist!=null) {
				Playlist.prepare();
				// This reads the field playlist, which both callers set to newPlaylist just before
				// the call.
				if (requestedPlaylist.matches(playlist)==false) {
					if (requestedPlaylist.isSameAs(newPlaylist)==false) {
						return;
					}
					// The service's current item is looked up in the new list first by item and
					// then by URI. Example: the service is on the item that was index 4, and the
					// reloaded list has it at index 2, so indexOf gives 2 and setCurrentIndex(2)
					// follows. A result of -1 leaves the index unchanged.
					int requestedIndex = requestedPlaylist.getCurrentIndex();
					if (requestedIndex==-1 || AudioItem.areSame(requestedPlaylist.getItem(requestedIndex), audioService.getCurrentItem())==false) {
						// service has a different current track, synchronize the indexes
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem!=null) {
							requestedIndex = newPlaylist.indexOf(audioItem);
							if (requestedIndex==-1) {
								requestedIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							requestedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(requestedIndex)) {
						newPlaylist.setCurrentIndex(requestedIndex);
					}
				}
				// Copied so that savePlaylistState stores the service's state under playerState.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, so a service without one adopts the
			// new list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False for a null or empty name or an unbound cache service; otherwise it checks the path
	 * built by the cache service. CacheSyncTask calls it from its background thread.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService!=null && fileName!=null && fileName.length()>0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	private static boolean enabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeView;
    private TextView titleView;
    /**
     * Last text passed to setTitleText, saved under "StatusText" and compared with the no_track
     * placeholder by the receiver.
     */
    private String statusText;

    /**
     * -1 until onCreate fills it from AppInfo.getAccentColor; it is passed to AppInfo.getAppName
     * for the fallback share text.
     */
    int themeIndex = -1;
    private int toolbarColor;

    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and which
     * onContextItemSelected groups act.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved as
	 * "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	/**
	 * Set when the spinner was requested before the refresh menu item existed; it is saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshPending;

	/**
	 * True when the playlist comes from Radio144049_PlaylistManager rather than being built in
	 * place; it controls the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * The pending ringtone request: the menu type (1 to 3) and the row index, kept across
	 * permission dialogs and the system settings screen; -1 means none.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Snapshot of the info dialog's contents. These fields are set before showDialog(2), read in
	 * onPrepareDialog and saved in onSaveInstanceState, so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
    boolean trackInfoShowing;
	/**
	 * Item whose info is being fetched while the progress dialog is up; it is saved as
	 * "GettingTrackInfo", and after restore it makes onCreate pass a max age of 0.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so a write from any thread is seen by the next isNewUrl check; it is
	 * saved across recreation.
	 */
	volatile String lastBadUrl;

	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * After onServiceConnected adopts the service's instance, this field and the service share one
	 * Playlist object, so index changes made on either side are seen by both.
	 */
	private Playlist playlist;
	private TrackInfoLoader cacheObserver;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
    /**
     * On connect, the UI is refreshed and blinking resumes if the service is paused on this list.
     * The service then either receives this playlist, when it has none or an empty one, or this
     * activity adopts the service's equal instance. Finally, any pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
			updatePlaybackUi();
			if (audioService!=null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist!=null && audioService!=null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none, so this activity's list replaces it.
				if (servicePlaylist==null || servicePlaylist.size()==0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// The service's instance is adopted only when it is the same playlist; a
					// service playing another list keeps it, and this activity keeps its own.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter!=null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Auto-play runs in whichever of onServiceConnected or refreshList first has both
				// a playlist and a service. Both clear the flags, so it happens at most once. An
				// explicit AutoPlayTrack wins over the track 0 default. As in refreshList, it plays
				// only when the service is stopped, or paused on another playlist.
				boolean idle = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack>=0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending==true) {
					if (idle) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    /**
     * The cache service gets its index file name and cache file name right after connecting,
     * before CacheSyncTask or a menu action can use it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setIndexFile("audio_cache.dat");
            cacheService.setCacheFile("Radio144049_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Flipped on every blink tick; stopBlinking always leaves the time visible whatever its value.
     */
    private boolean blinkState = false;
    // toggles the elapsed time on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView!=null) {
                if (blinkState) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    private void startBlinking() {
        if (blinker!=null) {
            blinker.start();
        }
    }

    /**
     * Needs a cached timeView, because it restores the time's visibility; before setTimeText has
     * looked up the view, it does nothing.
     */
    private void stopBlinking() {
        if (blinker!=null && timeView!=null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * seekBar is nulled in onStop, so it is looked up again here before being reset.
     */
    private void resetProgress() {
        if (seekBar==null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar!=null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The text is recorded in statusText even when the title view cannot be found, so it is still
     * saved and compared later.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView==null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView!=null) {
            titleView.setText(text);
        }
    }

	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask syncTask;

	/**
	 * The pause button is shown only when playing and the service is on this playlist; in every
	 * other case the play button is shown. Both views are looked up lazily.
	 */
	private void updateControls(boolean playing) {
        if (playing && isPlayingThisPlaylist()==true) {
            if (playButton==null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton!=null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton==null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton!=null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton==null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton!=null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton==null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton!=null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Lazy lookup; the cached timeView also carries the progress loop posts and the blink
	 * visibility.
	 */
	private void setTimeText(String text) {
        if (timeView==null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView!=null) {
            timeView.setText(text);
        }
    }

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops once it is paused or
	 * stopped. It posts on the seek bar when that is cached and on the time view otherwise. A
	 * position of -1 is given to the seek bar as is and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService!=null) {
				if (seekBar!=null) {
					int position = audioService.getPosition();
					if (position!=-1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio144049.this.progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position!=-1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeView.postDelayed(Radio144049.this.progressUpdater, 1000L);
				}
			}
		}
	};

	private View trackInfoView;
	/**
	 * Created with the no-argument constructor on the thread that builds the activity, so posted
	 * runnables run there; background callbacks use it to reach the UI.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Set by onCreateOptionsMenu only when refreshNeeded; null means the spinner must wait through
	 * refreshPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Reads the "listIndex" value written by savePlaylistState from the activity's private
	 * preferences; it defaults to the top row.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs!=null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager!=null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * True on a fresh launch that did not come from a notification; whichever of refreshList or
	 * onServiceConnected first has both a playlist and a service consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * Row from the launch intent's AutoPlayTrack extra, or -1; it takes priority over the track 0
	 * default and is cleared once used.
	 */
	private int autoPlayTrack = -1;
    /**
     * Play sends the service's play action with the current index (0 without a playlist). Previous
     * and next go to the service while it plays this list, and otherwise only move the local index
     * and redraw. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view==null) {
            return;
        }
        final int id = view.getId();
        if (id==R.id.play) {
            if (audioService!=null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", (playlist!=null?playlist.getCurrentIndex():0));
                intent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
                startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio144049");
            }
        } else if (id==R.id.pause) {
            if (audioService!=null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id==R.id.stop) {
            if (audioService!=null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id==R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist!=null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else if (id==R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist!=null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else if (id==R.id.indicator_shuffle) {
            // The current mode is read from getPlaylistMode, so the saved preference wins; any
            // mode other than SEQUENTIAL switches to SEQUENTIAL.
            if (getPlaylistMode()== Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id==R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            switch ((playlist!=null && playlist.repeatMode!=null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    private static String getEventName() {
        return "Radio".toLowerCase()+"_event";
    }

	/**
	 * The group id chooses the action and the item id carries the row index, as set up in
	 * onCreateTrackContextMenu. Unknown groups and an item id of -1 go to super.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int groupId = item.getGroupId();
        final int index = item.getItemId();
        if (index==-1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled==true) {
                    // With write-settings access, the flow goes straight to the storage permission
                    // step; otherwise the user is first asked to open the system settings screen,
                    // and onActivityResult resumes afterwards.
                    if (canWriteSettings()==true) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled==true) {
                    if (canWriteSettings()==true) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled==true) {
                    if (canWriteSettings()==true) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares describeTrack's text for the row, falling back to listening_to with the app
            // name when that text is empty.
            case 4:
                if (shareEnabled==true) {
					intent = null;
					if (playlist!=null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem!=null) {
							String text = describeTrack(audioItem);
							if (text.length()==0) {
								text = getString(R.string.listening_to,
										AppInfo.getAppName(this, themeIndex));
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
					if (intent!=null) {
						startActivity(intent);
					}
                }
                break;
			// Stores the item and shows the progress dialog; onPrepareDialog for id 3, which runs
			// on every show, starts the fetch.
			case 6:
				if (playlist!=null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem!=null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11: {
				// cache-only
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem == null || audioItem.isDownloadable()==false || audioItem.type.isLiveStream()==true) {
					break;
				}
				// Each PendingIntent gets a fresh request code from RequestCodes.next(), because
				// PendingIntents with equal intents and equal codes are treated as one and their
				// extras are not compared.
				int requestCode = RequestCodes.next();
				Playlist autoPlaylist = playlist;
				String title = audioItem.title;
				Intent autoPlayIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY", null, this, AudioService.class);
				autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", index);
				autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
				if (autoPlaylist != null) {
					autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_ID", autoPlaylist.id);
				}
				autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_MANAGER_PREFIX", Radio144049_PlaylistManager.getActionPrefix());
				if (title != null && title.isEmpty()==false) {
					autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.TITLE", title);
				}
				// The nested load intent for the playlist file travels inside the play intent, so
				// the service can reload the saved list if this activity is gone.
				Intent loadIntent = Radio144049_PlaylistManager.createLoadIntent(this, "Radio144049_playlist.json");
				autoPlayIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
				if (autoPlayPendingIntent != null) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
					} else {
						// Without a bound cache service, the same download-then-play request is
						// sent as a DOWNLOAD intent with the autoplay PendingIntent attached.
						Intent downloadIntent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio144049");
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 12: {
				// queue for caching
				if (playlist==null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem==null || audioItem.isDownloadable()==false || audioItem.type.isLiveStream()==true) {
					break;
				}
				// Queues without autoplay, either through the bound service or through a DOWNLOAD
				// intent with AUTOPLAY false.
				if (cacheService != null) {
					cacheService.queueDownload(audioItem.uri);
				} else {
					intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			// Cancelling needs a bound cache service; unlike the other cache actions, there is no
			// intent fallback.
			case 13:
				// cancel download
				if (playlist!=null && cacheService!=null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem!=null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both groups fall through to the same play path.
			case 14:
				// play now
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio144049");
				break;
			case 16: {
				// pause
				boolean stopIt = false;
				// Pause and stop act only when the row is the service's current item on this same
				// playlist; other rows are ignored.
				if (audioService!=null && playlist!=null) {
					boolean forPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (forPlaylist && playlist.isCurrentIndex(index)) {
						stopIt = true;
					}
				}
				if (stopIt) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				// stop
				boolean stopIt = false;
				if (audioService!=null && playlist!=null) {
					boolean forPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (forPlaylist && playlist.isCurrentIndex(index)) {
						stopIt = true;
					}
				}
				if (stopIt) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18: {
				boolean notify = false;
				// delete cache file
				if (audioService!=null && playlist!=null) {
					boolean forPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (forPlaylist && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The service is stopped first when the row is playing here; then the
						// row's cache priority is set to 0 and the list is redrawn. Without a
						// bound audio service nothing happens, even if the cache service is bound.
						audioService.stop();
						if (cacheService != null) {
							cacheService.setPriority(playlist.getUri(index), 0);
						}
						notify = true;
					} else if (cacheService != null) {
						cacheService.setPriority(playlist.getUri(index), 0);
						notify = true;
					}
					if (notify == true) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletion goes through the bound cache service, or otherwise through a DELETE intent.
			case 19:
				if (playlist!=null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem!=null) {
						if (cacheService != null) {
							cacheService.delete(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev127586.app330167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", audioItem.uri);
							startService(intent);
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
     * The order matters. The control stub is inflated, buttons are wired and the recycler is set
     * up before any refreshList; saved state is read before the playlist source is chosen, because
     * it changes maxAge and the expandable flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio144049_activity_title);
        // The stub receives the radio controls layout; if inflation yields nothing, the stub is
        // hidden.
        ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
        if (music_controls!=null) {
            music_controls.setLayoutResource(R.layout.radio_controls);
            music_controls.setInflatedId(View.NO_ID);
            View view = music_controls.inflate();
            if (view==null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        if (playButton==null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton==null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton==null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton!=null) {
            stopButton.setOnClickListener(this);
        }
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
        if (themeIndex==-1) {
            themeIndex = AppInfo.getAccentColor(this);
        }

		boolean showingTrackInfo =false;
		boolean gettingTrackInfo = false;
		// Restores the dialog snapshot, the status title, the last bad URL and the refresh flags
		// written by onSaveInstanceState.
		if (savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing=showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem!=null) {
                gettingTrackInfo = true;
            }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText!=null) {
                setTitleText(statusText);
            }
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		boolean startedFromNotification = false;
		Intent intent = getIntent();
		if (intent!=null) {
			// A recreated activity has already played the requested track.
			if (savedInstanceState==null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a launch from a notification, or any recreation, leaves autoPlayPending false,
		// so track 0 is not started again.
		autoPlayPending = savedInstanceState==null && startedFromNotification==false;

        // While the manager is still loading or expanding, no new request is sent; the result
        // arrives through the receiver. Only a running expansion shows the spinner.
        if (Radio144049_PlaylistManager.isLoadingOrExpanding(this)==true) {
            if (savedInstanceState==null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio144049_track_types, R.array.Radio144049_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio144049_PlaylistManager.isExpanding(this)==true) {
				startRefreshProgress();
			}
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio144049_track_types, R.array.Radio144049_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours. While the info dialog is showing or being fetched, 0 is
				// passed instead.
				long maxAge = 86400000L;
				if (trackInfoShowing || showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable list is built in place from the track arrays and shown at once;
				// it starts with repeat OFF, while the loaded paths apply the saved REPEAT_MODE.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio144049/radio_playlist_39";
				builder = builder.addTracks(this, R.array.Radio144049_track_files, R.array.Radio144049_track_titles, R.array.Radio144049_track_descriptions, R.array.Radio144049_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
        }
	 	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display!=null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the text colour from the toolbar theme.
		applyToolbarTheme(-1);
    }
	/**
	 * True only for a non-null URL that differs from lastBadUrl. Example: with lastBadUrl "x", "x"
	 * gives false and "y" gives true; null always gives false.
	 */
	private boolean isNewUrl(String url) {
		boolean isNew = false;
		if (url!=null && url.equals(lastBadUrl)==false) {
			isNew = true;
		}
		return isNew;
	}
	@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private int lastRotation = -1;
  /**
   * Sends LOAD with the playlist file name and max age; the manager replies with PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.action.LOAD", null, this, Radio144049_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio144049_playlist.json");

		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);

	}

    /**
     * Sets a playlist with name and modes, but no tracks added here, as the manager's current one,
     * then sends EXPAND with the four track array ids and the file name, and shows the spinner.
     * PLAYLIST_EXPANDED carries the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio144049_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio144049/radio_playlist_39";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio144049_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", R.array.Radio144049_track_files);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio144049_track_titles);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio144049_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio144049_track_types);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio144049_playlist.json");
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
    }

	/**
	 * Creates or updates the adapter, restores the scroll position, restarts CacheSyncTask and
	 * then runs any pending auto-play when a service is bound. A null recycler makes it do
	 * nothing.
	 */
	private void refreshList() {
		if (recycler==null) {
			return;
		}
		if (recycler.getAdapter()==null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio144049));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter!=null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// The previous sync is cancelled so that only one pass runs for the current playlist.
		if (syncTask!=null) {
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		syncTask.activity = this;
		syncTask.execute();

		// Auto-play plays only when the service is stopped, or paused on another playlist; either
		// way, both flags are cleared so it happens at most once.
		if (playlist!=null && audioService!=null) {
			if (autoPlayTrack >= 0) {
				boolean forPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && forPlaylist==false)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending==true) {
				boolean forPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && forPlaylist==false)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
    /**
     * Preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences, which holds the scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev127586.app330167.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Precedence: the saved preference, then the local playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws if the saved string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs!=null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode!=null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode==null) {
			if (playlist!=null) {
				mode = playlist.shuffleMode;
			} else if (audioService!=null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
    }

	/**
	 * Sets the mode on both the local and the service playlist, which may be the same object, and
	 * persists it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		if (playlist!=null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService!=null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist!=null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed!=null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                ed.commit();
            }
        }
        if (text!=null && text.length()>0) {
            showToast(text);
        }
	}
	/**
	 * Updates the service through its setter, the local playlist field and the preference, in that
	 * order.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService!=null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist!=null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed!=null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (text!=null && text.length()>0) {
			showToast(text);
		}
	}
    /**
     * Reuses one Toast, so rapid mode toggles replace its text instead of queuing several toasts.
     */
    private void showToast(String text) {
        if (text==null || text.length()==0) {
            return;
        }
        if (this.toast==null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast!=null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }
    private Toast toast = null;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * A background of -1 means there is no swatch colour, and the controls keep theirs; the text
	 * colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor!=-1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls!=null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * A textColor of -1 means the colour is read from the toolbar_theme attribute; if that theme
     * is missing, the previous textColor is kept. The colour is then applied to the play, pause
     * and stop icons and to the title and time texts.
     */
    private void applyToolbarTheme(int textColor) {

        if (textColor==-1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId!=0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.textColor = textColor;
		    }
        } else {
            this.textColor = textColor;
        }
        // The accent colour starts as the text colour and is replaced only when the toolbar theme
        // resolves.
        accentColor = this.textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId!=0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
		}
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon!=null) {
            icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon!=null) {
            icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title!=null) {
            title.setTextColor(this.textColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time!=null) {
            time.setTextColor(this.textColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop!=null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

	private boolean configChanging;
	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    public void onPause() {
        super.onPause();
		savePlaylistState();
		configChanging = false;
    }

	/**
	 * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
	 * player state and current index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState() {
		if (layoutManager!=null) {
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex==-1) {
				firstVisibleItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs!=null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed!=null) {
					ed.putInt("listIndex", firstVisibleItemIndex);
					if (playlist!=null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Dialog 2 is filled from the snapshot fields; each empty section is hidden together with its
	 * heading and divider. Dialog 3 starts the info fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (trackInfoShowing && trackInfoView!=null) {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title!=null) {
						title.setText((trackInfoTitle!=null && trackInfoTitle.length()>0)?trackInfoTitle:getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist==null || trackInfoArtist.length()<=0) {
						if (artistHeading!=null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					} else {
						if (artistHeading!=null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum==null || trackInfoAlbum.length()<=0) {
						if (albumHeading!=null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading!=null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear==null || trackInfoYear.length()<=0) {
						if (yearHeading!=null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine!=null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText!=null) {
							yearText.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading!=null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast==null || trackInfoShoutcast.length()<=0) {
						if (shoutcastHeading!=null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine!=null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText!=null) {
							shoutcastText.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading!=null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine!=null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText!=null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription==null || trackInfoDescription.length()<=0) {
						if (descriptionHeading!=null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine!=null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText!=null) {
							descriptionText.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading!=null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine!=null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView!=null) {
								// Posted so that the scroll happens after the dialog has been laid
								// out; scrolling earlier would be clamped to a zero-height view.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			case 3: {
				final AudioItem audioItem = trackInfoItem;
				// With no item, the progress dialog is removed and an error is shown, posted so
				// that this runs after the dialog is prepared.
				if (audioItem == null) {
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Radio144049.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
					break;
				}
				// A live stream's status is queried unless its URL is the last one that failed, in
				// which case only the title and description are shown.
				if (audioItem.type.isLiveStream() == true) {
					if (isNewUrl(audioItem.uri)) {
						trackInfoItem = audioItem;
						// A failed URL is remembered in lastBadUrl (by Radio144049DownloadListener), which is
						// saved across recreation under "LastBad7Html".
						StreamStatusTask streamTask = new StreamStatusTask(new Radio144049DownloadListener(this, audioItem));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
					break;
				}
				// Assets are read through an AssetInfoTask on an opened file descriptor; any other
				// item goes to a StreamInfoTask by URI. Both use the callback below, which returns
				// to the main thread.
				trackInfoItem = audioItem;
				InfoCallback callback = new InfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						trackInfoTask = null;
						trackInfoItem = null;
						if (uiHandler!=null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = audioItem.title;
									trackInfoArtist = info!=null ? info.artist : null;
									trackInfoAlbum = info!=null ? info.album : null;
									trackInfoYear = info!=null ? info.year : null;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									trackInfoShowing = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try {
						String audioUrl = audioItem.uri;
						String audioFolder = playlist!=null ? playlist.folder : null;
						// The playlist folder is prefixed when present; example: folder "radio"
						// and URI "a.mp3" open "radio/a.mp3".
						if (audioFolder!=null && "".equals(audioFolder)==false) {
							audioUrl = audioFolder + "/" + audioUrl;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioUrl)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(audioItem, StreamInfo.empty());
								}
							});
						}
					}
					break;
				}
				StreamInfoTask infoTask = new StreamInfoTask(callback);
				trackInfoTask = infoTask;
				infoTask.execute(new String[]{audioItem.uri});
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Negative positions are ignored; any other row is played and logged.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position<0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio144049");
	}
	/**
	 * Entries use the group id as the action and the row index as the item id. An invalid index
	 * adds nothing, and a null item gets the generic header and no info entry.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist==null) {
			return;
		}
		if (playlist.isValidIndex(position)==false) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem!=null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a telephony radio; the notification and alarm entries do
		// not.
		if (ringtoneEnabled==true && hasTelephony()==true) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled==true) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled==true) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled==true) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// Download and cache entries are offered only for items whose type is not a stream.
		if (audioItem!=null && !audioItem.type.isStream()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download);
			menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(18, position, 0, R.string.audio_context_menu_cache_priority);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}

	}

	/**
	 * Type 1 is ringtone, 2 notification and 4 alarm, matching getRingtoneTypeName. Missing
	 * storage, a live stream, or a ringtone on a device without telephony each end with a toast;
	 * otherwise the item, folder and type go to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type) {
		if (isExternalStorageMounted()==false) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()==true) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else if (hasTelephony()==false && type == 1) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than 1, 2 or 4 throws IllegalArgumentException, so every caller must map the
	 * menu types first.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case 4:
				resId = R.string.alarm_sound;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 1:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Below Android M this is always true; from M on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this) == false) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult handles; Cancel or dismissal clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int type, int ringtoneIndex) {
		pendingRequestCode = type;
		pendingRingtoneIndex = ringtoneIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev127586.app330167"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneIndex = -1;
					}
				});
	}

	/**
	 * The settings screen's result code is not used, so the permission is checked again; when it
	 * is granted, the stored request resumes at the storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()==true) {
				if (pendingRequestCode!=-1 && pendingRingtoneIndex!=-1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneIndex = -1;
			}
		}
		// Always forwarded, including request 50, after the pending request is handled.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private static boolean isExternalStorageMounted() {
		boolean isMounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isMounted = true;
		}
		return isMounted;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Shuffle items set the mode but leave handled false, so super also receives them. Repeat
	 * items without a playlist also fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio144049");
				break;
			case R.id.stop:
                if (audioService!=null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.repeat_mode_off:
                if (playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                	handled = false;
                }
				break;
			case R.id.repeat_mode_single:
                if (playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                	handled = false;
                }
				break;
			case R.id.repeat_mode_all:
                if (playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                	handled = false;
                }
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Prefers the service's current track: listening_to with its title unless that is the
			// no_track placeholder, plus the URI for remote items. Otherwise the local current
			// item is described, and the last fallback uses the app name.
			case R.id.share: {
				String text = "";
				if (audioService!=null && audioService.hasTrack()) {
					String itemTitle = audioService.getTrackTitle();
					if (itemTitle!=null && itemTitle.length()>0 && itemTitle.equals(getString(R.string.no_track))==false) {
						text = getString(R.string.listening_to, itemTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem!=null && audioItem.isRemote()) {
						if (text.length()>0) {
							text = text + " ";
						}
						text = text + audioItem.uri;
					}
				} else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length()==0) {
					text = getString(R.string.listening_to,
							AppInfo.getAppName(this, themeIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	/**
	 * The share item is pinned to the action bar with an icon. The refresh item stays only when
	 * refreshNeeded, and a spinner deferred by refreshPending starts as soon as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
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
			if (refreshPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the three-argument overload of the superclass with the inflater already used here.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The request code is the menu type: 1 and 2 map to the same types and 3 maps to alarm type 4.
	 * The pending pair is cleared afterwards, whether or not the permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
											  String permissions[], int[] grantResults) {
		int requestedRingtoneType;
		switch (requestCode) {
			case 1:
				if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestedRingtoneType = 1;
					setAsRingtone(pendingRingtoneIndex, requestedRingtoneType);
				}
				break;
			case 2:
				if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestedRingtoneType = 2;
					setAsRingtone(pendingRingtoneIndex, requestedRingtoneType);
				}
				break;
			case 3:
				if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestedRingtoneType = 4;
					setAsRingtone(pendingRingtoneIndex, requestedRingtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * Id 3 is an indeterminate progress dialog whose cancellation cancels the fetch. Id 2 inflates
	 * the info view into trackInfoView, which onPrepareDialog and onSaveInstanceState read; OK or
	 * cancel clears trackInfoShowing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Removing the dialog makes the next showDialog(3) create a new one, so a
						// new fetch starts cleanly.
						if (trackInfoTask!=null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			}
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Delegates to the shared static ParentChecker with this activity and the "material" key.
	 */
	@Override
	protected  boolean isParentReachable() {
		return (parentChecker.isReachable(this, "material"));
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio144049_activity_title);
    }
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    /**
     * Keys must match those read in onCreate. The info dialog's scroll offset is read from the
     * live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if (trackInfoItem!=null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView!=null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView!=null) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For manager-built playlists, an EXPANDED status re-expands and a SAVED status reloads with a
     * one-day max age; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
			PlaylistStatus status = Radio144049_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	/**
	 * Any running info fetch is cancelled and the service reference dropped, so no callback finds
	 * a stale service.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask !=null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        trackInfoItem = null;
		audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the audio and cache services together only when neither a bind nor a connection is
     * already in place, and registers the three receivers if missing. updatePlaybackUi then works
     * from any service reference still held from before.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false&&serviceBinding==false) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev127586.app330167.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev127586.app330167.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev127586.app330167.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null; onStop nulls them after
		// unregistering, so every onStart registers exactly one of each.
		if (audioReceiver==null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev127586.app330167.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver==null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev127586.app330167.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
        if (playlistReceiver ==null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
		updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so it does not race the manager's own
        // write.
        if (playlistExpandable && Radio144049_PlaylistManager.isSavingOrExpanding(this)==false) {
			savePlaylist();
		}
        if (syncTask!=null) {
            syncTask.cancel(true);
            syncTask = null;
        }
		// Captured before the flags are cleared, so the cache connection is also unbound when the
		// audio bind was requested but never connected; onStart binds both services together.
		boolean bindWasRequested = serviceBinding;
		if (serviceBound == true || serviceBinding == true) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
        }
		if (cacheServiceBound || bindWasRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioReceiver!=null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver!=null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver!=null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The progress loop and the blink stop here; onStart and the service connection start
		// them again.
		if (timeView!=null) {
			timeView.removeCallbacks(progressUpdater);
		}
		stopBlinking();
		// These cached views are dropped so that the next use looks them up again.
		titleView = null;
        seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Hands this.playlist to the manager as its current playlist, then sends SAVE with the same
	 * file name that loadPlaylist and the download-then-play reload intent use.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144049.PlaylistManager.action.SAVE", null, this, Radio144049_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", "Radio144049_playlist.json");
		Radio144049_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
