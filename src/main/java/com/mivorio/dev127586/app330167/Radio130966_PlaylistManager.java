/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a filename, playlist id or status name.
 * Every step goes through setStatus, which keeps the in-memory status and a persisted STATUS
 * preference in step, so the static status helpers can answer from any component without the
 * service running. The loaded or expanded playlist is held in a static field that EXPAND and SAVE
 * read, so they act on whatever the last load or expand stored. A CANCEL intent is handled in
 * onStartCommand on the main thread, flagging the running loader or expander through volatile
 * fields.
 */
package com.mivorio.dev127586.app330167;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio130966_PlaylistManager extends IntentService
{
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each request replaces it with a new object.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; once true, every later LOAD or EXPAND handled by this instance
	 * reports a cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the persisted STATUS preference; broadcastError and
	 * broadcastPlaylistNotLocallyLoaded read this field, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;
	
	public Radio130966_PlaylistManager() {
		super("Radio130966_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.action.LOAD", null, 
				context, Radio130966_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 means the saved playlist never counts as stale
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works while the service is
	 * stopped; returns UNKNOWN when nothing has been stored. Enum.valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName;
		SharedPreferences settings = cw.getSharedPreferences(
				"com.mivorio.dev127586.app330167.Radio130966.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			statusName = settings.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper cw) {
		boolean isLoading = false;
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		boolean isExpanding = false;
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	/**
	 * EXPANDING counts as well as SAVING, since an EXPAND request with SAVE_AFTER_EXPANDING goes
	 * straight on to a save.
	 */
	static boolean isSaving(ContextWrapper cw) {
		boolean isLoading = false;
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// onHandleIntent is still busy with an earlier request; the CANCEL intent is then queued
		// as well but matches no branch in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a running load or expansion
		// is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
					(loader.isRunning() ||
							loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader.
		if (expander != null &&
			(expander.isRunning() ||
					expander.isPending())) {
				expander.cancel();
			}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so age counts from the start of this request; e.g. a
				// max age of 86,400,000 ms and a timestamp 90,000,000 ms before now gives an age
				// over the limit, so STALE is set and null returned. A timestamp later than now
				// also counts as stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If openFile ends cancelled without throwing, null is returned and the status is
				// left unchanged; a failed one ends as ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMilliSecs > 0 && 
							(age < 0 || age > maxAgeMilliSecs)) {
						// No playlist is built, so the caller gets null and sends
						// PLAYLIST_NOT_LOADED carrying STALE.
						setStatus(PlaylistStatus.STALE);	
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported apart from other I/O errors; the caller then sends
				// PLAYLIST_NOT_LOADED with NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename and an IOException all end as ERROR_SAVING with an
	 * error broadcast; only a completed save sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so later CANCEL or onDestroy checks see this saving loader
			// rather than one left from a load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = 
					intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms (24 hours) when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMilliSecs = intent.getLongExtra(
					"com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loading finishes and takes precedence over the result, even
					// when a playlist was loaded.
					if (cancelled == true || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLocallyLoaded(playlist, filename);
						} else {
							broadcastPlaylistNotLocallyLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Works from whatever the last load or expand left in the static field; with none,
				// ERROR_EXPANDING is broadcast without ids.
				Playlist baseplaylist = currentPlaylist;
				if (baseplaylist != null) {
					// Kept so the error broadcasts name the base playlist.
					String busy_playlist_id = baseplaylist.id;
					// Each of the four resource extras defaults to 0, which is not a valid
					// resource id; Resources.getStringArray then throws
					// Resources.NotFoundException.
					int filesResID = intent.getIntExtra(
							"com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra(
							"com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra(
							"com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra(
							"com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = 
						intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save = 
						!"".equals(filename) &&
						intent.getBooleanExtra(
								"com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseplaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									baseplaylist.id, baseplaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.title = baseplaylist.title;
								expander.author = baseplaylist.author;
								expander.description = baseplaylist.description;
								expander.imageUrl = baseplaylist.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, busy_playlist_id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService hears of the new playlist first,
							// broadcastPlaylistExpanded then stores it as the current playlist,
							// and only after that does the optional save run on the same object.
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(playlist);
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, busy_playlist_id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand stored; with none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = 
						intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}
	

	private void setStatus(PlaylistStatus st) {
		status = st;
		// commit writes synchronously, so once this returns, getStatus elsewhere in the process
		// sees the new value.
		saveStatus("STATUS", st);
	}

	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev127586.app330167.Radio130966.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Either id may be null and only non-null ones are attached; the current status name is always
	 * included.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLocallyLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so a receiver calling getCurrentPlaylist sees this playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLocallyLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev127586.app330167.Radio130966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Same order as the loaded broadcast: the current playlist is updated before the broadcast
		// is sent.
		setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
}
