/*
 * Dialog preference for key sound. A checkbox chooses the system sound, and a 0 to 4 seek bar sets
 * the level, playing a preview click as it moves. The level and the system flag start from
 * Settings; they are written to Settings and reported to the change listener only when the dialog
 * closes positively.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

public class SoundDialogPreference extends DialogPreference
  implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener
{
  private AudioManager audioManager;
  private CheckBox systemSoundCheckBox;
  private SeekBar soundSeekBar;
  private Boolean systemSound = Settings.isSoundSystem();
  private int soundLevel = Settings.getKeySoundNotCheck();

  public SoundDialogPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public int getValue()
  {
    return this.soundLevel;
  }

  public boolean isSystemSound()
  {
    return this.systemSound;
  }

  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    this.systemSound = isChecked;
    if (this.systemSound)
    {
      this.soundSeekBar.setEnabled(false);
      return;
    }
    this.soundSeekBar.setEnabled(true);
  }

  protected void onDialogClosed(boolean positiveResult)
  {
    if (positiveResult)
    {
      Settings.setSoundSystem(isSystemSound());
      Settings.setKeySound(this.soundLevel);
      // The change listener must be set, as SettingsGeneralActivity does; the seek bar's progress
      // is passed, boxed, as the new value.
      getOnPreferenceChangeListener().onPreferenceChange(this, this.soundSeekBar.getProgress());
      return;
    }
    // Cancel restores the level and the system-sound choice from Settings.
    this.soundLevel = Settings.getKeySoundNotCheck();
    this.systemSound = Settings.isSoundSystem();
  }

  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    this.soundLevel = progress;
    // Preview volume is level/4, minus 0.1 above zero: level 2 gives 0.4, level 4 gives 0.9, and
    // level 0 stays 0.
    float level = this.soundLevel / 4.0F;
    float volume = this.soundLevel != 0 ? (float)(level - 0.1D) : level;
    if (this.audioManager == null)
      this.audioManager = ((AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE));
    // No preview plays while system sound is chosen.
    if (!this.systemSound)
      this.audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, volume);
  }

  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  public void onStopTrackingTouch(SeekBar seekBar)
  {
  }

  protected void showDialog(Bundle state)
  {
    super.showDialog(state);
    Dialog dialog = getDialog();
    this.soundSeekBar = ((SeekBar)dialog.findViewById(2131558524));
    this.systemSoundCheckBox = ((CheckBox)dialog.findViewById(2131558525));
    // The state is set before the listener is attached, so restoring it does not call
    // onCheckedChanged; the bar's enabled state is set explicitly below.
    this.systemSoundCheckBox.setChecked(this.systemSound);
    this.systemSoundCheckBox.setOnCheckedChangeListener(this);
    // Max is set before progress so that the stored level falls within 0 to 4.
    this.soundSeekBar.setMax(4);
    this.soundSeekBar.setOnSeekBarChangeListener(this);
    this.soundSeekBar.setProgress(this.soundLevel);
    if (this.systemSound)
    {
      this.soundSeekBar.setEnabled(false);
      return;
    }
    this.soundSeekBar.setEnabled(true);
  }
}
