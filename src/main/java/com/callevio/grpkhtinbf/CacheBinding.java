package com.callevio.grpkhtinbf;

/**
 * The audio cache as its clients see it: one record per URI (the path argument), kept by an
 * AudioCacheMap and reached through AudioCacheService.
 */
public interface CacheBinding {

	interface Listener {
		void onStateChanged(String path, CacheItem.CacheState state);
	}

	CacheItem getItem(String path);

	String getDirectory();

	void setListener(Listener listener);

	void setProgress(String path, int progress);

	void setProgressState(String path, int progress, CacheItem.CacheState state);

	void setState(String path, CacheItem.CacheState state);

	void setPath(String path, String localPath);

	void setCompleted(String path, boolean completed);

	void setPosition(String path, int position);

	boolean contains(String path);

	boolean isCached(String path);

	CacheItem.CacheState getState(String path);

	String getPath(String path);

	String getTempPath(String path);

	String createPath(String srcPath);
}
