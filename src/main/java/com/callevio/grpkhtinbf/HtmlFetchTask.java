package com.callevio.grpkhtinbf;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream from the SHOUTcast-style status page <code>7.html</code> at the
 * root of the stream's server. Its body holds "current listeners, status, peak listeners, maximum
 * listeners, unique listeners, bitrate, song title". On failure the callback gets onError with the
 * stream's uri, then onLoaded with {@link TrackMetadata#empty()}.
 */
final class HtmlFetchTask extends TrackInfoTask<String, TrackMetadata> {

	interface LoadCallback {
		void onLoaded(TrackMetadata metadata);

		/** @param uri the uri of the stream whose status page failed */
		void onError(String uri, int code);
	}

	/** The server answered, but not with a status page. */
	static final int ERROR_NO_STATUS_PAGE = -1;
	/** The server could not be reached or did not answer in time. */
	static final int ERROR_CONNECTION = -2;
	/** The server answered with an HTTP error status. */
	static final int ERROR_HTTP_STATUS = -3;

	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final int TIMEOUT_MILLIS = 15000;
	/** A status page is short; a longer answer (the stream itself, say) is cut here. */
	private static final int MAX_PAGE_CHARS = 16384;

	private final LoadCallback callback;
	private String uri;
	private int error;

	HtmlFetchTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		uri = uris[0];
		try {
			URL stream = new URL(uri);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server sends the stream itself, not the page, to a client that is not a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_HTTP_STATUS;
					return null;
				}
				char[] page = new char[MAX_PAGE_CHARS];
				int length = 0;
				Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
				for (int n; length < page.length && (n = reader.read(page, length, page.length - length)) > 0; ) {
					length += n;
				}
				reader.close();
				TrackMetadata metadata = parse(new String(page, 0, length));
				if (metadata == null) {
					error = ERROR_NO_STATUS_PAGE;
				}
				return metadata;
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			error = ERROR_CONNECTION;
			return null;
		}
	}

	/** The page's values, or null when it is not a status page. */
	private static TrackMetadata parse(String page) {
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			return null;
		}
		// The song title is last and may itself hold commas.
		String[] values = body.group(1).split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
				Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
				Integer.parseInt(values[5].trim()), Html.fromHtml(values[6]).toString().trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata == null) {
			callback.onError(uri, error);
			metadata = TrackMetadata.empty();
		}
		callback.onLoaded(metadata);
	}
}
