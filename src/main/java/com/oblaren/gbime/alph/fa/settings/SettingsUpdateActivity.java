/*
 * Edits the update cycle and offers an update-now action. onResume fills the cycle list from
 * Settings, and onPause saves it back as an integer before writeBack. A queued handler message
 * sets the list's summary, sent once at creation and again after each change.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.oblaren.gbime.alph.InputMethodConfigLoader;
import com.oblaren.gbime.alph.UsageTracker;

public class SettingsUpdateActivity extends PreferenceActivity implements OnPreferenceChangeListener,OnPreferenceClickListener
{
  public ListPreference mUpdateCyclePref;
  public Preference mUpdateNowPref;
  private Handler handler = new Handler()
  {
    public void handleMessage(Message message)
    {
      // getEntry is null when the stored value matches none of the list's entry values.
      mUpdateCyclePref.setSummary(mUpdateCyclePref.getEntry());
    }
  };

  private void loadCycle()
  {
    this.mUpdateCyclePref.setValue(String.valueOf(Settings.getUpdateCycle()));
  }

  private void saveCycle()
  {
    // Entry values must be decimal integer strings; for example, "7" stores 7, and anything else
    // makes parseInt throw.
    Settings.setUpdateCycle(Integer.parseInt(this.mUpdateCyclePref.getValue()));
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    InputMethodConfigLoader.initialize(getApplicationContext());
    Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext());
    addPreferencesFromResource(2131034163);
    mUpdateNowPref = findPreference("update_now");
    mUpdateCyclePref = (ListPreference)findPreference("update_cycle");
    mUpdateNowPref.setOnPreferenceClickListener(this);
    mUpdateCyclePref.setOnPreferenceChangeListener(this);
    this.handler.sendMessage(this.handler.obtainMessage());
  }

  protected void onDestroy()
  {
    Settings.releaseInstance();
    super.onDestroy();
  }

  protected void onPause()
  {
    super.onPause();
    saveCycle();
    Settings.writeBack();
  }

  protected void onResume()
  {
    super.onResume();
    loadCycle();
    UsageTracker.recordEvent("enter_setting_activity");
  }

  public boolean onPreferenceChange(Preference preference, Object newValue)
  {
    // Queued so that the summary is read after this method returns and the list has stored the new
    // value.
    this.handler.sendMessage(this.handler.obtainMessage());
    return true;
  }

  public boolean onPreferenceClick(Preference preference)
  {
    if (preference == mUpdateNowPref)
    {
      UpdateChecker updateChecker = new UpdateChecker(this);
      updateChecker.showUpdateProgress();
    }
    // Returning false leaves the default click handling in place after the checker starts.
    return false;
  }
}
