/*
 * Writes an audio cache map that AudioCacheService already holds in memory to storage under a file
 * name, on the IntentService worker thread. Each request ends with a local broadcast of SAVED,
 * CANCELLED or ERROR that carries the request's extras. onStartCommand runs on the main thread
 * before the intent is queued. On API 26 and later it puts the service in the foreground with a
 * low-importance notification in the channel that onCreate creates, and it cancels the running
 * save when the cancel action arrives. The volatile task field is how the two threads share that
 * save.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    public static final String ACTION_CANCEL_SAVE = "com.mivorio.dev127586.app330167.AudioCacheSaver.action.CANCEL";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev127586.app330167.extra.FILENAME";
    public static final String BROADCAST_ERROR = "com.mivorio.dev127586.app330167.AudioCacheSaver.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.mivorio.dev127586.app330167.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev127586.app330167.AudioCacheSaver.broadcast.CANCELLED";
    /**
     * Both values match those in AudioCacheUpdater, so both services post their saving
     * notification under one id in one channel.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";
    private LocalBroadcastManager broadcastManager;
    private boolean foregroundStarted;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy; volatile so a cancel request sees the save in progress.
     */
    private volatile CacheTask task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and this one must exist before onStartCommand posts its
        // foreground notification to it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Signals a save still running on the worker thread when the service is torn down.
        CacheTask current = task;
        if(current != null) {
            current.cancel();
            task = null;
        }
        // Set only on API 26 and later, so stopForeground is skipped where the service never
        // entered the foreground.
        if(foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;
        // Cancel requests are acted on in onStartCommand; there is nothing to save for them here.
        if(ACTION_CANCEL_SAVE.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        // The map must already be held by AudioCacheService under this name; a null map or an
        // empty name gives an ERROR broadcast and nothing is written.
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        if(cacheMap != null && fileName != null && fileName.length() > 0) {
            // A fresh signal for each request, published through task so a later cancel intent can
            // reach it.
            CacheTask current = new CancelSignal();
            task = current;
            try {
                cacheMap.save(this, fileName, current);
                // Once save returns, the signal decides between CANCELLED and SAVED.
                if(current.isCancelled()) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_CANCELLED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if(intent != null) {
                        // Copying the request's extras lets receivers match the reply to the file
                        // they asked to save.
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if(intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcast);
                }
            } catch (IOException e) {
                // A failed write is reported as ERROR with the same extras as the other outcomes.
                e.printStackTrace();
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_ERROR);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if(intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            broadcast = new Intent();
            broadcast.setAction(BROADCAST_ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips both the notification and the cancel check and is handed straight to
        // the superclass.
        if(intent != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foregroundStarted = true;
                // From API 26 a started service must go to the foreground soon after starting, so
                // every start posts the notification, cancel requests included; it stays until
                // onDestroy.
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            // This runs on the main thread while the worker may still be saving an earlier
            // request; the cancel intent itself is then queued and ignored by onHandleIntent.
            if(action != null && action.equals(ACTION_CANCEL_SAVE)) {
                CacheTask current = task;
                if(current != null) {
                    current.cancel();
                }
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
