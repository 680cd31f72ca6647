/*
 * Shows the main settings screen and, on creation, readies the language loader, usage tracking,
 * Settings and, when needed, the input engine; onDestroy releases the Settings hold taken in
 * onCreate.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.UsageTracker;
import com.oblaren.gbime.alph.InputMethodConfigLoader;
import com.oblaren.gbime.engine.InputEngine;

public class SettingsActivity extends PreferenceActivity  {
	private static String TAG = "SettingsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_pref);

		InputMethodConfigLoader.initialize(getApplicationContext());
		UsageTracker.init(getApplicationContext());
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Must be matched by the releaseInstance in onDestroy, or the holder count never returns
		// to zero and later getInstance calls do not reload from preferences.
		Settings.getInstance(sp,getApplicationContext());
		// 引擎未就绪时，用默认语言初始化引擎，结果不做处理
		if (!InputEngine.isEngineReady()) {
			Resources res=getResources();
			InputEngine.initEngine(res,res.getInteger(R.integer.init_lang_id), 6);
		}
	}

	@Override
	protected void onDestroy() {
		Settings.releaseInstance();
		super.onDestroy();
	}
}
