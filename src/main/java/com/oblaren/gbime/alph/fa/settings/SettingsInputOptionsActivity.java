/*
 * Edits the input option checkboxes: prediction, English auto-space, double space, auto-correction
 * and association. Settings is taken in onCreate and released in onDestroy. onResume copies
 * Settings into the boxes, and onPause copies the boxes back and writes Settings out, so changes
 * are saved only when the screen pauses.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.oblaren.gbime.alph.InputMethodConfigLoader;
import com.oblaren.gbime.alph.UsageTracker;

public class SettingsInputOptionsActivity extends PreferenceActivity
{
  private static String TAG = "SettingsInputOptionsActivity";
  private CheckBoxPreference associatePref;
  private CheckBoxPreference autoCorrectPref;
  private CheckBoxPreference doubleSpacePref;
  private CheckBoxPreference engAutoSpacePref;
  private CheckBoxPreference predictionPref;

  private void loadPreferences()
  {
    this.predictionPref.setChecked(Settings.isPrediction());
    this.engAutoSpacePref.setChecked(Settings.getEngAutoSpace());
    this.doubleSpacePref.setChecked(Settings.isDoubleSpace());
    this.autoCorrectPref.setChecked(Settings.isAutoCorrection());
    this.associatePref.setChecked(Settings.isAssociate());
  }

  /**
   * Mirror of loadPreferences: each box written here is read there, so a box that is never touched
   * keeps its stored value.
   */
  private void savePreferences()
  {
    Settings.setPrediction(this.predictionPref.isChecked());
    Settings.setEngAutoSpace(this.engAutoSpacePref.isChecked());
    Settings.setDoubleSpace(this.doubleSpacePref.isChecked());
    Settings.setAutoCorrection(this.autoCorrectPref.isChecked());
    Settings.setAssociate(this.associatePref.isChecked());
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    InputMethodConfigLoader.initialize(getApplicationContext());
    Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext());
    addPreferencesFromResource(2131034161);
    PreferenceScreen preferenceScreen = getPreferenceScreen();
    this.predictionPref = ((CheckBoxPreference)preferenceScreen.findPreference("prediction"));
    // Two keys come from string resources; the other three are literals and must exist in the XML,
    // because they get no fallback.
    this.engAutoSpacePref = ((CheckBoxPreference)preferenceScreen.findPreference(getString(2131165291)));
    this.doubleSpacePref = ((CheckBoxPreference)preferenceScreen.findPreference("double_space"));
    this.autoCorrectPref = ((CheckBoxPreference)preferenceScreen.findPreference(getString(2131165293)));
    this.associatePref = ((CheckBoxPreference)preferenceScreen.findPreference("associate"));
    // A detached box stands in when a key is absent. loadPreferences sets it from Settings and
    // savePreferences writes that same value back, so the stored setting is kept unchanged.
    if (this.engAutoSpacePref == null)
      this.engAutoSpacePref = new CheckBoxPreference(this);
    if (this.autoCorrectPref == null)
      this.autoCorrectPref = new CheckBoxPreference(this);
  }

  protected void onDestroy()
  {
    Settings.releaseInstance();
    super.onDestroy();
  }

  protected void onPause()
  {
    super.onPause();
    // Saving runs before writeBack so that the box states are included in what is written.
    savePreferences();
    Settings.writeBack();
  }

  protected void onResume()
  {
    super.onResume();
    loadPreferences();
    UsageTracker.recordEvent("enter_setting_activity");
  }
}
