package com.oblaren.gbime.alph.alphabet;

/**
 * A language's input methods, loaded once per orientation when first asked for.
 */
public class LanguageLayoutCache {
    public final AlphabetInfo info;
    public InputMethodLayouts portraitLayouts;
    public InputMethodLayouts landscapeLayouts;

    public LanguageLayoutCache(AlphabetInfo info) {
        this.info = info;
    }
}
