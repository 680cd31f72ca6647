package com.oblaren.gbime.alph.alphabet;

/**
 * Input method of a 26-key (full) keyboard. Letters compose in the editor; cased languages
 * capitalise automatically.
 */
public class Alphabet26Layout extends AlphabetInputMethod {

    public Alphabet26Layout() {
    }

    @Override
    public boolean canAutoCap() {
        return baseInfo != null && baseInfo.hasUpperCase();
    }

    @Override
    public boolean canAdvanceCap() {
        return canAutoCap();
    }

    @Override
    public boolean canComposingUpScreen() {
        return true;
    }

    /** The engine's key map is known now, so the keys take their characters from it. */
    @Override
    public void onInputModeChanged() {
        if (keyboard instanceof Alphabet26Keyboard) {
            ((Alphabet26Keyboard) keyboard).initKeys();
        }
        if (keyboardShift instanceof Alphabet26Keyboard) {
            ((Alphabet26Keyboard) keyboardShift).initKeys();
        }
    }
}
