package com.oblaren.gbime.alph.alphabet;

/**
 * The symbol input method of a language: its symbol keyboard, whose type, page and lock keys
 * AlphabetInputMethod turns into keyboard changes; symbols are typed as they are (mode 7).
 * GBIme saves the current input method under this class's name and KeyboardSwitcher restores the
 * symbol keyboard by it; Back or the language key leave it for the letters.
 */
public abstract class SymbolLayout extends AlphabetInputMethod {

	public SymbolLayout() {
	}
}
