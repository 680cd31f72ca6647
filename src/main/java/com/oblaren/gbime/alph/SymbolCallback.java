package com.oblaren.gbime.alph;

/**
 * What the hardware symbol panel (HardSymbolInputView) reports: a chosen symbol, and the wish
 * to leave the panel.
 */
public interface SymbolCallback {
	void onSymbolSelected(CandidateInfo info);

	void onExit();
}
