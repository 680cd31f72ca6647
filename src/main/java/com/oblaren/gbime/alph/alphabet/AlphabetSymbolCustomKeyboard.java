package com.oblaren.gbime.alph.alphabet;

import android.content.Context;
import android.text.TextUtils;

import com.oblaren.gbime.alph.Alphabet;
import com.oblaren.gbime.alph.DrawableKey;
import com.oblaren.gbime.alph.KeyboardSwitcher;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.engine.CharClassifier;

import java.util.Iterator;
import java.util.List;

/**
 * Fifteen user-defined symbols, each with an optional display string, stored in settings as
 * tab-separated lists. A key's slot is its code - 65425.
 */
public class AlphabetSymbolCustomKeyboard extends AlphabetSymbolKeyboard {
    private String[] customSymbolDisplays = new String[15];
    private String[] customSymbols = new String[15];

    public AlphabetSymbolCustomKeyboard(Context paramContext, int paramInt) {
        super(paramContext, paramInt);
    }

    /**
     * Reloads both lists from settings. String.split drops trailing empty fields, so missing slots
     * are filled with "".
     */
    private void getPageCount() {
        String str1 = Settings.getCustomSymbol();
        String str2 = Settings.getCustomSymbolDisplay();
        String[] customSymbolSplit = str1.split("\t");
        String[] customDisplaySplit = str2.split("\t");
        for (int m = 0; m < this.customSymbols.length; m++) {
            if (m < customSymbolSplit.length) {
                this.customSymbols[m] = customSymbolSplit[m];
            } else {
                this.customSymbols[m] = "";
            }

            if (m < customDisplaySplit.length) {
                this.customSymbolDisplays[m] = customDisplaySplit[m];
            } else {
                this.customSymbolDisplays[m] = "";
            }
        }
    }

    /**
     * Writes both lists back, putting a tab after every entry and storing null as "". A tab inside
     * a symbol would split it across two slots on the next read.
     */
    private void updateShiftIcon() {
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

    @Override
    public Alphabet getInputMethod() {
        return KeyboardSwitcher.getCurrentInputMethodInstance();
    }

    /**
     * paramInt - 65425 must be in 0..14.
     */
    public String getSymbol(int paramInt) {
        int i = paramInt - 65425;
        if (this.customSymbols[i] == null) {
            return "";
        } else {
            return this.customSymbols[i];
        }
    }

    public String getSymbolDisplay(int paramInt) {
        int i = paramInt - 65425;
        if (this.customSymbolDisplays[i] == null) {
            return "";
        } else {
            return this.customSymbolDisplays[i];
        }
    }

    /**
     * Settings are re-read on every refresh. An empty slot shows "+" in the function color and
     * sends no text.
     */
    @Override
    public void refreshPage() {
        List<DrawableKey> localList;
        if (!this.punctLoaded) {
            this.punctLoaded = true;
        }
        getPageCount();
        localList = getKeys();
        Iterator<DrawableKey> iterator = localList.iterator();
        int v;
        int j;
        String str2;
        String str3;
        while(iterator.hasNext()) {
            DrawableKey key = iterator.next();
            v = key.codes[0];
            if (!CharClassifier.isCustomSymbolKey(v)) {
                continue;
            }
            j = v - 65425;
            str2 = this.customSymbols[j];
            str3 = this.customSymbolDisplays[j];
            String str4 = str2;
            if ((str4 == null) || (str4.length() <= 0)) {
                key.label = "+";
                key.text = null;
                key.setTextColor(textColorFunction);
            } else {
                // When no display string is set, the symbol itself is shown.
                if (TextUtils.isEmpty(str3)) {
                    str3 = str4;
                }
                key.label = str3;
                key.text = str4;
                key.setTextColor(textColor);
            }
        }
    }

    /**
     * Clearing the symbol also clears its display. The change is saved at once.
     */
    public void setSymbol(int paramInt, String paramString1, String paramString2) {
        int i = paramInt - 65425;
        this.customSymbols[i] = paramString1;
        if (TextUtils.isEmpty(paramString1)) {
            paramString2 = "";
        }
        this.customSymbolDisplays[i] = paramString2;
        updateShiftIcon();
    }
}
