package com.callevio.grpkhtinbf;

import java.io.Serializable;

/**
 * One URI's record in the audio cache: whether its file is complete, its state, the file's path,
 * the download progress and the saved resume position.
 */
public class CacheItem implements Serializable {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, READY, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	public boolean cached;
	public CacheState state = CacheState.NONE;
	String path = "";
	int progress;
	int position;

	/**
	 * The record of a URI the cache does not hold: not cached, state NONE, no path.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
