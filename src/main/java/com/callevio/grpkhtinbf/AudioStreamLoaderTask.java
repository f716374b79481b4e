package com.callevio.grpkhtinbf;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track by its uri: a remote (http) file or a local path. The callback gets
 * null when the track cannot be read.
 */
final class AudioStreamLoaderTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	AudioStreamLoaderTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// This form takes both a URL and a local path.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
		finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfoLoaded(trackInfo);
	}
}
