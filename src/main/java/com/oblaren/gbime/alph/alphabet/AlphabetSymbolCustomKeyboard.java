/*
 * Backs a symbol keyboard with fifteen user slots, addressed by key code minus 65425, each holding
 * a symbol to send and an optional display label. The slots persist in Settings as two
 * tab-separated strings. refreshPage reloads them and relabels the keys, while setSymbol changes
 * one slot and saves the whole set straight back.
 */
package com.oblaren.gbime.alph.alphabet;

import android.content.Context;
import android.text.TextUtils;

import com.oblaren.gbime.alph.Alphabet;
import com.oblaren.gbime.alph.DrawableKey;
import com.oblaren.gbime.alph.KeyboardSwitcher;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.engine.CharClassifier;

import java.util.Iterator;

public class AlphabetSymbolCustomKeyboard extends AlphabetSymbolKeyboard {
    /**
     * Parallel arrays indexed by code minus 65425, so a slot's display and symbol share an index.
     */
    private String[] customSymbolDisplays = new String[15];
    private String[] customSymbols = new String[15];

    public AlphabetSymbolCustomKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * String.split drops trailing empty fields, so a saved line of fifteen tab-ended entries can
     * yield fewer parts; the missing slots become "".
     */
    private void loadCustomSymbols() {
        String[] customSymbolSplit = Settings.getCustomSymbol().split("\t");
        String[] customDisplaySplit = Settings.getCustomSymbolDisplay().split("\t");
        for (int i = 0; i < this.customSymbols.length; i++) {
            if (i < customSymbolSplit.length) {
                this.customSymbols[i] = customSymbolSplit[i];
            } else {
                this.customSymbols[i] = "";
            }

            if (i < customDisplaySplit.length) {
                this.customSymbolDisplays[i] = customDisplaySplit[i];
            } else {
                this.customSymbolDisplays[i] = "";
            }
        }
    }

    /**
     * Every slot ends with a tab, with null written as empty, which keeps positions fixed for
     * loadCustomSymbols.
     */
    private void saveCustomSymbols() {
        StringBuffer symbolStrBuf = new StringBuffer();
        StringBuffer displayStrBuf = new StringBuffer();

        for (int i = 0; i < this.customSymbols.length; i++) {
            symbolStrBuf.append(this.customSymbols[i] == null ? "" : this.customSymbols[i]);
            symbolStrBuf.append("\t");

            displayStrBuf.append(this.customSymbolDisplays[i] == null ? "" : this.customSymbolDisplays[i]);
            displayStrBuf.append("\t");
        }

        Settings.setCustomSymbol(symbolStrBuf.toString());
        Settings.setCustomSymbolDisplay(displayStrBuf.toString());
        Settings.writeBack();
    }

    /**
     * Asks KeyboardSwitcher for the current input method on each call.
     */
    @Override
    public Alphabet getInputMethod() {
        return KeyboardSwitcher.getCurrentInputMethodInstance();
    }

    /**
     * code - 65425 must be in 0..14.
     */
    public String getSymbol(int code) {
        int i = code - 65425;
        if (this.customSymbols[i] == null) {
            return "";
        } else {
            return this.customSymbols[i];
        }
    }

    /**
     * The same range rule as getSymbol applies, and null reads as "".
     */
    public String getSymbolDisplay(int code) {
        int i = code - 65425;
        if (this.customSymbolDisplays[i] == null) {
            return "";
        } else {
            return this.customSymbolDisplays[i];
        }
    }

    @Override
    public void refreshPage() {
        if (!this.punctLoaded) {
            this.punctLoaded = true;
        }
        // Reloads from Settings on every refresh, so the labels follow what was last saved.
        loadCustomSymbols();
        Iterator<DrawableKey> iterator = getKeys().iterator();
        int code;
        int slot;
        String symbol;
        String display;
        while(iterator.hasNext()) {
            DrawableKey key = iterator.next();
            code = key.codes[0];
            if (!CharClassifier.isCustomSymbolKey(code)) {
                continue;
            }
            slot = code - 65425;
            symbol = this.customSymbols[slot];
            display = this.customSymbolDisplays[slot];
            // An empty slot shows "+" in the function color and sends no text; a filled slot shows
            // its display, or the symbol itself when the display is empty.
            if ((symbol == null) || (symbol.length() <= 0)) {
                key.label = "+";
                key.text = null;
                key.setTextColor(textColorFunction);
            } else {
                if (TextUtils.isEmpty(display)) {
                    display = symbol;
                }
                key.label = display;
                key.text = symbol;
                key.setTextColor(textColor);
            }
        }
    }

    /**
     * An empty symbol also clears the display; keys keep their old labels until the next
     * refreshPage.
     */
    public void setSymbol(int code, String symbol, String display) {
        int i = code - 65425;
        this.customSymbols[i] = symbol;
        if (TextUtils.isEmpty(symbol)) {
            display = "";
        }
        this.customSymbolDisplays[i] = display;
        saveCustomSymbols();
    }
}
