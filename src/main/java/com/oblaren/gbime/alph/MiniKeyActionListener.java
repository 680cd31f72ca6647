/*
 * Sits between a popup keyboard and its parent KeyboardView. Keys go through the parent's
 * dispatchKey and text goes straight to the parent's keyListener, and each then closes the popup.
 * Press and commit reports pass through unchanged. Modifier, multitap and fling callbacks are
 * dropped, since the popup handles none of them.
 */
package com.oblaren.gbime.alph;

/**
 * Listener of a popup (mini) keyboard: a chosen key goes to the parent view's listener and closes
 * the popup.
 */
public class MiniKeyActionListener implements KeyActionListener {
    private final KeyboardView parent;

    public MiniKeyActionListener(KeyboardView parent) {
        this.parent = parent;
    }

    @Override
    public void onKey(int primaryCode, int[] codes, CharSequence label, boolean multitap) {
        // The key is dispatched before the popup is dismissed.
        parent.dispatchKey(primaryCode, codes, label, multitap);
        parent.dismissMiniKeyboard();
    }

    @Override
    public void onText(CharSequence text) {
        parent.keyListener.onText(text);
        parent.dismissMiniKeyboard();
    }

    @Override
    public void onPress(int primaryCode) {
        parent.keyListener.onPress(primaryCode);
    }

    @Override
    public void onKeyCommitted(int primaryCode) {
        parent.keyListener.onKeyCommitted(primaryCode);
    }

    @Override
    public void onModifierPress(int primaryCode) {
    }

    @Override
    public void onModifierRelease(int primaryCode) {
    }

    @Override
    public void onMultitapFinished(int primaryCode) {
    }

    @Override
    public void onFirstAction() {
    }

    @Override
    public void onSecondAction() {
    }

    @Override
    public void onThirdAction() {
    }
}
