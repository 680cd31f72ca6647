package com.oblaren.gbime.alph.alphabet;

import com.oblaren.gbime.alph.AbstractGBKeyboard;
import com.oblaren.gbime.alph.Alphabet;
import com.oblaren.gbime.alph.KeyResult;

import java.util.ArrayList;

/**
 * An input method read from a language file: its language, its keyboard (and shift keyboard),
 * prediction mode and smart-key ranges. On a symbol keyboard it turns the type, page and lock
 * keys into keyboard changes itself.
 */
public class AlphabetInputMethod implements Alphabet {
    protected AlphabetInfo baseInfo;
    protected AlphabetKeyboard keyboard;
    protected AlphabetKeyboard keyboardShift;
    protected int mode = 7;
    private ArrayList<SmartKeyRange> smartKeyRanges;

    public AlphabetInputMethod() {
    }

    public void setBaseInfo(AlphabetInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public AlphabetInfo getLangInfo() {
        return baseInfo;
    }

    /** Also links the keyboard back to this input method. */
    public void setKeyBoard(AlphabetKeyboard keyboard) {
        this.keyboard = keyboard;
        keyboard.setInputMethod(this);
    }

    public void setKeyBoardShift(AlphabetKeyboard keyboardShift) {
        this.keyboardShift = keyboardShift;
        keyboardShift.setInputMethod(this);
    }

    @Override
    public AlphabetKeyboard getKeyBoard() {
        return keyboard;
    }

    public AlphabetKeyboard getKeyBoardShift() {
        return keyboardShift;
    }

    @Override
    public AbstractGBKeyboard getGBKeyBoard() {
        if (keyboardShift != null && keyboard != null && keyboard.getShiftState() != 0) {
            return keyboardShift;
        }
        return keyboard;
    }

    public void addRange(int start, int end, String exclude) {
        SmartKeyRange range = new SmartKeyRange();
        range.start = start;
        range.end = end;
        range.excludedKeys = exclude;
        addRange(range);
    }

    public void addRange(String include) {
        SmartKeyRange range = new SmartKeyRange();
        range.includedKeys = include;
        addRange(range);
    }

    private void addRange(SmartKeyRange range) {
        if (smartKeyRanges == null) {
            smartKeyRanges = new ArrayList<SmartKeyRange>();
        }
        smartKeyRanges.add(range);
    }

    /** null when the language file gave no range. */
    public ArrayList<SmartKeyRange> getSmartKeyRange() {
        return smartKeyRanges;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int getInputMode() {
        return mode;
    }

    @Override
    public String getShortName() {
        return baseInfo == null ? "" : baseInfo.getShortName();
    }

    @Override
    public int getLanguage() {
        return baseInfo == null ? 0 : baseInfo.getId();
    }

    @Override
    public boolean canAutoCap() {
        return false;
    }

    @Override
    public boolean canAdvanceCap() {
        return false;
    }

    @Override
    public boolean canComposingUpScreen() {
        return false;
    }

    @Override
    public boolean hasComposingView() {
        return false;
    }

    @Override
    public void onInputModeChanged() {
    }

    /**
     * Symbol keyboards: 65524..65527 show punctuation, faces, maths or other symbols, 65528 turns
     * the page and 65529 toggles the lock; these keys end here and redraw the keyboard.
     */
    @Override
    public KeyResult beginOnKey(int code, boolean hard, boolean multitap) {
        if (keyboard instanceof AlphabetSymbolKeyboard) {
            AlphabetSymbolKeyboard symbolKeyboard = (AlphabetSymbolKeyboard) keyboard;
            if (code >= 65524 && code <= 65527) {
                int type = code - 65524;
                if (type < symbolKeyboard.getSymbols().length) {
                    symbolKeyboard.setType(type);
                }
                return new KeyResult(false, true);
            } else if (code == 65528) {
                symbolKeyboard.nextPage();
                return new KeyResult(false, true);
            } else if (code == 65529) {
                symbolKeyboard.setLocked(!symbolKeyboard.isLocked());
                return new KeyResult(false, true);
            }
        }
        return new KeyResult(true, false);
    }

    /** The keys whose look follows the state (shift, enter) are redrawn after a key. */
    @Override
    public KeyResult finishOnKey(int code, boolean hard, boolean committed, boolean multitap) {
        return new KeyResult(true, true);
    }
}
