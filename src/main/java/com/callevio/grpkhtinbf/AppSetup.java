package com.callevio.grpkhtinbf;

/**
 * One-time setup run at start, between the AppController and AppRegistry singletons.
 */
public final class AppSetup {

	private static boolean initialized;

	private AppSetup() {
	}

	public static synchronized void init() {
		if (initialized) {
			return;
		}
		initialized = true;
	}
}
