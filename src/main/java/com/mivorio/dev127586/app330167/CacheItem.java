package com.mivorio.dev127586.app330167;

/**
 * One entry of an AudioCacheMap: the cache state of a track's URL, the name of its file in the
 * cache directory and whether that file is complete (cached).
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** The file's name in the cache directory, empty until a download has completed. */
	public String fileName = "";
	public boolean cached;
	public int priority;
	public int progress;
	/** The path a download not yet complete writes to. */
	String tempPath = "";

	/** A fresh item for a URL the cache doesn't hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
