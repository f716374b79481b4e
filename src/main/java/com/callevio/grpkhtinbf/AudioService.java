package com.callevio.grpkhtinbf;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service the screens bind to.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
