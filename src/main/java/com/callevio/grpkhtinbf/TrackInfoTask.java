package com.callevio.grpkhtinbf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup the screen keeps while it runs and cancels with {@link #cancel(boolean)}.
 * Results are handed over in onPostExecute, so a cancelled lookup calls back nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Artist, album and year of the source the retriever was given. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		return new TrackInfo(
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
