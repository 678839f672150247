/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). Each step records its PlaylistStatus in the status field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSavingOrExpanding helpers can read
 * progress from any component. A successful LOAD stores its result in the static currentPlaylist.
 * A later EXPAND reads that playlist, replaces it with an expanded copy and can save it, and SAVE
 * writes whatever currentPlaylist holds. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the running loader or expander, while onHandleIntent ignores it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio53464_PlaylistManager extends IntentService {
    public Radio53464_PlaylistManager() {
        super("Radio53464_PlaylistManager");
    }
        
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
    /**
     * Written by loadPlaylist and savePlaylist on the worker thread and cancelled from
     * onStartCommand or onDestroy on the main thread; it holds whichever loader ran last, for a
     * load or a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by EXPAND, yet the LOAD branch also treats a cancelled builder as a cancelled load.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Static so the playlist outlives each intent and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Set only in onStartCommand on a CANCEL intent; LOAD and EXPAND check it before reporting
     * success.
     */
    private volatile boolean cancelled;

	public static String getActionPrefix() {
		return "com.mivorio.dev127586.app330167.Radio53464.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * The STATUS extra carries whatever status was set just before the call, so callers set the
	 * failure status first; a null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio53464_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)
        	intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
        
        if (playlistId != null)	
        	intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        
        broadcastManager.sendBroadcast(intent);
	}

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio53464_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename); 
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A MAX_AGE of 0 turns off the age check in loadPlaylist, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio53464_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Reads the value that saveStatus commits, so it works without a service instance; UNKNOWN
	 * when nothing is stored yet. The stored text must be a PlaylistStatus name, since valueOf
	 * throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) {
			s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev127586.app330167.Radio53464.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(name, value.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				e.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", status);

	}
	
	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader ends
	 * cancelled or failed; a cancel leaves the status as it was, a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // now is taken before load, so time spent loading is not counted in the file's
                // age.
                long now = System.currentTimeMillis();
				loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAge 86,400,000 and a file stamped 2 hours before now, age is
                    // 7,200,000 and the result is FRESH; a stamp 25 hours old, or any stamp after
                    // now (negative age), gives STALE.
                    long age = now - loader.timestamp;
                    // A positive maxAge rejects files older than that or dated in the future.
                    if (!(maxAge > 0) || (age >= 0 && age <= maxAge)) {
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before onHandleIntent checks
                        // for a cancel.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
		return p;
	}

	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	@Override
	public void onDestroy() {
        // A SAVING status means the loader field holds a save loader, which is left to finish; a
        // load loader still running or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            
        	builder.cancel();
        }
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
                // An intent with no MAX_AGE extra gets 1000*60*60*24 = 86,400,000 ms, a 24-hour
                // limit; createLoadIntent passes 0 instead.
                final long maxAge = intent.getLongExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if ((filename == null) || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
                    return;
                }
                
    			final Playlist p = loadPlaylist(filename, maxAge);
    			// Any of the three cancel signals, including a cancelled builder left from an
    			// earlier EXPAND, turns the result into CANCELLED_LOADING even when p was loaded.
    			if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                        ((builder == null) || !builder.isCancelled())) {
    				if (p != null) {
    					if (p != null) {
    				        Intent broadcastIntent = new Intent();
    				        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
    				        broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename); 
    				        broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", p.id); 
                            broadcastManager.sendBroadcast(broadcastIntent);
    					}
    				} else {
    			        // The STATUS extra tells why nothing loaded, for example NOT_FOUND, STALE
    			        // or ERROR_LOADING as set by loadPlaylist.
    			        Intent broadcastIntent = new Intent();
    			        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			        broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.STATUS", status.name());
    			        broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME", filename); 
                        broadcastManager.sendBroadcast(broadcastIntent);
    				}
    			} else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
    			}
                
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				String playlistId = null;
                // Read once so that a setCurrentPlaylist call from another thread cannot change
                // the source midway.
                final Playlist temp = currentPlaylist;
				if (temp != null) {
					playlistId = temp.id;
	                // Absent resource ids default to 0; each id must name a string-array resource,
	                // since getStringArray throws Resources.NotFoundException for one it cannot
	                // resolve.
	                final int filesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int titlesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                final String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME");
	                // An empty filename turns off saving whatever the extra says; a null filename
	                // does not, and savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, temp.id);
                        return;
					} else {
	                    if (temp != null) {
	                    	Resources r = getResources();
							if (r != null) {
								// The id and title come from the source playlist through the
								// constructor; author, image, album and category are copied below.
								builder = new Playlist.PlaylistExpander(temp.id, temp.title);
	                    		if (builder != null) {
									final String[] files = r.getStringArray(filesResId);
									final String[] titles = r.getStringArray(titlesResId);
									final String[] descs = r.getStringArray(descriptionsResId);
									final String[] trackTypes = r.getStringArray(trackTypesResId);
									
									builder.author = temp.author;
									builder.imageUrl = temp.imageUrl;
									builder.album = temp.album;
									builder.category = temp.category;
                                    p = builder.expand(files, titles, descs, trackTypes).build();
	                    		}							
							}
	                    }
					}
                    // A cancel that arrives during expand wins over a playlist that was already
                    // built.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the new playlist p.
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            broadcastIntent.putExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);	
                        }
						if (saveAfterExpanding) {
							// The save runs on this worker thread, right after expanding.
							savePlaylist(p, filename);
						}
                    } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
                
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev127586.app330167.PlaylistManager.extra.FILENAME"));
                
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
        }
    }

	/**
	 * Replaces the loader field with one wrapping p, which is why onDestroy skips cancelling while
	 * SAVING. Every path sends one broadcast: PLAYLIST_SAVED on success, or an error with
	 * ERROR_SAVING when p is null, filename is null or empty, or save throws IOException.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}						
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a LOAD or
        // EXPAND already running on the worker thread instead of waiting behind it; super still
        // queues the intent, which onHandleIntent ignores.
        final String action = intent == null ? "" : intent.getAction();
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
