/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the latest result in a static playlist that other classes share, and reports each outcome
 * through local broadcasts. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static readStatus and is* helpers can report progress from any context
 * without a service instance. Cancel requests skip the queue in onStartCommand and flag the
 * running loader or expander, and the worker checks those flags after its step finishes.
 * AudioService is told of each freshly loaded or expanded playlist.
 */
package com.mivorio.dev127586.app330167;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio53458_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

	/**
	 * The worker thread writes these, and the main thread reads or cancels them in onStartCommand
	 * and onDestroy, hence volatile. Each holds the most recent loader or expander, which is not
	 * always one still running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only ever set to true. LOAD checks it after loading and EXPAND checks it before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so that other classes and later requests see it. LOAD and EXPAND replace it with
	 * their result, EXPAND and SAVE read it, and setPlaylist lets callers set it directly.
	 */
	private static Playlist currentPlaylist;
	
	static private final String PREFIX_SHARED_PREFERENCE = 
			"com.mivorio.dev127586.app330167.Radio53458.PlaylistManager."; 
	private static final String PREFS_NAME =
			"com.mivorio.dev127586.app330167.Radio53458.PlaylistManager";
    private static final String SAVED_STATUS = "STATUS";
    
    static final String ACTION_LOAD = 
			"com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.action.LOAD";
    static final String ACTION_CANCEL = 
    		"com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.action.CANCEL";
    static final String ACTION_SAVE = 
			"com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND =
    		"com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.action.EXPAND";
    
    static final String EXTRA_FILENAME = 
			"com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = 
			"com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    
			
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = 
			"com.mivorio.dev127586.app330167.Radio53458.PlaylistManager.broadcast.ERROR";
	
	
    public Radio53458_PlaylistManager() {
        super("Radio53458_PlaylistManager");
    }

    
    static Intent createLoadIntent(Context context, String filename){
    	Intent intent = new Intent(
    			ACTION_LOAD, 
				null, 
				context,
				Radio53458_PlaylistManager.class);

    	intent.putExtra(EXTRA_FILENAME, filename);

		// Passing 0 rather than leaving the extra out means the one-day default in onHandleIntent
		// never applies to these intents, and loadPlaylist accepts a playlist of any age.
		final long MAX_PLAYLIST_AGE_MILLISECONDS = 0;
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECONDS);
    	
    	return intent;
    }
    
    /**
     * Returns null unless the file loaded, was not cancelled and is young enough. The reason is
     * left in status (STALE, NOT_FOUND, ERROR_LOADING). A cancelled loader leaves status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
    	Playlist playlist = null;

    	loader = new Playlist.PlaylistLoader();
    	if (null != loader){
			PlaylistStatus errorStatus = null;
			try {
				// The time is taken before load runs, so age is measured from when the request
				// started, not from when reading finished.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()){
					// For example, with the one-day limit of 86,400,000 ms and a file stamped 25
					// hours earlier, age is 90,000,000, which exceeds the limit and gives STALE. A
					// timestamp in the future gives a negative age, which is also STALE unless the
					// limit is non-positive.
					long age = currentTimeMillis - loader.timestamp;
					// a non-positive max age accepts a playlist of any age
					if ((0 >= maxAgeMillis) || (age >= 0 && age <= maxAgeMillis)){
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh, accepted load reaches AudioService, and it does so before
						// onHandleIntent broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						errorStatus = PlaylistStatus.STALE;
					}
				} else if (loader.hasFailed()){
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (null != errorStatus){
				setStatus(errorStatus);
			}
    	}
		
		return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string goes through valueOf, so
     * it must be a PlaylistStatus name, as setStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences sp = contextWrapper.getSharedPreferences(
    				PREFS_NAME, 
    				MODE_PRIVATE);
    	if (null != sp && sp.contains(SAVED_STATUS)){ 
    		status = PlaylistStatus.valueOf(sp.getString(SAVED_STATUS, status.name()));
    	}
		return status;
	}

    public static String getPrefix(){
    	return PREFIX_SHARED_PREFERENCE;
    }

    static void setPlaylist(Playlist playlist){
    	Radio53458_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename){
    	// Each of these cases falls through to ERROR_SAVING and an error broadcast carrying the
    	// filename: a null playlist, a null or empty filename, or an IOException from save.
    	if (null != playlist && null != filename && !"".equals(filename)){
        	setStatus(PlaylistStatus.SAVING);
    		// The field is assigned so that onStartCommand can reach the loader. onDestroy leaves
    		// it alone while status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (null == loader){
    			return;
    		}
	    	try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below, which the IOException catch falls
				// into.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * The field and the preferences are updated together so that broadcasts and static readStatus
     * callers agree. broadcastError reads the field, so setStatus must run before it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status  = status;
    	saveStatus(SAVED_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences sp = getSharedPreferences(
    			PREFS_NAME, 
    			MODE_PRIVATE);
    	if (null != sp){
    		SharedPreferences.Editor editor = sp.edit();
    		if (null != editor){
    			editor.putString(key,  status.name());
    			// commit writes synchronously, so a readStatus call made right after sees the new
    			// value.
    			editor.commit();
    		}
    	}
		
	}

	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the current status, for example CANCELLED_LOADING or ERROR_EXPANDING, so
    	// receivers can tell why the request ended. A null filename or id is left out.
    	intent.putExtra(EXTRA_STATUS, this.status.name());
    	if (null != filename){
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (null != playlistId){
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context){
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
	 * while an expansion runs.
	 */
	static boolean isLoading(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
        
	@Override
	public void onCreate(){
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy(){
		// The loader is marked cancelled only while it is loading or saving and status is not
		// SAVING, so a save in progress is left to finish. The expander is cancelled if it is
		// running or done.
		if (PlaylistStatus.SAVING != status && null != loader  && (loader.isLoading() || loader.isSaving())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isDone())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (null == intent){
    		return;
    	}
    	final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the intent lacks the extra. createLoadIntent
			// always sets it.
			final long MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
			final long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

			Playlist playlist = null;
			// A null or empty filename fails at once with ERROR_LOADING and an error broadcast.
			if (null == filename || "".equals(filename)){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = this.loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading, whether it came from the flag, the loader
				// or an earlier expander. It overrides any loaded result and sends
				// CANCELLED_LOADING.
				if (cancelled || (null != loader && loader.isCancelled()) || 
						(null != expander  && expander.isCancelled())){
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (null != playlist){
					if (null != playlist) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only when a playlist actually loaded.
						Radio53458_PlaylistManager.currentPlaylist = playlist;
						intent2.putExtra(EXTRA_FILENAME, filename);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(intent2);
                    }
				} else {
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// Status may still be LOADING if the loader was cancelled.
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);
				}
			}
			
			
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlistToExpand = currentPlaylist;
			if (null == playlistToExpand){
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
	        	return;
			}
			final String playlistIdToExpand = playlistToExpand.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so saving then depends on the boolean
			// extra alone, and savePlaylist rejects the null name with ERROR_SAVING.
			final boolean saveAfterExpanding = 
					!"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled){
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, playlistToExpand.id);
	        	return;
			} else if (null != playlistToExpand){
				Resources resources = getResources();
				if (null != resources){
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (null != expander){
						// Each of the four resource ids from the intent must name a string array.
						// The expander combines the arrays with the source playlist's id, name,
						// link and folder.
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						expander.link = playlistToExpand.link;
						expander.folder = playlistToExpand.folder;
							
						playlist = 
								expander.expand(
										files, 
										titles, 
										descriptions, 
										trackTypes).build();
					}
				}
			}
			// A cancel during expansion discards the result and reports CANCELLED_EXPANDING with
			// the source playlist's id.
			if (null != expander && expander.isCancelled()){
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, playlistIdToExpand);
				return;
			}
			if (null != playlist){
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded result.
				AudioService.onPlaylistExpanded(playlist);
				if (null != playlist){
	                Intent intent2 = new Intent();
	                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                // The expanded playlist replaces the current one before its id is broadcast
	                // and before any save, so receivers of EXPANDED then get SAVED or an error.
	                Radio53458_PlaylistManager.currentPlaylist = playlist;
	                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                broadcastManager.sendBroadcast(intent2);
				}
				if (saveAfterExpanding){
					savePlaylist(playlist, filename);
				}
			} else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, playlistIdToExpand);
			}
        } else if (ACTION_SAVE.equals(action)) {
        	// Saves whichever playlist is current when the intent is handled, not the one current
        	// when the intent was sent.
        	setStatus(PlaylistStatus.SAVING);
			final Playlist playlistToSave = Radio53458_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlistToSave, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// cancellation is handled in onStartCommand
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, while onHandleIntent works through
		// queued intents one by one, so a cancel reaches a load or expand already under way. The
		// CANCEL intent is still queued, and onHandleIntent ignores it.
		if (null != intent){
	    	final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (null != loader){
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (null != expander){
	        		expander.cancel();
	        	}
	        	stopSelf();
	        }
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
