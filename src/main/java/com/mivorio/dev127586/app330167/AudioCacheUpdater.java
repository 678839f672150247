/*
 * Marks one entry of a stored audio cache map as downloaded: the map is loaded from a file, the
 * entry named by a key gets a path, complete flag and DOWNLOADED state, and the map is saved back
 * to the same file. Work runs on the IntentService worker thread and each request ends with a
 * local broadcast of SAVED, CANCELLED or ERROR. onStartCommand runs first on the main thread. It
 * counts the request, puts the service in the foreground on API 26 and later, and cancels the
 * current load or save for the cancel action. onHandleIntent decrements that count at the end and
 * drops the notification once it reaches zero.
 */
package com.mivorio.dev127586.app330167;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev127586.app330167.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_CANCEL_SAVE = "com.mivorio.dev127586.app330167.AudioCacheUpdater.action.CANCEL";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev127586.app330167.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_AUDIO_CACHE_KEY = "com.mivorio.dev127586.app330167.extra.KEY";
    public static final String EXTRA_AUDIO_CACHE_PATH = "com.mivorio.dev127586.app330167.extra.PATH";
    public static final String BROADCAST_ERROR = "com.mivorio.dev127586.app330167.AudioCacheUpdater.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.mivorio.dev127586.app330167.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev127586.app330167.AudioCacheUpdater.broadcast.CANCELLED";
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";
    private LocalBroadcastManager broadcastManager;
    private boolean foregroundStarted;
    /**
     * Requests started but not yet finished; incremented on the main thread and decremented on the
     * worker thread, always inside synchronized(this).
     */
    private int pendingRequests;
    /**
     * The load or save now running on the worker thread, or null between steps; volatile because
     * onStartCommand reads it from the main thread.
     */
    private volatile CacheTask task;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras into the reply so receivers can tell which request was
     * cancelled.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            // The Intent overload of putExtras copies the extras of the given intent.
            broadcast.putExtras(intent);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Cancels any step still running and leaves the foreground when the service is torn down.
     */
    @Override
    public void onDestroy() {
        CacheTask current = task;
        if(current != null) {
            current.cancel();
            task = null;
        }
        if(foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets early exits jump past the rest of the work to the shared counter update
        // below, so every handled intent decrements pendingRequests exactly once.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                final String sourceFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // All three extras must be non-empty; the first one missing gives a single ERROR
                // broadcast and nothing is loaded or saved.
                if (sourceFileName == null || sourceFileName.length() <= 0) {
                    broadcastError(intent);
                } else {
                    final String cacheKey = intent.getStringExtra(EXTRA_AUDIO_CACHE_KEY);
                    if(cacheKey == null || cacheKey.length() <= 0) {
                        broadcastError(intent);
                    } else {
                        final String sourcePath = intent.getStringExtra(EXTRA_AUDIO_CACHE_PATH);
                        if(sourcePath == null || sourcePath.length() <= 0) {
                            broadcastError(intent);
                        } else {
                            // The map is rebuilt from its file on each request rather than taken
                            // from memory, so the update applies to whatever was last saved.
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            final CacheTask loadTask = new CancelSignal();
                            task = loadTask;
                            try {
                                cacheMap.load(this, sourceFileName, loadTask);
                                // A cancelled load stops here, so the partly loaded map is never
                                // written back.
                                if (loadTask.isCancelled()) {
                                    broadcastCancelled(intent);
                                    task = null;
                                    break handling;
                                }
                                // Clearing task between steps keeps a cancel that arrives now from
                                // marking the save that follows.
                                task = null;
                            } catch (FileNotFoundException fileNotFoundException) {
                                // a missing cache file is not an error here
                            } catch (IOException e) {
                                e.printStackTrace();
                                task = null;
                                broadcastError(intent);
                                break handling;
                            }
                            // All three setters act on the same key, so after saving the entry
                            // reads as a complete download at sourcePath.
                            cacheMap.setPath(cacheKey, sourcePath);
                            cacheMap.setComplete(cacheKey, true);
                            cacheMap.setState(cacheKey, CacheItem.CacheState.DOWNLOADED);
                            if (sourceFileName != null && sourceFileName.length() > 0) {
                                // The save gets its own signal so a cancel aimed at the load has
                                // no effect on it.
                                final CacheTask saveTask = new CancelSignal();
                                task = saveTask;
                                try {
                                    cacheMap.save(this, sourceFileName, saveTask);
                                    // Checked after save returns; a cancelled save gives CANCELLED
                                    // instead of SAVED.
                                    if (saveTask.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handling;
                                    }
                                    task = null;
                                    Intent broadcast = new Intent();
                                    broadcast.setAction(BROADCAST_SAVED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        broadcast.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(broadcast);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    broadcastError(intent);
                                }
                            } else {
                                broadcastError(intent);
                            }
                        }
                    }
                }
            } else if(ACTION_CANCEL_SAVE.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        // Removes the saving notification once no other request is queued, including after
        // ones rejected by validation.
        synchronized (this) {
            // A request whose work ended in an error or cancellation still counts down here; the
            // notification stays up while another request is queued behind it.
            pendingRequests--;
            if(pendingRequests <= 0 && foregroundStarted) {
                stopForeground(true);
                foregroundStarted = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // Counted before the intent is queued, so the worker never sees the count drop to zero
            // while a request is still waiting.
            pendingRequests++;
        }
        if(intent != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // Shares the lock with the countdown in onHandleIntent, so the worker cannot clear
                // foregroundStarted between the flag being set and the notification being posted.
                synchronized (this) {
                    foregroundStarted = true;
                    startForeground(notificationId, notification);
                }
            }
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can cancel the load or
            // save running on the worker thread. Requests queued after it still run.
            if (action != null && action.equals(ACTION_CANCEL_SAVE)) {
                CacheTask current = task;
                if (current != null) {
                    current.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
