package com.mivorio.dev127586.app330167;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Child service of AudioCacheService: loads one cache index file per intent on a worker thread,
 * stores the loaded map under the file's name (AudioCacheService.putCache) and reports LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR as a local broadcast carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	public static final String EXTRA_FILENAME = "com.mivorio.dev127586.app330167.extra.FILENAME";
	private static final String BROADCAST = "com.mivorio.dev127586.app330167.AudioCacheLoader.broadcast.";
	private volatile CacheTask task;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		CacheTask current = task;
		if(current != null) {
			current.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		if(fileName == null || fileName.length() == 0) {
			result = "ERROR";
		}
		else {
			AudioCacheMap map = new AudioCacheMap();
			task = new CancelSignal();
			try {
				map.load(this, fileName, task);
				if(task.isCancelled()) {
					result = "CANCELLED";
				}
				else {
					AudioCacheService.putCache(fileName, map);
					result = "LOADED";
				}
			} catch(FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch(IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
			task = null;
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
