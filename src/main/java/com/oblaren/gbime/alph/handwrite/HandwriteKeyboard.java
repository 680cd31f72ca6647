package com.oblaren.gbime.alph.handwrite;

import android.content.Context;

import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.alphabet.AlphabetKeyboard;

/**
 * The keys under the writing pad (xml kb_handwrite unless a language file names another): what the
 * recognizer looks for (all, letters, digits), delete, space, enter and back to the keyboard.
 */
public class HandwriteKeyboard extends AlphabetKeyboard {

	public HandwriteKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId == 0 ? R.xml.kb_handwrite : xmlLayoutResId);
	}
}
