package com.callevio.grpkhtinbf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the current theme and derived from one another.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour a theme attribute holds, or 0 when the theme has none. */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
	}

	/** The resource (such as a theme) a theme attribute points at, or 0 when it points at none. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The background colour of the given theme (white when it sets none). */
	public static int getThemeBackgroundColor(Context context, int themeId) {
		TypedArray a = context.obtainStyledAttributes(themeId, new int[] { android.R.attr.colorBackground });
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	/** Black on a light colour, white on a dark one. */
	public static int getContrastColor(int color) {
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/** The colour halfway between the background and the active colour. */
	public static int getDimmedColor(int background, int active) {
		return Color.rgb((Color.red(background) + Color.red(active)) / 2,
				(Color.green(background) + Color.green(active)) / 2,
				(Color.blue(background) + Color.blue(active)) / 2);
	}
}
