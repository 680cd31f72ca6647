/*
 * Key lays itself out in two steps. The row-only constructor copies the row's defaults, and the
 * parser constructor then overrides size and gap from the layout, shifts x past the gap and reads
 * the key attributes. Touch handling toggles pressed and on through onPressed and onReleased.
 * getCurrentDrawableState turns those flags into one of the static state sets. isInside and
 * squaredDistanceFrom answer hit tests against the final x, y, width and height.
 */
package com.oblaren.gbime.alph;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;

import com.android.internal.R;

import java.util.StringTokenizer;

/**
 * One key: its codes, label or icon, output text, popup characters, bounds and pressed/on state.
 * Keys are read from Key elements with the android: attributes of a keyboard layout.
 */
public class Key {
    /**
     * After the parser constructor this is never null: a single int, a comma list, the label's
     * first character, or {0}. The row-only constructor leaves it null.
     */
    public int[] codes;
    public CharSequence label;
    public CharSequence text;
    public Drawable icon;
    public Drawable iconPreview;
    public CharSequence popupCharacters;
    public int popupResId;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * The parser constructor adds this to x, so x is the key's left edge, after the gap.
     */
    public int gap;
    /** Height before any row scaling. */
    public int baseHeight;
    /** Height a row of this key takes, gap included. */
    public int rowHeight;
    public int edgeFlags;
    public boolean on;
    public boolean pressed;
    public boolean sticky;
    public boolean modifier;
    public boolean repeatable;
    /** Characters from the language's key map, unshifted and shifted; 0 when unset. */
    public int baseChar;
    public int shiftedChar;
    public CharSequence multiTapChars;
    public CharSequence multiTapCharsShift;
    /**
     * Taken from the row's parent; its width and height are the bases for the key's size
     * attributes.
     */
    protected final Keyboard keyboard;

    /**
     * These sets feed getCurrentDrawableState: checkable marks sticky and modifier keys, and
     * checked marks a key that is on.
     */
    private static final int[] STATE_ON = { android.R.attr.state_checkable, android.R.attr.state_checked };
    private static final int[] STATE_PRESSED_ON = { android.R.attr.state_pressed,
            android.R.attr.state_checkable, android.R.attr.state_checked };
    private static final int[] STATE_OFF = { android.R.attr.state_checkable };
    private static final int[] STATE_PRESSED_OFF = { android.R.attr.state_pressed,
            android.R.attr.state_checkable };
    private static final int[] STATE_NORMAL = {};
    private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };

    public Key(KeyboardLayout parent) {
        keyboard = parent.parent;
        width = parent.defaultWidth;
        height = parent.defaultHeight;
        gap = parent.defaultHorizontalGap;
        edgeFlags = parent.rowEdgeFlags;
        // Row default height plus vertical gap, e.g. 50 + 4 = 54. The parser constructor does not
        // update it when it changes height.
        rowHeight = parent.defaultHeight + parent.verticalGap;
        baseHeight = height;
    }

    public Key(Resources res, KeyboardLayout parent, int x, int y, XmlResourceParser parser) {
        this(parent);
        this.x = x;
        this.y = y;
        AttributeSet attrs = Xml.asAttributeSet(parser);
        TypedArray a = res.obtainAttributes(attrs, R.styleable.Keyboard);
        // Each size is read against the keyboard's width or height, with the row's default as the
        // fallback when the attribute is absent.
        width = Keyboard.getDimensionOrFraction(a, R.styleable.Keyboard_keyWidth,
                keyboard.keyboardWidth, parent.defaultWidth);
        height = Keyboard.getDimensionOrFraction(a, R.styleable.Keyboard_keyHeight,
                keyboard.keyboardHeight, parent.defaultHeight);
        gap = Keyboard.getDimensionOrFraction(a, R.styleable.Keyboard_horizontalGap,
                keyboard.keyboardWidth, parent.defaultHorizontalGap);
        a.recycle();
        // The caller's x is where the gap begins. For example, x = 0 with gap 6 places the key at
        // 6.
        this.x += gap;
        baseHeight = height;

        a = res.obtainAttributes(attrs, R.styleable.Keyboard_Key);
        TypedValue codesValue = new TypedValue();
        a.getValue(R.styleable.Keyboard_Key_codes, codesValue);
        // Only an integer or a string value sets codes here; any other type leaves it null for the
        // label fallback below.
        if (codesValue.type == TypedValue.TYPE_INT_DEC || codesValue.type == TypedValue.TYPE_INT_HEX) {
            codes = new int[] { codesValue.data };
        } else if (codesValue.type == TypedValue.TYPE_STRING) {
            codes = parseCSV(codesValue.string.toString());
        }
        iconPreview = a.getDrawable(R.styleable.Keyboard_Key_iconPreview);
        if (iconPreview != null) {
            // Bounds at intrinsic size, so drawing code can position the drawable without
            // measuring it again.
            iconPreview.setBounds(0, 0, iconPreview.getIntrinsicWidth(), iconPreview.getIntrinsicHeight());
        }
        popupCharacters = a.getText(R.styleable.Keyboard_Key_popupCharacters);
        popupResId = a.getResourceId(R.styleable.Keyboard_Key_popupKeyboard, 0);
        repeatable = a.getBoolean(R.styleable.Keyboard_Key_isRepeatable, false);
        modifier = a.getBoolean(R.styleable.Keyboard_Key_isModifier, false);
        sticky = a.getBoolean(R.styleable.Keyboard_Key_isSticky, false);
        // The key's own edge flags are joined with the row's, so a row edge applies to all its
        // keys.
        edgeFlags = a.getInt(R.styleable.Keyboard_Key_keyEdgeFlags, 0) | parent.rowEdgeFlags;
        icon = a.getDrawable(R.styleable.Keyboard_Key_keyIcon);
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        label = a.getText(R.styleable.Keyboard_Key_keyLabel);
        text = a.getText(R.styleable.Keyboard_Key_keyOutputText);
        // A key with a label and no codes sends its first character; label "q" gives {113}.
        if (codes == null && label != null && label.length() > 0) {
            codes = new int[] { label.charAt(0) };
        }
        if (codes == null) {
            codes = new int[] { 0 };
        }
        a.recycle();
    }

    /**
     * Empty tokens are skipped by StringTokenizer, so "1,,2" gives {1, 2}, and a token that is not
     * a number becomes 0, so "1, x" gives {1, 0}.
     */
    static int[] parseCSV(String value) {
        StringTokenizer st = new StringTokenizer(value, ",");
        int[] values = new int[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            try {
                // i++ runs before parseInt, so when parsing fails the failed slot is i - 1.
                values[i++] = Integer.parseInt(st.nextToken().trim());
            } catch (NumberFormatException nfe) {
                values[i - 1] = 0;
            }
        }
        return values;
    }

    public void onPressed() {
        // Toggles rather than sets; onReleased toggles back, so the two calls must come in pairs.
        pressed = !pressed;
    }

    /** A sticky key toggles on when released inside it. */
    public void onReleased(boolean inside) {
        pressed = !pressed;
        if (sticky && inside) {
            on = !on;
        }
    }

    /** True when the point lies in the key; edge keys also take the points beyond their edge. */
    public boolean isInside(int px, int py) {
        // Edge keys stretch outward. For a left-edge key with x = 0 and width 40, px = -5 fails px
        // >= x but passes px <= 40, so it counts as inside. Right and bottom bounds are exclusive
        // for keys without that edge.
        boolean leftEdge = (edgeFlags & Keyboard.EDGE_LEFT) > 0;
        boolean rightEdge = (edgeFlags & Keyboard.EDGE_RIGHT) > 0;
        boolean topEdge = (edgeFlags & Keyboard.EDGE_TOP) > 0;
        boolean bottomEdge = (edgeFlags & Keyboard.EDGE_BOTTOM) > 0;
        return (px >= x || (leftEdge && px <= x + width))
                && (px < x + width || (rightEdge && px >= x))
                && (py >= y || (topEdge && py <= y + height))
                && (py < y + height || (bottomEdge && py >= y));
    }

    /** Squared distance from the point to the key's centre. */
    public int squaredDistanceFrom(int px, int py) {
        // Integer halving: a width of 45 puts the centre at x + 22.
        int xDist = x + width / 2 - px;
        int yDist = y + height / 2 - py;
        return xDist * xDist + yDist * yDist;
    }

    /** Drawable state for the key's background: checked while on, checkable for modifiers. */
    public int[] getCurrentDrawableState() {
        // On wins over sticky and modifier, so a pressed sticky key that is on gets
        // STATE_PRESSED_ON, not STATE_PRESSED_OFF.
        if (on) {
            return pressed ? STATE_PRESSED_ON : STATE_ON;
        }
        if (sticky || modifier) {
            return pressed ? STATE_PRESSED_OFF : STATE_OFF;
        }
        return pressed ? STATE_PRESSED : STATE_NORMAL;
    }
}
