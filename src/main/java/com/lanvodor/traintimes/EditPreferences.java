package com.lanvodor.traintimes;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; it writes the default shared preferences that AppData reads.
 */
public class EditPreferences extends PreferenceActivity {

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
