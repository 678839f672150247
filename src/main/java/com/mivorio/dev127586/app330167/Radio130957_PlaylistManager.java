/*
 * Runs playlist loads, expansions and saves on the IntentService worker thread and reports each
 * outcome as a local broadcast. Playlist.PlaylistLoader reads and writes playlist files, and
 * Playlist.PlaylistExpander builds a new playlist from four string-array resources. The CANCEL
 * action is caught in onStartCommand on the main thread, so it can flag the task that is already
 * running. Progress is kept in the volatile status field and in private shared preferences, which
 * the static query helpers read. The static currentPlaylist is replaced after a successful load or
 * expand and is read by expand and save, so expand needs a prior load or a setCurrentPlaylist
 * call.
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

/** Loads, expands and saves the playlist of audio items in the background.
 * <p/>
 * The results are reported through local broadcasts. When loading the playlist, a record
 * older than the requested maximum age is not loaded and a "not loaded" broadcast is sent.
 * When expanding, an error is broadcast if no playlist is loaded yet.
 */
public class Radio130957_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev127586.app330167.Radio130957.PlaylistManager.";
	/**
	 * Extra keys are built from this prefix, which differs from PREFIX, so they cannot be derived
	 * from getPrefix().
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev127586.app330167.PlaylistManager.";
	/**
	 * Preferences file where putStatus stores the status name under key "STATUS" and getStatus
	 * reads it back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev127586.app330167.Radio130957.PlaylistManager";
	private static final String LOAD_ACTION = PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";
	private static final String PLAYLIST_LOADED_BROADCAST = PREFIX +
			"broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX +
			"broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + 
			"broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";
	private static final String STATUS_EXTRA	= 
			EXTRA_PREFIX + "extra.STATUS";
	private static final String MAX_AGE_MILLISECS_EXTRA = 
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA	= 
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String FILENAME_EXTRA		= 
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String FILES_RES_ID_EXTRA	= 
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA	= 
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = 
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = 
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = 
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives each service instance and is shared with the static getters and
	 * setters; broadcastLoaded and broadcastExpanded also assign it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because these fields are written on the worker thread and read in onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so after a CANCEL every later load or expand handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcast;
	
	public Radio130957_PlaylistManager()
	{
		super("Radio130957_PlaylistManager");
	}

	/** Gets the status of the current background playlist task. */
	static PlaylistStatus getStatus(ContextWrapper service) {
		// Stays UNKNOWN when the preferences or the key are absent.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = service.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")
				) {
			String str = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Turns the enum name written by putStatus back into the constant.
			playlistStatus = PlaylistStatus.valueOf(str);
		}
		return playlistStatus;
	}
	
	/** Gets whether the current playlist is loading or expanding. */
	static boolean isLoadingOrExpanding(ContextWrapper service) {
		PlaylistStatus s = getStatus(service);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/** Gets whether the current playlist is saving or expanding. */
	static boolean isSavingOrExpanding(ContextWrapper service) {
		PlaylistStatus s = getStatus(service);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/** Gets whether the current playlist is expanding. */
	static boolean isExpanding(ContextWrapper service) {
		PlaylistStatus s = getStatus(service);
		return s == PlaylistStatus.EXPANDING;
	}

	/** Gets the current playlist.
	 * @return The current playlist or null if not loaded yet. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Sets the current playlist.
	 * @param playlist The current playlist or null if not loaded yet.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Create an intent to command the playlist manager service to load the specified playlist file.
	 * <p/>
	 * The maximum record age is 0, so a record of any age is loaded.
	 * @param context The context calling for the broadcast.
	 * @param filename The playlist file to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(LOAD_ACTION, null, context, Radio130957_PlaylistManager.class);
		i.putExtra(FILENAME_EXTRA, filename);
		// A maximum age of zero or less makes loadPlaylist skip the age check.
		i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return i;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before onHandleIntent receives intents.
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is not cancelled, so destroying the service does
		// not cut the save short.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Cancel any running playlist load or expand
			String action = intent.getAction();
			// Handled here because onHandleIntent takes intents one at a time, so a queued CANCEL
			// would only arrive after the task it should stop. The intent is still passed on
			// below, but onHandleIntent has no branch for it.
			if (CANCEL_ACTION.equals(action)) {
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
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 
						86400000L);

				// A missing or empty filename ends as ERROR_LOADING without touching the loader.
				if (filename != null && !"".equals(filename)) 
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation can arrive from the main thread during the load, so it is
					// checked only after loadPlaylist returns. The check also reacts to a
					// cancelled expander left over from an earlier expand.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null playlist carries whatever status loadPlaylist left: STALE, NOT_FOUND
					// or ERROR_LOADING.
					if (playlist != null) {
						broadcastLoaded(filename, playlist);
					} else {
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else
			if (EXPAND_ACTION.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Reads the static playlist once so that a concurrent setCurrentPlaylist cannot
				// change it midway through the expand.
				final Playlist cur = currentPlaylist;
				if (cur == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = cur.id;
				
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// An empty filename turns saving off. A null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
						SAVE_AFTER_EXPANDING_EXTRA, false);
				
				Playlist list = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cur.id);
					return;
				}
				else
				{
					final Resources res = getResources();
					if (res != null)
					{
						// Kept in the field so that onStartCommand and onDestroy can cancel it
						// while it runs.
						expander = new Playlist.PlaylistExpander(cur.id, cur.title);
						if (expander != null)
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] types = res.getStringArray(typesResId);
							
							// Carries the current shuffle and repeat modes over into the expanded
							// playlist.
							expander.shuffleMode = cur.shuffleMode; 
							expander.repeatMode = cur.repeatMode;
							
							list = expander.expand(files, titles, 
									descriptions, types).build();
						}
					}
				}
				
				// Checked after the expansion, because a CANCEL can stop the expander while it is
				// running.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (list != null)
				{
					// EXPANDED is written before AudioService and the receivers are told.
					// broadcastExpanded then makes the result the current playlist.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(list);

					if (list != null) {
						broadcastExpanded(list);
					}
					
					// Saving changes the status to SAVING and then to SAVED or ERROR_SAVING,
					// replacing EXPANDED.
					if (saveAfter) {
						savePlaylist(list, filename);
					}
				} 
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist cur = currentPlaylist;
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(cur, filename);
			}
		}
	}

	public static String getPrefix() {
		return PREFIX;
	}
		
	/**
	 * Returns a playlist only when the record is young enough. Otherwise it returns null and
	 * leaves the status as STALE, NOT_FOUND or ERROR_LOADING, or as LOADING when the load was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) 
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so time spent reading the file does not count
				// toward the record's age.
				final long currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) 
				{
					final long recordAge = currentTime - loader.timestamp;
					// For example, with a maximum of 86,400,000 a record stamped 3,600,000 ms ago
					// is fresh. One stamped 90,000,000 ms ago is stale, and so is one stamped in
					// the future, because its age is negative.
					if (maxAgeMilliseconds <= 0 || (recordAge >= 0 
							&& recordAge <= maxAgeMilliseconds)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService learns of the playlist before the loaded broadcast, which
						// is sent by the caller.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because it is a subclass; a missing file maps to
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Keeps the field, used for STATUS_EXTRA in broadcasts, in step with the persisted copy read
	 * by the static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to the error broadcast; a
		// successful save returns before it.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader, and status is SAVING, so onDestroy leaves this save
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {	
				ed.putString(name, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				ed.commit();
			}
		}
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_LOADED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Assigned before sending, so receivers that call getCurrentPlaylist get the playlist just
		// loaded.
		currentPlaylist = playlist;
		i.putExtra(FILENAME_EXTRA, filename);
		i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		localBroadcast.sendBroadcast(i);
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME_EXTRA, filename);
		localBroadcast.sendBroadcast(i);
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
		i.putExtra(STATUS_EXTRA, status.name());
		i.putExtra(FILENAME_EXTRA, filename);
		localBroadcast.sendBroadcast(i);
	}
	
	private void broadcastExpanded(Playlist playlist) 
	{
		Intent i = new Intent();
		i.setAction(PLAYLIST_EXPANDED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		localBroadcast.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String playlistId) 
	{
		Intent i = new Intent();
		i.setAction(ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_EXTRA, status.name());
		// Filename and playlist id are added only when known; expand errors pass a playlist id,
		// while load and save errors pass a filename.
		if (filename != null) {
			i.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		localBroadcast.sendBroadcast(i);
	}
}
