package com.oblaren.gbime.alph;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.oblaren.gbime.alph.alphabet.AlphabetInfo;

/**
 * The input view of hard-keyboard mode (layout inputview_hard_9): no soft keys, only a bar of hints
 * for the phone keypad's keys, with the current language and whether prediction is on.
 */
public class HardInputView extends InputView {
	private TextView language;
	private TextView inputMode;

	public HardInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Binds the hint fields; called once after inflating. */
	public void init() {
		language = (TextView) findViewById(R.id.key_language);
		inputMode = (TextView) findViewById(R.id.key_inputmode);
		refresh();
	}

	@Override
	public void refresh() {
		AlphabetInfo lang = KeyboardSwitcher.getCurrentLang();
		if (language != null && lang != null) language.setText(lang.getDisplayName());
		Alphabet current = KeyboardSwitcher.getCurrentInputMethodInstance();
		if (inputMode != null && current != null) {
			inputMode.setText(current.getInputMode() == 6 ? R.string.hard_prediction_on : R.string.hard_prediction_off);
		}
	}

	@Override
	public void reset() {
		refresh();
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}
}
