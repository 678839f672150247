/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus both in the volatile
 * status field and in private SharedPreferences, so the static helpers can query progress from
 * outside. Results go out as local broadcasts carrying the filename and/or playlist id. The loaded
 * or expanded playlist is kept in a static field shared with AudioService callbacks. CANCEL is
 * handled in onStartCommand on the main thread, so it can reach the loader or expander while the
 * worker is busy.
 */
package com.mivorio.dev127586.app330167;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev127586.app330167.Playlist.PlaylistExpander;
import com.mivorio.dev127586.app330167.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * load, expand and save requests in a service on a separate handler thread.
 */
public class Radio130544_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it affects every later
	 * request this instance handles.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; LOAD, EXPAND and setCurrentPlaylist
	 * replace it, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	public Radio130544_PlaylistManager() {
		super("Radio130544_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.action.LOAD", null,
				ctx, Radio130544_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; the 86400000 default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
	 * failed. A cancelled load leaves the status LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before loading, so the age is measured from the start of the load.
				// Example: maxAgeMillis 1000, now 5000, timestamp 3500 gives age 1500, which is
				// STALE; a timestamp later than now is STALE too.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			// Only a name stored by putStatus is expected; any other string makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefsName() {
		return "com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return PlaylistStatus.EXPANDING == readStatus(ctx);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so a file being written can finish.
		if (PlaylistStatus.SAVING != status && null != loader && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Loads, expands or saves the current playlist in the background
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist p = loadPlaylist(filename, maxAgeMillis);
					// The expander persists from an earlier EXPAND in this instance, so its
					// cancelled state also makes this load report as cancelled, and a playlist
					// already loaded is then not broadcast.
					if (cancelled || (null != loader && loader.isCancelled()) || 
							null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != p) {
						currentPlaylist = p;
						if (null != currentPlaylist) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, for example STALE, NOT_FOUND
						// or ERROR_LOADING.
						i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					}				
				}
			} else if ("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist is the one being expanded
				final Playlist sourcePlaylist = currentPlaylist;
				if (null != sourcePlaylist) {
					final String existingPlaylistId = sourcePlaylist.id;
					// Missing resource id extras default to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so with the flag set savePlaylist is still
					// called and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && 
							intent.getBooleanExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (null != sourcePlaylist) {
						Resources r = getResources();
						if (null != r) {
							expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (null != expander) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);	
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked first so a request cancelled before expanding is not broadcast a
					// second time as an expander cancellation or error.
					if (PlaylistStatus.CANCELLED_EXPANDING == status) {
						// Already reported as cancelled before expanding.
					} else if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);					
						} else if (null != playlist) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before currentPlaylist is replaced and the
							// broadcast goes out.
							AudioService.onPlaylistExpanded(playlist);
							if (null != playlist) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							// Saving afterwards moves the status from EXPANDED to SAVING and then
							// SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);					
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if ("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; if no playlist has been loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy and CANCEL then act on this saving loader.
			loader = new PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void putStatus(final String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The field feeds the STATUS extra of broadcasts in this instance; the stored copy serves the
	 * static query helpers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", status);		
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
		// Null filename or id are left out, so receivers must allow for either extra being absent.
		if (null != filename) {
			i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// Also passed to super, which queues it for onHandleIntent, where the CANCEL branch
			// does nothing.
			if ("com.mivorio.dev127586.app330167.Radio130544.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
