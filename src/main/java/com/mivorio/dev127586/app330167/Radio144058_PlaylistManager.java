/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is handled at once in onStartCommand on the main thread by flagging the
 * running loader or expander. Each request moves a PlaylistStatus through setStatus, which stores
 * it both in the status field and in private shared preferences, so static helpers such as
 * getStatus and isLoadingOrExpanding can read it without a service instance. Results go out as
 * local broadcasts whose error extra reads the status field, so setStatus must run before
 * broadcastError. Loaded and expanded playlists are kept in the static currentPlaylist, which the
 * expand and save requests read.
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

public class Radio144058_PlaylistManager extends IntentService {


	private static final String ACTION_PREFIX = "com.mivorio.dev127586.app330167.Radio144058.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";	// for expanding the current loaded playlist
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		
	public final static String EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
	
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID =  "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =  "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =  "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =  "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING =  "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private final static String SP_NAME = "com.mivorio.dev127586.app330167.Radio144058.PlaylistManager";
	private final static String SP_KEY_STATUS = "STATUS";
	
	
	
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into EXTRA_STATUS as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager lbm;
	
	// the most recently loaded or expanded playlist
	private static Playlist currentPlaylist;
	
	
	
	// state variables that are volatile because the intent service runs inside a separate thread
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * A new expander is created for each expand request, and onStartCommand and onDestroy use this
	 * field to cancel the one that is running.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent, and it stays set for the rest of this service instance;
	 * onHandleIntent checks it after loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	
	
	public Radio144058_PlaylistManager() {
		super("Radio144058_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the age check and accept a playlist
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Radio144058_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		lbm = LocalBroadcastManager.getInstance(this);
	}
	
	
	
	
	@Override
	public void onDestroy() {
		// cancel any pending or running load or expansion,
		// but don't interrupt a save in progress
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			// The save path also stores its loader in playlistStore, so the SAVING check keeps
			// this from marking a save in progress as cancelled.
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier request; the cancel intent is still passed
		// to super and later reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default is 86400000 ms (24 hours);
				// createLoadIntent always passes 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// No loader is created in this case; for a null name the error broadcast carries
				// ERROR_LOADING and no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// A cancel can arrive while loadPlaylist runs, so this check comes after it
				// returns and overwrites whatever status it set, FRESH included, even though
				// AudioService has already been told about a successful load.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Null here means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING, and that
				// status goes out in EXTRA_STATUS.
				if (loadedPlaylist == null) {
					final Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(EXTRA_STATUS, status.name());
					response.putExtra(EXTRA_FILENAME, filename);
					lbm.sendBroadcast(response); 
				}else {
					// The playlist becomes current only after a load that succeeded and was not
					// cancelled.
					setCurrentPlaylist(loadedPlaylist);
					final Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(EXTRA_FILENAME, filename);
					response.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					lbm.sendBroadcast(response);
				}
			}else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				
				// the playlist to expand; another one may become the current playlist meanwhile
				final Playlist currentPlaylist = getCurrentPlaylist();
				// Expansion works on a playlist that is already loaded; without one the error
				// broadcast carries neither a filename nor an id.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept separately so later error broadcasts name the playlist that was
				// being expanded.
				final String playlistId = currentPlaylist.id;
				
				// Each extra must name a string-array resource; the four arrays are read together
				// and handed to the expander in this order: files, titles, descriptions, types.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)	// a filename should be passed
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						final String className = currentPlaylist.name;
						// The expander takes the id and name, and below the description, folder,
						// image URL and category, of the current playlist, so the built playlist
						// keeps these values and gains the tracks read from resources.
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, className);
						if (playlistExpander != null) {
							final String[] allTracks =  res.getStringArray(filesResId);
							final String[] allNames = res.getStringArray(titlesResId);
							final String[] allDescrs = res.getStringArray(descrResId);
							final String[] allTypes = res.getStringArray(trackTypesResId);
							
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.folder = currentPlaylist.folder;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;
							playlistExpander.category = currentPlaylist.category;
							expandedPlaylist = playlistExpander.expand(allTracks, allNames, allDescrs, allTypes).build();
						}
					}
				}
				// The expander may have been cancelled while expand ran; in that case the built
				// playlist is dropped and not made current.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, which becomes current after this call.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Radio144058_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						final Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_EXPANDED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						lbm.sendBroadcast(response);
					}
					// Saving runs after the expanded broadcast, so the status moves on from
					// EXPANDED through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// save the current Playlist
				setStatus(PlaylistStatus.SAVING);
				// This may be null if nothing has been loaded or expanded in this process;
				// savePlaylist then reports ERROR_SAVING.
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
			
		}
	}
	
	
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * currentPlaylist is static, so it outlives each service instance and is reached through these
	 * accessors by the service and by other classes in the package.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	
	
	
	
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing. On cancel
	 * the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist loadedPlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the age is measured from when the import
				// started.
				final long importTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// load cancelled or failed
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}else {
					// Example: with maxAge 86400000, a file stamped 90000000 ms before importTime
					// is STALE, and so is one stamped in the future (negative age); with maxAge 0
					// neither test applies.
					final long playlistAge = importTime - playlistStore.timestamp;
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						// the playlist is too old OR has wrong timestamp (negative age)
						setStatus(PlaylistStatus.STALE);
						return null;
					}else {
						loadedPlaylist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException notFound) {
				// this happens when trying to load from a file that doesn't exist (yet)
				// fail silently to avoid polluting the stack trace
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// insufficient parameters were passed
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in playlistStore so that onDestroy, seeing the SAVING status, leaves this loader
		// alone.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	
	
	/**
	 * commit writes synchronously, so the stored status is up to date before the caller goes on to
	 * broadcast or return, and getStatus reads the latest value.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		
		SharedPreferences.Editor sped;	
		SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (sp != null && (sped = sp.edit()) != null) {
			if (sped != null) {
				sped.putString(key, status.name());
				sped.commit();
			}
		}
	}
	/**
	 * The field, which broadcastError reads, is updated first, then the persisted copy that
	 * getStatus reads.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(SP_KEY_STATUS, status);
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet, for example before the first request has
	 * run.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus sStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SP_KEY_STATUS)) {
			sStatus = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return sStatus;
	}
	/**
	 * These checks read the persisted status, so they report the last stored value even when no
	 * service instance exists.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	static boolean isExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * The filename and id extras are optional; EXTRA_STATUS always carries the current status name
	 * as the reason for the failure.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(EXTRA_STATUS, status.name());	// the reason of the failure
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		} if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		lbm.sendBroadcast(errorIntent);
	}
	
	
	/**
	 * Sent only after save returns without an IOException.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);

		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		lbm.sendBroadcast(savedIntent);
	}
	
	
}
