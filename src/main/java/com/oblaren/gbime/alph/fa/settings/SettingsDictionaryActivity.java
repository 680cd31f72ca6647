/*
 * Shows the dictionary import screen with three import preferences looked up by key: user
 * dictionary, contacts and SMS. onCreate sets up the config loader, Settings and, if needed, the
 * input engine before inflating the screen, and onDestroy releases Settings. Every pause cancels
 * all three imports.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.oblaren.gbime.alph.InputMethodConfigLoader;
import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.UsageTracker;
import com.oblaren.gbime.engine.InputEngine;

public class SettingsDictionaryActivity extends PreferenceActivity {

	private ImportUserDictPreference userDictPref;
	private ImportUserDictPreference contactPref;
	private ImportUserDictPreference smsPref;

	private void refreshState() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InputMethodConfigLoader.initialize(getApplicationContext());
		// Paired with releaseInstance in onDestroy.
		Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext());
		// The import writes through the engine: start it with the default language, as the top screen does.
		if (!InputEngine.isEngineReady())
			InputEngine.initEngine(getResources(), getResources().getInteger(R.integer.init_lang_id), 6);
		addPreferencesFromResource(2131034159);

		// Each key must be an ImportUserDictPreference in the inflated XML, since onPause calls
		// cancel on all three fields without a null check.
		userDictPref = (ImportUserDictPreference)findPreference("import_udb_userdict");
		contactPref  = (ImportUserDictPreference)findPreference("import_udb_contact");
		smsPref      = (ImportUserDictPreference)findPreference("import_udb_sms");
	}

	@Override
	protected void onDestroy() {
		Settings.releaseInstance();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		userDictPref.cancel();
		contactPref.cancel();
		smsPref.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshState();
		UsageTracker.recordEvent("enter_setting_activity");
	}
}
