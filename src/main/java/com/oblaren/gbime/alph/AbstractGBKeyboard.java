package com.oblaren.gbime.alph;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.oblaren.gbime.alph.skin.SkinManager;
import com.oblaren.gbime.engine.CharClassifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Keyboard of the input method: keys drawn with the skin, a shift state (0 off, 1 shift once,
 * 2 caps lock), a link to the input method that shows it, and the mapping of hardware keys.
 * Built directly for popup (mini) keyboards; the language keyboards extend it.
 */
public class AbstractGBKeyboard extends Keyboard {
    protected Context context;
    protected int shiftState;
    /** 1: dead keys show their composed form. */
    protected int deadKeyMode;
    // Set while the super constructor creates the keys, so these fields have no initialisers.
    protected Drawable functionKeyBackground;
    protected Drawable keyBackground;
    protected Drawable spaceKeyBackground;
    protected Drawable spaceKeyIcon;
    protected Drawable spaceKeyIconPreview;
    protected Drawable smileyIcon;
    protected Drawable smileIcon;
    protected int textColor;
    protected int textColorFunction;
    private String name;
    private boolean rightLeft;
    private Alphabet inputMethod;

    public AbstractGBKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
        this.context = context;
    }

    public AbstractGBKeyboard(Context context, int xmlLayoutResId, CharSequence characters,
            int columns, int horizontalPadding) {
        super(context, xmlLayoutResId, characters, columns, horizontalPadding);
        this.context = context;
    }

    /** Negative codes and the function codes (from 65424 up) are function keys. */
    public static boolean isFunctionKey(Key key) {
        int code = key.codes[0];
        return code < 0 || CharClassifier.isFunctionKey(code);
    }

    private void loadSkin() {
        keyBackground = SkinManager.getDrawable("keyboard_key_bg");
        functionKeyBackground = SkinManager.getDrawable("keyboard_function_key_bg");
        spaceKeyBackground = SkinManager.getDrawable("keyboard_key_bg_function");
        spaceKeyIcon = SkinManager.getDrawable("keyboard_space");
        spaceKeyIconPreview = SkinManager.getDrawable("keyboard_space_blk");
        smileyIcon = SkinManager.getDrawable("keyboard_smile");
        smileIcon = SkinManager.getDrawable("keyboard_smile_blk");
        textColor = SkinManager.getColor("keyboard_text_color");
        textColorFunction = SkinManager.getColor("key_textColor_function");
    }

    /**
     * Keys are DrawableKeys. Function keys without a label or icon get the skin's icon for their
     * code; the shift key's icon is its state icon, which follows the shift state.
     */
    @Override
    protected Key createKey(Resources res, KeyboardLayout row, int x, int y, XmlResourceParser parser) {
        if (keyBackground == null) {
            loadSkin();
        }
        DrawableKey key = new DrawableKey(res, row, x, y, parser);
        if (key.label == null && key.icon == null) {
            switch (key.codes[0]) {
            case 65504:
                key.icon = SkinManager.getDrawable("keyboard_delete");
                key.iconPreview = SkinManager.getDrawable("keyboard_delete_blk");
                key.repeatable = true;
                break;
            case 65505:
                key.icon = spaceKeyIcon;
                key.iconPreview = spaceKeyIconPreview;
                break;
            case 65506:
                key.icon = SkinManager.getDrawable("keyboard_return");
                key.iconPreview = SkinManager.getDrawable("keyboard_return_blk");
                break;
            case 65507:
                key.setStateIcon(SkinManager.getDrawable("cap_icon"));
                key.iconPreview = SkinManager.getDrawable("cap_icon_preview");
                key.modifier = true;
                break;
            case 65531:
                key.icon = SkinManager.getDrawable("keyboard_key_close");
                break;
            default:
                break;
            }
        }
        if (key.iconPreview != null) {
            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(),
                    key.iconPreview.getIntrinsicHeight());
        }
        return key;
    }

    public void init() {
        shiftState = 0;
    }

    public void reset() {
        setShifted(shiftState != 0);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRightLeft() {
        return rightLeft;
    }

    /** A right-to-left keyboard shows the mirrored delete icon. */
    public void setRightLeft(boolean rightLeft) {
        this.rightLeft = rightLeft;
        for (Key key : (List<Key>) getKeys()) {
            if (key.codes[0] == 65504 && key.icon != null) {
                Drawable d = SkinManager.getDrawable(rightLeft ? "keyboard_delete_r2l" : "keyboard_delete");
                Drawable p = SkinManager.getDrawable(rightLeft ? "keyboard_delete_r2l_blk" : "keyboard_delete_blk");
                if (d != null) {
                    key.icon = d;
                    key.iconPreview = p;
                }
            }
        }
    }

    public int getShiftState() {
        return shiftState;
    }

    public void setShiftState(int shiftState) {
        setShiftState(shiftState, true);
    }

    /** Stores the state only; the caller sets the shifted flag of the keyboard or its view. */
    public void setShiftState(int shiftState, boolean check) {
        this.shiftState = shiftState;
    }

    public Alphabet getInputMethod() {
        return inputMethod;
    }

    public void setInputMethod(Alphabet inputMethod) {
        this.inputMethod = inputMethod;
    }

    /** Whether the language has upper and lower case. */
    public boolean getUpperLower() {
        Alphabet alphabet = getInputMethod();
        if (alphabet instanceof com.oblaren.gbime.alph.alphabet.AlphabetInputMethod) {
            com.oblaren.gbime.alph.alphabet.AlphabetInfo info =
                    ((com.oblaren.gbime.alph.alphabet.AlphabetInputMethod) alphabet).getLangInfo();
            return info != null && info.hasUpperCase();
        }
        return false;
    }

    public boolean isSmartkey(int code) {
        return Character.isLetter(code);
    }

    /** Soft-keyboard code for a hardware key, or -1. */
    public int phyKeyToGBKey(int keyCode, KeyEvent event) {
        int unicode = event == null ? 0 : event.getUnicodeChar();
        return unicode != 0 ? unicode : -1;
    }

    /** Punctuation typed by a hardware key, or null. */
    public String phyKeyToPunct(int keyCode, KeyEvent event) {
        int unicode = event == null ? 0 : event.getUnicodeChar();
        if (unicode != 0 && !Character.isLetterOrDigit(unicode) && !Character.isWhitespace(unicode)) {
            return String.valueOf((char) unicode);
        }
        return null;
    }

    /** The character that previousKey followed by key compose to, or 0. */
    public int composeKey(int previousKey, int key) {
        return 0;
    }

    /** The dead key's character when letter is one, else 0. */
    public int isDeadKey(int letter) {
        return 0;
    }

    public String keyToOutputText(int key) {
        return String.valueOf((char) key);
    }

    /** Keys whose look changes with the state after a key: shift, space and enter. */
    public DrawableKey[] getNeedInvalidateKeys() {
        ArrayList<DrawableKey> list = new ArrayList<DrawableKey>();
        for (Key key : (List<Key>) getKeys()) {
            int code = key.codes[0];
            if (key instanceof DrawableKey && (code == 65505 || code == 65506 || code == 65507)) {
                list.add((DrawableKey) key);
            }
        }
        return list.toArray(new DrawableKey[list.size()]);
    }

    /**
     * The enter key shows the editor's action: its label for go, search, send, next and done,
     * its return icon otherwise.
     */
    public void setImeOptions(Resources res, int imeOptions) {
        int resId;
        switch (imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
        case EditorInfo.IME_ACTION_GO:
            resId = R.string.label_go_key;
            break;
        case EditorInfo.IME_ACTION_NEXT:
            resId = R.string.label_next_key;
            break;
        case EditorInfo.IME_ACTION_DONE:
            resId = R.string.label_done_key;
            break;
        case EditorInfo.IME_ACTION_SEARCH:
            resId = R.string.label_search_key;
            break;
        case EditorInfo.IME_ACTION_SEND:
            resId = R.string.label_send_key;
            break;
        default:
            resId = 0;
            break;
        }
        for (Key key : (List<Key>) getKeys()) {
            if (key.codes[0] != 65506) {
                continue;
            }
            if (resId != 0) {
                key.label = res.getText(resId);
                key.icon = null;
            } else {
                key.label = null;
                key.icon = SkinManager.getDrawable("keyboard_return");
                key.iconPreview = SkinManager.getDrawable("keyboard_return_blk");
            }
        }
    }
}
