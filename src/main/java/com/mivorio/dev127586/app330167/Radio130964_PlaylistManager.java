/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches by action. LOAD reads a file through
 * loadPlaylist under a maximum age, EXPAND builds a larger playlist from four string-array
 * resources around the static sharedPlaylist, and SAVE writes sharedPlaylist to a file. Every
 * status change goes through setStatus, which keeps the field and a private SharedPreferences
 * entry in step, so the static helpers such as isLoading can read progress without the service
 * instance. Cancellation arrives through onStartCommand on the main thread, even while a job is
 * running, and flips flags that the worker checks.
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

public class Radio130964_PlaylistManager extends IntentService
{
	public final static String					ACTION_PREFIX								= "com.mivorio.dev127586.app330167.Radio130964.PlaylistManager.";
	public final static String					ACTION_CANCEL								= ACTION_PREFIX + "action.CANCEL";
	public final static String					ACTION_LOAD									= ACTION_PREFIX + "action.LOAD";
	public final static String					ACTION_EXPAND								= ACTION_PREFIX + "action.EXPAND";
	public final static String					ACTION_SAVE									= ACTION_PREFIX + "action.SAVE";

	/**
	 * Results go out under these actions through LocalBroadcastManager, each with
	 * CATEGORY_DEFAULT, so receivers must register in the same process.
	 */
	public final static String					BROADCAST_PREFIX							= ACTION_PREFIX + "broadcast.";
	public final static String					BROADCAST_ERROR								= BROADCAST_PREFIX + "ERROR";
	public final static String					BROADCAST_PLAYLIST_LOADED					= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String					BROADCAST_PLAYLIST_EXPANDED					= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String					BROADCAST_PLAYLIST_NOT_LOADED				= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String					BROADCAST_PLAYLIST_SAVED					= BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Extra keys are not built from ACTION_PREFIX, so they lack its "Radio130964." segment.
	 */
	public final static String					EXTRA_PREFIX								= "com.mivorio.dev127586.app330167.PlaylistManager.extra.";
	public final static String					EXTRA_FILENAME								= EXTRA_PREFIX + "FILENAME";
	public final static String					EXTRA_STATUS								= EXTRA_PREFIX + "STATUS";
	public final static String					EXTRA_SAVE_AFTER_EXPANDING					= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String					EXTRA_FILES_RES_ID							= EXTRA_PREFIX + "FILES_RES_ID";
	public final static String					EXTRA_TITLES_RES_ID							= EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String					EXTRA_DESCRIPTIONS_RES_ID					= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String					EXTRA_TRACK_TYPES_RES_ID					= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Read with a default of one day when absent; zero or a negative value turns the staleness
	 * check off.
	 */
	public final static String					EXTRA_MAX_AGE_MILLISECS						= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String					EXTRA_PLAYLIST_ID							= EXTRA_PREFIX + "PLAYLIST_ID";

	private final static long					DAY_IN_MILLISECS							= 1000L * 60L * 60L * 24L;

	/**
	 * Strips the trailing dot, so "...PlaylistManager." becomes "...PlaylistManager"; this names
	 * the SharedPreferences file used by readStatus and writeStatus.
	 */
	private final static String					PLAYLIST_MANAGER							= ACTION_PREFIX.replaceAll("\\.$", "");

	private final static String					KEY_PLAYLIST_STATUS							= "STATUS";

	/**
	 * Returns UNKNOWN when no status was ever written; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		// Default status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_PLAYLIST_STATUS))
		{
			final String statusName = prefs.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
	 * during an expand.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the maximum age to 0 so the load accepts a file of any age; without this extra
	 * onHandleIntent would apply the one-day default.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio130964_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean			cancelled;
	private volatile Playlist.PlaylistExpander		expander;
	private volatile Playlist.PlaylistLoader		storage;
	private volatile PlaylistStatus	status;
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is what a
	 * later EXPAND or SAVE request works on.
	 */
	private static Playlist			sharedPlaylist;

	public Radio130964_PlaylistManager()
	{
		super("Radio130964_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the playlist only on a fresh, successful load; a stale, failed, missing or cancelled
	 * load returns null. For example, with maxAgeMS of 86,400,000 a file stamped 90,000,000 ms
	 * before the clock reading gives an age over the limit and status STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS)
	{
		Playlist result = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
			PlaylistStatus errorStatus;

			try
			{
				// Get the time before we load the file so that we can calculate
				// the correct age of the file on disc.
				long currentTimeMS = System.currentTimeMillis();

				// This can block; a CANCEL arriving meanwhile marks storage as cancelled, which
				// the check below reads.
				storage.load(this, filename);

				// Only read the Playlist if the load was neither cancelled nor
				// failed.
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					long ageInMS = currentTimeMS - storage.timestamp;

					// A positive maximum age rejects files that are older than
					// it (or dated in the future) with a status of STALE.
					if (maxAgeMS > 0 && (ageInMS < 0 || ageInMS > maxAgeMS))
					{
						setStatus(PlaylistStatus.STALE);
						return result;
					}

					result = storage.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(result);
				}
				else if (storage.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// A cancelled load returns null without changing the status, so the caller
				// decides what to report.
				return result;
			}
			catch (final FileNotFoundException e)
			{
				// A missing file gets its own status of NOT_FOUND.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e)
			{
				e.printStackTrace();

				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(errorStatus);
		}

		return result;
	}

	/**
	 * Sets SAVED and broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Status SAVING also stops onDestroy from cancelling the loader while the file is
			// written.
			setStatus(PlaylistStatus.SAVING);
	
			// Create a new storage object just for saving the Playlist
			storage = new Playlist.PlaylistLoader(playlist);
	
			// Check that the storage object was created OK before trying to use
			// it.
			if (storage == null)
			{
				return;
			}

			try
			{
				// Call API to store the playlist into the filesystem
				storage.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Notify anyone who cares.
				broadcastManager.sendBroadcast(new Intent(BROADCAST_PLAYLIST_SAVED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Notify.  The caller still has the Playlist in memory so they can
		// try again themselves.
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the status is visible to readStatus on other threads once
	 * this returns.
	 */
	private void writeStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// onHandleIntent and savePlaylist use this field, and the IntentService lifecycle runs
		// onCreate before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is marked cancelled here only when status is not SAVING, whereas the expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()))
		{
			// It's safe to cancel the thread only if we are not saving
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * Do the work asked of the Playlist Manager.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
	
				if (filename != null && !"".equals(filename))
				{
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as CANCEL arrived is still reported as CANCELLED_LOADING.
					final Playlist playlist = loadPlaylist(filename, maxAgeMS);

					// If the thread has been cancelled then notify state and error
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Notify.
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Notify everyone who cares
							final Intent result = new Intent(BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces sharedPlaylist, so a failed load
							// leaves the previous playlist in place for EXPAND and SAVE.
							sharedPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}
					}
					else
					{
						// Notify.
						final Intent notification = new Intent(BROADCAST_PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_STATUS, status.name()).putExtra(EXTRA_FILENAME, filename);
						// EXTRA_STATUS carries the reason set inside loadPlaylist, such as STALE
						// or NOT_FOUND.
						broadcastManager.sendBroadcast(notification);
					}
				}
				else
				{
					// A missing or empty filename skips loading altogether.
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Notify.
					broadcastError(filename, null);
				}
	
				return;
			}
	
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once into a local so a setSharedPlaylist call during the expand
				// cannot swap the playlist being worked on.
				final Playlist loadedPlaylist = sharedPlaylist;
				String playlistId = null;

				if (loadedPlaylist != null)
				{
					playlistId = loadedPlaylist.id;

					// All four resource ids must be supplied; getStringArray throws
					// Resources.NotFoundException for an id of 0 that names no array.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saving can be requested
					// here and then end in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
					Playlist expandedPlaylist = null;

					// Check quickly whether the thread has been cancelled immediately
					// after the expand request came in.
					if (cancelled)
					{
						// If the thread has been cancelled then change the status to
						// reflect that and notify the activity UI.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Notify.
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Stored in the field so onStartCommand or onDestroy can cancel it
							// while expand() or build() is running.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = loadedPlaylist.folder;
								expander.title = loadedPlaylist.title;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander could have been cancelled before or during
					// the build() operation; report that instead of success.
					if (expander != null && expander.isCancelled())
					{
						// If the thread has been cancelled then change the status to
						// reflect that and notify the activity UI.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Notify.
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist before sharedPlaylist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							// Notify
							final Intent result = new Intent(BROADCAST_PLAYLIST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing sharedPlaylist means a later SAVE request writes the
							// expanded version.
							sharedPlaylist = expandedPlaylist;
							result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(result);
						}

						if (saveAfterExpanding)
						{
							// Status then moves from EXPANDED to SAVING and on to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
			
					return;
				}
				else
				{
					// No playlist was in memory, so playlistId is still null and the error
					// broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// No Playlist was loaded in memory to expand.
					broadcastError(null, playlistId);
				}
			}
	
			if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist currently holds, which is null when no LOAD or
				// EXPAND has succeeded, giving ERROR_SAVING.
				savePlaylist(Radio130964_PlaylistManager.sharedPlaylist, filename);
	
				return;
			}
	
			if (ACTION_CANCEL.equals(action))
			{
				// The real cancel work already ran in onStartCommand; this queued copy of the
				// intent does nothing.
				return;
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL can set flags while
	 * onHandleIntent is busy. super is still called, so the CANCEL intent is queued too and later
	 * reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (storage != null)
				{
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every status transition goes through here so the field used by broadcasts and the persisted
	 * value read by isLoading and the others match.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		writeStatus(KEY_PLAYLIST_STATUS, status);
	}

	/**
	 * The status extra comes from the field, so callers call setStatus first; a null filename or
	 * playlistId is left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		// Notify.
		Intent notification = new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
		{
			notification = notification.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			notification = notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(notification);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * Lets other classes in the package supply the playlist that EXPAND and SAVE will use.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
}
