package com.oblaren.gbime.alph.alphabet;

import android.content.Context;

/**
 * The strip shown while a hardware keyboard types: its alphabet (65521), number (65522) and
 * symbol (65523) keys; the one of the current input method is highlighted.
 */
public class AlphabetHardKeyboard extends AlphabetKeyboard {

    public AlphabetHardKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }
}
