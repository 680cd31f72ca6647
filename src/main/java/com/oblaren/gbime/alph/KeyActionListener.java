package com.oblaren.gbime.alph;

/**
 * Receives what a KeyboardView's keys do.
 */
public interface KeyActionListener {
    /** A key code; codes holds the key's codes (multitap), multitap tells a multitap step. */
    void onKey(int primaryCode, int[] codes, CharSequence label, boolean multitap);

    void onText(CharSequence text);

    void onPress(int primaryCode);

    /** After a key was sent; -1 for a key that sent text. */
    void onKeyCommitted(int primaryCode);

    /** A modifier (shift held, function layer) went down. */
    void onModifierPress(int primaryCode);

    void onModifierRelease(int primaryCode);

    /** The multitap sequence that ended on this code timed out or was left. */
    void onMultitapFinished(int primaryCode);

    /** Fling right. */
    void onFirstAction();

    /** Fling left. */
    void onSecondAction();

    /** Fling down. */
    void onThirdAction();
}
