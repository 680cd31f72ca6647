package com.oblaren.gbime.alph;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

/**
 * A key drawn with the skin: its own background, a state icon (the shift key's icon follows the
 * shift state through it), text colour and text sizes. Only these keys move when rows are scaled.
 * Besides the android: key attributes a layout may give it unprefixed ones: show-hint,
 * mapped-char, extra-chars, label-text-size and small-label-text-size.
 */
public class DrawableKey extends Key {
    /** y before any row scaling. */
    public int baseY;
    public int rowIndex;
    public boolean showHint;
    public Drawable iconBlk;
    public int mappedChar;
    public String miniLabel;
    public int[] multiCodes;
    public int[] fixedCodes;
    public CharSequence extraChars;

    private Drawable stateIcon;
    private Drawable keyBackground;
    private int textColor;
    private int labelTextSize;
    private int smallLabelTextSize;

    public DrawableKey(KeyboardLayout parent) {
        super(parent);
        rowIndex = parent.rowIndex;
    }

    public DrawableKey(Resources res, KeyboardLayout parent, int x, int y, XmlResourceParser parser) {
        super(res, parent, x, y, parser);
        baseY = this.y;
        rowIndex = parent.rowIndex;
        showHint = parser.getAttributeBooleanValue(null, "show-hint", false);
        String mapped = parser.getAttributeValue(null, "mapped-char");
        if (mapped != null && mapped.length() > 0) {
            mappedChar = mapped.charAt(0);
        }
        extraChars = parser.getAttributeValue(null, "extra-chars");
        labelTextSize = parser.getAttributeIntValue(null, "label-text-size", 0);
        smallLabelTextSize = parser.getAttributeIntValue(null, "small-label-text-size", 0);
        if (codes.length > 1) {
            fixedCodes = codes;
        }
    }

    /** The icon that shows the key's state (the shift key's), or null. */
    public Drawable getKeyIcon() {
        return stateIcon;
    }

    /** The icon drawn in place of a label, or null. */
    public Drawable getLabelIcon() {
        return icon;
    }

    public Drawable getStateIcon() {
        return stateIcon;
    }

    public void setStateIcon(Drawable stateIcon) {
        this.stateIcon = stateIcon;
    }

    /** 0 means the view's default colour. */
    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /** Character keys are normal; function keys are drawn with their special background. */
    public boolean isNormalKey() {
        return !AbstractGBKeyboard.isFunctionKey(this);
    }

    public Drawable getKeyBackground() {
        return keyBackground;
    }

    public void setKeyBackground(Drawable keyBackground) {
        this.keyBackground = keyBackground;
    }

    public Drawable getBackground() {
        return keyBackground;
    }

    public void setBackground(Drawable background) {
        this.keyBackground = background;
    }

    /** A function key's background: the one its keyboard gave it, or null for the default. */
    public Drawable getSpecialBackground() {
        return keyBackground;
    }

    /** 0 means the view's default size. */
    public int getLabelTextSize() {
        return labelTextSize;
    }

    public int getSmallLabelTextSize() {
        return smallLabelTextSize;
    }
}
