package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for an obfuscated support-library class that can't be had: it shows and hides a menu
 * item's action view (the refresh spinner) through the real {@link MenuItemCompat}.
 */
public class g {

	/** Shows the item's action view. */
	public static boolean b(MenuItem item) {
		return MenuItemCompat.expandActionView(item);
	}

	/** Hides the item's action view. */
	public static boolean a(MenuItem item) {
		return MenuItemCompat.collapseActionView(item);
	}
}
