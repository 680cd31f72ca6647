package com.oblaren.gbime.alph;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import com.android.internal.R;

/**
 * One row of a Keyboard: the defaults its keys inherit. A row's mode, when not 0, keeps it only on
 * the keyboard built with that mode.
 */
public class KeyboardLayout {
    public int defaultWidth;
    public int defaultHeight;
    public int defaultHorizontalGap;
    public int verticalGap;
    public int rowEdgeFlags;
    public int mode;
    public int rowIndex;
    final Keyboard parent;

    public KeyboardLayout(Keyboard parent) {
        this.parent = parent;
    }

    /**
     * Reads android:keyWidth, keyHeight, horizontalGap and verticalGap, falling back to the
     * keyboard's values, plus android:rowEdgeFlags and android:keyboardMode.
     */
    public KeyboardLayout(Resources res, Keyboard parent, XmlResourceParser parser) {
        this.parent = parent;
        AttributeSet attrs = Xml.asAttributeSet(parser);
        TypedArray a = res.obtainAttributes(attrs, R.styleable.Keyboard);
        defaultWidth = Keyboard.getDimensionOrFraction(a, R.styleable.Keyboard_keyWidth,
                parent.keyboardWidth, parent.keyWidth);
        defaultHeight = Keyboard.getDimensionOrFraction(a, R.styleable.Keyboard_keyHeight,
                parent.keyboardHeight, parent.rowHeight);
        defaultHorizontalGap = Keyboard.getDimensionOrFraction(a, R.styleable.Keyboard_horizontalGap,
                parent.keyboardWidth, parent.horizontalGap);
        verticalGap = Keyboard.getDimensionOrFraction(a, R.styleable.Keyboard_verticalGap,
                parent.keyboardHeight, parent.verticalGap);
        a.recycle();
        a = res.obtainAttributes(attrs, R.styleable.Keyboard_Row);
        rowEdgeFlags = a.getInt(R.styleable.Keyboard_Row_rowEdgeFlags, 0);
        mode = a.getResourceId(R.styleable.Keyboard_Row_keyboardMode, 0);
        a.recycle();
    }
}
