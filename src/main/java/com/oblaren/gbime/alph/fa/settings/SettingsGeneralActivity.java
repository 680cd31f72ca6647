/*
 * Edits general keyboard preferences: key sound, vibration strength, key preview, long-press time,
 * keyboard height offset and skin. onResume copies Settings into the widgets; savePreferences
 * copies them back on each change and on pause, and onPause then writes Settings out and refreshes
 * prediction in a running keyboard. Sound is saved by SoundDialogPreference, and vibration in
 * onPreferenceChange. A queued handler message redraws the summaries.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.oblaren.gbime.alph.GBIme;
import com.oblaren.gbime.alph.InputMethodConfigLoader;
import com.oblaren.gbime.alph.KeyboardSwitcher;
import com.oblaren.gbime.alph.SoundFeedback;
import com.oblaren.gbime.alph.UsageTracker;
import com.oblaren.gbime.alph.alphabet.Alphabet26Layout;
import com.oblaren.gbime.alph.alphabet.NineKeyLayout;
import com.oblaren.gbime.alph.skin.SkinManager;

public class SettingsGeneralActivity extends PreferenceActivity implements OnPreferenceChangeListener,OnPreferenceClickListener {
	/**
	 * Static, so a skin change noted in onPreferenceChange survives until some onPause shows a
	 * toast, calls SkinManager.sendUpdate and clears it.
	 */
	public static Boolean mIsSkinPreferenceChange = false;
	
	SoundDialogPreference   soundPref;
	SeekBarPreference       vibratePref;
	private CheckBoxPreference keyPreviewPref;
	SeekBarPreference       longPressPref;
	SeekBarPreference       scaleHeightPref;
	ListPreference          skinPref;
	
	/**
	 * Rebuilds every summary from the current widget values. Because the message is handled after
	 * the current callback returns, a change accepted by onPreferenceChange is already applied
	 * when the summaries are read.
	 */
	private Handler  handler = new Handler()
	  {
		  @Override
		  public void handleMessage(Message msg)
		  {
			  int value = 0;
			  if (soundPref.isSystemSound())
			  {
				  soundPref.setSummary(2131165363);
			  }
			  else {
				  value = soundPref.getValue();
				  soundPref.setSummary(""+value);
			  }
			  
			  value = vibratePref.getValue();
			  vibratePref.setSummary(""+value);
			  
			  value = longPressPref.getValue();
			  longPressPref.setSummary(value + "ms");
			  
			  value = scaleHeightPref.getValue();
			  scaleHeightPref.setSummary(""+value);
			  
			  skinPref.setSummary(skinPref.getEntry());
		  }
	  };
	
	/**
	 * Load settings
	 */
	private void loadPreferences() {
		// Sound is absent here because SoundDialogPreference reads its own state from Settings.
		vibratePref.setValue(Settings.getVibrateNotCheck());
		keyPreviewPref.setChecked(Settings.isShowKeyPreview());
		longPressPref.setValue(Settings.getKeyLongPressTime());
		scaleHeightPref.setValue(Settings.getKeyboardSacleHeight());
		skinPref.setValue(Settings.getSkinType());
	}

	/**
	 * Collects the widgets that have no save path of their own; onPause calls it again so the
	 * final values reach Settings before writeBack.
	 */
	private void savePreferences() {
		Settings.setShowKeyPreview(keyPreviewPref.isChecked());
		
		Settings.setKeyLongPressTime(longPressPref.getValue());
		
		Settings.setKeyboardSacleHeight(scaleHeightPref.getValue());
		
		Settings.setSkinType(skinPref.getValue());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken here and released in onDestroy; SoundDialogPreference reads Settings when inflated.
		InputMethodConfigLoader.initialize(getApplicationContext());
		Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext());
		
		addPreferencesFromResource(2131034160);
		
		soundPref = (SoundDialogPreference) findPreference(getString(2131165287));
		vibratePref     = (SeekBarPreference) findPreference(getString(2131165289));
		keyPreviewPref  = (CheckBoxPreference)findPreference("show_keypreview");
		longPressPref   = (SeekBarPreference) findPreference("keyboard_long_press");
		scaleHeightPref = (SeekBarPreference) findPreference("keyboard_scale_height");
		skinPref     = (ListPreference) findPreference(getString(2131165300));

		if (skinPref == null) {
			// A detached list keeps the later setEntries, listener and summary calls from failing
			// when the skin entry is absent; nothing displays it.
			skinPref = new ListPreference(this);
		}
		
		soundPref.setOnPreferenceChangeListener(this);
		
		// Vibration strength runs from 0 to 4, and VibrateChangeListener turns a level into a buzz
		// of level times 15 ms.
		vibratePref.setMinValue(0);
		vibratePref.setMaxValue(4);
		vibratePref.setOnSeekBarChangeListener(new VibrateChangeListener());
		vibratePref.setOnPreferenceChangeListener(this);
		
		longPressPref.setMinValue(100);
		longPressPref.setMaxValue(600);
		longPressPref.setOnPreferenceChangeListener(this);
		
		// The integer steps run left to right: a 1920-pixel-tall screen gives 1920*12 = 23040,
		// /100 = 230, /4 = 57, /4 = 14, so the offset range is -14 to 14.
		int maxValueOfBackgroundHeight 
			= (getResources().getDisplayMetrics().heightPixels * 12/100) /4/4;
		scaleHeightPref.setMinValue(-maxValueOfBackgroundHeight);
		scaleHeightPref.setMaxValue(maxValueOfBackgroundHeight);
		scaleHeightPref.setOnPreferenceChangeListener(this);
		
		SkinManager.init(this);
		SkinManager.scanSkins();
		skinPref.setEntries(SkinManager.getSkinNames());
		skinPref.setEntryValues(SkinManager.getSkinValues());
		
		soundPref.setOnPreferenceClickListener(this);
		skinPref.setOnPreferenceChangeListener(this);

		handler.sendMessage(handler.obtainMessage());
	}

	@Override
	protected void onDestroy()
	{
	  Settings.releaseInstance();
	  super.onDestroy();
	}

	@Override
	protected void onPause()
	{
	  super.onPause();
	  // savePreferences must come before writeBack so that the widget values are included in what
	  // is written.
	  savePreferences();
	  Settings.writeBack();
	  
	  // Prediction is refreshed only when a keyboard view exists and the current input method is
	  // one of the two layouts.
	  if(GBIme.getInstance() != null && GBIme.getInstance().getKeyboardView() != null) {
		  
		  if(KeyboardSwitcher.getCurrentInputMethodInstance() instanceof Alphabet26Layout
			|| KeyboardSwitcher.getCurrentInputMethodInstance() instanceof NineKeyLayout) {
			    KeyboardSwitcher.refreshPrediction();
		  }
	  }
	  
	  if (mIsSkinPreferenceChange) {
		  Toast.makeText(getApplicationContext(), 2131165304, Toast.LENGTH_LONG).show();
		  mIsSkinPreferenceChange = false;
		  SkinManager.sendUpdate();
	  }
	}

	public boolean onPreferenceChange(Preference pref, Object newValue) {	
		savePreferences();
		
		// The flag is raised only when the chosen skin differs from the one in Settings; picking
		// the same skin again leaves it false.
		if(pref == skinPref && Settings.getSkinType().compareTo((String)newValue) != 0) {
			mIsSkinPreferenceChange = true;
		} else if(pref == vibratePref) {
			// Moving the vibration slider also turns vibration on, even at level 0.
			Settings.setEnableVibrate(true);
			Settings.setVibrate(vibratePref.getValue());
		}
		
		handler.sendMessage(handler.obtainMessage());
		return true;
	}
	
	public boolean onPreferenceClick(Preference preference) {
		boolean ret = false;
		if (preference == soundPref) {
			// Warns only when a nonzero level is set and the device is in silent mode. ret stays
			// false, so the click goes on to open the dialog.
			if((soundPref.getValue()>0) && SoundFeedback.getInstance(SettingsGeneralActivity.this).isSilentMode()) {
				Toast.makeText(this,
						2131165320,
						Toast.LENGTH_SHORT).show();
			}
		}
		return ret;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadPreferences();
		UsageTracker.recordEvent("enter_setting_activity");
	}
	
	class VibrateChangeListener implements OnSeekBarChangeListener {
		Vibrator vibrator = null;
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (vibrator == null) {
				vibrator = (Vibrator)SettingsGeneralActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
			}
			// For example, progress 3 vibrates for 45 ms, and progress 0 passes 0.
			vibrator.vibrate(progress * 15);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

}
