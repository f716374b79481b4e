package com.callevio.grpkhtinbf;

import android.app.IntentService;
import android.content.Intent;

import java.io.InputStream;

/**
 * Reads the app's file FILENAME into an AudioCacheMap and broadcasts LOADED with FILENAME and the
 * map as AUDIO_CACHE; a file not written yet loads as a new empty map. ERROR, with FILENAME, when
 * the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FILENAME");
		Intent result = new Intent("com.callevio.grpkhtinbf.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap cache = new AudioCacheMap();
			if (getFileStreamPath(filename).exists()) {
				InputStream in = openFileInput(filename);
				try {
					cache = AudioCacheMap.read(in);
				} finally {
					in.close();
				}
			}
			result.putExtra("com.callevio.grpkhtinbf.extra.AUDIO_CACHE", cache);
		} catch (Exception e) {
			result.setAction("com.callevio.grpkhtinbf.AudioCacheLoader.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.callevio.grpkhtinbf.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
