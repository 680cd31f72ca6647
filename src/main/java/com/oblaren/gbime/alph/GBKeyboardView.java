/*
 * A keyboard view whose long press on some keys sends a key code straight to the key listener
 * instead of opening a popup, and which redraws only the keys the current keyboard marks for
 * invalidation.
 */
package com.oblaren.gbime.alph;

import android.content.Context;
import android.util.AttributeSet;

import com.oblaren.gbime.alph.alphabet.Alphabet26Layout;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.engine.CharClassifier;

public final class GBKeyboardView extends KeyboardView
{
    public GBKeyboardView(Context c, AttributeSet attr)
    {
        super(c, attr);
    }

    @Override
    protected boolean openMiniKeyboard(Key key)
    {
        int primaryCode = key.codes[0];


        // On an Alphabet26Layout with more than four enabled languages, key 65505 sends code 65532
        // instead of opening a popup.
        if ((primaryCode == 65505) && (Settings.getLanguagesArray().length > 4) && ((KeyboardSwitcher.getCurrentInputMethodInstance() instanceof Alphabet26Layout)))
        {
            this.getKeyListener().onKey(65532, null, key.label, false);
        }
        else if (CharClassifier.isFunctionKey(primaryCode) && key.popupResId == 0)
        {
            this.getKeyListener().onKey(primaryCode, null, key.label, false);
        }
        else return super.openMiniKeyboard(key);

        // Returning true tells the base view that the long press was handled.
        return true;
    }

    public void invalidateKeysNeed()
    {
        AbstractGBKeyboard kb = (AbstractGBKeyboard)getKeyboard();
        DrawableKey[] needInvalidateKeys = kb.getNeedInvalidateKeys();
        // A null array means no keys need redrawing.
        if (needInvalidateKeys != null)
            for (DrawableKey key : needInvalidateKeys)
                this.invalidateKeyArea(key);
    }
}
