package com.callevio.grpkhtinbf;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had: it shows no ads and leaves the ad layout empty.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	public static void resume() {
	}
}
