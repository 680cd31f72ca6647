package com.oblaren.gbime.alph;

/**
 * An input method of a language: the keyboard it shows and how its keys are handled. Mode 6 is
 * prediction on, 7 prediction off.
 */
public interface Alphabet {
    AbstractGBKeyboard getKeyBoard();

    /** The keyboard to show now (the shift keyboard while shifted, when there is one). */
    AbstractGBKeyboard getGBKeyBoard();

    void setMode(int mode);

    int getInputMode();

    String getShortName();

    /** Engine language id. */
    int getLanguage();

    boolean canAutoCap();

    boolean canAdvanceCap();

    /** Whether enter commits the composing text as typed. */
    boolean canComposingUpScreen();

    /** Whether the composing text shows in its own popup. */
    boolean hasComposingView();

    void onInputModeChanged();

    /** Before the key is dispatched; a result that is not handled ends the key. */
    KeyResult beginOnKey(int code, boolean hard, boolean multitap);

    /** After the key was dispatched; committed tells whether it produced text. */
    KeyResult finishOnKey(int code, boolean hard, boolean committed, boolean multitap);
}
