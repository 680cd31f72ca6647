package com.oblaren.gbime.alph.alphabet;

/**
 * The symbol input method that a language file's keyboard-sym tag (or its absence) builds by
 * reflection, with the symbol keyboard shown on the soft keyboard.
 */
public class SymbolLayoutBase extends SymbolLayout {

	public SymbolLayoutBase() {
	}
}
