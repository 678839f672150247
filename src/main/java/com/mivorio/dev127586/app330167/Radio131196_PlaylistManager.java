/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action. A
 * loaded or expanded playlist becomes the static shared playlist, and later expand and save
 * requests work on it. Each stage records a PlaylistStatus both in a field and in private
 * SharedPreferences, and the static helpers read it from there for other components. A cancel
 * request is caught on the main thread; it flags the running loader or expander and stops the
 * service.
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

public class Radio131196_PlaylistManager extends IntentService
{
	/**
	 * Every ACTION_ and BROADCAST_ string starts with the prefix that getActionPrefix returns.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.action.CANCEL";
	/**
	 * Every broadcast carries CATEGORY_DEFAULT, and the error and not-loaded ones add EXTRA_STATUS
	 * holding the status name.
	 */
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_LOADED = "com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a prefix without the Radio131196 part, so they do not match getActionPrefix.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * createLoadIntent puts 0 here, which accepts a saved copy of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
	/**
	 * setStatus writes the status name under this key in this preference file, so getStatus can
	 * read it from any ContextWrapper.
	 */
	private static final String PREF_STATUS = "STATUS";
	private static final String PREF_FILE = "com.mivorio.dev127586.app330167.Radio131196.PlaylistManager";
	/**
	 * Honoured only on an expand intent whose filename is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	//The last loaded playlist
	private static Playlist sharedPlaylist;

	/**
	 * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read them on the main thread to cancel. Each load or save replaces loader, and each expand
	 * replaces expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Holds the last value passed to setStatus, and broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and checked after a load and before an expand builds anything.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio131196_PlaylistManager()
	{
		super("Radio131196_PlaylistManager");
	}

	/**
	 * A receiver can match every action and broadcast string by this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev127586.app330167.Radio131196.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131196_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Saves through a loader that wraps the playlist. Success gives SAVED and BROADCAST_SAVED. A
	 * null playlist, a null or empty filename, or an IOException gives ERROR_SAVING and an error
	 * broadcast, which carries the filename only when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets onDestroy see it, and onDestroy leaves it unmarked while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					error = true;
				}
			}
		}
		else
		{
			error = true;
		}
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the persisted status, so it works outside this service; EXPANDING also counts as
	 * loading.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also returns true here, because an expand request can end with savePlaylist.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		Radio131196_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. The stored string goes through
	 * PlaylistStatus.valueOf, which throws IllegalArgumentException for a name that is not a
	 * constant, so only setStatus should write this key.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
		{
			retVal = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone. Otherwise a pending or running
		// loader is marked cancelled, and a pending or running expander is cancelled in either
		// case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here rather than queued, so it can stop the task that is running
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent has no branch for ACTION_CANCEL,
		// so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Status goes to LOADING, and then loadPlaylist sets FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING. A null result sends BROADCAST_NOT_LOADED carrying that status.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a load accepts copies up to 86,400,000 ms old, which is 24
				// hours.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// This runs before the result is looked at, so a cancel arriving after
					// loadPlaylist built a playlist still reports CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before sending, so receivers can fetch it
						// with getSharedPlaylist.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Builds a new playlist from four string-array resources and carries over the
				// shared playlist's id, name, description, link, author and image URL. It then
				// publishes the result and can save it.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist toExpand = getSharedPlaylist();
				if (toExpand != null)
				{
					// Kept so that error broadcasts name the playlist that was to be expanded.
					final String originalId = toExpand.id;
					Playlist expanded = null;
					// Each id defaults to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id that is not an array resource, so all
					// four extras must be set.
					final int fileNameResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. With the flag true,
					// saveAfterExpand becomes true and savePlaylist(expanded, null) then ends in
					// ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
					else if (toExpand != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
							if (expander != null)
							{
								String[] fileNames = resources.getStringArray(fileNameResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);
								expander.description = toExpand.description;
								expander.link = toExpand.link;
								expander.author = toExpand.author;
								expander.imageUrl = toExpand.imageUrl;
								expanded = expander.expand(fileNames, titles, descs, types).build();
							}
						}
					}
					// A cancel arriving during expand is caught here after the build, and it wins
					// over any result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
						return;
					}
					if (expanded != null)
					{
						// AudioService gets the playlist before the shared playlist is replaced
						// and before the broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// The save then moves the status through SAVING to SAVED or ERROR_SAVING,
						// so EXPANDED does not stay as the final status.
						if (saveAfterExpand)
						{
							savePlaylist(expanded, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is shared at this moment; if there is none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getSharedPlaylist(), filename);
			}
		}
	}

	/**
	 * Updates the field that broadcasts read and persists the name. commit writes synchronously,
	 * so getStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Builds a Playlist only when loading was not cancelled, did not fail, and the saved copy is
	 * young enough. Only then does it set FRESH and notify AudioService. Otherwise it returns
	 * null, with status STALE, NOT_FOUND or ERROR_LOADING, or with the status unchanged when the
	 * loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist retVal = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Age is measured from when loading started, not from when it ended.
				final long loadingStartedTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// For example, with maxAgeMillis 86,400,000, a copy stamped 90,000,000 ms
					// before the start is STALE. A timestamp after the start gives a negative age
					// and is also STALE.
					final long ageMillis = loadingStartedTime - loader.timestamp;
					// A non-positive maximum age accepts a saved playlist of any age
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
					{
						retVal = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retVal);
					}
					else
					{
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
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Filename and originalId are both optional. Receivers learn the kind of failure from
	 * EXTRA_STATUS, which holds the status set just before this call.
	 */
	private void broadcastError(String filename, String originalId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (originalId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, originalId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
