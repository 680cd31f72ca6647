package com.oblaren.gbime.alph.fa.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.oblaren.gbime.alph.R;

/**
 * The whole screen comes from R.xml.settings_pref, the top settings screen.
 */
public class SettingActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_pref);
	}
}
