/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static readStatus helpers without binding to the service. A loaded or expanded playlist is kept
 * in a static field, which later expand and save requests work from, and is also handed to
 * AudioService. Cancel requests are caught in onStartCommand on the main thread, so they reach the
 * loader or expander while the worker thread is still busy.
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

public class Radio113706_PlaylistManager
	extends IntentService
{
	private static final String PACKAGE_NAME    = "com.mivorio.dev127586.app330167";
	private static final int	APP_ID          = 113706;
	private static final String ACTION_PREFIX   = PACKAGE_NAME + ".Radio" + APP_ID + ".PlaylistManager.";

	// key of the stored status in the shared preferences
	private static final String STATUS_KEY      = "STATUS";

	/**
	 * Extra keys use the package name without the Radio/APP_ID part, unlike the action strings.
	 */
	private static final String EXTRA_PREFIX    = PACKAGE_NAME + ".PlaylistManager.extra.";
	private static final String EXTRA_STATUS    = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME  = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Broadcasts (outgoing) actions
	private static final String BROADCAST_PREFIX					= PACKAGE_NAME + ".Radio" + APP_ID + ".PlaylistManager.broadcast.";
	private static final String ACTION_ERROR						= BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED				= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED				= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	// Incoming Intent actions
	private static final String ACTION_CANCEL			= ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND			= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Set from the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Broadcasts copy this value into EXTRA_STATUS, so setStatus must run before any
	 * broadcastError call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on each load or save and read by onStartCommand and onDestroy, so cancellation
	 * targets whichever store is current.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so that it outlives a single service instance: a SAVE or EXPAND request started later
	 * still finds the last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Instantiates a new playlist manager.
	 */
	public Radio113706_PlaylistManager()
	{
		super( "Radio113706_PlaylistManager" );
	}


	/**
	 * Create an Intent to load a playlist from the specified file
	 * @param context the context to create the service in
	 * @param webkey the file name of the playlist to load
	 * @return the newly created Intent that has everything set up
	 */
	static Intent createLoadIntent( Context context, String webkey )
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of
		// any age is accepted.
		Intent intent = new Intent( ACTION_LOAD, null, context, Radio113706_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, webkey );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0l );
		return intent;
	}
	
	
	/**
	 * Returns a playlist only when the loader finished without failure or cancellation and the
	 * data passes the age check; otherwise it returns null and leaves the reason in status. A
	 * cancelled load sets no status here, and onHandleIntent turns that case into
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist( String webkey, long maxAgeMillis )
	{
		PlaylistStatus status;
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null)
		{
			return( playlist );
		}
		
		try
		{
			// Taken before load() so that the loading time does not count toward the age.
			long now = System.currentTimeMillis();

			playlistStore.load( this, webkey );
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
			{
				// fetched ok
				long age = now - playlistStore.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus( PlaylistStatus.STALE );
				}
				else
				{
					playlist = playlistStore.createPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
					// AudioService is told before the loaded broadcast goes out in onHandleIntent.
					AudioService.onPlaylistLoaded( playlist );
				}
			}
			else if (playlistStore.hasFailed())
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
			return( playlist );
		}
		catch (FileNotFoundException e)
		{
			// This local shadows the field; setStatus below copies it into the field and the
			// preferences.
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		setStatus( status );
		return( playlist );
	}

	
	/**
	 * Tells you whether this service is expanding.
	 * @param anchor the context to read the stored status with
	 * @return true if the stored status is EXPANDING.
	 */
	static boolean isExpanding( ContextWrapper anchor )
	{
		return( readStatus( anchor ) == PlaylistStatus.EXPANDING );
	}

	
	/**
	 * Tells you whether this service is loading/expanding.
	 * @param anchor the context to read the stored status with
	 * @return true if the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper anchor )
	{
		PlaylistStatus status = readStatus( anchor );
		return( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}


	/**
	 * Reads the value that writeStatus stored, in the preferences file named after ACTION_PREFIX
	 * minus its trailing dot. Returns UNKNOWN if nothing is stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus( ContextWrapper anchor )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		String name = ACTION_PREFIX.substring( 0, ACTION_PREFIX.length() - 1 );
		SharedPreferences prefs = anchor.getSharedPreferences( name, MODE_PRIVATE );
		if (prefs != null && prefs.contains( STATUS_KEY) )
		{
			status = PlaylistStatus.valueOf( prefs.getString( STATUS_KEY, status.name() ) );
		}
		return( status );
	}


	/**
	 * Tells you whether this service is saving/expanding.
	 * @param anchor the context to read the stored status with
	 * @return true if the stored status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding( ContextWrapper anchor )
	{
		PlaylistStatus status = readStatus( anchor );
		return( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}


	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}


	/**
	 * Get the current playlist from the Manager
	 * @return Returns the playlist 
	 */
	static Playlist getCurrentPlaylist()
	{
		return( currentPlaylist );
	}
	
	
	/**
	 * Sends ACTION_ERROR with the current status name; the filename and playlist id extras are
	 * added only when they are non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if (filename != null)
		{
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if (playlistId != null)
		{
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}


	private void broadcastSaved( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( ACTION_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}


	/**
	 * Gets the action prefix.
	 * @return the action prefix
	 */
	public static String getActionPrefix()
	{
		return( ACTION_PREFIX );
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}


	@Override
	public void onDestroy()
	{
		// A store that is saving while status is SAVING is left to finish; a loading store, or a
		// saving one under any other status, is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null
		 && (playlistStore.isLoading() || playlistStore.isSaving()) )
		{
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
		 && (playlistExpander.isPending() || playlistExpander.isRunning()) )
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Callback method called when we actually do the work. @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		// IntentService calls this once per queued intent on a single worker thread, so loads,
		// expands and saves never overlap.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals( action ))
			{
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// When the extra is missing the allowed age defaults to one day (86,400,000 ms);
				// createLoadIntent always sets it to 0.
				long maxAgeMillis =  intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 );
				if (filename != null && !"".equals( filename ))
				{
					Playlist playlist = loadPlaylist( filename, maxAgeMillis );
					// Checked after the load returns, so a cancel that arrived mid-load wins over
					// any result.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else
					{
						if (playlist != null)
						{
							// broadcast the loaded playlist
							if (playlist != null)
							{
								Intent intent2 = new Intent();
								intent2.setAction( ACTION_PLAYLIST_LOADED );
								intent2.addCategory( Intent.CATEGORY_DEFAULT );
								currentPlaylist = playlist;
								intent2.putExtra( EXTRA_FILENAME, filename );
								intent2.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
								broadcastManager.sendBroadcast( intent2 );
							}
						}
						else
						{
							Intent intent2 = new Intent();
							intent2.setAction( ACTION_PLAYLIST_NOT_LOADED );
							intent2.addCategory( Intent.CATEGORY_DEFAULT );
							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							intent2.putExtra( EXTRA_STATUS, status.name() );
							intent2.putExtra( EXTRA_FILENAME, filename );
							broadcastManager.sendBroadcast( intent2 );
						}
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if (ACTION_EXPAND.equals( action ))
			{
				setStatus( PlaylistStatus.EXPANDING );

				Playlist playlist = null;
				String playlistId = null;
				// work on the playlist that was current when expanding started
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					playlistId = sourcePlaylist.id;
					// The four resource ids default to 0; Resources.getStringArray throws
					// NotFoundException for an id that does not exist, so callers must supply all
					// four.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String saveFilename = intent.getStringExtra( EXTRA_FILENAME );
			
					boolean saveAfterExpanding = false;
					// Only an empty filename turns saving off here; savePlaylist rejects a null or
					// empty name itself and reports ERROR_SAVING.
					if ( !"".equals( saveFilename ))
					{
						saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding );
					}
					
					// A cancel that arrived before expansion began skips the resource reads
					// entirely.
					if (cancelled)
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourcePlaylist.id );
						return;
					}
					else
					{
						Resources res = sourcePlaylist == null ? null : getResources();
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.title );
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray( filesResId );
								String[] titles = res.getStringArray( titlesResId );
								String[] descs = res.getStringArray( descsResId );
								String[] trackTypes = res.getStringArray( trackTypesResId );
								// The metadata is copied onto the expander so that the built
								// playlist keeps the source playlist's details.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.link = sourcePlaylist.link;
								playlist = playlistExpander.expand( files, titles, descs, trackTypes ).build();
							}
						}
					}
					// expand() may return after a cancel, so the expander's own flag decides
					// between CANCELLED_EXPANDING and the result.
					if (playlistExpander != null && playlistExpander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else
					{
						if (playlist != null)
						{
							setStatus( PlaylistStatus.EXPANDED );
							// inform the audio service
							AudioService.onPlaylistExpanded( playlist );
							// inform anyone interested
							if (playlist != null)
							{
								Intent intent2 = new Intent();
								intent2.setAction( ACTION_PLAYLIST_EXPANDED );
								intent2.addCategory( Intent.CATEGORY_DEFAULT );
								// The expanded playlist replaces the source as current before it
								// is saved, so a later SAVE request writes the expanded version.
								currentPlaylist = playlist;
								intent2.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
								broadcastManager.sendBroadcast( intent2 );
							}
							if (saveAfterExpanding)
							{
								// Runs on the same worker thread right after expansion, so the
								// save sees the playlist that was just built.
								savePlaylist( playlist, saveFilename );
							}
						}
						else
						{
							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, playlistId );
						}
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if (ACTION_SAVE.equals( action ))
			{
				setStatus( PlaylistStatus.SAVING );

				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Uses whatever playlist is current when this request is dequeued, not when it was
				// sent; if none is current, savePlaylist reports ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			}
			else if (ACTION_CANCEL.equals( action ))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}


	/**
	 * A null playlist, a null or empty filename, or an IOException leaves done false, which leads
	 * to one ERROR_SAVING status and one error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		boolean done = false;
		if (playlist != null && filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			playlistStore = new Playlist.PlaylistLoader( playlist );
			if (playlistStore == null)
			{
				return;
			}
			try
			{
				playlistStore.save( this, filename );
				// SAVED is set before the broadcast so receivers that call readStatus see the
				// final state.
				setStatus( PlaylistStatus.SAVED );
				broadcastSaved( filename );
				done = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (!done)
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}


	private void setStatus( PlaylistStatus status )
	{
		// save as current status
		this.status = status;
		// and save for anyone else
		writeStatus( STATUS_KEY, status );
	}


	/**
	 * Writes to the same preferences file that readStatus opens; commit() writes synchronously, so
	 * a readStatus call made after setStatus returns sees the new value.
	 */
	private void writeStatus( String name, PlaylistStatus value )
	{
		String prefsName = ACTION_PREFIX.substring( 0, ACTION_PREFIX.length() - 1 );
		SharedPreferences prefs = getSharedPreferences( prefsName, MODE_PRIVATE );
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString( name, value.name() );
				editor.commit();
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals( action ))
			{
				cancelled = true;
				if (playlistStore != null)
				{
					// The loader is cancelled by writing its state field directly; loadPlaylist
					// and onHandleIntent see it through isCancelled().
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, including a cancel, is still passed on so that IntentService queues it.
		return super.onStartCommand( intent, flags, startId );
	}
	
}
