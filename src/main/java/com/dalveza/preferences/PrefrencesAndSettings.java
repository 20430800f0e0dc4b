package com.dalveza.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalveza.activity.R;

/**
 * The settings screen. Each change is written to the default shared preferences, where
 * MainActivity picks it up at once.
 */
public class PrefrencesAndSettings extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
