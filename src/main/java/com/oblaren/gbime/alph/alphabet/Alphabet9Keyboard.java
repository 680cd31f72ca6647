/*
 * Builds the nine-key alphabet keyboard, where each key '0' to '9' carries a string of letters and
 * symbols from the input engine. initKeys must run first: it fills chars once, clears the letter
 * and smart flags of keys with no counted letter and counts long strings. It then calls
 * updateKeyLabels, which turns each string into a short label, lays key overrides over every key
 * and records the digit keys for getKey0to9. hasLetter and isSmartkey read the flags that initKeys
 * and the setters write.
 */
package com.oblaren.gbime.alph.alphabet;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.KeyEvent;

import com.oblaren.gbime.alph.DrawableKey;
import com.oblaren.gbime.alph.Key;
import com.oblaren.gbime.alph.KeyboardLayout;
import com.oblaren.gbime.alph.fa.settings.SettingsDefault;
import com.oblaren.gbime.engine.CharClassifier;
import com.oblaren.gbime.engine.InputEngine;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Alphabet9Keyboard extends AlphabetKeyboard {

	/**
	 * Ten strings indexed by digit, null until initKeys fills them; updateKeyLabels reads them
	 * without a null check.
	 */
	public String[] chars;
	
	/**
	 * Both flag arrays are indexed by key code minus 48 ('0'), hold twelve slots and start all
	 * true, so a key counts as smart and as having a letter until something clears it.
	 */
	private boolean[] smartKeyFlags = new boolean[12];
	private boolean[] letterFlags = new boolean[12];

	/**
	 * Filled by updateKeyLabels with the key whose last code is each digit; slots stay null for
	 * digits no key carries.
	 */
	private Key[] keysByDigit = new Key[10];
	
	/**
	 * longCharKeyCount counts digit keys whose string has six or more characters, and three or
	 * more such keys switch labels to two lines; maxCharLength keeps the largest length minus one.
	 */
	private int longCharKeyCount = 0;
	private int maxCharLength = 0;
	
	public Alphabet9Keyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);

		Arrays.fill(this.smartKeyFlags, true);
		Arrays.fill(this.letterFlags, true);
	}

    /**
     * Only a digit key with neither label nor icon gets a label cut from its chars string;
     * overrides and the landscape rule then apply to every key in getKeys().
     */
    private void updateKeyLabels() {
        List<Key> localList = getKeys();
        int lineCount = this.longCharKeyCount > 2 ? 2 : 1;
        Iterator<Key> localIterator = localList.iterator();
        while (true) {
            if (!localIterator.hasNext()) {
                return;
            }
            Key localKey = localIterator.next();
            int code = localKey.codes[localKey.codes.length - 1];
            if ((code >= 48) && (code <= 57)) {
                // For '0'..'9' (0x30..0x39), XOR with 0x30 clears the high nibble, the same as
                // subtracting 48: '7' (0x37) gives 7.
                int digit = 0x30 ^ code;
                keysByDigit[digit] = localKey;
                if ((localKey.label == null) && (localKey.icon == null) && (this.chars[digit].length() > 0)) {
                    String str = this.chars[digit];
                    char c = str.charAt(0);
                    // Strips a leading '>', up to two trailing digits and one leading digit, so
                    // "abc2" becomes "abc".
                    if (c == '>') {
                        str = str.substring(1);
                    }
                    int j = str.length();
                    if ((j > 0) && (Character.isDigit(str.charAt(j - 1)))) {
                        str = str.substring(0, j - 1);
                        j--;
                    }
                    if ((j > 0) && (Character.isDigit(str.charAt(j - 1)))) {
                        str = str.substring(0, j - 1);
                        j--;
                    }
                    if ((j > 0) && (Character.isDigit(str.charAt(0)))) {
                        str = str.substring(1);
                        j--;
                    }
                    // Over eight characters, the text is cut to 8 / (3 - lineCount) characters: 4 on one
                    // line, 8 on two. If it holds both ',' and '?', it becomes ",?" instead.
                    if (j > 8) {
                        if ((str.indexOf('\u002C') < 0) || (str.indexOf("?") < 0)) {
                            str = str.substring(0, 8 / (3 - lineCount));
                            j = 8 / (3 - lineCount);
                        } else {
                            str = ",?";
                            j = 2;
                        }
                    }
                    // Two lines split a text over three characters in half, "abcdefgh" becoming
                    // "abcd" above "efgh"; one line keeps at most four characters.
                    if (lineCount > 1) {
                        if (j > 3) {
                            int half = j / 2;
                            localKey.label = str.substring(0, half) + "\n" + str.substring(half);
                        } else {
                            localKey.label = str;
                        }
                    } else {
                        localKey.label = j > 4 ? str.substring(0, 4) : str;
                    }
					// A U+FEFF follows every label character, the line break included.
					StringBuilder builder = new StringBuilder();
                    for (int n = 0; n < localKey.label.length(); n++) {
                        builder.append(localKey.label.charAt(n));
						builder.append('\ufeff');
                    }
					localKey.label = builder.toString();
                }
            }
            // Overrides run after the derived label, so an override label replaces it; the
            // override text is always copied, even when null.
            if (this.keyOverrideMap != null) {
                KeyOverride localKeyOverride = (KeyOverride) this.keyOverrideMap.get(code);
                if (localKeyOverride != null) {
                    if (localKeyOverride.label != null) {
                        localKey.label = localKeyOverride.label;
                    }
                    if (localKeyOverride.icon != null) {
                        localKey.icon = localKeyOverride.icon;
                    }
                    if (localKeyOverride.chars != null) {
                        setKeyChars(localKey, localKeyOverride.chars);
                        // With prediction on, a smart key sends its digit alone; its chars stay
                        // in the popup.
                        if (getInputMethod().getInputMode() == 6 && isSmartkey(code)) {
                            localKey.codes = new int[] { code };
                        }
                    }
                    localKey.text = localKeyOverride.text;
                }
            }
            // Only the first line break is removed, turning a two-line label into one line.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (localKey.label != null) {
                    String label = localKey.label.toString();
                    int newline = label.indexOf('\n');
                    if (newline >= 0) {
                        localKey.label = (label.substring(0, newline) + label.substring(newline + 1));
                    }
                }
            }
        }
    }

	/**
	 * Makes s the key's code list, one code per character, and its popup string; an empty s sets
	 * the popup resource to 0, and a null s leaves the key untouched.
	 */
	private void setKeyChars(Key key, String s) {
        if (s != null) {
            int i = s.length();
            int[] codes = new int[i];
            int k = 0;
            while (true) {
                if (k >= i) {
                    key.codes = codes;
                    key.popupCharacters = s;
                    key.popupResId = i != 0 ? 2131034115 : 0;
                    return;
                }
                codes[k] = s.charAt(k);
                k++;
            }
        }
	}
	
	/**
	 * Keys coded '@' (64) and '.' (46) get the function background and text color; any key with a
	 * label icon gets the function text color.
	 */
	@Override
	protected Key createKey(Resources resources, KeyboardLayout layout, int x, int y, XmlResourceParser parser) {
		DrawableKey localDrawableKey = (DrawableKey)super.createKey(resources, layout, x, y, parser);
		int code = localDrawableKey.codes[0];
		if ((code == 64) || (code == 46)) {
			localDrawableKey.setKeyBackground(functionKeyBackground);
			localDrawableKey.setTextColor(textColorFunction);
		}
		if ((localDrawableKey.getLabelIcon() != null)) {
			localDrawableKey.setTextColor(textColorFunction);
		}
		return localDrawableKey;
	}

	public Key[] getKey0to9() {
		return this.keysByDigit;
	}

	@Override
	public String getName() {
		return "T9";
	}
	
	/**
	 * key - 48 must fall in 0..11, or the array access throws.
	 */
	public boolean hasLetter(int key) {
        return letterFlags[key - 48];
    }

	/**
	 * chars is built only on the first call, so the counters are never bumped twice, while labels
	 * are rebuilt on every call.
	 */
	public void initKeys() {
        if (chars == null) {
            chars = new String[10];
            for (int i = 0; i <= 9; i++) {
                int tmpKeyCoreCode = i + 48;
                String str = InputEngine.getKeymap(17, 1, tmpKeyCoreCode);
                StringBuffer localStringBuffer = new StringBuffer();
                if (str == null) {
                    str = "";
                }
                int k = str.length();
                boolean hasLetter = false;
                for (int j = 0; j < k; j++) {
                    char ch = str.charAt(j);
                    localStringBuffer.append(ch);
                    if ((Character.isLetter(ch)) && (!CharClassifier.isExcludedLetter(ch))) {
                        hasLetter = true;
                    }
                }
                // A null keymap reads as empty; with no counted letter, the key loses its letter
                // flag, and also its smart flag unless smart punctuation is enabled.
                if (!hasLetter) {
                    if (!SettingsDefault.enableSmartPunct) {
                        setSmart(tmpKeyCoreCode, false);
                    }
                    setHasLetter(tmpKeyCoreCode, false);
                }

                // lastIndex is the length minus one, so "pqrs7" (5) is not long, but a
                // six-character string is.
                int lastIndex = localStringBuffer.length() - 1;
                if (lastIndex > 4) {
                    longCharKeyCount++;
                }
                if (lastIndex > maxCharLength) {
                    maxCharLength = lastIndex;
                }

                chars[i] = localStringBuffer.toString();
            }
        }
        updateKeyLabels();
	}
	
	@Override
	public boolean isSmartkey(int key) {
		int i = key - 48;
		if ((i < 0) || (i > 9)) {
			return false;
		}
		return this.smartKeyFlags[i];
	}

	@Override
	public int phyKeyToGBKey(int keyCode, KeyEvent event) {
		// Android key codes 7..16 are KEYCODE_0..KEYCODE_9, and +41 turns them into '0'..'9', e.g.
		// KEYCODE_5 (12) becomes 53. DEL sets code and falls through to the ENTER return. Everything
		// else is -1.
		int code = 65506;
		switch (keyCode) {
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_9:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_0:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_7:
				return keyCode + 41;
			case KeyEvent.KEYCODE_DEL:
				code = 65504;
			case KeyEvent.KEYCODE_ENTER:
				return code;
			default:
				return -1;
		}
	}
	
	/** Under shift a multi-tap letter comes out in upper case. */
	@Override
	public String keyToOutputText(int key) {
		return super.keyToOutputText(isShifted() ? Character.toUpperCase(key) : key);
	}

	/**
	 * As in hasLetter, key - 48 must be in 0..11.
	 */
	public void setHasLetter(int key, boolean flag) {
        letterFlags[key - 48] = flag;
    }
	
	public void setSmart(int key, boolean flag) {
		this.smartKeyFlags[key - 48] = flag;
	}
}
