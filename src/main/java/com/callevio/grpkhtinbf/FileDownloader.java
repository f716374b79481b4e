package com.callevio.grpkhtinbf;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, sending the ACCEPT_HEADER and refusing an
 * answer of one of the UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING (FROM_URI, TO_PATH) when a
 * download starts, then DOWNLOADED (FROM_URI, TO_PATH, AUTOPLAY), CANCELLED (FROM_URI) or ERROR
 * (FROM_URI, ERROR_MESSAGE). The CANCEL action with FROM_URI stops the running download of that URI.
 * The file is written under a temporary name and renamed to TO_PATH only when complete.
 */
public class FileDownloader extends IntentService {

	static final String TEMP_SUFFIX = ".part";

	private volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is noted here, on the main thread, because in the queue it would only be seen
		// after the download it cancels.
		if (intent != null && "com.callevio.grpkhtinbf.FileDownloader.action.CANCEL".equals(intent.getAction()))
			cancelUri = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FROM_URI");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || "com.callevio.grpkhtinbf.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		String fromUri = intent.getStringExtra("com.callevio.grpkhtinbf.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.callevio.grpkhtinbf.extra.TO_PATH");
		cancelUri = null;
		Intent started = broadcast("DOWNLOADING", fromUri);
		started.putExtra("com.callevio.grpkhtinbf.extra.TO_PATH", toPath);
		sendBroadcast(started);

		File temp = new File(toPath + TEMP_SUFFIX);
		try {
			URLConnection connection = new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.callevio.grpkhtinbf.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				if (http.getResponseCode() / 100 != 2)
					throw new IOException(http.getResponseCode() + " " + http.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.callevio.grpkhtinbf.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null &&
					unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				throw new IOException("Unacceptable content type: " + type);

			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1 && !(cancelled = fromUri.equals(cancelUri)))
						out.write(buffer, 0, count);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (cancelled) {
				temp.delete();
				sendBroadcast(broadcast("CANCELLED", fromUri));
				return;
			}
			if (!temp.renameTo(new File(toPath)))
				throw new IOException("Unable to write " + toPath);
			Intent done = broadcast("DOWNLOADED", fromUri);
			done.putExtra("com.callevio.grpkhtinbf.extra.TO_PATH", toPath);
			done.putExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY",
					intent.getBooleanExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", false));
			sendBroadcast(done);
		} catch (Exception e) {
			temp.delete();
			Intent error = broadcast("ERROR", fromUri);
			error.putExtra("com.callevio.grpkhtinbf.extra.ERROR_MESSAGE", e.getMessage());
			sendBroadcast(error);
		}
	}

	private Intent broadcast(String name, String fromUri) {
		Intent intent = new Intent("com.callevio.grpkhtinbf.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", fromUri);
		return intent;
	}
}
