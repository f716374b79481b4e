/*
 * Reads the player type from the default shared preferences, using STREAM when none is stored. A
 * stored name that matches no PlayerType makes valueOf throw IllegalArgumentException.
 */
package com.callevio.grpkhtinbf;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {

	private static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
