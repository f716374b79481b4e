/*
 * Each request runs on the IntentService worker thread, one after another. onHandleIntent picks
 * the shared folder from the sound type and builds the media-store row. From Android 10 on, the
 * resolver creates the file; before that, the service writes the file and registers its path.
 * After that it sets the default sound. open chooses where the bytes come from, and copy moves
 * them and closes both streams. Any IOException or RuntimeException, a missing item included,
 * turns the single broadcast into the error action.
 */
package com.callevio.grpkhtinbf;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies AUDIO_ITEM's audio (an asset of AUDIO_FOLDER, the cached file, else the file at its URL)
 * to the shared ringtone, notification or alarm folder through the media store and makes it the default sound of
 * RINGTONE_TYPE (RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). Broadcasts
 * RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Shared by the extra names and both broadcast action names.
	 */
	private static final String PREFIX = "com.callevio.grpkhtinbf.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra, TYPE_RINGTONE is used. Any other unknown type goes to the ringtones
		// folder with all three IS_ flags false.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String action = PREFIX + "RINGTONE_SET";
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// For item.uri "sounds/bell.mp3" the name is "bell.mp3". It is both the display name
			// and, before Android 10, the file name on disk.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			// From Android 10 the media store writes the file itself; before, the app writes it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(open(item, folder), getContentResolver().openOutputStream(uri));
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// The result of mkdirs is ignored. If the folder still cannot be made,
				// FileOutputStream throws and the error action is sent.
				file.getParentFile().mkdirs();
				// An existing file of the same name in that folder is overwritten.
				copy(open(item, folder), new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// The uri comes from the insert above, in either branch. A SecurityException here is a
			// RuntimeException, so it also ends in the error action.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			action = PREFIX + "ERROR";
		}
		// Exactly one broadcast is sent per request, success or error.
		sendBroadcast(new Intent(action));
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Folder "tones" and uri "bell.mp3" open the asset "tones/bell.mp3". A null or empty
			// folder opens "bell.mp3".
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		File cached = new File(new AudioCacheMap().createPath(item.uri));
		// A cached copy is read from disk before falling back to the network.
		return cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
	}

	/**
	 * Both streams are closed even when reading or writing fails, so the caller never closes them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
