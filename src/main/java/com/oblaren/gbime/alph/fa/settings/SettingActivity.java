package com.oblaren.gbime.alph.fa.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.oblaren.gbime.alph.R;

/**
 * The whole screen comes from R.xml.pref.
 */
public class SettingActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
	}
}
