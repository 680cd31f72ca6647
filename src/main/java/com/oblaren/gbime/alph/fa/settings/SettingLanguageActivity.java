/*
 * Shows the input languages as a preference list: languages saved in Settings appear as checked
 * boxes, other languages known to InputMethodConfigLoader as unchecked boxes, and leftover
 * resource entries as clickable items for adding a language. refreshLanguages builds the list,
 * onPause writes the checked boxes back through saveLanguages and Settings.writeBack, and a
 * package-broadcast receiver lives from onCreate to onDestroy. The loader and Settings must be set
 * up before the first refresh.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;

import com.oblaren.gbime.alph.InputMethodConfigLoader;
import com.oblaren.gbime.alph.alphabet.AlphabetInfo;
import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.fa.log.Logger;

import java.util.ArrayList;

/**
 * The activity of the input language settings.
 */
public final class SettingLanguageActivity extends PreferenceActivity {

	/**
	 * Resource entries of the form label_iso; matchLanguageLabel blanks an entry in place once it
	 * is shown as a checkbox, so the array is reloaded on every refresh.
	 */
	private String[] languageEntries;
	private PreferenceScreen preferenceScreen;
	/**
	 * Saved languages as read at the latest refresh; stays null until the first refresh, which
	 * isInstalled treats as nothing installed.
	 */
	String[] installedLanguages;

	Preference.OnPreferenceClickListener preferenceClickListener = new PreferenceClickListener(this);
	private PackageChangeReceiver packageReceiver = null;

	private CheckBoxPreference createPreference(String key, String title) {

		CheckBoxPreference preference = new CheckBoxPreference(SettingLanguageActivity.this);
		preference.setKey(key);
		preference.setTitle(title);
		preference.setSummaryOn(R.string.SL_SUMMARY_ON);
		preference.setSummaryOff(R.string.SL_SUMMARY_OFF);

		return preference;
	}

	void refreshLanguages() {
		preferenceScreen.removeAll();

		// Reloaded because the previous refresh blanked the entries it matched.
		languageEntries = getResources().getStringArray(R.array.labels_languages_name);

		InputMethodConfigLoader.reinitialize();

		String[] languagesArray = Settings.getLanguagesArray();
		installedLanguages = Settings.getLanguagesArray();

		for (String language : languagesArray) {
			String languageName = matchLanguageLabel(language);
			// An empty label means no entry matched or the loader lacks the language, so that
			// saved language gets no row.
			if (!"".equals(languageName)) {
				CheckBoxPreference preference = createPreference(language, languageName);
				preferenceScreen.addPreference(preference);
				preference.setChecked(true);
			}
		}
		for (AlphabetInfo info : (ArrayList<AlphabetInfo>) InputMethodConfigLoader.getLanguages()) {
			String isoName = info.getIsoName();
			System.out.println("iso name: " + isoName);
			if (!isInstalled(isoName)) {
				// Called only to blank the matching entry so the same language is not offered
				// again as an add item; the title comes from the AlphabetInfo display name
				// instead.
				matchLanguageLabel(isoName);
				CheckBoxPreference preference = createPreference(info.getIsoName(), info.getDisplayName());
				preferenceScreen.addPreference(preference);
				preference.setChecked(false);
			}
		}

		Logger.logInfo("SettingsActivity", "getLanguageInfoList count: " + preferenceScreen.getPreferenceCount());

		for (String languageName : languageEntries) {
			int index = languageName.indexOf("_");
			// Blanked entries give -1 and are skipped; an entry Name_xx gives key xx and title
			// Name.
			if (index > 0) {
				Preference preference = new Preference(this);
				preference.setKey(languageName.substring(index + 1));
				preference.setTitle(languageName.substring(0, index));
				preference.setOnPreferenceClickListener(preferenceClickListener);
				preference.setSummary(R.string.SL_SUMMARY_ADD_LANGUAGE);
				preferenceScreen.addPreference(preference);
			}
		}

		Logger.logInfo("SettingsActivity", "LanguagesPref count: " + preferenceScreen.getPreferenceCount());

	}

	private String matchLanguageLabel(String isoName) {
		String ret = "";
		for (int i = 0, len = languageEntries.length; i < len; i++) {
			int index = languageEntries[i].indexOf("_");
			// Compares case-insensitively with the text after the first underscore, and only when
			// the loader has the language; the first matching entry wins.
			if (InputMethodConfigLoader.hasLanguage(isoName) && isoName.equalsIgnoreCase(languageEntries[i].substring(index + 1))) {
				ret = languageEntries[i].substring(0, index);
				languageEntries[i] = "";
				break;
			}
		}
		return ret;
	}

	private void saveLanguages() {
		StringBuilder builder = new StringBuilder();
		ArrayList<AlphabetInfo> languages = InputMethodConfigLoader.getLanguages();
		int count = languages.size();
		for (int i = 0; i < count; ++i) {
			String isoName = languages.get(i).getIsoName();
			// Languages without a preference in the list are left out of the saved string.
			Preference preference = preferenceScreen.findPreference(isoName);
			if (preference != null && ((CheckBoxPreference) preference).isChecked()) {
				// The default language is moved to the front, e.g. loader order en, fa, ar with
				// default fa and all checked gives "fa,en,ar," with a trailing comma.
				if (isoName.equalsIgnoreCase(Settings.getDefaultIsoName())) {
					builder.insert(0, isoName + ",");
				} else {
					builder.append(isoName + ",");
				}
			}
		}
		Logger.logInfo("SettingsActivity", "languages: " + builder);
		Settings.setLanguages(builder.toString());
	}

	/**
	 * check if it is the installed language
	 * 
	 * @param language
	 * @return true: installed false: not installed
	 */
	public boolean isInstalled(String language) {
		boolean ret = false;

		if (installedLanguages != null) {
			// Case-insensitive match against the list taken at the latest refresh.
			for (String lan : installedLanguages) {
				if (lan.equalsIgnoreCase(language))
					return true;
			}
		} else {
			return ret;
		}

		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both must be initialized before refreshLanguages, which reads the loader and Settings.
		InputMethodConfigLoader.initialize(getApplicationContext());
		Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext());

		// Load the form from XML
		addPreferencesFromResource(R.xml.settings);

		// Get the custom preference
		preferenceScreen = (PreferenceScreen) getPreferenceScreen().findPreference(getString(R.string.app_select_languages_key));

		// Runs only after preferenceScreen has been looked up, since it clears and fills that
		// screen.
		refreshLanguages();

		packageReceiver = new PackageChangeReceiver(this);
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry package: data URIs, so the filter needs this scheme to match
		// them.
		packageFilter.addDataScheme("package");
		registerReceiver(packageReceiver, packageFilter);
		
	}

	@Override
	protected void onDestroy() {
		Settings.releaseInstance();
		if (packageReceiver != null) {
			unregisterReceiver(packageReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The new list goes into Settings before writeBack runs, so the write includes it.
		saveLanguages();
		Settings.writeBack();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
}
