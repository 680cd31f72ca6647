package com.oblaren.gbime.alph;

import java.util.Arrays;
import java.util.List;

/**
 * The fixed symbols that a field's kind offers in the candidate strip (the EmailSymols, UrlSymols
 * and PasswordSymols arrays); a chosen one is typed as it is.
 */
public class SymbolCandidateProvider extends CandidateProvider {
	private String[] symbols = new String[0];

	public void setSymbols(String[] symbols) {
		this.symbols = symbols == null ? new String[0] : symbols;
		init();
	}

	@Override
	protected void load(List<CandidateInfo> out) {
		addTexts(out, Arrays.asList(symbols));
	}
}
