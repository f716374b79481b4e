package com.callevio.grpkhtinbf;

/**
 * How the playback service plays a track.
 */
public enum PlayerType {
	STREAM
}
