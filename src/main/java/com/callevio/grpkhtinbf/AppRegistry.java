package com.callevio.grpkhtinbf;

/**
 * App-wide registry, created once when its holder is first read.
 */
public final class AppRegistry {

	private AppRegistry() {
	}

	public static final class Holder {
		public static final AppRegistry INSTANCE = new AppRegistry();
	}
}
