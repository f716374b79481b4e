package com.callevio.grpkhtinbf;

import android.os.Environment;

/**
 * When the audio cache may be used.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/**
	 * The cache lives on external storage, so it is usable only while that is mounted.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Queued downloads are resumed by the screens; the app has no setting that turns this off.
	 */
	public static boolean isAutoCacheEnabled() {
		return true;
	}
}
