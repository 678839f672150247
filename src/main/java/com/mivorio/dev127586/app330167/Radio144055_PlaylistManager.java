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

/**
 * Manages operations on playlists (load, save, expanding). The manager will broadcast the status
 */
public class Radio144055_PlaylistManager extends IntentService {

	/**
	 * Returns the string that is prefixed to this manager's Intent Actions.
	 * @return The prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.";	
	}

	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	/**
	 * setStatus mirrors this into shared preferences, so readStatus can report it without a
	 * running service.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;		// current status
	/**
	 * This is static so the playlist outlives each service instance and is still there for later
	 * EXPAND and SAVE intents.
	 */
	private static Playlist currentPlaylist;							// the current playlist

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio144055_PlaylistManager() {
		super("Radio144055_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.action.LOAD", null, 
				context, Radio144055_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so loads started from this
		// intent never end as STALE.
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus=PlaylistStatus.UNKNOWN;

		// The stored value must be a PlaylistStatus name, because valueOf throws
		// IllegalArgumentException on any other string.
		SharedPreferences prefs=contextWrapper.getSharedPreferences("com.mivorio.dev127586.app330167.Radio144055.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS"))
			readStatus=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return readStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s=readStatus(contextWrapper);

		return (s==PlaylistStatus.LOADING || s==PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s=readStatus(contextWrapper);

		return (s==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s=readStatus(contextWrapper);

		return (s==PlaylistStatus.SAVING || s==PlaylistStatus.EXPANDING);
	}

	@Override public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader field also holds the save loader (see savePlaylist), so the status check is the
	 * only thing that keeps a save in progress from being cancelled.
	 */
	@Override public void onDestroy() {

		// stop any background loading unless we're saving
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning()) )
			loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// stop any background expanding
		if (expander!=null && (expander.isPending() || expander.isRunning()) )
			expander.cancel();

		super.onDestroy();
	}	

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect even while
	 * onHandleIntent is still working on an earlier intent. CANCEL is then queued as well, and
	 * onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent!=null) {
			String action=intent.getAction();

			if (  "com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.action.CANCEL".equals(action))  {
				// Once set, this stays true for the life of this instance, so any later intent it
				// handles reports as cancelled.
				cancelled=true;

				// cancel any existing backgound work
				if (loader!=null)
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander!=null) 
					expander.cancel();

				stopSelf();
			}

		}

		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Runs on the worker thread, one intent at a time. Every branch sets the status before
	 * broadcasting, because the broadcasts carry status.name().
	 */
	@Override protected void onHandleIntent(Intent intent) {

		if (intent==null) return;

		final String LOAD="com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.action.LOAD";
		final String SAVE="com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.action.SAVE";
		final String EXPAND="com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.action.EXPAND";
		final String CANCEL="com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.action.CANCEL";


		String action=intent.getAction();

		if (LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename=intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");

			// 24 * 60 * 60 * 1000 = 86,400,000 ms. This default applies only when the intent has
			// no max-age extra.
			long maxAge=intent.getLongExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);	//24 hours

			// abort if filename is null
			if (filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// load the playlist
			Playlist playlist=loadPlaylist(filename, maxAge);

			// if we've been cancelled then exit and send broadcast
			if (cancelled || ( loader!=null && loader.isCancelled() ) || (expander!=null && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// broadcast the result
			if (playlist!=null) 
				broadcastPlaylistLoaded(filename, playlist);
			else
				broadcastPlaylistNotLoaded(filename);

			return;
		}

		if (EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist=getCurrentPlaylist();

			// get the current playlist; exit if we don't have one
			if (playlist==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is captured before expansion, so every error broadcast below names the
			// playlist that was being expanded.
			String playlistId=playlist.id;

			// get the resource ids from the intent
			int filesResId=intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId=intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId=intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId=intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			String filename=intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, but savePlaylist then ends in ERROR_SAVING.
			boolean save=(!"".equals(filename)
					&& intent.getBooleanExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			Playlist newPlaylist=null;

			// if cancelled then report it; otherwise expand the playlist
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources res=getResources();

				if (res != null) {
					// The expander is kept in the field so CANCEL and onDestroy can stop it
					// mid-expansion.
					expander=new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander!=null) {

						String []newFiles=res.getStringArray(filesResId);
						String []newTitles=res.getStringArray(titlesResId);
						String []newDescriptions=res.getStringArray(descriptionsResId);
						String []newTrackTypes=res.getStringArray(trackTypesResId);

						// give the expander the playlist parameters that it will need
						expander.author=playlist.author;
						expander.imageUrl=playlist.imageUrl;
						expander.album=playlist.album;
						expander.category=playlist.category;

						newPlaylist=expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
					}
				}
			}

			// if we've been cancelled then exit and send broadcast
			if (expander!=null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// save the expanded playlist for future calls to EXPAND
			if (newPlaylist!=null) {
				// The status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
				// broadcastPlaylistExpanded makes newPlaylist current, so the next EXPAND starts
				// from it, and AudioService gets it too.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist!=null)
					broadcastPlaylistExpanded(newPlaylist);

				// save the playlist
				if (save && newPlaylist!=null)
					savePlaylist(newPlaylist, filename);

				return;
			}

			// an error has occurred...
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}

		if (SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If there is no current playlist, or no filename, this ends as ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME"));

			return;
		}

		if (CANCEL.equals(action)) {
			return;
		}
	}

	/**
	 * Load a playlist. 
	 * @param filename The playlist to load.
	 * @param maxAge The max age of the data in milliseconds; older data is treated as stale.
	 * @return The loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// The loader is stored in the field so CANCEL and onDestroy can mark it cancelled while
		// load runs.
		loader=new Playlist.PlaylistLoader();

		Playlist playlist=null;

		if (loader!=null) {
			PlaylistStatus newStatus;

			try {
				// The time is taken before loading, so age is measured from the start of the load.
				long dto=System.currentTimeMillis();

				// load the playlist
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				// exit now if we've been cancelled or an error has occurred
				if (loader.isCancelled() || loader.hasFailed())
					return null;

				// Example: with a maxAge of 86,400,000 and data saved 25 hours ago, age is
				// 90,000,000, so the result is STALE and null. A negative age, from a timestamp in
				// the future, also counts as stale.
				long age=dto - loader.timestamp;

				// return nothing if the data is stale
				if (maxAge>0 && (age<0 || age>maxAge )) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// build the playlist from the loaded data
				playlist=loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus=PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus=PlaylistStatus.ERROR_LOADING;
			}

			setStatus(newStatus);
		}

		// This is only reached after an exception, so it returns null.
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// check that there's a playlist we can save
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field here is what onDestroy's SAVING check relies on.
			loader=new Playlist.PlaylistLoader(playlist);
			if (loader==null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// This is reached for a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status=newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void writeStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs=getSharedPreferences("com.mivorio.dev127586.app330167.Radio144055.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status at once. This is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast the fact that a playlist has been saved
	 * @param filename The name of the playlist file that was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		// build the intent with the playlist info; always send the filename
		final String PLAYLIST_SAVED="com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.PLAYLIST_SAVED";
		Intent intent=new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);

		// send the intent
		broadcastManager.sendBroadcast(intent);

		return;
	}

	/**
	 * Broadcast the fact that a playlist has been loaded
	 * @param filename The name of the playlist file that was loaded
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		// build the intent with the playlist info; always send the filename
		final String PLAYLIST_LOADED="com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.PLAYLIST_LOADED";
		Intent intent=new Intent();
		intent.setAction(PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// save the playlist for future calls to EXPAND
		currentPlaylist=playlist;

		// currentPlaylist is assigned before sending, so a receiver calling getCurrentPlaylist
		// gets the loaded playlist. The playlist must be non-null, and the caller checks this.
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

		// send the intent
		broadcastManager.sendBroadcast(intent);

		return;
	}

	/**
	 * Broadcast the fact that a playlist has been expanded
	 * @param playlist The expanded playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		// build the intent with the playlist info
		final String PLAYLIST_EXPANDED="com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		Intent intent=new Intent();
		intent.setAction(PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// save the playlist for future calls to EXPAND
		currentPlaylist=playlist;

		// send the playlist ID
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

		// send the intent
		broadcastManager.sendBroadcast(intent);

		return;
	}

	/**
	 * Broadcast the fact that a playlist has not been loaded
	 * @param filename The name of the playlist file that was not loaded
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		// build the intent with the playlist info; always send the filename
		final String PLAYLIST_NOT_LOADED="com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		Intent intent=new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);


		// This holds whatever loadPlaylist last set: NOT_FOUND, ERROR_LOADING or STALE.
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);

		// send the intent
		broadcastManager.sendBroadcast(intent);

		return;
	}

	/**
	 * Broadcast the fact that an error has occurred
	 * @param filename The filename of the playlist that was being actioned
	 * @param playlistId The id of the playlist that was being actioned
	 */
	private void broadcastError(String filename, String playlistId) {
		// build the intent with the playlist info
		final String ERROR="com.mivorio.dev127586.app330167.Radio144055.PlaylistManager.broadcast.ERROR";
		Intent intent=new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is sent as the enum name, so receivers can turn it back with
		// PlaylistStatus.valueOf.
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());

		// add the optional extras
		if (filename!=null)
			intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);

		if (playlistId!=null)
			intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		// send the intent
		broadcastManager.sendBroadcast(intent);

		return;
	}
}
