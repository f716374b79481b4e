package com.callevio.grpkhtinbf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The system's part in running the app under Robolectric: it creates the services, answers the
 * screens' bindService calls with them, and hands each started intent to its service (an
 * IntentService handles it at once). Every media source plays for 5 seconds.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		AudioCacheService cache = service(AudioCacheService.class);
		bind(new Intent(app, AudioCacheService.class), cache);
		AudioService audio = service(AudioService.class);
		bind(new Intent("com.callevio.grpkhtinbf.audio.action.START", null, app, AudioService.class), audio);
		bind(new Intent(audio.getPlayAction(), null, app, AudioService.class), audio);
	}

	private void bind(Intent intent, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** Delivers the started intents, and those their work starts, until none is left. */
	Host run() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			ComponentName component = intent.getComponent();
			Service service;
			try {
				service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			if (service instanceof IntentService) {
				ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
			} else if (intent.getAction() != null) { // Robolectric lists a bindService intent as started too
				service.onStartCommand(intent, 0, 0);
			}
		}
		return this;
	}
}
