package com.callevio.grpkhtinbf;

/**
 * Status of a live stream's server, as its SHOUTcast-style status page <code>7.html</code> gives it.
 */
final class TrackMetadata {

	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Non-zero when a source feeds the stream (online). */
	final int status;
	final int peakListeners;
	final int maxListeners;
	/** The page's unique-listeners column, shown next to the current listeners. */
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one instance that stands for "no status"; callers compare with ==. */
	static TrackMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
