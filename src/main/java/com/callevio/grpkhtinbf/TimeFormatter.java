package com.callevio.grpkhtinbf;

import java.util.Locale;

/**
 * Turns a playback position in milliseconds into "m:ss".
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
