package com.oblaren.gbime.alph.text;

/**
 * Tests on words, for the user dictionary and the candidate strip.
 */
public final class TextUtil {

    public static final int CAP_NONE = 0;
    public static final int CAP_FIRST = 1;
    public static final int CAP_ALL = 2;
    public static final int CAP_MIXED = 3;

    private TextUtil() {
    }

    /**
     * CAP_FIRST (1) when only the first letter is upper case, CAP_ALL when every letter of a word
     * of two or more letters is, CAP_MIXED for any other capitals, CAP_NONE for none or null.
     */
    public static int getWordCap(String word) {
        if (word == null) {
            return CAP_NONE;
        }
        int letters = 0;
        int upper = 0;
        boolean firstUpper = false;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (Character.isLetter(c)) {
                if (Character.isUpperCase(c)) {
                    upper++;
                    if (letters == 0) {
                        firstUpper = true;
                    }
                }
                letters++;
            }
        }
        if (upper == 0) {
            return CAP_NONE;
        }
        if (upper == 1 && firstUpper) {
            return CAP_FIRST;
        }
        return upper == letters ? CAP_ALL : CAP_MIXED;
    }

    /** A letters-only word with no capital but its first, so its lower-case form says the same. */
    public static boolean canStoreLowerCase(String word) {
        return isAlphabetWord(word) && getWordCap(word) <= CAP_FIRST;
    }

    /** A non-empty word of letters only. */
    public static boolean isAlphabetWord(String word) {
        if (word == null || word.length() == 0) {
            return false;
        }
        for (int i = 0; i < word.length(); i++) {
            if (!Character.isLetter(word.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The text holds a Han (Chinese) character. */
    public static boolean isChineseText(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
                return true;
            }
        }
        return false;
    }
}
