/*
 * Holds one language's input methods for one orientation as public fields that callers set and
 * read directly; only the 26-key list starts non-null.
 */
package com.oblaren.gbime.alph.alphabet;

import com.oblaren.gbime.alph.handwrite.HandWriteInputMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * The input methods of one language in one orientation.
 */
public class InputMethodLayouts {
    public List alphabet26Layouts = new ArrayList();
    public NineKeyLayout nineKeyLayout;
    public SymbolLayout symbolLayout;
    public NumberAlphabet numberLayout;
    public PhoneLayout phoneLayout;
    public HandWriteInputMethod handwriteInputMethod;
}
