package com.oblaren.gbime.alph;

import com.oblaren.gbime.engine.InputEngine;

import java.util.List;

/**
 * The engine's candidates for what is being typed (InputEngine.getCandidateList), each carrying
 * its index in the engine's list.
 */
public class DefaultCandidateProvider extends CandidateProvider {
	@Override
	protected void load(List<CandidateInfo> out) {
		addTexts(out, InputEngine.getCandidateList());
	}
}
