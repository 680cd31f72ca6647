package com.oblaren.gbime.engine;

import android.view.KeyEvent;

/**
 * Sorts key codes into their kinds. Codes from 0xff00 to 0xff8f carry a text from custom_code
 * (customCodes): 0xff00-0xff1f are smileys, 0xff20-0xff3f net texts (".com"), the rest plain
 * texts. Codes from 65424 (0xff90) up are function keys: 65425-65439 custom symbol keys,
 * 65440-65454 language keys, 65456-65471 the edit pad, 65504 delete and so on.
 */
public final class CharClassifier {

    public static final int CODE_TEXT_FIRST = 0xff00;
    public static final int CODE_TEXT_LAST = 0xff8f;
    private static final int SMILE_LAST = 0xff1f;
    private static final int NET_LAST = 0xff3f;
    private static final int FUNCTION_FIRST = 65424;
    private static final int SETTINGS_CODE = 0xffff;

    /** Texts of codes 0xff00-0xff8f, indexed by code - 0xff00. */
    public static String[] customCodes = new String[CODE_TEXT_LAST - CODE_TEXT_FIRST + 1];

    private CharClassifier() {
    }

    /** The engine's own code for a key: delete is a backspace, space and enter their chars. */
    public static long mapKeyCode(int code) {
        switch (code) {
        case 65504:
            return GBApi.KEY_BACKSPACE;
        case 65505:
            return ' ';
        case 65506:
            return '\n';
        default:
            return code;
        }
    }

    public static boolean hasCodeText(int code) {
        return code >= CODE_TEXT_FIRST && code <= CODE_TEXT_LAST
                && customCodes[code - CODE_TEXT_FIRST] != null;
    }

    public static String getCodeText(int code) {
        return hasCodeText(code) ? customCodes[code - CODE_TEXT_FIRST] : String.valueOf((char) code);
    }

    /** Engine output chars that stand for a text. */
    public static boolean isMappedChar(char c) {
        return hasCodeText(c);
    }

    public static String getMappedString(char c) {
        return getCodeText(c);
    }

    /** A key whose output is a text rather than one char. */
    public static boolean hasOutputText(int code) {
        return hasCodeText(code);
    }

    public static String getOutputText(int code) {
        return getCodeText(code);
    }

    /** The key types several chars, which are fed one by one. */
    public static boolean isStringKey(int code) {
        return hasOutputText(code);
    }

    public static boolean isSmileCode(int code) {
        return code >= CODE_TEXT_FIRST && code <= SMILE_LAST;
    }

    public static boolean isNetCode(int code) {
        return code > SMILE_LAST && code <= NET_LAST;
    }

    /** Codes whose hint is drawn as an icon: settings, smileys and net texts. */
    public static boolean isIconCode(int code) {
        return code == SETTINGS_CODE || isSmileCode(code) || isNetCode(code);
    }

    /** Codes that are dispatched as codes, never committed as text. */
    public static boolean isCommandCode(int code) {
        return isFunctionKey(code);
    }

    public static boolean isFunctionKey(int code) {
        return code >= FUNCTION_FIRST;
    }

    public static boolean isCustomSymbolKey(int code) {
        return code >= 65425 && code <= 65439;
    }

    /** Language n of the enabled languages is 65440 + n (65455 opens the language settings). */
    public static boolean isLanguageKey(int code) {
        return code >= 65440 && code <= 65454;
    }

    public static boolean isLanguageCode(int code) {
        return isLanguageKey(code);
    }

    public static boolean isLanguageLabelChar(char c) {
        return isLanguageKey(c);
    }

    public static boolean isEditFunctionKey(int code) {
        return code >= 65456 && code <= 65471;
    }

    /** Letters that do not make a 9-key key a letter key: the tatweel and modifier letters. */
    public static boolean isExcludedLetter(char c) {
        return c == '\u0640' || c == '\u00aa' || c == '\u00ba'
                || Character.getType(c) == Character.MODIFIER_LETTER;
    }

    /** The Android key code that types a code when the engine does not take it. */
    public static int toKeyEventCode(int code) {
        if (code >= '0' && code <= '9') {
            return KeyEvent.KEYCODE_0 + (code - '0');
        }
        if (code >= 'a' && code <= 'z') {
            return KeyEvent.KEYCODE_A + (code - 'a');
        }
        if (code >= 'A' && code <= 'Z') {
            return KeyEvent.KEYCODE_A + (code - 'A');
        }
        switch (code) {
        case 65504:
            return KeyEvent.KEYCODE_DEL;
        case 65505:
        case ' ':
            return KeyEvent.KEYCODE_SPACE;
        case 65506:
        case '\n':
            return KeyEvent.KEYCODE_ENTER;
        case '.':
            return KeyEvent.KEYCODE_PERIOD;
        case ',':
            return KeyEvent.KEYCODE_COMMA;
        case '*':
            return KeyEvent.KEYCODE_STAR;
        case '#':
            return KeyEvent.KEYCODE_POUND;
        default:
            return KeyEvent.KEYCODE_UNKNOWN;
        }
    }
}
