/*
 * Settings screen built from the preferences XML through PreferenceActivity, which keeps values in
 * default shared preferences.
 */
package com.talvavik.dressup2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity {
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
