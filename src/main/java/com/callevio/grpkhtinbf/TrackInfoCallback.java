package com.callevio.grpkhtinbf;

/**
 * Receives, on the UI thread, the tags a {@link TrackInfoTask} read; null when they could not be read.
 */
interface TrackInfoCallback {

	void onTrackInfoLoaded(TrackInfo trackInfo);
}
