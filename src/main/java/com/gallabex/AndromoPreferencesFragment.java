package com.gallabex;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Empty override, so the fragment adds nothing in a().
	 */
	@Override
	public final void a() {
	}
}
