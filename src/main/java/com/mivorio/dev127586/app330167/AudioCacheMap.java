package com.mivorio.dev127586.app330167;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache index: the CacheItem of each track URL (the key), oldest first. Beyond its capacity the
 * oldest entry is dropped and its file deleted. The files live in one directory, which
 * AudioCacheService sets; the index itself is saved to and loaded from a private file of the app.
 * Its methods are synchronized, as the saver and the screens' sync tasks read it from workers.
 */
public class AudioCacheMap {

	public interface OnFileDeleteListener {
		void onFileDelete(String key, String path, boolean success);
	}

	/** A map that stands for no cache at all. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static File directory;

	OnFileDeleteListener deleteListener;
	CacheHandle.StatusCallback statusCallback;

	private final Map<String, CacheItem> items;

	public AudioCacheMap() {
		this(AudioCacheService.cacheSize(), null);
	}

	public AudioCacheMap(final int capacity, OnFileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if(size() <= capacity) {
					return false;
				}
				if(eldest.getValue().fileName.length() > 0) {
					File file = new File(directory, eldest.getValue().fileName);
					boolean success = file.delete() || !file.exists();
					if(AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onFileDelete(eldest.getKey(), file.getAbsolutePath(), success);
					}
				}
				return true;
			}
		};
	}

	static void setDirectory(File dir) {
		directory = dir;
	}

	public String getDirectory() {
		return directory != null ? directory.getAbsolutePath() : "";
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** True when the key has an entry, whatever its state. */
	public synchronized boolean isTracked(String key) {
		return key != null && items.containsKey(key);
	}

	/** True when the entry of the key names a file, complete or being downloaded. */
	public synchronized boolean contains(String key) {
		return getPath(key).length() > 0;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	/** The file of the key: its complete file, else the file a download writes to, else "". */
	public synchronized String getPath(String key) {
		CacheItem item = getItem(key);
		if(item.fileName.length() > 0) {
			return new File(getDirectory(), item.fileName).getAbsolutePath();
		}
		return item.tempPath;
	}

	public synchronized String getTempPath(String key) {
		return getItem(key).tempPath;
	}

	/** A path in the cache directory for the key's file, named after its URL. */
	public String createTempPath(String key) {
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getDirectory(), name).getAbsolutePath();
	}

	public synchronized void setTempPath(String key, String path) {
		item(key).tempPath = path;
	}

	/** Records a complete file of the key; the file is in the cache directory. */
	public synchronized void setPath(String key, String path) {
		item(key).fileName = new File(path).getName();
	}

	/** Flags the key's file complete or not; a completed download's file becomes the key's file. */
	public synchronized void setComplete(String key, boolean complete) {
		CacheItem item = item(key);
		item.cached = complete;
		if(complete && item.tempPath.length() > 0) {
			item.fileName = new File(item.tempPath).getName();
			item.tempPath = "";
		}
	}

	public void setState(String key, CacheItem.CacheState state) {
		boolean changed;
		synchronized(this) {
			CacheItem item = item(key);
			changed = item.state != state;
			item.state = state;
		}
		if(changed && statusCallback != null) {
			statusCallback.onStatusChanged(key, state);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public void setProgress(String key, int progress, CacheItem.CacheState state) {
		setProgress(key, progress);
		setState(key, state);
	}

	public synchronized void setPriority(String key, int priority) {
		item(key).priority = priority;
	}

	/** Takes in every entry of the other map; its entries replace this map's of the same key. */
	public void mergeFrom(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		synchronized(other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized(this) {
			for(Map.Entry<String, CacheItem> entry : entries) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Writes the index to the app's private file of that name. A cancel stops the writing and
	 * leaves the file as it was.
	 */
	public void save(Context context, String fileName, CacheTask task) throws IOException {
		List<Map.Entry<String, CacheItem>> entries;
		synchronized(this) {
			entries = new ArrayList<>(items.entrySet());
		}
		File file = context.getFileStreamPath(fileName);
		File temp = new File(file.getPath() + ".tmp");
		try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new java.io.FileOutputStream(temp)))) {
			out.writeInt(entries.size());
			for(Map.Entry<String, CacheItem> entry : entries) {
				if(task != null && task.isCancelled()) {
					break;
				}
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.cached);
				out.writeInt(item.priority);
			}
		}
		if(task != null && task.isCancelled()) {
			temp.delete();
		}
		else if(!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Unable to write " + file);
		}
	}

	/**
	 * Reads the index from the app's private file of that name into this map. A missing file
	 * throws FileNotFoundException.
	 */
	public void load(Context context, String fileName, CacheTask task) throws IOException {
		try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			int count = in.readInt();
			for(int i = 0; i < count && (task == null || !task.isCancelled()); i++) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				try {
					item.state = CacheItem.CacheState.valueOf(in.readUTF());
				} catch(IllegalArgumentException e) {
					throw new IOException("Bad cache state in " + fileName, e);
				}
				item.fileName = in.readUTF();
				item.cached = in.readBoolean();
				item.priority = in.readInt();
				synchronized(this) {
					items.put(key, item);
				}
			}
		}
	}
}
