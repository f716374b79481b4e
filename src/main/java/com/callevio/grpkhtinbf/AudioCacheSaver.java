package com.callevio.grpkhtinbf;

import android.app.IntentService;
import android.content.Intent;

import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map into the app's file FILENAME and broadcasts SAVED, or ERROR when it
 * cannot, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.callevio.grpkhtinbf.extra.AUDIO_CACHE");
		Intent result = new Intent("com.callevio.grpkhtinbf.AudioCacheSaver.broadcast.SAVED");
		try {
			OutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				cache.write(out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			result.setAction("com.callevio.grpkhtinbf.AudioCacheSaver.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.callevio.grpkhtinbf.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
