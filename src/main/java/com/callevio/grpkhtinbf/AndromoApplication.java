package com.callevio.grpkhtinbf;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

	private static Context appContext;
	private static Resources resources;
	private a singleton;
	

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// This must run here, before onCreate, so classes in secondary dex files can be loaded.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		singleton = a.a;
		// These static fields stay null until onCreate has run.
		resources = getResources();
		appContext = getApplicationContext();

		// Touch the singletons so they are created at startup
		AppController controller = AppController.Holder.INSTANCE;
		// AppSetup.init runs after AppController's holder is first read and before AppRegistry's
		// holder.
		AppSetup.init();
		AppRegistry registry = AppRegistry.Holder.INSTANCE;
	}
}
