/*
 * Preference fragment whose onCreatePreferences is final and empty, so subclasses cannot load
 * preferences there.
 */
package com.callevio.grpkhtinbf;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}


}
