/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each phase as a PlaylistStatus. The status is kept in a volatile field and
 * also persisted under "STATUS" in private SharedPreferences, so the static query methods can read
 * it from any component. Results go out as local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader and publishes the result in the static currentPlaylist. EXPAND rebuilds
 * that playlist from four string-array resources and can then save it, and SAVE writes
 * currentPlaylist. CANCEL is handled in onStartCommand, which flags the running loader or expander
 * so the handler reports a cancellation.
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

public class Radio68501_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; it is replaced after each successful load
	 * or expand and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These three fields are volatile because the worker thread writes them in onHandleIntent,
	 * while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;	
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the last value passed to setStatus, which the error and not-loaded broadcasts send as
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	public Radio68501_PlaylistManager() {
		super("Radio68501_PlaylistManager");
	}
	
	/**
	 * A max age of 0L turns off the age check in loadPlaylist, so the file is used whatever its
	 * timestamp. An intent without this extra gets the one-day default in onHandleIntent
	 * (1000*3600*24 = 86,400,000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio68501_PlaylistManager.class);
        i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
	}

	/**
	 * Returns null when cancelled, failed, stale or missing. A cancelled load returns before any
	 * status is set, so the caller's LOADING stays; a failed one ends as ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader=new Playlist.PlaylistLoader();
		if (playlistLoader!=null) {
			Playlist result=null;
	        try {
	        	// The time is taken before the load starts, so the age is measured from when the
	        	// request began.
	        	long currentTime=System.currentTimeMillis();
	        	playlistLoader.load(Radio68501_PlaylistManager.this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }
	    		// Example: if the loader's timestamp is 5,000 ms earlier than currentTime, the age
	    		// is 5,000.
	    		long playlistAge = currentTime-playlistLoader.timestamp;

	        	// With a max age of 86,400,000 and an age of 90,000,000, the check fails and the
	        	// result is STALE. A negative age, meaning a timestamp later than currentTime,
	        	// also fails whenever the max age is positive.
	        	if (maxAgeMillis<=0 || (playlistAge>=0 && playlistAge<=maxAgeMillis)) {
		        	result=playlistLoader.createPlaylist(this);
		        	setStatus(PlaylistStatus.FRESH);
		        	// AudioService receives the playlist before onHandleIntent stores it in
		        	// currentPlaylist and broadcasts it.
		        	AudioService.onPlaylistLoaded(result);
	        	} else {
	        		setStatus(PlaylistStatus.STALE);
	        		result=null;
	        	}
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	        return result;
		}
		return null;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		SharedPreferences pref=
				context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (pref!=null && pref.contains("STATUS"))
			result=PlaylistStatus.valueOf(
					pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));		
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev127586.app330167.Radio68501.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
	 * error broadcast. A successful save returns early with SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist!=null && filename!=null && !"".equals(filename)) {    		
            setStatus(PlaylistStatus.SAVING);
            playlistLoader=new Playlist.PlaylistLoader(playlist);
            if (playlistLoader!=null)
	            try {
	            	playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
	            } catch (IOException e) {
	            	e.printStackTrace();
	            }
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the persisted copy in step. commit() writes before returning, so a
	 * getStatus call made afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		persistStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sp=getSharedPreferences(getActionPrefix().substring(0, 
				getActionPrefix().length()-1), MODE_PRIVATE);
		if (sp!=null) {
			SharedPreferences.Editor editor=sp.edit();
			if (editor!=null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers get the current status, which tells them which phase failed. The filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
        if (filename!=null) intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
        if (playlistId!=null) intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance and still answer after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	// Every broadcast method uses this broadcaster, so it relies on onCreate having run before
    	// onHandleIntent, which the service lifecycle ensures.
    	broadcaster = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so a save in progress is not marked
		// cancelled. A running or pending expander is always cancelled.
		if (status!=PlaylistStatus.SAVING && playlistLoader!=null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander!=null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is set before the filename is checked, so pollers see the request at
                // once.
                setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L*3600*24);
                if (filename==null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
				final Playlist playlist=loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancel turns even a successful
                // load into CANCELLED_LOADING.
                if (cancelled ||
                		(playlistLoader!=null && playlistLoader.isCancelled()) ||
                		(playlistExpander!=null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                } else if (playlist==null) {
					// Loading failed or the file is stale, so broadcast that the playlist was not loaded
					Intent sc = new Intent();
					sc.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					sc.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist set, which here is STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    sc.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
                    sc.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(sc);
                    return;
            	} else if (playlist!=null) {
					// Broadcast the loaded playlist
					Intent sc = new Intent();
					sc.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					sc.addCategory(Intent.CATEGORY_DEFAULT);
            		currentPlaylist=playlist;
                    sc.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
					sc.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(sc);					
				}
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expansion works on currentPlaylist, so a successful LOAD (or setCurrentPlaylist)
                // must come first; otherwise this branch ends as ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist=currentPlaylist;
                if (playlist==null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                String playlistId=playlist.id;
                Playlist playlistExpanded=null;
                int filesResId=intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId=intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId=intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId=intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename=intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
            	// An empty filename disables saving. A null filename passes this test, and
            	// savePlaylist then rejects it as ERROR_SAVING.
            	boolean saveAfterExpanding=!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					playlistExpanded=null;
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                	return;
				} else if (playlist!=null) {
					Resources resources=getResources();
                    if (resources != null) {
    	                // The id and title go through the constructor, while author, description,
    	                // album and image URL are copied from the current playlist below.
    	                playlistExpander=new Playlist.PlaylistExpander(playlist.id, playlist.title);
    	                if (playlistExpander!=null) {
    	    		        String[] files=resources.getStringArray(filesResId);
    	    		        String[] titles=resources.getStringArray(titlesResId);
    	    		        String[] descriptions=resources.getStringArray(descriptionsResId);
    	    		        String[] trackTypes=resources.getStringArray(trackTypesResId);        	        
    	    		        playlistExpander.author=playlist.author;
    	    		        playlistExpander.description=playlist.description;
    	    		        playlistExpander.album=playlist.album;
    	    		        playlistExpander.imageUrl=playlist.imageUrl;
    	    		        playlistExpanded=playlistExpander.expand(files, titles, descriptions, trackTypes).build();
    	                }
                    }
				}
                // A cancellation that arrived during expand wins over any result that was built.
                if (playlistExpander!=null && playlistExpander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                } else if (playlistExpanded!=null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is told first, then currentPlaylist is replaced and broadcast.
                	// Any save runs afterwards on the same worker thread, so the status moves
                	// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                	AudioService.onPlaylistExpanded(playlistExpanded);
            		// Broadcast the expanded playlist
                	if (playlistExpanded!=null) {
        				Intent stage2 = new Intent();
        				stage2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        				stage2.addCategory(Intent.CATEGORY_DEFAULT);
        				currentPlaylist=playlistExpanded;
        				stage2.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
        				broadcaster.sendBroadcast(stage2);
                	}
                	// Kick off saving
                    if (saveAfterExpanding)
                    	savePlaylist(playlistExpanded, filename);
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	// savePlaylist sets SAVING again itself, but only when its arguments pass its
            	// checks.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Ignore -- handled in onStartCommand
            }
		}
	}
 	
    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect right away
     * instead of waiting behind the current job. The intent is still handed to super, which queues
     * it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	cancelled=true;
            	if (playlistLoader!=null)
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (playlistExpander!=null)
            		playlistExpander.cancel();
            	stopSelf();
            }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }    

}
