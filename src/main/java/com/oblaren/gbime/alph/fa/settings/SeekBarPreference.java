/*
 * Dialog preference that picks an integer in a range with a seek bar. The value is stored as an
 * offset from the minimum because the bar always starts at 0. With min 10 and max 50, setValue(30)
 * stores 20, the bar runs from 0 to 40 at position 20, and getValue returns 30. setMinValue must
 * be called before setValue, which subtracts the current minimum.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.oblaren.gbime.alph.R;

public class SeekBarPreference extends DialogPreference {
	private SeekBar seekBar;
	private int minValue = 0;
	private int maxValue = 0;
	private int value = 0;
	private SeekBar.OnSeekBarChangeListener changeListener;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getMinValue() {
		return minValue;
	}

	public int getValue() {
		return minValue + value;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		// The bar is rebuilt from the current range every time the dialog opens, so range changes
		// take effect on the next open.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(value);
		seekBar.setOnSeekBarChangeListener(changeListener);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Only a positive close stores the bar's position and reports the new value to the change
		// listener; a cancelled dialog keeps the old value.
		if (positiveResult) {
			value = seekBar.getProgress();
			getOnPreferenceChangeListener()
					.onPreferenceChange(this, getValue());
		}
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
		this.changeListener = l;
	}

	public void setValue(int value) {
		this.value = value - minValue;
	}
}
