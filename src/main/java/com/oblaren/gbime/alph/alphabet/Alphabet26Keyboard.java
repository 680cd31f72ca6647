/*
 * Builds a 26-letter keyboard on top of AlphabetKeyboard. init indexes letter keys into
 * keysByIndex and fills their base and shifted characters from keyEventMap. initKeys then reads
 * each slot's keymap from InputEngine into chars and charsShift and, when an input mode is set,
 * derives multi-tap strings and applies key overrides. setShifted rewrites each non-function key's
 * codes, popup characters and background for the new shift state, then builds the correction and
 * fuzzy-match tables (once per shift state) and registers them with InputEngine. Dead keys and
 * compose sequences are kept in a list and a map, filled by addDeadKey and addCompose and read by
 * isDeadKey and composeKey.
 */
package com.oblaren.gbime.alph.alphabet;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.KeyEvent;

import com.oblaren.gbime.alph.AbstractGBKeyboard;
import com.oblaren.gbime.alph.DrawableKey;
import com.oblaren.gbime.alph.Key;
import com.oblaren.gbime.alph.KeyboardLayout;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.fa.settings.SettingsDefault;
import com.oblaren.gbime.engine.CharClassifier;
import com.oblaren.gbime.engine.InputEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Alphabet26Keyboard extends AlphabetKeyboard {

    /**
     * Lower-case side of each slot's keymap: slots 0..25 hold 'a'..'z' and slots 26 and 27 hold
     * the two extra slots. Stays null until initKeys runs, and applyKeyOverrides and
     * setAutoMultiTap index into it.
     */
    public String[] chars;
    /**
     * Shifted counterpart of chars, built in the same loop, so both arrays always have the same 28
     * slots.
     */
    public String[] charsShift;
    /**
     * Filled by init. A slot whose letter has no key on the layout stays null.
     */
    private DrawableKey[] keysByIndex; // index of chars -> key
    /**
     * Lazily built cache, with null meaning not built yet. The shifted state has its own cache
     * because the key codes differ after setShifted.
     */
    private char[] correctionTable;
    private char[] fuzzyTable;
    private char[] shiftedCorrectionTable;
    private char[] shiftedFuzzyTable;
    /**
     * Row width of fuzzyTable. It is set together with the table, and setShifted divides by it.
     */
    private int fuzzyLength = 0;
    private int shiftedFuzzyLength = 0;
    /**
     * One flag per slot, all set to true in the constructor.
     */
    private boolean[] smartKeys = new boolean[28];

    // Dead keys.
    private ArrayList deadKeys = new ArrayList();

    // Compose keys.
    private HashMap composeMap = new HashMap();
    /**
     * Reused as the search argument for deadKeys.indexOf. Only its simpleUnicode is set before
     * each search, so a lookup allocates nothing.
     */
    private DeadKeyEntry deadKeyProbe = new DeadKeyEntry(0, 0);
    /**
     * Used as the two-character key for composeMap lookups in composeKey.
     */
    private StringBuilder composeBuffer = new StringBuilder(3);

    public Alphabet26Keyboard(final Context context, final int xmlLayoutResId) {
        super(context, xmlLayoutResId);
        Arrays.fill(smartKeys, true);
        // The two placeholder characters give the buffer length 2. Without them, setCharAt(0) and
        // setCharAt(1) in composeKey would throw.
        composeBuffer.append("  ");
    }

    /**
     * Maps a slot index to the code passed to InputEngine.getKeymap: 0 gives 'a', 25 gives 'z', 26
     * and 27 both give 0xfeff, and any other index gives 0.
     */
    private int toLetterCode(int index) {
        if (index >= 0 && index < 26) {
            return "abcdefghijklmnopqrstuvwxyz".charAt(index);
        } else if (index == 26) {
            return 0xfeff;
        } else if (index == 27) {
            return 0xfeff;
        }
        return 0;
    }

    /**
     * Each table row is a key's letter followed by its same-row neighbours, left before right,
     * padded with 0 to three chars. For q, w, e in one row the rows are "qw", "wqe" and "ew" plus
     * a 0 if the next key starts a new row. A row's string is finished only when the following key
     * is seen, by appending that key's letter or a 0.
     */
    private char[] getCorrectionTable() {

        char[] table = isShifted() ? shiftedCorrectionTable : correctionTable;

        if (table == null) {
            final ArrayList<String> strings = new ArrayList<String>();
            int lastx = 0;
            int lasty = -1;
            for (final Key key : (List<Key>) getKeys()) {
                final char letter = (char) key.codes[0];
                final String preString = lastx >= 1 ? strings
                        .get(lastx - 1) : String.valueOf((char) 0);
                final String string = String.valueOf(letter)
                        + (lasty == key.y ? String
                                .valueOf(preString.charAt(0)) : "");
                final String lastString = preString + (lasty == key.y ? String
                        .valueOf(letter) : String.valueOf((char) 0));

                if (lastx >= 1) {
                    strings.set(lastx - 1, lastString);
                }

                strings.add(string);
                lasty = key.y;
                lastx++;
            }

            // Upper-case entries follow the entries of all keys.
            final int firstUpper = lastx;
            
            for (final Key key : (List<Key>) getKeys()) {
                
                final char letter = (char) key.codes[0];
                
                if (!(('a' <= letter) && (letter <= 'z'))) {
                    continue;
                }

                final String preString = lastx > firstUpper ? strings
                        .get(lastx - 1) : String.valueOf((char) 0);
                final String string = String.valueOf(letter)
                        + (lasty == key.y ? String
                                .valueOf(preString.charAt(0)) : "");
                final String lastString = preString + (lasty == key.y ? String
                        .valueOf(letter) : String.valueOf((char) 0));

                if (lastx > firstUpper) {
                    strings.set(lastx - 1, lastString.toUpperCase());
                }

                strings.add(string.toUpperCase());
                
                Log.d("AbstractGBKeyboard", "preString: "+lastString+":"+string+
                        " thisIndex: "+lastx);
                
                lastx++;
                lasty = key.y;
            }

            // No string can exceed three chars: a new string has at most two, and appending one
            // char makes at most three. Shorter strings are zero-filled, so "a" becomes 'a', 0, 0.
            table = new char[strings.size() * 3];

            int i = 0;
            for (String string : strings) {
                Log.i("AbstractGBKeyboard", "corr: " + string);
                char[] charArray = string.toCharArray();
                System.arraycopy(charArray, 0, table, i, charArray.length);
                Arrays.fill(table, i + charArray.length, i + 3, (char) 0);
                i += 3;
            }

            // Cached under the current shift state. setShifted rewrites the key codes before
            // calling this, so each cache reflects that state's codes.
            if (isShifted()) {
                shiftedCorrectionTable = table;
            } else {
                correctionTable = table;
            }
        }

        return table;
    }

    /**
     * Case-insensitive letter to slot, so 'C' and 'c' both give 2. The code 0xfeff gives 26, and
     * anything else gives -1.
     */
    private int letterIndex(int i) {
        if ((i >= 'a' && i <= 'z') || (i >= 'A' && i <= 'Z')) {
            return Character.toLowerCase(i) - 'a';
        } else if (i == 0xfeff) {
            return 26;
        } else if (i == 0xfeff) {
            return 27;
        }
        return -1;
    }

    /**
     * One row per letter key whose popupCharacters contains a letter. Each row is the key's letter
     * followed by the letters of its popup, with non-letters skipped. All rows share the width
     * len, which is the longest popup length plus one. For example, a key 'e' with popup "é1è"
     * gives 'e', 'é', 'è', 0 in a row at least four wide.
     */
    private char[] getFuzzyTable() {

        char[] table = (isShifted() ? shiftedFuzzyTable : fuzzyTable);

        if (table == null) {

            final ArrayList<char[]> arrays = new ArrayList<char[]>();
            int len = 0;

            for (final Key key : (List<Key>) getKeys()) {

                final char letter = (char) key.codes[0];
                
                if (!Character.isLetter(letter)) {
                    continue;
                }

                final CharSequence phrase = key.popupCharacters;

                if ((phrase != null) && (phrase.length() > 0)) {

                    final int phraselen = phrase.length();
                    final char[] array = new char[phraselen + 1];

                    array[0] = letter;

                    int i = 0;
                    int j = 1;
                    
                    while (i < phraselen) {
                        
                        final char extraLetter = phrase.charAt(i);
                        
                        if (Character.isLetter(extraLetter)) {
                            array[j++] = extraLetter;
                        }
                        
                        i++;
                    }

                    if (j > 1) {
                        arrays.add(array);
                    }

                    // The width grows even for keys whose row was dropped because the popup had no
                    // letters.
                    if ((phraselen + 1) > len) {
                        len = phraselen + 1;
                    }
                }
            }

            // With no rows the table is empty and len may be 0. setShifted only registers a
            // non-empty table, so it never divides by 0.
            table = new char[arrays.size() * len];

            int i = 0;
            for (final char[] array : arrays) {
                Log.i("AbstractGBKeyboard", "fuzz: " + Arrays.toString(array));
                System.arraycopy(array, 0, table, i, array.length);
                Arrays.fill(table, i + array.length, i + len, (char) 0);
                i += len;
            }

            if (isShifted()) {
                shiftedFuzzyTable = table;
                shiftedFuzzyLength = len;
            } else {
                fuzzyTable = table;
                fuzzyLength = len;
            }

        }

        return table;
    }

    /**
     * Needs chars and charsShift from initKeys. baseChar and shiftedChar are only filled while
     * still 0, so values set in init from keyEventMap win. A KeyOverride is applied last and
     * replaces text and icon, and the label when it has one.
     */
    private void applyKeyOverrides() {
        for (final Key key : (List<Key>) getKeys()) {
            final int code = key.codes[0];
            final int index = letterIndex(code);

            // A negative index means the key is not a letter or 0xfeff slot, so only the override
            // step applies to it.
            if (index >= 0 && chars[index].length() > 0) {
                // Only a character with an output text needs one; a plain letter stays a code, so
                // that shift can change it.
                if (CharClassifier.hasOutputText(chars[index].charAt(0))) {
                    key.text = keyToOutputText(chars[index].charAt(0));
                }

                final String lower = chars[index];
                if (lower.length() > 0 && key.baseChar == 0) {
                    key.baseChar = lower.charAt(0);
                }

                final String upper = charsShift[index];
                if (upper.length() > 0 && key.shiftedChar == 0) {
                    key.shiftedChar = upper.charAt(0);
                }
            }

            // Overrides are looked up by the key's code as read at the start of the loop, and they
            // apply to any key, not only letters.
            if (keyOverrideMap != null) {
                final KeyOverride override = (KeyOverride) keyOverrideMap.get(code);
                if (override != null) {
                    key.text = override.text;
                    key.icon = override.icon;
                    if (override.label != null) {
                        key.label = override.label;
                    }
                }
            }
        }
    }

    @Override
    protected Key createKey(Resources res, KeyboardLayout layout, int x, int y,
            XmlResourceParser parser) {

        final DrawableKey key = (DrawableKey) super.createKey(res, layout,
                x, y, parser);
        // 65505 is the code phyKeyToGBKey returns for the space key.
        final int code = key.codes[0];

        if (code == 65505) {
            key.setBackground(spaceKeyBackground);
            key.icon = spaceKeyIcon;
            key.iconPreview = spaceKeyIconPreview;
            key.popupResId = 0x7f050002;
            // reset rebuilds spaceKey's popup when this first character passes
            // CharClassifier.isLanguageLabelChar.
            key.popupCharacters = "\uFFA0";
            key.repeatable = false;
        } else if (code == 65523) {
            key.modifier = true;
        }

        return key;
    }

    /**
     * A later entry with the same string replaces the earlier one. composeKey only looks up
     * two-character strings.
     */
    public void addCompose(final String string, final int unicode) {
        composeMap.put(string, unicode);
    }

    /**
     * If two entries share simpleUnicode, indexOf finds the first, so the later one is never
     * consulted.
     */
    public void addDeadKey(final int simpleUnicode, 
            final int composedUnicode) {
        deadKeys.add(new DeadKeyEntry(simpleUnicode, 
                composedUnicode));
    }

    /**
     * Returns 0 when previousKey is not a dead key or no compose entry matches. Otherwise it looks
     * up a two-char string whose first char is the dead key, either its composed form when
     * deadKeyMode is 1 or previousKey itself, and whose second char is key. For example, with a
     * mode other than 1, previous '^' and key 'e' look up "^e".
     */
    @Override
    public int composeKey(final int previousKey, final int key) {
        // Look up the previous key among the dead keys.
        deadKeyProbe.simpleUnicode = previousKey;

        // See if it is found.
        final int index = deadKeys.indexOf(deadKeyProbe);

        if (index >= 0) {
            final DeadKeyEntry deadKeyEntry = (DeadKeyEntry) deadKeys
                    .get(index);
            final char deadKey = deadKeyMode == 1 ? (char) deadKeyEntry.composedUnicode
                    : (char) previousKey;
            composeBuffer.setCharAt(0, deadKey);
            composeBuffer.setCharAt(1, (char) key);

            final Integer result = (Integer) composeMap.get(composeBuffer
                    .toString());

            return result == null ? 0 : result;
        }

        return 0;
    }

    /**
     * Needs keysByIndex from init and chars from initKeys. A slot's multi-tap string is its keymap
     * characters after the first, so chars "eéè" gives "éè". Values already set on the key are
     * kept.
     */
    public void setAutoMultiTap() {
        
        for (int i = 0; i < 28; i++) {
            
            final Key key = keysByIndex[i];

            // skip special keys not in keysByIndex
            if (key == null) {
                continue;
            }

            if (chars[i].length() > 1 && key.multiTapChars == null) {
                key.multiTapChars = chars[i].substring(1);
            }


            if (charsShift[i].length() > 1 && key.multiTapCharsShift == null) {
                key.multiTapCharsShift = charsShift[i].substring(1);
            }
        }
    }

    /**
     * Each keyEventMap string needs at least 2 chars: [0] is the base char and [1] the shifted
     * char. The map is keyed by hardware key code, so a letter key 'a'..'z' reads the entry of
     * KEYCODE_A..KEYCODE_Z. Any key whose code has a slot is indexed into keysByIndex, which
     * setAutoMultiTap later reads.
     */
    @Override
    public void init() {
        keysByIndex = new DrawableKey[28];
        for (Key key : (List<Key>) getKeys()) {
            int character = key.codes[0];

            final int letter = letterIndex(character);
            // Only letter keys without a baseChar are filled. Keys that already carry their own
            // text or icon keep them.
            if ((key.baseChar) == 0 && letter >= 0 && letter < 26) {
                if (keyEventMap != null) {
                    if (key.text == null && key.icon == null) {
                        // Android's KEYCODE_A..KEYCODE_Z are consecutive, so adding the slot index
                        // reaches the entry for that letter.
                        String string = (String) keyEventMap.get(KeyEvent.KEYCODE_A + letter);
                        if (string != null) {
                            key.baseChar = string.charAt(0);
                            key.shiftedChar = string.charAt(1);
                            key.text = new String(new char[] { string.charAt(0) });
                        }
                    }
                }
            }

            final int i = letterIndex(character);
            if (i >= 0) {
                keysByIndex[i] = (DrawableKey) key;
            }
        }
        // The superclass init runs after indexing, so keysByIndex is ready by the time it returns.
        super.init();
    }

    /**
     * Runs once, guarded by chars being null. Characters that are not upper case go to the lower
     * string and those that are not lower case go to the upper string, so caseless characters land
     * in both. For example, keymap "aA1" gives "a1" and "A1".
     */
    public void initKeys() {
        if (chars == null) {
            chars = new String[28];
            charsShift = new String[28];

            for (int i = 0; i < 28; i++) {
                final int code = toLetterCode(i);
                final StringBuffer lower = new StringBuffer();
                final StringBuffer upper = new StringBuffer();

                final String keymap = InputEngine.getKeymap(19, 0, code);

                final int length = keymap == null ? 0 : keymap.length();
                boolean isletter = false;

                for (int j = 0; j < length; j++) {
                    final char ch = keymap.charAt(j);

                    if (!Character.isUpperCase(ch)) {
                        lower.append(ch);
                    }

                    if (!Character.isLowerCase(ch)) {
                        upper.append(ch);
                    }

                    if (Character.isLetter(ch) && !CharClassifier.hasOutputText(ch)) {
                        isletter = true;
                    }
                }

                chars[i] = lower.toString();
                charsShift[i] = upper.toString();

                // With mini numbers disabled, one trailing digit is removed from each side, so
                // "a1" and "A1" become "a" and "A".
                if (!SettingsDefault.enableMiniNumber) {
                    final String baseChars = chars[i];
                    int length2 = baseChars.length();
                    if (length2 > 0 && Character.isDigit(baseChars.charAt(length2 - 1))) {
                        chars[i] = chars[i].substring(0, length2 - 1);
                    }

                    String shiftedChars = charsShift[i];
                    length2 = shiftedChars.length();
                    if (length2 > 0
                            && Character.isDigit(shiftedChars.charAt(length2 - 1))) {
                        charsShift[i] = charsShift[i]
                                .substring(0, length2 - 1);
                    }
                }
                Log.i("", "index: " + i + " code: " + code + " chars: "
                        + chars[i] + " charsShift: " + charsShift[i]
                        + " smart: " + smartKeys[i]);
            }

            // setAutoMultiTap reads keysByIndex, so init must already have run.
            if (InputEngine.isInputModeSet()) {
                setAutoMultiTap();
                applyKeyOverrides();
            }

        }
    }

    /**
     * Returns the composed or simple code depending on deadKeyMode, or 0 when letter is not a dead
     * key.
     */
    @Override
    public int isDeadKey(int letter) {
        deadKeyProbe.simpleUnicode = letter;
        final int index = deadKeys.indexOf(deadKeyProbe);

        if (index >= 0) {
            DeadKeyEntry entry = (DeadKeyEntry) deadKeys
                    .get(index);
            return deadKeyMode == 1 ? entry.composedUnicode : entry.simpleUnicode;
        }

        return 0;
    }

    @Override
    public boolean isSmartkey(int code) {
        // Space (32) is never treated as a smart key, whatever the superclass decides.
        return code != 32 && super.isSmartkey(code);
    }

    @Override
    public String keyToOutputText(int key) {
        return CharClassifier.hasOutputText(key) ? CharClassifier
                .getOutputText(key) : String.valueOf((char) key);
    }

    /**
     * Shift+Enter and Alt+Enter are checked before the switch, because plain Enter would otherwise
     * return 65506. A keyEventMap entry gives its char 1 when Shift is held and char 0 otherwise,
     * so entries need at least two chars. Keys with no entry fall back to the event's Unicode
     * char, and -1 means no mapping.
     */
    @Override
    public int phyKeyToGBKey(int keyCode, KeyEvent event) {

        if (event.isShiftPressed() && keyCode == KeyEvent.KEYCODE_ENTER) {
            return 65520;
        } else if (event.isAltPressed() && keyCode == KeyEvent.KEYCODE_ENTER) {
            return 65521;
        }

        switch (keyCode) {
        case KeyEvent.KEYCODE_SHIFT_LEFT:
        case KeyEvent.KEYCODE_SHIFT_RIGHT:
            return 65507; // left/right shift
        case KeyEvent.KEYCODE_SPACE:
            return 65505; // space
        case KeyEvent.KEYCODE_ENTER:
            return 65506; // enter
        case KeyEvent.KEYCODE_DEL:
            return 65504; // delete
        }

        // custom keyEventMapping
        String code = null;

        if (keyEventMap != null) {
            code = (String) keyEventMap.get(keyCode);

            if (code != null) {
                return code.charAt(event.isShiftPressed() ? 1 : 0);
            }
        }

        if (code == null) {
            final int unicode = event.getUnicodeChar();

            if (unicode != 0) {
                return unicode;
            }
        }

        return -1;
    }

    @Override
    public void reset() {
        super.reset();
        if (spaceKey != null && spaceKey.popupCharacters != null && spaceKey.popupCharacters.length() > 0
                && CharClassifier.isLanguageLabelChar(spaceKey.popupCharacters.charAt(0))) {
            ArrayList languageNames = Settings.getEnabledLanguageNames();
            String popup = "";
            int size = languageNames.size();
            for (int i = 0; i < size; i++) {
                popup = popup + String.valueOf((char) ('\uFFa0' + i));
            }
            spaceKey.popupCharacters = popup
                    + String.valueOf('\uFFaf');
        }
    }

    @Override
    public boolean setShifted(final boolean shifted) {
        final boolean result = super.setShifted(shifted);

        // Function keys are left untouched. Every other key gets its popup, codes and background
        // redone for the new shift state.
        for (DrawableKey key : (List<DrawableKey>) getKeys()) {

            // c is the code from before this call. It is read before codes is replaced and feeds
            // the case change and the '.' and ',' checks below.
            final int c = key.codes[0];

            if (AbstractGBKeyboard.isFunctionKey(key)) {
                continue;
            }

            // The popup is the multi-tap string for this shift state followed by extraChars,
            // upper-cased when shifted and lower-cased otherwise.
            CharSequence multiTap = shifted ? key.multiTapCharsShift : key.multiTapChars;

            CharSequence extra = key.extraChars;

            StringBuilder sb = new StringBuilder();

            if (multiTap != null) {
                if (!InputEngine.isInputModeSet()) {
                    sb.append(multiTap);
                } else {
                    if (getInputMethod().getInputMode() == 6) {
                        if (isSmartkey(multiTap.charAt(0))) {
                            sb.append(multiTap);
                        } else {
                            sb.append(multiTap);
                        }
                    } else {
                        sb.append(multiTap);
                    }
                }
            }

            if (extra != null) {
                sb.append(shifted ? extra.toString().toUpperCase() : extra
                        .toString().toLowerCase());
            }

            if (sb.length() > 0) {
                key.popupCharacters = sb.toString();
                key.popupResId = sb.length() == 0 ? 0 : 0x7f050003;
            } else {
                key.popupCharacters = null;
                key.popupResId = 0;
            }

            // Precedence for the new codes: fixedCodes with two or more entries, then the key's
            // own base or shifted char, then c with its case changed.
            final int[] fixedCodes = key.fixedCodes;

            if (fixedCodes != null && fixedCodes.length >= 2) {
                key.codes = fixedCodes;
            } else if ((key.baseChar) != 0) {
                key.codes = new int[] { shifted ? key.shiftedChar : key.baseChar };
            } else {
                key.codes = new int[] { shifted ? Character.toUpperCase(c)
                        : Character.toLowerCase(c) };
            }

            if (!SettingsDefault.enableMultitap && key.codes.length > 1) {
                key.codes = new int[] { key.codes[0] };
            }

            if (!SettingsDefault.enablePopupMinikeyboard) {
                key.popupCharacters = null;
                key.popupResId = 0;
            }

            CharSequence lable = sb.toString();

            int len = lable == null ? 0 : lable.length();

            // The multi-tap background is used when the popup text has two or more chars and
            // starts or ends with a letter, or when the key code is '.' (46) or ',' (44). Those
            // two keys get the function background and text colour. The test uses the built text
            // even if the popup was cleared just above.
            if (SettingsDefault.enableMultitap
                    && lable != null
                    && len >= 2
                    && ((Character.isLetter(lable.charAt(0)) ? true
                            : Character.isLetter(lable.charAt(len - 1))) || c == 46 || c == 44)) {

                if (c != 46 && c != 44) {
                    key.setBackground(mtBgIcon);
                    continue;
                }

                key.setBackground(mtFunctionBgIcon);
                key.setTextColor(textColorFunction);
                continue;

            }

            // Any other key gets the plain background, but only if it already had a background.
            if (key.getBackground() != null)
                key.setBackground(keyBgIcon);
        }

        // Called after the loop, so the tables are built from the codes just set for this shift
        // state.
        final char[] corrtbl = getCorrectionTable();
        if (corrtbl.length > 0) {
            InputEngine.registerCorrection(corrtbl, corrtbl.length / 3, 3);
        }

        final char[] fuzztbl = getFuzzyTable();
        final int fuzzylen = (shifted ? shiftedFuzzyLength : fuzzyLength);
        if (fuzztbl.length > 0) {
            // The row count is the table length divided by the row width, which is non-zero
            // whenever the table is non-empty.
            InputEngine.registerFuzzyMatch(fuzztbl, fuzztbl.length / fuzzylen,
                    fuzzylen);
        }

        return result;
    }
}
