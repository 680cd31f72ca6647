package com.oblaren.gbime.alph.alphabet;

import android.graphics.drawable.Drawable;

/**
 * A key element of a language file: label, popup characters, icon and text that replace those
 * of the keyboard's key with the given code.
 */
public class KeyOverride {
    public final int code;
    public final String label;
    public final String chars;
    public final Drawable icon;
    public final String text;

    public KeyOverride(int code, String label, String chars, Drawable icon, String text) {
        this.code = code;
        this.label = label;
        this.chars = chars;
        this.icon = icon;
        this.text = text;
    }
}
