package com.oblaren.gbime.alph.alphabet;

/**
 * Input method of the 9-key (phone pad) keyboard: the composing keys show in their own popup and
 * enter commits the chosen candidate.
 */
public class NineKeyLayout extends AlphabetInputMethod {

    public NineKeyLayout() {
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
    public boolean hasComposingView() {
        return true;
    }

    /** The digit keys take their letters from the engine's key map. */
    @Override
    public void onInputModeChanged() {
        if (keyboard instanceof Alphabet9Keyboard) {
            ((Alphabet9Keyboard) keyboard).initKeys();
        }
    }
}
