/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader and
 * keeps the result in the static currentPlaylist. An expand builds a new playlist from
 * string-array resources on top of currentPlaylist and may save it. A save writes currentPlaylist
 * to a file. Every step records its PlaylistStatus both in a field and in private shared
 * preferences, so the static helpers can query progress without a service instance. Cancel
 * requests are caught in onStartCommand on the main thread and set flags that the worker checks.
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

public class Radio65082_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every caller: the last loaded or expanded playlist, and the input to expand and
	 * save requests.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread; it mirrors the value persisted by setStatus.
	 */
	private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never reset in this class, so it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Kept in fields so the main thread can cancel the running worker object; loader is also
	 * reused for saving, which onDestroy takes into account.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	public Radio65082_PlaylistManager() {
		super("Radio65082_PlaylistManager");
	}
	
	/**
	 * Shared by every action and broadcast name below, so receivers must filter on these
	 * constants.
	 */
	public static String getActionPrefix(){
		return "com.mivorio.dev127586.app330167.Radio65082.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted status, giving UNKNOWN when none has been stored; a stored string that
	 * is not a PlaylistStatus name makes valueOf throw.
	 */
	static final PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			   context.getSharedPreferences("com.mivorio.dev127586.app330167.Radio65082.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	/**
	 * Based on the persisted status, so it reports the last step recorded even after the service
	 * has stopped.
	 */
	static final boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isExpanding(ContextWrapper context){
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isLoading(ContextWrapper context){
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING counts as loading too.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static final void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(Radio65082_PlaylistManager.ACTION_LOAD,null, context, Radio65082_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", path);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// however old; without this extra the one-day default applies.
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them, each with
	 * CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs; onCreate precedes any command.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because the worker processes queued intents in order, so a cancel would
        // otherwise reach onHandleIntent only after the running load or expand finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
        		// The loader is cancelled by setting its state directly; the expander has a cancel
        		// method instead.
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// A running save also goes through loader, so while SAVING the loader is left alone and
		// the write can complete.
		if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isPending() || loader.isRunning())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent.
				final long maxAge = intent.getLongExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); //1 day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = null;
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancel wins even when a playlist came
					// back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander !=  null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Assigned before sending so receivers calling getCurrentPlaylist
						    // already see the new playlist.
						    currentPlaylist = playlist;
						    broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
						    broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // Tells receivers why nothing loaded, e.g. STALE, NOT_FOUND or
					    // ERROR_LOADING as set by loadPlaylist.
					    broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
					    broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}  else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four resource ids are needed; an absent extra leaves 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesRes = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRes = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsRes = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesRes = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
					// Saving happens only when the flag is set and the filename is not empty; a
					// missing filename still passes the first test and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before work starts so a cancel or onDestroy can
							// stop it mid-expand.
							expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
							if (expander != null) {
								final String[] filenames = res.getStringArray(filesRes);
								final String[] titles = res.getStringArray(titlesRes);
								final String[] descriptions = res.getStringArray(descriptionsRes);
								final String[] trackTypes = res.getStringArray(typesRes);
								// Metadata is copied so the expanded playlist keeps the source
								// playlist's author, image, description and link.
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description; 
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before currentPlaylist changes and before
						// receivers hear of it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Replaces the current playlist so later save requests write the
						    // expanded one.
						    currentPlaylist = expandedPlaylist;
						    broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs on the same worker thread after the broadcast, moving the status
						// through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
				// yields ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME"));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable or the load was cancelled; the
	 * status set here records which.
	 */
	private Playlist loadPlaylist(String path, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so age is measured from when loading began.
				long currentTime  = System.currentTimeMillis();
				loader.load(this, path);
				if (!loader.isCancelled() && !loader.hasFailed()) {
			        long age  = currentTime - loader.timestamp;
					// Example: maxAge 86400000 (one day) and a timestamp 90000000 ms old gives age
					// above maxAge, so STALE and null; a future timestamp (negative age) is stale
					// too.
					if (maxAge > 0L && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service learns of the playlist before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist,String filename) {
		boolean saved = false;
		// Without a playlist and a non-empty filename nothing is written and the result is
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assumed true and cleared only if save throws.
			saved = true;
			// Replaces the loader field; onDestroy leaves it running because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
				} catch (IOException e) {
					saved = false;
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
	
	/**
	 * The field is set first, then persisted; commit writes synchronously, so readStatus sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		storeStatus("STATUS",s);
	}
	
	private void storeStatus(String key,PlaylistStatus status) {
		SharedPreferences prefs = 
				   getSharedPreferences("com.mivorio.dev127586.app330167.Radio65082.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell a cancel from an error; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename,String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
	    	broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
	    	broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Unlike error broadcasts, this carries no status extra.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
