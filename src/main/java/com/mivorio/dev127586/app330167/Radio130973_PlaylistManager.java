/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions. Every status change goes through setStatus, which keeps
 * it in a volatile field and also writes its name to private shared preferences, so the static
 * helpers can read it from other components through readStatus. Results leave as local broadcasts,
 * and a loaded or expanded playlist is kept in a static field shared across instances; EXPAND and
 * SAVE work on that field, so one of them only has something to work on after a LOAD or EXPAND has
 * succeeded. Cancellation comes in through onStartCommand, which runs on the main thread while
 * onHandleIntent may be busy on the worker.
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

public class Radio130973_PlaylistManager  extends IntentService
{
	/**
	 * Static, so it outlives a single service instance; it is assigned through setCurrentPlaylist
	 * after a successful load or expand, and read by the EXPAND and SAVE branches and by
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on CANCEL and never cleared within an instance, so every later LOAD or
	 * EXPAND in the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy touch this and fileTask from the main thread
	 * while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader fileTask;

	public Radio130973_PlaylistManager()
	{
		super("Radio130973_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; onHandleIntent falls back to a
	 * fixed default only when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent ret = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio130973_PlaylistManager.class);

		ret.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		ret.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return ret;
	}
	
	/**
	 * Returns the playlist only when the file opens and is young enough; otherwise null. Status
	 * becomes STALE, NOT_FOUND, ERROR_LOADING, or CANCELLED_LOADING if the loader ends cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist ret = null;
		
		fileTask = new Playlist.PlaylistLoader();

		if (fileTask != null)
		{
			try
			{
				// The age is the clock read before loading minus the loader's timestamp: with a
				// clock of 10,000 and a timestamp of 4,000 the age is 6,000, so maxAgeMs 5,000
				// gives STALE and 0 gives FRESH; a negative age is rejected unless maxAgeMs is 0
				// or less.
				long fileLastModified = System.currentTimeMillis();
				fileTask.load(this, filename);

				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					long fileAgeMs = fileLastModified - fileTask.timestamp;

					// a max age of zero or less means any age is accepted
					if ((maxAgeMs <= 0) || ((fileAgeMs >= 0) && (fileAgeMs <= maxAgeMs)))
					{
						ret = fileTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// makes it current and broadcasts it.
						AudioService.onPlaylistLoaded(ret);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					setStatus(fileTask.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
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
		
		return ret;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service; an absent key gives UNKNOWN, and a stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return ret;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev127586.app330167.Radio130973.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio130973_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING; otherwise status
	 * passes SAVING, then SAVED with a PLAYLIST_SAVED broadcast or ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			fileTask = new Playlist.PlaylistLoader(playlist);

			if (fileTask != null)
			{
				try
				{
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set before the value is persisted, and broadcastError reads the field, so
	 * callers must call this before broadcastError for the error to carry the right status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(Radio130973_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev127586.app330167.Radio130973.PlaylistManager", MODE_PRIVATE);
		
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			
			if (spe != null)
			{
				spe.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the new status is on disk
				// for readStatus by the time setStatus returns.
				spe.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so a receiver can tell which kind of
	 * operation failed from which extras are present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(Radio130973_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
    public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent, so the broadcaster is ready for every broadcast
		// sent below.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is not marked cancelled; the expander is cancelled
		// whenever it is still pending or running.
		if (status != PlaylistStatus.SAVING)
		{
			if ((fileTask != null) && (fileTask.isPending() || fileTask.isRunning()))
			{
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// Status is persisted as LOADING before any checks, so isLoadingOrExpanding
				// reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
			    Playlist playlist = null;
			    long maxAgeMs = intent.getLongExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			    
			    if ((filename == null) || ("".equals(filename)))
			    {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			    }
			    else
			    {
			    	playlist = loadPlaylist(filename, maxAgeMs);

	    	    	// The expander field may still hold one from an earlier EXPAND in this
	    	    	// instance, and its cancelled state counts here as well.
	    	    	if (cancelled ||
	    	    			(((fileTask != null) && fileTask.isCancelled()) ||
	    	    					((expander != null) && expander.isCancelled())))
	    	    	{
	    	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    	    		broadcastError(filename, null);
	    	    	}
	    	    	else if (playlist != null)
	    	    	{
	    	    		if (playlist != null)
	    	    		{
	                        Intent i = new Intent();
	                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	                        i.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The playlist is made current before the broadcast goes out, so a
	                        // receiver calling getCurrentPlaylist sees the new one.
	                        setCurrentPlaylist(playlist);
	                        i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
	                        i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                        broadcaster.sendBroadcast(i);
	    	    		}    	            
	    	    	}
	    	    	else
	    	    	{
	                    Intent i = new Intent();
	                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	                    i.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
	                    i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
	    	    		i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
	                    broadcaster.sendBroadcast(i);
	    	    	}
			    }
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist ret = null;
				// Expansion starts from the static current playlist; it is null when no LOAD or
				// EXPAND has succeeded or it was set to null.
				Playlist playlistToExpand = Radio130973_PlaylistManager.currentPlaylist;

				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = playlistToExpand.id;
					// These ids are passed to getStringArray below; each falls back to 0 when its
					// extra is absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so saving can still be requested,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			    	if (cancelled)
			    	{
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistToExpand.id);
			    	}
			    	else if (playlistToExpand != null)
			    	{
				        Resources resources = getResources();
						
				    	if (resources != null)
				    	{
				    		// The expander gets the source playlist's id and title, and the lines
				    		// below copy image, album, author and category before expand and build
				    		// create a new playlist.
				    		expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							
				    		if (expander != null)
				    		{
				    			String[] files = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] trackTypes = resources.getStringArray(trackTypesResId);

				    			expander.imageUrl = playlistToExpand.imageUrl;
				    			expander.album = playlistToExpand.album;
				    			expander.author = playlistToExpand.author;
				    			expander.category = playlistToExpand.category;
				    			Playlist expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					    		
				    			ret = expandedPlaylist;
				    		}
				    	}
			    	}

	                // The status check keeps the early cancelled branch above from sending a
	                // second CANCELLED_EXPANDING error.
	                if (cancelled || ((expander != null) && expander.isCancelled()))
	                {
	                    if (status != PlaylistStatus.CANCELLED_EXPANDING)
	                    {
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, playlistId);
	                    }
	                }
	                else if (ret != null)
	                {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService receives the expanded playlist, before it is made current.
	                    AudioService.onPlaylistExpanded(ret);
	                    if (ret != null)
	                    {
	                        Intent i = new Intent();
	                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                        i.addCategory(Intent.CATEGORY_DEFAULT);
	                        setCurrentPlaylist(ret);
	                        i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", ret.id);
	                        broadcaster.sendBroadcast(i);
	                    }
	                    // Saving runs only after the EXPANDED broadcast, so status moves on from
	                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding)
	                    {
	                        savePlaylist(ret, saveFilename);
	                    }
	                }
	                else
	                {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

	        	// SAVE always writes the static current playlist, so the file holds whatever the
	        	// last successful load or expand produced.
	        	Playlist playlistToSave = Radio130973_PlaylistManager.currentPlaylist;
	        	String saveToFilename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
	        	savePlaylist(playlistToSave, saveToFilename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Called for each command to this service. We use this to cancel running tasks.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each command arrives, before the intent is queued, so it can
		// flag a cancel while onHandleIntent is still busy with earlier work.
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			// indicate that we actually received a cancellation request
			cancelled = true;

			// cancel any currently-running tasks
			if (fileTask != null)
			{
				// The loader is cancelled by setting its state directly, which loadPlaylist then
				// sees through isCancelled and reports as CANCELLED_LOADING.
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still handed to the superclass, which queues it for onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
