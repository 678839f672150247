package com.mivorio.dev127586.app330167;

/**
 * A load or save of an AudioCacheMap that another thread may cancel.
 */
public interface CacheTask {
	void cancel();
	boolean isCancelled();
}
