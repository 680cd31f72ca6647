/*
 * Lets the user choose which languages are enabled and whether candidates run right to left.
 * onCreate adds one checkbox per language known to InputMethodConfigLoader, keyed by ISO name, to
 * a nested screen. onResume ticks each box from Settings; onPause rebuilds the enabled-language
 * string, writes Settings and refreshes prediction in a running keyboard.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.oblaren.gbime.alph.GBIme;
import com.oblaren.gbime.alph.KeyboardSwitcher;
import com.oblaren.gbime.alph.InputMethodConfigLoader;
import com.oblaren.gbime.alph.alphabet.Alphabet26Layout;
import com.oblaren.gbime.alph.alphabet.AlphabetInfo;
import com.oblaren.gbime.alph.alphabet.NineKeyLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class SettingsLanguageLayoutActivity extends PreferenceActivity
{
  private static String TAG = "SettingsLanguageLayoutActivity";
  private CheckBoxPreference rightToLeftPref;
  private PreferenceScreen languagesScreen;

  private void loadLanguages()
  {
    this.rightToLeftPref.setChecked(Settings.isCandidatesR2LAr());
    // Every child of the nested screen is cast to CheckBoxPreference, so the screen may hold only
    // checkboxes.
    int count = this.languagesScreen.getPreferenceCount();
    for (int i = 0; ; i++)
    {
      if (i >= count)
        return;
      CheckBoxPreference languagePref = (CheckBoxPreference)this.languagesScreen.getPreference(i);
      // The lookup uses the box key, which is the ISO name set in onCreate.
      languagePref.setChecked(Settings.isLanguageEnabled(languagePref.getKey()));
    }
  }

  private void saveLanguages()
  {
    Settings.setCandidatesR2LAr(this.rightToLeftPref.isChecked());
    StringBuilder builder = new StringBuilder();
    // For example, boxes en (checked), fa (checked) and de (unchecked), in that order, give the
    // string "en,fa,".
    int count = this.languagesScreen.getPreferenceCount();
    for (int i = 0; ; i++)
    {
      if (i >= count)
      {
        // With no box checked, the stored string is empty.
        Settings.setLanguages(builder.toString());
        return;
      }
      CheckBoxPreference languagePref = (CheckBoxPreference)this.languagesScreen.getPreference(i);
      String key = languagePref.getKey();
      // enabled language keys are stored as a comma-terminated list
      builder.append(languagePref.isChecked() ? key + "," : "");
    }
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    InputMethodConfigLoader.initialize(getApplicationContext());
    Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext());
    addPreferencesFromResource(2131034162);
    this.rightToLeftPref = ((CheckBoxPreference)findPreference("candiates_right"));
    this.languagesScreen = ((PreferenceScreen)findPreference(getString(2131165311)));
    // When the loader has no language list, the screen keeps only what its XML declares.
    ArrayList languages = InputMethodConfigLoader.getLanguages();
    if (languages == null)
      return;
    Iterator iterator = languages.iterator();
    while (true)
    {
      if (!iterator.hasNext())
        return;
      AlphabetInfo alphabetInfo = (AlphabetInfo)iterator.next();
      CheckBoxPreference languagePref = new CheckBoxPreference(this);
      // The key ties the box to Settings.isLanguageEnabled and to the saved string.
      languagePref.setKey(alphabetInfo.getIsoName());
      languagePref.setTitle(alphabetInfo.getDisplayName());
      this.languagesScreen.addPreference(languagePref);
    }
  }

  protected void onDestroy()
  {
    Settings.releaseInstance();
    super.onDestroy();
  }

  protected void onPause()
  {
    super.onPause();
    saveLanguages();
    Settings.writeBack();
    // Each of the two layout checks calls refreshPrediction. No other input method is refreshed,
    // and nothing happens without a running keyboard view.
    if (GBIme.getInstance() == null)
      return;
    if (GBIme.getInstance().getKeyboardView() == null)
      return;
    if (KeyboardSwitcher.getCurrentInputMethodInstance() instanceof Alphabet26Layout)
    {
		KeyboardSwitcher.refreshPrediction();
    	return;
    }else if(KeyboardSwitcher.getCurrentInputMethodInstance() instanceof NineKeyLayout) {
    	KeyboardSwitcher.refreshPrediction();
    }
  }

  protected void onResume()
  {
    super.onResume();
    loadLanguages();
  }
}
