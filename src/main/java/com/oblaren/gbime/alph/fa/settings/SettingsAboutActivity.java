/*
 * Shows the about screen: onCreate readies the language loader and Settings, loads the about
 * preferences, and posts a message whose handler fills the version entry's summary. Clicking the
 * version entry opens a dialog with the version text, and onDestroy releases the Settings hold
 * taken in onCreate.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.oblaren.gbime.alph.InputMethodConfigLoader;
import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.UsageTracker;

public class SettingsAboutActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {

	/**
	 * Created on the main thread with that thread's looper, so the summary is set after onCreate
	 * returns; every message has the same effect.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
					versionScreen.setSummary(getVersionText(R.string.settings_no_update));
		}
	};

	private PreferenceScreen aboutScreen;
	PreferenceScreen versionScreen;
	String versionName = null;
	
	/**
	 * Reads the version name once and caches it, then substitutes it for each "{version}" in the
	 * given string resource.
	 */
	final String getVersionText(int resId) {
		try {
			if (versionName == null) {
				versionName = getPackageManager()
					.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS)
						.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionText = getResources().getString(resId);
		return versionText.replace("{version}", versionName);
	}

	private void refreshState() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InputMethodConfigLoader.initialize(getApplicationContext());
		Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext());
		addPreferencesFromResource(R.xml.settings_about);

		// The preference keys come from string resources and must match the keys used in
		// settings_about.
		aboutScreen = (PreferenceScreen) findPreference(getString(R.string.settings_about_title));
		versionScreen = (PreferenceScreen) findPreference(getString(R.string.settings_about_version));
		versionScreen.setOnPreferenceClickListener(this);
		
		aboutScreen.setOnPreferenceClickListener(this);
		// 刷新版本说明
		handler.sendMessage(handler.obtainMessage());
	}

	@Override
	protected void onDestroy() {
		
		Settings.releaseInstance();
		super.onDestroy();
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		handler.sendMessage(handler.obtainMessage());
		return true;
	}

	/**
	 * Returning false lets the framework still run each preference's own click handling.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {

		if (preference == versionScreen) {
			new AlertDialog.Builder(this).setIcon(R.drawable.ic_logo_small)
				.setTitle(R.string.settings_about_version_dialog_title)
				.setMessage(getVersionText(R.string.settings_about_msg))
				.setPositiveButton(R.string.settings_button_ok,
						new OnClick()).create().show();
		}

		return false;
	}

	/**
	 * The OK button needs no work, since the dialog closes itself when a button is pressed.
	 */
	private class OnClick implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshState();
		// Records an event on every resume, not only on first entry.
		UsageTracker.recordEvent("enter_setting_activity");
	}

}
