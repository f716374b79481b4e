package com.callevio.grpkhtinbf;

/**
 * Artist, album and year read from an audio file's tags; a missing tag is null.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
