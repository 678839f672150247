package com.mivorio.dev127586.app330167;

/**
 * A cache whose items' states can be watched: AudioCacheService, which hands each state change of
 * its current AudioCacheMap on through a StatusCallback.
 */
public interface CacheHandle {

	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
