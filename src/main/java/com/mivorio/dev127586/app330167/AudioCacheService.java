package com.mivorio.dev127586.app330167;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev127586.app330167.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**************************************************************************
 * Main background service for audio caching.
 * Coordinates the child services AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater and FileDownloader and forwards their results as
 * local broadcasts.
 *
 * Multiple caches
 * =================
 * The service tracks multiple caches referenced by filename.
 * The current cache is tracked in currentCache, only one is active at a time.
 * Caches are saved to files named by the filename.
 * Use setCacheFile() and getCache() to switch around between caches.
 *
 * To Save
 * ==========
 * To save from the client, call startService() with the SAVE_CACHE action, then
 * wait for a SAVED, ERROR or CANCELLED broadcast from AudioCacheService.
 *
 * To Load
 * ==========
 * To load from the client, call startService() with the LOAD_CACHE action, then
 * wait for a LOADED, ERROR or CANCELLED broadcast from AudioCacheService.
 *
 * To Set State
 * ==========
 * Simply call setState from a bound AudioCacheService
 *
 * To Set Completeness
 * ==========
 * Simply call setCached from a bound AudioCacheService
 */

public class AudioCacheService extends Service implements CacheHandle {

	/**
	 * Prefix for the shared-preference flags that mark a filename as not found.
	 */
	private static final String NOTFOUND_KEY = "notfound_";
	private static final String PREFS_NAME = "AudioCacheService";

	/**
	 * Receives results from AudioCacheLoader. Plain loads are matched against loadingFileName;
	 * merge-and-delete loads go through mergeAndDelete.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev127586.app330167.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FILENAME");
				if(file != null && file.length() > 0) {
					// Merge-and-delete loads are tracked apart from loadingFileName, and they only
					// broadcast LOADED when a cache was actually merged.
					if(intent.getBooleanExtra("com.mivorio.dev127586.app330167.extra.MERGE_AND_DELETE", false)) {
						if(mergeAndDelete(file)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(file);
						}
					}
					else if(file.equals(currentFileName)) {
						// The loaded cache replaces the current one, and entries already in the
						// in-memory current cache are merged into it.
						switchCache(file, true);

						// A completed load of the pending file means the pending request is no
						// longer needed.
						if(file.equals(pendingFileName)) {
							pendingFileName = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(file);
						loadingFileName = "";
					}
					else if(file.equals(loadingFileName)) {
						broadcastLoaded(file);
						loadingFileName = "";
					}
				}
			}
			else if("com.mivorio.dev127586.app330167.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FILENAME");
				// Only a cancel for the file this service started loading is forwarded.
				if(file != null && file.equals(loadingFileName)) {
					broadcastCancelled(file);
					loadingFileName = "";
				}
			}
			else if("com.mivorio.dev127586.app330167.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FILENAME");
				// A missing merge file is remembered in shared preferences so setIndexFile skips
				// it next time. No error is broadcast for merge loads.
				if(intent.getBooleanExtra("com.mivorio.dev127586.app330167.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, file);
				}
				else if(file != null && file.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			else if("com.mivorio.dev127586.app330167.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped without a broadcast.
				if(!intent.getBooleanExtra("com.mivorio.dev127586.app330167.extra.MERGE_AND_DELETE", false)) {
					if (file != null && file.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Receives results from AudioCacheSaver. Only replies for savingFileName are handled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev127586.app330167.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FILENAME");
				if(file != null && file.equals(savingFileName)) {
					lastSaveTime = saveStartTime;
					// Forward save complete message
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev127586.app330167.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev127586.app330167.extra.FILENAME", file);
					broadcastManager.sendBroadcast(broadcast);

					savingFileName = "";

					// Once the running save has ended, a load that was waiting is started. The
					// same happens after a cancelled or failed save below.
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.mivorio.dev127586.app330167.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FILENAME");
				if(file != null && file.equals(savingFileName)) {
					broadcastCancelled(file);
					savingFileName = "";

					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.mivorio.dev127586.app330167.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FILENAME");
				if(file != null && file.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	/**
	 * Receives results from AudioCacheUpdater for downloads that were recorded into another cache
	 * file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev127586.app330167.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.KEY");
				if(key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.PATH");
					// Autoplay is handled the same way as for a current-file download. A cancelled
					// PendingIntent is ignored.
					if(intent.getBooleanExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT");
						if(pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Only a key this service queued lowers activeDownloads. DOWNLOADED is
					// broadcast either way.
					if(isQueued(key)) {
						removeQueued(key);
						broadcastDownloaded(key, path);
						onDownloadFinished();
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if("com.mivorio.dev127586.app330167.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.KEY");
				if((key != null) && (key.length() > 0) && isQueued(key)) {
					removeQueued(key);
					onDownloadFinished();
				}
			}
			else if("com.mivorio.dev127586.app330167.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.KEY");
				if((key != null) && (key.length() > 0) && isQueued(key)) {
					removeQueued(key);
					onDownloadFinished();
				}
			}
		}
	}

	/**
	 * The capacity given to every AudioCacheMap this service creates, also returned by cacheSize.
	 */
	static final int CACHED_FILES_MAX = 1024;

	/**
	 * Shared by all instances of the service and created on the first putCache, so getCache
	 * returns null until something has been stored.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private String currentFileName = "";
	private String pendingFileName = "";
	private String loadingFileName;
	private String savingFileName;
	private long lastSaveTime;
	private long lastChangeTime;
	private long saveStartTime;

	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	private Set<String> queuedItems;

	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Created once and reused. Each later setContentText or setProgress call changes this shared
	 * builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIOCACHE_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheMap.OnFileDeleteListener onFileDeleteListener = new AudioCacheMap.OnFileDeleteListener() {
		@Override
		public void onFileDelete(String key, String path, boolean success) {
				if(success) {
					// File was deleted, send message
					broadcastDeleted(key, path);
				}
				else {
					// File was not deleted, send message
					broadcastError(key, getString(R.string.unable_to_delete_file, path));
				}
		}
	};

	/**
	 * Built before onCreate, so onCreate keeps it and only attaches the status callback.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(CACHED_FILES_MAX, onFileDeleteListener);

	/**
	 * Every status change counts as an unsaved change through lastChangeTime.
	 */
	private CacheHandle.StatusCallback statusBroadcaster = new CacheHandle.StatusCallback() {
		@Override
		public void onStatusChanged(String key, CacheState state) {
			lastChangeTime = System.currentTimeMillis();

			// Send a broadcast about the change
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev127586.app330167.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev127586.app330167.extra.STATUS", state.name());
			broadcast.putExtra("com.mivorio.dev127586.app330167.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcast);

			// Forward on to client's callback
			if(statusCallback != null) {
				statusCallback.onStatusChanged(key, state);
			}
		}
	};

	private CacheHandle.StatusCallback statusCallback;

	final void broadcastDownloaded(String key, String path) {
		// Forward download complete message
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev127586.app330167.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", key);
		broadcast.putExtra("com.mivorio.dev127586.app330167.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The set is dropped once it is empty, and isQueued treats null as empty.
	 */
	private void removeQueued(String fileName) {
		if (queuedItems != null) {
			queuedItems.remove(fileName);
			if (queuedItems.isEmpty()) {
				queuedItems = null;
			}
		}
	}

	private void markQueued(String fileName) {
		if (queuedItems == null) {
			queuedItems = new ArraySet<String>();
		}
		queuedItems.add(fileName);
	}

	final void broadcastDeleted(String key, String path) {
		// Forward delete complete message
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev127586.app330167.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", key);
		broadcast.putExtra("com.mivorio.dev127586.app330167.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	final boolean isQueued(String fileName) {
		return queuedItems != null && fileName != null && queuedItems.contains(fileName);
	}

	/**
	 * Null or empty filenames are ignored. A null cache removes the entry for that filename.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(cacheMaps != null) {
				if(cache != null) {
					cacheMaps.put(filename, cache);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap getCache(String filename) {
		if(filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Internal.  Mark that the given filename was not_found.
	 * Sets a shared pref so that we don't wastefully keep
	 * trying to open a file that does not exist
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if(preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putBoolean(NOTFOUND_KEY + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**************************************************************************
	 * Starts the saver service for the given cache, unless that file is
	 * already being saved.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0 && cache != null) {
			// A second save of a file that is already being saved is dropped, not queued.
			// savingFileName is set before the saver starts, so the SAVED, CANCELLED or ERROR
			// reply can be matched to it.
			if(!filename.equals(savingFileName)) {
				// Not already being saved, launch service
				Intent saverService = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				putCache(filename, cache);
				saverService.putExtra("com.mivorio.dev127586.app330167.extra.FILENAME", filename);
				savingFileName = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, saverService);
			}
		}
	}

	/**
	 * Sets the current cache to the cache at filename.
	 * If that cache is null, creates a new empty map and starts loading the file.
	 * If mergeSavedData is true, then data from the current map is merged into the
	 * new one, so that the contents persist across the switch.
	 */
	private void switchCache(String filename, boolean mergeSavedData) {
		// A filename with no stored cache gets a new empty cache at once, so the current cache is
		// never null while the file loads.
		AudioCacheMap cache = getCache(filename);
		// Check for no cache (not a loaded cache), create an empty one
		if(cache == null) {
			// Initialize a new cache
			currentCache = new AudioCacheMap(CACHED_FILES_MAX, onFileDeleteListener);

			currentCache.statusCallback = statusBroadcaster;
			putCache(filename, currentCache);

			// Load the file.  Forces a switchCache when data loaded
			loadFile(filename);
		}
		else {
			// Got a cache
			cache.deleteListener = onFileDeleteListener;
			cache.statusCallback = statusBroadcaster;

			if(mergeSavedData) {
				if(currentCache != null && cache != currentCache) {
					// Merge the data of the previous cache into the new one
					cache.mergeFrom(currentCache);
				}
			}

			// Update the current cache
			currentCache = cache;
		}
		// Set in both branches, so the current name changes even while the new cache is still
		// loading.
		currentFileName = filename;
	}

	/**
	 * Internal.  Makes the loaded cache of the given file the current one, merging
	 * the previous current cache into it, then deletes the file.
	 * @return TRUE if a loaded cache for the file was found
	 */
	private boolean mergeAndDelete(String filename) {
		// Only a file other than the current one can be merged. Its loaded cache takes in the
		// current cache's entries and becomes the current cache under currentFileName. The merged
		// file is then deleted, marked not found and dropped from the map. Returns false if no
		// cache was loaded under that name.
		if(filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
			AudioCacheMap cache = getCache(filename);
			if(cache != null) {

				// Got a cache
				if(cache != null) {
					// Initialize it again
					cache.deleteListener = onFileDeleteListener;
					cache.statusCallback = statusBroadcaster;

					// Merge the updates from the previous cache
					if(cache != currentCache && currentCache != null) {
						cache.mergeFrom(currentCache);
					}

					// Update the current cache
					currentCache = cache;

					// Keep this ptr in the map
					putCache(currentFileName, currentCache);
				}

				File localFile = getFileStreamPath(filename);
				final String path = localFile.getAbsolutePath();
				if(localFile.exists()) {
					// Delete the merged file
					FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.OnDeleteListener() {
						@Override
						public void onDeleted(boolean success) {
						}
					});
					fileDeleteTask.execute(path);
				}
				// Marked even when the file was already gone, so setIndexFile will not request it
				// again.
				markNotFound(this, filename);

				// Kill the cache map reference
				if(filename != null && filename.length() > 0 && cacheMaps !=null) {
					cacheMaps.remove(filename);
				}

				// Successful merge, return TRUE
				return true;
			}
		}
		// Failure, return FALSE
		return false;
	}

	/**************************************************************************
	 * Saves the current cache to the given file in the background.
	 */
	private void saveFile(String filename) {
		startSaver(filename, currentCache);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(AudioCacheService.this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.init(this);
		AudioCacheMap.setDirectory(new File(getCacheDir(), "audio"));

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Create audio notification channel for the audio notification
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel(AUDIOCACHE_CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// Keeps the cache built by the field initializer. Only a missing cache or
		// AudioCacheMap.EMPTY is replaced.
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			// Initialize the current cache variable
			currentCache = new AudioCacheMap(CACHED_FILES_MAX, onFileDeleteListener);
		}

		currentCache.statusCallback = statusBroadcaster;

		if(downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev127586.app330167.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev127586.app330167.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev127586.app330167.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev127586.app330167.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev127586.app330167.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if(saverReceiver == null) {
			IntentFilter saveCompleteFilter = new IntentFilter("com.mivorio.dev127586.app330167.AudioCacheSaver.broadcast.SAVED");
			saveCompleteFilter.addAction("com.mivorio.dev127586.app330167.AudioCacheSaver.broadcast.CANCELLED");
			saveCompleteFilter.addAction("com.mivorio.dev127586.app330167.AudioCacheSaver.broadcast.ERROR");
			saveCompleteFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saveCompleteFilter);
				// savingFileName starts as null and becomes "" once its receiver is registered.
				// loadingFileName is handled the same way below.
				savingFileName = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter loadCompleteFilter = new IntentFilter("com.mivorio.dev127586.app330167.AudioCacheLoader.broadcast.LOADED");
			loadCompleteFilter.addAction("com.mivorio.dev127586.app330167.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadCompleteFilter.addAction("com.mivorio.dev127586.app330167.AudioCacheLoader.broadcast.CANCELLED");
			loadCompleteFilter.addAction("com.mivorio.dev127586.app330167.AudioCacheLoader.broadcast.ERROR");
			loadCompleteFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loadCompleteFilter);
				loadingFileName = "";
			}
		}

		if(updaterReceiver == null) {
			IntentFilter updaterCompleteFilter = new IntentFilter("com.mivorio.dev127586.app330167.AudioCacheUpdater.broadcast.SAVED");
			updaterCompleteFilter.addAction("com.mivorio.dev127586.app330167.AudioCacheUpdater.broadcast.CANCELLED");
			updaterCompleteFilter.addAction("com.mivorio.dev127586.app330167.AudioCacheUpdater.broadcast.ERROR");
			updaterCompleteFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterCompleteFilter);
			}
		}
	}

	private int activeDownloads;
	private static final int AUDIO_NOTIFICATION_ID = R.id.audio_download_notification;
	private static final String AUDIOCACHE_CHANNEL_ID = "audio_cache";

	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(AUDIO_NOTIFICATION_ID, notification);
	}

	/**
	 * Each finished queued download lowers the count. At zero or below, the count is clamped to 0,
	 * unsaved changes are saved and then the foreground notification is removed, so extra calls
	 * cannot drive the count negative.
	 */
	private void onDownloadFinished() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCache();
			stopForeground(true);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before currentCache is set to null, because their
		// handlers use currentCache without a null check.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Make sure any pending writes get saved
		saveCache();

		// Unregister listeners
		if (currentCache != null) {
			// The listeners are detached after the final saveCache call, so a save started there
			// still gets this cache, but later status changes no longer broadcast.
			currentCache.statusCallback = null;
			currentCache.deleteListener = null;
		}

		currentCache = null;

		super.onDestroy();
	}

	/**
	 * Save the cache to disk if there are any unsaved changes
	 */
	private void saveCache() {
		if (hasUnsavedChanges()) {
			// Save the cache
			startSaver(currentFileName, currentCache);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals("com.mivorio.dev127586.app330167.AudioCache.action.START")) {
			// Nothing to do, the service is running
		}
		else if (action.equals("com.mivorio.dev127586.app330167.AudioCache.action.SAVE_CACHE")) {
			// By default, save the current file
			String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FILENAME");
			// Without a FILENAME extra the current file is used. If that name is empty too,
			// startSaver ignores the request.
			if(filename == null || filename.length() == 0) {
				if(currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}

			// If not ONLY_IF_CHANGED then save, otherwise check for changes
			if (!intent.getBooleanExtra("com.mivorio.dev127586.app330167.extra.ONLY_IF_CHANGED", false)
					|| hasUnsavedChanges()) {
				// With ONLY_IF_CHANGED set, the save is skipped when hasUnsavedChanges is false.
				saveFile(filename);
			}
		}
		else if (action.equals("com.mivorio.dev127586.app330167.AudioCache.action.LOAD_CACHE")) {
			// By default, load the current file
			String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FILENAME");

			// loadFile ignores an empty name, so a missing extra with no current file does
			// nothing.
			if(filename == null || filename.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}

			loadFile(filename);
		}
		else if (action.equals("com.mivorio.dev127586.app330167.AudioCache.action.SET_ITEM")) {
			// Not handled
		}
		else if (action.equals("com.mivorio.dev127586.app330167.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev127586.app330167.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false),
					(PendingIntent) intent.getParcelableExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT")
			);
		}
		else if (action.equals("com.mivorio.dev127586.app330167.AudioCache.action.DELETE")) {
			delete(intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FROM_URI"));
		}
		// With START_NOT_STICKY, after the process is killed the service is not recreated until a
		// new start request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind when a client binds again after all clients
		// had unbound.
		return true;
	}

	/**
	 * Switches the current cache to the cache of the given file.
	 * If a current file is set, its cache is stored and saved first, and the
	 * new cache is switched in without merging.  If no current file is set,
	 * the current cache is merged into the new one.
	 */
	public void setCacheFile(String filename) {
		// An empty filename does nothing.
		if(filename.length() > 0) {
			if(currentCache != null) {
				if (filename.equals(currentFileName)) {
					// Already the current map, no action to take
					return;
				}
				if(currentFileName == null || currentFileName.length() <= 0) {
					// No previous file, merge from the current cache
					switchCache(filename, true);
					return;
				}
				// Save the previous cache to file
				putCache(currentFileName, currentCache);
				saveFile(currentFileName);
			}
			// Switch to the new cache
			switchCache(filename, false);
		}
	}

	/**
	 * Loads the given file so that it is merged into the current cache and then deleted.
	 * Does nothing if the file was marked as not found or is the current file.
	 */
	public void setIndexFile(String filename) {
		if(filename.length() > 0) {
			final boolean notFound;

			if(filename.length() > 0) {
				SharedPreferences preferences =
						getSharedPreferences(PREFS_NAME,
								Context.MODE_PRIVATE);

				if(preferences != null) {
					// The key is NOTFOUND_KEY plus the filename, as written by markNotFound; for
					// example "notfound_" and "a.cache" give "notfound_a.cache".
					notFound = preferences.getBoolean(NOTFOUND_KEY + filename, false);
				}
				else {
					notFound = false;
				}
			}
			else {
				notFound = false;
			}

			// Merge loads are started as a plain service. Their replies arrive in
			// AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
			if(!notFound && !filename.equals(currentFileName)) {
				Intent loaderService = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loaderService.putExtra("com.mivorio.dev127586.app330167.extra.FILENAME", filename);
				loaderService.putExtra("com.mivorio.dev127586.app330167.extra.MERGE_AND_DELETE", true);
				startService(loaderService);
			}
		}
	}

	/**************************************************************************
	 * Helper functions
	 */
	 final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			// This is the same guard as for saves: a repeated load of the file being loaded is
			// ignored. loadingFileName is set before the loader starts, so its reply can be
			// matched.
			if (!filename.equals(loadingFileName)) {
				// Not already loading the file
				Intent loaderService = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loaderService.putExtra("com.mivorio.dev127586.app330167.extra.FILENAME", filename);

				loadingFileName = filename;

				startService(loaderService);

				// If we just started loading of the pending filename, clear pending designation
				if (filename.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}

	/**
	 * Updates the progress of the item
	 *
	 * @param fromUri	The cache key.
	 * @param progress	The progress value.
	 * @param state		The new state of the item.
	 */
	public void setProgress(String fromUri, int progress, CacheState state) {
		if(currentCache !=null) {
			currentCache.setProgress(fromUri, progress, state);
		}
	}

	public void setProgress(String fromUri, int progress) {
		if(currentCache != null) {
			currentCache.setProgress(fromUri, progress);
		}
	}

	public void setPriority(String fromUri, int priority) {
		if(currentCache != null) {
			currentCache.setPriority(fromUri, priority);
		}
	}

	/**
	 * Returns the directory for cache files.
	 *
	 * @return the absolute path to the directory where the cache stores files.
	 */
	public String getDirectory() {
		if(currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}

	/**
	 * Flags an item as complete or not.
	 *
	 * @param fromUri	The cache key.
	 * @param valid	TRUE if the item is complete.
	 */
	public void setCached(String fromUri, boolean valid) {
		if(currentCache != null) {
			currentCache.setComplete(fromUri, valid);
		}
	}

	public void setState(String fromUri, CacheState state) {
		if(currentCache != null) {
			currentCache.setState(fromUri, state);
		}
	}

	/**
	 * Cancels a queued or running download.
	 *
	 * @param fromUri	The cache key.
	 */
	public void cancelDownload(String fromUri) {
		// Only QUEUED or DOWNLOADING items are cancelled. Items in any other state are left as
		// they are.
		if(currentCache != null && fromUri != null && fromUri.length() > 0) {
			CacheState state = currentCache.getState(fromUri);
			if((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING)) {
				Intent downloaderIntent = new Intent("com.mivorio.dev127586.app330167.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				downloaderIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", fromUri);
				downloaderIntent.putExtra("com.mivorio.dev127586.app330167.extra.TIMESTAMP", System.currentTimeMillis());
				downloaderIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(downloaderIntent);
			}
		}
	}

	/**
	 * Downloads the file to the cache directory.
	 *
	 * @param fromUri	The cache key.
	 */
	public boolean queueDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the key is already queued, already cached with an existing file, or newly
	 * queued. Returns false when there is no current cache, the key is empty or there is no
	 * network.
	 */
	public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		// A key already in the queued set returns at once. A repeated request neither restarts the
		// download nor raises activeDownloads a second time.
		if (isQueued(fromUri)) {
			return true;
		}

		// Only a call that starts a download raises activeDownloads and shows the foreground
		// notification. Only a finish, cancel or error broadcast for a queued key lowers the
		// count again.

		if(!(currentCache == null) && fromUri != null && fromUri.length() > 0) {
			// Unless overwrite is set, an item whose file still exists is marked READY and
			// reported as ALREADY_IN_CACHE instead of being downloaded again.
			if (!overwrite && currentCache.contains(fromUri)) {
				String path = currentCache.getPath(fromUri);
				File file = new File(path);
				if(file.exists()) {
					currentCache.setState(fromUri, CacheState.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}

			// Without a network nothing is queued and false is returned.
			if(NetworkState.isOnline()) {
				startForegroundNotification(getNotificationBuilder().setContentText("").build());

				// Set to queued state
				currentCache.setState(fromUri, CacheState.QUEUED);

				// Create the cache directory if it does not exist
				File cacheDir = new File(currentCache.getDirectory());
				// mkdirs returns false when the directory already exists, so its result is not
				// used.
				cacheDir.mkdirs();

				// Create temp file path in cache directory
				String path = currentCache.createTempPath(fromUri);

				// Remember the temp path of the item
				currentCache.setTempPath(fromUri, path);

				// Start pre-loading the given item.
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", fromUri);

				downloaderIntent.putExtra("com.mivorio.dev127586.app330167.extra.TO_PATH", currentCache.getPath(fromUri));
				downloaderIntent.putExtra("com.mivorio.dev127586.app330167.extra.ACCEPT_HEADER", "audio/*");

				downloaderIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", autoplay);

				// The receiver compares this name with currentFileName to decide whether a result
				// belongs to the current cache.
				downloaderIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloaderIntent.putExtra("com.mivorio.dev127586.app330167.extra.TIMESTAMP", System.currentTimeMillis());

				if(pendingIntent != null) {
					downloaderIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT", pendingIntent);
				}

				downloaderIntent.putExtra("com.mivorio.dev127586.app330167.extra.OVERWRITE", false);

				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.mivorio.dev127586.app330167.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(downloaderIntent);

				// Marked after the request is sent. The DOWNLOADING broadcast marks the key again,
				// which the set ignores.
				markQueued(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the cache item for the key, or an empty item if there is no current cache.
	 */
	public CacheItem getCacheItem(String fromUri) {
		if(currentCache != null) {
			return currentCache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	/**
	 * Indicates that the uri is known to the tracked cache map.
	 *
	 * @param fromUri	The cache key.
	 * @return TRUE if the URI is in this cache, FALSE otherwise.
	 */
	public boolean isTracked(String fromUri) {
		if(currentCache != null) {
			return currentCache.isTracked(fromUri);
		}
		return false;
	}

	/**
	 * Determines if the current cache holds the url.
	 *
	 * @param fromUri	The cache key.
	 * @return TRUE if the file is in this cache, FALSE otherwise.
	 */
	public boolean contains(String fromUri) {
		if(currentCache != null) {
			return currentCache.contains(fromUri);
		}
		return false;
	}

	/**
	 * Deletes the cached file of the key.
	 *
	 * @param fromUri	The cache key.
	 */
	public boolean delete(final String fromUri) {
		// Returns false without deleting when there is no current cache, no network or the key is
		// not cached.
		if (currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkState.isOnline()
				&& currentCache.contains(fromUri)) {
			final String path = currentCache.getPath(fromUri);
			if (path != null && path.length() > 0) {
				File localFile = new File(path);
				if (localFile.exists()) {
					// Submit a request to delete the file
					FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.OnDeleteListener() {
						@Override
						public void onDeleted(boolean success) {
							// File was deleted, unset complete and reset the state
							if (success) {
								// currentCache is read when the delete finishes, so this applies
								// to whichever cache is current at that moment.
								currentCache.setComplete(fromUri, false);
								currentCache.setState(fromUri, CacheState.READY);
								// Forward delete complete message
								broadcastDeleted(fromUri, path);
							} else {
								// File was not deleted, send message
								broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					fileDeleteTask.execute(path);
				} else {
					currentCache.setComplete(fromUri, false);
					currentCache.setState(fromUri, CacheState.READY);
				}
			}
			// Returns true even when the path is empty and nothing was changed.
			return true;
		}
		return false;
	}

	/**
	 * Both times start at 0, so a new service reports no unsaved changes. Example: a change at
	 * 2000 after a save at 1500 gives true, and a later save at 2500 gives false. lastChangeTime
	 * moves on status changes, loads and merges; lastSaveTime moves only on a SAVED reply from the
	 * saver.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Returns the local file path for the url.
	 *
	 * @param fromUri	The cache key.
	 * @return file name string for use locally, empty if there is no current cache.
	 */
	public String getPath(String fromUri) {
		if(currentCache != null) {
			return currentCache.getPath(fromUri);
		}
		return "";
	}

	/**
	 * Returns the local path of a file of the cache directory, as a CacheItem's fileName names it.
	 */
	public String getFilePath(String fileName) {
		return new File(getDirectory(), fileName).getAbsolutePath();
	}

	public String getTempPath(String fromUri) {
		if(currentCache != null) {
			return currentCache.getTempPath(fromUri);
		}
		return "";
	}

	/**************************************************************************
	 * BroadcastReceivers
	 */

	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A result for the current file is handled even when the current cache does not track
			// the key.
			boolean isCurrentFile;
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.AUDIO_CACHE_FILENAME");
			if(filename != null && filename.equals(currentFileName)) {
				isCurrentFile = true;
			}
			else {
				isCurrentFile = false;
			}

			// Download has started
			if("com.mivorio.dev127586.app330167.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FROM_URI");
				// Results are applied when they belong to the current file or when the current
				// cache already tracks the key.
				if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.isTracked(fromUri))
				) {
					String path = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.TO_PATH");
					currentCache.setState(fromUri, CacheState.DOWNLOADING);
					markQueued(fromUri);

					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev127586.app330167.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.mivorio.dev127586.app330167.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcast);
				}
			}

			// The download completed, set state to DOWNLOADED
			if("com.mivorio.dev127586.app330167.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || currentCache.isTracked(fromUri)) {
						String path = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.TO_PATH");

						currentCache.setComplete(fromUri, true);

						currentCache.setState(fromUri, CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev127586.app330167.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// isQueued is read before removeQueued clears the key, so
						// onDownloadFinished runs exactly once for this download. A result for the
						// current file always counts, even if the key was never marked here.
						boolean isQueued = isCurrentFile || isQueued(fromUri);
						removeQueued(fromUri);

						// Forward download complete message
						broadcastDownloaded(fromUri, path);

						if (isQueued) {
							onDownloadFinished();
						}
					}

					// Download belongs to another cache file, let the updater record it
					if(!isCurrentFile) {
						String path = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.TO_PATH");
						AudioCacheService.this.startSetDownloaded(filename, fromUri, path, intent);
					}
				}
			}
			// Download progress update
			else if("com.mivorio.dev127586.app330167.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Update progress as it becomes available
				String fromUri = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentFile || currentCache.isTracked(fromUri)) {
						// Missing extras read as 0. The byte counts are cast to int, so values
						// above 2,147,483,647 wrap.
						long progressBytes = intent.getLongExtra("com.mivorio.dev127586.app330167.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev127586.app330167.extra.TOTAL_BYTES", 0);

						// Update the displayed progress
						String toPath = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.TO_PATH");
						String displayName = "";
						if (toPath != null) {
							displayName = fileNameOf(toPath);
						}

						Notification notification = getNotificationBuilder()
								.setContentText(displayName)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();

						// Reuses the foreground notification id, so the existing notification is
						// updated instead of a second one being added.
						notificationManager.notify(AUDIO_NOTIFICATION_ID, notification);
					}
				}
			}
			else if("com.mivorio.dev127586.app330167.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentFile || currentCache.isTracked(fromUri)) {
						// Set the item to be cancelled
						currentCache.setState(fromUri, CacheState.CANCELLED);
						boolean isQueued = isCurrentFile || isQueued(fromUri);
						if (isQueued) {
							removeQueued(fromUri);
							onDownloadFinished();
						}
					}
				}
			}
			else if("com.mivorio.dev127586.app330167.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || currentCache.isTracked(fromUri)) {
						// Set the item to failed state, but remove it from the set
						currentCache.setState(fromUri, CacheState.ERROR);

						String error = intent.getStringExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE");
						if(error != null && error.length() > 0) {
							// Send a broadcast for the file errored error
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev127586.app330167.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE", error);
							broadcast.putExtra("com.mivorio.dev127586.app330167.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(broadcast);
						}
						else {
							broadcastError();
						}

						boolean isQueued = isCurrentFile || isQueued(fromUri);
						if (isQueued) {
							removeQueued(fromUri);
							onDownloadFinished();
						}
					}
				}
			}
		}

	}

	/**************************************************************************
	 * Helper functions
	 */
	private void startSetDownloaded(String cacheKey, String fromUri, String path, Intent intent) {
		// Nothing is started if any of the three strings is null or empty.
		if ((cacheKey != null) && !cacheKey.isEmpty()
			&& (fromUri != null) && !fromUri.isEmpty()
			&& (path != null) && !path.isEmpty()) {
			Intent serviceIntent = new Intent("com.mivorio.dev127586.app330167.AudioCacheUpdater.action.SET_DOWNLOADED", null,
					getApplicationContext(), AudioCacheUpdater.class);
			if (intent != null) {
				// All extras of the downloader broadcast are copied first, so the three puts below
				// override any values with the same names.
				serviceIntent.putExtras(intent.getExtras());
			}

			serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.AUDIO_CACHE_FILENAME", cacheKey);
			serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.KEY", fromUri);
			serviceIntent.putExtra("com.mivorio.dev127586.app330167.extra.PATH", path);
			ContextCompat.startForegroundService(this, serviceIntent);
		}
	}

	/**************************************************************************
	 * Broadcast functions
	 */
	final void broadcastCancelled(String file) {
		// Send a broadcast about the cancelled load or save
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev127586.app330167.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev127586.app330167.extra.FILENAME", file);
		broadcastManager.sendBroadcast(broadcast);
	}
	final void broadcastError() {
		// Send an error broadcast without a file
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev127586.app330167.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev127586.app330167.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}
	final void broadcastError(String file, String message) {
		// Send an error broadcast for the file
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev127586.app330167.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.mivorio.dev127586.app330167.extra.FILE", file);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns the part of the path after the last separator.
	 */
	static String fileNameOf(String uri) {
		// Examples: "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", "song.mp3" is
		// returned as is, and "dir/" gives "". Backslashes are only looked for when there is no
		// forward slash.
		if(uri == null) {
			return "";
		}
		else {
			int index = uri.lastIndexOf('/');
			if (index < 0) {
				index = uri.lastIndexOf('\\'); // Backslash separators
			}
			if (index >= 0) {
				return uri.substring(index + 1);
			}
			return uri;
		}
	}

	static int cacheSize() {
		return CACHED_FILES_MAX;
	}

	final void broadcastLoaded(String file) {
		// Forward load complete message
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev127586.app330167.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev127586.app330167.extra.FILENAME", file);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev127586.app330167.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev127586.app330167.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev127586.app330167.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}
}
