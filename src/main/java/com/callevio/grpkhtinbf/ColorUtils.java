package com.callevio.grpkhtinbf;

import android.content.Context;

/**
 * The theme's colour: its resource id and its name.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	/** The resource id of the theme's primary colour, or 0 when it is not a resource. */
	public static int getDefaultColorId(Context context) {
		return ThemeUtils.getAttrResourceId(context, R.attr.colorPrimary);
	}

	/** The name of a colour resource, or "" for none. */
	public static String getName(Context context, int colorId) {
		return colorId != 0 ? context.getResources().getResourceEntryName(colorId) : "";
	}
}
