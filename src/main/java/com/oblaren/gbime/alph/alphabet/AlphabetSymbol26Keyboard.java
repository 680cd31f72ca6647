/*
 * Shows a locked 26-key symbol keyboard: refreshPage writes each symbol key's label and text from
 * the current page of a table that holds one type with two pages of forty slots.
 */
package com.oblaren.gbime.alph.alphabet;

import android.content.Context;
import android.content.res.Resources;

import com.oblaren.gbime.alph.DrawableKey;
import com.oblaren.gbime.alph.Key;
import com.oblaren.gbime.alph.R;

import java.util.Iterator;

public class AlphabetSymbol26Keyboard extends AlphabetSymbolKeyboard {

	public AlphabetSymbol26Keyboard(Context context, int xmlLayoutResId) {
		super(context, R.xml.default_symbol_26, R.xml.kb_symbol_26, xmlLayoutResId, new String[1][2][40]);
	}

	@Override
	public boolean isLocked() {
        return true;
    }

    @Override
    public void refreshPage() {
        // Only marks punctuation as loaded; nothing is read here.
        if (!this.punctLoaded) {
            this.punctLoaded = true;
        }

        int pageIndex = pageIndexes[type];
        String[] page = symbols[type][pageIndexes[type]];

        Iterator<Key> iterator = getKeys().iterator();
        Resources localResources = context.getResources();
        String country = localResources.getConfiguration().locale.getCountry();
        if ((country == null) || (country.length() == 0)) {
            country = "cn";
        } else {
            country = country.toLowerCase();
        }
        DrawableKey key;
        int code;
        int keyNumber;
        String symbol;
        while(iterator.hasNext()) {
            Key key2 = (Key) iterator.next();
            key = (DrawableKey) key2;
            code = key2.codes[0];
            // Codes from 65329 up to, but not including, 65345 plus the page length pass, with the
            // slot being the code minus 65329: with forty slots, codes up to 65384 pass and slots
            // 40 to 55 show nothing.
            if ((code < 65329) || ( code >= 65345 + page.length)) {
                continue;
            }
            keyNumber = code - 65329;
            if ((keyNumber >= page.length) ||
                    (page[keyNumber] == null)) {
                symbol = "";
            } else {
                symbol = page[keyNumber];
            }

            // "{?cn}" becomes the lowercase locale country, or "cn" when there is none; the label
            // and the text are the same string.
            String label = symbol.replace("{?cn}", country);

            key2.label = ("" + label);

            key2.text = label;

            if ((pageIndex != 0) || (symbols[type][1][keyNumber] == null)) {
                continue;
            }
        }
    }
}
