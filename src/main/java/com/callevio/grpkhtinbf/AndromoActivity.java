package com.callevio.grpkhtinbf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass's layout, the toolbar and its title, and up-navigation to
 * the parent screen named in getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen can navigate up to its parent.
	 */
	public static class NavigationHelper {

		/**
		 * In the "material" style the toolbar's up arrow leads to the first parent screen that the
		 * app holds.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			return "material".equals(style) && activity.getParentClass() != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	/**
	 * Once the screen is built, the toolbar colours are handed to the subclass: the theme's primary
	 * colour as background, and white for a title colour taken from the toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int backgroundColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(backgroundColor);
		}
		onToolbarSwatchReady(backgroundColor, Color.WHITE);
	}

	/**
	 * Up goes back from a detail screen, else to the parent screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = getParentClass();
			if (!isDetailActivity() && parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private Class<?> getParentClass() {
		for (String name : getParentClassNamesArray()) {
			try {
				if (!name.equals(getClass().getName())) {
					return Class.forName(name);
				}
			} catch (ClassNotFoundException e) {
				// not part of this app: try the next one
			}
		}
		return null;
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
	}

	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract void setContentView();
}
