package com.oblaren.gbime.alph.handwrite;

import com.oblaren.gbime.alph.alphabet.AlphabetInputMethod;

/**
 * The handwriting input method of a language: its keyboard is a HandwriteKeyboard under the writing
 * pad, and the written characters are committed as they are chosen (mode 7, no prediction).
 * InputMethodConfigLoader builds it by reflection, so it keeps a public no-argument constructor.
 */
public class HandWriteInputMethod extends AlphabetInputMethod {

	public HandWriteInputMethod() {
	}
}
