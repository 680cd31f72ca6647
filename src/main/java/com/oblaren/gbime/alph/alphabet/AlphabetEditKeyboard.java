package com.oblaren.gbime.alph.alphabet;

import android.content.Context;

import com.oblaren.gbime.alph.DrawableKey;
import com.oblaren.gbime.alph.Key;

import java.util.List;

/**
 * The edit pad (cursor, selection, clipboard keys). All its keys are function keys.
 */
public class AlphabetEditKeyboard extends AlphabetKeyboard {

    public AlphabetEditKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    @Override
    public void reset() {
        setShifted(false);
        setShiftState(0);
        refreshKey();
    }

    /** Releases latched keys and gives every key the function look again after an edit key. */
    public void refreshKey() {
        for (Key key : (List<Key>) getKeys()) {
            key.on = false;
            if (key instanceof DrawableKey) {
                ((DrawableKey) key).setKeyBackground(functionKeyBackground);
                ((DrawableKey) key).setTextColor(textColorFunction);
            }
        }
    }
}
