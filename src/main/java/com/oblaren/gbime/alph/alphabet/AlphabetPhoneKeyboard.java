/*
 * Provides a locked phone-symbol keyboard with no physical key mapping.
 */
package com.oblaren.gbime.alph.alphabet;

import android.content.Context;
import android.view.KeyEvent;

import com.oblaren.gbime.alph.R;

public class AlphabetPhoneKeyboard extends AlphabetKeyboard {
    public AlphabetPhoneKeyboard(Context context, int xmlLayoutResId) {
        // The layout is always the phone-symbol one, whatever xmlLayoutResId is passed.
        super(context, R.xml.kb_symphone_9);
    }

    public boolean isLocked() {
        return true;
    }

    @Override
    public int phyKeyToGBKey(int keyCode, KeyEvent keyEvent) {
        return -1;
    }
}
