package com.oblaren.gbime.alph;

/**
 * What an input method did with a key: whether handling goes on, and whether the keyboard must be
 * redrawn.
 */
public class KeyResult {
    private final boolean handled;
    private final boolean redraw;

    public KeyResult(boolean handled, boolean redraw) {
        this.handled = handled;
        this.redraw = redraw;
    }

    public boolean isHandled() {
        return handled;
    }

    public boolean needsRedraw() {
        return redraw;
    }
}
