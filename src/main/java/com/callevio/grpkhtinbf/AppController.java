package com.callevio.grpkhtinbf;

/**
 * App-wide controller, created once when its holder is first read.
 */
public final class AppController {

	private AppController() {
	}

	public static final class Holder {
		public static final AppController INSTANCE = new AppController();
	}
}
