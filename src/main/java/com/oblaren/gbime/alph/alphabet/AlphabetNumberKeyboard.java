/*
 * Shows a locked number-symbol keyboard in which keys coded 65329 through 65345 show symbols from
 * the current page; refreshPage loads them from the embedded punctuation on first use.
 */
package com.oblaren.gbime.alph.alphabet;

import android.content.Context;
import android.content.res.Resources;

import com.oblaren.gbime.alph.DrawableKey;
import com.oblaren.gbime.alph.Key;
import com.oblaren.gbime.alph.R;

import java.util.Iterator;

public class AlphabetNumberKeyboard extends AlphabetSymbolKeyboard {
    public AlphabetNumberKeyboard(Context context, int xmlLayoutResId) {
        // The symbol table holds one type with three pages of sixteen slots each.
        super(context, R.xml.default_number, R.xml.kb_symnum_9, xmlLayoutResId, new String[1][3][16]);
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    /**
     * The slot is the code minus 65329, so code 65331 shows slot 2; slots past the page length, or
     * null ones, show nothing, and "{?cn}" becomes the lowercase locale country, or "cn" when
     * there is none.
     */
    @Override
    public void refreshPage() {
        if (!punctLoaded) {
            getPunctFromEbd();
            punctLoaded = true;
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
            Key key1 = (Key) iterator.next();
            key = (DrawableKey) key1;
            code = key1.codes[0];
            if ((code < 65329) || (code > 65345)) {
                continue;
            }
            keyNumber = code - 65329;
            if ((keyNumber >= page.length) ||
                    (page[keyNumber] == null)) {
                symbol = "";
            } else {
                symbol = page[keyNumber];
            }

            String label = symbol.replace("{?cn}", country);

            // The label is padded with a space on each side, but the text sent is not.
            key1.label = " " + label + " ";

            key1.text = label;
            if ((pageIndex != 0) || (keyNumber >= symbols[type][1].length) || (symbols[type][1][keyNumber] == null)) {
                continue;
            }
        }
    }
}
