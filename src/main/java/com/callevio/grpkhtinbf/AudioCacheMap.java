/*
 * Keeps per-URI cache records in a HashMap, which write stores through Java serialization and read
 * restores. The same map crosses Intents as a Parcelable through writeSerializable. Readers fall
 * back to CacheItem.empty() for an unknown URI without adding it, while every setter goes through
 * record, which adds one. Only setState calls the listener, and it does so after leaving the lock.
 */
package com.callevio.grpkhtinbf;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The audio cache: one CacheItem per URI, the files under getDirectory(). Setters create the
 * URI's record when it is missing; a changed state is passed to the listener. Methods are
 * synchronized because the screens' sync tasks call them off the main thread.
 */
public class AudioCacheMap implements CacheBinding, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel in) {
			// Rebuilds the map from the HashMap that writeToParcel stored; the listener is not
			// carried over and starts as null.
			return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	private final HashMap<String, CacheItem> items;
	private Listener listener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	private AudioCacheMap(HashMap<String, CacheItem> items) {
		this.items = items;
	}

	/**
	 * Reads a map that write() stored.
	 */
	@SuppressWarnings("unchecked")
	static AudioCacheMap read(InputStream in) throws IOException, ClassNotFoundException {
		// The ObjectInputStream is left open; the caller owns and closes the underlying stream, as
		// AudioCacheLoader does in its finally block.
		return new AudioCacheMap((HashMap<String, CacheItem>) new ObjectInputStream(in).readObject());
	}

	final synchronized void write(OutputStream out) throws IOException {
		ObjectOutputStream stream = new ObjectOutputStream(out);
		stream.writeObject(items);
		// flush pushes the buffered object data into out, and the stream is left open for the
		// caller to close.
		stream.flush();
	}

	/**
	 * Must run while holding this object's lock; each caller is synchronized or inside
	 * synchronized (this).
	 */
	private CacheItem record(String path) {
		CacheItem item = items.get(path);
		if (item == null) {
			item = new CacheItem();
			items.put(path, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String path) {
		CacheItem item = items.get(path);
		// An unknown URI is not added here, so contains(path) stays false after any getter.
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * The app's cache folder on external storage.
	 */
	@Override
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.callevio.grpkhtinbf/cache/audio").getPath();
	}

	@Override
	public synchronized void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String path, int progress) {
		record(path).progress = progress;
	}

	@Override
	public void setProgressState(String path, int progress, CacheItem.CacheState state) {
		// These are two separately locked calls, so another thread can see the new progress before
		// the new state; only the state step may notify the listener.
		setProgress(path, progress);
		setState(path, state);
	}

	@Override
	public void setState(String path, CacheItem.CacheState state) {
		Listener changed;
		synchronized (this) {
			CacheItem item = record(path);
			// The listener is read under the lock but called after the lock is released, so a
			// listener that calls back into this map cannot block on it. Setting the same state
			// twice notifies only once.
			changed = (item.state != state) ? listener : null;
			item.state = state;
		}
		if (changed != null)
			changed.onStateChanged(path, state);
	}

	@Override
	public synchronized void setPath(String path, String localPath) {
		record(path).path = localPath;
	}

	@Override
	public synchronized void setCompleted(String path, boolean completed) {
		record(path).cached = completed;
	}

	@Override
	public synchronized void setPosition(String path, int position) {
		record(path).position = position;
	}

	@Override
	public synchronized boolean contains(String path) {
		return items.containsKey(path);
	}

	@Override
	public boolean isCached(String path) {
		return getItem(path).cached;
	}

	@Override
	public CacheItem.CacheState getState(String path) {
		return getItem(path).state;
	}

	@Override
	public String getPath(String path) {
		return getItem(path).path;
	}

	/**
	 * Where FileDownloader writes the file before it is complete.
	 */
	@Override
	public String getTempPath(String path) {
		String localPath = getPath(path);
		// A local path of length 0 gives "" rather than the bare suffix.
		return (localPath.length() > 0) ? localPath + FileDownloader.TEMP_SUFFIX : "";
	}

	/**
	 * A file in the cache folder named after the URI: its hash, then its last path segment.
	 */
	@Override
	public String createPath(String srcPath) {
		String name = Uri.parse(srcPath).getLastPathSegment();
		name = (name == null) ? "" : "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		// hashCode can be negative, and toHexString then gives the two's-complement form, so a
		// hash of -1 yields ffffffff.
		return new File(getDirectory(), Integer.toHexString(srcPath.hashCode()) + name).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// Only the records are written; the lock keeps setters from changing the map during the
		// write.
		dest.writeSerializable(items);
	}
}
