package com.oblaren.gbime.alph;

import com.oblaren.gbime.engine.InputEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's candidates for what is being typed (InputEngine.getCandidateList), with the pages
 * that InputEngine.fetchMoreCandidates gives joined behind them; each carries its index in the
 * joined list. The engine is left on its first page.
 */
public class DefaultCandidateProvider extends CandidateProvider {
	@Override
	protected void load(List<CandidateInfo> out) {
		List page = InputEngine.getCandidateList();
		List texts = page == null ? null : new ArrayList(page);
		// Only a full page can have more behind it; a list that holds just the composing text has none.
		while (page != null && page.size() == InputEngine.CANDIDATE_PAGE_SIZE && InputEngine.fetchMoreCandidates()) {
			page = InputEngine.getCandidateList();
			texts.addAll(page);
		}
		InputEngine.rewindCandidates();
		addTexts(out, texts);
	}
}
